/*
 * Saves a declaration result onto two records and then publishes it. saveBusinessData sums the
 * resultData values whose keys end in cjrbqybtse and in cjrbqyjse. It writes the first sum to the
 * tpo_declare_main_tsc record, and both sums plus a declaration date to the first entry row of the
 * totf_jybz_declare_query record with the same Id. It then records the source through
 * SourceOperateHelper and sends the main record through DeclareMQSender. The main record is saved
 * before the query record is loaded, so a later failure leaves the main update in place.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class CjrjybzjDeclareReportSaveImpl implements DeclareReportSaveService {

    private static Log logger = LogFactory.getLog(LdtsDeclareReportSaveImpl.class);

    /**
     * Tree data is not stored for this report type.
     */
    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        if(CollectionUtils.isEmpty(requestParams) || CollectionUtils.isEmpty(resultData)){
            logger.info("Illigal paeams!");
            return BaseResult.fail("Illigal paeams!");
        }
        // If the org, tax authority or either period bound is missing, the call returns success
        // without writing anything. Callers therefore cannot tell a skipped save from a completed
        // one.
        if(requestParams.get("orgId") == null
                || requestParams.get("taxauthority") == null
                || requestParams.get("skssqq") == null
                || requestParams.get("skssqz") == null){
            logger.info("finish saveBusinessData");
            return BaseResult.ok();
        }
        Long orgId = Long.parseLong(requestParams.get("orgId").toString());
        Long taxauthorityId = Long.parseLong(requestParams.get("taxauthority").toString());
        Date skssqq = DateUtils.stringToDate(requestParams.get("skssqq").toString());
        // skssqz is needed later as the base for the datatype 2 declaration date.
        Date skssqz = DateUtils.stringToDate(requestParams.get("skssqz").toString());

        Long id = Long.parseLong(requestParams.get("Id").toString());
        QFilter qFilter_org = new QFilter("org","=",orgId);
        QFilter qFilter_taxoffice = new QFilter("taxoffice","=",taxauthorityId);
        QFilter qFilter_startdate = new QFilter("startdate","=",skssqq);
        QFilter qFilter_enddate = new QFilter("enddate","=",skssqz);


        //获取相应报表科目的数据
        BigDecimal sumbqdybtse = resultData.entrySet().stream()
                .filter(map -> map.getKey().endsWith("cjrbqybtse"))
                .map(map -> new BigDecimal(map.getValue().toString()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Each sum adds every value whose key ends with its suffix, across all reports in
        // resultData. For example, a#cjrbqyjse = 100 and b#cjrbqyjse = -30 give 70, and no
        // matching key gives zero. Every matched value must parse as a BigDecimal.
        BigDecimal sumsjje = resultData.entrySet().stream()
                .filter(map -> map.getKey().endsWith("cjrbqyjse"))
                .map(map -> new BigDecimal(map.getValue().toString()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);


        //更新主表本期应补（退）税额
        DynamicObject maindata = BusinessDataServiceHelper.loadSingle(id,"tpo_declare_main_tsc");
        maindata.set("bqybtse",sumbqdybtse);
        SaveServiceHelper.save(new DynamicObject[]{maindata});

        //更新申报查询表的本期应补(退)税额和实缴金额
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, "totf_jybz_declare_query");
        DynamicObjectCollection dataentry = data.getDynamicObjectCollection("entryentity");
        DynamicObject entry = null;
        // ismodified records whether the row was created now ("0") or an existing first row was
        // overwritten ("1").
        if (CollectionUtils.isEmpty(dataentry)) {
            entry = dataentry.addNew();
            entry.set("ismodified", "0");
        } else {
            entry = dataentry.get(0);
            entry.set("ismodified", "1");
        }
        if (entry == null) {
            return BaseResult.fail("");
        }

        entry.set("bqdybtse",sumbqdybtse);
        entry.set("sjje",sumsjje);

        //datatype 为 2 时取所属期止次月第一天，否则使用传入的申报日期（yyyy-MM-dd）
        if(requestParams.get("datatype")!= null && requestParams.get("datatype").equals("2")){
            entry.set("declaredate",DateUtils.getFirstDateOfMonth(DateUtils.addMonth(skssqz, 1)));
        }else{
            // In every other case, declaredate must be present as yyyy-MM-dd text.
            entry.set("declaredate",DateUtils.stringToDate(requestParams.get("declaredate").toString(),"yyyy-MM-dd"));
        }
        SaveServiceHelper.save(new DynamicObject[]{data});

        // #type is preferred and #templatetype is the fallback; if both are absent, the toString
        // call throws.
        String type = resultData.get("tpo_declare_main_tsc#type") != null ? resultData.get("tpo_declare_main_tsc#type").toString() : resultData.get("tpo_declare_main_tsc#templatetype").toString();//根据主表type判断是什么表格
        SourceOperateHelper.saveSourceEntity(type, requestParams.get("Id").toString());
        //业务对接数据
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // Only the main record is sent, after both saves and the source record, tagged with the
        // DECLARE type and the IMPORT event.
        collection.add(maindata);
        //发送数据
        DeclareMQSender.sendMQ(collection, "2", DeclareMQType.DECLARE.name(), DeclareMQEvent.IMPORT.name());
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }
}
