package kd.taxc.ictm.business.declarereport.extension;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate.service.DeclareDynamicRowCalculateService;

/**
 * Other-app stand-in (ictm, related-party transactions): the dynamic-row linkage of the gljysb declaration on
 * added/deleted rows (DeclareDynamicRowCalculateFactory); the interface's defaults link nothing.
 */
public class IctmDeclareDynamicRowCalculateServiceImpl implements DeclareDynamicRowCalculateService {
}
