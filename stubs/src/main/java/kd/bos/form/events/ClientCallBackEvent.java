package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in (Kingdee Cosmic platform): told when a client callback added with addClientCallBack comes back. */
public class ClientCallBackEvent extends EventObject {
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
