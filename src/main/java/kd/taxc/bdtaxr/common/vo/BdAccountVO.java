/*
 * Holds an account's id and number.
 */
package kd.taxc.bdtaxr.common.vo;

public class BdAccountVO {
    private Long id;
    private String number;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
}
