/*
 * Returns a successfully filed declaration to editing so it can be corrected under the "rectify"
 * operation. beginOperationTransaction reloads the first selected record and checks that its
 * declarestatus is "declared". It then snapshots the data to history, resets the status and
 * declarer/payment fields, marks the version as gzsb and saves. Next it runs unaudit, plus a
 * report write-back for ccxws, and finally deletes pending pay records that have no voucher. A
 * failed unaudit throws KDBizException. afterExecuteOperationTransaction fires the declare-main
 * change event.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl;
import kd.taxc.bdtaxr.common.declare.helper.TaxBureauServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;

/**
 * 税费申报-更正申报
 */
public class DeclareListRectifyOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(DeclareListRectifyOp.class);
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if("rectify".equals(operateKey)){
            String opreateType = "";
            try {
                // Any exception while reading the msgInput reason is ignored, leaving the reason
                // empty.
                opreateType = this.getOption().getVariableValue("msgInput");
            } catch (Exception e) {
            }
            DynamicObject[] dataEntities = args.getDataEntities();
            // Only the first selected entity is processed.
            Object pkValue  = dataEntities[0].getPkValue();
            DynamicObject declares = BusinessDataServiceHelper.loadSingle(pkValue, "tcvat_nsrxx");
            String checkZfInfo  = this.checkGzInfo(declares);
            // On a failed check, the result carries the message and the method returns before any
            // change is made.
            if(checkZfInfo!=null){
                this.operationResult.setSuccess(false);
                this.operationResult .setMessage(checkZfInfo);
                this.operationResult .setShowMessage(false);
                return;
            }
            // The history snapshot is saved before versiontype is set to gzsb, so the stored
            // extendParams keep the previous version type.
            String nsrtype = declares.getString("type");
            //保存历史申报数据
            saveHisSbbInfo(declares,opreateType,nsrtype);
            // 更新版本类型
            declares.set("versiontype","gzsb");
            if(!"ccxws".equals(nsrtype)) {
                // 设置数据类型
                declares.set("datatype", "1");
            }
            // The record returns to editing and unpaid. payer and declarer become 0L, and the pay
            // date, declaration date, declaration type and pay type are cleared.
            declares.set("declarestatus","editing");
            declares.set("paystatus","unpaid");
            declares.set("payer",0L);
            //清空缴款日期
            declares.set("paydate",null);
            declares.set("declarer",0L);
            declares.set("sbrq",null);
            declares.set("declaretype",null);
            declares.set("paytype",null);

            // The reset record is persisted before unaudit runs.
            SaveServiceHelper.update(declares);

            String entryentityId = dataEntities[0].getDataEntityType().getName();
            OperationResult unauditResult;
            // For ccxws, besides unaudit on tcret_query_report, the tcret DraftWriteBackService is
            // called with a one-element id list to write the declaration fields back to the
            // report.
            if ("ccxws".equals(nsrtype)) {
                //ccxws 类型在报表查询实体上撤销
                unauditResult = OperationServiceHelper.executeOperate("unaudit", "tcret_query_report", new Object[]{pkValue}, OperateOption.create());
                //回写申报报表字段
                ServiceInvokeUtils.invokeTaxcTcretService("DraftWriteBackService", "writeBackDeclareReportByField", new Object[]{Collections.singletonList(pkValue)});
            } else {
                //撤销
               unauditResult = OperationServiceHelper.executeOperate("unaudit", entryentityId, new Object[]{pkValue}, OperateOption.create());
            }
            logger.info("DeclareListRectifyOp中unaudit执行结果为{}", SerializationUtils.toJsonString(unauditResult));
            if(!unauditResult.isSuccess()) {
                // The exception carries unaudit's own message when it is non-blank; otherwise it
                // carries the localized default. The pay-record deletion below is then skipped.
                throw new KDBizException(StringUtil.isBlank(unauditResult.getMessage()) ? ResManager.loadKDString("更正申报操作失败，撤销未成功", "DeclareListRectifyOp_0", "taxc-bdtaxr", new Object[0]) : unauditResult.getMessage());
            }
            //删除缴款中间表记录
            QFilter isvoucherFilter =new QFilter("isvoucher","=","0");
            // All three filters must match, so only rows for this declaration with isvoucher "0"
            // and paystatus "2" are deleted, and rows with vouchers are kept.
            QFilter sbbidFilter =new QFilter("sbbid","=",String.valueOf(pkValue));
            QFilter paystatusFilter =new QFilter("paystatus","=","2");
            DeleteServiceHelper.delete("bdtaxr_pay_record",new QFilter[]{sbbidFilter, isvoucherFilter,paystatusFilter});
        }
    }

    /**
     * Returns null only for declarestatus "declared". Unlike voiding, payment status and vouchers
     * are not checked here.
     */
    private String checkGzInfo(DynamicObject declares){
        String declarestatus = declares.getString("declarestatus");
        if(!"declared".equals(declarestatus)) {
            return ResManager.loadKDString("只有“申报成功”的数据，才能更正申报", "DeclareListRectifyOp_3", "taxc-bdtaxr", new Object[0]);
        }
        return null;
    }
    /**
     * Captures the current declaration data under the org, type, formatted tax period and id, with
     * the old versiontype and the reason in extendParams, and saves it as JSON into
     * bdtaxr_history_sbb.
     */
    private void saveHisSbbInfo(DynamicObject declares,String opreateType,String nsrtype){
        //查询申报数据保存为历史申报版本
        long orgid = ((DynamicObject)declares.get("org")).getLong("id");
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setOrgId(orgid);//组织
        requestModel.setTemplateType(nsrtype);//申报类型
        requestModel.setSkssqq(DateUtils.format(declares.getDate("skssqq")));
        requestModel.setSkssqz(DateUtils.format(declares.getDate("skssqz")));
        requestModel.setId(declares.getLong("id"));//申报主表id
        Map extendParams = new HashMap();
        extendParams.put("versiontype",declares.get("versiontype"));
        extendParams.put("causedesc",opreateType);//扩展信息,操作原因
        requestModel.setExtendParams(extendParams);
        TaxDeclareDataService taxDeclareDataService = new TaxDeclareDataServiceImpl();
        DeclareResponseModel responseModel = taxDeclareDataService.queryData(requestModel);
        Map<String, String> olddata = responseModel.getData();
        String declaredata = JsonUtil.toJson(olddata);
        TaxBureauServiceHelper.saveData(declares, "bdtaxr_history_sbb",requestModel,declaredata);
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The change event uses the DeclareOperationEnum mapped from the operation key.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(dataEntities, DeclareOperationEnum.getEnumByKey(e.getOperationKey()));
    }
}
