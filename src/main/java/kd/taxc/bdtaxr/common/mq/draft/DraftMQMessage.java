/*
 * Plain payload for the draft queue; DraftMQSender fills one per draft and publishes it. Every
 * field is a boxed type or a String, so unset values stay null.
 */
package kd.taxc.bdtaxr.common.mq.draft;

/**
 * 底稿消息：底稿类型、组织、所属期、状态与编号。
 */
public class DraftMQMessage {
    /**
     * Filled from the type argument of DraftMQSender.sendMQ; EngineHandler passes the draft type
     * here.
     */
    private String topic;
    /**
     * Upper-cased operate key, so save becomes SAVE; null when no key is given.
     */
    private String event;
    private String drafttype;
    private Long org;
    /**
     * Period start and end as text from DateUtils.format, taken from the draft's startdate and
     * enddate fields.
     */
    private String skssqq;
    private String skssqz;
    /**
     * Id of the draft's taxationsys reference, obtained through DeclareMQSender.idOf.
     */
    private Long taxationsys;
    private Long taxareagroup;
    private String billstatus;
    private String billno;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getDrafttype() {
        return drafttype;
    }

    public void setDrafttype(String drafttype) {
        this.drafttype = drafttype;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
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

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public Long getTaxareagroup() {
        return taxareagroup;
    }

    public void setTaxareagroup(Long taxareagroup) {
        this.taxareagroup = taxareagroup;
    }

    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }
}
