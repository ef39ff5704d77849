/*
 * Builds the string map of business parameters for one declare request. Extension parameters go in
 * first, with null values skipped and the rest turned into strings. The request's business map is
 * laid over them next. The fixed keys orgid, skssqq, skssqz, templatetype, templateid, sbbid and
 * billno are then added only where the key is still absent and the value is non-null, so an entry
 * already in the business map wins over the request's own field.
 */
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * 申报表计算的业务参数（公式 {P[键]}、取数规则用）：请求上已有的业务参数、扩展参数，
 * 以及组织 orgid、所属期 skssqq/skssqz、模板类型 templatetype、模板 templateid、申报表 sbbid、编号 billno。
 */
public class InitParamsService {
    /**
     * Fixed per instance by the factory argument and used as the "templatetype" entry; the request
     * model's own templateType is not read here.
     */
    private final String templateType;

    protected InitParamsService(String templateType) {
        this.templateType = templateType;
    }

    public static InitParamsService getInitParams(String templateType) {
        return new InitParamsService(templateType);
    }

    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> map = new HashMap<>(16);
        if (requestModel.getExtendParams() != null) {
            requestModel.getExtendParams().forEach((k, v) -> {
                if (v != null) {
                    map.put(k, String.valueOf(v));
                }
            });
        }
        // Same-key business entries replace extension values: extension {"x": 1} with business
        // {"x": "2"} gives "2".
        if (requestModel.getBusinessMap() != null) {
            map.putAll(requestModel.getBusinessMap());
        }
        putIfValue(map, "orgid", requestModel.getOrgId());
        putIfValue(map, "skssqq", requestModel.getSkssqq());
        putIfValue(map, "skssqz", requestModel.getSkssqz());
        putIfValue(map, "templatetype", templateType);
        putIfValue(map, "templateid", requestModel.getTemplateId());
        putIfValue(map, "sbbid", requestModel.getId());
        putIfValue(map, "billno", requestModel.getBillNo());
        return map;
    }

    private static void putIfValue(Map<String, String> map, String key, Object value) {
        // The key check also blocks a key the business map holds with a null value, so that null
        // is kept rather than the request field.
        if (value != null && !map.containsKey(key)) {
            map.put(key, String.valueOf(value));
        }
    }
}
