package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public interface BaseDataService {
    /**
     * 根据基础资料表字段查询基础资料信息，填充维度等信息
     *
     * @param dataMap
     * @param dynRows
     * @param requestModel
     */
    void queryBaseData(Map<String, String> dataMap, List<DynamicRowModel> dynRows, DeclareRequestModel requestModel);

    /**
     * 批量查询基础资料信息
     *
     * @param fieldMap
     * @param dataMap
     * @param dynRows
     * @param requestModel
     * @param tableFormulaMap
     */
    void queryBaseDataMulti(Map<String, String> fieldMap, Map<String, String> dataMap, List<DynamicRowModel> dynRows, DeclareRequestModel requestModel, Map<String, FormulaVo> tableFormulaMap);
    /**
     * 根据主键ID查询基础资料
     * @param keyValueMap
     * @param tableKey
     * @param parentId
     * @param fieldMap
     * @param requestModel
     */
    void queryBaseDataById(Map<String, FormulaVo> keyValueMap, String tableKey, String parentId, Map<String, String> fieldMap, DeclareRequestModel requestModel);

    /**
     * 查询基础资料引用信息
     * @param fieldMap
     * @param rows
     * @param requestModel
     */
    void queryBaseDataRefProps(Map<String, String> fieldMap, List<DynamicRowModel> rows, DeclareRequestModel requestModel);
}
