/*
 * Holds a cell's type, base entity id, display configuration and item map. Only getters are
 * declared, so each field reads null until set by other means.
 */
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.util.Map;

public class CellType {
    private String cellType;
    private String baseEntityId;
    private String displayConfig;
    private Map<String, String> itemMap;

    public String getCellType() { return cellType; }
    public String getBaseEntityId() { return baseEntityId; }
    public String getDisplayConfig() { return displayConfig; }
    public Map<String, String> getItemMap() { return itemMap; }
}
