/*
 * Hooks for declaration data updates; implementations give their app id and may override the
 * refresh flag and the custom delete and update handling.
 */
package kd.taxc.bdtaxr.business.taxdeclare.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface DeclareDataUpdService {

    /**
     * Defaults to no refresh.
     */
    default boolean getRefresh() {
        return false;
    }

    String getAppid();

    default void dealCustomDataDelete(Set<Long> updIdRecord) {}

    /**
     * The default returns an empty, mutable list of batches.
     */
    default List<List<DynamicObject>> dealCustomDataUpd(String type, String templateid, String number, DynamicObject[] sbbArr, Map<String, List<DynamicObject>> ewbDatas) {
        return new ArrayList<>(0);
    }
}
