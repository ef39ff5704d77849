/*
 * Holds the field mapping used to move model 2.0 declaration headers into the model 3.0 main
 * table. It covers property names, the database column names derived from them, defaults for empty
 * values, and the template types that stay as 2.0 drafts. The static block builds the column map
 * from the property map, so the property map must be filled first.
 */
package kd.taxc.bdtaxr.common.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.constant.TemplateTypeEnum;

/**
 * 申报模型 2.0（tcvat_nsrxx）升级到 3.0（tpo_declare_main_tsc）的常量。
 */
public class UpdConstant {

    /** 2.0 中作为底稿保存、不升级为申报表的模板类型 */
    public static final List<String> model2DraftTemplateTypes = Collections.unmodifiableList(Arrays.asList("VAT_RTA",
            "CITRTA", "jzjt_tssqb", "jzjt_tsjsdg", "ncpdg", "ncpdg_import", "sdsjt_bd", "sdsjt_jt", "jtysbbd_bd",
            "jtysbbd_jt", "gljydg", "Overseas_CIT_RTA", "Overseas_VAT_RTA", "USA_CIT_RTA"));

    /** 两模型同名的主表字段 */
    private static final String[] SAME_FIELDS = {"billno", "billstatus", "skssqq", "skssqz", "taxlimit", "declarestatus",
            "datatype", "sbrq", "bqybtse", "templateid", "declaremethod", "paystatus", "paydate", "paytype", "archivestatus",
            "deferpayapply", "sjje", "qjje", "createtime", "modifytime", "auditdate"};

    /** 2.0 字段 -> 3.0 字段 */
    public static final Map<String, String> NSRXX_FIELD_MAP = new LinkedHashMap<>();
    /** 2.0 字段 -> 3.0 表 t_tpo_declare_main_tsc 的列 */
    public static final Map<String, String> NSRXX_DB_FIELD_MAP = new LinkedHashMap<>();
    /** 2.0 字段为空时写入 3.0 表的默认值 */
    public static final Map<String, Object> NSRXX_DB_FIELD_DEFAULT_MAP = new HashMap<>();

    static {
        NSRXX_FIELD_MAP.put("id", "id");
        NSRXX_FIELD_MAP.put("org", "org");
        // The 2.0 type field becomes templatetype in 3.0. The other keys put here, and all
        // SAME_FIELDS, keep their names.
        NSRXX_FIELD_MAP.put("type", "templatetype");
        NSRXX_FIELD_MAP.put("taxauthority", "taxauthority");
        NSRXX_FIELD_MAP.put("creator", "creator");
        NSRXX_FIELD_MAP.put("modifier", "modifier");
        NSRXX_FIELD_MAP.put("auditor", "auditor");
        for (String f : SAME_FIELDS) {
            NSRXX_FIELD_MAP.put(f, f);
        }
        // Each column is "f" plus the 3.0 name, with "id" appended for reference fields. So type
        // gives ftemplatetypeid, org gives forgid, and billno gives fbillno. Insertion order
        // follows NSRXX_FIELD_MAP.
        for (Map.Entry<String, String> e : NSRXX_FIELD_MAP.entrySet()) {
            String col = "f" + e.getValue();
            if ("org".equals(e.getKey()) || "type".equals(e.getKey()) || "taxauthority".equals(e.getKey())
                    || "creator".equals(e.getKey()) || "modifier".equals(e.getKey()) || "auditor".equals(e.getKey())) {
                col += "id";
            }
            NSRXX_DB_FIELD_MAP.put(e.getKey(), col);
        }
        // Amount fields default to zero, reference ids to 0, and the listed text fields to "" or
        // "0".
        for (String f : new String[]{"bqybtse", "sjje", "qjje"}) {
            NSRXX_DB_FIELD_DEFAULT_MAP.put(f, BigDecimal.ZERO);
        }
        for (String f : new String[]{"org", "taxauthority", "creator", "modifier", "auditor"}) {
            NSRXX_DB_FIELD_DEFAULT_MAP.put(f, 0L);
        }
        NSRXX_DB_FIELD_DEFAULT_MAP.put("templateid", "");
        NSRXX_DB_FIELD_DEFAULT_MAP.put("deferpayapply", "0");
        NSRXX_DB_FIELD_DEFAULT_MAP.put("archivestatus", "");
    }

    /** 应用的申报模板类型（不含 2.0 底稿类型） */
    public static List<String> getTemplateTypeByApp(String appid) {
        // Collects the templates of every enum entry with this appid, in enum order, dropping
        // draft types. An unknown appid gives an empty list.
        List<String> types = new ArrayList<>();
        for (TemplateTypeEnum e : TemplateTypeEnum.values()) {
            if (e.getAppid().equals(appid)) {
                for (String t : e.getTemplates()) {
                    if (!model2DraftTemplateTypes.contains(t)) {
                        types.add(t);
                    }
                }
            }
        }
        return types;
    }
}
