package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public interface ChangeDataService {

    /**
     * 表格字段变化计算公式
     *
     * @param responseModel
     * @param requestModel
     * @param tableKey
     * @param changeMap
     * @param tableHtmlMap
     * @param itemDataList
     * @param changeKeys
     * @return
     */
    Map<String, String> changeData(DeclareResponseModel responseModel, DeclareRequestModel requestModel, String tableKey, Map<String, String> changeMap, Map<String, String> tableHtmlMap, List<Map<String, Object>> itemDataList, String ... changeKeys);

    /**
     * 表格维度参数变化计算公式
     *
     * @param fx
     * @param oldVlue
     * @param rows
     * @param fieldMap
     * @return
     */
    String parasValue(String fx, String oldVlue, List<DynamicRowModel> rows, Map<String, EntityField> fieldMap);

    /**
     * 设置展示数据
     *
     * @param tableDataMap
     * @param responseModel
     * @return
     */
    Map<String, String> changeToShow(Map<String, String> tableDataMap, DeclareResponseModel responseModel, Map<String, EntityField> fields, String tabkey);

    /**
     * 删除表格模板行数
     *
     * @param tableTempMap
     * @param tableKey
     * @param rowKey
     * @return
     */
    Map<String, List<List<Cell>>> deleteTemplateRow(Map<String, List<List<Cell>>> tableTempMap, String tableKey, String rowKey);

    /**
     * 删除表格数据行数
     *
     * @param responseModel
     * @param dataRowMap
     * @param index
     * @param tableKey
     * @param rows
     */
    void deleteDataRow(DeclareResponseModel responseModel, Map<String, String> dataRowMap, int index, String tableKey, List<Map<String, String>> rows);

    /**
     * 按单元格删除表格数据行数
     */
    void deleteDataRowWithCells(DeclareResponseModel responseModel, Map<String, String> dataRowMap, int index, String tableKey, List<Cell> rows);

    /**
     * 增加模板行数
     *
     * @param template
     * @param rowModel
     * @return
     */
    TemplateVo addTemplateRow(TemplateVo template, DynamicRowModel rowModel);

    /**
     * 增加表格数据行数
     *
     * @param responseModel
     * @param dataRowMap
     * @param rows
     * @param tableKey
     */
    void addDataRow(DeclareResponseModel responseModel, Map<String, String> dataRowMap, List<Map<String, Object>> rows, String tableKey);

}
