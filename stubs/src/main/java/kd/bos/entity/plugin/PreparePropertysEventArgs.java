package kd.bos.entity.plugin;

import java.util.List;

/** Host stand-in (Kingdee Cosmic platform): the fields an operation needs loaded; plug-ins add to them. */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
