/*
 * Supplies import hooks for one declaration type: bill numbers come from a generator keyed on a
 * fixed main entity and ignore the given id and period end, and the existing-report lookup always
 * returns null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;

public class DkdjDeclareReportImportServiceImpl implements DeclareReportImportService {
    private static Log logger = LogFactory.getLog(DkdjDeclareReportImportServiceImpl.class);

    @Override
    public String getBillNo(String id, String skssqz) {
        return DeclareServiceHelper.generateSBBNo("tcnfep_dkdj_declare_main");
    }

    @Override
    public DynamicObject queryReportExistsId(ImportDataVo importDataVo) {
        return null;
    }
}
