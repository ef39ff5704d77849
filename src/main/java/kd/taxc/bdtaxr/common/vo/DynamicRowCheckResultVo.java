/*
 * Collects dynamic row check errors grouped by key; the result counts as a success only when no
 * group exists.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicRowCheckResultVo {
    /**
     * LinkedHashMap keeps the order groups were added, so getErrorRowItems lists rows in that
     * order.
     */
    private Map<String, List<DynamicRowCheckErrorInfo>> errorInfos = new LinkedHashMap<>();

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }

    /** The rows in error, as "dynamic row group#row index". */
    public List<String> getErrorRowItems() {
        List<String> items = new ArrayList<>();
        for (List<DynamicRowCheckErrorInfo> infos : errorInfos.values()) {
            for (DynamicRowCheckErrorInfo info : infos) {
                // Example: dynrowno "g1#3" with rowIndex "2,5" gives "g1#2" and "g1#5"; a null
                // rowIndex yields "g1#null".
                String group = info.getDynrowno() == null ? "" : info.getDynrowno().split("#")[0];
                for (String index : String.valueOf(info.getRowIndex()).split(",")) {
                    String item = group + "#" + index;
                    // Repeats are dropped, found by a linear scan of the list built so far.
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    public Map<String, List<DynamicRowCheckErrorInfo>> getErrorInfos() { return errorInfos; }
}
