/*
 * Immutable pair of a pass flag and a reason message, both set once through the constructor.
 */
package kd.taxc.bdtaxr.common.refactor.formula.verify;

/**
 * 校验结果：是否通过及不通过的原因
 */
public class CheckResult {
    private String reason;
    private boolean success;

    public CheckResult(String reason, boolean success) {
        this.reason = reason;
        this.success = success;
    }

    public String getReason() {
        return reason;
    }

    public boolean isSuccess() {
        return success;
    }
}
