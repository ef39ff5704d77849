package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.hyncpsl;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;

/**
 * Other-app stand-in (tcvat, VAT): the hidden rows/columns of the ncpdg draft (agricultural products deduction,
 * DeclareReportHideFactory); the interface's defaults hide nothing.
 */
public class TcvatHyncpHideServiceImpl implements DeclareReportHideService {
}
