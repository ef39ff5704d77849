/*
 * Sits at the top of the rule-fetch tree: it holds the org, period dates, template, purpose, data
 * status, tax system and area group, plus a list of cell summaries that hold cards, which in turn
 * hold details. It can be built from typed values or from a map of page parameters. For the map,
 * the private toStr and toLong helpers turn loose Object values into strings and Longs before the
 * five-argument constructor runs. No constructor assigns ruleFetchMainId; it is set only through
 * its setter.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RuleFetchMainDto {
    private Long ruleFetchMainId;
    private Long orgId;
    private Date skssqq;
    private Date skssqz;
    private Long templateId;
    private String purpose;
    private String datastatus;
    private Long taxsystem;
    private Long taxareagroup;
    private String customEvent;
    private boolean dynamicRowCal;
    private List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();

    public RuleFetchMainDto() {
    }

    public RuleFetchMainDto(Long orgId, Date skssqq, Date skssqz, Long templateId, String purpose) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
        this.purpose = purpose;
    }

    public RuleFetchMainDto(Long orgId, Date skssqq, Date skssqz, Long templateId, String purpose, String datastatus) {
        this(orgId, skssqq, skssqz, templateId, purpose);
        this.datastatus = datastatus;
    }

    /** From the custom params of a drill page (org, skssqq, skssqz, templateid, draftpurpose, taxationsys, taxareagroup). */
    public RuleFetchMainDto(Map<String, Object> params) {
        // The template id is read from "templateId" whenever that key exists, even if its value is
        // null; "templateid" is consulted only when the camel-case key is absent. skssqq and
        // skssqz pass through toStr before DateUtils.stringToDate.
        this(toLong(params.get("org")), DateUtils.stringToDate(toStr(params.get("skssqq"))),
                DateUtils.stringToDate(toStr(params.get("skssqz"))),
                toLong(params.containsKey("templateId") ? params.get("templateId") : params.get("templateid")),
                toStr(params.get("draftpurpose")));
        // These three fields are set after delegation because the five-argument constructor has no
        // slot for them; missing keys leave them null.
        this.datastatus = toStr(params.get("datastatus"));
        this.taxsystem = toLong(params.get("taxationsys"));
        this.taxareagroup = toLong(params.get("taxareagroup"));
    }

    /**
     * Uses toString, so a Long 5 becomes "5", while a null value stays null rather than becoming
     * "null".
     */
    private static String toStr(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Returns null for null, blank text or the literal text "null", and otherwise parses the
     * trimmed text: " 42 " gives 42, while "abc" throws NumberFormatException out of the
     * constructor.
     */
    private static Long toLong(Object o) {
        String s = toStr(o);
        return s == null || s.trim().isEmpty() || "null".equals(s) ? null : Long.valueOf(s.trim());
    }

    public Long getRuleFetchMainId() { return ruleFetchMainId; }
    public void setRuleFetchMainId(Long ruleFetchMainId) { this.ruleFetchMainId = ruleFetchMainId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Date getSkssqq() { return skssqq; }
    public void setSkssqq(Date skssqq) { this.skssqq = skssqq; }
    public Date getSkssqz() { return skssqz; }
    public void setSkssqz(Date skssqz) { this.skssqz = skssqz; }
    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public String getPurpose() { return purpose; }
    public void setPurpose(String purpose) { this.purpose = purpose; }
    public String getDatastatus() { return datastatus; }
    public void setDatastatus(String datastatus) { this.datastatus = datastatus; }
    public Long getTaxsystem() { return taxsystem; }
    public void setTaxsystem(Long taxsystem) { this.taxsystem = taxsystem; }
    public Long getTaxareagroup() { return taxareagroup; }
    public void setTaxareagroup(Long taxareagroup) { this.taxareagroup = taxareagroup; }
    public String getCustomEvent() { return customEvent; }
    public void setCustomEvent(String customEvent) { this.customEvent = customEvent; }
    public boolean isDynamicRowCal() { return dynamicRowCal; }
    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryList() { return ruleFetchCellSummaryList; }
    public void setRuleFetchCellSummaryList(List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList) { this.ruleFetchCellSummaryList = ruleFetchCellSummaryList; }
}
