/*
 * Reads the three kinds of rules attached to a report template (fetch, check and style) from their
 * rule entities. Each rule row is turned into a FormulaVo keyed by its report item's number. All
 * three methods skip rows whose report item number is empty. Fetch and style rules keep one
 * formula per item, and when an item appears twice the first row loaded wins. Check rules instead
 * gather a list of formulas per item. Each call queries the rule entity again.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

@Deprecated
public class MultiDiBusinessRuleHelper {

    //取数规则
    private static final String CAL_FORMULA = "calFormula_%s";
    //校验规则
    private static final String CHECK_FORMULA = "checkFormula_%s";
    //填报规则
    private static final String CELL_TYPE_FORMULA = "cellTypeFormula_%s";

    public static void removeFormulaCache(Long templateId){
    }

    /**
     * The query already excludes rows with a null report item number, and the stream filter also
     * drops empty ones. Each FormulaVo gets formula type "1", plus the formula text, name and data
     * type read through the formula reference.
     */
    public static Map<String, FormulaVo> getFetchRuleByTemplate(Long templateId) {
        QFilter qFilter = new QFilter("template","=",templateId).and(QFilter.isNotNull("reportitem.number"));
        DynamicObject[] formulas = BusinessDataServiceHelper.load( "tpo_template_rule_fetch","reportitem,formula", qFilter.toArray());

        Map<String, FormulaVo> result = Arrays.stream(formulas).filter(item->StringUtil.isNotEmpty(item.getString("reportitem.number"))).collect(Collectors.toMap(item -> item.getString("reportitem.number"), item -> {
            FormulaVo formulaVo = new FormulaVo();
            formulaVo.setFormulaKey(item.getString("reportitem.number"));
            formulaVo.setFormulaType("1");
            formulaVo.setFormula(item.getString("formula.formula"));
            formulaVo.setFormulaName(item.getString("formula.name"));
            formulaVo.setDatatype(item.getString("formula.datatype"));
            return formulaVo;
        },(k1, k2) -> k1));

        return result;
    }

    /**
     * Check rules are grouped by report item number, and the map is presized to twice the row
     * count. Each row becomes a type "2" FormulaVo that also carries the formula's title and
     * content. It is appended to its item's list in load order, so three rows on item R1 give a
     * list of three.
     */
    public static Map<String, List<FormulaVo>> getCheckRuleByTemplate(Long templateId) {
        QFilter qFilter = new QFilter("template","=",templateId);
        DynamicObject[] formulas = BusinessDataServiceHelper.load( "tpo_template_rule_check","reportitem,formula", qFilter.toArray());
        Map<String, List<FormulaVo>> result =  new HashMap<>(formulas.length * 2);
        for(DynamicObject item : formulas){
            if (StringUtil.isEmpty(item.getString("reportitem.number"))){
                continue;
            }
            // For a new item number, getOrDefault hands back a fresh list that is not yet in the
            // map. The put below is what stores it.
            List<FormulaVo> orDefault = result.getOrDefault(item.getString("reportitem.number"), new ArrayList<>());
            FormulaVo formulaVo = new FormulaVo();
            formulaVo.setFormulaKey(item.getString("reportitem.number"));
            formulaVo.setFormulaType("2");
            formulaVo.setFormula(item.getString("formula.formula"));
            formulaVo.setFormulaName(item.getString("formula.name"));
            formulaVo.setTitle(item.getString("formula.title"));
            formulaVo.setContent(item.getString("formula.content"));
            orDefault.add(formulaVo);
            result.put(item.getString("reportitem.number"), orDefault);
        }
        return result;
    }

    /**
     * Style rules become type "3" FormulaVos that carry the formula's cell type. A duplicate item
     * number keeps the first row loaded.
     */
    public static Map<String, FormulaVo> getStyleRuleByTemplate(Long templateId) {
        QFilter qFilter = new QFilter("template","=",templateId);
        DynamicObject[] formulas = BusinessDataServiceHelper.load( "tpo_template_rule_style","reportitem,formula", qFilter.toArray());
        Map<String, FormulaVo> result = Arrays.stream(formulas).filter(item->StringUtil.isNotEmpty(item.getString("reportitem.number"))).
                collect(Collectors.toMap(
                        item -> item.getString("reportitem.number"),
                        item -> {
                            FormulaVo formulaVo = new FormulaVo();
                            formulaVo.setFormulaKey(item.getString("reportitem.number"));
                            formulaVo.setFormulaType("3");
                            String formulaName = item.getString("formula.formula");
                            formulaVo.setFormula(formulaName);
                            // Tab characters are stripped only from the name, while the formula
                            // keeps them. Null or empty text is passed through unchanged.
                            formulaVo.setFormulaName(StringUtil.isNotEmpty(formulaName)? formulaName.replace("\t",""):formulaName);
                            formulaVo.setCellType(item.getString("formula.celltype"));
                            return formulaVo;
                        },
                        (k1, k2) -> k1
                ));
        return result;
    }

}
