package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

/** Host stand-in (Kingdee Cosmic platform): the layout metadata of a flex panel and the controls in it. */
public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();
    private int grow;
    private int shrink;
    private String direction;
    private Style style;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp ap : items) {
            list.add(ap.createControl());
        }
        m.put("items", list);
        return m;
    }

    /** A container holding the run-time controls of its items. */
    @Override
    protected Control newControl() {
        Container c = new Container();
        for (ControlAp ap : items) {
            c.getItems().add(ap.buildRuntimeControl());
        }
        return c;
    }
}
