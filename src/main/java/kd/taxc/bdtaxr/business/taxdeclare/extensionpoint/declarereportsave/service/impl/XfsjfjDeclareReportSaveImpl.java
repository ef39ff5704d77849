/*
 * Writes per-category amounts into a tcct_xfsjfj_declare_query record. Each entry row's bqdybtse
 * is read from a resultData cell chosen through XfsEntryEnum, and the sum of those amounts becomes
 * the header's bqybtse. A record with no rows gets one new row per enum constant, while a record
 * that already has rows refreshes each row through its taxcategory's cell key. Saving happens only
 * when orgId, skssqq and skssqz are all in the request; otherwise the call still reports success
 * without writing. saveTeeData does nothing.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.constant.XfsEntryEnum;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class XfsjfjDeclareReportSaveImpl implements DeclareReportSaveService {
    private static Log logger = LogFactory.getLog(LdtsDeclareReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {

        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");

        // Empty request or result maps give a failure result before any lookup.
        if (CollectionUtils.isEmpty(requestParams) || CollectionUtils.isEmpty(resultData)) {
            //校验申报参数
            logger.info("Illigal paeams!");
            return BaseResult.fail("Illigal paeams!");
        }
        // When any of orgId, skssqq or skssqz is missing, the whole block is skipped and the
        // method still returns ok.
        if(requestParams.get("orgId")!=null && requestParams.get("skssqq")!=null && requestParams.get("skssqz")!=null) {
            Long id = Long.parseLong(requestParams.get("Id").toString());
            DynamicObject maindata = BusinessDataServiceHelper.loadSingle(id, "tcct_xfsjfj_declare_query");
            BigDecimal sumbqdybtse = BigDecimal.ZERO;
            //填报值
            DynamicObjectCollection dataEntry = (DynamicObjectCollection) maindata.get("entryentity");
            // On the first save, one row is built per XfsEntryEnum constant, each stamped with
            // this record's id, its tax category and the current time.
            if (CollectionUtils.isEmpty(dataEntry)) {
                for (XfsEntryEnum value : XfsEntryEnum.values()) {
                    DynamicObject object = dataEntry.addNew();
                    // Cells absent from resultData count as "0"; present values are cast to
                    // String, so a non-string value throws ClassCastException.
                    BigDecimal bqybtse = new BigDecimal((String) resultData.getOrDefault(value.getCellKey(),"0"));
                    object.set("bqdybtse",bqybtse);
                    object.set("sbbid",id);
                    object.set("taxcategory", value.getTaxcategoryId());
                    object.set("updatetime", new Date());
                    // The header total is accumulated while the rows are created, e.g. cells 30
                    // and -5 give 25.
                    sumbqdybtse = sumbqdybtse.add(bqybtse);
                }
            } else {
                dataEntry.forEach(e -> {
                    Long taxcategory = e.getLong("taxcategory");
                    // Existing rows are matched to cells through their taxcategory, so only the
                    // amount and the update time change on each row.
                    String cellKey = XfsEntryEnum.getCellKeyById(taxcategory);
                    BigDecimal bqybtse = new BigDecimal((String) resultData.getOrDefault(cellKey,"0"));
                    e.set("bqdybtse", bqybtse);
                    e.set("updatetime", new Date());
                });
                //合计各分录的本期应补退税额
                sumbqdybtse = dataEntry.stream().map(e -> e.getBigDecimal("bqdybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            // In the update branch the total is summed again over every row after the refresh,
            // e.g. rows 30, -5 and 0 give 25.
            maindata.set("bqybtse",sumbqdybtse);
            // The entry rows are part of maindata and are written by this single save.
            SaveServiceHelper.save(new DynamicObject[] {maindata});
        }

        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }
}
