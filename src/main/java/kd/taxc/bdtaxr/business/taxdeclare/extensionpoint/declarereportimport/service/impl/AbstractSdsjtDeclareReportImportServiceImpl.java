/*
 * Validates and prepares imported provision worksheet rows for the tpo_declare_main_tsd main
 * table, and concrete subclasses supply the account set types they accept. validExcelData checks
 * the organisation, tax system and account set type cells. It then looks up the matching provision
 * share plan, whose cycle limits the period dates, and rejects a period that repeats or overlaps
 * an existing worksheet. validateDates applies the adjustment-period rules, and initImportData
 * writes tax type 3 and the plan's tax area into the row map. Cells are keyed as MAINTABLE plus
 * '#' plus a field name, and plan lookups go through querySharePlanByOrgIdsAndTaxsystemZt, which
 * returns the tax area and then the cycle.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractSdsjtDeclareReportImportServiceImpl implements DeclareReportImportService {
    private static Log logger = LogFactory.getLog(AbstractSdsjtDeclareReportImportServiceImpl.class);
    private final static String MAINTABLE = "tpo_declare_main_tsd";
    /**
     * Maps a plan cycle code to its localised label for the cycle error in checkDateIsValid; a
     * code not listed here puts null into that message.
     */
    private final static Map<String, String> cycleMap=new HashMap<String, String>(4);
    /**
     * Maps an account set type code to its localised label, shown when an existing worksheet is
     * reported.
     */
    private final static Map<String, String> ztType=new HashMap<String, String>(2);
    static {
       cycleMap.put("month", ResManager.loadKDString("月", "AbstractSdsjtDeclareReportImportServiceImpl_0", "taxc-bdtaxr"));
       cycleMap.put("season",ResManager.loadKDString("季度", "AbstractSdsjtDeclareReportImportServiceImpl_1", "taxc-bdtaxr"));
       cycleMap.put("year",ResManager.loadKDString("年", "AbstractSdsjtDeclareReportImportServiceImpl_2", "taxc-bdtaxr"));
       ztType.put("bdzt",ResManager.loadKDString("本地账簿", "AbstractSdsjtDeclareReportImportServiceImpl_3", "taxc-bdtaxr"));
       ztType.put("jtzt",ResManager.loadKDString("集团账簿", "AbstractSdsjtDeclareReportImportServiceImpl_4", "taxc-bdtaxr"));
    }

    /**
     * Returns true only for an adjustment period whose org and both dates are present.
     * isadjustperiod must be exactly 'true' or 'false', or it throws. For 'true', adjustperiod
     * must be filled and both dates must equal DateUtils.getLastDateOfYear(skssqq): 2023-12-31 to
     * 2023-12-31 passes, while 2023-12-01 to 2023-12-31 throws. A missing org or date returns
     * false before these checks. For 'false', a filled adjustperiod throws, and otherwise the
     * result is false.
     */
    @Override
    public boolean validateDates(String orgid, String typeId, long templateId, Date skssqq, Date skssqz, Date fregistertime, Map<String, String> resultMap) {
        String isadjustperiod = resultMap.get(MAINTABLE + "#isadjustperiod");
        if (ObjectUtils.isEmpty(isadjustperiod) || (!"true".equals(isadjustperiod) && !"false".equals(isadjustperiod))) {
             throw new KDBizException(ResManager.loadKDString("请填写正确的调整期。", "AbstractSdsjtDeclareReportImportServiceImpl_16", "taxc-bdtaxr"));
        }
        if(ObjectUtils.isNotEmpty(isadjustperiod)&&"true".equals(isadjustperiod)){
            if(orgid==null||skssqq==null||skssqz==null){
                return false;
            }
            if (ObjectUtils.isEmpty(resultMap.get(MAINTABLE + "#adjustperiod"))) {
                throw new KDBizException(ResManager.loadKDString("请填写正确的调整期间。", "AbstractSdsjtDeclareReportImportServiceImpl_15", "taxc-bdtaxr"));
            }
            if (skssqq.getTime() != skssqz.getTime()
                    || DateUtils.getLastDateOfYear(skssqq).getTime() != skssqz.getTime()) {
                throw new KDBizException(ResManager.loadKDString("请填写正确的计提期间，调整期=是时，计提期间应为12月31日~12月31日。", "AbstractSdsjtDeclareReportImportServiceImpl_17" ,"taxc-bdtaxr"));
            }
            return true;
        }else {
            if (!ObjectUtils.isEmpty(resultMap.get(MAINTABLE + "#adjustperiod"))) {
                throw new KDBizException(ResManager.loadKDString("请填写正确的调整期间。", "AbstractSdsjtDeclareReportImportServiceImpl_15" ,"taxc-bdtaxr"));
            }
            return false;
        }
    }

    /**
     * Always sets the tax type cell to '3', the provision category passed to the plan lookup. For
     * a non-adjustment period with tax system, org and account set type all present, it stores
     * element 0 of the lookup, the tax area id, as taxareagroup. Any failure in that step,
     * including number or date parsing and an empty plan list, ends in the same 'no usable
     * provision plan' error.
     */
    @Override
    public void initImportData(ImportDataVo importDataVo,Map<String, String> resultMap) {
        String taxSystemKey = MAINTABLE + "#taxsystem";
        String orgId = importDataVo.getOrgId();
        Object taxSystemId = resultMap.get(taxSystemKey);
        String accountSetTypeKey = MAINTABLE + "#accountsettype";
        resultMap.put(MAINTABLE+"#taxtype", "3");
        String zt = resultMap.get(accountSetTypeKey);
        String skssqq = resultMap.get("tpo_declare_main_tsd#skssqq");
        String skssqz = resultMap.get("tpo_declare_main_tsd#skssqz");
        String isadjustperiod = resultMap.get(MAINTABLE + "#isadjustperiod");
        boolean isadjustperiodFlag = ObjectUtils.isNotEmpty(isadjustperiod)&&"true".equals(isadjustperiod) ? true : false;
        if (!isadjustperiodFlag && ObjectUtils.isNotEmpty(taxSystemId)
                && ObjectUtils.isNotEmpty(orgId) && ObjectUtils.isNotEmpty(zt)) {
            try {
                List<String> planList = querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(Long.parseLong(orgId)), Long.parseLong(taxSystemId.toString()), "3", zt, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                if (!ObjectUtils.isNotEmpty(planList)) {
                    throw new KDBizException(ResManager.loadKDString("未找到可用的计提方案。", "AbstractSdsjtDeclareReportImportServiceImpl_5", "taxc-bdtaxr"));
                }
                resultMap.put("tpo_declare_main_tsd#taxareagroup", planList.get(0));
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("未找到可用的计提方案。", "AbstractSdsjtDeclareReportImportServiceImpl_5", "taxc-bdtaxr"));
            }
        }
    }

    /**
     * Keeps only the entries whose entity id followed by '#1' appears in dynRowNoList, mapping the
     * entry key to its field id; entity E is kept when 'E#1' is listed.
     */
    @Override
    public Map<String, String> getDynMapper(String sheetName, List<Map.Entry<String, EntityField>> datas, List<String> dynRowNoList) {
        Map<String, String> dynMapper = new HashMap<String, String>(dynRowNoList.size());
        for (Map.Entry<String, EntityField> entry : datas) {
            if (dynRowNoList.contains(entry.getValue().getEntityId() + "#1")) {
                dynMapper.put(entry.getKey(), entry.getValue().getFieldId());
            }
        }
        return dynMapper;
    }

    /**
     * Returns the mapper's values, the field ids from getDynMapper, in the map's iteration order,
     * with any duplicates kept.
     */
    @Override
    public List<String> getDynRows(Map<String, String> mapper) {
        return mapper.entrySet().stream().map(s -> s.getValue()).collect(Collectors.toList());
    }

    /**
     * Returns the first failure in this order: bad header cells (all three gathered into one
     * message), org not found, dates that do not match the plan cycle, an existing worksheet with
     * the same key and exact dates, and, for non-adjustment periods, an overlapping worksheet. The
     * tax system is valid only when it parses as a Long listed by getValidTaxationsys; a parse or
     * query error marks it invalid and does not abort the import.
     */
    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        String OrgNumKey = MAINTABLE + "#orgnumber";
        String taxSystemKey = MAINTABLE + "#taxsystem";
        String accountSetTypeKey = MAINTABLE + "#accountsettype";
        String skssqqKey = MAINTABLE + "#skssqq";
        String skssqzKey = MAINTABLE + "#skssqz";
        String templatetypeKey = MAINTABLE + "#templatetype";
        String orgNum = excelDataMap.get(OrgNumKey);
        String taxsystem = excelDataMap.get(taxSystemKey);
        String accountsettype = excelDataMap.get(accountSetTypeKey);
        String skssqq = excelDataMap.get(skssqqKey);
        String skssqz = excelDataMap.get(skssqzKey);
        String templatetype = excelDataMap.get(templatetypeKey);
        boolean isvalidTaxationsys = true;
        try {
            if (StringUtil.isNotEmpty(taxsystem)) {
                List<Long> validTaxationsys = getValidTaxationsys();
                isvalidTaxationsys = validTaxationsys.contains(Long.valueOf(taxsystem));
            }
        } catch (Exception e) {
            logger.error(e);
            isvalidTaxationsys = false;
        }
        StringBuilder buffer = new StringBuilder();
        if (StringUtil.isEmpty(orgNum)) {
            buffer.append(ResManager.loadKDString("组织编码不能为空。", "AbstractSdsjtDeclareReportImportServiceImpl_6", "taxc-bdtaxr"));
        }
        if (StringUtil.isEmpty(taxsystem) || !isvalidTaxationsys) {
            buffer.append(ResManager.loadKDString("税收制度输入有误。", "AbstractSdsjtDeclareReportImportServiceImpl_7", "taxc-bdtaxr"));
        }
        if (StringUtil.isEmpty(accountsettype) || !getAccountSetType().contains(accountsettype)) {
            if (StringUtil.isNotBlank(buffer)) buffer.append("\r\n");
            buffer.append(ResManager.loadKDString("账套类型输入有误。", "AbstractSdsjtDeclareReportImportServiceImpl_8", "taxc-bdtaxr"));
        }
        if (StringUtils.isNotBlank(buffer)) {
            return ValidDataResultVo.fail(buffer.toString());
        }
        String isadjustperiod = excelDataMap.get(MAINTABLE + "#isadjustperiod");
        String adjustperiod = excelDataMap.get(MAINTABLE + "#adjustperiod");
        boolean isadjustperiodFlag = ObjectUtils.isNotEmpty(isadjustperiod) && "true".equals(isadjustperiod) ? true : false;
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(Collections.singletonList(orgNum));
        if (!(ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess() && ObjectUtils.isNotEmpty(taxResult.getData()))) {
            return ValidDataResultVo.fail(ResManager.loadKDString("请维护组织信息！", "AbstractSdsjtDeclareReportImportServiceImpl_11", "taxc-bdtaxr"));
        }
        // Only the first org returned for the number is used.
        Long orgId = taxResult.getData().get(0).getLong("org.id");
        List<String> jtPlanList = querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(orgId), Long.parseLong(taxsystem), "3", accountsettype, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        // The lookup returns the tax area and then the cycle, so index 1 is a cycle code such as
        // 'month'. Adjustment periods skip the cycle check, and when no plan is found the dates
        // are not checked against a cycle.
        if (ObjectUtils.isNotEmpty(jtPlanList) && !isadjustperiodFlag) {
            String plan = jtPlanList.get(1);
            StringBuilder resultMsg=new StringBuilder();
            boolean b = checkDateIsValid(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), plan, resultMsg);
            if(!b){
                return ValidDataResultVo.fail(resultMsg.toString());
            }
        }
        // The duplicate check matches org, template type, tax system, account set type and
        // adjustment flag, adds the adjustment period when flagged, and then requires the exact
        // start and end dates.
        QFilter defaultQfilter = new QFilter("org", "=", orgId).and("templatetype", "=", templatetype).and("taxsystem", "=", Long.valueOf(taxsystem)).and("accountsettype", "=", accountsettype)
                    .and("isadjustperiod", "=", isadjustperiodFlag);
        if (isadjustperiodFlag) {
             defaultQfilter.and("adjustperiod", "=", adjustperiod);
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(MAINTABLE, "id,org,billno", new QFilter[]{defaultQfilter, new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)).and("skssqz", "=", DateUtils.stringToDate(skssqz))});
        if (dyn != null) {
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("%1$s %2$s - %3$s %4$s 已存在计提底稿：%5$s。", "AbstractSdsjtDeclareReportImportServiceImpl_9", "taxc-bdtaxr", new Object[0])
                    , taxResult.getData().get(0).getString("org.name"), skssqq, skssqz, ztType.get(accountsettype), dyn.getString("billno")));
        } else {
            // Overlap is checked only for non-adjustment periods, using the same key fields
            // without the adjustment period.
            if(!isadjustperiodFlag){
                boolean anIntersection = isAnIntersection(taxResult.getData().get(0).getLong("org.id"), Long.valueOf(taxsystem), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), accountsettype, templatetype, isadjustperiodFlag);
                if(anIntersection){
                    return ValidDataResultVo.fail(String.format(ResManager.loadKDString("计提底稿的计提期间不允许存在交集。","AbstractSdsjtDeclareReportImportServiceImpl_10", "taxc-bdtaxr", new Object[0])));
                }
            }
            return ValidDataResultVo.success();
        }
    }

    private String getProvisionPeriod(long taxsystemId, String taxtypenumber) {
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        qFilter.and("taxsystem", "=", taxsystemId);
        qFilter.and("taxtype.number", "=", taxtypenumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_proviston_plan", "id,cycle", new QFilter[]{qFilter});
        if (dynamicObject != null) {
            return dynamicObject.getString("cycle");
        }
        return null;
    }


    /**
     * Checks the dates against the plan's cycle code and appends a localised message to msg on
     * failure. 'month' compares only the month numbers of the two dates, so 2024-03-01 to
     * 2024-03-31 gives 3-3=0 and passes. 'season' needs skssqq to be the season's first date and
     * skssqz to fall on the season's last day, compared at day start. 'year' needs the exact first
     * and last dates of skssqq's year. A null plan or any other code passes with no message.
     */
    private boolean checkDateIsValid(Date skssqq, Date skssqz, String plan,StringBuilder msg) {
        boolean ischeckresult = true;
        if (plan != null) {
            if ("month".equals(plan)) {
                ischeckresult = DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq) == 0;
            } else if ("season".equals(plan)) {
                Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqq);
                Date lastDateOfSeason = DateUtils.getDayFirst(DateUtils.getLastDateOfSeason(skssqq));
                ischeckresult = (skssqq.equals(firstDateOfSeason) && DateUtils.getDayFirst(skssqz).equals(lastDateOfSeason));
            } else if ("year".equals(plan)) {
                Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
                Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
                ischeckresult = (skssqq.equals(firstDateOfYear) && skssqz.equals(lastDateOfYear));
            }
            if (!ischeckresult) {
                msg.append(String.format(ResManager.loadKDString("当前组织的计提周期为%s,请修改计提期间。","AbstractSdsjtDeclareReportImportServiceImpl_12", "taxc-bdtaxr"),cycleMap.get(plan)));
            }
        }
        return ischeckresult;
    }

    /**
     * Reports whether a matching worksheet's period touches [sksqq, sksqz], with every bound
     * inclusive. It matches when the existing start lies in the range, when the existing period
     * covers the whole range, or when the existing end lies in the range. For a new 2024-04-01 to
     * 2024-06-30, an existing 2024-03-01 to 2024-04-30 matches on its end, and one ending
     * 2024-03-31 does not. The date test applies together with the key filter.
     */
    private boolean isAnIntersection(Long orgId,Long taxsystemId,Date sksqq,Date sksqz,String zt,String templateType,boolean isadjustperiodFlag){
        QFilter defaultQfilter = new QFilter("org", "=", orgId).and("templatetype", "=", templateType).and("taxsystem", "=", taxsystemId).and("accountsettype", "=", zt)
                .and("isadjustperiod", "=", isadjustperiodFlag);
        QFilter dateQfilter = new QFilter("skssqq", ">=", sksqq).and("skssqq", "<=", sksqz);
        QFilter q1=new QFilter("skssqq", "<=", sksqq).and("skssqz", ">=", sksqz);
        QFilter q2=new QFilter("skssqz", ">=", sksqq).and("skssqz", "<=", sksqz);
        dateQfilter.or(q1);
        dateQfilter.or(q2);
        return QueryServiceHelper.exists(MAINTABLE, new QFilter[]{defaultQfilter, dateQfilter});
    }

    /**
     * Collects the ids of enabled tax systems whose active date has passed and whose expiry date
     * is empty or not yet passed, both measured against the current time.
     */
    private List<Long> getValidTaxationsys() {
        List<Long> bids = new ArrayList<>();
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and("activedate", "<=", new Date());
        DynamicObject[] bd_taxationsys = BusinessDataServiceHelper.load("bd_taxationsys", "id,number,expdate", new QFilter[]{filter});
        for (DynamicObject bd : bd_taxationsys) {
            if (bd.getDate("expdate") == null || bd.getDate("expdate").getTime() >= new Date().getTime()) {
                bids.add(bd.getLong("id"));
            }
        }
        return bids;
    }

    /**
     * Account set type codes a subclass accepts; validExcelData uses String.contains on this
     * value, so returning 'bdzt,jtzt' accepts either code.
     */
    public abstract String getAccountSetType();
    /**
     * 查询组织在指定日期下的计提方案
     *
     * @param orgIds        组织
     * @param taxsystemId   税制
     * @param categoryId    计提种类
     * @param startDate     计提期间开始时间
     * @param endDate       计提期间结束时间
     * @return key是(税制-地区-税种-周期)的拼接+账簿类型
     */
    public static Map<String, Set<Long>> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, long taxsystemId, Long categoryId, Date startDate, Date endDate) {
        // Returns an empty map when either date is missing, and also when the lookup fails or
        // finds nothing.
        Map<String, Set<Long>> planMap = new HashMap<>(12);
        if (ObjectUtils.isEmpty(startDate) || ObjectUtils.isEmpty(endDate)) return planMap;
        // 查出组织+时间匹配上的计提共享方案， 不管这个计提共享方案匹配上的组织是否与传入的一样， 若有交集的， 则存入map)
        TaxResult<DynamicObjectCollection> querySharePlan = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxsystemId, startDate, endDate);

        if (ObjectUtils.isNotEmpty(querySharePlan) && querySharePlan.isSuccess() && ObjectUtils.isNotEmpty(querySharePlan.getData())) {

            DynamicObjectCollection sharePlans = querySharePlan.getData();
            // 遍历方案， 找到匹配上任意组织的方案， 获取方案下的计提规则 （税制-地区-税种-周期）
            for (DynamicObject sharePlan : sharePlans) {

                //获取方案下与传入组织匹配的组织
                DynamicObjectCollection orgentity = sharePlan.getDynamicObjectCollection("orgentity");
                // Keeps only the requested orgs that the plan also lists; a plan listing none of
                // them still adds its keys, but with no orgs.
                List<Long> orgs = new ArrayList<Long>(8);

                for (DynamicObject org : orgentity) {
                    if (orgIds.contains(org.getDynamicObject("org").getLong("id"))) orgs.add(org.getDynamicObject("org").getLong("id"));
                }

                DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
                for (DynamicObject rule : ruleentity) {
                    DynamicObject plan = rule.getDynamicObject("rule");
                    if (ObjectUtils.isEmpty(plan)) continue;
                    String booktype = plan.getString("booktype");
                    List<String> accountsettypes = new ArrayList<String>(8);
                    //  将booktype中的账簿类型（字符串）转换为集合
                    if (EmptyCheckUtils.isNotEmpty(booktype)) {
                        // The first and last characters of booktype are dropped before splitting
                        // on commas, so ',bdzt,jtzt,' gives bdzt and jtzt; empty pieces are
                        // skipped.
                        String[] split = booktype.substring(1, booktype.length() - 1).split(",");
                        Arrays.stream(split).forEach(type -> {
                            if (EmptyCheckUtils.isNotEmpty(type)) accountsettypes.add(type);
                        });
                    }

                    for (String accountsettype : accountsettypes) {
                        String taxsystem = plan.getString("taxsystem.id");
                        String taxarea = plan.getString("taxarea.id");
                        String taxtype = plan.getString("taxtype.id");
                        String cycle = plan.getString("cycle");
                        // Builds one key per account set type: tax system 1, area 2, tax type 3,
                        // cycle 'month' and 'bdzt' give '1-2-3-month-bdzt'. Orgs from plans
                        // sharing a key are merged into one set.
                        String planMapKey = String.format("%s-%s-%s-%s-%s", taxsystem, taxarea, taxtype, cycle, accountsettype);

                        Set<Long> planOrgs = planMap.computeIfAbsent(planMapKey, d -> new HashSet<>());
                        planOrgs.addAll(orgs);
                    }
                }
            }
        }
        return planMap;
    }

    /**
     * Returns the tax area id and cycle of the first plan key whose tax system, tax type and
     * account set type match, ignoring case, or an empty list when an input is missing or nothing
     * matches. The map is a HashMap, so when several areas match, its iteration order picks the
     * winner. taxtype must parse as a Long.
     */
    public List<String> querySharePlanByOrgIdsAndTaxsystemZt(List<Long> orgList, long taxsystemId, String taxtype, String zt, Date startDate, Date endDate) {
        List<String> resultList = new ArrayList<>(2);
        if (ObjectUtils.isEmpty(orgList) || ObjectUtils.isEmpty(taxsystemId) || ObjectUtils.isEmpty(taxtype) || ObjectUtils.isEmpty(zt) || ObjectUtils.isEmpty(startDate) ||
                ObjectUtils.isEmpty(endDate)) {
            return resultList;
        }
        //计提方案集合：key是(税制-地区-税种-周期)的拼接+账簿类型
        Map<String, Set<Long>> sharePlanByOrgIds = queryProvisionSharePlanByOrgIdsAndCategoryId(orgList, taxsystemId, Long.valueOf(taxtype), startDate, endDate);
        if (ObjectUtils.isEmpty(sharePlanByOrgIds)) return resultList;
        Iterator<Map.Entry<String, Set<Long>>> iterator = sharePlanByOrgIds.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Set<Long>> next = iterator.next();
            String nextKey = next.getKey();
            //分割后：[税制,地区,税种,周期,账簿类型]
            String[] split = nextKey.split("-");
            // 按税制、税种、账簿类型匹配，结果依次为地区、周期
            if (String.valueOf(taxsystemId).equalsIgnoreCase(split[0])
                    && taxtype.equalsIgnoreCase(split[2])
                    && zt.equalsIgnoreCase(split[4])) {
                resultList.add(split[1]);
                resultList.add(split[3]);
                break;
            }
        }
        return resultList;
    }
}
