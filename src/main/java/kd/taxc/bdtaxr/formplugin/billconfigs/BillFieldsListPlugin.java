/*
 * Keeps the stored field list of a bill entity in step with its metadata. getEntityAllFields walks
 * the entity's properties, folding entry fields in under the entry's code. For base data fields it
 * descends into the referenced entity until totalLevel is reached. isUpdateFields compares the
 * stored codes with that walk. updateFieldProperty writes a walked list back, updating rows
 * matched by code, adding new ones and deleting rows no longer present.
 */
package kd.taxc.bdtaxr.formplugin.billconfigs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 单据字段列表（bdtaxr_bill_fields）：按单据元数据生成、刷新可选字段（基础资料字段展开到 totalLevel 层） */
public class BillFieldsListPlugin extends AbstractListPlugin {
    /**
     * Entity with one row per bill field, holding bill number, code, name, referenced entity and
     * level.
     */
    private static final String ENTITY = "bdtaxr_bill_fields";

    /** 已存字段与单据当前元数据的字段不一致时需要刷新 */
    public boolean isUpdateFields(String billNumber, int totalLevel) {
        // Only codes are compared, as sets; a changed name or level alone does not report a
        // refresh.
        Set<String> stored = QueryServiceHelper.query(ENTITY, "number", new QFilter[]{new QFilter("billnumber", "=", billNumber)})
                .stream().map(d -> d.getString("number")).collect(Collectors.toSet());
        // The walk starts at level 1, so with totalLevel 1 base data fields are listed but not
        // expanded.
        return !stored.equals(getEntityAllFields(billNumber, totalLevel, 1, null).stream()
                .map(BillFieldBean::getNumber).collect(Collectors.toSet()));
    }

    public List<BillFieldBean> getEntityAllFields(String entityNumber, int totalLevel, int level, BillFieldBean parent) {
        List<BillFieldBean> fields = new ArrayList<>();
        addFields(EntityMetadataCache.getDataEntityType(entityNumber), totalLevel, level, parent, fields);
        return fields;
    }

    private void addFields(DynamicObjectType type, int totalLevel, int level, BillFieldBean parent, List<BillFieldBean> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            // Properties named id are skipped at every depth.
            if ("id".equals(p.getName())) {
                continue;
            }
            // Example: base data field org at level 1 with totalLevel 2 adds org, then org.number
            // and org.name from the referenced entity at level 2.
            String number = parent == null ? p.getName() : parent.getNumber() + "." + p.getName();
            String name = parent == null ? p.getDisplayName().toString() : parent.getName() + "." + p.getDisplayName();
            if (p instanceof EntryProp) {
                // The entry acts as a parent for naming only: it is not added itself, and its
                // fields stay at the entry's level.
                addFields(((EntryProp) p).getDynamicCollectionItemPropertyType(), totalLevel, level,
                        new BillFieldBean(number, name, null, level), fields);
                continue;
            }
            // Only base data properties carry a referenced entity; all others get null.
            String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
            BillFieldBean bean = new BillFieldBean(number, name, ref, level);
            fields.add(bean);
            // Recursion stops at totalLevel, which also ends cycles between entities that
            // reference each other.
            if (ref != null && level < totalLevel) {
                fields.addAll(getEntityAllFields(ref, totalLevel, level + 1, bean));
            }
        }
    }

    /** 按编码增改已存字段（保留原 id），删除元数据中已没有的字段 */
    public void updateFieldProperty(String billNumber, List<BillFieldBean> fields) {
        QFilter billFilter = new QFilter("billnumber", "=", billNumber);
        Map<String, DynamicObject> stored = new HashMap<>();
        for (DynamicObject d : BusinessDataServiceHelper.load(ENTITY, "billnumber,number,name,refentitykey,level",
                new QFilter[]{billFilter})) {
            stored.put(d.getString("number"), d);
        }
        List<DynamicObject> saves = new ArrayList<>();
        for (BillFieldBean f : fields) {
            // Removing each match from the map leaves only rows whose codes are no longer listed,
            // which are deleted below; a code listed twice gets a new row the second time.
            DynamicObject d = stored.remove(f.getNumber());
            if (d == null) {
                d = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                d.set("billnumber", billNumber);
                d.set("number", f.getNumber());
            }
            d.set("name", f.getName());
            d.set("refentitykey", f.getRefEntityKey());
            d.set("level", f.getLevel());
            saves.add(d);
        }
        // Saves before deleting; with an empty field list an empty array is saved and every stored
        // row of the bill is deleted.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        if (!stored.isEmpty()) {
            // The delete filter combines the bill filter with the leftover codes, so only this
            // bill's rows are removed.
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{billFilter.and(new QFilter("number", "in", stored.keySet()))});
        }
    }
}
