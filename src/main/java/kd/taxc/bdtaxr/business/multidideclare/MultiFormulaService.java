/*
 * Prepares template formulas for a declaration sheet that may contain dynamic rows. Rules are
 * fetched by template id from MultiDiBusinessRuleHelper. Fetch-rule keys whose leading '#' segment
 * matches a dynamic row are rewritten to that row's start row. The rewritten map then passes
 * through one ParseFormulaService, whose collected categories make up the returned
 * FormulaCollectionVo. Style rules are filtered to a fixed set of cell types and expanded into one
 * entry per line of their dynamic row.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseFormulaService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

import org.apache.commons.lang.SerializationUtils;

@Deprecated
public class MultiFormulaService {

    /**
     * Returns an empty FormulaCollectionVo when the template has no fetch rules. One parser
     * instance is used throughout, and its category getters are read only after every formula has
     * been parsed.
     */
    public static FormulaCollectionVo getCalFormulas(Long tmpId, List<DynamicRowModel> dynamicRowList) {
        ParseFormulaService parser = new ParseFormulaService();
        Map<String, FormulaVo> formulas = MultiDiBusinessRuleHelper.getFetchRuleByTemplate(tmpId);
        if (formulas == null || formulas.isEmpty()) {
            return new FormulaCollectionVo();
        }
        Map<String, FormulaVo> newFormulas = new HashMap<String, FormulaVo>(formulas.size());
        for(Map.Entry<String, FormulaVo> entry: formulas.entrySet()){
            boolean findDyn = false;
            if(dynamicRowList!=null && dynamicRowList.size()>0){
                for(DynamicRowModel d : dynamicRowList){
                    // Keys are split on '#'. For key D1#3#C and a dynamic row numbered D1#... that
                    // starts at row 5, the new key is D1#5#C. The first and last segments are kept
                    // and the middle is replaced by the start row.
                    String[] sourceSplit = entry.getKey().split("#");
                    if(d.getDynRowNo().split("#")[0].equals(sourceSplit[0])){
                        String newKey = String.format("%s#%s#%s", sourceSplit[0], d.getStartRow(), sourceSplit[sourceSplit.length-1]);
                        // The FormulaVo from the helper's map is changed in place to carry the new
                        // key. The first matching dynamic row wins.
                        entry.getValue().setFormulaKey(newKey);
                        newFormulas.put(newKey, entry.getValue());
                        findDyn = true;
                        break;
                    }
                }
            }
            if(findDyn){
                continue;
            }
            // A key that matches no dynamic row is copied across unchanged.
            newFormulas.put(entry.getKey(), entry.getValue());
        }

        // The map returned by generateDynFormula replaces newFormulas, and each of its entries is
        // then parsed.
        newFormulas = parser.generateDynFormula(newFormulas, dynamicRowList);
        for (Map.Entry<String, FormulaVo> formula : newFormulas.entrySet()) {
            parser.parseFormulas(formula.getKey(), formula.getValue());
        }

        return new FormulaCollectionVo(newFormulas, parser.getCformulas(), parser.getRformulas(), parser.getMformulas(), parser.getCpformulas(), parser.getQformulas());
    }


    /**
     * Keeps only style rules whose cell type is one of "2" through "7". When there are no dynamic
     * rows, each kept rule is stored under its own key.
     */
    public static Map<String, FormulaVo> getCellTypeFormulas(Long tmpId, List<DynamicRowModel> dynamicRowList){
        Map<String, FormulaVo> formulas = MultiDiBusinessRuleHelper.getStyleRuleByTemplate(tmpId);
        Map<String, FormulaVo> cellTypeMap = new HashMap<String, FormulaVo>();
        for(FormulaVo formulaVo : formulas.values()){
            String celltype = formulaVo.getCellType();
            if(!"2".equals(celltype) && !"3".equals(celltype) && !"4".equals(celltype) && !"5".equals(celltype) && !"6".equals(celltype) && !"7".equals(celltype)){
                continue;
            }
            if(CollectionUtils.isEmpty(dynamicRowList)){
                cellTypeMap.put(formulaVo.getFormulaKey(), formulaVo);
                continue;
            }
            String[] formulakeySplit = formulaVo.getFormulaKey().split("#");
            String dynamicRowNo = formulakeySplit[0];
            // Matches the first '#' segment of the key against that of each dynamic row number.
            // Rows with a null number are skipped, and the first match is used.
            DynamicRowModel dynamicRowModel = dynamicRowList.stream().filter(d-> (null != d.getDynRowNo()) && d.getDynRowNo().split("#")[0].equals(dynamicRowNo)).findFirst().orElse(null);
            if(null != dynamicRowModel){
                // 动态行按行数展开为每一行的单元格公式
                int dynamicRowSize = ((dynamicRowModel.getRowList() == null) || (dynamicRowModel.getRowList().size() == 0)) ? 1 : dynamicRowModel.getRowList().size();
                // A dynamic row with no row list still counts as one line. For key D#C with start
                // row 4 and three rows, the keys are D#4#C, D#5#C and D#6#C.
                int startRow = dynamicRowModel.getStartRow().intValue();
                for(int i=startRow;i<=dynamicRowSize + startRow -1;i++){
                    String formulakey = formulakeySplit[0]+"#"+i+"#"+formulakeySplit[1];
                    // Each key gets its own serialized deep copy, so setting its key leaves the
                    // shared original untouched.
                    FormulaVo newFormulaVo = (FormulaVo) SerializationUtils.clone(formulaVo);
                    newFormulaVo.setFormulaKey(formulakey);
                    cellTypeMap.put(formulakey, newFormulaVo);
                }
            } else {
                // A rule whose key matches no dynamic row keeps its original key.
                cellTypeMap.put(formulaVo.getFormulaKey(), formulaVo);
            }
        }
        return cellTypeMap;
    }
}
