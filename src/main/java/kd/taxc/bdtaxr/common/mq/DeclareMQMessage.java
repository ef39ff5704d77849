/*
 * A mutable message bean that DeclareMQSender.build fills and publish serializes to JSON. Most
 * fields are plain text or ids copied from a declare record. data starts as an empty list, so
 * getData is non-null unless setData(null) is called.
 */
package kd.taxc.bdtaxr.common.mq;

import java.util.ArrayList;
import java.util.List;

/**
 * 申报消息：主题（DeclareMQType）、事件（DeclareMQEvent）与申报表的状态和所属期。
 */
public class DeclareMQMessage {
    /**
     * build stores the caller's type argument here unchanged.
     */
    private String topic;
    /**
     * build stores the event upper-cased, or null when none is given.
     */
    private String event;
    /**
     * Holds the 2.0 type field, or the 3.0 templatetype number or text.
     */
    private String declareType;
    /**
     * The record's primary key as text.
     */
    private String sbbid;
    private String billno;
    /**
     * org, taxauthority, taxationsys and taxareagroup are ids read by idOf, and are null when the
     * record lacks the field or it is empty.
     */
    private Long org;
    private Long taxauthority;
    private Long taxationsys;
    private Long taxareagroup;
    /**
     * skssqq and skssqz hold period dates already formatted as text by DateUtils.format.
     */
    private String skssqq;
    private String skssqz;
    /**
     * declarestatus and paystatus are copied as text, and are null when the record has no such
     * field.
     */
    private String declarestatus;
    private String paystatus;
    /**
     * Set only by the send methods that take a pay date.
     */
    private String paydate;
    /**
     * tableType and entityName are set only by the collection sendMQ and stay null on other send
     * paths.
     */
    private String tableType;
    private String entityName;
    /**
     * build replaces this list with a single detail entry.
     */
    private List<DeclareMQMessageData> data = new ArrayList<>();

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

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }

    public String getSbbid() {
        return sbbid;
    }

    public void setSbbid(String sbbid) {
        this.sbbid = sbbid;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getTaxauthority() {
        return taxauthority;
    }

    public void setTaxauthority(Long taxauthority) {
        this.taxauthority = taxauthority;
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

    public String getDeclarestatus() {
        return declarestatus;
    }

    public void setDeclarestatus(String declarestatus) {
        this.declarestatus = declarestatus;
    }

    public String getPaystatus() {
        return paystatus;
    }

    public void setPaystatus(String paystatus) {
        this.paystatus = paystatus;
    }

    public String getPaydate() {
        return paydate;
    }

    public void setPaydate(String paydate) {
        this.paydate = paydate;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<DeclareMQMessageData> getData() {
        return data;
    }

    public void setData(List<DeclareMQMessageData> data) {
        this.data = data;
    }
}
