package kd.taxc.ictm.business.declarereport.extension;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;

/**
 * Other-app stand-in (ictm, related-party transactions): the hidden rows/columns of the gljydg draft
 * (DeclareReportHideFactory); the interface's defaults hide nothing.
 */
public class IctmDeclareReportHideServiceImpl implements DeclareReportHideService {
}
