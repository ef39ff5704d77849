package kd.bos.form;

/** Host stand-in (Kingdee Cosmic platform): inline size and margins of a shown form. */
public class StyleCss {
    private String width;
    private String height;
    private String marginLeft;
    private String marginRight;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginRight(String marginRight) {
        this.marginRight = marginRight;
    }

    @Override
    public String toString() {
        return "width=" + width + ",height=" + height + ",marginLeft=" + marginLeft + ",marginRight=" + marginRight;
    }
}
