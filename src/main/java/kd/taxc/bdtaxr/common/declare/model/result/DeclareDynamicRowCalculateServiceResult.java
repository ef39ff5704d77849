/*
 * Holds a dynamic-row calculation outcome: rows to add per key as lists of string maps, row
 * indexes to delete per key, and changed cell values. All three maps start empty and have no
 * setters, so callers fill the maps the getters return.
 */
package kd.taxc.bdtaxr.common.declare.model.result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeclareDynamicRowCalculateServiceResult {
    private Map<String, List<Map<String, String>>> dynRowForAdd = new HashMap<>();
    private Map<String, List<Integer>> dynRowCellListForDel = new HashMap<>();
    private Map<String, String> changeCells = new HashMap<>();

    public Map<String, List<Map<String, String>>> getDynRowForAdd() { return dynRowForAdd; }
    public Map<String, List<Integer>> getDynRowCellListForDel() { return dynRowCellListForDel; }
    public Map<String, String> getChangeCells() { return changeCells; }
}
