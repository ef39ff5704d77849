/*
 * Key names under which background task parameters are stored and read, such as the scene
 * category, organization id lists and the scheduled execution time.
 */
package kd.taxc.bdtaxr.business.constant;

/**
 * 后台任务参数key定义
 */
public class TaskParamConstant {
    /** 后台任务参数，应用场景，批量申报、数据取数 等*/
    public static final String PARAM_CATEGORY = "category";
    /** 后台任务参数，多个组织id，例如批量申报等场景*/
    public static final String PARAM_ORG_LIST = "orgList";
    /** 预申报组织id参数key*/
    public static final String CATEGORY_ORGLIST = "categoryOrgList";

    /**
     * Key for the draft bill ids passed to a task.
     */
    public static final String TAM_DRAFT_BILL_IDS = "tamDraftBillIds";
    /**
     * 后台任务参数，定时任务设置的执行时间
     */
    public static final String PARAM_EXECUTE_TIME = "executeTime";

    /**
     * Key for the combined declaration task parameter.
     */
    public static final String PARAM_COMBINE_DECLARE = "combineDeclare";

    /** 选中的应税项 */
    public static final String TAXABLE_LIST = "taxableList";
}
