package kd.bos.mq;

/** Host stand-in (Kingdee Cosmic platform): an MQ consumer, registered as mq.&lt;queue&gt; (host.Mq delivers). */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
