/*
 * Maps declaration report type ids to the fully qualified class names of their save handlers, and
 * builds a handler on request. The static block fills the map once, when the class is first
 * loaded. createHandler then looks up the id and asks TypesContainer to instantiate the named
 * class, cast to DeclareReportSaveService. Classes are referenced only by name, so a renamed or
 * missing implementation surfaces at lookup time rather than at compile time.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;

public class DeclareReportSaveFactory {

    /**
     * Keys are exact, case-sensitive type ids, and values are class names handed to
     * TypesContainer. Nothing shown writes to this map after the static block.
     */
    private static Map<String, String> handlerMap = new HashMap<>();

    static {
        //所得税上月税款逐月调整 总机构
        handlerMap.put("sdsjt_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.SdsjtDeclareReportSaveImpl");
        //所得税上月税款逐月调整 上月预缴税款分摊表（分支机构）
        handlerMap.put("sdsjt_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.SdsjtDeclareReportSaveImpl");
        //增值税零大体系出口退（免）税申报表
        handlerMap.put("tcvat_taxrefund", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.LdtsDeclareReportSaveImpl");
        //农产品核定扣除进项税额计算表(汇总数据)
        handlerMap.put("ncpdg", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.NcpdgDeclareReportSaveImpl");
        //农产品核定扣除进项税额计算表(凭证引入)
        handlerMap.put("ncpdg_import", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.NcpdgImportDeclareReportSaveImpl");
        handlerMap.put("totf_cjrjybzj", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.CjrjybzjDeclareReportSaveImpl");
        //主表bqybtse
        handlerMap.put("dkdj", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.DkdjDeclareReportSaveImpl");
        handlerMap.put("kjqysds", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.KjqysdsDeclareReportSaveImpl");
        handlerMap.put("jzjt_tsjsdg", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.TsjsDraftDeclareReportSaveImpl");
        handlerMap.put("jzjt_tssqb", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.TssqbDeclareReportSaveImpl");

        handlerMap.put("VAT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.VatRtaDeclareReportSaveImpl");


        // The Overseas_*_RTA and USA_CIT_RTA keys are distinct from Overseas_CIT, Overseas_VAT and
        // USA_CIT below and resolve to different classes, so a lookup must use the exact suffix.
        handlerMap.put("Overseas_VAT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.GtcpOverSeasDeclareReportSaveImpl");
        handlerMap.put("Overseas_CIT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.GtcpOverSeasCitDeclareReportSaveImpl");
        //美国 所得税 查询
        handlerMap.put("USA_CIT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.OverseasUsaCitRtaDeclareReportSaveImpl");

        // As with sdsjt_jt and sdsjt_bd above, the _bd and _jt ids share ItpJtysbbdReportSaveImpl,
        // so that one class must serve both variants.
        handlerMap.put("jtysbbd_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.ItpJtysbbdReportSaveImpl");
        handlerMap.put("jtysbbd_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.ItpJtysbbdReportSaveImpl");
        handlerMap.put("Overseas_CIT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.OverSeasCitDeclareReportSaveImpl");
        handlerMap.put("Overseas_VAT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.OverSeasVatDeclareReportSaveImpl");
        handlerMap.put("xfsjfj", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.XfsjfjDeclareReportSaveImpl");

        //美国 所得税
        handlerMap.put("USA_CIT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.OverSeasUsaCitDeclareReportSaveImpl");

        handlerMap.put("CITRTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl.CitRtaDeclareReportSaveImpl");
    }
    /**
     * Returns a handler for typeId, or null when the id has no entry. A null id also gives null,
     * since HashMap accepts null lookups. Callers must check for null before use.
     */
    public static DeclareReportSaveService createHandler(String typeId){
        String className = handlerMap.get(typeId);
        if (className == null)
            return null;
        // The cast assumes the named class implements DeclareReportSaveService; any other class
        // fails here with ClassCastException.
        return (DeclareReportSaveService) TypesContainer.createInstance(className);
    }

}
