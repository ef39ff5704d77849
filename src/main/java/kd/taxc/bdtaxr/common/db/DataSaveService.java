/*
 * Turns flat declaration data keyed "entity#row#field" into rows per entity and saves them in one
 * transaction. Row 1 of the main entity is saved first, and every other entity's rows are then
 * replaced and linked to it through sbbid. The three public entry points differ only in which
 * entity counts as main, which entities are kept and whether a template id is written on the main
 * row; each ends in save. save calls fill, which looks up field types from metadata and passes
 * each text value through convert. If the main entity has no row "1", nothing is written and an
 * empty map is returned.
 */
package kd.taxc.bdtaxr.common.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 申报数据（键 实体#行号#字段）保存到各表：主表（tcvat_nsrxx）第 1 行按 id 更新或新建；附表按 sbbid 关联主表，
 * 先删该申报表的旧行，再按行号（ewblxh）新建。值按字段类型转换（Decimal、Integer、Long、Boolean、Date、Basedata）。
 */
public class DataSaveService {
    /**
     * Main entity for mapToTableFormat, and mapToTableOld's fallback when no key ends in "#1#id".
     */
    private static final String MAIN = "tcvat_nsrxx";

    /** metaMap（实体为键）中的表；extraData 覆盖 data 中同键的值 */
    public static Map<String, DynamicObjectCollection> mapToTable(String mainEntity, Map<String, String> data,
                                                                 Map<String, String> extraData, Map<String, String> metaMap) {
        // putAll runs after the copy, so extraData wins on a shared key: data x=1 with extraData
        // x=2 saves 2.
        Map<String, String> all = new HashMap<>(data);
        all.putAll(extraData);
        return save(mainEntity, all, metaMap, null);
    }

    /** 按模板元数据（实体为键）中的表保存，主表记模板 id */
    public static Map<String, DynamicObjectCollection> mapToTableFormat(Long templateId, Map<String, String> data, Map<String, String> metadata) {
        return save(MAIN, data, metadata, templateId);
    }

    /** 数据中出现的表都保存，主表（第 1 行带 id 的表，申报表或财报）记模板 id */
    public static Map<String, DynamicObjectCollection> mapToTableOld(Long templateId, Map<String, String> data) {
        // Picks the entity of the first "#1#id" key in the map's iteration order; a null entity
        // filter keeps every entity found in data.
        String main = data.keySet().stream().filter(k -> k.endsWith("#1#id")).map(k -> k.split("#")[0]).findFirst().orElse(MAIN);
        return save(main, data, null, templateId);
    }

