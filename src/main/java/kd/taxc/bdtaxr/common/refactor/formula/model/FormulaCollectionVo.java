/*
 * Holds a template's formulas in one of two shapes: six keyed maps set by the map constructors, or
 * the stored check, calculation and cell formulas set by the three-argument constructor. The shape
 * a constructor does not set is left null. clone copies every container so entries can be added or
 * removed on either object independently, while the FormulaVo objects themselves stay shared.
 */
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormulaCollectionVo implements Cloneable {
    private Map<String, FormulaVo> formulas;
    private Map<String, String> cformulas;
    private Map<String, String> rformulas;
    private Map<String, String> mformulas;
    private Map<String, String> cpformulas;
    private Map<String, Map<String, String>> qformulas;
    private Map<String, FormulaVo> celltypeFormulas;
    private List<FormulaVo> dbCheckFormulas;
    private Map<String, FormulaVo> dbCalFormulas;
    private List<FormulaVo> dbCellFormulas;

    /** An empty collection (a template without rules). */
    public FormulaCollectionVo() {
        // All six maps start empty and mutable, while the cell-type map and the stored formulas
        // stay null.
        this(new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    public FormulaCollectionVo(Map<String, FormulaVo> formulas, Map<String, String> cformulas, Map<String, String> rformulas,
            Map<String, String> mformulas, Map<String, String> cpformulas, Map<String, Map<String, String>> qformulas) {
        this.formulas = formulas;
        this.cformulas = cformulas;
        this.rformulas = rformulas;
        this.mformulas = mformulas;
        this.cpformulas = cpformulas;
        this.qformulas = qformulas;
    }

    /**
     * Leaves the six keyed maps and the cell-type map null, so their getters return null for an
     * object built this way.
     */
    public FormulaCollectionVo(List<FormulaVo> dbCheckFormulas, Map<String, FormulaVo> dbCalFormulas, List<FormulaVo> dbCellFormulas) {
        this.dbCheckFormulas = dbCheckFormulas;
        this.dbCalFormulas = dbCalFormulas;
        this.dbCellFormulas = dbCellFormulas;
    }

    /** Copy whose maps and lists can be changed without touching this one. */
    @Override
    public FormulaCollectionVo clone() {
        // qformulas is copied two levels deep and every other container one level, so the values
        // inside are shared.
        FormulaCollectionVo c = new FormulaCollectionVo(copy(formulas), copy(cformulas), copy(rformulas), copy(mformulas),
                copy(cpformulas), copyNested(qformulas));
        c.celltypeFormulas = copy(celltypeFormulas);
        // A null list stays null in the copy instead of becoming empty.
        c.dbCheckFormulas = dbCheckFormulas == null ? null : new ArrayList<>(dbCheckFormulas);
        c.dbCalFormulas = copy(dbCalFormulas);
        c.dbCellFormulas = dbCellFormulas == null ? null : new ArrayList<>(dbCellFormulas);
        return c;
    }

    /**
     * Returns null for null, so an unset field stays unset in the clone.
     */
    private static <V> Map<String, V> copy(Map<String, V> map) {
        return map == null ? null : new HashMap<>(map);
    }

    /**
     * For example, {A:{x:1}} gets a new outer map and a new inner map, so putting into the clone's
     * A leaves the original's A unchanged.
     */
    private static Map<String, Map<String, String>> copyNested(Map<String, Map<String, String>> map) {
        if (map == null) {
            return null;
        }
        Map<String, Map<String, String>> c = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> e : map.entrySet()) {
            c.put(e.getKey(), copy(e.getValue()));
        }
        return c;
    }

    public Map<String, FormulaVo> getFormulas() { return formulas; }
    public void setFormulas(Map<String, FormulaVo> formulas) { this.formulas = formulas; }
    public Map<String, String> getCformulas() { return cformulas; }
    public void setCformulas(Map<String, String> cformulas) { this.cformulas = cformulas; }
    public Map<String, String> getRformulas() { return rformulas; }
    public void setRformulas(Map<String, String> rformulas) { this.rformulas = rformulas; }
    public Map<String, String> getMformulas() { return mformulas; }
    public void setMformulas(Map<String, String> mformulas) { this.mformulas = mformulas; }
    public Map<String, Map<String, String>> getQformulas() { return qformulas; }
    public void setQformulas(Map<String, Map<String, String>> qformulas) { this.qformulas = qformulas; }
    public Map<String, FormulaVo> getCelltypeFormulas() { return celltypeFormulas; }
    public void setCelltypeFormulas(Map<String, FormulaVo> celltypeFormulas) { this.celltypeFormulas = celltypeFormulas; }
    public List<FormulaVo> getDbCheckFormulas() { return dbCheckFormulas; }
    public void setDbCheckFormulas(List<FormulaVo> dbCheckFormulas) { this.dbCheckFormulas = dbCheckFormulas; }
    public Map<String, FormulaVo> getDbCalFormulas() { return dbCalFormulas; }
    public void setDbCalFormulas(Map<String, FormulaVo> dbCalFormulas) { this.dbCalFormulas = dbCalFormulas; }
}
