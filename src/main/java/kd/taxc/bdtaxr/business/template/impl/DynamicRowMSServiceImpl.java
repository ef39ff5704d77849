/*
 * Resolves the declaration id from the rule parameters (sbbid, or else reportId) and returns the
 * template's dynamic-row settings as JSON, choosing their row data from one of three sources.
 * Without a numeric id, the settings come back with no row data. With a numeric modelId, each
 * setting's rows are grouped out of the model's detail table. Otherwise, the template's entity
 * tables are read for that declaration and handed to DynamicRowService for initialisation.
 * getDynRowData performs the reverse step, turning such a JSON list back into cell data.
 */
package kd.taxc.bdtaxr.business.template.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.template.DynamicRowMSService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

/**
 * 动态行服务。申报表 id 取规则参数 sbbid(无则 reportId)；有模型 id(modelId)时是 3.0 申报表，行数据取模型明细表
 * (cellnumber/dynrowno/value，单元格键 行成员#行号#列成员)，否则是 2.0 申报表，取模板各表中该申报表的行(ewblxh 为行号)。
 */
public class DynamicRowMSServiceImpl implements DynamicRowMSService {

    @Override
    public String getDynamicRowList(Long templateId, Map<String, Object> ruleParamMap) {
        // A null parameter map is treated as empty, so the lookups below need no null checks of
        // their own.
        Map<String, Object> params = ruleParamMap == null ? new HashMap<>(0) : ruleParamMap;
        // sbbid takes precedence when both keys are present, e.g. {sbbid: 12, reportId: 34}
        // resolves to "12".
        Object id = params.get("sbbid") != null ? params.get("sbbid") : params.get("reportId");
        String sbbid = id == null ? null : String.valueOf(id);
        // A null template short-circuits before any query and yields the JSON of an empty list.
        if (templateId == null) {
            return JsonUtil.toJson(new ArrayList<>(0));
        }
        // An id that is absent or not all digits (e.g. "new" or "-5") cannot key a detail query,
        // so only the configured settings are returned.
        if (sbbid == null || !sbbid.matches("\\d+")) {
            return JsonUtil.toJson(DynamicRowService.getDynRowSetList(templateId));
        }
        Object modelId = params.get("modelId");
        // A modelId that is not all digits falls through to the 2.0 path rather than reaching
        // Long.valueOf.
        if (modelId != null && String.valueOf(modelId).matches("\\d+")) {
            return JsonUtil.toJson(getMultiDynRows(templateId, Long.valueOf(String.valueOf(modelId)), Long.valueOf(sbbid)));
        }
        // The metadata keys are the entities of the template's type; queryYbnsrTable reads those
        // tables for this sbbid.
        Map<String, String> metadata = new TemplateServiceImpl().getMetadata(templateId);
        return getInitedDynData(YbnsrService.queryYbnsrTable(sbbid, metadata), templateId);
    }

    /** 3.0：明细表中按动态行编号、行号归集的行 */
    private List<DynamicRowModel> getMultiDynRows(Long templateId, Long modelId, Long sbbid) {
        // This list is filled in place by setRowList below and returned as the result.
        List<DynamicRowModel> list = DynamicRowService.getDynRowSetList(templateId);
        // An unregistered model id gives no table, and every setting then ends up with an empty
        // row list.
        DeclareTable table = MultiTableEnum.getDeclareTable(modelId);
        Map<String, TreeMap<Long, Map<String, String>>> rows = new HashMap<>(8);
        if (table != null) {
            // Sorting by index keeps cells in stored order inside each row; rows without dynrowno
            // are excluded by the query.
            DynamicObjectCollection details = QueryServiceHelper.query(table.getDetalTable(), "cellnumber,dynrowno,value",
                    new QFilter[]{new QFilter("entryid", "=", sbbid), QFilter.isNotNull("dynrowno")}, "index");
            for (DynamicObject d : details) {
                String cellKey = d.getString("cellnumber");
                String[] split = cellKey == null ? new String[0] : cellKey.split("#");
                // A key needs at least three parts and a numeric middle part: "A#3#amt" goes to
                // row 3, while "A#x#amt" and "A#3" are skipped.
                if (split.length < 3 || !split[1].matches("\\d+") || d.getString("dynrowno").trim().isEmpty()) {
                    continue;
                }
                // Grouping is by dynrowno, then by row number; the TreeMap orders rows
                // numerically, so row 2 precedes row 10.
                rows.computeIfAbsent(d.getString("dynrowno"), k -> new TreeMap<>())
                        .computeIfAbsent(Long.valueOf(split[1]), k -> new HashMap<>(16)).put(cellKey, d.getString("value"));
            }
        }
        for (DynamicRowModel model : list) {
            TreeMap<Long, Map<String, String>> rowMap = rows.get(model.getDynRowNo());
            // Settings with no matching rows get an empty list rather than null.
            model.setRowList(rowMap == null ? new ArrayList<>(0) : new ArrayList<>(rowMap.values()));
        }
        return list;
    }

    @Override
    public Map<String, Object> getDynRowData(String dynRowListJson) {
        // Null or blank JSON returns an empty map without parsing.
        if (dynRowListJson == null || dynRowListJson.trim().isEmpty()) {
            return new HashMap<>(0);
        }
        return DynamicRowService.getDynRowData(JsonUtil.fromJsonList(dynRowListJson, DynamicRowModel.class));
    }

    @Override
    public String getInitedDynData(Map<String, DynamicObjectCollection> tableData, Long templateId) {
        // Initialisation is delegated to DynamicRowService, and its result is serialised to JSON.
        return JsonUtil.toJson(DynamicRowService.getInitedDynData(tableData, templateId));
    }
}
