/*
 * Carries the inputs for checking one changed cell of a declaration: the cell id and new value,
 * the current cell map, request and response models, a field type map, per-sheet cell maps and
 * sheet names. The constructor sets every field. Only the current map can be replaced afterwards,
 * and only it and the request model can be read back.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.Map;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class DeclareChangeDataCheckCustomVo {
    private String cellId;
    private String value;
    private Map<String, String> currentMap;
    private DeclareRequestModel requestModel;
    private DeclareResponseModel responseModel;
    private Map<String, EntityField> typeMap;
    /**
     * Outer key per sheet, each value a map from text key to text.
     */
    private Map<String, Map<String, String>> sheetCellMap;
    private Map<String, String> sheetIdNames;

    /**
     * Stores the given references as they are, without copying or null checks.
     */
    public DeclareChangeDataCheckCustomVo(String cellId, String value, Map<String, String> currentMap, DeclareRequestModel requestModel,
            DeclareResponseModel responseModel, Map<String, EntityField> typeMap, Map<String, Map<String, String>> sheetCellMap,
            Map<String, String> sheetIdNames) {
        this.cellId = cellId;
        this.value = value;
        this.currentMap = currentMap;
        this.requestModel = requestModel;
        this.responseModel = responseModel;
        this.typeMap = typeMap;
        this.sheetCellMap = sheetCellMap;
        this.sheetIdNames = sheetIdNames;
    }

    public Map<String, String> getCurrentMap() { return currentMap; }
    public void setCurrentMap(Map<String, String> currentMap) { this.currentMap = currentMap; }
    public DeclareRequestModel getRequestModel() { return requestModel; }
}
