/*
 * Input bundle for checking dynamic rows: the request model, formulas grouped by text key, cell
 * data, dynamic row definitions, the field type map, extra parameters and a sheet name map.
 * Setters fill most fields. typeMap can be set but not read back here. param has a getter but no
 * setter or initializer.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class DynamicRowCheckVo {
    private DeclareRequestModel requestModel;
    private Map<String, List<DynamicRowFormulaVo>> formulas;
    private Map<String, String> data;
    private List<DynamicRowModel> dynRowList;
    private Map<String, EntityField> typeMap;
    private Map<String, Object> param;
    /**
     * Starts as an empty map and has no setter, so callers fill it through the getter.
     */
    private Map<String, String> sheetNameMap = new HashMap<>();

    public DeclareRequestModel getRequestModel() { return requestModel; }
    public void setRequestModel(DeclareRequestModel requestModel) { this.requestModel = requestModel; }
    public Map<String, List<DynamicRowFormulaVo>> getFormulas() { return formulas; }
    public void setFormulas(Map<String, List<DynamicRowFormulaVo>> formulas) { this.formulas = formulas; }
    public Map<String, String> getData() { return data; }
    public void setData(Map<String, String> data) { this.data = data; }
    public List<DynamicRowModel> getDynRowList() { return dynRowList; }
    public void setDynRowList(List<DynamicRowModel> dynRowList) { this.dynRowList = dynRowList; }
    public void setTypeMap(Map<String, EntityField> typeMap) { this.typeMap = typeMap; }
    public Map<String, Object> getParam() { return param; }
    public Map<String, String> getSheetNameMap() { return sheetNameMap; }
}
