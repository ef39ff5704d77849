/*
 * Hides only row 2 of the monthly group comparison sheet, found by its localized name. No rows are
 * hidden from the dynamic-row data.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 集团月申报表表头隐藏,隔开计提申报比对 的只隔第二行
 */
public class JtysbbdDeclareReportHideImpl  implements DeclareReportHideService {

    @Override
    public Map<String, List<Integer>> hideRowByRowNum(DeclareRequestModel requestModel) {
        Map<String, List<Integer>> result=new HashMap<>();
        // The map key is the sheet name text loaded from the "taxc-bdtaxr" resources, so it
        // follows the current language setting.
        String sheetName = ResManager.loadKDString("计提申报比对","JtysbbdDeclareReportHideImpl_0", "taxc-bdtaxr", new Object[0]);

        result.put(sheetName,Stream.of(2).collect(Collectors.toList()));
        return result;
    }

    @Override
    public List<String> hideRow(List<DynamicRowModel> dynRowList) {
        // Returns an empty list instead of null, so callers that iterate over the result need no
        // null check.
        return new ArrayList<>(0);
    }

}
