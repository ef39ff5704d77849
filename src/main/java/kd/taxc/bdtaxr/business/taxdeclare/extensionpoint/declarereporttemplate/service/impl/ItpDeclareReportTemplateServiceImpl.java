/*
 * Decides which quarterly total-asset cells of a small-enterprise benefit sheet keep their formula
 * hyperlink, based on the quarter and an asset-total flag taken from the request's business map.
 * parseTemplateByCurrentData gathers the dimension cells of every sheet whose entity map contains
 * xwqyyh_zcze into a map keyed by cell key. It then either blanks all four quarter cells or hands
 * off to cancelHyperlink to spare only the current quarter. Each change is made by setting the
 * cell formula type to "1", and because the gathered cells are the template's own Cell objects,
 * the edits show up in the returned template.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public class ItpDeclareReportTemplateServiceImpl implements DeclareReportTemplateService {

    @Override
    public TemplateVo parseTemplateByCurrentData(TemplateVo templateVo, DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, EntityField> entityMap, Map<String, String> dataMap) {
        // Keys "1" to "4" are quarter numbers matching the quarter value in the business map, and
        // each maps to the cell key of that quarter's end-of-period asset total.
        Map<String, String> cellMap = new HashMap<>(16);
        cellMap.put("1", "xwqyyh_zcze#xwqyyh_first_end");
        cellMap.put("2", "xwqyyh_zcze#xwqyyh_second_end");
        cellMap.put("3", "xwqyyh_zcze#xwqyyh_third_end");
        cellMap.put("4", "xwqyyh_zcze#xwqyyh_four_end");
        // Without a quarter entry in the business map, the template is returned unchanged.
        if (requestModel.getBusinessMap().containsKey("quarter")) {
            String quarter = requestModel.getBusinessMap().get("quarter");
            //资产总额标识
            String xwqyyh_zcze = requestModel.getBusinessMap().get("xwqyyh_zcze");
            //fixmap
            Map<String, Cell> fixCellMap = new HashMap<>(16);
            templateVo.getTemplate().stream().forEach(p -> {
                if (p.getEntityMap().containsKey("xwqyyh_zcze")) {
                    // Collectors.toMap throws IllegalStateException if two dimension cells in one
                    // sheet share a cell key. Across sheets, putAll lets a later sheet overwrite
                    // an earlier one.
                    Map<String, Cell> collect = p.getRowList().stream().flatMap(t -> {
                        return t.stream().filter(e -> {
                            return e.isDimensionCell();
                        });
                    }).collect(Collectors.toMap(k -> k.getCellKey(), v -> v));
                    fixCellMap.putAll(collect);
                }
            });
            //清除超链接
            if ("0".equals(quarter) || "5".equals(quarter)) {
                cellMap.values().stream().forEach(cell -> {
                    if (fixCellMap.containsKey(cell)) {
                        // Cells without a formula are left as they are, since there is no cell
                        // type to change.
                        if (!ObjectUtils.isEmpty(fixCellMap.get(cell).getFormulaVo())) {
                            fixCellMap.get(cell).getFormulaVo().setCellType("1");
                        }
                    }
                });
            } else {
                cancelHyperlink(cellMap, quarter, fixCellMap,xwqyyh_zcze);
            }
        }
        return templateVo;
    }

    /**
     * For quarter "2" and flag "1", the cells for quarters 1, 3 and 4 get type "1" and quarter 2
     * keeps its formula type. With any other flag, quarter 2 is changed too, so all four end up
     * with type "1".
     */
    public static void cancelHyperlink(Map<String, String> cellMap, String quarter, Map<String, Cell> fixCellMap,String xwqyyh_zcze) {
        Set<Map.Entry<String, String>> entries = cellMap.entrySet();
        entries.stream().forEach(cell -> {
            // A quarter value outside "1" to "4" matches no key, so every mapped cell is treated
            // as another quarter's cell.
            if (!quarter.equals(cell.getKey())) {
                if (fixCellMap.containsKey(cell.getValue())) {
                    if (!ObjectUtils.isEmpty(fixCellMap.get(cell.getValue()).getFormulaVo())) {
                        fixCellMap.get(cell.getValue()).getFormulaVo().setCellType("1");
                    }
                }
            } else {
                if (fixCellMap.containsKey(cell.getValue())) {
                    //当前季度仅在资产总额标识为1时保留超链接
                    if(!"1".equals(xwqyyh_zcze)){
                        if (!ObjectUtils.isEmpty(fixCellMap.get(cell.getValue()).getFormulaVo())) {
                            fixCellMap.get(cell.getValue()).getFormulaVo().setCellType("1");
                        }
                    }
                }
            }
        });
    }
}
