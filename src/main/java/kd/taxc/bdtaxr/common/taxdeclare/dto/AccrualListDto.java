/*
 * Holds one row of the accrual listing; it is filled through setters and turned into a map by
 * transformToMap for the listing to read.
 */
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccrualListDto {
    private Long org;
    private Long taxsystem;
    private Long taxareagroup;
    private Long taxcatetory;
    private String accountsettype;
    private Date skssqq;
    private Date skssqz;
    private String category;
    private Date accrualDate;
    private String billno;
    private String billstatus;

    /** Row of the accrual listing, keyed as the listing reads it. */
    public Map<String, Object> transformToMap() {
        // The map has eleven entries whose keys equal the field names exactly, so readers must use
        // these keys. Unset fields appear with null values rather than being left out.
        Map<String, Object> map = new HashMap<>(16);
        map.put("org", org);
        map.put("taxsystem", taxsystem);
        map.put("taxareagroup", taxareagroup);
        map.put("taxcatetory", taxcatetory);
        map.put("accountsettype", accountsettype);
        map.put("skssqq", skssqq);
        map.put("skssqz", skssqz);
        map.put("category", category);
        map.put("accrualDate", accrualDate);
        map.put("billno", billno);
        map.put("billstatus", billstatus);
        return map;
    }

    public void setOrg(Long org) { this.org = org; }
    public void setTaxsystem(Long taxsystem) { this.taxsystem = taxsystem; }
    public void setTaxareagroup(Long taxareagroup) { this.taxareagroup = taxareagroup; }
    public void setTaxcatetory(Long taxcatetory) { this.taxcatetory = taxcatetory; }
    public void setAccountsettype(String accountsettype) { this.accountsettype = accountsettype; }
    public void setSkssqq(Date skssqq) { this.skssqq = skssqq; }
    public void setSkssqz(Date skssqz) { this.skssqz = skssqz; }
    public void setCategory(String category) { this.category = category; }
    public void setAccrualDate(Date accrualDate) { this.accrualDate = accrualDate; }
    public void setBillno(String billno) { this.billno = billno; }
    public void setBillstatus(String billstatus) { this.billstatus = billstatus; }
}
