package kd.bos.mq;

/** Host stand-in (Kingdee Cosmic platform): the MQ producer of one queue; host.Mq delivers to its registered consumers. */
public class MessagePublisher {
    private final String queue;

    public MessagePublisher(String queue) {
        this.queue = queue;
    }

    public void publish(Object message) {
        host.Mq.send(queue, message);
    }
}
