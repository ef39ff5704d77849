/*
 * Sends one message per draft in the list to QUEUE, copying the type, reference ids, formatted
 * period dates, status and number into a DraftMQMessage; an empty list sends nothing.
 */
package kd.taxc.bdtaxr.common.mq.draft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 发送底稿（tctb_draft_main）的操作消息，由应税清单回写底稿状态和编号。
 */
public class DraftMQSender {

    /** 底稿消息队列 */
    public static final String QUEUE = "kd.taxc.bdtaxr.draft";

    public static void sendMQ(List<DynamicObject> drafts, String type, String operateKey) {
        for (DynamicObject draft : drafts) {
            DraftMQMessage message = new DraftMQMessage();
            message.setTopic(type);
            // The null check comes before upper-casing, so the event stays null when no operate
            // key is passed.
            message.setEvent(operateKey == null ? null : operateKey.toUpperCase());
            message.setDrafttype(draft.getString("templatetype"));
            message.setOrg(DeclareMQSender.idOf(draft, "org"));
            // The draft's startdate and enddate go into the message's skssqq and skssqz fields.
            message.setSkssqq(DateUtils.format(draft.getDate("startdate")));
            message.setSkssqz(DateUtils.format(draft.getDate("enddate")));
            message.setTaxationsys(DeclareMQSender.idOf(draft, "taxationsys"));
            message.setTaxareagroup(DeclareMQSender.idOf(draft, "taxareagroup"));
            message.setBillstatus(draft.getString("billstatus"));
            message.setBillno(draft.getString("billno"));
            DeclareMQSender.publish(QUEUE, message);
        }
    }
}
