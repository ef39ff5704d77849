/*
 * Wraps a success flag, a result code, a message and a typed payload, built through the two static
 * factories or the setters.
 */
package kd.taxc.bdtaxr.common.dto;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class TaxResult<T> {
    private boolean success;
    private String code;
    private String message;
    private T data;

    /**
     * Sets success to true and takes the code from TaxcErrorCode.TAXC_SUCCESS_CODE, leaving the
     * message null.
     */
    public static <T> TaxResult<T> success(T data) {
        TaxResult<T> r = new TaxResult<>();
        r.setSuccess(true);
        r.setCode(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode());
        r.setData(data);
        return r;
    }

    /**
     * The success flag is not set, so it keeps the boolean default false; the code is the literal
     * "500" and data stays null.
     */
    public static <T> TaxResult<T> fail(String message) {
        TaxResult<T> r = new TaxResult<>();
        r.setCode("500");
        r.setMessage(message);
        return r;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
}
