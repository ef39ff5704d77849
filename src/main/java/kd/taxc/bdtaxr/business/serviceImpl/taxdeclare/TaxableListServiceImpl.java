/*
 * Builds the list of pending tax filing items for taxpayer organisations and stores it month by
 * month. queryTimely narrows the organisations and groups TaxableListEnum entries by app id. It
 * then asks each app's TaxableListQueryService, through DispatchServiceHelper, for draft rows,
 * declaration rows or both, merges them, and keeps only the rows that fit the query date.
 * updateToDBByCondition runs that query in merged mode and adds deadline, month and modify time to
 * each row. Inside one transaction it then deletes the month's matching bdtaxr_taxable_listing
 * rows and saves the new ones. queryFromDb reads the saved rows back for one month.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxableListService;
import kd.taxc.bdtaxr.business.task.helper.TaxMainValidateHelper;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.helper.bos.view.ViewDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.EngineResponse;

/**
 * @description: 待申报列表信息
 **/
public class TaxableListServiceImpl implements TaxableListService {

    private final static Log LOGGER = LogFactory.getLog(TaxableListServiceImpl.class);
    /**
     * Apps whose organisation list is narrowed again by TaxBaseDataUtils.getTaxEnableFromTaxMain
     * in doBatchFilter, after the license checks.
     */
    private static final ArrayList<String> TAX_CARD_ENABLE_LIST = Lists.newArrayList("tcvat", "tccit", "totf");
    /**
     * Apps for which doBatchFilter runs the per-organisation checkBatch license test, plus the
     * zerodeclare parameter in declaration mode.
     */
    private static final ArrayList<String> LICENSE_ZERO_DECLARE_LIST = Lists.newArrayList("tcvat", "tccit");
    /**
     * Template types for which calcDeadLine takes the calendar entry whose methods value is "3"
     * instead of the first entry.
     */
    private final static ArrayList<String> QYSDSNB_TYPE = Lists.newArrayList("qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb");
    /**
     * Entity name shared by the delete, save and query calls, and by the metadata lookup that
     * builds new rows.
     */
    private final static String BDTAXR_TAXABLE_LISTING = "bdtaxr_taxable_listing";

