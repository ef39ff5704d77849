/*
 * Publishes one message to QUEUE per call, carrying all the given ids together with an optional
 * model id, the event and the entity name. Both public overloads lead into send.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;

/**
 * 境外底稿引入、删除后发送消息。
 */
public class OverSeaMQSender {

    /** 境外底稿消息队列 */
    public static final String QUEUE = "kd.taxc.bdtaxr.oversea";

    public static void sendMQ(List<DynamicObject> drafts, String event, String entityName) {
        // Draft records are reduced to their primary keys and sent with a null model id.
        send(drafts.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()), null, event, entityName);
    }

    public static void sendMQ(List<Long> ids, long modelId, String event, String entityName) {
        send(ids, modelId, event, entityName);
    }

    private static void send(List<?> ids, Long modelId, String event, String entityName) {
        // Insertion-ordered map, so the keys go out as ids, modelId, event, entityName.
        Map<String, Object> message = new LinkedHashMap<>(8);
        message.put("ids", ids);
        message.put("modelId", modelId);
        message.put("event", event);
        message.put("entityName", entityName);
        DeclareMQSender.publish(QUEUE, message);
    }

    /** 发起界面（列表）的实体标识 */
    public static String getEntityName(IFormView parentView) {
        // A null view gives a null entity name.
        return parentView == null ? null : parentView.getEntityId();
    }
}
