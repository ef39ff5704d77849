/*
 * Mutable request for one declare calculation. It carries the sheet and org identity, template and
 * model ids, the period skssqq/skssqz, operation details, parameter maps, formulas, the base
 * template sheets and a calc range. businessMap and updateNsrxxMap start as empty maps and refresh
 * starts as FALSE, while every other field starts as null. getUniKey fills in a generated key on
 * first read for "read" requests.
 */
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.vo.CalcRangeVo;

public class DeclareRequestModel {
    /**
     * Sheet id. InitParamsService exposes it as "sbbid", and DeclareService.createYbnsr loads the
     * tcvat_nsrxx row with it when it is non-null.
     */
    private Long id;
    private Long orgId;
    private Long templateId;
    private Long modelId;
    private Long taxationsys;
    private String templateType;
    private String templateNumber;
    /**
     * The period bounds are plain strings that pass unchanged into the business map and the
     * tcvat_nsrxx keys; no format is checked here.
     */
    private String skssqq;
    private String skssqz;
    private String billNo;
    private String operation;
    private String customEvent;
    private String dataSource;
    private String sheetName;
    private String uniKey;
    /**
     * Defaults to FALSE, but the setter accepts null.
     */
    private Boolean refresh = Boolean.FALSE;
    /**
     * The setter can replace this with null. getBusinessValue then returns null, and
     * addBusinessValue creates a fresh empty map before writing.
     */
    private Map<String, String> businessMap = new HashMap<>();
    /**
     * Null by default. InitParamsService skips it when null and stores each non-null value as
     * String.valueOf(value).
     */
    private Map<String, Object> extendParams;
    private Map<String, String> metaDataMap;
    private Map<String, String> preData;
    private Map<String, Object> ruleParamMap;
    /**
     * DeclareService.createYbnsr copies these entries last and unprefixed, so keys must be full,
     * such as "tcvat_nsrxx#1#nsrmc", and they override any loaded or derived value.
     */
    private Map<String, String> updateNsrxxMap = new HashMap<>();
    private FormulaCollectionVo formulas;
    private List<Sheet> baseTemplate;
    private CalcRangeVo calcRangeVo;

    public String getBusinessValue(String key) {
        return businessMap == null ? null : businessMap.get(key);
    }

    /**
     * Lazily recreates the map so a business map nulled by the setter can still take values; an
     * existing key is overwritten.
     */
    public void addBusinessValue(String key, String value) {
        if (businessMap == null) {
            businessMap = new HashMap<>();
        }
        businessMap.put(key, value);
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public Long getTaxationsys() { return taxationsys; }
    public void setTaxationsys(Long taxationsys) { this.taxationsys = taxationsys; }
    public String getTemplateType() { return templateType; }
    public void setTemplateType(String templateType) { this.templateType = templateType; }
    public String getTemplateNumber() { return templateNumber; }
    public void setTemplateNumber(String templateNumber) { this.templateNumber = templateNumber; }
    public String getSkssqq() { return skssqq; }
    public void setSkssqq(String skssqq) { this.skssqq = skssqq; }
    public String getSkssqz() { return skssqz; }
    public void setSkssqz(String skssqz) { this.skssqz = skssqz; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getCustomEvent() { return customEvent; }
    public void setCustomEvent(String customEvent) { this.customEvent = customEvent; }
    public String getDataSource() { return dataSource; }
    public void setDataSource(String dataSource) { this.dataSource = dataSource; }
    public String getSheetName() { return sheetName; }
    public void setSheetName(String sheetName) { this.sheetName = sheetName; }
    /** 只读请求未给唯一键时取自己的键：查看界面按此键缓存申报数据，各请求互不沿用 */
    public String getUniKey() {
        // Generated once and stored, so later calls return the same key. Only an operation equal
        // to "read" triggers it; any other operation returns null until a key is set. A later
        // setUniKey replaces the generated key.
        if (uniKey == null && "read".equals(operation)) {
            uniKey = "read_" + UUID.randomUUID();
        }
        return uniKey;
    }
    public void setUniKey(String uniKey) { this.uniKey = uniKey; }
    public Boolean getRefresh() { return refresh; }
    public void setRefresh(Boolean refresh) { this.refresh = refresh; }
    public Map<String, String> getBusinessMap() { return businessMap; }
    public void setBusinessMap(Map<String, String> businessMap) { this.businessMap = businessMap; }
    public Map<String, Object> getExtendParams() { return extendParams; }
    public void setExtendParams(Map<String, Object> extendParams) { this.extendParams = extendParams; }
    public Map<String, String> getMetaDataMap() { return metaDataMap; }
    public void setMetaDataMap(Map<String, String> metaDataMap) { this.metaDataMap = metaDataMap; }
    public Map<String, String> getPreData() { return preData; }
    public void setPreData(Map<String, String> preData) { this.preData = preData; }
    /**
     * Rule parameters can be set here but have no getter in this class.
     */
    public void setRuleParamMap(Map<String, Object> ruleParamMap) { this.ruleParamMap = ruleParamMap; }
    public Map<String, String> getUpdateNsrxxMap() { return updateNsrxxMap; }
    public void setUpdateNsrxxMap(Map<String, String> updateNsrxxMap) { this.updateNsrxxMap = updateNsrxxMap; }
    public FormulaCollectionVo getFormulas() { return formulas; }
    public void setFormulas(FormulaCollectionVo formulas) { this.formulas = formulas; }
    public List<Sheet> getBaseTemplate() { return baseTemplate; }
    public void setBaseTemplate(List<Sheet> baseTemplate) { this.baseTemplate = baseTemplate; }
    public CalcRangeVo getCalcRangeVo() { return calcRangeVo; }
    public void setCalcRangeVo(CalcRangeVo calcRangeVo) { this.calcRangeVo = calcRangeVo; }
}
