package kd.bos.mq;

/** Host stand-in (Kingdee Cosmic platform): how a consumer settles a message (host.Mq records it). */
public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
