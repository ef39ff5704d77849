/*
 * Builds the rows of an accrual listing for a set of organizations and a date. Each enabled
 * provision share plan rule becomes a plan key (tax system, tax area, tax type, cycle, account set
 * type) that maps to its organizations, and the tax period is worked out from the date and the
 * cycle. Both queryAccrualList overloads feed querySharePlanByOrgIds, split organizations with
 * groupOrgsByInTaxPeriod, then call createAccrualListDto. That method prunes organizations through
 * doBatchFilter and looks up existing declaration records to fill in bill number and status. Rows
 * are appended to one shared list of maps, and plan attributes travel between steps only inside
 * the plan key string, so its part order must match every split("-") that reads it.
 */
package kd.taxc.bdtaxr.business.accrual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AccrualListDto;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

public class DefaultAccrualListQueryServiceImpl implements AccrualListQueryService {
    /**
     * App ids whose organizations doBatchFilter drops when their zerodeclare parameter is true.
     */
    private static final ArrayList<String> CHECK_ZERO_DECLARE_LIST = Lists.newArrayList("tcvat", "tccit");
    /**
     * App ids for which doBatchFilter removes organizations listed in matching
     * tctb_org_group_latest rows.
     */
    private static final ArrayList<String> CHECK_FZJG_LIST = Lists.newArrayList("tcvat", "tccit", "itp");
    private static final String BDTAXR_ACCRUAL_LISTING = "bdtaxr_accrual_listing";
    /**
     * Seven-part lookup key: org, tax system, tax area, account set type, tax type, formatted
     * period start and formatted period end. createAccrualListDto and keyGroupFunction must fill
     * it in the same order, or existing records are never matched.
     */
    private String KEYFORMAT = "%s-%s-%s-%s-%s-%s-%s";

    /**
     * A plan produces rows only when its enum, found by tax type and account set type, is among
     * the requested categories. Categories that map to no enum are ignored, and the result is
     * empty when nothing matches.
     */
    @Override
    public List<Map<String, Object>> queryAccrualList(List<Long> orgList, List<String> categoryList, Date accrualDate) {
        List<AccrualListEnum> accrualListEnums = new ArrayList<>();
        categoryList.forEach(c -> {
            AccrualListEnum accrualListEnum = AccrualListEnum.valueOfCateGory(c);
            if (accrualListEnum != null) {
                accrualListEnums.add(accrualListEnum);
            }
        });
        // The given organization ids are replaced by the tax organization ids the helper returns,
        // and only those are used to find plans.
        orgList = TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgId(orgList).getData();
        Map<String, Set<Long>> planMap = querySharePlanByOrgIds(orgList);

        List<Map<String, Object>> taxableListDtos = new ArrayList<>();
        for (Map.Entry<String, Set<Long>> entry : planMap.entrySet()) {
            String planKey = entry.getKey();
            // A key with an empty account set type ends in a dash, and split drops the trailing
            // empty string. So "1-2-3-M-" gives four parts and accountsettype stays empty, while a
            // non-empty account set type gives five parts.
            String[] planKeys = planKey.split("-");
            String taxtype = planKeys[2];
            String cycle = planKeys[3];
            String accountsettype = "";
            if (planKeys.length == 5) {
                accountsettype = planKeys[4];
            }
            List<Long> planOrgList = new ArrayList<>(entry.getValue());
            AccrualListEnum accrualListEnum = AccrualListEnum.valueOfBaseTaxIdAndAccountsettype(Long.valueOf(Long.parseLong(taxtype)), accountsettype);
            if (accrualListEnum != null && accrualListEnums.contains(accrualListEnum)) {
                Map<Boolean, List<Long>> orgGroup = groupOrgsByInTaxPeriod(planOrgList, accrualListEnum);
                for (Map.Entry<Boolean, List<Long>> listEntry : orgGroup.entrySet()) {
                    Boolean intaxperiodjt = listEntry.getKey();
                    // getSkssqzMap takes each group's intaxperiodjt flag along with the date and
                    // cycle. A group whose period map comes back empty produces no rows.
                    Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(accrualDate, cycle,intaxperiodjt);
                    if (EmptyCheckUtils.isEmpty(skssqzMap)) {
                        continue;
                    }
                    List<Long> orglist = listEntry.getValue();
                    createAccrualListDto(taxableListDtos, accrualListEnum, planKey, accrualDate, skssqzMap,orglist);
                }
            }
        }
        return taxableListDtos;
    }


