/*
 * Holds a main table name, a detail table name and a draft-model flag, set only by the constructor
 * since there are no setters.
 */
package kd.taxc.bdtaxr.common.dto;

public class DeclareTable {
    private String mainTable;
    private String detalTable;
    private boolean draftModel;

    public DeclareTable(String mainTable, String detalTable, boolean draftModel) {
        this.mainTable = mainTable;
        this.detalTable = detalTable;
        this.draftModel = draftModel;
    }

    public String getMainTable() { return mainTable; }
    public String getDetalTable() { return detalTable; }
    public boolean isDraftModel() { return draftModel; }
}
