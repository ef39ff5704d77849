/*
 * Summarises one report cell filled by rule fetch: the rule table, rule id and rule item keys, the
 * report item, four amounts, and the cards and edit records behind it. The shorter constructors
 * chain into the eight-argument one, which assigns every amount, so an explicit null passed down
 * that chain overrides the zero default. The key fields are what QueryRuleFetchParam copies when
 * built from one of these.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCellSummaryDto {
    private Long ruleFetchMainId;
    private String ruleTable;
    private String ruleId;
    private String ruleItem;
    private String reportItem;
    /**
     * The amount fields start at BigDecimal.ZERO, but the eight-argument constructor overwrites
     * them with whatever it receives, including null.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal originAmount = BigDecimal.ZERO;
    private BigDecimal adjustAmount = BigDecimal.ZERO;
    private BigDecimal lastAmount = BigDecimal.ZERO;
    /**
     * Both lists start empty and mutable; unlike the card's detail list, they also have setters
     * that replace the whole list.
     */
    private List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();
    private List<RuleFetchCardEditDto> ruleFetchEditList = new ArrayList<>();

    public RuleFetchCellSummaryDto() {
    }

    /**
     * Sets only the report item, so every amount stays zero and every rule key stays null.
     */
    public RuleFetchCellSummaryDto(String reportItem) {
        this.reportItem = reportItem;
    }

    public RuleFetchCellSummaryDto(String ruleTable, String ruleId, String ruleItem, String reportItem, BigDecimal amount,
            BigDecimal originAmount) {
        // No adjustment yet: adjustAmount is zero and lastAmount is the same value as amount. For
        // example, amount 120 and originAmount 100 give an adjustment of 0 and a last amount of
        // 120.
        this(ruleTable, ruleId, ruleItem, reportItem, amount, originAmount, BigDecimal.ZERO, amount);
    }

    public RuleFetchCellSummaryDto(String ruleTable, String ruleId, String ruleItem, String reportItem, BigDecimal amount,
            BigDecimal originAmount, BigDecimal adjustAmount, BigDecimal lastAmount) {
        this.ruleTable = ruleTable;
        this.ruleId = ruleId;
        this.ruleItem = ruleItem;
        this.reportItem = reportItem;
        this.amount = amount;
        this.originAmount = originAmount;
        this.adjustAmount = adjustAmount;
        this.lastAmount = lastAmount;
    }

    public RuleFetchCellSummaryDto(Long ruleFetchMainId, String ruleTable, String ruleId, String ruleItem, String reportItem,
            BigDecimal adjustAmount, BigDecimal lastAmount) {
        // Delegates with a null amount and originAmount, so on this path both getters return null
        // rather than zero; only adjustAmount and lastAmount carry values.
        this(ruleTable, ruleId, ruleItem, reportItem, null, null, adjustAmount, lastAmount);
        this.ruleFetchMainId = ruleFetchMainId;
    }

    public Long getRuleFetchMainId() { return ruleFetchMainId; }
    public void setRuleFetchMainId(Long ruleFetchMainId) { this.ruleFetchMainId = ruleFetchMainId; }
    public String getRuleTable() { return ruleTable; }
    public void setRuleTable(String ruleTable) { this.ruleTable = ruleTable; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getRuleItem() { return ruleItem; }
    public void setRuleItem(String ruleItem) { this.ruleItem = ruleItem; }
    public String getReportItem() { return reportItem; }
    public void setReportItem(String reportItem) { this.reportItem = reportItem; }
    /**
     * amount has a getter but no setter, so after construction it can only be read.
     */
    public BigDecimal getAmount() { return amount; }
    public BigDecimal getOriginAmount() { return originAmount; }
    public void setOriginAmount(BigDecimal originAmount) { this.originAmount = originAmount; }
    public BigDecimal getAdjustAmount() { return adjustAmount; }
    public void setAdjustAmount(BigDecimal adjustAmount) { this.adjustAmount = adjustAmount; }
    public BigDecimal getLastAmount() { return lastAmount; }
    public void setLastAmount(BigDecimal lastAmount) { this.lastAmount = lastAmount; }
    public List<RuleFetchCardDto> getRuleFetchCardList() { return ruleFetchCardList; }
    public void setRuleFetchCardList(List<RuleFetchCardDto> ruleFetchCardList) { this.ruleFetchCardList = ruleFetchCardList; }
    public List<RuleFetchCardEditDto> getRuleFetchEditList() { return ruleFetchEditList; }
    public void setRuleFetchEditList(List<RuleFetchCardEditDto> ruleFetchEditList) { this.ruleFetchEditList = ruleFetchEditList; }
}
