/*
 * Migrates one tax app's declaration data out of tcvat_nsrxx and the detail entities linked to
 * each template into tpo_declare_main_tsc and tpo_declare_detail_tsc. beforeExecuteSqlWithResult
 * reads the app's tpo_sbmodel_update_conf row, then update checks it again and calls doUpdate.
 * doUpdate gathers SQL parameters for the main rows, detail cells built from tpo_rowcol_mapping,
 * and bdtaxr_plugin_upgrade records for every template. It writes them all in one transaction, and
 * saveAfter then sets the config's isupdated flag so later runs skip the app. Progress and errors
 * go to the inherited logs buffer.
 */
package kd.taxc.bdtaxr.business.taxdeclare.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.template.impl.TemplateServiceImpl;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.upgrade.UpdConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Concrete subclasses supply the app id and the refresh flag; refresh means rows already migrated
 * are deleted and written again rather than skipped.
 */
public abstract class AbstractDeclareDataUpdService extends AbstractUpgradeFormPlugin implements DeclareDataUpdService {

    /**
     * Never lets an exception escape. Any Throwable becomes success=false, with the stack trace in
     * the error info, so the upgrade framework always gets an UpgradeResult.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long l = System.currentTimeMillis();
        try {
            String appid = getAppid();
            DynamicObject updConfig = QueryServiceHelper.queryOne("tpo_sbmodel_update_conf", " * ", new QFilter("taxappid", QCP.equals, appid).toArray());
            boolean isAutoUpd = updConfig.getBoolean("isautoupd");
            boolean isUpdated = updConfig.getBoolean("isupdated");
            // Migration runs only when isautoupd is true and isupdated is false. Any other
            // combination just logs why it was skipped and reports success.
            if (!isAutoUpd) {
                logs.append("The tax type doesn't need to upgrade");
            } else if (isUpdated) {
                logs.append("The tax type already update");
            } else {
                List<String> templateTypes = UpdConstant.getTemplateTypeByApp(appid);
                update(templateTypes, getRefresh(), appid);
            }
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + StringUtil.getStackTraceMessage(t);
            getLogger().error(ERROR_INFO, t);
        }
        // The elapsed time in milliseconds is measured from the timestamp taken before the try, so
        // it includes failed runs.
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - l));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * Checks the config row again, so a direct call still respects isautoupd and isupdated. An
     * empty template-type list returns before the config is even queried.
     */
    protected void update(List<String> templateTypes, boolean refresh, String appid) {
        addLog(INFO, "DATA UPGRADE APPID:" + appid);
        if (EmptyCheckUtils.isEmpty(templateTypes)) {
            logs.append("The template types is empty");
            return;
        }
        DynamicObject updConfig = QueryServiceHelper.queryOne("tpo_sbmodel_update_conf", " * ", new QFilter("taxappid", QCP.equals, appid).toArray());
        boolean isAutoUpd = updConfig.getBoolean("isautoupd");
        boolean isUpdated = updConfig.getBoolean("isupdated");
        if (!isAutoUpd) {
            logs.append("The tax type doesn't need to upgrade");
            return;
        }
        if (isUpdated) {
            logs.append("The tax type already update");
            return;
        }
        doUpdate(templateTypes, refresh, appid);
    }

