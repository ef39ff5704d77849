/*
 * Lets a template type's own class add linked cell changes after cells of a 2.0 declaration are
 * edited. HANDLERS maps template types to class names, and a new handler instance is created for
 * each call. Any missing case returns an empty map.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * 申报表(2.0)单元格修改后按模板类型追加联动变更的数据。各模板类型的处理类由所属应用提供(按类名登记在 HANDLERS)，
 * 本模块未登记，无处理类的模板类型不追加数据。
 */
public class BizChangeDataHandler {
    /**
     * Template type to fully qualified handler class name.
     */
    private static final Map<String, String> HANDLERS = new HashMap<>(4);

    /** 一个模板类型的联动处理：由已变更的单元格(键 -> 值)得出需追加变更的单元格 */
    public interface Handler {
        Map<String, String> handle(Map<String, String> changedData);
    }

    public static Map<String, String> handle(String templateType, Map<String, String> changedData) {
        String className = templateType == null ? null : HANDLERS.get(templateType);
        // An unknown template type or null data gives a new empty map rather than null.
        if (className == null || changedData == null) {
            return new HashMap<>(0);
        }
        // A fresh instance is created on every call, so a handler keeps no state between calls.
        Handler handler = TypesContainer.createInstance(className);
        Map<String, String> result = handler.handle(changedData);
        // A null result from the handler is turned into an empty map, so callers never get null.
        return result == null ? new HashMap<>(0) : result;
    }
}
