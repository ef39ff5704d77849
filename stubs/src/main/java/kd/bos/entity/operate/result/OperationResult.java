/*
 * Gathers an operation's outcome: success flag, message, succeeded keys, errors, validation
 * results, bill numbers and count; mergeOperateResult folds another result in, and-ing success,
 * joining non-null messages with the line separator and adding its lists, bill numbers and count.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/** Host stand-in (Kingdee Cosmic platform): the outcome of an operation (host.Operations fills it). */
public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private int billCount;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    /** The operation's own errors, then every validator's errors. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> list = new ArrayList<>(allErrorInfo);
        for (ValidateResult r : validateResult.getValidateErrors()) {
            list.addAll(r.getAllErrorInfo());
        }
        return list;
    }

    /** Primary key -> bill number of the rows the operation was given. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** Adds another result of the same operation to this one. */
    public void mergeOperateResult(OperationResult other) {
        success = success && other.success;
        message = message == null ? other.message
                : other.message == null ? message : message + System.getProperty("line.separator") + other.message;
        successPkIds.addAll(other.successPkIds);
        allErrorInfo.addAll(other.allErrorInfo);
        validateResult.getValidateErrors().addAll(other.validateResult.getValidateErrors());
        validateResult.getErrorPkIds().addAll(other.validateResult.getErrorPkIds());
        billNos.putAll(other.billNos);
        billCount += other.billCount;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }
}
