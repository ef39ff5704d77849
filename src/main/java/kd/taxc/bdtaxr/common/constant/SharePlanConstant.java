package kd.taxc.bdtaxr.common.constant;

/**
 * 分摊方案常量。
 */
public class SharePlanConstant {
    /** 方案检索临时数据集的字段：行号、编码、名称 */
    public static final String[] fieldNames = {"index", "number", "name"};
}
