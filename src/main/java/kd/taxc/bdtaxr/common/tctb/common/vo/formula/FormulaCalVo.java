/*
 * Holds the inputs of a formula calculation: template id, cell keys and value, parameters, data
 * and metadata maps, dynamic rows and formulas. The full constructor sets six of them, and the
 * remaining fields are filled through setters.
 */
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class FormulaCalVo {
    private String templateId;
    private String cellKey;
    private String cellValue;
    private List<String> cellKeyList;
    /**
     * Starts as an empty map, but the full constructor replaces it with the argument, which may be
     * null.
     */
    private Map<String, Object> paramMap = new HashMap<>();
    private Map<String, Object> businessParam;
    private Map<String, String> dataMap;
    private Map<String, String> metadataMap;
    private Map<String, EntityField> metaTypeMap;
    private List<DynamicRowModel> dynRowList;
    private FormulaCollectionVo formulas;

    public FormulaCalVo() {
    }

    public FormulaCalVo(Map<String, Object> paramMap, Map<String, Object> businessParam, Map<String, String> dataMap,
            Map<String, String> metadataMap, Long templateId, List<DynamicRowModel> dynRowList) {
        this.paramMap = paramMap;
        this.businessParam = businessParam;
        this.dataMap = dataMap;
        this.metadataMap = metadataMap;
        // The template id is stored as text through the setter, so 1001L becomes "1001" and null
        // stays null.
        setTemplateId(templateId);
        this.dynRowList = dynRowList;
    }

    public String getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId == null ? null : templateId.toString(); }
    public String getCellKey() { return cellKey; }
    public void setCellKey(String cellKey) { this.cellKey = cellKey; }
    public void setCellValue(String cellValue) { this.cellValue = cellValue; }
    public List<String> getCellKeyList() { return cellKeyList; }
    public void setCellKeyList(List<String> cellKeyList) { this.cellKeyList = cellKeyList; }
    public Map<String, Object> getParamMap() { return paramMap; }
    public void setParamMap(Map<String, Object> paramMap) { this.paramMap = paramMap; }
    public Map<String, Object> getBusinessParam() { return businessParam; }
    public void setBusinessParam(Map<String, Object> businessParam) { this.businessParam = businessParam; }
    public Map<String, String> getDataMap() { return dataMap; }
    public void setDataMap(Map<String, String> dataMap) { this.dataMap = dataMap; }
    public void setMetadataMap(Map<String, String> metadataMap) { this.metadataMap = metadataMap; }
    public Map<String, EntityField> getMetaTypeMap() { return metaTypeMap; }
    public void setMetaTypeMap(Map<String, EntityField> metaTypeMap) { this.metaTypeMap = metaTypeMap; }
    public List<DynamicRowModel> getDynRowList() { return dynRowList; }
    public void setDynRowList(List<DynamicRowModel> dynRowList) { this.dynRowList = dynRowList; }
    public FormulaCollectionVo getFormulas() { return formulas; }
    public void setFormulas(FormulaCollectionVo formulas) { this.formulas = formulas; }
}
