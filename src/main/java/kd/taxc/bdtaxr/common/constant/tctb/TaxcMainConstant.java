package kd.taxc.bdtaxr.common.constant.tctb;

/**
 * 税务主体常量。
 */
public class TaxcMainConstant {
    /** 增值税税种编码 */
    public static final String TAXTYPE_ZZS = "zzs";
}
