/*
 * A single detail entry of a declare message. build fills it with the message's formatted period
 * and bill number and a tax type text. That text is the base tax id when the code is known,
 * otherwise the raw code or null.
 */
package kd.taxc.bdtaxr.common.mq;

/**
 * 申报消息明细：所属期、税种、单据编号。
 */
public class DeclareMQMessageData {
    private String skssqq;
    private String skssqz;
    private String taxType;
    private String billNo;

    public DeclareMQMessageData() {
    }

    public DeclareMQMessageData(String skssqq, String skssqz, String taxType, String billNo) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.taxType = taxType;
        this.billNo = billNo;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
