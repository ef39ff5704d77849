/*
 * Records one adjustment to a rule-fetch card: the adjustment type, rule, org, the amounts before,
 * by and after the adjustment, an explanation, a creator and a creation time. Nothing here
 * computes postAdjust from preAdjust and adjustAmount; all three are whatever the caller supplies.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;

public class RuleFetchCardEditDto {
    private String adjustType;
    private String ruleName;
    private Long fetchOrg;
    private BigDecimal preAdjust;
    private BigDecimal adjustAmount;
    private BigDecimal postAdjust;
    private String adjustExplain;
    private String creator;
    /**
     * createTime is kept as a String rather than a Date, so its format is whatever the writer
     * used.
     */
    private String createTime;

    public RuleFetchCardEditDto() {
    }

    /**
     * Sets every field except creator and createTime, which stay null until their setters are
     * called. Unlike the card DTO, no amount defaults to zero, so any amount left unset is null.
     */
    public RuleFetchCardEditDto(String adjustType, String ruleName, Long fetchOrg, BigDecimal preAdjust, BigDecimal adjustAmount,
            BigDecimal postAdjust, String adjustExplain) {
        this.adjustType = adjustType;
        this.ruleName = ruleName;
        this.fetchOrg = fetchOrg;
        this.preAdjust = preAdjust;
        this.adjustAmount = adjustAmount;
        this.postAdjust = postAdjust;
        this.adjustExplain = adjustExplain;
    }

    public String getAdjustType() { return adjustType; }
    public void setAdjustType(String adjustType) { this.adjustType = adjustType; }
    public String getRuleName() { return ruleName; }
    public void setRuleName(String ruleName) { this.ruleName = ruleName; }
    public Long getFetchOrg() { return fetchOrg; }
    public void setFetchOrg(Long fetchOrg) { this.fetchOrg = fetchOrg; }
    public BigDecimal getPreAdjust() { return preAdjust; }
    public void setPreAdjust(BigDecimal preAdjust) { this.preAdjust = preAdjust; }
    public BigDecimal getAdjustAmount() { return adjustAmount; }
    public void setAdjustAmount(BigDecimal adjustAmount) { this.adjustAmount = adjustAmount; }
    public BigDecimal getPostAdjust() { return postAdjust; }
    public void setPostAdjust(BigDecimal postAdjust) { this.postAdjust = postAdjust; }
    public String getAdjustExplain() { return adjustExplain; }
    public void setAdjustExplain(String adjustExplain) { this.adjustExplain = adjustExplain; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public String getCreateTime() { return createTime; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
}