    /**
     * @Description 接收任务中心传递的参数，过滤方案
     * @Param [categoryOrgList, accrualDate]
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     **/
    @Override
    public List<Map<String, Object>> queryAccrualList(List<Map<String, Object>> categoryOrgList, Date accrualDate) {
        //对于需要调用税种中心的无需在本地前置预计方案,取出非调用的组织
        List<Long> orgList = new ArrayList<>(categoryOrgList.size());
        // An organization is kept only when its category is not in
        // AccrualListEnum.needInvokeTax(). A missing or non-numeric org value makes parseLong
        // throw, because String.valueOf turns null into "null".
        for (Map<String, Object> map : categoryOrgList) {
            String category = String.valueOf(map.get("category"));
            if (!AccrualListEnum.needInvokeTax().contains(AccrualListEnum.valueOfCateGory(category))) {
                orgList.add(Long.parseLong(String.valueOf(map.get("org"))));
            }
        }
        Map<String, Set<Long>> planMap = querySharePlanByOrgIds(orgList);

        List<Map<String, Object>> taxableListDtos = new ArrayList<>();
        for (Map.Entry<String, Set<Long>> entry : planMap.entrySet()) {
            String planKey = entry.getKey();
            String[] planKeys = planKey.split("-");
            String taxtype = planKeys[2];
            String cycle = planKeys[3];
            String accountsettype = "";
            if (planKeys.length == 5) {
                accountsettype = planKeys[4];
            }
            List<Long> planOrgListOld = new ArrayList<>(entry.getValue());

            //再循环categoryOrgList，取交集
            List<Long> planOrgList = new ArrayList<>();

            // An organization joins this plan only if a task-center entry pairs it with the plan
            // key's tax type id (compared as strings) and the plan already holds it. The entry's
            // category is not rechecked here.
            for (Map<String, Object> map : categoryOrgList) {
                String taxtypeFromTaskCenter = String.valueOf(map.get("taxtype"));
                Long org = Long.parseLong(String.valueOf(map.get("org")));
                if (taxtype.equals(taxtypeFromTaskCenter) && planOrgListOld.contains(org)) {
                    planOrgList.add(org);
                }
            }

            // Plans with no matching organization are skipped before any parameter lookup or
            // query.
            if (CollectionUtils.isEmpty(planOrgList)) {
                continue;
            }
            AccrualListEnum accrualListEnum = AccrualListEnum.valueOfBaseTaxIdAndAccountsettype(Long.valueOf(Long.parseLong(taxtype)), accountsettype);
            // Unlike the other overload, there is no check against requested categories. Any plan
            // whose tax type and account set type resolve to an enum is processed.
            if(accrualListEnum==null) continue;
            Map<Boolean, List<Long>> orgGroup = groupOrgsByInTaxPeriod(planOrgList, accrualListEnum);
            for (Map.Entry<Boolean, List<Long>> listEntry : orgGroup.entrySet()) {
                Boolean intaxperiodjt = listEntry.getKey();
                Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(accrualDate, cycle,intaxperiodjt);
                if (EmptyCheckUtils.isEmpty(skssqzMap)) {
                    continue;
                }
                List<Long> orglist = listEntry.getValue();
                createAccrualListDto(taxableListDtos, accrualListEnum, planKey, accrualDate, skssqzMap,orglist);
            }
        }
        return taxableListDtos;
    }

