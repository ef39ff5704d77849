package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

/** Host stand-in (Kingdee Cosmic platform): the layout metadata of a label; its text is its name. */
public class LabelAp extends ControlAp {
    @Override
    protected Control newControl() {
        Label label = new Label();
        label.setText(getName() == null ? null : getName().toString());
        return label;
    }
}
