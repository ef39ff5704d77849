/*
 * Builds taxable-list update filters for "totf" declarations. Delete messages are handled from the
 * entries in the message, while other events re-read the declaration's entry rows by sbbid. Both
 * paths scope each filter by org, tax authority, category and tax category, then add a period or
 * key condition. Entries whose period starts and ends on one day switch to a bill-number key on
 * delete and to the declare date on update.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxablelist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.DeclareCateGory;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessage;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessageData;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TotfTaxableListDeclareConsumerService implements TaxableListDeclareConsumerService{

    private static final Log LOGGER = LogFactory.getLog(TotfTaxableListDeclareConsumerService.class);

    /**
     * Only the DELETE event uses the message entries; all other events query the stored
     * declaration.
     */
    @Override
    public List<QFilter> getUpdateFilters(DeclareMQMessage declareMQMessage, DeclareCateGory declareCateGory) {
        List<QFilter> lists;
        if (DeclareMQEvent.DELETE.name().equals(declareMQMessage.getEvent())) {
            lists = doTotfEntryDataUpdate(declareMQMessage, declareCateGory);
        }else{
            lists = doTotfUpdate(declareMQMessage, declareCateGory);
        }
        return lists;
    }

    private List<QFilter> doTotfEntryDataUpdate(DeclareMQMessage declareMQMessage, DeclareCateGory declareCateGory) {
        List<QFilter> lists = new ArrayList<>();
        List<DeclareMQMessageData> datas = declareMQMessage.getData();
        Long org = declareMQMessage.getOrg();
        Long taxauthority = declareMQMessage.getTaxauthority();
        String category = declareCateGory.getCategory();
        DeclareMQMessageData anyOne = null;
        for (DeclareMQMessageData data : datas) {
            Date skssqq = DateUtils.stringToDate(data.getSkssqq());
            Date skssqz = DateUtils.stringToDate(data.getSkssqz());

            Object taxcatetory = getTaxcatetory(data);
            // Entries whose dates fail to parse are skipped, but a taxtype that fails to parse
            // still yields a filter with tax category 0.
            if(skssqq != null && skssqz != null){
                QFilter keyFilter = new QFilter("skssqq","=",DateUtils.trunc(skssqq))
                        .and(new QFilter("skssqz","<=",DateUtils.trunc(skssqz)));

                if (taxcatetory != null) {
                    // A same-day entry swaps the period key for its bill number, so each entry
                    // with both dates gives one filter. Example: two ranged entries and one
                    // same-day entry, all with valid dates, give three filters.
                    if (skssqq.equals(skssqz)) {
                        keyFilter = new QFilter("sbbno", "=", data.getBillNo());
                    }
                    //构建分单据的过滤条件
                    QFilter filter = new QFilter("org", "=", org)
                            .and("sbbcategory", "=", category)
                            .and("taxcatetory", "=", taxcatetory)
                            .and("taxauthority","=", taxauthority);
                    filter.and(keyFilter);
                    lists.add(filter);
                }
            }
        }
        return lists;
    }

    /**
     * 解析税种id，解析失败时返回0
     */
    private Long getTaxcatetory(DeclareMQMessageData data) {
        try {
            return Long.parseLong(data.getTaxType());
        }catch(Exception e) {
            LOGGER.error(e.getMessage());
        }
        return 0L;
    }

    /**
     * Update path: the query returns one row per entry of the main declaration, with header fields
     * repeated on each row, and each row whose zspm maps to a tax category gives one filter.
     */
    private List<QFilter> doTotfUpdate(DeclareMQMessage declareMQMessage, DeclareCateGory declareCateGory) {
        List<QFilter> lists = new ArrayList<>();
        if (DeclareMQEvent.SAVE.name().equals(declareMQMessage.getEvent())) {
            try {
                Thread.sleep(3000);//保存事件先等待再查询
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
            }
        }
        String sbbid = declareMQMessage.getSbbid();
        Long org = declareMQMessage.getOrg();
        Long taxauthority = declareMQMessage.getTaxauthority();
        String category = declareCateGory.getCategory();
        // 查询申报主单据及其分录
        QFilter qFilter = new QFilter("id", "=", StringUtil.isNotBlank(sbbid) ? Long.parseLong(sbbid) : 0L);
        DynamicObjectCollection tcvat_nsrxx =
                QueryServiceHelper.query("totf_tysb_declare_main",
                        "id,org,billno,type,declaredate,taxauthority,declarestatus,paystatus,entryentity.startdate as skssqq,entryentity.enddate as skssqz,entryentity.zspm" +
                                " as zspm", new QFilter[]{qFilter});

        LOGGER.info("tcvat_nsrxx.size():{}", tcvat_nsrxx.size());
        Date declaredate = null;
        //遍历申报分录，构建过滤条件
        for (DynamicObject tcvatNsrxx : tcvat_nsrxx) {
            Date skssqq = tcvatNsrxx.getDate("skssqq");//税款所属期起
            Date skssqz = tcvatNsrxx.getDate("skssqz");//税款所属期止
            if (skssqq != null && skssqz != null) {
                // The message's org and tax authority are replaced by the values read from each
                // row, so filters follow the stored declaration.
                org = tcvatNsrxx.getLong("org");
                taxauthority = tcvatNsrxx.getLong("taxauthority");
                // The tax category is resolved from the entry's zspm name together with the
                // category; a null result means no filter for that row.
                Object taxcatetory = ZspmEnum.getTaxcatetoryByNameAndTemplateType(tcvatNsrxx.getString("zspm"),category);
                QFilter dataFilter = new QFilter("skssqq","=",DateUtils.trunc(skssqq))
                        .and("skssqz","<=",DateUtils.trunc(skssqz));
                if (taxcatetory != null) {
                    // declaredate is reassigned on each row and is only consulted for the row just
                    // read.
                    declaredate = tcvatNsrxx.getDate("declaredate");
                    //所属期起止相同时，按申报日期过滤
                    if (skssqq.compareTo(skssqz) == 0 && declaredate != null) {
                        // Example: a row whose period starts and ends on the same day and has a
                        // declare date yields a filter with both period ends equal to that declare
                        // date, replacing the start-equals, end-on-or-before condition.
                        dataFilter = new QFilter("skssqq","=",declaredate)
                                .and("skssqz","=",declaredate);
                    }

                    QFilter filter = new QFilter("org", "=", org)
                            .and("sbbcategory", "=", category)
                            .and("taxcatetory", "=", taxcatetory)
                            .and("taxauthority","=", taxauthority);
                    filter.and(dataFilter);
                    lists.add(filter);
                }
            }
        }
        return lists;
    }
}
