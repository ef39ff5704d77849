package kd.taxc.ictm.business.declarereport.extension;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;

/**
 * Other-app stand-in (ictm, related-party transactions): its template building for the gljysb declaration
 * (DeclareReportTemplateFactory); the interface's defaults keep the template as built.
 */
public class IctmDeclareReportTemplateServiceImpl implements DeclareReportTemplateService {
}
