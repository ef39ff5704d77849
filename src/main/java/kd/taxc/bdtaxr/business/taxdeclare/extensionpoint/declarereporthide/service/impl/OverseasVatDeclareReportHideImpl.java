/*
 * Hides only the main "tsd" entry of an overseas VAT report. Dynamic rows, modification notes and
 * sheets stay visible because those hooks return null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import java.util.Collections;
import java.util.List;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class OverseasVatDeclareReportHideImpl implements DeclareReportHideService {

    /**
     * 隐藏行
     *
     * @param dynRowList 动态表数据
     * @return 要隐藏的行列表 单据体标识 + FNUMBER
     */
    @Override
    public List<String> hideRow(List<DynamicRowModel> dynRowList) {
        return null;
    }

    /**
     * 隐藏修改说明
     *
     * @return
     */
    @Override
    public List<String> hideModificationNotes() {
        return null;
    }

    /**
     * 隐藏sheetList
     *
     * @param requestModel
     * @return
     */
    @Override
    public List<String> hideSheets(DeclareRequestModel requestModel) {
        return null;
    }

    @Override
    public List<String> hideRowByRequestModel(DeclareRequestModel requestModel) {
        return Collections.singletonList("tpo_declare_main_tsd");
    }
}
