/*
 * Consumes declaration messages sent as JSON and writes the declaration outcome (pay status,
 * declare status and declaration number) back onto matching bdtaxr_taxable_listing rows. onMessage
 * resolves the declare type to a DeclareCateGory and builds filters according to its app id. For
 * totf (apart from WHSYJSF) and tcret, the filters come from a service obtained through
 * TaxableListDeclareConsumerFactory. For gtcp, the filter adds taxation system and tax area group;
 * every other app id matches on org, period and category. Each filter is applied through
 * updateStatus, which loads, edits and saves the rows; the message is acked only when the category
 * resolves and the updates finish.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.taxablelist.TaxableListDeclareConsumerFactory;
import kd.taxc.bdtaxr.business.serviceImpl.taxablelist.TaxableListDeclareConsumerService;
import kd.taxc.bdtaxr.common.enums.DeclareCateGory;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessage;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessageData;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 纳税申报-税费申报表新增和保存，回写 bdtaxr_taxable_listing 申报表编号
 */
public class TaxableListDeclareConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(TaxableListDraftConsumer.class);
    private static final String BDTAXR_TAXABLE_LISTING = "bdtaxr_taxable_listing";
    /**
     * updateStatus writes paystatus, declarestatus, sbbno and modifytime, and all four are listed
     * here.
     */
    private static final String FIELDS = "org,skssqq,skssqz,paystatus,declarestatus,taxcatetory,taxauthority,month,sbbcategory,dgcategory,draftstatus,sbbno,templateid,templatetype,modifytime";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        // The cast sits before the try block, so a payload that is not a String throws before
        // either ack or discard is reached.
        String messageText = (String) message;
        LOGGER.info("TaxableListDeclareConsumer messageId:{}, message:{}", messageId, messageText);
        try {
            DeclareMQMessage declareMQMessage = SerializationUtils.fromJsonString(messageText, DeclareMQMessage.class);
            String templateType = declareMQMessage.getDeclareType();
            // A null result means the template type maps to no category; control then skips to the
            // discard after the try block.
            DeclareCateGory declareCateGory = DeclareCateGory.valueOfTemplateType(templateType);
            if (declareCateGory != null) {
                String sbbid = declareMQMessage.getSbbid();
                Long org = declareMQMessage.getOrg();
                Long taxauthority = declareMQMessage.getTaxauthority();
                String category = declareCateGory.getCategory();
                DateUtils.getFirstDateOfMonth(new Date());
                // WHSYJSF is excluded here even though its app id may be totf, so it falls to the
                // final branch, where a tax-category condition is added for it.
                if ("totf".equals(declareCateGory.getAppId()) && declareCateGory != DeclareCateGory.WHSYJSF) {
                    callUpdateTaxableList(declareMQMessage, declareCateGory, declareCateGory.getAppId());
                } else if ("tcret".equals(declareCateGory.getAppId())) {
                    callUpdateTaxableList(declareMQMessage, declareCateGory, declareCateGory.getAppId());
                } else if ("gtcp".equals(declareCateGory.getAppId())) {
                    // Only the end date goes through getLastDateOfMonth and trunc before matching;
                    // the start date is compared exactly as parsed.
                    Date skssqq = DateUtils.stringToDate(declareMQMessage.getSkssqq());
                    Date skssqz = DateUtils.stringToDate(declareMQMessage.getSkssqz());
                    QFilter filter = new QFilter("org", "=", org).and("skssqq", "=", skssqq)
                            .and("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(skssqz))).and("sbbcategory", "=", category)
                            .and("taxationsys", "=", declareMQMessage.getTaxationsys())
                            .and("taxareagroup", "=", declareMQMessage.getTaxareagroup());
                    updateStatus(declareMQMessage, filter);
                } else {
                    Date skssqq = DateUtils.stringToDate(declareMQMessage.getSkssqq());
                    Date skssqz = DateUtils.stringToDate(declareMQMessage.getSkssqz());
                    // 缴款消息以申报表上的所属期为准
                    if (DeclareMQEvent.PAY.name().equals(declareMQMessage.getTopic())) {
                        // sbbid must parse as a long; a NumberFormatException, or a failed lookup
                        // below, is caught and leads to a discard.
                        QFilter qFilter = new QFilter("id", "=", Long.parseLong(sbbid));
                        DynamicObject tcvat_nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,org,skssqq,skssqz", new QFilter[]{qFilter});
                        skssqq = tcvat_nsrxx.getDate("skssqq");
                        skssqz = tcvat_nsrxx.getDate("skssqz");
                    }
                    QFilter filter = new QFilter("org", "=", org).and("skssqq", "=", skssqq)
                            .and("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(skssqz))).and("sbbcategory", "=", category);
                    // This narrows WHSYJSF to the listing rows whose taxcatetory equals the base
                    // tax id of DeclareTaxType.WHSYJSF.
                    if (declareCateGory == DeclareCateGory.WHSYJSF) {
                        filter.and("taxcatetory", "=", DeclareTaxType.WHSYJSF.getBaseTaxId());
                    }
                    // For tcvat, tccit and tcct the tax authority is left out, so rows under every
                    // authority for the same org, period and category are updated.
                    if (!Arrays.asList("tcvat", "tccit", "tcct").contains(declareCateGory.getAppId())) {
                        filter.and("taxauthority", "=", taxauthority);
                    }
                    updateStatus(declareMQMessage, filter);
                }
                // The ack comes only after every updateStatus call in the chosen branch has saved.
                messageAcker.ack(messageId);
                LOGGER.info("TaxableListDeclareConsumer ack messageId:{}, message:{}", messageId, messageText);
                return;
            }
        } catch (Throwable throwable) {
            // Any Throwable, including failures while saving, is logged with the message id and
            // full text, and the message is discarded rather than acked.
            LOGGER.error(String.format("TaxableListDeclareConsumer execute error!messageId:%s, message:%s", messageId, messageText), throwable);
            messageAcker.discard(messageId);
        }
        // Reached when the category is null or after an exception; a processed message returns
        // before this point.
        messageAcker.discard(messageId);
        LOGGER.info("TaxableListDeclareConsumer discard messageId:{}, message:{}", messageId, messageText);
    }

    /**
     * The app-specific service may return any number of filters. Null entries are skipped, and
     * each remaining filter runs its own load and save. A row matched by two filters is therefore
     * written twice, each time with the same values.
     */
    private void callUpdateTaxableList(DeclareMQMessage declareMQMessage, DeclareCateGory declareCateGory, String appId) {
        TaxableListDeclareConsumerService service = TaxableListDeclareConsumerFactory.getService(appId);
        List<QFilter> lists = service.getUpdateFilters(declareMQMessage, declareCateGory);
        if (EmptyCheckUtils.isNotEmpty(lists)) {
            for (QFilter qFilter : lists) {
                if (qFilter != null) {
                    updateStatus(declareMQMessage, qFilter);
                }
            }
        }
    }

    /**
     * 按消息明细逐条更新应税清单状态
     */
    private void doEntryDataUpdate(DeclareMQMessage declareMQMessage, Long org, Long taxauthority, String category, Date month) {
        // Each message data entry produces its own filter. The end date is compared with <= rather
        // than =, so listing rows ending on or before the entry's end date are matched.
        List<DeclareMQMessageData> data = declareMQMessage.getData();
        for (DeclareMQMessageData declareMQMessageData : data) {
            Date skssqq = DateUtils.stringToDate(declareMQMessageData.getSkssqq());
            Date skssqz = DateUtils.stringToDate(declareMQMessageData.getSkssqz());
            // If the tax type does not parse, getTaxcatetory returns 0L, and the filter then
            // matches rows whose taxcatetory is 0.
            Object taxcatetory = getTaxcatetory(declareMQMessageData);
            QFilter filter = new QFilter("org", "=", org).and("skssqq", "=", DateUtils.trunc(skssqq))
                    .and("skssqz", "<=", DateUtils.trunc(skssqz)).and("sbbcategory", "=", category)
                    .and("taxcatetory", "=", taxcatetory).and("taxauthority", "=", taxauthority);
            updateStatus(declareMQMessage, filter);
        }
    }


    /**
     * Parses the entry's tax type as a long id. A parse failure is logged and answered with 0L
     * instead of being thrown.
     */
    private Long getTaxcatetory(DeclareMQMessageData declareMQMessageData) {
        try {
            return Long.parseLong(declareMQMessageData.getTaxType());
        } catch (Exception exception) {
            LOGGER.error(exception.getMessage());
        }
        return 0L;
    }


    /**
     * 按 totf 申报表明细的征收品目逐条更新应税清单状态
     */
    private void doTotfUpdate(DeclareMQMessage declareMQMessage, String sbbid, String category, Date month) {
        // On SAVE events the thread pauses for three seconds before querying the declaration. An
        // interrupt is only logged, and processing continues.
        if (DeclareMQEvent.SAVE.name().equals(declareMQMessage.getEvent())) {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
            }
        }
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(sbbid));
        // Selecting entryentity fields yields one row per entry line of the declaration, with
        // startdate, enddate and zspm aliased to skssqq, skssqz and zspm.
        DynamicObjectCollection tcvat_nsrxx = QueryServiceHelper.query("totf_tysb_declare_main", "id,org,billno,type,declaredate," +
                "taxauthority,declarestatus,paystatus,entryentity.startdate as skssqq,entryentity.enddate as skssqz," +
                "entryentity.zspm as zspm", new QFilter[]{qFilter});
        LOGGER.info("tcvat_nsrxx.size():{}", tcvat_nsrxx.size());
        if (tcvat_nsrxx.size() > 0) {
            for (DynamicObject tcvatNsrxx : tcvat_nsrxx) {
                // Entry lines without a zspm cannot be mapped to a tax category and are skipped.
                if (tcvatNsrxx.getString("zspm") == null) {
                    continue;
                }
                Date skssqq = tcvatNsrxx.getDate("skssqq");
                Date skssqz = tcvatNsrxx.getDate("skssqz");
                Long org = tcvatNsrxx.getLong("org");
                Long taxauthority = tcvatNsrxx.getLong("taxauthority");
                // The zspm name is resolved together with the category. A null result means no
                // mapping exists, and that entry line updates nothing.
                Object taxcatetory = ZspmEnum.getTaxcatetoryByNameAndTemplateType(tcvatNsrxx.getString("zspm"), category);
                if (taxcatetory == null) {
                    continue;
                }
                QFilter filter = new QFilter("org", "=", org).and("skssqq", "=", DateUtils.trunc(skssqq))
                        .and("skssqz", "<=", DateUtils.trunc(skssqz)).and("sbbcategory", "=", category)
                        .and("taxcatetory", "=", taxcatetory).and("taxauthority", "=", taxauthority);
                updateStatus(declareMQMessage, filter);
            }
        }
    }

    /**
     * 更新应税清单的申报、缴款状态及申报表编号
     */
    private void updateStatus(DeclareMQMessage declareMQMessage, QFilter filter) {
        // Loads every listing row matching the filter, with only the columns named in FIELDS.
        DynamicObject[] load = BusinessDataServiceHelper.load(BDTAXR_TAXABLE_LISTING,
                FIELDS, filter.toArray());
        if (load != null) {
            // One timestamp is shared by all rows changed in this call.
            Date now = new Date();
            for (DynamicObject dynamicObject : load) {
                // A DELETE event resets the row to unpaid and nodata and clears sbbno. Any other
                // event copies paystatus, declarestatus and the bill number from the message.
                if (DeclareMQEvent.DELETE.name().equals(declareMQMessage.getEvent())) {
                    dynamicObject.set("paystatus", "unpaid");
                    dynamicObject.set("declarestatus", "nodata");
                    dynamicObject.set("sbbno", null);
                } else {
                    dynamicObject.set("paystatus", declareMQMessage.getPaystatus());
                    dynamicObject.set("declarestatus", declareMQMessage.getDeclarestatus());
                    dynamicObject.set("sbbno", declareMQMessage.getBillno());
                }
                dynamicObject.set("modifytime", now);
            }
            // All loaded rows are saved in a single batch call.
            SaveServiceHelper.save(load);
        }
    }
}
