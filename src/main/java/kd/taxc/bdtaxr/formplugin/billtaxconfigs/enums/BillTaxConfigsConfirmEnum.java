/*
 * Maps each header field whose change must be confirmed to a page-cache flag key and a localized
 * question. Callers look an entry up by field key, or take all field keys as a list to test
 * whether a changed field needs confirming.
 */
package kd.taxc.bdtaxr.formplugin.billtaxconfigs.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/** Header fields whose change asks the user first: field key, page-cache flag key, question. */
public enum BillTaxConfigsConfirmEnum {
    COUNTRY("country", "countrychange", "修改国家或地区将清空已配置的分录数据，是否继续？", "BillTaxConfigsConfirmEnum_0"),
    CALLBILL("callbill", "callbillchange", "修改调用单据将清空已配置的调用条件，是否继续？", "BillTaxConfigsConfirmEnum_1");

    private final String key;
    private final String change;
    private final String confirm;
    private final String resId;

    BillTaxConfigsConfirmEnum(String key, String change, String confirm, String resId) {
        this.key = key;
        this.change = change;
        this.confirm = confirm;
        this.resId = resId;
    }

    public String getKey() {
        return key;
    }

    public String getChange() {
        return change;
    }

    public String getShowConfirm() {
        // The question is loaded from the taxc-bdtaxr resources under resId, with the Chinese
        // literal passed as the default text.
        return ResManager.loadKDString(confirm, resId, "taxc-bdtaxr");
    }

    public static List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        for (BillTaxConfigsConfirmEnum e : values()) {
            keys.add(e.key);
        }
        return keys;
    }

    public static BillTaxConfigsConfirmEnum getEnumByKey(String key) {
        for (BillTaxConfigsConfirmEnum e : values()) {
            // Matching ignores case, so "Country" finds COUNTRY; a null or unknown key matches
            // nothing and returns null, so callers must check the result.
            if (e.key.equalsIgnoreCase(key)) {
                return e;
            }
        }
        return null;
    }
}
