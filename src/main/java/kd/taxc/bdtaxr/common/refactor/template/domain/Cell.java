/*
 * Describes one cell of a template sheet: the sheet it sits on, its row and column, how many rows
 * and columns it spans, its display text and cell key, dynamic-row membership, display and edit
 * flags, its Style and its formula. It implements Serializable with a fixed serialVersionUID, and
 * Style implements Serializable too.
 */
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.io.Serializable;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public class Cell implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sheetId;
    private int row;
    private int col;
    /**
     * Both spans start at 1, so a new cell covers only its own row and column until set otherwise.
     */
    private int rowCount = 1;
    private int colCount = 1;
    private String text;
    /**
     * DynamicRowService.matchDyn reads keys in the form table#row#field and returns null for any
     * other shape.
     */
    private String cellKey;
    /**
     * DynamicRowService builds dynamic-row numbers as table#start-row.
     */
    private String dynRowNo;
    private boolean dynRowCell;
    private boolean dimensionCell;
    private boolean disablefrontop;
    private boolean hide;
    private boolean hideModificationNote;
    private Style style;
    /**
     * The formula attached to the cell; null when the cell has none.
     */
    private FormulaVo formulaVo;

    public String getSheetId() { return sheetId; }
    public void setSheetId(String sheetId) { this.sheetId = sheetId; }
    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }
    public int getCol() { return col; }
    public void setCol(int col) { this.col = col; }
    public int getRowCount() { return rowCount; }
    public void setRowCount(int rowCount) { this.rowCount = rowCount; }
    public int getColCount() { return colCount; }
    public void setColCount(int colCount) { this.colCount = colCount; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getCellKey() { return cellKey; }
    public void setCellKey(String cellKey) { this.cellKey = cellKey; }
    public String getDynRowNo() { return dynRowNo; }
    public void setDynRowNo(String dynRowNo) { this.dynRowNo = dynRowNo; }
    public boolean isDynRowCell() { return dynRowCell; }
    public void setDynRowCell(boolean dynRowCell) { this.dynRowCell = dynRowCell; }
    public boolean isDimensionCell() { return dimensionCell; }
    public void setDimensionCell(boolean dimensionCell) { this.dimensionCell = dimensionCell; }
    public boolean isDisablefrontop() { return disablefrontop; }
    public void setDisablefrontop(boolean disablefrontop) { this.disablefrontop = disablefrontop; }
    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
    public boolean isHideModificationNote() { return hideModificationNote; }
    public void setHideModificationNote(boolean hideModificationNote) { this.hideModificationNote = hideModificationNote; }
    public Style getStyle() { return style; }
    public void setStyle(Style style) { this.style = style; }
    public FormulaVo getFormulaVo() { return formulaVo; }
    public void setFormulaVo(FormulaVo formulaVo) { this.formulaVo = formulaVo; }
}
