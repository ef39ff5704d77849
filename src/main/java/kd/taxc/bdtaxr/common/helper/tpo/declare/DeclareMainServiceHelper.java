/*
 * Loads whole declare-main records from the 2.0 table or a model's 3.0 main table, and fires the
 * declare-main change business event. queryDeclareMainByIds chooses the table from modelId. load
 * first resolves primary keys with a query and then loads full objects. fire skips empty or
 * operation-less requests and publishes one JSON list holding ids, operation code and version
 * text.
 */
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.bec.BizEventServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;

/**
 * 申报主表：2.0（tcvat_nsrxx）与 3.0（模型主表，如 tpo_declare_main_tsc；sourcebillid 非空的是 2.0 同步来的副本）。
 * 主表变更发业务事件 bdtaxr_declaremain_change，事件源为 [{"ids":[...],"operate":操作,"version":"2.0"/"3.0"}]。
 */
public class DeclareMainServiceHelper {
    public static final String MODEL2_MAIN = "tcvat_nsrxx";
    public static final String CHANGE_EVENT = "bdtaxr_declaremain_change";

    /** modelId 为空查 2.0 主表，否则查该模型主表中 3.0 自己的申报表 */
    public static TaxResult<List<DynamicObject>> queryDeclareMainByIds(Long modelId, List<Long> ids) {
        // A null modelId loads from the 2.0 table by id alone, with no sourcebillid filter.
        if (modelId == null) {
            return TaxResult.success(load(MODEL2_MAIN, new QFilter("id", "in", ids)));
        }
        DeclareTable table = MultiTableEnum.getDeclareTable(modelId);
        // An unknown model returns a fail result without querying.
        if (table == null) {
            return TaxResult.fail("unknown model " + modelId);
        }
        return TaxResult.success(load(table.getMainTable(), new QFilter("id", "in", ids).and(model3Only())));
    }

    /** 3.0 自己的申报表（不是 2.0 同步的副本） */
    public static QFilter model3Only() {
        // Rows with a null or zero sourcebillid both count as 3.0's own records.
        return new QFilter("sourcebillid", "is null", null).or("sourcebillid", "=", 0L);
    }

    /** 整单加载（调用方读写主表各字段后保存） */
    public static List<DynamicObject> load(String entity, QFilter filter) {
        // Keys are fetched first, then the objects are loaded by the entity's metadata type, so
        // the full record is read rather than selected columns. The result is copied into an
        // ArrayList so callers can change it.
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{filter}, null, -1).toArray();
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity))));
    }

    public static void fireModel2DeclareMainChangeEvent(DynamicObject[] declares, DeclareOperationEnum operate) {
        fire(declares, operate, ModelVersionEnum.MODEL2);
    }

    public static void fireModel3DeclareMainChangeEvent(DynamicObject[] declares, DeclareOperationEnum operate) {
        fire(declares, operate, ModelVersionEnum.MODEL3);
    }

    private static void fire(DynamicObject[] declares, DeclareOperationEnum operate, ModelVersionEnum version) {
        // A null array fires nothing.
        if (declares != null) {
            fire(Arrays.stream(declares).map(DynamicObject::getPkValue).collect(Collectors.toList()), operate, version);
        }
    }

    public static void fire(List<Object> ids, DeclareOperationEnum operate, ModelVersionEnum version) {
        // ids must be non-null. An empty list or a null operate returns without firing any event.
        if (ids.isEmpty() || operate == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("ids", ids);
        params.put("operate", operate.getOperation());
        params.put("version", version.getVersion());
        // The map is wrapped in a one-element list, so the event source is serialized as a JSON
        // array.
        BizEventServiceHelper.fire(CHANGE_EVENT, SerializationUtils.toJsonString(Collections.singletonList(params)));
    }
}