    /**
     * Builds a map from plan key to organization set. Each share plan contributes only those of
     * its org rows that are in orgList, and each enabled rule adds them under one key per account
     * set type. The sets merge organizations from different plans that yield the same key. A plan
     * whose orgs all fall outside orgList still creates keys, with empty sets, which later produce
     * no rows.
     */
    private Map<String, Set<Long>> querySharePlanByOrgIds(List<Long> orgList) {
        Map<String, Set<Long>> planMap = new HashMap<>();

        List<DynamicObject> sharePlans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIds(orgList).getData();
        for (DynamicObject sharePlan : sharePlans) {
            DynamicObjectCollection orgentity = sharePlan.getDynamicObjectCollection("orgentity");
            List<Long> orgs = new ArrayList<>();
            for (DynamicObject org : orgentity) {
                if (orgList.contains(org.getDynamicObject("org").getLong("id"))) {
                    orgs.add(org.getDynamicObject("org").getLong("id"));
                }
            }
            DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
            for (DynamicObject rule : ruleentity) {
                DynamicObject plan = rule.getDynamicObject("rule");
                Boolean enable = plan.getBoolean("enable");
                // Disabled rules add no key.
                if (!enable) {
                    continue;
                }
                String booktype = plan.getString("booktype");
                List<String> accountsettypes = new ArrayList<>();
                if (EmptyCheckUtils.isNotEmpty(booktype)) {
                    // The first and last characters of booktype are dropped before splitting on
                    // commas, and blank pieces are skipped. For example, ",A,B," becomes "A,B" and
                    // yields A and B.
                    String[] split = booktype.substring(1, booktype.length() - 1).split(",");
                    Arrays.stream(split).forEach(e -> {
                        if (EmptyCheckUtils.isNotEmpty(e)) {
                            accountsettypes.add(e);
                        }
                    });
                } else {
                    // A rule with no booktype still produces one key, with an empty last part.
                    accountsettypes.add("");
                }

                for (String accountsettype : accountsettypes) {
                    String taxsystem = plan.getString("taxsystem.id");
                    String taxarea = plan.getString("taxarea.id");
                    String taxtype = plan.getString("taxtype.id");
                    String cycle = plan.getString("cycle");

                    // Part order here is the order every split("-") in this class relies on.
                    String planMapKey = String.format("%s-%s-%s-%s-%s", taxsystem, taxarea, taxtype, cycle, accountsettype);

                    Set<Long> planOrgs = planMap.computeIfAbsent(planMapKey, d -> new HashSet<>());
                    planOrgs.addAll(orgs);

                }

            }
        }
        return planMap;
    }

