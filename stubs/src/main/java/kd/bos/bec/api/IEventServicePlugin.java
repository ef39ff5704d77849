package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/** Host stand-in (Kingdee Cosmic platform): a business-event plug-in, registered as event.&lt;number&gt; (host.Events). */
public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent event);
}
