package kd.bos.metadata.form;

/** Host stand-in (Kingdee Cosmic platform): the style of a control: margin and border. */
public class Style {
    private Margin margin;
    private Border border;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setBorder(Border border) {
        this.border = border;
    }
}
