package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata.service.DeclareReportChangeDataService;

/**
 * Other-app stand-in (tccit, CIT): its check and adjustment around a cell change of the annual CIT declaration
 * qysdsnb (DeclareReportChangeDataServiceFactory); the interface's defaults pass the check and keep the data.
 */
public class SdsNbCheckDataCustomBeforeChangeServiceImpl implements DeclareReportChangeDataService {
}
