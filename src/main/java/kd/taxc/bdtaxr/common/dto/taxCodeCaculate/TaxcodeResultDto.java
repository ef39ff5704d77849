/*
 * Holds the result of a tax-code calculation for one org, template, tax system, tax type, period
 * and area group, together with the TaxcodeDetailDto lines computed for it. The eight-argument
 * constructor covers the query context, and the eleven-argument one adds a draft id, a report key
 * and a split start date. The tax code id, number and name are attached afterwards through
 * setters.
 */
package kd.taxc.bdtaxr.common.dto.taxCodeCaculate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaxcodeResultDto {
    private Long draftId;
    private Long orgId;
    private Long templateId;
    private Long taxationsys;
    private Long taxtype;
    private Date skssqq;
    private Date skssqz;
    private String reportkey;
    private Long taxareagroup;
    private String draftpurpose;
    private Date splitstartdate;
    private Long taxcodeId;
    private String taxcodeNumber;
    private String taxcodeName;
    /**
     * Starts empty and mutable. setTaxcodeDetailDtoList replaces it wholesale, so a list obtained
     * earlier through the getter is no longer the one this object holds.
     */
    private List<TaxcodeDetailDto> taxcodeDetailDtoList = new ArrayList<>();

    /**
     * draftId, reportkey and splitstartdate stay null on this path, as do the three tax-code
     * fields.
     */
    public TaxcodeResultDto(Long orgId, Long templateId, Long taxationsys, Long taxtype, Date skssqq, Date skssqz, Long taxareagroup,
            String draftpurpose) {
        this.orgId = orgId;
        this.templateId = templateId;
        this.taxationsys = taxationsys;
        this.taxtype = taxtype;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.taxareagroup = taxareagroup;
        this.draftpurpose = draftpurpose;
    }

    public TaxcodeResultDto(Long draftId, Long orgId, Long templateId, Long taxationsys, Long taxtype, Date skssqq, Date skssqz,
            String reportkey, Long taxareagroup, String draftpurpose, Date splitstartdate) {
        // Delegates first so the shared context is assigned in one place, then sets the three
        // extra fields.
        this(orgId, templateId, taxationsys, taxtype, skssqq, skssqz, taxareagroup, draftpurpose);
        this.draftId = draftId;
        this.reportkey = reportkey;
        this.splitstartdate = splitstartdate;
    }

    public Long getDraftId() { return draftId; }
    public Long getOrgId() { return orgId; }
    public Long getTemplateId() { return templateId; }
    public Long getTaxationsys() { return taxationsys; }
    public Long getTaxtype() { return taxtype; }
    public Date getSkssqq() { return skssqq; }
    public Date getSkssqz() { return skssqz; }
    public String getReportkey() { return reportkey; }
    public Long getTaxareagroup() { return taxareagroup; }
    public String getDraftpurpose() { return draftpurpose; }
    public Date getSplitstartdate() { return splitstartdate; }
    public void setTaxcodeId(Long taxcodeId) { this.taxcodeId = taxcodeId; }
    public String getTaxcodeNumber() { return taxcodeNumber; }
    public void setTaxcodeNumber(String taxcodeNumber) { this.taxcodeNumber = taxcodeNumber; }
    public String getTaxcodeName() { return taxcodeName; }
    public void setTaxcodeName(String taxcodeName) { this.taxcodeName = taxcodeName; }
    public List<TaxcodeDetailDto> getTaxcodeDetailDtoList() { return taxcodeDetailDtoList; }
    public void setTaxcodeDetailDtoList(List<TaxcodeDetailDto> taxcodeDetailDtoList) { this.taxcodeDetailDtoList = taxcodeDetailDtoList; }
}
