/*
 * Decides whether two finance declaration datasets match and writes a new dataset back to the
 * declaration tables. Data maps use keys of the form "sheet#row#field", and the text before the
 * first "#" is the sheet name. compare passes only when the sheets holding values in data1 match
 * the sheet selection stored in tcvvt_message for the same template, org and period, and when
 * every template field outside empty or excluded sheets is equal. convert deletes the stored rows
 * of each sheet entity and resets that selection to the sheets holding values. It then clears four
 * working tables for the org and period and saves the new data. The static excluded-sheet list is
 * shared by both paths.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service.TaxbureauDeclareService;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.enums.FinanceCheckReportEnum;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.CompareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.finance.DeclareCheckFacility;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class TcvvtFinanceDeclareCompareAndConvertServiceImpl implements TaxbureauDeclareService {

    /**
     * These sheets are skipped in both lists built by getSheetNames and in the field loop of
     * compare.
     */
    private static List<String> noNeedHadleSheetsName = Arrays.asList("tcvvt_finance_scjyxxb",
            "tcvvt_finance_qykjzzfz");

    @Override
    public boolean compare(Long templateId, Map<String, String> data1, Map<String, String> data2) {

        Map<String, String> metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
        Map<String, EntityField> entityFieldMap = TemplateUtils.getAllEntity(metaMap);
        Map<String, String> templateKeys = TemplateFormulaServiceHelper.getTemplateKeys(templateId);
        // Gets the sheets whose values in data1 are all empty so their fields are not compared;
        // the returned ArrayList is mutable, so the excluded sheets can be appended.
        List<String> noNeedSheetNames = getSheetNames(data1, false);
        noNeedSheetNames.addAll(noNeedHadleSheetsName);
        // Org and period come from row 1 of tcvat_nsrxx in data1; org must parse as a long in
        // issameSheet.
        String org = data1.get("tcvat_nsrxx#1#org");
        Date skssqq = DateUtils.stringToDate2(data1.get("tcvat_nsrxx#1#skssqq"));
        Date skssqz = DateUtils.stringToDate2(data1.get("tcvat_nsrxx#1#skssqz"));
        // The selection check runs before any field comparison, so a mismatch returns false
        // without touching data2.
        boolean sameSheet = issameSheet(data1, skssqq, skssqz, org);
        if (!sameSheet) {
            return false;
        }
        for (String key : templateKeys.keySet()) {
            // For example, the key "a#1#b" gives the sheet name "a".
            String sheetName = key.split("#")[0];
            if (noNeedSheetNames.contains(sheetName)) {
                continue;
            }
            EntityField entityField = entityFieldMap.get(key);
            // The first differing field ends the loop with false.
            if (CompareUtils.isDiff(key, data1, data2, entityField)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void convert(Map<String, String> newdata, Map<String, String> metaMap, DynamicObject nsrxx) {
        Date skssqq = nsrxx.getDate("skssqq");
        Date skssqz = nsrxx.getDate("skssqz");
        String org = nsrxx.getString("org");
        // Every entity except tcvat_nsrxx loses its rows for this declaration before the new data
        // is written; sbbid holds the id as a long for entities in LONG_SBBID_ENTITIES and as a
        // string for the rest.
        for (Map.Entry<String, String> entry : metaMap.entrySet()) {
            if ("tcvat_nsrxx".equals(entry.getKey())) {
                continue;
            }
            QFilter qFilter;
            if (DeclareConstant.LONG_SBBID_ENTITIES.contains(entry.getKey())) {
                qFilter = new QFilter("sbbid", "=", nsrxx.getLong("id"));
            } else {
                qFilter = new QFilter("sbbid", "=", nsrxx.getString("id"));
            }
            DeleteServiceHelper.delete(entry.getKey(), new QFilter[]{qFilter});
        }

        // Without a template type there is no selection to update and no working table to clear,
        // so only the save is done.
        DynamicObject templateType = DeclareCheckFacility.getTemplateType(org, skssqq, skssqz);
        if (ObjectUtils.isEmpty(templateType)) {
            DataSaveService.mapToTable("tcvat_nsrxx", newdata, new HashMap<>(), metaMap);
            return;
        }
        String templatenum = templateType.getString("number");
        String templateid = templateType.getString("id");

        List<String> needSheetNames = getSheetNames(newdata, true);
        List<Long> sheetIdsList = new ArrayList<Long>();
        // Each enum constant whose name is a sheet holding values contributes the check report id
        // mapped from this template number, in enum declaration order.
        for (FinanceCheckReportEnum value : FinanceCheckReportEnum.values()) {
            if (needSheetNames.contains(value.getName())) {
                Map<String, Long> templateNumToCheckReportId = value.getTemplateNumToCheckReportId();
                Long sheetId = templateNumToCheckReportId.get(templatenum);
                sheetIdsList.add(sheetId);
            }
        }
        //更新提示框的选择项
        getSelectSheet(templateid, Long.parseLong(org), skssqq, skssqz, sheetIdsList);
        //删除临时表
        deleteTempTable(org, skssqq, skssqz);
        // The save runs after the deletes above, so newdata replaces the old rows instead of
        // adding to them.
        DataSaveService.mapToTable("tcvat_nsrxx", newdata, new HashMap<>(), metaMap);
    }

    private List<String> getSheetNames(Map<String, String> data, boolean isNeedSheet) {
        // Groups every entry by its sheet name so that emptiness can be judged per sheet.
        Map<String, Map<String, String>> map = new HashMap<>(512);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String sheetname = entry.getKey().split("#")[0];
            // The header entity and the excluded sheets never appear in either returned list.
            if ("tcvat_nsrxx".equals(sheetname) || noNeedHadleSheetsName.contains(sheetname)) {
                continue;
            }
            Map<String, String> valueMap;
            if (map.containsKey(sheetname)) {
                valueMap = map.get(sheetname);
            } else {
                valueMap = new HashMap<>();
            }
            valueMap.put(entry.getKey(), entry.getValue());
            map.put(sheetname, valueMap);
        }
        List<String> noNeedSheetName = new ArrayList<>();
        List<String> needSheetName = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
            String key = entry.getKey();
            boolean flag = false;
            Map<String, String> value = entry.getValue();
            // A sheet counts as having values if any one value is not empty; for example
            // {"s#1#a":"", "s#1#b":"5"} puts "s" in the needed list.
            for (String s : value.values()) {
                if (!ObjectUtils.isEmpty(s)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                noNeedSheetName.add(key);
            } else {
                needSheetName.add(key);
            }
        }
        // Both lists are built on every call, and their order follows HashMap iteration, so
        // callers that compare them must sort first.
        if (isNeedSheet) {
            return needSheetName;
        } else {
            return noNeedSheetName;
        }
    }

    /**
     * Uses the same four filters as issameSheet, so both read and write the same message record.
     */
    private void getSelectSheet(String templateid, Long orgId, Date skssqq, Date skssqz, List<Long> sheetIdsList) {
        QFilter templateidf = new QFilter("templateid", "=", templateid);
        QFilter orgf = new QFilter("orgid", "=", orgId);
        QFilter skssqqf = new QFilter("startdate", "=", skssqq);
        QFilter skssqzf = new QFilter("enddate", "=", skssqz);
        DynamicObject message = BusinessDataServiceHelper.loadSingleFromCache("tcvvt_message",
                new QFilter[]{templateidf, orgf, skssqqf, skssqzf});
        DynamicObjectCollection entryentity = null;
        if (!ObjectUtils.isEmpty(message)) {
            entryentity = message.getDynamicObjectCollection("entryentity");
        }
        // The entry rows are cleared and rebuilt, so the stored selection becomes exactly
        // sheetIdsList.
        if (entryentity != null) {
            entryentity.clear();
            for (Long sheetId : sheetIdsList) {
                DynamicObject entryObject = entryentity.addNew();
                entryObject.set("selectid", sheetId);
            }
        }
        // When no message record matches, nothing is created or saved.
        if (message == null) {
            return;
        }
        message.set("entryentity", entryentity);
        SaveServiceHelper.save(new DynamicObject[]{message});
    }

    /**
     * Returns true only when a message record exists, its selected check reports resolve to at
     * least one entity table, and the sorted table names equal the sorted names of the sheets
     * holding values.
     */
    private boolean issameSheet(Map<String, String> data, Date skssqq, Date skssqz, String org) {
        boolean flag = false;

        DynamicObject templateType = DeclareCheckFacility.getTemplateType(org, skssqq, skssqz);
        // With no template type the filter uses an empty template id.
        String templateid = "";
        if(!ObjectUtils.isEmpty(templateType)){
            templateid = templateType.getString("id");
        }
        QFilter templateidf = new QFilter("templateid", "=", templateid);
        QFilter orgf = new QFilter("orgid", "=", Long.parseLong(org));
        QFilter skssqqf = new QFilter("startdate", "=", skssqq);
        QFilter skssqzf = new QFilter("enddate", "=", skssqz);
        List<String> sheetNames = getSheetNames(data, true);
        DynamicObject message = BusinessDataServiceHelper.loadSingleFromCache("tcvvt_message",
                new QFilter[]{templateidf, orgf, skssqqf, skssqzf});
        if (!ObjectUtils.isEmpty(message)) {
            DynamicObjectCollection entryentity = message.getDynamicObjectCollection("entryentity");
            // Each selection entry holds a tcvvt_check_report id in selectid.
            List<Long> sheetIds = entryentity.stream().map(o -> o.getLong("selectid")).collect(Collectors.toList());
            QFilter idsf = new QFilter("id", "in", sheetIds);
            DynamicObjectCollection entitytable = QueryServiceHelper.query("tcvvt_check_report", "entitytable",
                    new QFilter[]{idsf});
            if (!ObjectUtils.isEmpty(entitytable)) {
                List<String> selectSheetName = entitytable.stream().map(o -> o.getString("entitytable")).collect(Collectors.toList());
                // Both lists are sorted because neither source has a fixed order; List.equals also
                // compares counts, so a repeated name on one side makes the lists unequal.
                Collections.sort(sheetNames);
                Collections.sort(selectSheetName);
                if (sheetNames.equals(selectSheetName)) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /***
     * 删除临时表
     * @param orgid
     * @param startdate
     * @param enddate
     */
    private void deleteTempTable(String orgid, Date startdate, Date enddate) {
        // orgid must be numeric or parseLong throws.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        // Both period bounds must match exactly, combined into one filter with and.
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startdate).and(new QFilter("skssqz", "=", enddate));
        // Every delete uses the same org and period filters.
        DeleteServiceHelper.delete("tcvvt_main_account", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_main_detail", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_main_adjust", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_main_adjust_tp", new QFilter[]{orgFilter, skssqqzFilter});

    }
}
