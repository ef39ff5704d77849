/*
 * Expands tax organizations into their related organizations through a map keyed by the tax-org id
 * as text. A tax org with no entry, or an empty one, stands for itself.
 */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** 取数引擎的组织过滤：数据源（entryName，组织字段 entityKey.orgFieldName）按税务组织关联的组织（tctb_org_relation）取数 */
public class EngineCalcFilterService {

    /** 税务组织换成其关联组织（无关联的保留自身），去重 */
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> orgRelationMap, List<Long> orgList, String entryName,
                                                  String entityKey, String orgFieldName) {
        List<Long> result = new ArrayList<>();
        for (Long taxOrg : orgList) {
            // Keys are strings, so tax org 100 is looked up under "100".
            List<Long> related = orgRelationMap.get(String.valueOf(taxOrg));
            for (Long org : related == null || related.isEmpty() ? Collections.singletonList(taxOrg) : related) {
                // Keeps first-seen order and drops repeats; for example, [1,2] with 1->[5,6] and
                // 2->[6] gives [5,6].
                if (!result.contains(org)) {
                    result.add(org);
                }
            }
        }
        return result;
    }
}
