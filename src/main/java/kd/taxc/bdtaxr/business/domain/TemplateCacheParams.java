package kd.taxc.bdtaxr.business.domain;

import java.util.Date;

public class TemplateCacheParams {
    private Long modelId;
    private String templateType;
    private String orgid;
    private Date startDate;
    private Date endDate;
    private Long templateId;
    private String templateNumber;
    private String templateContent;

    /** True when every value the template cache key and content need is given. */
    public boolean valitParam() {
        return modelId != null && templateId != null && startDate != null && endDate != null && templateType != null
                && !templateType.isEmpty() && orgid != null && !orgid.isEmpty() && templateContent != null && !templateContent.isEmpty();
    }

    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public String getTemplateType() { return templateType; }
    public void setTemplateType(String templateType) { this.templateType = templateType; }
    public String getOrgid() { return orgid; }
    public void setOrgid(String orgid) { this.orgid = orgid; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public String getTemplateNumber() { return templateNumber; }
    public void setTemplateNumber(String templateNumber) { this.templateNumber = templateNumber; }
    public String getTemplateContent() { return templateContent; }
    public void setTemplateContent(String templateContent) { this.templateContent = templateContent; }
}
