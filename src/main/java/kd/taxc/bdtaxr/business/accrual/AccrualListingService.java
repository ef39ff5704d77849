/*
 * Builds the accrual listing from a default local query plus per-application remote queries, and
 * can rewrite one month of stored listing rows from that result. query runs the default
 * implementation first, then calls the remote service of each application id whose requested
 * categories are all among the remotely invoked ones, appending their rows. updateAccrualListToDB
 * fills in missing arguments, calls query, maps each row to a bdtaxr_accrual_listing entity, and
 * then deletes and re-saves that month's rows inside one transaction.
 */
package kd.taxc.bdtaxr.business.accrual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AccrualListingService {
    private final static Log LOGGER = LogFactory.getLog(AccrualListingService.class);
    private final static String BDTAXR_ACCRUAL_LISTING = "bdtaxr_accrual_listing";
    /**
     * Default implementation, used directly by queryTaxableList and as the first source in query.
     */
    AccrualListQueryService accrualListQueryService = new DefaultAccrualListQueryServiceImpl();

    /**
     * @param orgList      组织集合
     * @param categoryList 品类
     * @param accrualDate  所属月份
     */
    public List<Map<String, Object>> query(List<Long> orgList, List<String> categoryList, Date accrualDate) {

        // 首先获取默认实现的生征清单的数据
        List<Map<String, Object>> defaultResult = accrualListQueryService.queryAccrualList(orgList, categoryList, accrualDate);

        // 获取全部的品类枚举类，然后将入参品类进行匹配
        List<AccrualListEnum> categoryListEnums = new ArrayList<>();
        // Category strings with no matching enum are dropped here, so they reach only the default
        // query and never a remote call.
        categoryList.forEach(c -> {
            AccrualListEnum accrualListEnum = AccrualListEnum.valueOfCateGory(c);
            if (accrualListEnum != null) {
                categoryListEnums.add(accrualListEnum);
            }
        });
        // 按照appid进行分组
        Map<String, List<AccrualListEnum>> categoryListEnumsMap = categoryListEnums.stream().collect(Collectors.groupingBy(AccrualListEnum::getAppId));
        // 获取通过远程服务调用的枚举
        List<AccrualListEnum> needInvokeEnums = AccrualListEnum.needInvokeTax();
        // Grouping both lists by app id lets each remote application be called at most once per
        // query, with all of its requested categories together.
        Map<String, List<AccrualListEnum>> needInvokeEnumsGroup = needInvokeEnums.stream().collect(Collectors.groupingBy(AccrualListEnum::getAppId));

        // 循环通过反射调用三方基础包的接口
        needInvokeEnumsGroup.forEach((k, v) -> {
                    try {
                        List<AccrualListEnum> temp = categoryListEnumsMap.get(k);
                        // An app is called only when it has requested categories and every one of
                        // them is in its remote-invoke group; if any requested enum of that app is
                        // outside the group, the whole app is skipped.
                        if (temp != null && v.containsAll(temp)) {
                            // 获取品类
                            List<String> categories = temp.stream().map(AccrualListEnum::getCategory).distinct().collect(Collectors.toList());
                            // The remote service is looked up by app id k under the same service
                            // and method names as the interface, with the original org list and
                            // date plus the de-duplicated category codes.
                            List<Map<String, Object>> result = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc", k, AccrualListQueryService.SERVICE_NAME, AccrualListQueryService.DECLARE_METHOD_NAME, new Object[]{orgList, categories, accrualDate});
                            // Remote rows are appended to the list returned by the default query,
                            // so the result is that list itself, extended.
                            defaultResult.addAll(result);
                        }
                    } catch (Exception e) {
                        LOGGER.error("invoke appid:" + k + " falied", e);
                        // A failure in any one application aborts the whole query instead of
                        // returning partial rows.
                        throw new RuntimeException(e);
                    }
                }
        );
        return defaultResult;
    }

    /**
     * Goes to the default implementation only; no remote application is consulted.
     */
    public List<Map<String, Object>> queryTaxableList(List<Map<String, Object>> categoryOrgList, Date accrualDate) {
        return accrualListQueryService.queryAccrualList(categoryOrgList, accrualDate);
    }

    public void updateAccrualListToDB(Date declareDate, List<Long> orgList, List<String> categoryList) {
        // Each empty argument is widened: no date means the current month, no orgs means every id
        // from OrgUtils, no categories means every enum category.
        if (declareDate == null) {
            declareDate = new Date();
        }
        Date month = DateUtils.getFirstDateOfMonth(declareDate);
        if (CollectionUtils.isEmpty(orgList)) {
            orgList = OrgUtils.getOrgIdlists();
        }
        if (CollectionUtils.isEmpty(categoryList)) {
            AccrualListEnum[] accrualListEnums = AccrualListEnum.values();
            categoryList = Arrays.stream(accrualListEnums).map(AccrualListEnum::getCategory).collect(Collectors.toList());
        }

        LOGGER.info("start accrualListService.queryTimely");
        long startTimeMillis = System.currentTimeMillis();
        // The query receives the original declare date, while the delete below uses the whole
        // calendar month containing it.
        List<Map<String, Object>> maps = query(orgList, categoryList, declareDate);
        LOGGER.info("end accrualListService.queryTimely cost time:{}", System.currentTimeMillis() - startTimeMillis);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(maps.size());
        for (Map<String, Object> objectMap : maps) {
            DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(BDTAXR_ACCRUAL_LISTING));
            dynamicObject.set("org", objectMap.get("org"));
            dynamicObject.set("taxsystem", objectMap.get("taxsystem"));
            dynamicObject.set("taxareagroup", objectMap.get("taxareagroup"));
            // The source key is spelled "taxcatetory" and is stored in the taxtype field.
            dynamicObject.set("taxtype", objectMap.get("taxcatetory"));
            dynamicObject.set("accountsettype", objectMap.get("accountsettype"));
            dynamicObject.set("skssqq", DateUtils.trunc((Date) objectMap.get("skssqq")));
            dynamicObject.set("skssqz", DateUtils.trunc((Date) objectMap.get("skssqz")));
            dynamicObject.set("billno", objectMap.get("billno"));
            dynamicObject.set("billstatus", objectMap.get("billstatus"));
            dynamicObject.set("category", objectMap.get("category"));
            // month comes from each row's accrualDate value, not from the declare date.
            dynamicObject.set("month", objectMap.get("accrualDate"));
            dynamicObject.set("modifytime", declareDate);
            dynamicObjectList.add(dynamicObject);
        }

        try (TXHandle h = TX.required("updateAccrualList")) {
            try {
                // The delete window runs from the first to the last day of the declare date's
                // month, limited to the same orgs and categories that were queried, so only the
                // rows being regenerated are replaced.
                Date end = DateUtils.getLastDateOfMonth(month);
                QFilter q1 = new QFilter("month", ">=", month);
                QFilter q2 = new QFilter("month", "<=", end);
                if (EmptyCheckUtils.isNotEmpty(orgList)) {
                    q2.and("org", "in", orgList);
                }
                q2.and("category", "in", categoryList);
                DeleteServiceHelper.delete(BDTAXR_ACCRUAL_LISTING, new QFilter[]{q1, q2});
                if (EmptyCheckUtils.isNotEmpty(dynamicObjectList)) {
                    // Rows are saved 200 at a time; 450 rows become three saves of 200, 200 and
                    // 50.
                    List<List<DynamicObject>> partitions = Lists.partition(dynamicObjectList, 200);
                    for (List<DynamicObject> partition : partitions) {
                        SaveServiceHelper.save(partition.toArray(new DynamicObject[]{}));
                    }
                }
            } catch (Throwable t) {
                // The delete and all saves roll back together; the error is only logged, so
                // callers get no exception and the old rows stay.
                h.markRollback();

                LOGGER.error("updateAccrualListToDB Error!", t);

            }
        }
    }

    /**
     * Refreshes the current month for all orgs and all enum categories.
     */
    public void updateAccrualListToDB() {
        updateAccrualListToDB(null, null, null);
    }
}
