/*
 * Declaration model versions, each holding its version text; getEnumByKey resolves either that
 * text or the constant name.
 */
package kd.taxc.bdtaxr.common.enums.tpo;

/**
 * 申报模型版本：2.0（tcvat_nsrxx）、3.0（tpo_declare_main_tsc）。
 */
public enum ModelVersionEnum {
    MODEL2("2.0"),
    MODEL3("3.0");

    private final String version;

    ModelVersionEnum(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /** 按版本号或名称（MODEL2/MODEL3）取，未知为 null */
    public static ModelVersionEnum getEnumByKey(String key) {
        for (ModelVersionEnum e : values()) {
            // The version must match exactly, for example "3.0", while the name matches ignoring
            // case, so "model2" gives MODEL2; a null key matches neither and yields null.
            if (e.version.equals(key) || e.name().equalsIgnoreCase(key)) {
                return e;
            }
        }
        return null;
    }
}
