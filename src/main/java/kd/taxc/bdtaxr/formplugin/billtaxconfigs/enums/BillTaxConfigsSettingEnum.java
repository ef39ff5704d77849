/*
 * Describes the entry settings of the tax-basis config page. The four setting operations (product,
 * party, element, specific) each name an entry, the source field that must be filled first, and
 * condition text and json fields. The two F7 entries name a field whose group must be chosen
 * first. Callers find an entry by operation key to learn which field to test and which tip to
 * show; getOperateKeylist gives all six keys for membership tests.
 */
package kd.taxc.bdtaxr.formplugin.billtaxconfigs.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Entry settings of the tax-basis config page: operation or F7 field key, entry key, source field that must be filled
 * first, condition text and condition json fields, and the tip shown when the source is empty.
 */
public enum BillTaxConfigsSettingEnum {
    PRODUCT("productsetting", "product_entity", "productsource", "productcondition", "productconditionjson",
            "请先选择业务要素来源！", "BillTaxConfigsSettingEnum_0"),
    PARTY("partysetting", "party_entity", "partysource", "partycondition", "partyconditionjson",
            "请先选择业务要素来源！", "BillTaxConfigsSettingEnum_0"),
    ELEMENT("elementsetting", "element_entity", "elementsource", "elementcondition", "elementconditionjson",
            "请先选择业务要素来源！", "BillTaxConfigsSettingEnum_0"),
    SPECIFIC("specificsetting", "specific_entity", "specificsource", "specificcondition", "specificconditionjson",
            "请先选择业务要素来源！", "BillTaxConfigsSettingEnum_0"),
    /**
     * The two F7 entries carry no condition fields, so getCondition and getConditionjson return
     * null for them, and their source is a group field; party_entity and element_entity are each
     * named by two entries.
     */
    BEFOREF7_PARTY("party", "party_entity", "partygroup", null, null, "请先选择分组！", "BillTaxConfigsSettingEnum_1"),
    BEFOREF7_ELEMENT("process", "element_entity", "processgroup", null, null, "请先选择分组！", "BillTaxConfigsSettingEnum_1");

    private final String operateKey;
    private final String entity;
    private final String source;
    private final String condition;
    private final String conditionjson;
    private final String confirm;
    private final String resId;

    BillTaxConfigsSettingEnum(String operateKey, String entity, String source, String condition, String conditionjson,
            String confirm, String resId) {
        this.operateKey = operateKey;
        this.entity = entity;
        this.source = source;
        this.condition = condition;
        this.conditionjson = conditionjson;
        this.confirm = confirm;
        this.resId = resId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntity() {
        return entity;
    }

    public String getSource() {
        return source;
    }

    public String getCondition() {
        return condition;
    }

    public String getConditionjson() {
        return conditionjson;
    }

    public String getShowConfirm() {
        // The four setting entries share resource id BillTaxConfigsSettingEnum_0 and the two F7
        // entries share _1, so each group shows one tip text.
        return ResManager.loadKDString(confirm, resId, "taxc-bdtaxr");
    }

    public static List<String> getOperateKeylist() {
        List<String> keys = new ArrayList<>();
        for (BillTaxConfigsSettingEnum e : values()) {
            keys.add(e.operateKey);
        }
        return keys;
    }

    public static BillTaxConfigsSettingEnum getEnumByOperateKey(String operateKey) {
        for (BillTaxConfigsSettingEnum e : values()) {
            // Matching ignores case; the six keys differ, so at most one entry matches, and a null
            // or unknown key returns null.
            if (e.operateKey.equalsIgnoreCase(operateKey)) {
                return e;
            }
        }
        return null;
    }
}
