/*
 * Exposes the base tax ids of six declare tax types as constants, read once from DeclareTaxType
 * when the class initialises; TaxDeductionConstant maps template types to them.
 */
package kd.taxc.bdtaxr.common.constant;

import kd.taxc.bdtaxr.common.mq.DeclareTaxType;

/**
 * 基础税种id。
 */
public class BaseTaxCategory {
    public static final Long ZZS = DeclareTaxType.ZZS.getBaseTaxId();
    public static final Long QYSDS = DeclareTaxType.QYSDS.getBaseTaxId();
    public static final Long YHS = DeclareTaxType.YHS.getBaseTaxId();
    public static final Long FCS = DeclareTaxType.FCS.getBaseTaxId();
    public static final Long CZTDSYS = DeclareTaxType.CZTDSYS.getBaseTaxId();
    public static final Long HBS = DeclareTaxType.HBS.getBaseTaxId();
}
