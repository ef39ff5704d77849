package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in (Kingdee Cosmic platform): a tree node was checked or unchecked. */
public class TreeNodeCheckEvent extends EventObject {
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, boolean checked) {
        super(source);
        this.checked = checked;
    }

    public boolean getChecked() {
        return checked;
    }
}
