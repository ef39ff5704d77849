package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.util.Map;

public class CellType {
    private String cellType;
    private String baseEntityId;
    private String displayConfig;
    private Map<String, String> itemMap;

    public String getCellType() { return cellType; }
    public void setCellType(String cellType) { this.cellType = cellType; }
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getDisplayConfig() { return displayConfig; }
    public void setDisplayConfig(String displayConfig) { this.displayConfig = displayConfig; }
    public Map<String, String> getItemMap() { return itemMap; }
    public void setItemMap(Map<String, String> itemMap) { this.itemMap = itemMap; }
}
