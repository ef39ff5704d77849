/*
 * Holds one interval row of a tax-code detail: the interval text, an optional JSON form of it, the
 * rate applied, the amount in the interval and the tax on that amount. All values are fixed at
 * construction, as there are no setters.
 */
package kd.taxc.bdtaxr.common.dto.taxCodeCaculate;

import java.math.BigDecimal;

public class TaxcodeSubDetailDto {
    private String interval;
    private String intervaljson;
    private BigDecimal intervalTaxRate;
    private BigDecimal intervalAmount;
    private BigDecimal intervalTaxAmount;

    public TaxcodeSubDetailDto(String interval, String intervaljson, BigDecimal intervalTaxRate, BigDecimal intervalAmount,
            BigDecimal intervalTaxAmount) {
        // Delegates to the four-argument constructor, then adds intervaljson, which that
        // constructor leaves null.
        this(interval, intervalTaxRate, intervalAmount, intervalTaxAmount);
        this.intervaljson = intervaljson;
    }

    public TaxcodeSubDetailDto(String interval, BigDecimal intervalTaxRate, BigDecimal intervalAmount, BigDecimal intervalTaxAmount) {
        this.interval = interval;
        this.intervalTaxRate = intervalTaxRate;
        this.intervalAmount = intervalAmount;
        this.intervalTaxAmount = intervalTaxAmount;
    }

    public String getInterval() { return interval; }
    public String getIntervaljson() { return intervaljson; }
    public BigDecimal getIntervalTaxRate() { return intervalTaxRate; }
    public BigDecimal getIntervalAmount() { return intervalAmount; }
    public BigDecimal getIntervalTaxAmount() { return intervalTaxAmount; }
}
