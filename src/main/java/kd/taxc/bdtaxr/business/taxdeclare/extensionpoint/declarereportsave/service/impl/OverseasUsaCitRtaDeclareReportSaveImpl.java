/*
 * Stores, for the draft named by Id, which tabs are shown and a comparison of accrued and declared
 * tax. saveBusinessData first replaces the draft's gtcp_jtandbd_tab rows with one row per tab
 * name. When both item lists are given, it sums the listed resultData cells into accrual and
 * reporting totals. doSaveData then writes those totals and their difference into one
 * gtcp_compare_entry_info record. Without allshowTabList nothing is written, and saveTeeData
 * stores nothing and reports success.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description  海外-美国-联邦税务计算-税源申报写入保存,保存展示页签及计提与申报的差额
 */
public class OverseasUsaCitRtaDeclareReportSaveImpl implements DeclareReportSaveService {

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        // Both the tab rows and the comparison record depend on allshowTabList being present;
        // otherwise the method returns success without touching storage.
        if (ObjectUtils.isNotEmpty(requestParams) && ObjectUtils.isNotEmpty(requestParams.get("allshowTabList"))) {
            List<String> tabList = SerializationUtils.fromJsonString(requestParams.get("allshowTabList").toString(), List.class);
            long id = Long.parseLong(requestParams.get("Id").toString());
            // An empty tab list leaves the stored tab rows untouched, because the delete below
            // runs only when there is a list to replace them.
            if (ObjectUtils.isNotEmpty(tabList)) {
                // The draft's existing tab rows are deleted first, so the stored set matches the
                // current list exactly. A re-save with fewer tabs drops the old extra rows.
                DeleteServiceHelper.delete("gtcp_jtandbd_tab", new QFilter[]{new QFilter("draftid", "=", id)});
                List<DynamicObject> tableInfoList = tabList.stream().map(tabName -> {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gtcp_jtandbd_tab");
                    dynamicObject.set("tab", tabName);
                    dynamicObject.set("draftid", id);
                    return dynamicObject;
                }).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(tableInfoList)) {
                    SaveServiceHelper.save(tableInfoList.toArray(new DynamicObject[0]));
                }
            }
            //保存计提跟申报数据
            if(ObjectUtils.isNotEmpty(requestParams.get("accrualItemList")) && ObjectUtils.isNotEmpty(requestParams.get("reportingItemList"))){
                List<String> accrualItemList = SerializationUtils.fromJsonString(requestParams.get("accrualItemList").toString(), List.class);
                List<String> reportingItemList = SerializationUtils.fromJsonString(requestParams.get("reportingItemList").toString(), List.class);
                BigDecimal accrual = BigDecimal.ZERO;
                BigDecimal reporting = BigDecimal.ZERO;
                BigDecimal differences = BigDecimal.ZERO;
                for (String accrualStr: accrualItemList) {
                    // Each list holds resultData keys. A missing or empty cell counts as zero, and
                    // any other value is parsed from its text.
                    BigDecimal decimal = ObjectUtils.isNotEmpty(resultData.get(accrualStr)) ? new BigDecimal(resultData.get(accrualStr).toString()) : BigDecimal.ZERO;
                    accrual = accrual.add(decimal);
                }
                for (String reportingStr: reportingItemList) {
                    BigDecimal decimal = ObjectUtils.isNotEmpty(resultData.get(reportingStr)) ? new BigDecimal(resultData.get(reportingStr).toString()) : BigDecimal.ZERO;
                    reporting = reporting.add(decimal);
                }
                // The difference is declared minus accrued. For example, reporting 1200 and
                // accrual 1000 give 200, and a negative value means more was accrued than
                // declared.
                differences = reporting.subtract(accrual);
                boolean doSaveData = doSaveData(id, accrual, reporting, differences);
                if (doSaveData) {
                    return BaseResult.ok();
                }
            }
        }
        return BaseResult.ok();
    }

    /**
     * 更新或保存对差数据
     */
    private boolean doSaveData(Long id, BigDecimal accrual,
                               BigDecimal reporting, BigDecimal differences) {
        // Loads the draft's existing comparison record with only the fields written below. When
        // none exists, a new record with sseq 1 is used, so repeated saves update that record
        // instead of adding another.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("gtcp_compare_entry_info", "id,sseq,draftid,taxaccrual,declaretax,difference", new QFilter[]{new QFilter("draftid", "=", id)});
        DynamicObject dynObject = BusinessDataServiceHelper.newDynamicObject("gtcp_compare_entry_info");
        if (ObjectUtils.isEmpty(dynamicObject)) {
            dynamicObject = dynObject;
            dynamicObject.set("sseq", 1);
        }
        dynamicObject.set("draftid", id);
        dynamicObject.set("taxaccrual", accrual);
        dynamicObject.set("declaretax", reporting);
        dynamicObject.set("difference", differences);
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // Success means the save returned exactly one result for the single record passed in.
        if (save.length == 1) {
            return true;
        }
        return false;
    }
}
