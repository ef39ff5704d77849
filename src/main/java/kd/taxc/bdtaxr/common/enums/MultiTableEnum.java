/*
 * Links each declaration model number to its main and detail tables and a draft flag, and
 * translates between model ids and numbers. Id-to-number lookups go through MODEL_MAP, which is
 * rebuilt from tpo_model on every access with the preset default model first. getModelIdByNumber
 * queries tpo_model before falling back to MODEL_MAP, while getModelNumberById tries MODEL_MAP
 * first. getDeclareTable chains id to number to constant and returns null when any step finds
 * nothing.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;

/**
 * 多维申报模型（tpo_model）与其主表、明细表：TSC001 申报表模型，TSD001 底稿模型。
 */
public enum MultiTableEnum {
    /**
     * Model numbers are matched ignoring case, so "tsc001" also finds this constant.
     */
    TSCOO1("TSC001", "tpo_declare_main_tsc", "tpo_declare_detail_tsc", false),
    TSD001("TSD001", "tpo_declare_main_tsd", "tpo_declare_detail_tsd", true);

    /** 模型：模型id -> 模型编码，预置的默认模型(TSC001)在前，其后为模型表(tpo_model)的模型(如 TSD001) */
    public static final Map<String, String> MODEL_MAP = new AbstractMap<String, String>() {
        @Override
        public Set<Entry<String, String>> entrySet() {
            Map<String, String> map = new LinkedHashMap<>(8);
            map.put(String.valueOf(MultiDiConstant.DEFAULT_MODEL), TSCOO1.model);
            for (DynamicObject m : QueryServiceHelper.query("tpo_model", "id,number", null)) {
                map.putIfAbsent(m.getString("id"), m.getString("number"));
            }
            return Collections.unmodifiableMap(map).entrySet();
        }
    };

    private final String model;
    private final String declareMainTable;
    private final String declareDetailTabled;
    /**
     * True only for TSD001; passed on into DeclareTable by getDeclareTable.
     */
    private final boolean draftModel;

    MultiTableEnum(String model, String declareMainTable, String declareDetailTabled, boolean draftModel) {
        this.model = model;
        this.declareMainTable = declareMainTable;
        this.declareDetailTabled = declareDetailTabled;
        this.draftModel = draftModel;
    }

    public String getModel() {
        return model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getDeclareDetailTabled() {
        return declareDetailTabled;
    }

    public static MultiTableEnum getMultiTableByModelNumber(String modelNumber) {
        for (MultiTableEnum e : values()) {
            // A null modelNumber matches nothing and yields null.
            if (e.model.equalsIgnoreCase(modelNumber)) {
                return e;
            }
        }
        return null;
    }

    /** 模型编码的id：先查模型（tpo_model），再取预置模型，都没有时为 0 */
    public static Long getModelIdByNumber(String modelNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("tpo_model", "id", new QFilter[]{new QFilter("number", "=", modelNumber)});
        if (model != null) {
            return model.getLong("id");
        }
        // Reached when tpo_model has no row for the number; this scan ignores case, so the preset
        // default model can still match, e.g. "tsc001" returns DEFAULT_MODEL's id.
        for (Map.Entry<String, String> e : MODEL_MAP.entrySet()) {
            if (e.getValue().equalsIgnoreCase(modelNumber)) {
                return Long.valueOf(e.getKey());
            }
        }
        // Zero, not null, signals an unknown number, so callers must test for 0.
        return 0L;
    }

    /** 模型id的编码：先取预置模型，再查模型（tpo_model） */
    public static String getModelNumberById(String modelId) {
        // A null modelId finds nothing in the map and also skips the query below, so the result is
        // null.
        String number = MODEL_MAP.get(modelId);
        // Non-numeric ids such as "abc" skip the query, so Long.valueOf is never reached for them
        // and the result is null; a digit string beyond the long range still throws
        // NumberFormatException.
        if (number == null && modelId != null && modelId.matches("\\d+")) {
            DynamicObject model = QueryServiceHelper.queryOne("tpo_model", "number", new QFilter[]{new QFilter("id", "=", Long.valueOf(modelId))});
            number = model == null ? null : model.getString("number");
        }
        return number;
    }

    /** 模型的主表、明细表；未知模型为 null */
    public static DeclareTable getDeclareTable(Long modelId) {
        // String.valueOf turns a null modelId into "null", which is neither numeric nor in
        // MODEL_MAP, so the result is null. One call can query tpo_model twice: once to build
        // MODEL_MAP and once in the fallback.
        MultiTableEnum e = getMultiTableByModelNumber(getModelNumberById(String.valueOf(modelId)));
        return e == null ? null : new DeclareTable(e.declareMainTable, e.declareDetailTabled, e.draftModel);
    }
}
