/*
 * Writes an in-out method agricultural deduction declaration result into the tcvat_ncp_draft_main
 * draft named by the request's Id. saveBusinessData marks the draft with fixed purpose and type
 * codes and takes the first entry row or adds one. It fixes the row's deduct type to in-out and
 * fills the row from resultData, using getValueFromKey to total cells that repeat once per detail
 * row, then saves the draft. saveTeeData stores nothing and reports success.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;

/**
 * @Description  农产品核定扣除-进销项法 税源申报写入保存
 */
public class NcpdgImportDeclareReportSaveImpl implements DeclareReportSaveService {
    private static Log logger = LogFactory.getLog(NcpdgDeclareReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        if(CollectionUtils.isEmpty(requestParams)||CollectionUtils.isEmpty(resultData)){
            logger.info("Illigal paeams!");
            return BaseResult.fail("Illigal paeams!");
        }
        Long orgId = Long.parseLong(requestParams.get("orgId").toString());
        Long id = Long.parseLong(requestParams.get("Id").toString());
        DynamicObject ncpDraftData = BusinessDataServiceHelper.loadSingle(id, "tcvat_ncp_draft_main");
        // Purpose and type are overwritten on every save, so a draft loaded with other codes is
        // switched to these.
        ncpDraftData.set("draftpurpose", "nssb");
        ncpDraftData.set("type", "ncpdg_import");
        DynamicObjectCollection ncpDraftdataEntry = (DynamicObjectCollection) ncpDraftData.get("entryentity");
        DynamicObject entry =  null;
        // Only the first entry row is written; an empty collection gets one new row.
        if (CollectionUtils.isEmpty(ncpDraftdataEntry)) {
            entry = ncpDraftdataEntry.addNew();
        } else {
            entry=(DynamicObject)ncpDraftdataEntry.get(0);
        }
        if(entry == null){
            return BaseResult.fail("");
        }
        // 保存分录字段
        entry.set("farmdeducttype", "in-out");
        entry.set("selfproductsale", resultData.get("ncphdkcjsdk2_hjh#ncphdkcjsdklw2_dqxshwsl"));
        // Detail sheets carry a row number between the # signs. The regex therefore matches every
        // row, and their values are summed; for example, rows 1 and 2 holding 10 and 15 store 25.
        // When nothing matches, zero is stored.
        entry.set("hyncpcount", this.getValueFromKey(resultData,"ncphdkcjsdk4_dth#(\\d+)#ncphdkcjsdklw4_dqhyncpsl"));
        entry.set("directsalescount", this.getValueFromKey( resultData,"ncphdkcjsdk3_dth#(\\d+)#ncphdkcjsdklw3_dqxsncpsl"));
        entry.set("allowdeducttax", resultData.get("ncphdkc_hj#ncphdkcjsdklw_dqyxdkncp"));
        SaveServiceHelper.save(new DynamicObject[] {ncpDraftData});
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }

    /**
     * 合计所有键与正则匹配的值
     */
    private BigDecimal getValueFromKey(Map<String, Object> resultData, String key){
        // The total starts at zero, so a map with no matching key returns zero rather than null.
        BigDecimal result = BigDecimal.ZERO;
        for(Map.Entry<String, Object> one : resultData.entrySet()) {
            String key1=one.getKey();
            Object value=one.getValue();
            // find() matches anywhere inside the key, so the pattern need not span the whole key
            // string.
            if(Pattern.compile(key).matcher(key1).find()){
                result= result.add(BigDecimalUtil.toBigDecimal(value));
            }
        }
        return result;
    }

}
