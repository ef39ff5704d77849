/*
 * Holds the lookup data used when importing reports: the financial-report template codes, the
 * local-tax templates whose import counts as already declared, and the period types each template
 * allows. Each getter builds a new array or map on every call.
 */
package kd.taxc.bdtaxr.common.taxdeclare.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 报表导入常量：财报类模板、按已申报导入的模板、各模板允许的所属期类型。
 */
public class ImportDataConstant {

    /**
     * These two arrays are put into the map as the same instance under several keys, so changing
     * one returned value changes it for every key that shares it.
     */
    private static final String[] MONTH_SEASON = {"month", "season"};
    private static final String[] ALL_PERIODS = {"month", "season", "halfyear", "year"};

    /** 财务报表类模板（导入到 tdm_finance_main） */
    public static String[] getFinancialTypes() {
        return new String[]{"FR0001", "FR0002", "FR0003", "FR0004", "FR0005", "FR0006", "FR0007", "FR0008", "FR0009",
                "FR0010", "FR0011"};
    }

    /** 导入即为申报中数据的模板（地方税费） */
    public static String[] getDeclaredTypes() {
        return new String[]{"fcscztdsys", "yhs", "tcept", "tcrt", "yys", "tcvvt", "tvpt"};
    }

    /** 模板类型 -> 允许的所属期类型（month/season/halfyear/year），未登记的不校验 */
    public static Map<String, String[]> getPeriodTypeMap() {
        // A template absent from the map has no period restriction. The key groups do not overlap,
        // so no put overwrites another. Example: qysdsnb accepts only year, and FR0003 accepts all
        // four period types.
        Map<String, String[]> map = new HashMap<>(32);
        map.put("fcscztdsys", ALL_PERIODS);
        map.put("yhs", new String[]{"month", "season", "year"});
        map.put("tcept", MONTH_SEASON);
        map.put("tcrt", MONTH_SEASON);
        map.put("yys", new String[]{"month"});
        map.put("tcvvt", new String[]{"year"});
        // 按月或按季申报的增值税小规模、企业所得税预缴，年度申报的企业所得税年报、关联业务往来报告表
        for (String type : new String[]{"zzsxgmnsr", "qysdsjb", "qysds_hdzs_jb"}) {
            map.put(type, MONTH_SEASON);
        }
        for (String type : new String[]{"qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb", "gljysb"}) {
            map.put(type, new String[]{"year"});
        }
        for (String fr : getFinancialTypes()) {
            map.put(fr, ALL_PERIODS);
        }
        return map;
    }
}
