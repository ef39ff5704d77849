/*
 * Parameter holder for caching a template's content, with a check that the values needed for the
 * cache key and content are present.
 */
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
        // Blank strings fail the same as null for templateType, orgid and templateContent;
        // templateNumber is not checked, and startDate is not compared with endDate.
        return modelId != null && templateId != null && startDate != null && endDate != null && templateType != null
                && !templateType.isEmpty() && orgid != null && !orgid.isEmpty() && templateContent != null && !templateContent.isEmpty();
    }

    public Long getModelId() { return modelId; }
    public String getTemplateType() { return templateType; }
    public String getOrgid() { return orgid; }
    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
    public Long getTemplateId() { return templateId; }
    public String getTemplateNumber() { return templateNumber; }
    public String getTemplateContent() { return templateContent; }
}
