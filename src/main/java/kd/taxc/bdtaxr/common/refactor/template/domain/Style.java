/*
 * Holds the display settings of a cell: horizontal and vertical alignment, a number formatter,
 * background and foreground colours, the font, four borders and a locked flag. Each field uses a
 * boxed or reference type, so null means not set.
 */
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.io.Serializable;

public class Style implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The getters and setters for hAlign and vAlign keep the lowercase first letter, so
     * JavaBeans-based mappers see the properties hAlign and vAlign rather than HAlign and VAlign.
     */
    private Integer hAlign;
    private Integer vAlign;
    private String formatter;
    private String backColor;
    private String foreColor;
    private String font;
    /**
     * Borders are typed Object, so whatever structure is assigned is stored as it is.
     */
    private Object borderTop;
    private Object borderBottom;
    private Object borderLeft;
    private Object borderRight;
    /**
     * A Boolean rather than a boolean, so null can stand apart from false.
     */
    private Boolean locked;

    public Integer gethAlign() { return hAlign; }
    public void sethAlign(Integer hAlign) { this.hAlign = hAlign; }
    public Integer getvAlign() { return vAlign; }
    public void setvAlign(Integer vAlign) { this.vAlign = vAlign; }

    public String getFormatter() { return formatter; }
    public void setFormatter(String formatter) { this.formatter = formatter; }
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public String getFont() { return font; }
    public void setFont(String font) { this.font = font; }
    public Object getBorderTop() { return borderTop; }
    public void setBorderTop(Object borderTop) { this.borderTop = borderTop; }
    public Object getBorderBottom() { return borderBottom; }
    public void setBorderBottom(Object borderBottom) { this.borderBottom = borderBottom; }
    public Object getBorderLeft() { return borderLeft; }
    public void setBorderLeft(Object borderLeft) { this.borderLeft = borderLeft; }
    public Object getBorderRight() { return borderRight; }
    public void setBorderRight(Object borderRight) { this.borderRight = borderRight; }
    public Boolean getLocked() { return locked; }
    public void setLocked(Boolean locked) { this.locked = locked; }
}
