/*
 * Maps each template type id to the fully qualified name of its import service class and creates
 * that service on request. The map is filled once in the static initializer. createHandler looks
 * up the id and hands the class name to TypesContainer, which creates the instance. Ids with no
 * entry yield null rather than an exception, so callers must check the result before using it.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;

public class DeclareReportImportFactory {

	/**
	 * The key is the template type id and the value is the class name. Lookups are exact and
	 * case-sensitive, so "Overseas_VAT" and "overseas_vat" are different keys. The map is written
	 * only in the static block below, so registering a new template type means adding a put there.
	 */
	private static Map<String, String> handlerMap = new HashMap<>();
	static{
		handlerMap.put("sdsjt_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.SdsjtJtDeclareReportImportServiceImpl");
		handlerMap.put("sdsjt_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.SdsjtbdDeclareReportImportServiceImpl");
		handlerMap.put("jtysbbd_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.JtysbbdBdDeclareReportImportServiceImpl");
		handlerMap.put("jtysbbd_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.JtysbbdJtDeclareReportImportServiceImpl");
		handlerMap.put("rdesd_yhmx", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.DiscountsInfoDeclareReportImportServiceImpl");
		handlerMap.put("totf_cjrjybzj","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.CjrjybzjDeclareReportImportServiceImpl");
		handlerMap.put("dkdj", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.DkdjDeclareReportImportServiceImpl");
		handlerMap.put("kjqysds", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.KjqysdsDeclareReportImportServiceImpl");
		handlerMap.put("rdesd_gxqyyhmx", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.GxYhmxbReportImportServiceImpl");
		handlerMap.put("ccxws", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.CcxwsDeclareReportImportServiceImpl");
		handlerMap.put("Overseas_VAT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.OverseasVatReportImportServiceImpl");
		handlerMap.put("Overseas_CIT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.OverseasCitReportImportServiceImpl");
		handlerMap.put("USA_CIT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.OverseasUsaCitReportImportServiceImpl");
		
		// The eleven keys FR0001 to FR0011 all resolve to the same implementation class. Any of
		// these ids therefore gets the same import behaviour, and that class has to tell the
		// templates apart itself if it needs to.
		handlerMap.put("FR0001", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("FR0002", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("FR0003", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("FR0004", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("FR0005", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("FR0006", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("FR0007", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("FR0008", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("FR0009", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("FR0010", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("FR0011", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl");
		handlerMap.put("ncpdg_import", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.NcpDeclareReportImportServiceImpl");

	}

	/**
	 * Returns null for any id not registered above, including a null typeId, because no null key
	 * is ever put and HashMap.get(null) then finds nothing.
	 */
	public static DeclareReportImportService createHandler(String typeId){
		String className = handlerMap.get(typeId);
		if(className == null)
			return null;
		// The registered class must implement DeclareReportImportService, otherwise this cast
		// throws ClassCastException at runtime instead of returning null.
		return (DeclareReportImportService) TypesContainer.createInstance(className);
	}
	
}
