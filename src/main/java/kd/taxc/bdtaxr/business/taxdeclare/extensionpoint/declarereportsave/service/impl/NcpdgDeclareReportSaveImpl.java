/*
 * Writes an agricultural-product deduction declaration result into the tcvat_ncp_draft_main draft
 * named by the request's Id. saveBusinessData checks the maps and sets one header field. It then
 * takes the first entry row or adds one, copies the deduct type from the organisation's main tax
 * data looked up by orgId, and fills the rest of the row from resultData, including a computed
 * direct-sales count. Finally it saves the draft. saveTeeData stores nothing and reports success.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @Description   农产品核定扣除申报 税源申报写入保存
 */
public class NcpdgDeclareReportSaveImpl implements DeclareReportSaveService {
    private static Log logger = LogFactory.getLog(NcpdgDeclareReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        // Missing or empty parameter maps fail here, before the draft is loaded.
        if(CollectionUtils.isEmpty(requestParams)||CollectionUtils.isEmpty(resultData)){
            logger.info("Illigal paeams!");
            return BaseResult.fail("Illigal paeams!");
        }
        // orgId is needed for the main tax data lookup below. A missing key throws
        // NullPointerException.
        Long orgId = Long.parseLong(requestParams.get("orgId").toString());
        Long id = Long.parseLong(requestParams.get("Id").toString());
        DynamicObject ncpDraftData = BusinessDataServiceHelper.loadSingle(id, "tcvat_ncp_draft_main");
        // The header value is copied unchanged from the result cell. It is saved together with the
        // entry row at the end.
        ncpDraftData.set("hyncpmcid", resultData.get("tpo_declare_main_tsd#hyncpmcid"));
        DynamicObjectCollection ncpDraftdataEntry = (DynamicObjectCollection) ncpDraftData.get("entryentity");
        DynamicObject entry =  null;
        // Only the first entry row is written; an empty collection gets one new row, so a re-save
        // updates that row.
        if (CollectionUtils.isEmpty(ncpDraftdataEntry)) {
            entry = ncpDraftdataEntry.addNew();
        } else {
            entry=(DynamicObject)ncpDraftdataEntry.get(0);
        }
        if(entry == null){
            return BaseResult.fail("");
        }
        //取基础资料保存在扣除计算表里
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObjectCollection categoryentryentity = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            if(EmptyCheckUtils.isNotEmpty(categoryentryentity)){
                entry.set("farmdeducttype", categoryentryentity.get(0).get("farmdeducttype"));
            }
        }
        // 保存分录字段
        entry.set("selfproductsale", resultData.get("hyncpslhj#hy_self_product_sale_goods_count"));
        entry.set("hyncpcount", resultData.get("hyncpslhj#hy_hyncp_count"));
        // The direct-sales count is one cell minus another; for example, 500 minus 120 stores 380.
        // Both keys must be present and hold numeric text, or toString or the BigDecimal
        // constructor throws.
        entry.set("directsalescount",new BigDecimal(resultData.get( "gjzjxsbqxjgdh#gjzj_sl").toString()).subtract(new BigDecimal(resultData.get("gjzjxsdyggdh#gjzj_sl").toString())));
        entry.set("allowdeducttax", resultData.get("jxsejshjgdh#jxse_bqyxdkjxse"));
        // Saving the draft persists the header field and the entry row in one call.
        SaveServiceHelper.save(new DynamicObject[] {ncpDraftData});
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }

}
