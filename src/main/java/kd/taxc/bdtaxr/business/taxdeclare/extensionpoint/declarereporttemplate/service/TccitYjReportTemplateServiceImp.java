/*
 * Adjusts one prepaid income-tax template by locking or unlocking the rate cell of each dynamic
 * row in a fixed dynamic-row group. A rate cell becomes editable only when that row's item cell
 * holds one particular item id, and it stays locked in every other case.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public class TccitYjReportTemplateServiceImp implements DeclareReportTemplateService {
    @Override
    public TemplateVo parseTemplateByData(TemplateVo templateVo, Map<String, String> dataMap, List<DynamicRowModel> dynRowList) {
        // Only template CITQR2023 is changed, and every other template is returned as it came in.
        if ("CITQR2023".equals(templateVo.getTemplateNumber())) {
            List<List<Cell>> anythingCell = templateVo.getDynamicRow().get("tccit_qysds_ext_dyn3#1");

            for (List<Cell> row : anythingCell) {
                for (Cell cell : row) {
                    // The pattern matches rate placeholders such as
                    // ${tccit_qysds_ext_dyn3#2#sprate} and cells without a style are skipped
                    // because there is nothing to lock.
                    if (cell.getText() != null && cell.getText().matches("\\$\\{tccit_qysds_ext_dyn3#\\d+#sprate}") && cell.getStyle() != null) {
                        Boolean aBoolean = lockDyn3Rate(cell.getText(), dataMap, dynRowList);
                        cell.getStyle().setLocked(aBoolean);
                    }
                }
            }
        }
        return templateVo;
    }

    /**
     * Returns TRUE (locked) by default and FALSE only for a rate cell whose sibling item value
     * equals the fixed item id.
     */
    private Boolean lockDyn3Rate(String text, Map<String, String> dataMap, List<DynamicRowModel> dynRowList) {
        String dyn3HeaderKey = "tccit_qysds_ext_dyn3#1";
        String spItemId = "1408002055339105280";
        // The double negative means this proceeds only if some dynamic row carries the header key,
        // and a null or empty list leaves the cell locked.
        if (dynRowList != null && !dynRowList.stream().noneMatch(s -> dyn3HeaderKey.equals(s.getDynRowNo()))) {
            // For ${tccit_qysds_ext_dyn3#2#sprate}, stripping gives tccit_qysds_ext_dyn3#2#sprate,
            // so s1 is tccit_qysds_ext_dyn3, s2 is 2, and the item looked up is
            // tccit_qysds_ext_dyn3#2#item.
            String[] split = text.replaceAll("\\$\\{", "").replaceAll("\\}", "").split("#");
            String s1 = split[0];
            String s2 = split[1];
            Boolean lock = Boolean.TRUE;
            if (spItemId.equals(dataMap.get(s1 + "#" + s2 + "#" + "item"))) {
                lock = Boolean.FALSE;
            }
            return lock;
        }
        return Boolean.TRUE;
    }
}
