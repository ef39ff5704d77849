/*
 * Stores default text, resource id and system type. Each loadKDString call asks ResManager for the
 * text in the current language, so nothing is cached.
 */
package kd.taxc.bdtaxr.common.i18n;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言枚举桥：保存默认文本、资源id与系统类型，取值时按当前语言加载。
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String getDescription() {
        // The value returned is the localized text from loadKDString, not the stored default
        // description.
        return loadKDString();
    }
}
