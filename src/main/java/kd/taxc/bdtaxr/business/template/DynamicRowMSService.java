package kd.taxc.bdtaxr.business.template;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 动态行服务(微服务 DynamicRowMSService)：模板的动态行及其行数据，结果为 DynamicRowModel 列表的 JSON。
 */
public interface DynamicRowMSService {
    /** 模板的动态行，行数据取自规则参数中申报表(sbbid/reportId)已保存的数据 */
    String getDynamicRowList(Long templateId, Map<String, Object> ruleParamMap);

    /** 动态行(JSON)的单元格值，供公式参数使用 */
    Map<String, Object> getDynRowData(String dynRowListJson);

    /** 已保存的表数据(表 -> 行)装入模板的动态行 */
    String getInitedDynData(Map<String, DynamicObjectCollection> tableData, Long templateId);
}
