package kd.bos.bec.model;

/** Host stand-in (Kingdee Cosmic platform): a business event: its id, number and source (JSON text). */
public class KDBizEvent {
    private final long eventId;
    private final String eventNumber;
    private final String source;

    public KDBizEvent(long eventId, String eventNumber, String source) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getSource() {
        return source;
    }
}
