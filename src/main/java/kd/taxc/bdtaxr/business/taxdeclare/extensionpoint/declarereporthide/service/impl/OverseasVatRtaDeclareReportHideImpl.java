/*
 * Supplies report-hide lists for one declaration report: the dynamic-row, modification-note and
 * sheet hooks return null, and only the request-model hook names something to hide.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import java.util.Collections;
import java.util.List;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class OverseasVatRtaDeclareReportHideImpl implements DeclareReportHideService {

    @Override
    public List<String> hideRow(List<DynamicRowModel> dynRowList) {
        return null;
    }

    @Override
    public List<String> hideModificationNotes() {
        return null;
    }

    @Override
    public List<String> hideSheets(DeclareRequestModel requestModel) {
        return null;
    }

    @Override
    public List<String> hideRowByRequestModel(DeclareRequestModel requestModel) {
        // The request is ignored and the singleton list is immutable, so callers cannot add to it.
        return Collections.singletonList("tpo_declare_main_tsd");
    }
}
