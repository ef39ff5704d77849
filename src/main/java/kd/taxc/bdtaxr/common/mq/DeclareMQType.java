/*
 * Declare message topics; build stores the caller's type text unchanged.
 */
package kd.taxc.bdtaxr.common.mq;

/**
 * 申报消息主题：申报表、缴款、底稿。
 */
public enum DeclareMQType {
    DECLARE, PAY, DRAFT
}
