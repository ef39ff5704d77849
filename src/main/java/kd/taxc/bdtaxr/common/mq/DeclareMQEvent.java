/*
 * Declare message event names; DeclareMQSender.build upper-cases the event text it is given.
 */
package kd.taxc.bdtaxr.common.mq;

/**
 * 申报消息事件（消息中以大写名称传递）。
 */
public enum DeclareMQEvent {
    SAVE, DELETE, SUBMIT, UNSUBMIT, AUDIT, UNAUDIT, IMPORT, APPLY, CANCELAPPLY, PAY
}
