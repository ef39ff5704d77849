/*
 * Groups the inputs for one rule-engine run: tax org, skssqq and skssqz, template, draft purpose,
 * tax system, tax area group and tax type, plus two query filters and a free-form map for anything
 * else. Callers fill it through setters and the engine side reads it through getters.
 */
package kd.taxc.bdtaxr.common.rule.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class RuleEngineParamDto {
    private Long taxOrgId;
    private Date skssqq;
    private Date skssqz;
    private Long templateId;
    private String draftPurpose;
    private Long taxationSys;
    private Long taxareagroup;
    private Long taxType;
    private QFilter accessWhereFilter;
    private QFilter sharingPlanWhereFilter;
    /**
     * Starts as an empty map so callers can add entries without a null check; setExtendParams
     * replaces the map itself, and passing null there removes that guarantee.
     */
    private Map<String, Object> extendParams = new HashMap<>();

    public Long getTaxOrgId() { return taxOrgId; }
    public void setTaxOrgId(Long taxOrgId) { this.taxOrgId = taxOrgId; }
    public Date getSkssqq() { return skssqq; }
    public void setSkssqq(Date skssqq) { this.skssqq = skssqq; }
    public Date getSkssqz() { return skssqz; }
    public void setSkssqz(Date skssqz) { this.skssqz = skssqz; }
    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public String getDraftPurpose() { return draftPurpose; }
    public void setDraftPurpose(String draftPurpose) { this.draftPurpose = draftPurpose; }
    public Long getTaxationSys() { return taxationSys; }
    public void setTaxationSys(Long taxationSys) { this.taxationSys = taxationSys; }
    public Long getTaxareagroup() { return taxareagroup; }
    public void setTaxareagroup(Long taxareagroup) { this.taxareagroup = taxareagroup; }
    public Long getTaxType() { return taxType; }
    public void setTaxType(Long taxType) { this.taxType = taxType; }
    public QFilter getAccessWhereFilter() { return accessWhereFilter; }
    public QFilter getSharingPlanWhereFilter() { return sharingPlanWhereFilter; }
    public Map<String, Object> getExtendParams() { return extendParams; }
    public void setExtendParams(Map<String, Object> extendParams) { this.extendParams = extendParams; }
}
