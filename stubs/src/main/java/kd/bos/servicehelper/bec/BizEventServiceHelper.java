package kd.bos.servicehelper.bec;

import java.util.List;

/** Host stand-in (Kingdee Cosmic platform): fires a business event; host.Events runs the plug-ins registered as event.&lt;number&gt;. */
public class BizEventServiceHelper {
    public static List<Object> fire(String eventNumber, String source) {
        return host.Events.fire(eventNumber, source);
    }
}
