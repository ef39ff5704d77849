/*
 * Builds a taxable-list holder from one map row. getInstanceFromMap converts each value once, and
 * the class has no setters, so the getters only read what that conversion stored.
 */
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.util.Date;
import java.util.Map;

public class TaxableListDto {
    private Long org;
    private Long taxationsys;
    private Long taxcatetory;
    private String templatetype;
    private Date deadline;

    /** Reads a taxable-list row (org, taxationsys, taxcatetory, templatetype, deadline). */
    public static TaxableListDto getInstanceFromMap(Map<String, Object> map) {
        TaxableListDto dto = new TaxableListDto();
        dto.org = toLong(map.get("org"));
        dto.taxationsys = toLong(map.get("taxationsys"));
        dto.taxcatetory = toLong(map.get("taxcatetory"));
        Object type = map.get("templatetype");
        dto.templatetype = type == null ? null : type.toString();
        Object deadline = map.get("deadline");
        // Only a real Date is kept; any other value, such as date text, becomes null rather than
        // being parsed.
        dto.deadline = deadline instanceof Date ? (Date) deadline : null;
        return dto;
    }

    /**
     * A Number is truncated by longValue (12.9 gives 12). Null or blank text gives null. Other
     * text is trimmed and parsed, so " 42 " gives 42, and non-numeric text throws
     * NumberFormatException.
     */
    private static Long toLong(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return o == null || o.toString().trim().isEmpty() ? null : Long.valueOf(o.toString().trim());
    }

    public Long getOrg() { return org; }
    public Long getTaxationsys() { return taxationsys; }
    public Long getTaxcatetory() { return taxcatetory; }
    public String getTemplatetype() { return templatetype; }
    public Date getDeadline() { return deadline; }
}
