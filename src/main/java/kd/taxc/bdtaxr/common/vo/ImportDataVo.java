/*
 * Holds the inputs and results of a data import for one organization: org identity, taxpayer
 * number, template type, period dates, registration time, tax details and a result map. Two
 * constructors cover the common cases, and other fields are filled through setters. taxauthority,
 * businessno and resultMap have no getter here, and taxLimit has no setter.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;
import java.util.Map;

public class ImportDataVo {
    /**
     * Organization id is kept as text, not as a Long.
     */
    private String orgId;
    private String orgName;
    private String orgNumber;
    private String nsrsbh;
    private String templateTypeId;
    private Date startDate;
    private Date endDate;
    private Date registerTime;
    private String taxLimit;
    private String taxauthority;
    private String businessno;
    private String taxsystem;
    private Map<String, String> resultMap;

    /**
     * No-argument constructor for callers that fill fields through setters.
     */
    public ImportDataVo() {
    }

    /**
     * Sets only these five fields; name, number, taxpayer number, registration time and the tax
     * fields stay null.
     */
    public ImportDataVo(String orgId, String templateTypeId, Date startDate, Date endDate, Map<String, String> resultMap) {
        this.orgId = orgId;
        this.templateTypeId = templateTypeId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.resultMap = resultMap;
    }

    public ImportDataVo(String orgId, String templateTypeId, Date startDate, Date endDate, String taxLimit, String taxauthority,
            String businessno) {
        // Delegates to the five-argument constructor with no result map, then sets the three tax
        // fields.
        this(orgId, templateTypeId, startDate, endDate, (Map<String, String>) null);
        this.taxLimit = taxLimit;
        this.taxauthority = taxauthority;
        this.businessno = businessno;
    }

    public String getOrgId() { return orgId; }
    public void setOrgId(String orgId) { this.orgId = orgId; }
    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }
    public String getOrgNumber() { return orgNumber; }
    public void setOrgNumber(String orgNumber) { this.orgNumber = orgNumber; }
    public String getNsrsbh() { return nsrsbh; }
    public void setNsrsbh(String nsrsbh) { this.nsrsbh = nsrsbh; }
    public String getTemplateTypeId() { return templateTypeId; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public Date getRegisterTime() { return registerTime; }
    public void setRegisterTime(Date registerTime) { this.registerTime = registerTime; }
    public String getTaxLimit() { return taxLimit; }
    public void setBusinessno(String businessno) { this.businessno = businessno; }
    public String getTaxsystem() { return taxsystem; }
    public void setTaxsystem(String taxsystem) { this.taxsystem = taxsystem; }
    public void setResultMap(Map<String, String> resultMap) { this.resultMap = resultMap; }
}
