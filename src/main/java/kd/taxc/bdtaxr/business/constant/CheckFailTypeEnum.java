/*
 * Two check-failure display modes, confirm and alert, each paired with a front-end action name and
 * a numeric code.
 */
package kd.taxc.bdtaxr.business.constant;

public enum  CheckFailTypeEnum {

    SHOW_CONFIRM("showConfirm", 0),
    SHOW_ALERT("showAlert", 1);

    private String failType;

    private int code;

    CheckFailTypeEnum(String failType, int code) {
        this.failType = failType;
        this.code = code;
    }
}
