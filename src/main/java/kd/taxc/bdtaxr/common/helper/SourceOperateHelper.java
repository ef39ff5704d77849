/*
 * Moves rows between a source entity and its suffixed twin with one routine that clears the target
 * for the declaration's org and period and then recreates the source rows there. Callers use the
 * public methods in edit order: into the twin on entry, back from it on save, or only clearing it
 * on discard. An id that is not all digits, or that matches no declaration, makes each method
 * return without touching data.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;

/**
 * 申报表的来源数据与其编辑中的暂存副本（实体名加 _tp）：进入编辑时复制来源数据到暂存，保存时以暂存替换来源数据，
 * 放弃（重新计算）时删暂存。数据按申报表的组织（org）与所属期（skssqq、skssqz）对应。
 * 有来源数据的申报表类型：财务报表（FR0001~FR0004、FR0011）的调整数据 tcvvt_main_adjust。
 */
public class SourceOperateHelper {
    private static final List<String> FINANCE_TYPES = Arrays.asList("FR0001", "FR0002", "FR0003", "FR0004", "FR0011");
    private static final String TEMP = "_tp";

    private static List<String> sourceEntities(String templateType) {
        return FINANCE_TYPES.contains(templateType) ? Collections.singletonList("tcvvt_main_adjust") : Collections.emptyList();
    }

    /**
     * Accepts any object whose text is all digits, such as 123 or "123"; "-1" or null give null.
     * Only the first declaration returned is used.
     */
    private static QFilter[] declareFilter(Object sbbid) {
        if (sbbid == null || !String.valueOf(sbbid).matches("\\d+")) {
            return null;
        }
        List<DynamicObject> declares = MultiDeclareDataServiceHelper.queryDeclareMainByIds(
                Collections.singletonList(Long.valueOf(String.valueOf(sbbid)))).getData();
        if (declares.isEmpty()) {
            return null;
        }
        DynamicObject d = declares.get(0);
        return new QFilter[]{new QFilter("org", "=", d.getLong("org.id")), new QFilter("skssqq", "=", d.getDate("skssqq")),
                new QFilter("skssqz", "=", d.getDate("skssqz"))};
    }

    /**
     * Clearing the target first keeps repeated copies from piling up duplicates. Rows are reloaded
     * by id with the full entity type so every property is read, and the id property itself is not
     * copied.
     */
    private static void copy(String from, String to, QFilter[] filter) {
        DeleteServiceHelper.delete(to, filter);
        DynamicObject[] ids = BusinessDataServiceHelper.load(from, "id", filter);
        DynamicObject[] rows = BusinessDataServiceHelper.load(Arrays.stream(ids).map(DynamicObject::getPkValue).toArray(),
                BusinessDataServiceHelper.newDynamicObject(from).getDynamicObjectType());
        DynamicObject[] copies = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            copies[i] = BusinessDataServiceHelper.newDynamicObject(to);
            for (IDataEntityProperty p : rows[i].getDynamicObjectType().getProperties()) {
                if (!"id".equals(p.getName())) {
                    copies[i].set(p.getName(), rows[i].get(p.getName()));
                }
            }
        }
        SaveServiceHelper.save(copies);
    }

    /** 进入编辑：来源数据复制到暂存 */
    public static void saveSourceTemporaryEntity(String templateType, String sbbid) {
        QFilter[] filter = declareFilter(sbbid);
        if (filter != null) {
            sourceEntities(templateType).forEach(e -> copy(e, e + TEMP, filter));
        }
    }

    /** 保存：有暂存时以暂存替换来源数据，再删暂存 */
    public static void saveSourceEntity(String templateType, String sbbid) {
        QFilter[] filter = declareFilter(sbbid);
        if (filter == null) {
            return;
        }
        for (String entity : sourceEntities(templateType)) {
            // Without this check, a save with no prior edit entry would clear the source rows,
            // because copy deletes the target before copying.
            if (BusinessDataServiceHelper.load(entity + TEMP, "id", filter).length > 0) {
                copy(entity + TEMP, entity, filter);
                // Clearing the twin after write-back makes a later saveSourceEntity, with no new
                // edit entry, leave the source rows alone.
                DeleteServiceHelper.delete(entity + TEMP, filter);
            }
        }
    }

    /** 放弃编辑：删暂存 */
    public static void deleteSourceTpEntity(String templateType, Long sbbid) {
        QFilter[] filter = declareFilter(sbbid);
        if (filter != null) {
            sourceEntities(templateType).forEach(e -> DeleteServiceHelper.delete(e + TEMP, filter));
        }
    }
}
