/*
 * After the transaction of a submit, unsubmit, audit or unaudit operation, sends the records'
 * primary keys to DeclareUtils.submit and copies its outcome onto the plugin's operation result.
 * On success, validation errors are cleared, and for audit only, the keys go to a remote sync
 * service as strings. On failure, either one fatal error with the returned message is added and
 * every success id is dropped, or each error in the returned OperationResult becomes a fatal error
 * and its key is removed from the success ids.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * @description: 提交、撤销提交、审核、反审核
 */
public class DeclareListSubmitOp extends AbstractOperationServicePlugIn {

    private static Log LOGGER = LogFactory.getLog(DeclareListSubmitOp.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String operateKey = args.getOperationKey();
        if ("submit".equals(operateKey) || "unsubmit".equals(operateKey)|| "audit".equals(operateKey) || "unaudit".equals(operateKey)) {
            LOGGER.info("input submitop");
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> keyList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // allMatch is true for an empty list too, so both no records and only unsaved records
            // (all keys null) return here with the result left as it was.
            boolean isForm = keyList.stream().allMatch(Objects::isNull);
            if (isForm) {
                return;
            }
            // Passes the keys, the operation key, a fixed entity name, a true flag and this bill's
            // own entity name.
            ValidDataResultVo submit = DeclareUtils.submit(keyList, operateKey, "tcvat_nsrxx", true, billEntityType.getName());
            if (submit.getSuccess()) {
                operationResult.setSuccess(true);
                // String.valueOf turns any null key into the text "null", so the sync gets one
                // entry per record, in record order.
                List<Object> ids = Arrays.stream(dataEntities).map(e -> String.valueOf(e.getPkValue())).collect(Collectors.toList());
                operationResult.getValidateResult().getValidateErrors().clear();
                syncMbksData(operateKey, ids);
            } else {
                if (submit.getData() == null) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(submit.getMessage());
                    operationResult.getSuccessPkIds().clear();
                    ValidationErrorInfo e = new ValidationErrorInfo();
                    e.setMessage(submit.getMessage());
                    e.setLevel(ErrorLevel.FatalError);
                    operationResult.getAllErrorInfo().add(e);
                } else {
                    OperationResult result = (OperationResult) submit.getData();
                    List<IOperateInfo> errorInfo = result.getAllErrorOrValidateInfo();
                    // With two or more errors the second one's message is shown; with three
                    // errors, for example, index 1 is used, and with none the returned result's
                    // own message is used.
                    if (errorInfo.size() > 1) {
                        operationResult.setMessage(errorInfo.get(1).getMessage());
                    } else if (errorInfo.size() > 0) {
                        operationResult.setMessage(errorInfo.get(0).getMessage());
                    } else {
                        operationResult.setMessage(result.getMessage());
                    }
                    for (IOperateInfo info : errorInfo) {
                        ValidationErrorInfo e = new ValidationErrorInfo();
                        e.setPkValue(info.getPkValue());
                        e.setMessage(info.getMessage());
                        e.setLevel(ErrorLevel.FatalError);
                        operationResult.getAllErrorInfo().add(e);
                        // Matching uses equals on the key value, so a key of a different type from
                        // the stored success ids is not removed.
                        operationResult.getSuccessPkIds().removeIf(o -> o.equals(info.getPkValue()));
                    }
                    operationResult.setSuccess(false);
                }
            }
        }
    }
    /**
     * Only audit triggers the sync; the other three operations return without a call.
     */
    private void syncMbksData(String operateKey, List<Object> keyList){
        if (StringUtils.equals("audit", operateKey)) {
            DispatchServiceHelper.invokeBizService("taxc", "tccit", "MbksTaxbookSyncService","syncData" ,new Object[]{keyList});
        }
    }
}
