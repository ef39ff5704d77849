/*
 * Answers declaration queries across the 2.0 main table and the TSCOO1 model's 3.0 main table.
 * queryDeclareMainByIds loads the 3.0 rows first, then adds 2.0 rows whose id was not found. The
 * version lookups query 2.0 and then 3.0, so a later put overrides an earlier one. The sync method
 * only fires a 2.0 change event through DeclareMainServiceHelper.fire.
 */
package kd.taxc.bdtaxr.common.helper.tpo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;

/** 2.0/3.0 申报表的统一查询：3.0 自己的申报表在申报表模型主表，其余在 2.0 主表（tcvat_nsrxx） */
public class MultiDeclareDataServiceHelper {
    /**
     * Only the TSCOO1 model's main table is searched by this class.
     */
    private static final String MODEL3_MAIN = MultiTableEnum.TSCOO1.getDeclareMainTable();

    public static TaxResult<List<DynamicObject>> queryDeclareMainByIds(List<Long> ids) {
        // The 3.0 load filters on id alone, so it returns every matching row whatever its
        // sourcebillid.
        List<DynamicObject> list = DeclareMainServiceHelper.load(MODEL3_MAIN, new QFilter("id", "in", ids));
        // Keys are compared as text, so primary keys of different numeric types still match.
        List<Object> found = list.stream().map(DynamicObject::getPkValue).map(String::valueOf).collect(Collectors.toList());
        // A 2.0 row is added only when no 3.0 row had its id. For ids [1,2], with 3.0 holding 1
        // and 2.0 holding 1 and 2, the result is 3.0 row 1 plus 2.0 row 2.
        DeclareMainServiceHelper.load(DeclareMainServiceHelper.MODEL2_MAIN, new QFilter("id", "in", ids)).stream()
                .filter(d -> !found.contains(String.valueOf(d.getPkValue()))).forEach(list::add);
        return TaxResult.success(list);
    }

    /** 申报表 id -> 版本；查不到的不在结果中 */
    public static TaxResult<Map<Long, ModelVersionEnum>> queryModelVersionByIds(List<Long> ids) {
        Map<Long, ModelVersionEnum> map = new HashMap<>();
        for (DynamicObject d : QueryServiceHelper.query(DeclareMainServiceHelper.MODEL2_MAIN, "id", new QFilter[]{new QFilter("id", "in", ids)})) {
            map.put(d.getLong("id"), ModelVersionEnum.MODEL2);
        }
        // This runs after the 2.0 loop, so an id present in both tables maps to MODEL3. model3Only
        // excludes rows with a sourcebillid.
        for (DynamicObject d : QueryServiceHelper.query(MODEL3_MAIN, "id", new QFilter[]{new QFilter("id", "in", ids),
                DeclareMainServiceHelper.model3Only()})) {
            map.put(d.getLong("id"), ModelVersionEnum.MODEL3);
        }
        return TaxResult.success(map);
    }

    /** 申报表类型 -> 版本：有 3.0 模板（tpo_template）为 3.0，有 2.0 模板（bdtaxr_template_main）为 2.0 */
    public static TaxResult<Map<String, ModelVersionEnum>> queryModelVersionByTypes(List<String> types) {
        Map<String, ModelVersionEnum> map = new HashMap<>();
        // A type with no template in either table is absent from the map.
        for (DynamicObject d : QueryServiceHelper.query("bdtaxr_template_main", "type.number as type", new QFilter[]{new QFilter("type.number", "in", types)})) {
            map.put(d.getString("type"), ModelVersionEnum.MODEL2);
        }
        // This query comes second, so a type that has both templates maps to MODEL3.
        for (DynamicObject d : QueryServiceHelper.query("tpo_template", "type.number as type", new QFilter[]{new QFilter("type.number", "in", types)})) {
            map.put(d.getString("type"), ModelVersionEnum.MODEL3);
        }
        return TaxResult.success(map);
    }

    /** 2.0 申报表变更同步到 3.0 主表：发 2.0 主表变更事件（由 DeclareMainChangeEventService 删除或更新 3.0 副本） */
    public static void syncModel2DataToModel3(List<Long> model2Ids, DeclareOperationEnum operate) {
        // The ids are copied because fire takes a List<Object>. An empty list or a null operate
        // sends no event.
        DeclareMainServiceHelper.fire(new ArrayList<>(model2Ids), operate, ModelVersionEnum.MODEL2);
    }
}
