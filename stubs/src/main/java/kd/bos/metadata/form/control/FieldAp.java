package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/** Host stand-in (Kingdee Cosmic platform): the layout metadata of a field's editor. */
public class FieldAp extends ControlAp {
    private Field field;
    private String backColor;
    private boolean showTitle = true;

    public void setField(Field field) {
        this.field = field;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (field != null) {
            m.put("field", field.getClass().getSimpleName());
            if (field instanceof RadioField) {
                m.put("group", ((RadioField) field).getGroup());
                m.put("item", ((RadioField) field).getItems());
            }
        }
        return m;
    }

    @Override
    protected Control newControl() {
        return field instanceof TextField ? new TextEdit() : field instanceof IntegerField ? new IntegerEdit() : new FieldEdit();
    }
}
