package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Host stand-in (Kingdee Cosmic platform): an error found by a validator on one data row. */
public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String errorKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        setPkValue(pkValue);
        setMessage(message);
        setLevel(level);
    }
}
