/*
 * Merges incoming declaration values over the current ones, fills the row-1 header's identity
 * fields from the request, and persists the result through DataSaveService. The template-aware
 * mapping is used whenever a template id was given.
 */
package kd.taxc.bdtaxr.common.declare.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/** 2.0 申报数据（键 表#行号#字段）按模板元数据中的表保存：主表 tcvat_nsrxx 按申报表 id 更新或新建，附表按 sbbid 重建 */
public class QueryOrSaveDeclareHandler {
    private static final String MAIN = "tcvat_nsrxx";
    private final Long templateId;

    public QueryOrSaveDeclareHandler(Long templateId) {
        this.templateId = templateId;
    }

    /** 当前数据 oldData 以要保存的 newData 覆盖后保存，申报表 id 回写到请求；返回保存的数据 */
    public Map<String, String> save(DeclareRequestModel requestModel, Map<String, String> newData, Map<String, String> oldData,
                                    Map<String, String> metaDataMap) {
        // The copy leaves the caller's oldData unmodified, and newData wins on any shared key.
        Map<String, String> data = new HashMap<>(oldData == null ? new HashMap<>() : oldData);
        data.putAll(newData);
        String prefix = MAIN + "#1#";
        // A request id always replaces the header id. The fields below fill only keys that are
        // missing or mapped to null, and only from non-null request values.
        if (requestModel.getId() != null) {
            data.put(prefix + "id", String.valueOf(requestModel.getId()));
        }
        putIfAbsent(data, prefix + "billno", requestModel.getBillNo());
        putIfAbsent(data, prefix + "org", requestModel.getOrgId());
        putIfAbsent(data, prefix + "type", requestModel.getTemplateType());
        putIfAbsent(data, prefix + "skssqq", requestModel.getSkssqq());
        putIfAbsent(data, prefix + "skssqz", requestModel.getSkssqz());
        Map<String, DynamicObjectCollection> saved = templateId == null
                ? DataSaveService.mapToTable(MAIN, data, new HashMap<>(), metaDataMap)
                : DataSaveService.mapToTableFormat(templateId, data, metaDataMap);
        DynamicObjectCollection main = saved.get(MAIN);
        // The id is read back from the first saved header row, so an id assigned while saving
        // reaches both the request and the returned map.
        if (main != null && !main.isEmpty()) {
            requestModel.setId(main.get(0).getLong("id"));
            data.put(prefix + "id", String.valueOf(requestModel.getId()));
        }
        return data;
    }

    private static void putIfAbsent(Map<String, String> data, String key, Object value) {
        if (value != null && data.get(key) == null) {
            data.put(key, String.valueOf(value));
        }
    }
}
