package host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

/** Host stand-in (Kingdee Cosmic platform): business events; a fire runs the plug-ins registered as event.&lt;number&gt;. */
public final class Events {
    private static final AtomicLong IDS = new AtomicLong();

    private Events() {
    }

    /** Fires an event (a source other than text is given as its JSON); gives each plug-in's answer. */
    public static List<Object> fire(String eventNumber, Object source) {
        String text = source == null || source instanceof String ? (String) source : JSON.toJSONString(source);
        KDBizEvent event = new KDBizEvent(IDS.incrementAndGet(), eventNumber, text);
        List<Object> out = new ArrayList<>();
        for (String name : Registry.classes("event." + eventNumber)) {
            IEventServicePlugin plugin = Registry.newInstance(name);
            out.add(plugin.handleEvent(event));
        }
        return out;
    }
}
