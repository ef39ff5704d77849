/*
 * Describes one worksheet of a template: its id and name, row and column counts, frozen rows and
 * columns, column widths, an entity map and the cells grouped by row.
 */
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sheet {
    private String id;
    private String name;
    private int rowNum;
    private int colNum;
    private int frozenRowCount;
    private int frozenColumnCount;
    /**
     * Stays null until a width list is set.
     */
    private List<Integer> colWidthList;
    /**
     * Starts empty and has no setter, so callers fill the map that the getter returns.
     */
    private Map<String, String> entityMap = new HashMap<>();
    /**
     * The outer list holds rows and each inner list holds that row's cells. It starts empty and
     * can be replaced as a whole.
     */
    private List<List<Cell>> rowList = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getRowNum() { return rowNum; }
    public void setRowNum(int rowNum) { this.rowNum = rowNum; }
    public int getColNum() { return colNum; }
    public void setColNum(int colNum) { this.colNum = colNum; }
    public int getFrozenRowCount() { return frozenRowCount; }
    public void setFrozenRowCount(int frozenRowCount) { this.frozenRowCount = frozenRowCount; }
    public int getFrozenColumnCount() { return frozenColumnCount; }
    public void setFrozenColumnCount(int frozenColumnCount) { this.frozenColumnCount = frozenColumnCount; }
    public List<Integer> getColWidthList() { return colWidthList; }
    public void setColWidthList(List<Integer> colWidthList) { this.colWidthList = colWidthList; }
    public Map<String, String> getEntityMap() { return entityMap; }
    public List<List<Cell>> getRowList() { return rowList; }
    public void setRowList(List<List<Cell>> rowList) { this.rowList = rowList; }
}
