/*
 * Builds custom parameters for opening a declaration record. One method serializes a read-only
 * request model into the given map; the other returns a fresh map of template parameters.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/** 打开 2.0 申报表（tcvat_nsrxx 或其列表行）的界面参数 */
public class DeclareCustomParamsHelper {

    /** 已申报：查看界面按 declareRequestData（只读请求，申报模型）加载 */
    public static void setDeclareRequestData(DynamicObject object, Map<String, Object> customParams) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(object.getLong("id"));
        requestModel.setBillNo(object.getString("billno"));
        // The record must carry its org reference, because the id is read from it directly.
        requestModel.setOrgId(object.getDynamicObject("org").getLong("id"));
        // A templatetype already present in customParams takes precedence over the record's own
        // type.
        Object type = customParams.get("templatetype");
        requestModel.setTemplateType(type != null ? String.valueOf(type) : object.getString("type"));
        requestModel.setSkssqq(DateUtils.format(object.getDate("skssqq")));
        requestModel.setSkssqz(DateUtils.format(object.getDate("skssqz")));
        // The model id is always that of the TSCOO1 model, whatever the record's type.
        requestModel.setModelId(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel()));
        requestModel.setOperation("read");
        requestModel.setRefresh(Boolean.FALSE);
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
    }

    /** 未申报：申报界面按模板、纳税人类型打开 */
    public static Map<String, Object> buildCustomParams(DynamicObject object) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("templatetype", object.getString("type"));
        // The type field feeds both templatetype and taxPayerType. templateid is added only when
        // it is not blank.
        params.put("taxPayerType", object.getString("type"));
        String templateId = object.getString("templateid");
        if (StringUtil.isNotBlank(templateId)) {
            params.put("templateid", templateId);
        }
        return params;
    }
}
