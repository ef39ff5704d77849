/*
 * One key's error message, at level Error until setLevel changes it.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Host stand-in (Kingdee Cosmic platform): an error of an operation. */
public class OperateErrorInfo implements IOperateInfo {
    private Object pkValue;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }
}
