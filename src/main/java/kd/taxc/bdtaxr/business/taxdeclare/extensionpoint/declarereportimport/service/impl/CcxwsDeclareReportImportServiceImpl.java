/*
 * Import service whose only override accepts every tax period start date; its other
 * DeclareReportImportService methods come from the interface.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;

public class CcxwsDeclareReportImportServiceImpl implements DeclareReportImportService {
    private static Log logger = LogFactory.getLog(CcxwsDeclareReportImportServiceImpl.class);

    @Override
    public boolean checkSksqq(Date skssqq) {
        return true;
    }
}
