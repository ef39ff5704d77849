/*
 * Reads the bdtaxr_paramconfig table, either every configuration of a type or the value of one
 * type and key pair.
 */
package kd.taxc.bdtaxr.business.paramconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 参数配置表(bdtaxr_paramconfig)：配置类型 configtype、配置键 configkey、配置值 configvalue。
 */
public class ParamConfigBusiness {
    private static final String ENTITY = "bdtaxr_paramconfig";
    private static final String FIELDS = "configtype,configkey,configvalue";

    /** 某配置类型下的全部配置 */
    public static DynamicObject[] queryParamConfigByType(String configType) {
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{new QFilter("configtype", "=", configType)});
    }

    /** 配置值，未配置时为 null */
    public static String getParamConfigByKey(String configType, String configKey) {
        DynamicObject[] configs = BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("configtype", "=", configType), new QFilter("configkey", "=", configKey)});
        // If several records share the type and key, the first one returned is used; the query
        // sets no order.
        return configs.length == 0 ? null : configs[0].getString("configvalue");
    }
}
