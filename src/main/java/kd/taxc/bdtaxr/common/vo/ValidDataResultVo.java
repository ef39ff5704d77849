/*
 * Outcome of a data validation: a success flag, a message and optional data, made by success() or
 * fail(message).
 */
package kd.taxc.bdtaxr.common.vo;

public class ValidDataResultVo {
    private Boolean success;
    private String message;
    private Object data;

    /**
     * Success results have no message and no data.
     */
    public static ValidDataResultVo success() {
        ValidDataResultVo vo = new ValidDataResultVo();
        vo.setSuccess(Boolean.TRUE);
        return vo;
    }

    /**
     * The message is stored as given, null included.
     */
    public static ValidDataResultVo fail(String message) {
        ValidDataResultVo vo = new ValidDataResultVo();
        vo.setSuccess(Boolean.FALSE);
        vo.setMessage(message);
        return vo;
    }

    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
