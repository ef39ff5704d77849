/*
 * Lookup key for rule-fetch queries that is read-only after construction: the main id and report
 * item are always present, and the rule table, rule id and rule item are present only when it is
 * built from a cell summary.
 */
package kd.taxc.bdtaxr.common.dto.rulefetch;

public class QueryRuleFetchParam {
    private Long ruleFetchMainId;
    private String reportItem;
    private String ruleTable;
    private String ruleId;
    private String ruleItem;

    public QueryRuleFetchParam(Long ruleFetchMainId, String reportItem) {
        this.ruleFetchMainId = ruleFetchMainId;
        this.reportItem = reportItem;
    }

    /**
     * Copies the five key fields from the summary but not its amounts or lists; a null dto throws
     * NullPointerException.
     */
    public QueryRuleFetchParam(RuleFetchCellSummaryDto dto) {
        this(dto.getRuleFetchMainId(), dto.getReportItem());
        this.ruleTable = dto.getRuleTable();
        this.ruleId = dto.getRuleId();
        this.ruleItem = dto.getRuleItem();
    }

    public Long getRuleFetchMainId() { return ruleFetchMainId; }
    public String getReportItem() { return reportItem; }
    public String getRuleTable() { return ruleTable; }
    public String getRuleId() { return ruleId; }
    public String getRuleItem() { return ruleItem; }
}
