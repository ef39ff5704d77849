/*
 * Result of an engine call: a success flag, a message, a message code and optional data, built
 * through the two factory methods or the setters.
 */
package kd.taxc.bdtaxr.common.vo;

public class EngineResponse {
    /**
     * Boxed Boolean, so a response made with the no-argument constructor has a null flag rather
     * than false.
     */
    private Boolean success;
    private String message;
    private String msgCode;
    private Object data;

    /**
     * msgCode stays null on success.
     */
    public static EngineResponse success(String message, Object data) {
        EngineResponse response = new EngineResponse();
        response.setSuccess(Boolean.TRUE);
        response.setMessage(message);
        response.setData(data);
        return response;
    }

    /**
     * Failure results leave data null.
     */
    public static EngineResponse failByMsgCode(String message, String msgCode) {
        EngineResponse response = new EngineResponse();
        response.setSuccess(Boolean.FALSE);
        response.setMessage(message);
        response.setMsgCode(msgCode);
        return response;
    }

    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getMsgCode() { return msgCode; }
    public void setMsgCode(String msgCode) { this.msgCode = msgCode; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