    /**
     * @param orgList          纳税组织id集合
     * @param sbbCategories    申报表分类集合
     * @param draftCategors    底稿分类集合
     * @param queryDate        日期
     * @param queryType        1 底稿，2 申报表，3 两者合并
     * @description: 获取纳税组织的待办事项
     * @return: java.util.List<java.util.Map<java.lang.String, java.lang.Object>>
     */
    @Override
    public List<Map<String, Object>> queryTimely(List<Long> orgList, List<String> sbbCategories, List<String> draftCategors, Date queryDate, int queryType) {
        // Only list sizes are logged, not their contents, so large organisation lists do not flood
        // the log.
        LOGGER.info("TaxableListServiceImpl-queryTimely 请求参数：orgList:{},sbbCategories:{},draftCategories:{},queryDate:{},queryType:{},", orgList != null ? orgList.size() : 0,
                sbbCategories != null ? sbbCategories.size() : 0, draftCategors != null ? draftCategors.size() : 0, queryDate, queryType);
        if (queryDate == null) {
            queryDate = new Date();
        }
        // A null orgList means every organisation, narrowed to those the tax main data reports as
        // taxpayers. An empty list is different and returns nothing below.
        if (orgList == null) {
            TaxResult<List<Long>> allOrg = ViewDataServiceHelper.getAllOrg();
            orgList = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(allOrg.getData()).getData();
        }
        if (EmptyCheckUtils.isEmpty(orgList)) {
            return new ArrayList<>(0);
        }
        // In modes 1 and 2 this list is replaced by the query result. Only mode 3 appends the
        // merged rows into this instance.
        List<Map<String, Object>> result = new ArrayList<>(orgList.size() * 8);
        TaxableListEnum[] taxableListEnums = TaxableListEnum.values();
        // This runs before any mode is chosen, so every branch and the later registration check
        // only see organisations that pass validationTaxOrgMustInput.
        orgList = filterTaxMain(orgList);
        // Any queryType other than 1, 2 or 3 falls through with an empty result, so the method
        // returns an empty list.
        switch (queryType) {
            case 1:
                if (draftCategors != null) {
                    // Each draft category code can map to several enum constants, so the
                    // collections are flattened. A null list keeps all enum values, while an empty
                    // list gives an empty array and no queries.
                    List<TaxableListEnum> collect = draftCategors.stream().map(a -> TaxableListEnum.valueOfDgCode(a)).flatMap(Collection::stream).collect(Collectors.toList());
                    taxableListEnums = collect.toArray(new TaxableListEnum[collect.size()]);
                }
                result = queryDraftList(orgList, queryDate, taxableListEnums);
                break;
            case 2:
                if (sbbCategories != null) {
                    List<TaxableListEnum> collect = sbbCategories.stream().map(a -> TaxableListEnum.valueOfSbbCode(a)).flatMap(Collection::stream).collect(Collectors.toList());
                    taxableListEnums = collect.toArray(new TaxableListEnum[collect.size()]);
                }
                result = queryDeclareList(orgList, queryDate, taxableListEnums);
                break;
            case 3:
                if (draftCategors != null) {
                    // Mode 3 resets to all enum values when a category list is null, because
                    // taxableListEnums may already have been narrowed by the draft step before the
                    // declaration step reads it.
                    List<TaxableListEnum> collect = draftCategors.stream().map(a -> TaxableListEnum.valueOfDgCode(a)).flatMap(Collection::stream).collect(Collectors.toList());
                    taxableListEnums = collect.toArray(new TaxableListEnum[collect.size()]);
                } else {
                    taxableListEnums = TaxableListEnum.values();
                }
                List<Map<String, Object>> draftList = queryDraftList(orgList, queryDate, taxableListEnums);
                if (sbbCategories != null) {
                    List<TaxableListEnum> collect = sbbCategories.stream().map(a -> TaxableListEnum.valueOfSbbCode(a)).flatMap(Collection::stream).collect(Collectors.toList());
                    taxableListEnums = collect.toArray(new TaxableListEnum[collect.size()]);
                } else {
                    taxableListEnums = TaxableListEnum.values();
                }
                List<Map<String, Object>> declareList = queryDeclareList(orgList, queryDate, taxableListEnums);
                // Declaration rows come first, so a row found in both lists keeps its sbbcategory
                // and gains the draft fields.
                result.addAll(mergeData(declareList, draftList));
                break;
            default:
        }
        List<Map<String, Object>> filterResult = new ArrayList<>(result.size());
        // Fetched once for all organisations so the per-row registration check below does not
        // query again.
        Map<Long, DynamicObject> orgTaxcMainMap = queryOrgTaxcMainMap(orgList);
        for (Map<String, Object> map : result) {
            // Declaration category takes precedence. Draft-only rows fall back to dgcategory, and
            // a null category makes inDeclarePeriod pass.
            String category = (String) map.get("sbbcategory");
            if (category == null) {
                category = (String) map.get("dgcategory");
            }
            // A row survives only if both checks pass: the organisation's registration time fits
            // the query date for this category, and the query date falls in the declaration window
            // of the row's tax period.
            boolean registerTimeBeforeExecuteTime = TaxMainValidateHelper.registerTimeBeforeExecuteTime(orgTaxcMainMap.get(map.get("org")), queryDate, category);
            boolean inDeclarePeriod = inDeclarePeriod(map, queryDate, category);
            if (registerTimeBeforeExecuteTime && inDeclarePeriod) {
                filterResult.add(map);
            }
        }
        LOGGER.info("TaxableListServiceImpl-queryTimely 结果：{}", result.size());
        LOGGER.info("TaxableListServiceImpl-queryTimely 过滤结果：{}", filterResult.size());
        return filterResult;
    }

