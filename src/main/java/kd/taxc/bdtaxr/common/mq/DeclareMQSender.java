/*
 * Builds a DeclareMQMessage from a declare record and publishes it as JSON to QUEUE. Every send
 * path calls build and then publish. The overloads differ only in where the period comes from,
 * whether a pay date or tax-type detail is added, and whether tableType and entityName are set.
 * build reads optional record fields behind containsProperty checks, so 2.0 and 3.0 records can
 * share it.
 */
package kd.taxc.bdtaxr.common.mq;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessagePublisher;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 发送 2.0 申报表（tcvat_nsrxx）的申报、缴款消息，由应税清单等消费者回写状态。
 */
public class DeclareMQSender {

    /** 申报消息队列（2.0、3.0 申报表共用） */
    public static final String QUEUE = "kd.taxc.bdtaxr.declare";

    /** 发布到队列（消息体为 JSON 文本） */
    public static void publish(String queue, Object message) {
        // A new publisher is created for each message.
        new MessagePublisher(queue).publish(SerializationUtils.toJsonString(message));
    }

    /** 引入后按申报表逐张发送 */
    public static void sendMQ(DynamicObjectCollection nsrxxCollection, String tableType, String type, String event) {
        sendMQ(nsrxxCollection, tableType, type, event, null);
    }

    public static void sendMQ(DynamicObjectCollection nsrxxCollection, String tableType, String type, String event, String entityName) {
        // Each record sends its own message, and an empty collection sends nothing.
        for (DynamicObject nsrxx : nsrxxCollection) {
            // The period comes from the record's own skssqq and skssqz fields.
            DeclareMQMessage message = build(nsrxx, nsrxx.getDate("skssqq"), nsrxx.getDate("skssqz"), type, event, null);
            message.setTableType(tableType);
            message.setEntityName(entityName);
            publish(QUEUE, message);
        }
    }

    /** 应税清单：按给定所属期发送 */
    public static void sendTaxableListMQ(DynamicObject nsrxx, Date skssqq, Date skssqz, String type, String event) {
        publish(QUEUE, build(nsrxx, skssqq, skssqz, type, event, null));
    }

    /** 缴款、取消缴款 */
    public static void sendMQ(DynamicObject nsrxx, Date payDate, String type, String event) {
        DeclareMQMessage message = build(nsrxx, nsrxx.getDate("skssqq"), nsrxx.getDate("skssqz"), type, event, null);
        // The pay date is formatted with the same DateUtils.format as the period.
        message.setPaydate(DateUtils.format(payDate));
        publish(QUEUE, message);
    }

    /** 缴款记录的缴款、取消缴款（所属期取缴款日所在月） */
    public static void sendMQ(DynamicObject nsrxx, Date skssqq, Date skssqz, String type, String act) {
        publish(QUEUE, build(nsrxx, skssqq, skssqz, type, act, null));
    }

    /** 缴款记录按税种发送，明细带实缴金额的税种 */
    public static void sendMQ(DynamicObject nsrxx, Date skssqq, Date skssqz, BigDecimal sjje, Date paydate, String taxtype, String type, String act) {
        // Only this overload passes a tax type to build; sjje is not placed in the message.
        DeclareMQMessage message = build(nsrxx, skssqq, skssqz, type, act, taxtype);
        message.setPaydate(DateUtils.format(paydate));
        publish(QUEUE, message);
    }

    static DeclareMQMessage build(DynamicObject nsrxx, Date skssqq, Date skssqz, String type, String event, String taxtype) {
        DeclareMQMessage message = new DeclareMQMessage();
        message.setTopic(type);
        // A null event stays null; for example "save" becomes "SAVE".
        message.setEvent(event == null ? null : event.toUpperCase());
        message.setDeclareType(declareType(nsrxx));
        // String.valueOf turns a null key into the text "null".
        message.setSbbid(String.valueOf(nsrxx.getPkValue()));
        message.setBillno(str(nsrxx, "billno"));
        message.setOrg(idOf(nsrxx, "org"));
        message.setTaxauthority(idOf(nsrxx, "taxauthority"));
        message.setTaxationsys(idOf(nsrxx, "taxationsys"));
        message.setTaxareagroup(idOf(nsrxx, "taxareagroup"));
        message.setSkssqq(DateUtils.format(skssqq));
        message.setSkssqz(DateUtils.format(skssqz));
        message.setDeclarestatus(str(nsrxx, "declarestatus"));
        message.setPaystatus(str(nsrxx, "paystatus"));
        // Known codes map to the base tax id: "fcs" gives 7, sent as "7". An unknown code such as
        // "abc" is sent as is, and a null code gives null.
        Long baseTaxId = taxtype == null ? null : DeclareTaxType.nssbMatchBaseId(taxtype);
        message.setData(Collections.singletonList(new DeclareMQMessageData(message.getSkssqq(), message.getSkssqz(),
                baseTaxId == null ? taxtype : String.valueOf(baseTaxId), message.getBillno())));
        return message;
    }

    /** 申报类型：2.0 取 type，3.0 取模板类型 templatetype（基础资料取编码） */
    public static String declareType(DynamicObject obj) {
        // When the record has a type field, its value is returned even if null, and templatetype
        // is not read.
        if (obj.containsProperty("type")) {
            return obj.getString("type");
        }
        Object t = obj.containsProperty("templatetype") ? obj.get("templatetype") : null;
        // A basedata value gives its number, another value its toString, and a missing field null.
        return t instanceof DynamicObject ? ((DynamicObject) t).getString("number") : (t == null ? null : t.toString());
    }

    private static String str(DynamicObject obj, String key) {
        return obj.containsProperty(key) ? obj.getString(key) : null;
    }

    /** 基础资料或id字段的id，无此字段时为 null */
    public static Long idOf(DynamicObject obj, String key) {
        // A missing field gives null instead of an error.
        if (!obj.containsProperty(key)) {
            return null;
        }
        Object v = obj.get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        // Empty text gives null. Non-numeric text throws NumberFormatException. A basedata value
        // with key 100 gives 100L.
        return v == null || "".equals(v.toString()) ? null : Long.valueOf(v.toString());
    }
}