    /**
     * @Description 过滤组织， 生成前置预计单
     * @Param [taxableListDtos, accrualListEnum, planKey, accrualDate, skssqzMap, orgs]
     * @return void
     **/
    private void createAccrualListDto(List<Map<String, Object>> taxableListDtos, AccrualListEnum accrualListEnum, String planKey, Date accrualDate, Map<String, Date> skssqzMap, List<Long> orgs) {
        String[] planKeys = planKey.split("-");
        String taxsystem = planKeys[0];
        String taxarea = planKeys[1];
        String taxtype = planKeys[2];
        String cycle = planKeys[3];
        String accountsettype = "";
        if (planKeys.length == 5) {
            accountsettype = planKeys[4];
        }
        // doBatchFilter may remove entries from orgs in place and may return a different list.
        // When nothing survives, no query runs and no row is added.
        List<Long> appOrgList = doBatchFilter(accrualListEnum, orgs, skssqzMap);
        if (EmptyCheckUtils.isEmpty(appOrgList)) {
            return;
        }
        //判断前置中是否已经维护了该组织数据
        QFilter q1 = new QFilter("taxtype", QCP.equals, accrualListEnum.getBaseTaxId()).and("skssqq", QCP.equals, skssqzMap.get("skssqq")
        ).and("skssqz", QCP.equals, skssqzMap.get("skssqz"));
        // One query fetches existing declaration records for all surviving orgs, matching tax
        // type, period start and end, tax system and tax area group.
        QFilter q2 = new QFilter("org", QCP.in, appOrgList);
        QFilter q3 = new QFilter("taxsystem", QCP.equals, Long.parseLong(taxsystem));
        QFilter q4 = new QFilter("taxareagroup", QCP.equals, Long.parseLong(taxarea));
        // Records of these template types are not counted as existing bills.
        QFilter q5 = new QFilter("templatetype", QCP.not_in, Arrays.asList("sdsjt_bd", "jtysbbd_bd","yhs_bd","fcs_bd","cztdsys_bd"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareMainTable(), "billno,billstatus,org,taxsystem,taxareagroup,accountsettype,taxtype,skssqq,skssqz",
                new QFilter[]{q1, q2, q3, q4, q5});
        // Records are keyed with keyGroupFunction, and when two share a key the later one in query
        // order wins.
        Map<String, DynamicObject> generatedDeclareData = dynamicObjects.stream().collect(Collectors.toMap(keyGroupFunction(),
                d -> d, (k1, k2) -> k2));

        //组装预计单
        for (Long orgid : appOrgList) {
            AccrualListDto accrualListDto = new AccrualListDto();
            accrualListDto.setOrg(orgid);
            accrualListDto.setTaxsystem(Long.parseLong(taxsystem));
            accrualListDto.setTaxareagroup(Long.parseLong(taxarea));
            accrualListDto.setTaxcatetory(Long.parseLong(taxtype));
            accrualListDto.setAccountsettype(accountsettype);
            Date skssqq = skssqzMap.get("skssqq");
            accrualListDto.setSkssqq(skssqq);
            Date skssqz = skssqzMap.get("skssqz");
            accrualListDto.setSkssqz(skssqz);
            accrualListDto.setCategory(accrualListEnum.getCategory());

            accrualListDto.setAccrualDate(accrualDate);
            //进生成的前置预计单传入税所属期验证
            String key = String.format(KEYFORMAT, orgid, taxsystem, taxarea, accountsettype, taxtype, DateUtils.format(skssqq), DateUtils.format(skssqz));
            // A record matches only when its fields render to the same strings as the plan key
            // parts and formatted dates. Account set type is part of the key even though the query
            // does not filter on it.
            DynamicObject object = generatedDeclareData.get(key);
            if (EmptyCheckUtils.isNotEmpty(object)) {
                accrualListDto.setBillno(object.getString("billno"));
                accrualListDto.setBillstatus(object.getString("billstatus"));
            } else {
                // Orgs without a matching record are still listed, marked with status nodata.
                accrualListDto.setBillstatus("nodata");
            }
            taxableListDtos.add(accrualListDto.transformToMap());
        }
    }


    /**
     * 按参数 intaxperiodjt 对组织分组，非 tcret 应用全部归入 false 组
     */
    private Map<Boolean, List<Long>> groupOrgsByInTaxPeriod( List<Long> planOrgList,AccrualListEnum accrualListEnum){
        // For tcret, groups are built only from the entries of the batch parameter map, so an org
        // with no entry gets no row. A true value goes to the TRUE group, and false or null goes
        // to FALSE. A group exists only if some org lands in it, so callers may see zero, one or
        // two groups.
        Map<Boolean, List<Long>> orgGroup = new HashMap<>();
        String appId = accrualListEnum.getAppId();
        if("tcret".equals(appId)){
            Map<Long, Object> intaxperiodjtMap = SystemParamUtil.getAppParameterBatch("tcret", "intaxperiodjt", planOrgList);
            for (Map.Entry<Long, Object> objectEntry : intaxperiodjtMap.entrySet()) {
                Boolean value = (Boolean) objectEntry.getValue();
                if(Boolean.TRUE.equals(value)){
                    List<Long> trueOrgs = orgGroup.computeIfAbsent(Boolean.TRUE, d -> new ArrayList<>());
                    trueOrgs.add(objectEntry.getKey());
                }else {
                    List<Long> falseOrgs = orgGroup.computeIfAbsent(Boolean.FALSE, d -> new ArrayList<>());
                    falseOrgs.add(objectEntry.getKey());
                }
            }
        }else {
            // The caller's list is stored as is, not copied, so removals in doBatchFilter act on
            // it. Both callers pass a freshly built list.
            orgGroup.put(Boolean.FALSE,planOrgList);
        }
        return orgGroup;
    }

    /**
     * Builds the KEYFORMAT key from a queried declaration record, in the same part order as the
     * key built per org in createAccrualListDto.
     */
    private Function<DynamicObject, String> keyGroupFunction() {
        return d -> {
            Date skssqq = d.getDate("skssqq");
            Date skssqz = d.getDate("skssqz");
            return String.format(KEYFORMAT, d.getString("org"), d.getString("taxsystem"), d.getString("taxareagroup"),
                    d.getString("accountsettype"), d.getString("taxtype"), DateUtils.format(skssqq), DateUtils.format(skssqz));
        };
    }

    /**
     * @Description 特殊方案过滤组织：分支机构、零申报、登记注册类型、未启用税种
     * @Param [accrualListEnum, orgList, skssqzMap]
     * @return java.util.List<java.lang.Long>
     **/
    private List<Long> doBatchFilter(AccrualListEnum accrualListEnum, List<Long> orgList, Map<String, Date> skssqzMap) {
        // Filters run in order, and each one is skipped once the list is empty. The first two
        // remove entries from orgList itself, and the last two replace it with a new list, so the
        // caller's list may not reflect every removal.
        String appId = accrualListEnum.getAppId();
        //过滤分支机构
        if(EmptyCheckUtils.isNotEmpty(orgList)&& CHECK_FZJG_LIST.contains(appId)){
            Date skssqq = skssqzMap.get("skssqq");
            Date skssqz = skssqzMap.get("skssqz");

            // An organization is removed when a record with billstatus C, status 2, the enum's tax
            // type and declaration 3 is in force over the whole period. In force means effective
            // on or before skssqq, and invalid on or after skssqz or with no invalid date.
            QFilter q1 = new QFilter("billstatus", QCP.equals, "C");
            QFilter q2 = new QFilter("status", QCP.equals, "2");
            QFilter q3 = new QFilter("taxtype", QCP.equals, accrualListEnum.getTaxtype());
            QFilter q4 = new QFilter("effectdate", QCP.less_equals, skssqq).and(new QFilter("invaliddate", QCP.large_equals, skssqz).or("invaliddate", QCP.is_null, null));
            QFilter q5 = new QFilter("orgrow.declaration", QCP.equals, "3");
            DynamicObjectCollection orgCollection = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid as orgid", new QFilter[]{q1, q2,q3,q4,q5});
            List<Long> noNeedOrgIds = orgCollection.stream().map(d -> d.getLong("orgid")).collect(Collectors.toList());
            orgList.removeIf(noNeedOrgIds::contains);
        }

        //判断是否零申报
        if (EmptyCheckUtils.isNotEmpty(orgList) && CHECK_ZERO_DECLARE_LIST.contains(appId)) {
            // Orgs whose zerodeclare parameter for this app equals true are removed. Missing or
            // other values keep the org.
            Map<Long, Object> zeroDeclareMap = SystemParamUtil.getAppParameterBatch(appId, "zerodeclare", orgList);
            orgList.removeIf(d -> Objects.equals(zeroDeclareMap.get(d), true));
        }
        //  所得税：排除登记注册类型以400开头的组织
        if(EmptyCheckUtils.isNotEmpty(orgList) && "tccit".equals(appId)){
            // The list is rebuilt from the tax main records returned, keeping those with no
            // register type or whose long number does not start with 400, and taking taxorg.id.
            // Orgs with no returned record drop out.
            TaxResult<List<DynamicObject>> result= TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgList);
            orgList = result.getData().stream().filter(d -> {
                DynamicObject registertype = d.getDynamicObject("registertype");
                return registertype == null || !registertype.getString("longnumber").startsWith("400");
            }).map(d -> d.getLong("taxorg.id")).collect(Collectors.toList());
        }
        // Applied only when the enum has a tax type. The orgs are reduced to those with that tax
        // type enabled.
        if (EmptyCheckUtils.isNotEmpty(orgList)&& EmptyCheckUtils.isNotEmpty(accrualListEnum.getTaxtype())) {
            orgList = TaxBaseDataUtils.filterEnableOrgsByTaxType(orgList,accrualListEnum.getTaxtype());
        }
        return orgList;
    }
}
