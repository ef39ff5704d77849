/*
 * Describes one detail row behind a rule-fetch card: the period dates, a business name,
 * data-source and amount-field ids, a fetch type and direction, the fetched and original amounts,
 * an absolute flag string, a filter condition, and optional condition and advanced-config JSON
 * strings. The core fields have no setters and are fixed once constructed; only the two JSON
 * strings can be changed afterwards.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.Date;

public class RuleFetchDetailDto {
    /**
     * The period bounds here are java.util.Date, unlike the String skssqq and skssqz in
     * TaxDeclareSaveDataDto.
     */
    private Date skssqq;
    private Date skssqz;
    private String bizName;
    private Long dataSource;
    private Long amountField;
    private String amountType;
    private String fetchType;
    private String fetchDirection;
    private BigDecimal fetchAmount;
    private BigDecimal originAmount;
    /**
     * absolute is a String rather than a boolean, so readers compare its text.
     */
    private String absolute;
    private String filterCondition;
    private String conditionJson;
    private String advancedconfjson;

    public RuleFetchDetailDto() {
    }

    /**
     * Leaves amountType, conditionJson and advancedconfjson null. No field is checked or
     * defaulted, so null amounts stay null.
     */
    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField, String fetchType,
            String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount, String absolute, String filterCondition) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountField = amountField;
        this.fetchType = fetchType;
        this.fetchDirection = fetchDirection;
        this.fetchAmount = fetchAmount;
        this.originAmount = originAmount;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
    }

    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField, String amountType,
            String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount, String absolute,
            String filterCondition, String conditionJson) {
        // Reuses the eleven-argument constructor for the shared fields, then adds amountType and
        // conditionJson. advancedconfjson stays null until setAdvancedconfjson is called.
        this(skssqq, skssqz, bizName, dataSource, amountField, fetchType, fetchDirection, fetchAmount, originAmount, absolute,
                filterCondition);
        this.amountType = amountType;
        this.conditionJson = conditionJson;
    }

    public Date getSkssqq() { return skssqq; }
    public Date getSkssqz() { return skssqz; }
    public String getBizName() { return bizName; }
    public Long getDataSource() { return dataSource; }
    public Long getAmountField() { return amountField; }
    public String getAmountType() { return amountType; }
    public String getFetchType() { return fetchType; }
    public String getFetchDirection() { return fetchDirection; }
    public BigDecimal getFetchAmount() { return fetchAmount; }
    public BigDecimal getOriginAmount() { return originAmount; }
    public String getAbsolute() { return absolute; }
    public String getFilterCondition() { return filterCondition; }
    public String getConditionJson() { return conditionJson; }
    public void setConditionJson(String conditionJson) { this.conditionJson = conditionJson; }
    public String getAdvancedconfjson() { return advancedconfjson; }
    public void setAdvancedconfjson(String advancedconfjson) { this.advancedconfjson = advancedconfjson; }
}
