/*
 * Builds taxable-list update filters for "tcret" declarations. A delete is handled from the
 * entries carried in the message, while other events re-read the declaration by sbbid from the
 * database. Each filter is scoped by org, tax authority and category, then narrowed by tax
 * category and period. Entries whose period starts and ends on one day get no period filter of
 * their own and are folded into one extra filter: by bill number on delete, and by declare date
 * for the YHS tax on update.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxablelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.DeclareCateGory;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessage;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessageData;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TcretTaxableListDeclareConsumerService implements TaxableListDeclareConsumerService{

    private static final Log LOGGER = LogFactory.getLog(TcretTaxableListDeclareConsumerService.class);

    /**
     * Only the DELETE event reads the message entries; every other event, SAVE included, takes the
     * database query path.
     */
    @Override
    public List<QFilter> getUpdateFilters(DeclareMQMessage declareMQMessage, DeclareCateGory declareCateGory) {
        List<QFilter> lists;
        if (DeclareMQEvent.DELETE.name().equals(declareMQMessage.getEvent())) {
            lists = doTcretEntryDataUpdate(declareMQMessage, declareCateGory);
        }else{
            lists = doTcretUpdate(declareMQMessage, declareCateGory);
        }
        return lists;
    }

    /**
     * For each ranged entry, this matches rows whose period starts on the entry's start day and
     * ends on or before its end day; the tax category is the parsed taxtype, which is 0 when
     * unparseable and is still used.
     */
    private List<QFilter> doTcretEntryDataUpdate(DeclareMQMessage declareMQMessage, DeclareCateGory declareCateGory) {
        List<QFilter> lists = new ArrayList<>();
        List<DeclareMQMessageData> datas = declareMQMessage.getData();
        Long org = declareMQMessage.getOrg();
        Long taxauthority = declareMQMessage.getTaxauthority();
        String category = declareCateGory.getCategory();
        DeclareMQMessageData anyOne = null;
        for (DeclareMQMessageData data : datas) {
            Date skssqq = DateUtils.stringToDate(data.getSkssqq());
            Date skssqz = DateUtils.stringToDate(data.getSkssqz());
            // Same-day entries are set aside instead of filtered by period; when several exist,
            // only the last one seen stays in anyOne.
            if (skssqq.equals(skssqz)) {
                anyOne = data;
                continue;
            }
            Object taxcatetory = getTaxcatetory(data);

            QFilter filter = new QFilter("org", "=", org)
                    .and("skssqq", "=", DateUtils.trunc(skssqq))
                    .and("skssqz", "<=", DateUtils.trunc(skssqz))
                    .and("sbbcategory", "=", category)
                    .and("taxcatetory", "=", taxcatetory)
                    .and("taxauthority","=", taxauthority);
            lists.add(filter);
        }
        // The kept same-day entry adds at most one filter, keyed by its bill number, and none when
        // its taxtype did not parse. Example: entries [ranged, same-day, same-day] give two
        // filters, the second from the last entry's bill number.
        if (anyOne != null) {
            Object taxcatetory = getTaxcatetory(anyOne);
            if (!taxcatetory.equals(0L)) {
                String sbbno = anyOne.getBillNo();
                //构建分单据的过滤条件
                QFilter filter = new QFilter("org", "=", org)
                        .and("sbbno", "=", sbbno)
                        .and("sbbcategory", "=", category)
                        .and("taxcatetory", "=", taxcatetory)
                        .and("taxauthority","=", taxauthority);
                lists.add(filter);
            }

        }
        return lists;
    }

    /**
     * 解析税种id，解析失败时返回0
     */
    private Long getTaxcatetory(DeclareMQMessageData data) {
        // Any parse failure, a null taxtype included, is logged and mapped to 0 instead of thrown.
        try {
            return Long.parseLong(data.getTaxType());
        }catch(Exception e) {
            LOGGER.error(e.getMessage());
        }
        return 0L;
    }

    /**
     * Update path: reads the declaration's child rows by sbbid and turns each row with a non-null
     * taxtype into a filter; both period ends must match exactly, unlike the delete path's
     * on-or-before end.
     */
    private List<QFilter> doTcretUpdate(DeclareMQMessage declareMQMessage, DeclareCateGory declareCateGory) {
        List<QFilter> lists = new ArrayList<>();
        if (DeclareMQEvent.SAVE.name().equals(declareMQMessage.getEvent())) {
            try {
                // Only SAVE pauses, for 3 seconds; an interrupt is logged and processing
                // continues.
                Thread.sleep(3000);//保存事件先等待再查询
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
            }
        }
        String sbbid = declareMQMessage.getSbbid();
        Long org = declareMQMessage.getOrg();
        Long taxauthority = declareMQMessage.getTaxauthority();
        String category = declareCateGory.getCategory();
        QFilter sbbidFilter = new QFilter("sbbid","=",sbbid);
        DynamicObjectCollection tcretCcxwsZbTds = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype,startdate as skssqq,enddate as skssqz", new QFilter[]{sbbidFilter});
        // The main declaration is queried with sbbid parsed to a Long, so a null or non-numeric
        // sbbid throws here, while the child query above compares it as a string; a missing main
        // row leaves tcretZb null.
        QFilter sbbidFilter1 = new QFilter("sbbid","=",Long.parseLong(sbbid));
        DynamicObject tcretZb = QueryServiceHelper.queryOne("tcret_declare_main", "declaredate,org,taxauthority,sbbid", new QFilter[]{sbbidFilter1});

        // 本地税种名称到基础税种id的映射
        Map<String, Long> taxtypeMap = Arrays.stream(DeclareTaxType.values())
                .filter(declareTaxType -> declareTaxType.getLocalTaxName() != null && declareTaxType.getBaseTaxId() != null)
                .collect(Collectors.toMap(
                        DeclareTaxType::getLocalTaxName, 
                        DeclareTaxType::getBaseTaxId,
                        (existing, replacement) -> existing)); // 处理重复key的情况

        boolean hasAcsbYhs = false;
        Date declaredate = null;
        DynamicObject anyOne = null;
        
        for (DynamicObject tcvatNsrxx : tcretCcxwsZbTds) {
            if (tcvatNsrxx.getString("taxtype") != null) {
                Date skssqq = DateUtils.trunc(tcvatNsrxx.getDate("skssqq"));
                Date skssqz = DateUtils.trunc(tcvatNsrxx.getDate("skssqz"));
                QFilter dataFilter = new QFilter("skssqq","=",skssqq)
                        .and("skssqz","=",skssqz);
                // A same-day row adds no filter of its own; it only flags the YHS case and
                // captures the main row's declare date once.
                if (skssqq.compareTo(skssqz) == 0) {
                    hasAcsbYhs = true;
                    anyOne = tcvatNsrxx;
                    if (declaredate == null && tcretZb != null) {
                        declaredate = tcretZb.getDate("declaredate");
                    }
                    continue;
                }
                
                // 按本地税种名称查找基础税种
                Object taxcatetory = taxtypeMap.get(tcvatNsrxx.getString("taxtype"));
                // Tax names missing from the DeclareTaxType mapping produce no filter, so those
                // rows are skipped.
                if (taxcatetory != null) {
                    QFilter filter = new QFilter("org", "=", org)
                            .and("sbbcategory", "=", category)
                            .and("taxcatetory", "=", taxcatetory)
                            .and("taxauthority","=", taxauthority);
                    filter.and(dataFilter);
                    lists.add(filter);
                }
            }
        }
        //过滤YHS
        if (hasAcsbYhs && anyOne != null && declaredate != null && tcretZb != null) {
            QFilter dataFilter = new QFilter("skssqq","=",declaredate)
                    .and("skssqz","=",declaredate);
            QFilter filter = new QFilter("org", "=", org)
                    .and("sbbcategory", "=", category)
                    .and("taxcatetory", "=", DeclareTaxType.YHS.getBaseTaxId())
                    .and("taxauthority","=", taxauthority);
            filter.and(dataFilter);
            lists.add(filter);
        }

        return lists;
    }
}
