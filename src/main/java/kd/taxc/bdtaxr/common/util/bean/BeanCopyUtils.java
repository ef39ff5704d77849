/*
 * Copies every property of one dynamic object onto another by property name, recursing into entry
 * collections so nested rows are rebuilt, not shared.
 */
package kd.taxc.bdtaxr.common.util.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** DynamicObject 属性复制（含分录，分录行逐行新建后复制） */
public class BeanCopyUtils {
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // Existing target rows are cleared first, so the target ends with exactly the
                // source's rows, each created by addNew and filled recursively.
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyDynamicObject(row, targetRows.addNew());
                }
            } else {
                // Any value that is not a collection, including a referenced dynamic object, is
                // assigned as is.
                target.set(name, value);
            }
        }
    }
}
