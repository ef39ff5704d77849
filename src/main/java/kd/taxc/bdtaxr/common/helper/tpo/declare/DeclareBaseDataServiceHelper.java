/*
 * Reports, for each given basedata id, whether it appears in any Basedata-type cell of every
 * model's declare detail table. All ids start as false. Then every such cell value is split on ","
 * or "、", and each numeric part that is one of the ids is marked true.
 */
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/** 基础资料是否被申报表、底稿（各模型明细表中基础资料类型 Basedata 的单元格值）引用 */
public class DeclareBaseDataServiceHelper {
    public static TaxResult<Map<Long, Boolean>> checkSingleReference(String entityKey, List<Long> ids) {
        // Duplicate ids collapse into one key, so the map may hold fewer entries than ids.
        Map<Long, Boolean> referenced = new HashMap<>(ids.size() * 2);
        for (Long id : ids) {
            referenced.put(id, Boolean.FALSE);
        }
        for (MultiTableEnum table : MultiTableEnum.values()) {
            for (DynamicObject cell : QueryServiceHelper.query(table.getDeclareDetailTabled(), "value",
                    new QFilter[]{new QFilter("valuetype", "=", "Basedata")})) {
                String value = cell.getString("value");
                // A null value gives no parts. For example "12,34、x" splits into "12", "34" and
                // "x".
                for (String v : value == null ? new String[0] : value.split("[,、]")) {
                    // The digit check skips parts such as "x" before Long.valueOf. Numbers not
                    // among the requested ids are ignored.
                    if (v.trim().matches("\\d+") && referenced.containsKey(Long.valueOf(v.trim()))) {
                        referenced.put(Long.valueOf(v.trim()), Boolean.TRUE);
                    }
                }
            }
        }
        return TaxResult.success(referenced);
    }
}
