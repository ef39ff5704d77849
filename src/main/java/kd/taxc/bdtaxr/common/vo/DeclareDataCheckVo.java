/*
 * Bundles the inputs of a declaration data check: current cell values, the request model, the
 * dynamic row definitions, the field type map and a map of items to show. The constructor sets
 * every field and there are no setters, so the references cannot be swapped after creation, though
 * the maps and list themselves stay mutable.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.List;
import java.util.Map;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class DeclareDataCheckVo {
    private Map<String, String> currentMap;
    private DeclareRequestModel requestModel;
    private List<DynamicRowModel> dynRowList;
    private Map<String, EntityField> typeMap;
    private Map<String, String> showItems;

    /**
     * Arguments are kept as given, nulls included.
     */
    public DeclareDataCheckVo(Map<String, String> currentMap, DeclareRequestModel requestModel, List<DynamicRowModel> dynRowList,
            Map<String, EntityField> typeMap, Map<String, String> showItems) {
        this.currentMap = currentMap;
        this.requestModel = requestModel;
        this.dynRowList = dynRowList;
        this.typeMap = typeMap;
        this.showItems = showItems;
    }

    public Map<String, String> getCurrentMap() { return currentMap; }
    public DeclareRequestModel getRequestModel() { return requestModel; }
    public List<DynamicRowModel> getDynRowList() { return dynRowList; }
    public Map<String, EntityField> getTypeMap() { return typeMap; }
    public Map<String, String> getShowItems() { return showItems; }
}
