/*
 * Serializable holder for one formula row: the key of the cell it belongs to, the formula text,
 * the type code, and descriptive fields such as name, title, content and cell type. Because it is
 * Serializable, the dynamic-row expansion can deep-copy it and give each row its own formula.
 */
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.io.Serializable;

public class FormulaVo implements Serializable {
    /**
     * A fixed version id keeps serialized copies compatible as long as the field layout does not
     * change.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Cell key in the form table#row#field; the dynamic-row expansion rewrites it on each copy.
     */
    private String formulaKey;
    private String formulaName;
    private String formula;
    /**
     * Type code as text: 1 calculation, 2 check, 3 cell type, 4 text mapping.
     */
    private String formulaType;
    private String cellType;
    private String content;
    private String describe;
    private String name;
    private String title;
    private String datatype;

    public String getFormulaKey() { return formulaKey; }
    public void setFormulaKey(String formulaKey) { this.formulaKey = formulaKey; }
    public String getFormulaName() { return formulaName; }
    public void setFormulaName(String formulaName) { this.formulaName = formulaName; }
    public String getFormula() { return formula; }
    public void setFormula(String formula) { this.formula = formula; }
    public String getFormulaType() { return formulaType; }
    public void setFormulaType(String formulaType) { this.formulaType = formulaType; }
    public String getCellType() { return cellType; }
    public void setCellType(String cellType) { this.cellType = cellType; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getDescribe() { return describe; }
    public void setDescribe(String describe) { this.describe = describe; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setDatatype(String datatype) { this.datatype = datatype; }
}
