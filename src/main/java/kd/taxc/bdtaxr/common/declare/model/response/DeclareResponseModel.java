/*
 * Response of a declare calculation. It carries the sheet id, template id, bill number, data
 * source, data and metadata maps, a string parameter map, error info, dynamic rows, the full
 * formula collection and a two-level variable-key map. No field has a default, so every map and
 * list reads null until set. billNo has a setter but no getter here.
 */
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.List;
import java.util.Map;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DeclareResponseModel {
    private Long id;
    private Long templateId;
    private String billNo;
    private String dataSource;
    private Map<String, String> data;
    private Map<String, String> metaDataMap;
    private Map<String, String> paramMap;
    /**
     * Null until set, so readers must separate "not set" from an empty map.
     */
    private Map<String, String> errorInfo;
    private List<DynamicRowModel> dynRowList;
    private FormulaCollectionVo allFormulas;
    /**
     * Each outer key maps to its own string map; both levels are stored as given.
     */
    private Map<String, Map<String, String>> variableKeys;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getDataSource() { return dataSource; }
    public void setDataSource(String dataSource) { this.dataSource = dataSource; }
    public Map<String, String> getData() { return data; }
    public void setData(Map<String, String> data) { this.data = data; }
    public Map<String, String> getMetaDataMap() { return metaDataMap; }
    public void setMetaDataMap(Map<String, String> metaDataMap) { this.metaDataMap = metaDataMap; }
    public Map<String, String> getParamMap() { return paramMap; }
    public void setParamMap(Map<String, String> paramMap) { this.paramMap = paramMap; }
    public Map<String, String> getErrorInfo() { return errorInfo; }
    public void setErrorInfo(Map<String, String> errorInfo) { this.errorInfo = errorInfo; }
    public List<DynamicRowModel> getDynRowList() { return dynRowList; }
    public void setDynRowList(List<DynamicRowModel> dynRowList) { this.dynRowList = dynRowList; }
    public FormulaCollectionVo getAllFormulas() { return allFormulas; }
    public void setAllFormulas(FormulaCollectionVo allFormulas) { this.allFormulas = allFormulas; }
    public Map<String, Map<String, String>> getVariableKeys() { return variableKeys; }
    public void setVariableKeys(Map<String, Map<String, String>> variableKeys) { this.variableKeys = variableKeys; }
}
