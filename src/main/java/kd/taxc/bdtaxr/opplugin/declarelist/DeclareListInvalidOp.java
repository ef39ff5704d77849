/*
 * Voids a successfully filed tax declaration when the "invalid" operation runs.
 * beginOperationTransaction reloads the selected record from tcvat_nsrxx and runs it through
 * checkZfInfo. If the record passes, saveHisSbbInfo snapshots the current declaration data into
 * bdtaxr_history_sbb, the record is updated, and then cancelapply and unaudit run one after the
 * other. A failure in either of those two operations throws KDBizException and stops the
 * operation. afterExecuteOperationTransaction then fires the declare-main change event for the
 * processed entities.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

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
import kd.bos.servicehelper.QueryServiceHelper;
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

/**
 * 税费申报-作废申报
 */
public class DeclareListInvalidOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(DeclareListInvalidOp.class);
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if("invalid".equals(operateKey)){
            // The void reason comes from the option variable msgInput. Any exception while reading
            // it is ignored, so the reason simply stays empty.
            String opreateType = "";
            try {
                opreateType = this.getOption().getVariableValue("msgInput");
            } catch (Exception e) {
            }
            DynamicObject[] dataEntities = args.getDataEntities();
            // 作废
            Object pkValue  = dataEntities[0].getPkValue();
            // The full record is reloaded by primary key so that the status, org and period fields
            // come from stored data rather than from the operation's entity.
            DynamicObject declares = BusinessDataServiceHelper.loadSingle(pkValue, "tcvat_nsrxx");
            String checkZfInfo  = this.checkZfInfo(declares);
            // A non-null message means validation failed: the result is marked unsuccessful with
            // that message, and the method returns before anything is saved or executed.
            if(checkZfInfo!=null){
                this.operationResult.setSuccess(false);
                this.operationResult .setMessage(checkZfInfo);
                this.operationResult .setShowMessage(false);
                return;
            }
            String nsrtype = declares.getString("type");
            // The history snapshot is taken before datatype is changed and saved, so it holds the
            // declaration as it was before voiding.
            saveHisSbbInfo(declares,opreateType,nsrtype);
            if(!"ccxws".equals(nsrtype)) {
                // 设置数据类型
                declares.set("datatype", "1");
            }
            SaveServiceHelper.update(declares);
            // For types other than ccxws, this entity name of the selected record is the target of
            // cancelapply.
            String entryentityId = dataEntities[0].getDataEntityType().getName();
            OperationResult cancelapplyResult;
            if ("ccxws".equals(nsrtype)) {
                //ccxws 类型在报表查询实体上作废
                cancelapplyResult = OperationServiceHelper.executeOperate("cancelapply", "tcret_query_report", new Object[]{pkValue}, OperateOption.create());
            } else {
                //作废
                cancelapplyResult = OperationServiceHelper.executeOperate("cancelapply", entryentityId, new Object[]{pkValue}, OperateOption.create());
            }
            logger.info("DeclareListInvalidOp中cancelapply执行结果为{}", SerializationUtils.toJsonString(cancelapplyResult));
            // A failed cancelapply throws here, so unaudit never runs.
            if(!cancelapplyResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("作废申报操作失败", "DeclareListInvalidOp_0", "taxc-bdtaxr", new Object[0]));
            }
            OperationResult unauditResult;
            // The ccxws type unaudits on tcret_query_report. Every other type unaudits on
            // tcvat_zzs_declare_list, not on the entity name that cancelapply used.
            if ("ccxws".equals(nsrtype)) {
                //ccxws 类型作废后，撤销
                unauditResult = OperationServiceHelper.executeOperate("unaudit", "tcret_query_report", new Object[]{pkValue}, OperateOption.create());
            } else {
                //作废后，撤销
                unauditResult = OperationServiceHelper.executeOperate("unaudit", "tcvat_zzs_declare_list", new Object[]{pkValue}, OperateOption.create());
            }
            logger.info("DeclareListInvalidOp中unaudit执行结果为{}", SerializationUtils.toJsonString(unauditResult));
            if(!unauditResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("作废申报操作失败，撤销未成功", "DeclareListInvalidOp_1", "taxc-bdtaxr", new Object[0]));
            }
        }
    }

    /**
     * Returns null when voiding is allowed, otherwise the first localized message that applies.
     * declarestatus must be "declared", paystatus must be "unpaid" or "nopay", and no voucher may
     * exist; for example, a record that is declared but paid gets the second message.
     */
    private String checkZfInfo(DynamicObject declares) {
        String declarestatus = declares.getString("declarestatus");
        String paystatus = declares.getString("paystatus");
        if(!"declared".equals(declarestatus)) {
            return ResManager.loadKDString("只有“申报成功”的数据，才能作废申报", "DeclareListInvalidOp_4", "taxc-bdtaxr", new Object[0]);
        } else if (!"unpaid".equals(paystatus) && !"nopay".equals(paystatus)) {
            return ResManager.loadKDString("只有“未缴款”或“无需缴款”的数据，才能作废申报", "DeclareListInvalidOp_5", "taxc-bdtaxr", new Object[0]);
        }
        if(judgeGenerCert(declares.getPkValue().toString())){
            return ResManager.loadKDString("税金缴纳单已生成凭证，请先删除凭证再操作", "DeclareListInvalidOp_6", "taxc-bdtaxr", new Object[0]);
        }
        return null;
    }

    /**
     * 作废后触发申报主表变更事件
     * @param e 操作后参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction and maps the operation key to a DeclareOperationEnum before
        // firing the change event for all data entities.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(dataEntities, DeclareOperationEnum.getEnumByKey(e.getOperationKey()));
    }

    /**
     * Returns true if any bdtaxr_pay_record row has sbbid equal to the declaration id, compared as
     * a string, and isvoucher "1", meaning a voucher has been generated.
     */
    private boolean judgeGenerCert(String sbbid) {
        QFilter filter = new QFilter("sbbid", "=",sbbid).and("isvoucher","=","1");
        return QueryServiceHelper.exists("bdtaxr_pay_record",new QFilter[]{filter});

    }




    /**
     * Builds the request from the org id, type, formatted tax period start and end, and record id,
     * plus versiontype and the reason in extendParams. It queries the current declaration data,
     * serializes it to JSON and saves it as a bdtaxr_history_sbb version.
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
}
