/*
 * Mutable holder for the outcome of a check: a success flag, a failure message, a flag for whether
 * some later checks are skipped after a failure, and a failure category from CheckFailTypeEnum.
 */
package kd.taxc.bdtaxr.business.domain;

import kd.taxc.bdtaxr.business.constant.CheckFailTypeEnum;

public class CheckResultDto {
    // 校验结果
    boolean isCheckSuccess;

    // 失败消息
    String failMessage;

    // 失败后部分校验部分跳过
    boolean failIsFinish;

    // 失败类型
	CheckFailTypeEnum failType;

    public boolean isCheckSuccess() {
        return isCheckSuccess;
    }

    public void setCheckSuccess(boolean checkSuccess) {
        isCheckSuccess = checkSuccess;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public boolean isFailIsFinish() {
        return failIsFinish;
    }

    public void setFailIsFinish(boolean failIsFinish) {
        this.failIsFinish = failIsFinish;
    }

    public CheckFailTypeEnum getFailType() {
        return failType;
    }

    public void setFailType(CheckFailTypeEnum failType) {
        this.failType = failType;
    }

    /**
     * This is the only constructor, so callers must pass all four values, even on success; the
     * setters can change them afterwards.
     */
    public CheckResultDto(boolean isCheckSuccess,String failMessage,boolean failIsFinish,CheckFailTypeEnum failType){
        this.isCheckSuccess = isCheckSuccess;
        this.failMessage = failMessage;
        this.failIsFinish = failIsFinish;
        this.failType = failType;
    };
}