    protected void doUpdate(List<String> templateTypes, boolean refresh, String appid) {
        // The upgrade-record type is scoped per app; for example, appid "abc" gives "abc_sbmx3sj",
        // and only records of that type are read or deleted.
        String updRecordType = appid + "_sbmx3sj";
        List<String> entitys = Arrays.asList(
                "bdtaxr_plugin_upgrade",
                "tpo_declare_main_tsc",
                "tpo_declare_detail_tsc",
                "tcvat_nsrxx",
                "bdtaxr_template_main",
                "bdtaxr_template_dynrow",
                "tpo_template",
                "tpo_rowcol_mapping"
        );
        // If any required entity metadata is missing, the method logs an error and returns without
        // writing anything, rather than throwing.
        for (String number : entitys) {
            Boolean isExist = metaIsExist(number);
            if (!isExist) {
                addLog(ERROR, String.format("The metadata %s is not exist!", number));
                return;
            }
        }
        // Successful records for table t_tctb_declare_main hold the old tcvat_nsrxx id in "key".
        // Without refresh they exclude those ids; with refresh they identify the rows to delete.
        QFilter updFilter = new QFilter("type", QCP.equals, updRecordType)
                .and("table", QCP.equals, "t_tctb_declare_main").and("success", QCP.equals, "1");
        DynamicObjectCollection updRecord = QueryServiceHelper.query("bdtaxr_plugin_upgrade", "id,table,key,type,success,log,createtime", new QFilter[]{updFilter});
        // Each key must parse as a long, otherwise the whole run fails here.
        Set<Long> updIdRecord = updRecord.stream().map(a -> Long.parseLong(a.getString("key")))
                .collect(Collectors.toSet());
        // The same ids are then looked up in tpo_template, so a migrated template must keep its id
        // in the new template entity.
        DynamicObjectCollection templates = QueryServiceHelper.query("bdtaxr_template_main", "id,number,type", new QFilter[]{new QFilter("type", QCP.in, templateTypes)});
        List<Object> templateIds = templates.stream().map(a -> a.get("id")).collect(Collectors.toList());

        DynamicObjectCollection newTemps = QueryServiceHelper.query("tpo_template", "id,number", new QFilter("id", QCP.in, templateIds).toArray());
        // Keys are string ids so that containsKey(template.getString("id")) below matches.
        Map<Object, Object> newTempMap = newTemps.stream().collect(Collectors.toMap(a -> a.getString("id"), b -> b.get("number")));
        addLog(INFO, String.format("Get new template numbers: %s", newTempMap.values().stream().map(a -> a.toString()).collect(Collectors.joining(","))));

        // Dynamic-row definitions (modeltype 3) are grouped per template and then keyed by
        // dynrow_no, keeping the first occurrence. Because of the sort, for equal group and
        // sequence that is the most recently modified row.
        DynamicObjectCollection dynRows = QueryServiceHelper.query("bdtaxr_template_dynrow",
                MetadataUtil.getAllFieldToQuery("bdtaxr_template_dynrow"),
                new QFilter[]{new QFilter("template_id", QCP.in, templateIds), new QFilter("modeltype", QCP.equals, "3")},
                "group_no,seq_no,modifytime desc");
        Map<String, Map<String, DynamicObject>> dynRowMap = dynRows.stream().collect(
                Collectors.groupingBy(a -> a.getString("template_id"),
                        Collectors.toMap(a -> a.getString("dynrow_no"), b -> b, (o, n) -> o)));

        // Capacities are only size estimates; they do not limit anything.
        List<DynamicObject> maindatas = new ArrayList(templateTypes.size() * 1000);
        List<Object[]> maindataDbPars = new ArrayList(templateTypes.size() * 1000);
        List<DynamicObject> updRecordDatas = new ArrayList<>(templateTypes.size() * 1000);
        List<DynamicObject> detailDatas = new ArrayList(templateTypes.size() * 10000);
        List<List<DynamicObject>> subCustomData = new ArrayList<>(4);
        for (DynamicObject template : templates) {
            String templateid = template.getString("id");
            String tempNumber = template.getString("number");
            String type = template.getString("type");
            // A template with no counterpart in tpo_template aborts the whole run before anything
            // is saved.
            if (!newTempMap.containsKey(templateid)) {
                throw new KDBizException(String.format("The new template %s (%s) of %s is not exist", tempNumber, templateid, type));
            }

            // A missing template entity ends the method silently. Data already collected for
            // earlier templates is discarded, and the config is not marked updated.
            Set<String> tempMetadata = getTempMetadata(Long.parseLong(templateid));
            for (String number : tempMetadata) {
                Boolean isExist = metaIsExist(number);
                if (!isExist) {
                    addLog(ERROR, String.format("The metadata %s is not exist!", number));
                    return;
                }
            }

            QFilter filter = new QFilter("templateid", QCP.equals, templateid);
            // Without refresh, old rows already recorded as migrated are skipped. With refresh,
            // every row of the template is loaded again.
            if (!refresh && updIdRecord.size() > 0) {
                filter.and(new QFilter("id", QCP.not_in, updIdRecord));
            }
            DynamicObjectCollection sbbs = QueryServiceHelper.query("tcvat_nsrxx", "id", filter.toArray());
            if (sbbs.size() > 0) {
                List<Long> sbbids = sbbs.stream().map(a -> a.getLong("id")).collect(Collectors.toList());
                DynamicObject[] sbbArr = BusinessDataServiceHelper.load(sbbids.toArray(), MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));

                // Fills maindataDbPars as a side effect; the returned map carries the main objects
                // and the upgrade records.
                Map<String, List<DynamicObject>> updData = updMainDataAndRecord(sbbArr, updRecordType, maindataDbPars);
                Map<String, List<DynamicObject>> ewbDatas = getEwbData(sbbids, tempMetadata);
                List<DynamicObject> detailData = updDetailData(ewbDatas, dynRowMap.get(templateid));

                maindatas.addAll(updData.get("maindata"));
                updRecordDatas.addAll(updData.get("updRecordData"));
                detailDatas.addAll(detailData);

                // Custom data for each template type is collected as separate lists, each saved in
                // turn inside the transaction.
                subCustomData.addAll(dealCustomDataUpd(type, templateid, tempNumber, sbbArr, ewbDatas));
            }
        }
        addLog(INFO, "Start save data");
        // All deletes, inserts, saves and the config flag share one transaction. Any failure marks
        // it for rollback and rethrows, so partial migrations are not committed.
        try (TXHandle h = TX.required()) {
            try {
                if (maindatas.size() > 0) {
                    // The refresh cleanup deletes the upgrade records, the main rows whose FID
                    // equals a recorded old id, their detail cells and the custom data. All of
                    // this runs before the new rows are written.
                    if (refresh && !updIdRecord.isEmpty()) {
                        addLog(INFO, "Refresh, delete before update data");
                        List<Long> mainId = updIdRecord.stream().collect(Collectors.toList());
                        DeleteServiceHelper.delete("bdtaxr_plugin_upgrade", new QFilter[]{updFilter});
                        List<Object[]> params = mainId.stream()
                                .map(a -> new Object[]{a})
                                .collect(Collectors.toList());
                        splitExecuteBatch(DELETE_MAIN_SQL, params);
                        DeleteServiceHelper.delete("tpo_declare_detail_tsc", new QFilter[]{new QFilter("entryid", QCP.in, mainId)});

                        dealCustomDataDelete(updIdRecord);
                    }
                    // Main rows are written by batched SQL from maindataDbPars. Detail cells and
                    // upgrade records go through the ORM save.
                    String insertSQL = getInsertSql();
                    splitExecuteBatch(insertSQL, maindataDbPars);
                    splitSave(detailDatas);
                    splitSave(updRecordDatas);
                    if (!subCustomData.isEmpty()) {
                        for (List<DynamicObject> subCustomDatum : subCustomData) {
                            splitSave(subCustomDatum);
                        }
                    }
                }
                // Runs even when no main rows were collected, so an app without source data is
                // still marked as updated.
                saveAfter(appid);
                addLog(INFO, "End save data");
            } catch (Throwable t) {
                h.markRollback();
                getLogger().error(ERROR_INFO, t);
                throw t;
            }
        }
    }

    /**
     * Column names come from the map's values and there is one placeholder per entry; for example,
     * three entries give "(a,b,c) VALUES (?,?,?)". This lines up with addMainDataDbPar because
     * both iterate the same unmodified map.
     */
    private String getInsertSql() {
        String fields = UpdConstant.NSRXX_DB_FIELD_MAP.values().stream().collect(Collectors.joining(","));
        String presitFlag = UpdConstant.NSRXX_DB_FIELD_MAP.keySet().stream().map(a -> "?").collect(Collectors.joining(","));
        return String.format(INSERT_MAIN_SQL, fields, presitFlag);
    }

    /**
     * Only the id is queried first; the full object is then loaded so that the save keeps its
     * other fields.
     */
    protected void saveAfter(String appid) {
        DynamicObject updConfig = QueryServiceHelper.queryOne("tpo_sbmodel_update_conf", " id ", new QFilter("taxappid", QCP.equals, appid).toArray());
        Object id = updConfig.get("id");
        updConfig = BusinessDataServiceHelper.loadSingle(id, "tpo_sbmodel_update_conf");
        updConfig.set("isupdated", true);
        updConfig.set("modifydate", new Date());
        updConfig.set("modifier", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{updConfig});
    }

    /**
     * Builds one tpo_declare_main_tsc object and one upgrade record per old row, all sharing a
     * single createtime. doUpdate uses the maindata list only to decide whether to save; the rows
     * themselves are inserted from maindataDbPars.
     */
    protected Map<String, List<DynamicObject>> updMainDataAndRecord(DynamicObject[] sbbArr, String updRecordType, List<Object[]> maindataDbPars) {
        Map<String, List<DynamicObject>> resultMap = new HashMap<>();
        List<DynamicObject> maindata = new ArrayList<>(sbbArr.length * 2);
        List<DynamicObject> updRecordData = new ArrayList<>(sbbArr.length * 2);
        Date date = new Date();
        for (DynamicObject oldOBject : sbbArr) {
            DynamicObject newSbObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_declare_main_tsc"));
            for (Map.Entry<String, String> entry : UpdConstant.NSRXX_FIELD_MAP.entrySet()) {
                newSbObject.set(entry.getValue(), oldOBject.get(entry.getKey()));
            }
            maindata.add(newSbObject);
            addMainDataDbPar(maindataDbPars, oldOBject);

            DynamicObject updRecord = new DynamicObject(MetadataServiceHelper.getDataEntityType("bdtaxr_plugin_upgrade"));
            updRecord.set("table", "t_tctb_declare_main");
            updRecord.set("key", oldOBject.getString("id"));
            updRecord.set("type", updRecordType);
            updRecord.set("success", "1");
            updRecord.set("createtime", date);
            updRecordData.add(updRecord);
        }
        resultMap.put("maindata", maindata);
        resultMap.put("updRecordData", updRecordData);
        return resultMap;
    }

    /**
     * Builds one parameter row in NSRXX_DB_FIELD_MAP order. Reference objects are replaced by
     * their id, and the template id string becomes a long for the ftemplateid column.
     */
    private void addMainDataDbPar(List<Object[]> maindataDbPars, DynamicObject oldOBject) {
        Object[] params = new Object[UpdConstant.NSRXX_DB_FIELD_MAP.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : UpdConstant.NSRXX_DB_FIELD_MAP.entrySet()) {
            Object obj = oldOBject.get(entry.getKey());
            if (obj instanceof DynamicObject) {
                obj = ((DynamicObject) obj).get("id");
            }
            if ("ftemplateid".equalsIgnoreCase(entry.getValue())) {
                // A blank string is left as it is, and because it is not null the default below is
                // not applied to it.
                if (StringUtil.isNotBlank((String) obj)) {
                    obj = Long.parseLong((String) obj);
                }
            }
            // Nulls are replaced by the per-field default looked up by the source field key.
            if (obj == null) {
                obj = UpdConstant.NSRXX_DB_FIELD_DEFAULT_MAP.get(entry.getKey());
            }
            params[i] = obj;
            i++;
        }
        maindataDbPars.add(params);
    }

    /**
     * Uses each entity's rowcol mapping, matched by entity number, to turn every data row into one
     * detail cell per mapped column. A missing mapping, row or column member throws and aborts the
     * run before the transaction starts.
     */
    private List<DynamicObject> updDetailData(Map<String, List<DynamicObject>> ewbDatas, Map<String, DynamicObject> dynRowNoMap) {
        List<DynamicObject> detailDatas = new ArrayList();
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_rowcol_mapping", "id", new QFilter("number", QCP.in, ewbDatas.keySet()).toArray());
        List<Object> mappingIds = query.stream().map(a -> a.get("id")).collect(Collectors.toList());
        DynamicObject[] mappingArr = BusinessDataServiceHelper.load(mappingIds.toArray(), MetadataServiceHelper.getDataEntityType("tpo_rowcol_mapping"));
        Map<String, DynamicObject> mappingMap = Arrays.stream(mappingArr).collect(Collectors.toMap(a -> a.getString("number"), b -> b));

        for (Map.Entry<String, List<DynamicObject>> entry : ewbDatas.entrySet()) {
            String metaNum = entry.getKey();
            List<DynamicObject> ewbData = entry.getValue();
            DynamicObject mapping = mappingMap.get(metaNum);
            if (mapping == null) {
                throw new KDBizException(String.format("The %s Mapping is not exist, Please upgrade the template", metaNum));
            }
            DynamicObjectCollection rowentity = mapping.getDynamicObjectCollection("rowentity");
            DynamicObjectCollection columnentity = mapping.getDynamicObjectCollection("columnentity");
            // If a mapping repeats a row number, the first row entry wins.
            Map<String, DynamicObject> rowMap = rowentity.stream().collect(Collectors.toMap(a -> a.getString("row"), b -> b, (m, n)->m));
            for (DynamicObject ewbDataRow : ewbData) {
                // 只处理第一个行号
                boolean isDynrow = isDynrow(dynRowNoMap, metaNum);
                // For dynamic rows, every line maps to row "1". The original line number is kept
                // in index, and dynrowno is set to the entity's dynamic-row key.
                String ewblxh = isDynrow ? "1" : ewbDataRow.getString("ewblxh");
                String sbbid = ewbDataRow.getString("sbbid");
                String dynrowno = isDynrow ? getDynRowKey(metaNum) : "";
                int index = isDynrow ? Integer.parseInt(ewbDataRow.getString("ewblxh")) : 0;
                String rowNumber = String.format("%s_%s", metaNum, ewblxh);
                DynamicObject row = rowMap.get(ewblxh);
                if (row == null) {
                    throw new KDBizException(String.format("The row %s.%s of member is not exist", metaNum, ewblxh));
                }
                for (DynamicObject column : columnentity) {
                    String colNumber = String.format("%s_%s", metaNum, column.getString("column"));
                    // For example, metaNum "X", line "3" and column "c1" give cellnumber
                    // "X_3#X_c1".
                    String cellnumber = String.format("%s#%s", rowNumber, colNumber);
                    if (column.getDynamicObject("columnmember") == null) {
                        throw new KDBizException(String.format("The column %s.%s of member is not exist", metaNum, column.getString("column")));
                    }
                    DynamicObject detailObj = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_declare_detail_tsc"));
                    detailObj.set("cellnumber", cellnumber);
                    detailObj.set("row", row.get("id"));
                    detailObj.set("column", column.get("columnmember.id"));
                    detailObj.set("dynrowno", dynrowno);
                    detailObj.set("index", index);
                    detailObj.set("value", convertData(ewbDataRow.get(column.getString("column")), column.getDynamicObject("columnmember")));
                    detailObj.set("valuetype", column.getDynamicObject("columnmember").getString("datatype"));
                    // The detail cell is linked to the main row through the old declaration id.
                    detailObj.set("entryid", Long.parseLong(sbbid));
                    detailObj.set("version", "");
                    detailDatas.add(detailObj);
                }
            }
        }
        return detailDatas;
    }

    /**
     * Reference values are reduced to their id and then formatted as a database string, using the
     * column member's datatype and format.
     */
    public static String convertData(Object value, DynamicObject columnmember) {
        String datatype = columnmember.getString("datatype");
        String format = columnmember.getString("format");
        EntityField entityField = new EntityField();
        entityField.setFormatStr(format);
        entityField.setFieldType(datatype);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        return DataFormatUtils.dataToDbTypeFormat(value, entityField);
    }

    /**
     * A null map means the template has no modeltype-3 rows, so no entity of it is treated as
     * dynamic.
     */
    public static boolean isDynrow(Map<String, DynamicObject> dynRowNoMap, String metaNum) {
        if (dynRowNoMap != null) {
            Set<String> keySet = dynRowNoMap.keySet();
            String key = getDynRowKey(metaNum);
            return keySet.contains(key);
        }
        return false;
    }

    /**
     * For example, "X" gives "X-1#1", which matches the dynrow_no keys grouped in doUpdate.
     */
    public static String getDynRowKey(String metaNum) {
        return String.format("%s-1#1", metaNum);
    }

    /**
     * Skips tcvat_nsrxx itself, because that entity is the main data. The filter values follow the
     * sbbid property type: long and decimal properties get Long ids, and any other type gets the
     * ids as strings.
     */
    protected static Map<String, List<DynamicObject>> getEwbData(List<Long> sbbids, Set<String> tempMetadata) {
        Map<String, List<DynamicObject>> result = new HashMap<>(tempMetadata.size() * 2);
        List<String> sbbidList = sbbids.stream().map(String::valueOf).collect(Collectors.toList());
        for (String tempMetadatum : tempMetadata) {
            if ("tcvat_nsrxx".equalsIgnoreCase(tempMetadatum)) {
                continue;
            }
            DynamicProperty sbbid = MetadataUtil.getProp(tempMetadatum, tempMetadatum, "sbbid");
            QFilter qFilter;
            if (sbbid instanceof LongProp || sbbid instanceof DecimalProp) {
                qFilter = new QFilter("sbbid", QCP.in, sbbids);
            } else {
                qFilter = new QFilter("sbbid", QCP.in, sbbidList);
            }
            DynamicObject[] ewbDatas = getOneEwbData(tempMetadatum, qFilter);
            result.put(tempMetadatum, Arrays.stream(ewbDatas).collect(Collectors.toList()));
        }

        return result;
    }

    /**
     * Queries the ids first, then loads the full objects, so every property of the entity is
     * available.
     */
    public static DynamicObject[] getOneEwbData(String tempMetadatum, QFilter qFilter) {
        DynamicObjectCollection id = QueryServiceHelper.query(tempMetadatum, "id", qFilter.toArray());
        List<Object> idList = id.stream().map(a -> a.get("id")).collect(Collectors.toList());
        return BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType(tempMetadatum));
    }

    /**
     * Template metadata values are deduplicated, so each entity is read and checked once per
     * template.
     */
    public static Set<String> getTempMetadata(long templateId) {
        Map<String, String> metadata = new TemplateServiceImpl().getMetadata(templateId);
        return new HashSet<>(metadata.values());
    }

    private static final String DELETE_MAIN_SQL = "DELETE FROM t_tpo_declare_main_tsc WHERE FID = ?";
    private static final String INSERT_MAIN_SQL = "INSERT INTO t_tpo_declare_main_tsc (%s) VALUES (%s);";
}
