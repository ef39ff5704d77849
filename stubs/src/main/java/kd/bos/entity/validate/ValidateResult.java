package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Host stand-in (Kingdee Cosmic platform): the errors one validator (by its key) found. */
public class ValidateResult {
    private final String validatorKey;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public ValidateResult(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** The error messages, one per line. */
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo info : allErrorInfo) {
            sb.append(sb.length() > 0 ? System.getProperty("line.separator") : "").append(info.getMessage());
        }
        return sb.toString();
    }
}
