/*
 * Groups four lists of text: sheet names and cells to calculate, and cells and dynamic row numbers
 * to skip. The class only stores them, with no defaults, so any list left unset reads as null.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.List;

public class CalcRangeVo {
    private List<String> calcSheetNames;
    private List<String> calcCells;
    private List<String> ignoreCells;
    private List<String> ignoreDynRowNos;

    public List<String> getCalcSheetNames() { return calcSheetNames; }
    public void setCalcSheetNames(List<String> calcSheetNames) { this.calcSheetNames = calcSheetNames; }
    public List<String> getCalcCells() { return calcCells; }
    public void setCalcCells(List<String> calcCells) { this.calcCells = calcCells; }
    public List<String> getIgnoreCells() { return ignoreCells; }
    public void setIgnoreCells(List<String> ignoreCells) { this.ignoreCells = ignoreCells; }
    public List<String> getIgnoreDynRowNos() { return ignoreDynRowNos; }
    public void setIgnoreDynRowNos(List<String> ignoreDynRowNos) { this.ignoreDynRowNos = ignoreDynRowNos; }
}
