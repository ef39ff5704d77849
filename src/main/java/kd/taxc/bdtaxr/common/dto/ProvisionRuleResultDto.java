/*
 * Result of a provision-rule lookup for one org and template type. The rules list starts empty and
 * has no setter, so callers add DynamicObjects to the list that getRules returns.
 */
package kd.taxc.bdtaxr.common.dto;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class ProvisionRuleResultDto {
    private Long orgId;
    private String templateType;
    private List<DynamicObject> rules = new ArrayList<>();

    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public String getTemplateType() { return templateType; }
    public void setTemplateType(String templateType) { this.templateType = templateType; }
    public List<DynamicObject> getRules() { return rules; }
}
