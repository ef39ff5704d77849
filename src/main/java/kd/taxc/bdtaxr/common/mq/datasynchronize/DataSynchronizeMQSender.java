/*
 * Publishes the given SynchronizeParam unchanged to QUEUE via DeclareMQSender.publish; the caller
 * fills in the id, template type and org.
 */
package kd.taxc.bdtaxr.common.mq.datasynchronize;

import kd.taxc.bdtaxr.common.mq.DeclareMQSender;

/**
 * 申报表保存、引入后发送数据同步消息。
 */
public class DataSynchronizeMQSender {

    /** 数据同步消息队列 */
    public static final String QUEUE = "kd.taxc.bdtaxr.datasynchronize";

    public static void sendMessage(SynchronizeParam param) {
        DeclareMQSender.publish(QUEUE, param);
    }
}
