package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;

/**
 * Other-app stand-in (tccit, corporate income tax): the hidden rows/columns of the CITRTA draft
 * (DeclareReportHideFactory); the interface's defaults hide nothing.
 */
public class CitRtaDeclareReportHideImpl implements DeclareReportHideService {
}
