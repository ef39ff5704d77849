/*
 * Publishes one declare message per record to DeclareMQSender.QUEUE, built from its skssqq/skssqz
 * dates, the DECLARE type and the operate key; an empty array sends nothing.
 */
package kd.taxc.bdtaxr.common.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发送 3.0 申报表（tpo_declare_main_tsc）的操作消息，与 2.0 申报消息同一队列。
 */
public class MultiDeclareMQSender {

    public static void sendMQ(DynamicObject[] declares, String operateKey) {
        for (DynamicObject declare : declares) {
            DeclareMQSender.publish(DeclareMQSender.QUEUE, DeclareMQSender.build(declare, declare.getDate("skssqq"),
                    declare.getDate("skssqz"), DeclareMQType.DECLARE.name(), operateKey, null));
        }
    }
}
