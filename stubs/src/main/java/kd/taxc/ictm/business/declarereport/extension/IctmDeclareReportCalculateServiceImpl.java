package kd.taxc.ictm.business.declarereport.extension;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;

/**
 * Other-app stand-in (ictm, related-party transactions): its calculation hooks for the gljydg draft
 * (DeclareReportCalculateFactory); the interface's defaults keep the calculated data.
 */
public class IctmDeclareReportCalculateServiceImpl implements DeclareReportCalculateService {
}
