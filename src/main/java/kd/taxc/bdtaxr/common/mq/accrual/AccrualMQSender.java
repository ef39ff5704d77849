/*
 * Builds one accrual message from a single draft record as an ordered map and publishes it to
 * QUEUE through DeclareMQSender.publish. Reference fields are reduced to ids by
 * DeclareMQSender.idOf, and dates are turned into text by DateUtils.format.
 */
package kd.taxc.bdtaxr.common.mq.accrual;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 底稿（3.0 tpo_declare_main_tsd）提交、删除后发送计提消息，供生征清单刷新。
 */
public class AccrualMQSender {

    /** 计提消息队列 */
    public static final String QUEUE = "kd.taxc.bdtaxr.accrual";

    public static void sendMQ(DynamicObject draft) {
        Map<String, Object> message = new LinkedHashMap<>(16);
        message.put("id", draft.getPkValue());
        // billno, billstatus and accountsettype are checked with containsProperty first, so a
        // record type lacking them still sends the key, with a null value, instead of failing.
        message.put("billno", draft.containsProperty("billno") ? draft.getString("billno") : null);
        message.put("billstatus", draft.containsProperty("billstatus") ? draft.getString("billstatus") : null);
        message.put("templatetype", DeclareMQSender.declareType(draft));
        message.put("org", DeclareMQSender.idOf(draft, "org"));
        message.put("taxtype", DeclareMQSender.idOf(draft, "taxtype"));
        message.put("taxsystem", DeclareMQSender.idOf(draft, "taxsystem"));
        message.put("taxareagroup", DeclareMQSender.idOf(draft, "taxareagroup"));
        message.put("accountsettype", draft.containsProperty("accountsettype") ? draft.getString("accountsettype") : null);
        message.put("skssqq", DateUtils.format(draft.getDate("skssqq")));
        message.put("skssqz", DateUtils.format(draft.getDate("skssqz")));
        DeclareMQSender.publish(QUEUE, message);
    }
}
