/*
 * Carries one formula calculation: the template id, a cell key and value, parameter and
 * rule-parameter maps, the current data, a change map, dynamic rows and formulas. cellKey and
 * cellValue have getters but no setters in this class. changeMap starts empty and has no setter,
 * so callers add entries to the map that getChangeMap returns.
 */
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class FormulaRequestModel {
    private Long templateId;
    private String cellKey;
    private String cellValue;
    private Map<String, Object> paramMap;
    private Map<String, Object> ruleParamMap;
    private Map<String, String> dataMap;
    /**
     * Only this field has a default; every other field starts null and must be set before any code
     * that reads it.
     */
    private Map<String, String> changeMap = new HashMap<>();
    private List<DynamicRowModel> dynRowList;
    private FormulaCollectionVo formulas;

    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public String getCellKey() { return cellKey; }
    public String getCellValue() { return cellValue; }
    public Map<String, Object> getParamMap() { return paramMap; }
    public void setParamMap(Map<String, Object> paramMap) { this.paramMap = paramMap; }
    public Map<String, Object> getRuleParamMap() { return ruleParamMap; }
    public void setRuleParamMap(Map<String, Object> ruleParamMap) { this.ruleParamMap = ruleParamMap; }
    public Map<String, String> getDataMap() { return dataMap; }
    public void setDataMap(Map<String, String> dataMap) { this.dataMap = dataMap; }
    public Map<String, String> getChangeMap() { return changeMap; }
    public List<DynamicRowModel> getDynRowList() { return dynRowList; }
    public void setDynRowList(List<DynamicRowModel> dynRowList) { this.dynRowList = dynRowList; }
    public FormulaCollectionVo getFormulas() { return formulas; }
    public void setFormulas(FormulaCollectionVo formulas) { this.formulas = formulas; }
}
