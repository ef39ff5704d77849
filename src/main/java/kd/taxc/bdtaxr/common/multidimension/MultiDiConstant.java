package kd.taxc.bdtaxr.common.multidimension;

/**
 * 多维申报常量。
 */
public class MultiDiConstant {
    /** 默认申报模型（TSC001）id */
    public static final Long DEFAULT_MODEL = 1472330177106149376L;
}
