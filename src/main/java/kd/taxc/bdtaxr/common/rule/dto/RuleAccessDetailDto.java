/*
 * Carries one rule access setting through the fetch. The constructor takes the configuration
 * object, the org, the skssqq and skssqz range and every field of the setting at once, and the
 * getters return them unchanged. Only fetchAmount and originAmount change after construction: the
 * fetch step writes them through their setters and later steps read them back.
 */
package kd.taxc.bdtaxr.common.rule.dto;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public class RuleAccessDetailDto {
    private DynamicObject accessConfigObject;
    private Long orgId;
    private Date skssqq;
    private Date skssqz;
    private String bizName;
    private Long dataSource;
    private Long amountField;
    private String fetchDirection;
    private String absolute;
    private String filterCondition;
    private String fetchType;
    private String advancedConf;
    private String conditionJson;
    private String advancedConfJson;
    private String amountFieldEntity;
    private String amountFieldNum;
    private BigDecimal vatRate;
    private String baseDataType;
    /**
     * Both amounts start at zero, so a setting that fetches nothing still reports 0 rather than
     * null; passing null to a setter replaces that zero with null.
     */
    private BigDecimal fetchAmount = BigDecimal.ZERO;
    private BigDecimal originAmount = BigDecimal.ZERO;

    /**
     * The parameters are positional and eleven of them are String, so callers must keep the exact
     * order. Swapping conditionJson and advancedConfJson, for example, still compiles. The values
     * are stored as given, with no checks, and the Date references are kept, not copied.
     */
    public RuleAccessDetailDto(DynamicObject accessConfigObject, Long orgId, Date skssqq, Date skssqz, String bizName, Long dataSource,
            Long amountField, String fetchDirection, String absolute, String filterCondition, String fetchType, String advancedConf,
            String conditionJson, String advancedConfJson, String amountFieldEntity, String amountFieldNum, BigDecimal vatRate,
            String baseDataType) {
        this.accessConfigObject = accessConfigObject;
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountField = amountField;
        this.fetchDirection = fetchDirection;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
        this.fetchType = fetchType;
        this.advancedConf = advancedConf;
        this.conditionJson = conditionJson;
        this.advancedConfJson = advancedConfJson;
        this.amountFieldEntity = amountFieldEntity;
        this.amountFieldNum = amountFieldNum;
        this.vatRate = vatRate;
        this.baseDataType = baseDataType;
    }

    public DynamicObject getAccessConfigObject() { return accessConfigObject; }
    public Date getSkssqq() { return skssqq; }
    public Date getSkssqz() { return skssqz; }
    public String getBizName() { return bizName; }
    public Long getDataSource() { return dataSource; }
    public Long getAmountField() { return amountField; }
    public String getFetchDirection() { return fetchDirection; }
    public String getAbsolute() { return absolute; }
    public String getFilterCondition() { return filterCondition; }
    public String getFetchType() { return fetchType; }
    public String getConditionJson() { return conditionJson; }
    public String getAdvancedConfJson() { return advancedConfJson; }
    public String getAmountFieldEntity() { return amountFieldEntity; }
    public String getAmountFieldNum() { return amountFieldNum; }
    public BigDecimal getVatRate() { return vatRate; }
    public BigDecimal getFetchAmount() { return fetchAmount; }
    public void setFetchAmount(BigDecimal fetchAmount) { this.fetchAmount = fetchAmount; }
    public BigDecimal getOriginAmount() { return originAmount; }
    public void setOriginAmount(BigDecimal originAmount) { this.originAmount = originAmount; }
}
