package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public interface TaxDeclareDataService {
    /**
     * 查询申报数据
     *
     * @param requestModel
     * @return
     */
    DeclareResponseModel queryData(DeclareRequestModel requestModel);

    /**
     * 获取动态行数据集合
     * @param requestModel
     * @return
     */
    List<DynamicRowModel> getDynRowList(DeclareRequestModel requestModel);

    /**
     * 刷新表单组件
     *
     * @param requestModel
     * @param fieldMap
     * @return
     */
    DeclareResponseModel refreshData(DeclareRequestModel requestModel, Map<String, EntityField> fieldMap);

    /**
     * 计算表单
     *
     * @param requestModel
     * @param fieldMap
     * @param dynRows
     * @return
     */
    DeclareResponseModel calData(DeclareRequestModel requestModel, Map<String, EntityField> fieldMap, List<DynamicRowModel>  dynRows);

    /**
     * 计算动态行数据
     * @param requestModel
     * @return
     */
    List<DynamicRowModel> calDynRowData(DeclareRequestModel requestModel);

    /**
     * 查询历史申报缓存
     * @param requestModel
     * @param orgSkssqlxAddVoLst
     * @return
     */
    DeclareResponseModel queryHistoryData(DeclareRequestModel requestModel, Map<String, Object> orgSkssqlxAddVoLst);

    /**
     * 查询申报缓存
     *
     * @param requestModel
     * @param tctrcResultMapList
     * @return
     */
    DeclareResponseModel queryTaxBureauData(DeclareRequestModel requestModel, Map<String, Object> tctrcResultMapList);
}
