package kd.taxc.bdtaxr.common.constant;

/**
 * 计提常量：中国大陆的税收制度、税收辖区。
 */
public class AccrualConstant {
    /** 默认税收制度id（中国） */
    public static final Long TAXSYSTEM_CHINA = 1L;
    /** 默认税收辖区id（中国） */
    public static final Long TAXAREAGROUP_CHINA = 1L;
}
