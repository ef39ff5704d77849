package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/** Host stand-in (Kingdee Cosmic platform): MQ. A message goes to the consumers registered as mq.&lt;queue&gt;. */
public final class Mq {
    private Mq() {
    }

    /** A send from the code: recorded by host.Trace, then delivered (a consumer's failure stays with it). */
    public static void send(String queue, Object message) {
        Trace.mq(queue, message);
        if (!Registry.classes("mq." + queue).isEmpty()) {
            try {
                deliver(queue, message);
            } catch (RuntimeException e) {
                LogFactory.getLog(Mq.class).error("consumer of " + queue + " failed", e);
            }
        }
    }

    /**
     * Runs each consumer registered for the queue on the message (a map or list is given as its JSON text);
     * gives per consumer its message id and how it settled it (ack, discard or none).
     */
    public static List<Map<String, Object>> deliver(String queue, Object message) {
        Object m = message instanceof Map || message instanceof List ? JSON.toJSONString(message) : message;
        List<Map<String, Object>> out = new ArrayList<>();
        for (String name : Registry.classes("mq." + queue)) {
            Map<String, Object> r = new LinkedHashMap<>();
            String id = UUID.randomUUID().toString();
            r.put("consumer", name);
            r.put("messageId", id);
            r.put("settled", "none");
            MessageConsumer consumer = Registry.newInstance(name);
            consumer.onMessage(m, id, false, new MessageAcker() {
                public void ack(String messageId) {
                    r.put("settled", "ack");
                }

                public void discard(String messageId) {
                    r.put("settled", "discard");
                }
            });
            out.add(r);
        }
        return out;
    }
}