    /**
     * Groups only the enum values that carry a draft category by app id. Each app then gets one
     * remote call with its distinct draft categories and the organisations left after
     * doBatchFilter in mode 1.
     */
    private List<Map<String, Object>> queryDraftList(List<Long> orgList, Date queryDate, TaxableListEnum[] taxableListEnums) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, List<TaxableListEnum>> group = Arrays.stream(taxableListEnums)
                .filter(a -> StringUtil.isNotEmpty(a.getDgCategory())).collect(Collectors.groupingBy(a -> a.getAppId()));
        for (Map.Entry<String, List<TaxableListEnum>> entry : group.entrySet()) {
            String appId = entry.getKey();
            Optional<TaxableListEnum> any = entry.getValue().stream().filter(a -> StringUtil.isNotEmpty(a.getDgCategory())).findAny();
            if (any.isPresent()) {
                // Mode 1 returns an empty list when the tcdrs group license check fails, and
                // getRecordList then skips the remote call.
                List<Long> appOrgList = doBatchFilter(appId, orgList, 1);
                List<String> draftCategories = entry.getValue().stream().map(a -> a.getDgCategory()).distinct().collect(Collectors.toList());
                List<Map<String, Object>> draftList = getRecordList(appOrgList, queryDate, appId, draftCategories, "queryDraftTaxableList");
                result.addAll(draftList);
            }
        }
        return result;
    }

    /**
     * Works like queryDraftList for declaration categories. The difference is that an app whose
     * group license check reports no license is logged and skipped entirely before any
     * organisation filtering.
     */
    private List<Map<String, Object>> queryDeclareList(List<Long> orgList, Date queryDate, TaxableListEnum[] taxableListEnums) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, List<TaxableListEnum>> group = Arrays.stream(taxableListEnums)
                .filter(a -> StringUtil.isNotEmpty(a.getSbbCategory())).collect(Collectors.groupingBy(a -> a.getAppId()));
        for (Map.Entry<String, List<TaxableListEnum>> entry : group.entrySet()) {
            String appId = entry.getKey();
            LicenseCheckResult licenseCheckResult = TaxcLicenseCheckDataServiceHelper.checkTxftPerformGroup(appId).getData();
            if (!licenseCheckResult.getHasLicense()) {
                LOGGER.error("没有许可msg:{},应用：{}", licenseCheckResult.getMsg(), appId);
                continue;
            }
            Optional<TaxableListEnum> any = entry.getValue().stream().filter(a -> StringUtil.isNotEmpty(a.getSbbCategory())).findAny();
            if (any.isPresent()) {
                List<Long> appOrgList = doBatchFilter(appId, orgList, 2);
                List<String> declareCategories = entry.getValue().stream().map(a -> a.getSbbCategory()).distinct().collect(Collectors.toList());
                List<Map<String, Object>> taxableList = getRecordList(appOrgList, queryDate, appId, declareCategories, "queryDeclareTaxableList");
                result.addAll(taxableList);
            }
        }
        return result;
    }

    /**
     * Returns the organisations an app should be queried for. Mode 3, and an empty or null list,
     * come back unchanged. Modes 1 and 2 apply per-app license rules, then the tax enable filter
     * for apps in TAX_CARD_ENABLE_LIST.
     */
    private List<Long> doBatchFilter(String appId, List<Long> orgList, int queryType) {
        List<Long> filteOrgList = orgList;
        if (queryType != 3 && !EmptyCheckUtils.isEmpty(filteOrgList)) {
            if (queryType == 2) {
                if (LICENSE_ZERO_DECLARE_LIST.contains(appId)) {
                    TaxResult<Map<Long, Boolean>> result = TaxcLicenseCheckDataServiceHelper.checkBatch(filteOrgList, appId);
                    // A null TaxResult becomes an empty map, so every organisation then defaults
                    // to TRUE in the getOrDefault test below.
                    Map<Long, Boolean> licenseMap = result == null ? new HashMap<>() : result.getData();
                    Map<Long, Object> zeroDeclareMap = SystemParamUtil.getAppParameterBatch(appId, "zerodeclare", filteOrgList);
                    // An organisation is kept when its zerodeclare parameter is exactly Boolean
                    // true, or when checkBatch returned FALSE for it. An organisation missing from
                    // the license map defaults to TRUE and survives only through zerodeclare. For
                    // example, org 7 mapped to TRUE with zerodeclare unset is dropped.
                    filteOrgList = filteOrgList.stream().filter(a -> Objects.equals(zeroDeclareMap.get(a), true) || Boolean.FALSE.equals(licenseMap.getOrDefault(a, Boolean.TRUE)))
                            .collect(Collectors.toList());
                }
            } else if (queryType == 1) {
                // The tcdrs license is checked for the whole group, not per organisation, so one
                // failure empties the list for every app in draft mode.
                LicenseCheckResult licenseCheckResult = LicenseCheckServiceHelper.checkTxftPerformGroup("tcdrs");
                if (!licenseCheckResult.getHasLicense()) {
                    LOGGER.info("{}没有底稿许可", appId);
                    return new ArrayList<>();
                }
                if (LICENSE_ZERO_DECLARE_LIST.contains(appId)) {
                    TaxResult<Map<Long, Boolean>> result = TaxcLicenseCheckDataServiceHelper.checkBatch(filteOrgList, appId);
                    Map<Long, Boolean> licenseMap = result == null ? new HashMap<>() : result.getData();
                    // Without the zerodeclare escape, draft mode keeps only organisations that
                    // checkBatch mapped explicitly to FALSE.
                    filteOrgList = filteOrgList.stream().filter(a -> Boolean.FALSE.equals(licenseMap.getOrDefault(a, Boolean.TRUE))).collect(Collectors.toList());
                }
            }
            // Skipped when the license filter already emptied the list, which saves the remote
            // lookup.
            if (EmptyCheckUtils.isNotEmpty(filteOrgList) && TAX_CARD_ENABLE_LIST.contains(appId)) {
                filteOrgList = TaxBaseDataUtils.getTaxEnableFromTaxMain(filteOrgList, appId);
            }
            return filteOrgList;
        }
        return filteOrgList;
    }

    /**
     * Keeps only organisations whose validation result map has code equal to the string "false".
     * An organisation with a null result map is dropped.
     */
    private List<Long> filterTaxMain(List<Long> filteOrgList) {
        if (EmptyCheckUtils.isNotEmpty(filteOrgList)) {
            Map<Long, Map<String, String>> isTaxPayerAuthMap = validationTaxOrgMustInputBatch(filteOrgList, "tcvat_draft_page", Boolean.TRUE);
            filteOrgList = filteOrgList.stream().filter(a -> {
                Map<String, String> map = isTaxPayerAuthMap.get(a);
                return map != null && Objects.equals(map.get("code"), "false");
            }).collect(Collectors.toList());
        }
        return filteOrgList;
    }

    /**
     * Makes one remote OrgService call per organisation, so the cost grows linearly with the list.
     * A duplicate id is called again and overwrites its earlier map entry.
     */
    public Map<Long, Map<String, String>> validationTaxOrgMustInputBatch(List<Long> orgList, String name, boolean needErrorMsg) {
        HashMap<Long, Map<String, String>> result = new HashMap<>();
        for (Long org : orgList) {
            Map<String, String> map = requestOrgMustInput(name, needErrorMsg, org);
            result.put(org, map);
        }
        return result;
    }

    /**
     * Calls validationTaxOrgMustInput in the tctb app with the arguments organisation id, page
     * name and error message flag, and casts the untyped reply to a string map.
     */
    private Map<String, String> requestOrgMustInput(String name, boolean needErrorMsg, Long org) {
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc", "tctb",
                "OrgService", "validationTaxOrgMustInput", new Object[]{org, name, needErrorMsg});
    }

    /**
     * Dispatches declareMethodName on the app's TaxableListQueryService with organisations,
     * categories and date. An empty organisation list skips the call. Any exception is logged and
     * turned into an empty list, so one failing app does not stop the others.
     */
    private List<Map<String, Object>> getRecordList(List<Long> orgList, Date queryDate, String appId, List<String> categories, String declareMethodName) {
        try {
            LOGGER.info("TaxableListServiceImpl-getRecordList 请求参数：appId:{},categories:{},orgList.length:{},queryDate:{},declareMethodName:{},", appId, JsonUtil.toJson(categories), orgList.size(), queryDate, declareMethodName);
            if (EmptyCheckUtils.isNotEmpty(orgList)) {
                List<Map<String, Object>> result = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc", appId,
                        "TaxableListQueryService", declareMethodName, new Object[]{orgList, categories, queryDate});
                LOGGER.info("TaxableListServiceImpl-getRecordList 结果：appId:{},{}", appId, result == null ? 0 : result.size());
                return result;
            }
        } catch (Exception e) {
            LOGGER.error(String.format("TaxableListServiceImpl-getRecordList error %s-%s:orglist:%s,categories:%s,appid:%s",
                    "TaxableListQueryService", declareMethodName, orgList.size(), JsonUtil.toJson(categories), appId), e);
        }
        return new ArrayList<>(0);
    }

    /**
     * Joins declaration and draft rows on getUniqKey. Matching declaration rows receive the draft
     * status, number and category, and draft rows with no match are appended. declareList is
     * changed in place and returned, unless it is empty, in which case draftList is returned as
     * is.
     */
    private List<Map<String, Object>> mergeData(List<Map<String, Object>> declareList, List<Map<String, Object>> draftList) {
        if (EmptyCheckUtils.isEmpty(declareList)) {
            return draftList;
        }
        if (EmptyCheckUtils.isNotEmpty(declareList) && EmptyCheckUtils.isNotEmpty(draftList)) {
            // When two draft rows share a key, the merge function keeps the first, so later
            // duplicates neither enrich a declaration row nor get appended.
            Map<String, Map<String, Object>> dgMap = draftList.stream().collect(Collectors.toMap(a -> this.getUniqKey(a), b -> b, (m, n) -> m));
            List<String> containsKeys = new ArrayList<>();
            for (Map<String, Object> map : declareList) {
                String uniqKey = this.getUniqKey(map);
                if (dgMap.containsKey(uniqKey)) {
                    containsKeys.add(uniqKey);
                    Map<String, Object> dg = dgMap.get(uniqKey);
                    map.put("draftstatus", dg.get("draftstatus"));
                    map.put("draftno", dg.get("draftno"));
                    map.put("dgcategory", dg.get("dgcategory"));
                }
            }
            // Draft rows whose key was already merged are excluded here, so each period appears
            // once in the output.
            declareList.addAll(draftList.stream().filter(d -> !containsKeys.contains(getUniqKey(d))).collect(Collectors.toList()));
        }
        return declareList;
    }

    /**
     * Seven fields joined by hyphens: organisation, formatted period start and end, tax authority,
     * tax category, taxation system and tax area group. The last four default to 0 when absent, so
     * a row missing taxauthority and one holding 0L for it give the same key.
     */
    private String getUniqKey(Map<String, Object> a) {
        return String.format("%s-%s-%s-%s-%s-%s-%s", a.get("org"), DateUtils.format((Date) a.get("skssqq")), DateUtils.format((Date) a.get("skssqz")),
                a.getOrDefault("taxauthority", 0L), a.getOrDefault("taxcatetory", 0L)
                , a.getOrDefault("taxationsys", 0L), a.getOrDefault("taxareagroup", 0L));
    }

    /**
     * @param orgList
     * @param taxCategories
     * @param queryDate
     * @description: 查询已有的待办事项
     * @return: java.util.List<java.util.Map<java.lang.String, java.lang.Object>>
     */
    @Override
    public List<Map<String, Object>> queryFromDb(List<Long> orgList, List<Long> taxCategories, Date queryDate) {
        // The month filter spans the first to the last date of queryDate's month, matching the
        // first-of-month value that updateToDBByCondition stores in the month field.
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter taxFilter = new QFilter("taxcatetory", "in", taxCategories);
        QFilter monthFilter = new QFilter("month", "<=", DateUtils.getLastDateOfMonth(queryDate)).and("month", ">=", DateUtils.getFirstDateOfMonth(queryDate));
        // Each row is copied into a fresh HashMap, so callers can modify the returned maps without
        // touching the query collection.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(BDTAXR_TAXABLE_LISTING, "id,org,skssqq,skssqz,paystatus,declarestatus,taxcatetory,taxauthority,sbbcategory,dgcategory,draftstatus,sbbno,month,modifytime,templatetype,templateid,deadline,taxationsys,taxareagroup", new QFilter[]{orgFilter, taxFilter, monthFilter});
        List<Map<String, Object>> result = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> map = new HashMap<>();
            DynamicObjectUtils.transferDynamicObjectToMap(dynamicObject, map);
            result.add(map);
        }
        return result;
    }
    /**
     * @param orgList
     * @param taxCategories
     * @param queryDate
     * @param templateTypes
     * @description: 查询已有的待办事项
     * @return: java.util.List<java.util.Map<java.lang.String, java.lang.Object>>
     */
    @Override
    public List<Map<String, Object>> queryFromDb(List<Long> orgList, List<Long> taxCategories, Date queryDate,List<String> templateTypes) {
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter taxFilter = new QFilter("taxcatetory", "in", taxCategories);
        QFilter monthFilter = new QFilter("month", "<=", DateUtils.getLastDateOfMonth(queryDate)).and("month", ">=", DateUtils.getFirstDateOfMonth(queryDate));
        QFilter[] filters = {orgFilter, taxFilter, monthFilter};
        // The templatetype filter is added only for a non-empty list. A null or empty list behaves
        // like the three-argument overload.
        if(!CollectionUtils.isEmpty(templateTypes)){
            QFilter templateTypeFilter = new QFilter("templatetype", "in", templateTypes);
            filters = new QFilter[]{orgFilter, taxFilter, monthFilter,templateTypeFilter};
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(BDTAXR_TAXABLE_LISTING, "id,org,skssqq,skssqz,paystatus,declarestatus,taxcatetory,taxauthority,sbbcategory,dgcategory,draftstatus,sbbno,month,modifytime,templatetype,templateid,deadline,taxationsys,taxareagroup", filters);
        List<Map<String, Object>> result = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> map = new HashMap<>();
            DynamicObjectUtils.transferDynamicObjectToMap(dynamicObject, map);
            result.add(map);
        }
        return result;
    }

    /**
     * @description: 更新数据库
     */
    @Override
    public void updateTaxableListToDB() {
        Date now = new Date();
        // Refreshes the current month with no restrictions, that is all taxpayer organisations and
        // all categories.
        this.updateToDBByCondition(now, null, null, null);
    }

    /***
     * 根据筛选条件更新数据库
     * @param declareDate
     * @param orgList
     * @param sbbCategories
     * @param draftCategors
     */
    @Override
    public String updateToDBByCondition(Date declareDate, List<Long> orgList, List<String> sbbCategories, List<String> draftCategors) {
        EngineResponse engineResponse = new EngineResponse();
        try {
            // Every saved row and the delete filter use the first day of the declaration month, so
            // rerunning within the same month replaces that month's rows.
            Date month = DateUtils.getFirstDateOfMonth(declareDate);
            LOGGER.info("start taxableListService.queryTimely");
            long l = System.currentTimeMillis();
            // Mode 3 always queries both drafts and declarations, so the stored rows carry merged
            // draft and declaration fields.
            List<Map<String, Object>> maps = this.queryTimely(orgList, sbbCategories, draftCategors, declareDate, 3);
            LOGGER.info("end taxableListService.queryTimely cost time:{}",System.currentTimeMillis()-l);
            int size = maps != null ? maps.size() : 0;
            List<DynamicObject> dynamicObjectList = new ArrayList<>(size*2);
            for (Map<String, Object> objectMap : maps) {
                DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(BDTAXR_TAXABLE_LISTING));
                // Every key from the remote row is copied onto the entity, so each key in those
                // maps must exist as a field of bdtaxr_taxable_listing.
                objectMap.forEach((k, v) -> dynamicObject.set(k, v));
                Date deadLine = calcDeadLine(objectMap, declareDate);
                dynamicObject.set("deadline", deadLine);
                dynamicObject.set("month", month);
                dynamicObject.set("modifytime", declareDate);
                // Period dates are truncated before saving, presumably to drop any time part,
                // which keeps rows for the same period comparable by date.
                dynamicObject.set("skssqq", DateUtils.trunc(dynamicObject.getDate("skssqq")));
                dynamicObject.set("skssqz", DateUtils.trunc(dynamicObject.getDate("skssqz")));
                dynamicObjectList.add(dynamicObject);
            }
            //同一事务内先删除当月数据，再分批保存
            TXHandle h = TX.required("updateTaxableList");
            try {
                QFilter qFilter = new QFilter("month", "=", month);
                // The delete scope mirrors the query scope. An empty or null orgList deletes the
                // month's rows for all organisations.
                if (EmptyCheckUtils.isNotEmpty(orgList)) {
                    qFilter.and("org", "in", orgList);
                }
                if (sbbCategories != null || draftCategors != null) {
                    // For a null category list, categoryFilter matches any value other than a
                    // blank or empty string. For example, sbbCategories ["zzs"] with draftCategors
                    // null deletes rows with sbbcategory zzs or any non-blank dgcategory.
                    qFilter.and(categoryFilter("sbbcategory", sbbCategories).or(categoryFilter("dgcategory", draftCategors)));
                }
                DeleteServiceHelper.delete(BDTAXR_TAXABLE_LISTING, qFilter.toArray());
                if (EmptyCheckUtils.isNotEmpty(dynamicObjectList)) {
                    // Rows are saved in batches of 200 inside the same transaction, so a failing
                    // batch rolls back the delete and the earlier batches too.
                    List<List<DynamicObject>> partitions = Lists.partition(dynamicObjectList, 200);
                    for (List<DynamicObject> partition : partitions) {
                        SaveServiceHelper.save(partition.toArray(new DynamicObject[partition.size()]));
                    }

                }
            } catch (Throwable throwable) {
                // Marks the transaction for rollback before rethrowing. The outer catch then logs
                // the error and turns it into a failure response, while non-Exception throwables
                // propagate to the caller.
                h.markRollback();
                throw throwable;
            } finally {
                if (h != null) {
                    h.close();
                }
            }
            // The result is a serialised EngineResponse either way. Callers must read its success
            // flag, because no exception escapes for ordinary failures.
            return SerializationUtils.toJsonString(EngineResponse.success("success", null));
        } catch (Exception e) {
            LOGGER.error("updateToDBByCondition Error!", e);
            engineResponse.setSuccess(Boolean.FALSE);
            engineResponse.setMessage(e.getMessage());
            return SerializationUtils.toJsonString(engineResponse);
        }
    }

    /**
     * A given list becomes an in filter. A null list becomes a filter for values different from
     * both a single space and an empty string, that is, the field is filled in.
     */
    private QFilter categoryFilter(String field, List<String> categories) {
        if (categories != null) {
            return new QFilter(field, "in", categories);
        }
        return new QFilter(field, "!=", " ").and(new QFilter(field, "!=", ""));
    }

    private Map<Long, DynamicObject> queryOrgTaxcMainMap(List<Long> orgList) {
        Map<Long, DynamicObject> orgMap = new HashMap<>();
        TaxResult<List<DynamicObject>> taxcMainResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgList);
        if (taxcMainResult != null && taxcMainResult.isSuccess() && !CollectionUtils.isEmpty(taxcMainResult.getData())) {
            List<DynamicObject> data = taxcMainResult.getData();
            // Groups tax main records by organisation id. The reducing step keeps the last record
            // for each organisation when there are several.
            orgMap = data.stream().collect(Collectors.groupingBy(d -> d.getLong("orgid.id"), Collectors.reducing(null, (m, n) -> n)));
        }
        return orgMap;
    }

    /****
     * 判断当前申报日期是否处于申报周期内
     * 月报 申报日期须在所属期的下一个月
     * 季报 申报日期须在所属期结束后的季初月
     * 年报 申报日期须在次年前5个月
     * 其他周期 不过滤
     * @param map
     * @param declareDate
     * @param category
     * @return
     */
    private boolean inDeclarePeriod(Map<String, Object> map, Date declareDate, String category) {
        // Monthly or quarterly rows in categories zzs and qysdsjb are chosen by the month distance
        // between period end and start. A distance of 0 is monthly and passes only if declareDate
        // is one month after the period start. A distance of 2 is quarterly and passes only in the
        // first month of a season, one month after the period's last month.
        Date skssqq = (Date) map.get("skssqq");
        Date skssqz = (Date) map.get("skssqz");
        if (category == null) {
            return true;
        }
        switch (category) {
            case "zzs":
            case "qysdsjb":
                int minus = DateUtils.monthOfD1MinusD2(skssqz, skssqq);
                if (minus == 0) {
                    return DateUtils.monthOfD1MinusD2(declareDate, skssqq) == 1;
                } else if (minus == 2) {
                    return DateUtils.isFirstMonthWithinSeason(declareDate) && DateUtils.monthOfD1MinusD2(declareDate, DateUtils.getFirstDateOfMonth(skssqz)) == 1;
                }
                // Other period lengths in these categories, for example a six-month span with a
                // distance of 5, fall through and pass.
                break;
            case "qysdsnb":
                // Passes when declareDate is in the year after the period end and within the first
                // five months of that year.
                return (DateUtils.getYearOfDate(declareDate) - DateUtils.getYearOfDate(skssqz) == 1) && DateUtils.isFront5Month(declareDate);
            default:
                break;
        }
        return true;
    }

    /**
     * Returns the stored deadline for rows with a non-default taxation system. Otherwise it looks
     * up the organisation's tax calendar for the category's calendar tax type and returns the end
     * of the chosen tax day. It returns null when no calendar type or entry exists, or when the
     * lookup fails.
     */
    private Date calcDeadLine(Map<String, Object> objectMap, Date queryDate) {
        TaxableListDto dto = TaxableListDto.getInstanceFromMap(objectMap);
        if (dto.getTaxationsys() != null && !RuleFetchConstant.DEFALUT_TAXSYSTEM.equals(dto.getTaxationsys())) {
            return dto.getDeadline();
        }
        Long taxcatetory = dto.getTaxcatetory();
        String calenderTaxType = RegisterAddressUtil.getCalenderTaxType(taxcatetory);
        if (calenderTaxType != null) {
            try {
                List<Map<String, Object>> taxCalenderDate = RegisterAddressUtil.getTaxCalenderDate(dto.getOrg(), calenderTaxType, queryDate);
                if (taxCalenderDate == null || taxCalenderDate.size() <= 0) {
                    return null;
                }
                // For the annual template types the deadline must come from the calendar entry
                // with methods "3". If there is no such entry the result is null, not the first
                // entry.
                if (QYSDSNB_TYPE.contains(dto.getTemplatetype())) {
                    Optional<Map<String, Object>> first = taxCalenderDate.stream().filter(a -> "3".equals(a.get("methods"))).findFirst();
                    if (first.isPresent()) {
                        Date taxdate = (Date) first.get().get("taxdate");
                        return DateUtils.getDayLast(taxdate);
                    }
                    return null;
                } else {
                    // All other template types take the first calendar entry returned, so the
                    // order from getTaxCalenderDate decides the deadline.
                    Date taxdate = (Date) taxCalenderDate.get(0).get("taxdate");
                    return DateUtils.getDayLast(taxdate);
                }
            } catch (Exception e) {
                // A failed calendar lookup leaves the deadline null for this row only, so the save
                // of the other rows goes on.
                LOGGER.error(e);
                return null;
            }
        }
        return null;
    }
}
