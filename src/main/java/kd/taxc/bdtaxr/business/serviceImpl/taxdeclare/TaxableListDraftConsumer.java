/*
 * Consumes draft messages sent as JSON and writes the draft status and draft number back onto
 * bdtaxr_taxable_listing rows. onMessage resolves drafttype to a DraftCateGory and matches rows by
 * org, period start, month-end period end and draft category. For gtcp, it also matches taxation
 * system and tax area group. It then edits and saves the matched rows. The message is acked after
 * the save; it is discarded when the draft type is unknown or processing throws.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.DraftCateGory;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQMessage;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 底稿新增、保存和删除，回写 bdtaxr_taxable_listing 底稿状态和底稿编号
 */
public class TaxableListDraftConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(TaxableListDraftConsumer.class);
    private static final String BDTAXR_TAXABLE_LISTING = "bdtaxr_taxable_listing";
    /**
     * Unlike the declaration consumer's list, this one includes draftno, which onMessage writes.
     */
    private static final String FIELDS = "org,skssqq,skssqz,paystatus,declarestatus,taxcatetory,taxauthority,month," +
            "sbbcategory,dgcategory,draftstatus,sbbno,draftno,templateid,templatetype,modifytime";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        String messageText = (String) message;
        LOGGER.info("TaxableListDraftConsumer messageId:{}, message:{}", messageId, messageText);
        try {
            DraftMQMessage draftMQMessage = SerializationUtils.fromJsonString(messageText, DraftMQMessage.class);
            String drafttype = draftMQMessage.getDrafttype();
            DraftCateGory draftCateGory = DraftCateGory.valueOfDraftType(drafttype);
            if (draftCateGory != null) {
                // A date string that fails to parse throws inside the try block, which leads to a
                // discard.
                Date skssqq = DateUtils.stringToDate(draftMQMessage.getSkssqq());
                Date skssqz = DateUtils.stringToDate(draftMQMessage.getSkssqz());
                Date now = new Date();
                Long org = draftMQMessage.getOrg();
                // The start date must match exactly, while the end date first goes through
                // getLastDateOfMonth and trunc, matching how the declaration consumer builds its
                // period filter.
                QFilter filter = new QFilter("org", "=", org).and("skssqq", "=", skssqq)
                        .and("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(skssqz)))
                        .and("dgcategory", "=", draftCateGory.getCategory());
                if ("gtcp".equals(draftCateGory.getAppId())) {
                    filter.and("taxationsys", "=", draftMQMessage.getTaxationsys())
                            .and("taxareagroup", "=", draftMQMessage.getTaxareagroup());
                }

                DynamicObject[] load = BusinessDataServiceHelper.load(BDTAXR_TAXABLE_LISTING,
                        FIELDS, filter.toArray());
                if (load != null) {
                    for (DynamicObject dynamicObject : load) {
                        // A DELETE event sets draftstatus to nodata and clears draftno, whatever
                        // status or number the message carries.
                        if (DeclareMQEvent.DELETE.name().equals(draftMQMessage.getEvent())) {
                            dynamicObject.set("draftstatus", "nodata");
                            dynamicObject.set("draftno", null);
                        } else {
                            dynamicObject.set("draftstatus", draftMQMessage.getBillstatus());
                            // A blank bill number leaves the stored draftno untouched, so such a
                            // message updates only the status.
                            if (StringUtils.isNotBlank(draftMQMessage.getBillno())) {
                                dynamicObject.set("draftno", draftMQMessage.getBillno());
                            }
                        }
                        dynamicObject.set("modifytime", now);
                    }
                    SaveServiceHelper.save(load);
                }
                // The ack also happens when the filter matches no rows, because an empty load
                // still counts as processed.
                messageAcker.ack(messageId);
                LOGGER.info("TaxableListDraftConsumer ack messageId:{}, message:{}", messageId, messageText);
                return;
            }
        } catch (Throwable throwable) {
            LOGGER.error(String.format("TaxableListDraftConsumer execute error!messageId:%s, message:%s", messageId, messageText), throwable);
            messageAcker.discard(messageId);
        }
        // Reached for an unknown draft type, or after a failure has been logged.
        messageAcker.discard(messageId);
        LOGGER.info("TaxableListDraftConsumer discard messageId:{}, message:{}", messageId, messageText);
    }

}
