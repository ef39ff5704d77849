/*
 * Criteria for filtering rules by time: org, taxation system, tax category, draft purpose, a start
 * and end date, an advanced config string, an amount field, an entry name, a field map and extra
 * query filters. The dates are stored as given, and the class neither checks their order nor
 * copies them.
 */
package kd.taxc.bdtaxr.common.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class RuleTimeFilterDto {
    private Long orgId;
    /**
     * taxationsys and draftpurpose have getters but no setters in this class.
     */
    private Long taxationsys;
    private Long taxcategory;
    private String draftpurpose;
    private Date startdate;
    private Date enddate;
    private String advancedconf;
    private String amountField;
    private String entryName;
    private Map<String, String> fieldMap;
    /**
     * Starts empty with no setter, so callers append QFilters to the list that getFilterList
     * returns.
     */
    private List<QFilter> filterList = new ArrayList<>();

    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getTaxationsys() { return taxationsys; }
    public Long getTaxcategory() { return taxcategory; }
    public void setTaxcategory(Long taxcategory) { this.taxcategory = taxcategory; }
    public String getDraftpurpose() { return draftpurpose; }
    public Date getStartdate() { return startdate; }
    public void setStartdate(Date startdate) { this.startdate = startdate; }
    public Date getEnddate() { return enddate; }
    public void setEnddate(Date enddate) { this.enddate = enddate; }
    public String getAdvancedconf() { return advancedconf; }
    public void setAdvancedconf(String advancedconf) { this.advancedconf = advancedconf; }
    public String getAmountField() { return amountField; }
    public void setAmountField(String amountField) { this.amountField = amountField; }
    public String getEntryName() { return entryName; }
    public void setEntryName(String entryName) { this.entryName = entryName; }
    public Map<String, String> getFieldMap() { return fieldMap; }
    public void setFieldMap(Map<String, String> fieldMap) { this.fieldMap = fieldMap; }
    public List<QFilter> getFilterList() { return filterList; }
}
