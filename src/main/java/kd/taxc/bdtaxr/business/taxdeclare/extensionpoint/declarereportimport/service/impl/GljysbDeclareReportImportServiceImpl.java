/*
 * Gljysb import variant that adds no dynamic rows: getDynRowList returns a new, empty, mutable
 * list for every sheet and data map, and all other behavior comes from
 * AbstractGljysbDeclareReportImportServiceImpl.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;

public class GljysbDeclareReportImportServiceImpl extends AbstractGljysbDeclareReportImportServiceImpl {

    private static Log logger = LogFactory.getLog(GljysbDeclareReportImportServiceImpl.class);

    public GljysbDeclareReportImportServiceImpl() {
    }

    @Override
    public List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap) {
        List<DynRowVo> list = new ArrayList<>(16);
        return list;
    }

}
