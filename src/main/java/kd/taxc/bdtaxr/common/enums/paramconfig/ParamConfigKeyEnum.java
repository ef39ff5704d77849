/*
 * Names a parameter setting by configuration type and key; e.g. LOADPAGEENCRYPTED is read under
 * type "DeclarePage" with key "loadpageencrypted".
 */
package kd.taxc.bdtaxr.common.enums.paramconfig;

/**
 * 参数配置项：配置类型与配置键。
 */
public enum ParamConfigKeyEnum {
    /** 申报表页面数据是否压缩加密传递（"1" 为是） */
    LOADPAGEENCRYPTED("DeclarePage", "loadpageencrypted");

    private final String configType;
    private final String configKey;

    ParamConfigKeyEnum(String configType, String configKey) {
        this.configType = configType;
        this.configKey = configKey;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