    /**
     * Returns saved rows per entity; entities filters sub-tables (null keeps all), and templateId
     * is written on the main row only when not null.
     */
    private static Map<String, DynamicObjectCollection> save(String mainEntity, Map<String, String> data, Map<String, String> entities,
                                                            Long templateId) {
        // Linked maps keep entities and rows in first-seen order, which sets the order in which
        // sub-tables are deleted and saved.
        Map<String, Map<String, Map<String, String>>> tables = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : data.entrySet()) {
            String[] key = e.getKey().split("#");
            // Only keys of exactly three parts count: "tcvat_nsrxx#1#xse" gives entity
            // tcvat_nsrxx, row "1", field xse, while "a#b" or "a#1#b#c" are dropped; the main
            // entity passes even when the filter lacks it.
            if (key.length == 3 && (entities == null || entities.containsKey(key[0]) || mainEntity.equals(key[0]))) {
                tables.computeIfAbsent(key[0], k -> new LinkedHashMap<>()).computeIfAbsent(key[1], k -> new HashMap<>()).put(key[2], e.getValue());
            }
        }
        Map<String, DynamicObjectCollection> saved = new HashMap<>();
        // Removing the main entity keeps it out of the sub-table loop; only its row "1" is used
        // and other main rows are discarded.
        Map<String, String> mainRow = tables.containsKey(mainEntity) ? tables.remove(mainEntity).get("1") : null;
        if (mainRow == null) {
            return saved;
        }
        // On any Throwable the handle is marked for rollback before rethrowing, so the main save,
        // the deletes and the inserts stay or go together.
        try (TXHandle h = TX.required()) {
            try {
                String id = mainRow.get("id");
                // An id that is not all digits (null, "", "abc", "-5") means no load and a new
                // object; a load that returns null also falls into the new-object branch.
                DynamicObject main = id == null || !id.matches("\\d+") ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(id), mainEntity);
                if (main == null) {
                    main = BusinessDataServiceHelper.newDynamicObject(mainEntity);
                    // A numeric id that loaded nothing is still set on the new object, so the
                    // record is saved under the caller's id.
                    if (id != null && id.matches("\\d+")) {
                        main.set("id", Long.valueOf(id));
                    }
                }
                fill(main, mainEntity, mainRow);
                if (templateId != null) {
                    main.set("templateid", templateId);
                }
                main = SaveServiceHelper.save(new DynamicObject[]{main})[0];
                saved.put(mainEntity, new DynamicObjectCollection(main.getDynamicObjectType(), null, Collections.singletonList(main)));
                for (Map.Entry<String, Map<String, Map<String, String>>> table : tables.entrySet()) {
                    String entity = table.getKey();
                    // Entities listed in LONG_SBBID_ENTITIES get the main id as a Long, others as
                    // a String (500 or "500"); the same value is used for the delete filter and
                    // the new rows, so the two match.
                    Object sbbid = DeclareConstant.LONG_SBBID_ENTITIES.contains(entity) ? (Object) main.getLong("id") : main.getString("id");
                    // All old rows of this table for the declaration are deleted first, so a row
                    // left out of data is gone afterwards instead of lingering.
                    DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
                    List<DynamicObject> rows = new ArrayList<>();
                    for (Map.Entry<String, Map<String, String>> row : table.getValue().entrySet()) {
                        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                        fill(obj, entity, row.getValue());
                        obj.set("sbbid", sbbid);
                        // The row number from the key is used only when the data gives no ewblxh
                        // for that row: "t#3#amount" without "t#3#ewblxh" gives ewblxh "3".
                        if (obj.getString("ewblxh") == null || obj.getString("ewblxh").isEmpty()) {
                            obj.set("ewblxh", row.getKey());
                        }
                        rows.add(obj);
                    }
                    DynamicObject[] objs = SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
                    saved.put(entity, new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null, Arrays.asList(objs)));
                }
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
        return saved;
    }

    /**
     * The type map is rebuilt from entity metadata on each call; a field missing from metadata has
     * a null type, so convert leaves its trimmed text as is. "id" is skipped so fill cannot
     * overwrite the loaded or preset id.
     */
    private static void fill(DynamicObject obj, String entity, Map<String, String> values) {
        Map<String, String> types = new HashMap<>();
        for (EntityField f : MetadataUtil.getEntityById(entity).getFieldList()) {
            types.put(f.getFieldId(), f.getFieldType());
        }
        values.forEach((field, text) -> {
            if (!"id".equals(field)) {
                obj.set(field, convert(types.get(field), text));
            }
        });
    }

    /**
     * Blank Decimal text gives BigDecimal.ZERO and other blank types give null. Text that matches
     * no branch comes back trimmed: an Integer "1.5" stays the String "1.5".
     */
    static Object convert(String type, String text) {
        // 数值单元格的 -- 与 *（引入校验放行）同空值
        if (text == null || text.trim().isEmpty() || ("Decimal".equals(type) || "Integer".equals(type)) && text.trim().matches("--|\\*")) {
            return "Decimal".equals(type) ? BigDecimal.ZERO : null;
        }
        String v = text.trim();
        if ("Decimal".equals(type)) {
            // Commas are stripped, so " 1,234.50 " becomes 1234.50; non-numeric text such as "x"
            // throws NumberFormatException, which makes save roll back.
            return new BigDecimal(v.replace(",", ""));
        } else if (("Integer".equals(type) || "Long".equals(type) || "Basedata".equals(type)) && v.matches("-?\\d+")) {
            // Integer.valueOf throws on values past the int range, such as "3000000000"; Long and
            // Basedata ids come back as Long.
            return "Integer".equals(type) ? (Object) Integer.valueOf(v) : Long.valueOf(v);
        } else if ("Boolean".equals(type)) {
            // Only "1" or "true" in any case is true; every other text, "yes" included, is false.
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        } else if ("Date".equals(type)) {
            return DateUtils.stringToDate(v);
        }
        return v;
    }
}
