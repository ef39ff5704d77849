/*
 * Resolves a template type to a declare-report extension. The static block fills a map from type
 * to fully qualified class name once. createHandler then looks up the name and creates a new
 * instance through TypesContainer on every call.
 */
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;

/** 模板类型 -> 申报表扩展实现，未登记的类型为 null */
public class DeclareReportFactory {
    /**
     * Every mapped class name starts with this package prefix.
     */
    private static final String PKG = "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.";
    /**
     * Written only during class initialization and only read afterwards.
     */
    private static final Map<String, String> handlerMap = new HashMap<>();

    static {
        // A single implementation can serve several types; for example, sdsjt_jt and sdsjt_bd both
        // map to SdsjtDeclareReportServiceImpl.
        put("CitrtCitrta", "CITRTA");
        put("Cjrjybzj", "totf_cjrjybzj");
        put("DiscountsInfo", "rdesd_yhmx");
        put("GXQYDiscountsInfo", "rdesd_gxqyyhmx");
        put("Dkdj", "dkdj");
        put("Gljysb", "gljysb");
        put("Gx", "hnte_fzzhz");
        put("Jtysbbd", "jtysbbd_bd", "jtysbbd_jt");
        put("Kjqysds", "kjqysds");
        put("Ldts", "tcvat_taxrefund");
        put("NcpImport", "ncpdg_import");
        put("Ncphdkc", "ncpdg");
        put("Overseas", "Overseas_VAT", "Overseas_CIT", "USA_CIT");
        put("Sdsjt", "sdsjt_jt", "sdsjt_bd");
        put("TsjsDraft", "jzjt_tsjsdg");
        put("Tssqb", "jzjt_tssqb");
        put("VatRta", "VAT_RTA");
        put("Xfsjfj", "xfsjfj");
        // These three types share one class whose name lacks the DeclareReportServiceImpl suffix,
        // so they are put in directly instead of through put.
        handlerMap.put("Overseas_VAT_RTA", PKG + "GtcpOverseasVatJtAndSBThanServiceImpl");
        handlerMap.put("Overseas_CIT_RTA", PKG + "GtcpOverseasVatJtAndSBThanServiceImpl");
        handlerMap.put("USA_CIT_RTA", PKG + "GtcpOverseasVatJtAndSBThanServiceImpl");
    }

    /**
     * Builds each name as prefix + impl + "DeclareReportServiceImpl"; for example, "Dkdj" for
     * "dkdj" gives ...service.impl.DkdjDeclareReportServiceImpl.
     */
    private static void put(String impl, String... types) {
        for (String type : types) {
            handlerMap.put(type, PKG + impl + "DeclareReportServiceImpl");
        }
    }

    public static DeclareReportService createHandler(String templateType) {
        String className = handlerMap.get(templateType);
        // An unmapped type gives null without reflection. A mapped class that does not implement
        // DeclareReportService fails here with ClassCastException.
        return className == null ? null : (DeclareReportService) TypesContainer.createInstance(className);
    }
}
