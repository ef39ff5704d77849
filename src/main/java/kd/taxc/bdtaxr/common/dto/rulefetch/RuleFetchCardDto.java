/*
 * Describes one card of a rule-fetch cell: its name, rule, fetching org, three amounts and the
 * detail rows behind it. The amounts default to BigDecimal.ZERO, so an amount that a constructor
 * does not assign reads as zero rather than null. Each constructor decides which of amount,
 * adjustAmount and totalAmount it fills.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCardDto {
    private String cardName;
    private String ruleId;
    private String ruleName;
    private Long fetchOrg;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal adjustAmount = BigDecimal.ZERO;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private String adjustExplain;
    /**
     * Starts as an empty mutable ArrayList and has no setter, so detail rows are added through the
     * list that the getter returns.
     */
    private List<RuleFetchDetailDto> ruleFetchDetailList = new ArrayList<>();

    public RuleFetchCardDto() {
    }

    /**
     * Unadjusted card: totalAmount is set to the same value as amount and adjustAmount stays zero,
     * so an amount of 80 gives a total of 80 with no adjustment.
     */
    public RuleFetchCardDto(String cardName, String ruleId, String ruleName, Long fetchOrg, BigDecimal amount) {
        this.cardName = cardName;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.fetchOrg = fetchOrg;
        this.amount = amount;
        this.totalAmount = amount;
    }

    /**
     * Adjusted card: amount is not passed and stays zero. adjustAmount and totalAmount come
     * straight from the caller and are not checked against each other.
     */
    public RuleFetchCardDto(String cardName, String ruleId, String ruleName, Long fetchOrg, BigDecimal adjustAmount,
            BigDecimal totalAmount, String adjustExplain) {
        this.cardName = cardName;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.fetchOrg = fetchOrg;
        this.adjustAmount = adjustAmount;
        this.totalAmount = totalAmount;
        this.adjustExplain = adjustExplain;
    }

    public String getCardName() { return cardName; }
    public void setCardName(String cardName) { this.cardName = cardName; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getRuleName() { return ruleName; }
    public void setRuleName(String ruleName) { this.ruleName = ruleName; }
    public Long getFetchOrg() { return fetchOrg; }
    public void setFetchOrg(Long fetchOrg) { this.fetchOrg = fetchOrg; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getAdjustAmount() { return adjustAmount; }
    public void setAdjustAmount(BigDecimal adjustAmount) { this.adjustAmount = adjustAmount; }
    public BigDecimal getTotalAmount() { return totalAmount; }
    public void setTotalAmount(BigDecimal totalAmount) { this.totalAmount = totalAmount; }
    public String getAdjustExplain() { return adjustExplain; }
    public void setAdjustExplain(String adjustExplain) { this.adjustExplain = adjustExplain; }
    public List<RuleFetchDetailDto> getRuleFetchDetailList() { return ruleFetchDetailList; }
}
