/*
 * Holds one detail line of a tax-code calculation. The identity of the tax code and of the result
 * it resolves to (source, id, number, name and the DynamicObject itself) is fixed at construction.
 * Rate type, day counts, proportion, base amount, the accumulated interval amount and the date
 * ranges are filled in later through setters. Sub-detail rows are appended through the list
 * getter, and TaxcodeResultDto keeps a list of these lines.
 */
package kd.taxc.bdtaxr.common.dto.taxCodeCaculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class TaxcodeDetailDto {
    private Long taxCodeId;
    private String taxCodeNumber;
    private String taxCodeName;
    private Long taxcodeType;
    private String resultSource;
    private Long resultId;
    private String resultNumber;
    private String resultName;
    /**
     * Holds the DynamicObject reference itself, so changes made to that object elsewhere are seen
     * through getResultObject.
     */
    private DynamicObject resultObject;
    private Long taxrateType;
    /**
     * Day counts are primitive int, so they read 0 rather than null before setTotalDays or setDays
     * is called; a caller dividing days by totalDays must handle that zero.
     */
    private int totalDays;
    private int days;
    /**
     * proportion and taxbaseAmount are null until set, unlike sumIntervalAmount.
     */
    private BigDecimal proportion;
    private BigDecimal taxbaseAmount;
    /**
     * Starts at zero. setSumIntervalAmount replaces the value rather than adding to it, so a
     * caller that accumulates intervals must pass in the new total.
     */
    private BigDecimal sumIntervalAmount = BigDecimal.ZERO;
    private Date startDate;
    private Date endDate;
    private Date intervalStartdate;
    private Date intervalEnddate;
    /**
     * Mutable list with no setter: rows are added to the list that getTaxcodeSubDetailDtoList
     * returns.
     */
    private List<TaxcodeSubDetailDto> taxcodeSubDetailDtoList = new ArrayList<>();

    /**
     * Sets only the nine identity fields; everything else keeps its default, which is null, 0, or
     * zero for sumIntervalAmount.
     */
    public TaxcodeDetailDto(Long taxCodeId, String taxCodeNumber, String taxCodeName, Long taxcodeType, String resultSource,
            Long resultId, String resultNumber, String resultName, DynamicObject resultObject) {
        this.taxCodeId = taxCodeId;
        this.taxCodeNumber = taxCodeNumber;
        this.taxCodeName = taxCodeName;
        this.taxcodeType = taxcodeType;
        this.resultSource = resultSource;
        this.resultId = resultId;
        this.resultNumber = resultNumber;
        this.resultName = resultName;
        this.resultObject = resultObject;
    }

    public Long getTaxCodeId() { return taxCodeId; }
    public String getTaxCodeNumber() { return taxCodeNumber; }
    public String getTaxCodeName() { return taxCodeName; }
    public Long getTaxcodeType() { return taxcodeType; }
    public String getResultSource() { return resultSource; }
    public Long getResultId() { return resultId; }
    public String getResultNumber() { return resultNumber; }
    public String getResultName() { return resultName; }
    public DynamicObject getResultObject() { return resultObject; }
    public Long getTaxrateType() { return taxrateType; }
    public void setTaxrateType(Long taxrateType) { this.taxrateType = taxrateType; }
    public int getTotalDays() { return totalDays; }
    public void setTotalDays(int totalDays) { this.totalDays = totalDays; }
    public int getDays() { return days; }
    public void setDays(int days) { this.days = days; }
    public BigDecimal getProportion() { return proportion; }
    public void setProportion(BigDecimal proportion) { this.proportion = proportion; }
    public BigDecimal getTaxbaseAmount() { return taxbaseAmount; }
    public void setTaxbaseAmount(BigDecimal taxbaseAmount) { this.taxbaseAmount = taxbaseAmount; }
    public BigDecimal getSumIntervalAmount() { return sumIntervalAmount; }
    public void setSumIntervalAmount(BigDecimal sumIntervalAmount) { this.sumIntervalAmount = sumIntervalAmount; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public Date getIntervalStartdate() { return intervalStartdate; }
    public void setIntervalStartdate(Date intervalStartdate) { this.intervalStartdate = intervalStartdate; }
    public Date getIntervalEnddate() { return intervalEnddate; }
    public void setIntervalEnddate(Date intervalEnddate) { this.intervalEnddate = intervalEnddate; }
    public List<TaxcodeSubDetailDto> getTaxcodeSubDetailDtoList() { return taxcodeSubDetailDtoList; }
}
