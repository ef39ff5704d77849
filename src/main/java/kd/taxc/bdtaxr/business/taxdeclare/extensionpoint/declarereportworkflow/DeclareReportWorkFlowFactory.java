/*
 * Maps a type id string to the fully qualified name of a DeclareReportWorkFlowService
 * implementation and instantiates that class on demand. The table is filled once in the static
 * initializer. createHandler looks the id up and hands the class name to TypesContainer, so
 * callers get a service object without compile-time references to any implementation class.
 * Several ids share one implementation, and an unknown id yields null rather than an exception.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

public class DeclareReportWorkFlowFactory {
    /**
     * Keys are compared exactly, case included, so "overseas_vat" would not match "Overseas_VAT".
     * Values are class names held as strings, so the compiler does not check that they exist.
     */
    private static Map<String, String> handlerMap = new HashMap<>();

    static {
        // The _bd and _jt ids resolve to the same implementation class, so either id gives the
        // same behaviour; the jtysbbd entries below are paired the same way.
        handlerMap.put("sdsjt_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.SdsjtDeclareWorkFlowImpl");
        handlerMap.put("sdsjt_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.SdsjtDeclareWorkFlowImpl");

        handlerMap.put("jtysbbd_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.AccrualDeclareThanDeclareWorkFlowImpl");
        handlerMap.put("jtysbbd_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.AccrualDeclareThanDeclareWorkFlowImpl");
        handlerMap.put("rdesd_yhmx", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.DiscountsInfoDeclareWorkFlowImpl");
        handlerMap.put("tcvat_taxrefund", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.TaxRefundDeclareWorkFlowImpl");
        handlerMap.put("totf_cjrjybzj", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.CjrjybzjDeclareWorkFlowImpl");
        //国际互联网
        handlerMap.put("Overseas_VAT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.GtcpDeclareWorkFlowImpl");
        handlerMap.put("Overseas_CIT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.GtcpDeclareWorkFlowImpl");

        handlerMap.put("ncpdg", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.TcvatNcpDraftWorkFlowImpl");
        handlerMap.put("jzjt_tsjsdg", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.TcvatJzjtTsjsDraftWorkFlowImpl");
        handlerMap.put("jzjt_tssqb", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.TcvatJzjtTssqbWorkFlowImpl");
        handlerMap.put("VAT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.VatRtaWorkFlowImpl");

        handlerMap.put("hnte_fzzhz",
                "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.GxFzzDeclareWorkFlowImpl");
        handlerMap.put("rdesd_gxqyyhmx",
                "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.GxYhmxDeclareWorkFlowImpl");
        // USA_CIT reuses the implementation of the Overseas ids, while the three *_RTA ids below
        // share a different one.
        handlerMap.put("USA_CIT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.GtcpDeclareWorkFlowImpl");
        handlerMap.put("Overseas_VAT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.GtcpJtAndDeclareRtaWorkFlowImpl");
        handlerMap.put("Overseas_CIT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.GtcpJtAndDeclareRtaWorkFlowImpl");
        handlerMap.put("USA_CIT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.GtcpJtAndDeclareRtaWorkFlowImpl");

        handlerMap.put("dkdj", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.TcnfepDkdjDeclareWorkFlowImpl");
        handlerMap.put("kjqysds", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.TcnfepKjsdsDeclareWorkFlowImpl");

        handlerMap.put("gljydg", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.GlsbdgDeclareWorkFlowImpl");
        handlerMap.put("gljysb", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.GljysbDeclareWorkFlowImpl");
        handlerMap.put("CITRTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl.CItRtaWorkFlowImpl");
    }
    /**
     * Returns a service for typeId by looking up its class name and instantiating it. A null
     * typeId, or any id not put in the static block, returns null, so callers must check the
     * result before calling getExtendParams or getDeclareFormId.
     */
    public static DeclareReportWorkFlowService createHandler(String typeId) {
        String className = handlerMap.get(typeId);
        if (className == null) {
            return null;
        }
        // A class name that does not resolve is only detected when this line runs for its key, not
        // when the map is built.
        return TypesContainer.createInstance(className);
    }
}
