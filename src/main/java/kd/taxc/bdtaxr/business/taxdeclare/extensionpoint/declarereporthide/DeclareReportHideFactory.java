/*
 * Maps a declaration report type id to the class name of its row, sheet and note hiding service
 * and builds that class through TypesContainer on request. The static block fills the map once.
 * Several ids point to the same class, and some classes live in other tax modules' packages.
 * Callers get null for any id not listed and must then skip hiding.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;

/**
 * 申报表隐藏行工厂
 */
public class DeclareReportHideFactory {
    
    private static Map<String, String> handlerMap = new HashMap<>();
	static {
	    // "sdsjt_jt" and "sdsjt_bd" share one implementation, as do "jtysbbd_bd" and "jtysbbd_jt"
	    // below.
	    handlerMap.put("sdsjt_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.SdsjtDeclareReportHideImpl");
	    handlerMap.put("sdsjt_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.SdsjtDeclareReportHideImpl");
	    handlerMap.put("qhjtydbs", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.QhjtDeclareReportHideImpl");
	    handlerMap.put("zzsybnsr", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.TcvatDeclareReportHideImpl");
	    handlerMap.put("qysdsjb", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.QysdsJbDeclareReportHideImpl");
	    handlerMap.put("rdesd_yhmx", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.DiscountsInfoDeclareReportHideImpl");
	    handlerMap.put("Overseas_VAT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.OverseasVatDeclareReportHideImpl");
	    handlerMap.put("Overseas_CIT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.OverseasCitDeclareReportHideImpl");
		handlerMap.put("USA_CIT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.UsaCitDeclareReportHideImpl");
	    // All eleven ids from FR0001 to FR0011 map to the same finance class, so a new finance
	    // report id needs its own line here to get hiding.
	    handlerMap.put("FR0001", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    handlerMap.put("FR0002", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    handlerMap.put("FR0003", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    handlerMap.put("FR0004", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    handlerMap.put("FR0005", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    handlerMap.put("FR0006", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    handlerMap.put("FR0007", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    handlerMap.put("FR0008", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    handlerMap.put("FR0009", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    handlerMap.put("FR0010", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    handlerMap.put("FR0011", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.FinanceDeclareReportHideImpl");
	    // This key and the last two map to classes outside this package, so they are found only if
	    // those modules are loaded.
	    handlerMap.put("ncpdg", "kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.hyncpsl.TcvatHyncpHideServiceImpl");

	    // The keys ending in _RTA are separate from their base keys. Lookup is exact, so
	    // "Overseas_VAT_RTA" never falls back to the "Overseas_VAT" class.
	    handlerMap.put("Overseas_VAT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.OverseasVatRtaDeclareReportHideImpl");
	    handlerMap.put("Overseas_CIT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.OverseasCitRtaDeclareReportHideImpl");
	    handlerMap.put("USA_CIT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.OverseasUsaCitRtaDeclareReportHideImpl");
		handlerMap.put("jtysbbd_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.JtysbbdDeclareReportHideImpl");
		handlerMap.put("jtysbbd_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.JtysbbdDeclareReportHideImpl");
		handlerMap.put("gljydg", "kd.taxc.ictm.business.declarereport.extension.IctmDeclareReportHideServiceImpl");
		handlerMap.put("CITRTA", "kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl.CitRtaDeclareReportHideImpl");

	}
	
	/**
	 * Matching is by exact, case-sensitive string equality, so "overseas_vat" finds nothing. A
	 * null id also returns null because no null key is stored.
	 */
	public static DeclareReportHideService createHandler(String typeId) {
	    String className = handlerMap.get(typeId);
	    if (className == null) {
	        return null;
	    }
		return TypesContainer.createInstance(className);
	}
}
