/*
 * Generic result envelope of code, message and data. ok sets code 200 with optional data and
 * leaves message null. fail sets code 500 with a message and leaves data null.
 */
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult {
    /**
     * 200 and 500 lie outside the Integer cache of -128..127, so compare codes with equals; a code
     * boxed from a separate 200 need not be the same object as OK.
     */
    public static final Integer OK = 200;
    public static final Integer FAIL = 500;
    private Integer code;
    private String message;
    private Object data;

    public static BaseResult ok() {
        return ok(null);
    }

    public static BaseResult ok(Object data) {
        BaseResult result = new BaseResult();
        result.setCode(OK);
        result.setData(data);
        return result;
    }

    public static BaseResult fail(String message) {
        BaseResult result = new BaseResult();
        result.setCode(FAIL);
        result.setMessage(message);
        return result;
    }

    public Integer getCode() { return code; }
    public void setCode(Integer code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
