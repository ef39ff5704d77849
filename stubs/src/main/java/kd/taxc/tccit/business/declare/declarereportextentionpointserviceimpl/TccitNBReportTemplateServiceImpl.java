package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;

/**
 * Other-app stand-in (tccit, CIT): its template building for the annual CIT declaration qysdsnb
 * (DeclareReportTemplateFactory); the interface's defaults keep the template as built.
 */
public class TccitNBReportTemplateServiceImpl implements DeclareReportTemplateService {
}
