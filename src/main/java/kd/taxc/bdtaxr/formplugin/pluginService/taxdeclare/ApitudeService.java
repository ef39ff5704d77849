/*
 * Reads qualification and shareholder entries from an organisation's tax main record and tests
 * qualification rows against a declaration period. getApitudeEntryEntity supplies the collection
 * that show, findSuitOne, findSuitOneCard and match take as input. show wraps findSuitOneCard and
 * match wraps findSuitOne, so the two pairs apply different date rules. All methods are static and
 * keep no state, and the period end comes from the year of startdate.
 */
package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @see 资质分类
 */
public class ApitudeService {

    /**
     * Builds a new map on each call, keyed by the qualification type values "1" to "5"; key "4" is
     * the type that findSuitOneCard filters on.
     */
    public static Map<String, String> getApitudeTypeMap() {
        Map<String, String> map = new HashMap<>();
        map.put("1", "RJJCDLQY");
        map.put("2", "JSXJXFWQY");
        map.put("3", "SSYHQYLX");
        map.put("4", "GXJSQYLX");
        map.put("5", "QTZZQYLX");
        return map;
    }

    /**
     * @return DynamicObjectCollection
     * @see 获取当前企业所有资质分类
     */

    public static DynamicObjectCollection getApitudeEntryEntity(Long orgId) {

        DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
        DynamicObjectCollection apitudeentryentity = new DynamicObjectCollection();
        // When the lookup yields no tax main record, an empty collection is returned instead of
        // null, so callers can stream over the result without a check.
        if (taxMain == null) {
            return apitudeentryentity;
        }
        apitudeentryentity = taxMain.getDynamicObjectCollection("apitudeentryentity");
        return apitudeentryentity;
    }

    /**
     * @return  Boolean
     * @see     是否存在符合申报期间的高新技术企业证书
     */
    public static Boolean show(DynamicObjectCollection entryEntity ,Date startdate,Date enddate){

        List<DynamicObject> list = findSuitOneCard(entryEntity,startdate,enddate);
        return CollectionUtils.isNotEmpty(list);
    }

    public static DynamicObject findSuitOne(DynamicObjectCollection entryEntity ,Date startdate,Date enddate) {
        Date declareLastMonth = DateUtils.getLastDateOfYear(startdate);
        Optional<DynamicObject> anyOne = entryEntity.stream()
                .filter(s -> {
                    Date apitudestartdate = s.getDate("apitudestartdate");
                    Date apitudeenddate = s.getDate("apitudeenddate");

                    // A row matches when its start is not after the last day of startdate's year
                    // and it either has no end date or ends on or after startdate, so any overlap
                    // with the rest of that year counts.
                    return !apitudestartdate.after(DateUtils.getLastDateOfYear(declareLastMonth))
                            && (apitudeenddate == null || !apitudeenddate.before(startdate));
                }).findAny();
        // Returns an arbitrary matching row, not necessarily the first, or null when none matches.
        return anyOne.isPresent()?anyOne.get():null;
    }

    public static List<DynamicObject> findSuitOneCard(DynamicObjectCollection entryEntity ,Date startdate,Date enddate) {
        Date declareLastMonth = DateUtils.getLastDateOfYear(startdate);
        // Only rows of type "4" whose company type number is "HT001" are considered.
        List<DynamicObject> result = entryEntity.stream().filter(s -> "4".equals(s.getString("apitudetype")) && "HT001".equals(s.getDynamicObject("companytype").getString("number")))
                .filter(s -> {
                    Date apitudestartdate = s.getDate("apitudestartdate");
                    Date apitudeenddate = s.getDate("apitudeenddate");
                    // An open-ended row needs only a start strictly before year end. A dated row
                    // must also still be valid on year end: with startdate in March of a year, a
                    // row ending in June of that year is dropped, while one ending the next April
                    // is kept.
                    if (apitudeenddate == null) {
                        return apitudestartdate.before(DateUtils.getLastDateOfYear(declareLastMonth));
                    } else {
                       int m_S = DateUtils.getMonthOfDate(apitudeenddate);
                       int m_E = DateUtils.getMonthOfDate(declareLastMonth);
                       return apitudestartdate.before(DateUtils.getLastDateOfYear(declareLastMonth)) && !declareLastMonth.after(apitudeenddate);
                    }

                }).collect(Collectors.toList());
        return result;
    }


    /**
     * Applies findSuitOne's overlap rule to every qualification type, not the narrower type and
     * company filter behind show.
     */
    public static Boolean match(DynamicObjectCollection entryEntity ,Date startdate,Date enddate) {
        // 存在符合条件的资质且标记为上海时返回true，否则返回false
        DynamicObject suitOne = findSuitOne(entryEntity,startdate,enddate);
        return suitOne!=null&&suitOne.getBoolean("shanghai");

    }

    public static DynamicObjectCollection getShareHolderEntry(Long orgId) {

        DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
        DynamicObjectCollection shareHolderEntryEntity = new DynamicObjectCollection();
        if (taxMain == null) {
            return shareHolderEntryEntity;
        }
        // Shareholder rows live in the entry keyed "entryentity1"; a missing tax main record gives
        // an empty collection, as in getApitudeEntryEntity.
        shareHolderEntryEntity = taxMain.getDynamicObjectCollection("entryentity1");
        return shareHolderEntryEntity;
    }


}
