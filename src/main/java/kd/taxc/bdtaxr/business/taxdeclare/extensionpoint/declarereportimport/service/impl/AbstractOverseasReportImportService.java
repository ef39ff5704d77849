/*
 * Checks the main-table fields of an overseas tax report imported from Excel before it is saved,
 * for both corporate income tax and turnover taxes such as VAT, GST and sales tax. validExcelData
 * calls chekExcelData, which runs its checks in a fixed order and stops at the first failure, so
 * the result holds one message at most; an empty buffer means the sheet passed. The checks start
 * with the user's org permissions. They then go through the org's tax systems and the enabled
 * categories and jurisdictions on its tax subject record. Last come the period dates: for filing
 * they are first moved into the subject's tax year, then matched against filing or provision
 * cycles. The static query helpers keep no state, and other code can call them on their own.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl.UsaCitDeclareReportHideImpl;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineBusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcyear.TaxcYearDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 国外模型导入，抽象实现类（包含企业所得税和增值税，消费税）
 */
public abstract class AbstractOverseasReportImportService implements DeclareReportImportService {

    // 草稿用途
    public static final String DRAFT_PURPOSE_KEY ="tpo_declare_main_tsd#draftpurpose";
    /** 消费税以及流转的税种编码 **/
    public static final List<String> ZZS = Arrays.asList("USA-SUT", "USA-GRT", "GBR-VAT", "DEU-VAT", "JAP-CT", "SGP-GST", "AUS-GST");
    /** 企业所得税 **/
    public static final List<String> SDS = Arrays.asList("GBR-CIT", "DEU-CIT", "JAP-CIT", "SGP-CIT", "AUS-CIT", "HKG-CIT", "USA-CIT");

    /**
     * Sets the draft purpose before validation so that a sheet which leaves it out is not
     * rejected; a key that is already present is kept as it is, even when its value is empty, and
     * that empty value then fails the purpose check.
     */
    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        if (!resultMap.containsKey(DRAFT_PURPOSE_KEY)) {
            // 默认纳税申报
            resultMap.put(DRAFT_PURPOSE_KEY, "nssb");
        }
    }

    /**
     * Turns the collected message into the result: any non-blank text fails the import with that
     * text, and an empty buffer passes.
     */
    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        StringBuilder buffer = chekExcelData(excelDataMap, templateContent);

        if (StringUtils.isNotBlank(buffer)) {
            return ValidDataResultVo.fail(buffer.toString());
        }
        return ValidDataResultVo.success();
    }

    /**
     * 主表数据校验
     * 
     * @param excelDataMap excel导入数据
     * @param templateContent 模型
     * @return StringBuilder 错误信息
     */
    private StringBuilder chekExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        // 主表公共数据
        String orgNumKey = "tpo_declare_main_tsd#orgnumber";
        // Keys use the table#field form of the main table; the org is read both as a number, used
        // only in messages, and as an id, used for every lookup below.
        String orgIdKey = "tpo_declare_main_tsd#org";
        String taxSystemKey = "tpo_declare_main_tsd#taxsystem";
        String taxtypeKey = "tpo_declare_main_tsd#taxtype";
        String taxareagroupKey = "tpo_declare_main_tsd#taxareagroup";

        // 主表数据
        String orgNum = excelDataMap.get(orgNumKey);
        String taxsystem = excelDataMap.get(taxSystemKey);
        String taxtype = excelDataMap.get(taxtypeKey);
        String taxareagroup = excelDataMap.get(taxareagroupKey);
        String purpose = excelDataMap.get(DRAFT_PURPOSE_KEY);
        String orgId = excelDataMap.get(orgIdKey);
        StringBuilder buffer = new StringBuilder();
        // Required fields are checked in this order and each failure returns at once. orgId is not
        // among them, yet the parsing below needs it to be a numeric string, as it does for the
        // system, category and jurisdiction ids.
        if (StringUtil.isEmpty(orgNum)) {
            buffer.append(ResManager.loadKDString("组织编码不能为空", "AbstractOverseasReportImportService_0", "taxc-bdtaxr", new Object[0]));
            return buffer;
        }
        if (StringUtil.isEmpty(taxsystem)) {
            buffer.append(ResManager.loadKDString("税收制度不能为空", "AbstractOverseasReportImportService_1", "taxc-bdtaxr"));
            return buffer;
        }
        // 税种是否为空
        if (StringUtil.isEmpty(taxtype)) {
            buffer.append(ResManager.loadKDString("税种不能为空", "AbstractOverseasReportImportService_2", "taxc-bdtaxr"));
            return buffer;
        }
        // 税收辖区是否为空
        if (StringUtil.isEmpty(taxareagroup)) {
            buffer.append(ResManager.loadKDString("税收辖区不能为空", "AbstractOverseasReportImportService_3", "taxc-bdtaxr"));
            return buffer;
        }
        // 申报用途是否为空
        if (StringUtil.isEmpty(purpose)) {
            buffer.append(ResManager.loadKDString("底稿用途不能为空", "AbstractOverseasReportImportService_4", "taxc-bdtaxr"));
            return buffer;
        }
        // 组织有效性校验，根据组织编码查询组织是否存在
        List<Long> taxorgIds = queryValidTaxOrg();
        if (!taxorgIds.contains(Long.parseLong(orgId))) {
            buffer.append(String.format(ResManager.loadKDString("组织%s不可用或无权限", "AbstractOverseasReportImportService_5", "taxc-bdtaxr"), orgNum));
            return buffer;
        }
        // 该组织对应的国家是否存在此税收制度
        List<Long> sysByBasTaxOrg = queryTaxcMainByOrgIds(Long.parseLong(orgId), TaxationsysMappingEnum.CHN.getId(), false);
        // The include flag is false, so the system of TaxationsysMappingEnum.CHN is dropped from
        // the org's systems, and a sheet naming that system fails here.
        if (!sysByBasTaxOrg.contains(Long.parseLong(taxsystem))) {
            buffer.append(ResManager.loadKDString("该组织不存在对应的税收制度", "AbstractOverseasReportImportService_6", "taxc-bdtaxr"));
            return buffer;
        }
        // 返回税种信息
        List<Long> taxCategories = queryHwsCategoryByOrgId(Long.parseLong(orgId), Long.parseLong(taxsystem));
        // Only categories on enabled rows of the tax subject record count, as
        // queryHwsCategoryByOrgId filters on hwsenable.
        if (!taxCategories.contains(Long.parseLong(taxtype))) {
            buffer.append(ResManager.loadKDString("该组织对应的税收制度不存在对应的税种", "AbstractOverseasReportImportService_7", "taxc-bdtaxr"));
            return buffer;
        }
        // 返回税收辖区信息
        List<Long> sysTaxAreaIds = queryHwsTaxAreaByOrgId(Long.parseLong(orgId), Long.parseLong(taxsystem), Long.parseLong(taxtype));
        // 1636078644810086400L： 美国税收制度
        // 1641488655174373376L: 企业所得税税种
        // 1616686278185582592L：美国企业所得税辖区
        // 目前，美国企业所得税辖区导入时动态的，非固定辖区，由于辖区名称等与底稿名称一致，因此作为辖区名称进行校验。
        if (Long.parseLong(taxsystem) == 1636078644810086400L && Long.parseLong(taxtype) == 1641488655174373376L
                && Long.parseLong(taxareagroup) != 1616686278185582592L) {
            // For the US system and CIT category named above, the jurisdiction cell must be the US
            // jurisdiction; any other value is rejected before the sheets are matched.
            buffer.append(ResManager.loadKDString("税收辖区需为美国", "AbstractOverseasReportImportService_8", "taxc-bdtaxr"));
            return buffer;
        } else if (Long.parseLong(taxsystem) == 1636078644810086400L && Long.parseLong(taxtype) == 1641488655174373376L
                && Long.parseLong(taxareagroup) == 1616686278185582592L) {
            
            // Jurisdictions enabled under a second category id are read so that the extra id below
            // joins the allowed set when it is enabled there; queryHwsTaxAreaByOrgId always
            // returns a new ArrayList, so adding to sysTaxAreaIds is allowed.
            List<Long> longs = queryHwsTaxAreaByOrgId(Long.parseLong(orgId), Long.parseLong(taxsystem), 1682650334692126720L);
            // 只要系统维护了联邦（固定辖区）信息，就一并纳入校验范围
            if (longs.contains(1681071243350195200L)) {
                sysTaxAreaIds.add(1681071243350195200L);
            }
            // Sheets are matched by name rather than id, so the allowed ids are resolved to their
            // names from bastax_taxareagroup.
            QFilter filter = new QFilter("id", "in", sysTaxAreaIds);
            DynamicObjectCollection taxareagroupList =
                    QueryServiceHelper.query("bastax_taxareagroup", "id,name", filter.toArray());
            
            // When two jurisdictions share a name, the first id is kept; only the key set is used
            // afterwards, so that choice has no effect.
            Map<String, Long> taxareagroupMap = taxareagroupList.stream()
                    .collect(Collectors.toMap(k -> k.getString("name"), v -> v.getLong("id"), (k1, k2) -> k1));
            // A sheet name is the part of a cell key before its first '#', e.g. the key 'Texas
            // (FT)#a#0' gives 'Texas (FT)'; keys without '#' are not sheet cells and are ignored.
            Set<String> sheetNameFromExcel = excelDataMap.keySet().stream().filter(m -> m.contains("#"))
                    .map(m -> m.split("#")[0]).collect(Collectors.toSet());
            // filter防止对非联邦辖区的校验；其余联邦辖区（包含二级）暂不校验；
            List<String> excelSheetNames = UsaCitDeclareReportHideImpl.ALL_VALUEABLE_AREA_LIST.stream()
                    .filter(sheetNameFromExcel::contains).collect(Collectors.toList());
            // These two sheets are removed so they never need a matching jurisdiction name.
            excelSheetNames.remove("Federation");
            excelSheetNames.remove("State income tax overview");
            // 主体管理中的辖区与底稿中的不一致
            if(excelSheetNames.remove("Texas (FT)")){
                // remove returns true only when the sheet was in the list, so Texas is added only
                // in that case.
                excelSheetNames.add("Texas");
            }
            // Every remaining sheet must match an allowed jurisdiction name exactly; a single
            // sheet without a match fails the whole import.
            if (!taxareagroupMap.keySet().containsAll(excelSheetNames)) {
                buffer.append(ResManager.loadKDString("该组织对应的税收制度不存在对应的税收辖区", "AbstractOverseasReportImportService_9", "taxc-bdtaxr"));
                return buffer;
            }
        }else if (CollectionUtils.isEmpty(sysTaxAreaIds) || !sysTaxAreaIds.contains(Long.parseLong(taxareagroup))) {
            // For every other system and category pair, the jurisdiction cell itself must be one
            // of the jurisdictions enabled for this category.
            buffer.append(ResManager.loadKDString("该组织对应的税收制度不存在对应的税收辖区", "AbstractOverseasReportImportService_9", "taxc-bdtaxr"));
            return buffer;
        }
        // 找到对应的填写的税种
        QFilter taxCategoryFilter = new QFilter("id", "=", Long.parseLong(taxtype));
        // The category number must belong to the list for the template type: Overseas_CIT and
        // USA_CIT templates, compared without case, accept SDS numbers, and every other template
        // accepts ZZS numbers. If no category is found for the id, this check is skipped.
        DynamicObject taxtypeDyo = QueryServiceHelper.queryOne("bd_taxcategory", "number", new QFilter[] {taxCategoryFilter});
        if (taxtypeDyo != null) {
            String number = taxtypeDyo.getString("number");
            String typeNumber = templateContent.getString("type.number");
            List<String> numbers = SDS;
            if ("Overseas_CIT".equalsIgnoreCase(typeNumber) || "USA_CIT".equalsIgnoreCase(typeNumber)) {
                numbers = SDS;
            } else {
                numbers = ZZS;
            }
            if (!numbers.contains(number)) {
                buffer.append(ResManager.loadKDString("税种填写有误", "AbstractOverseasReportImportService_10", "taxc-bdtaxr"));
                return buffer;
            }
        }
        
        // Period start and end come from the main table named by MultiTableEnum.TSD001, under the
        // skssqq and skssqz fields.
        String skssqq = excelDataMap.get(MultiTableEnum.TSD001.getDeclareMainTable() + "#skssqq");
        String skssqz = excelDataMap.get(MultiTableEnum.TSD001.getDeclareMainTable() + "#skssqz");

        // 导入的税款所属期日期
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        // 获取企业的纳税周期起始日期，是否是1月份1日
        Date newStartDate = getTaxPeriodStartDate(Long.parseLong(orgId), Long.parseLong(taxsystem), Long.parseLong(taxtype));
        // 将导入的日期转换到新的企业纳税周期的日期中，注意，如果企业起始日期不是1月1日，那将转换到新的日期中
        // 假设，当前该企业的纳税周期是7月到第二年的6月，则导进来的模型的时间也要以这个时间段开始
        ImmutablePair<Date, Date> dateImmutablePair = calDate(newStartDate, startDate, endDate, purpose);
        // 报表数据根据用途分规则校验-纳税申报
        if ("nssb".equalsIgnoreCase(purpose)) {
            // 返回纳税周期信息，月，季，半年，年
            List<String> taxLimits = queryHwsTaxlimitByOrgId(Long.parseLong(orgId), Long.parseLong(taxsystem), Long.parseLong(taxtype), Long.parseLong(taxareagroup));
            // For filing, the shifted dates must fit at least one of the subject's filing cycles;
            // the CIT category id always yields year alone.
            boolean validDate = checkPeriod(taxLimits, dateImmutablePair.left, dateImmutablePair.right);
            // 日期共校验失败后，将不更新，避免报错
            if (!validDate) {
                buffer.append(ResManager.loadKDString("税款所属期与纳税主体信息的纳税周期不一致", "AbstractOverseasReportImportService_11", "taxc-bdtaxr"));
                return buffer;
            }
        } else if ("sjjt".equalsIgnoreCase(purpose)) {
            // 月，年，季度，半年
            List<String> jtPlanList = queryAllJtPlanBySharePlan(Long.parseLong(orgId), Long.parseLong(taxsystem), Long.parseLong(taxtype), Long.parseLong(taxareagroup), startDate, endDate);
            // For provision, a share plan rule must cover this org, system, jurisdiction and
            // category, and its dates must overlap the period as imported, without any shift.
            if (CollectionUtils.isEmpty(jtPlanList)) {
                buffer.append(ResManager.loadKDString("未找到可用的计提方案。", "AbstractOverseasReportImportService_12", "taxc-bdtaxr"));
                return buffer;
            }
            // 返回纳税周期信息，月，季，半年，年
            List<String> taxLimits = new ArrayList<>(8);
            // Cycles are copied in a fixed order and only these four names are kept, so a plan
            // cycle such as first_three_quarter never reaches checkPeriod from here, even though
            // checkPeriod handles it.
            if (ObjectUtils.isNotEmpty(jtPlanList)) {
                if (jtPlanList.contains("month")) {
                    taxLimits.add("month");
                }
                if (jtPlanList.contains("season")) {
                    taxLimits.add("season");
                }
                if (jtPlanList.contains("halfyear")) {
                    taxLimits.add("halfyear");
                }
                if (jtPlanList.contains("year")) {
                    taxLimits.add("year");
                }
            }
            // calDate returns provision dates unchanged, so these are the imported dates.
            boolean validDate = checkPeriod(taxLimits, dateImmutablePair.left, dateImmutablePair.right);
            // 日期共校验失败后，将不更新，避免报错
            if (!validDate) {
                buffer.append(ResManager.loadKDString("税款所属期与计提方案的计提周期不一致", "AbstractOverseasReportImportService_13", "taxc-bdtaxr"));
                return buffer;
            }
        }
        // An empty buffer here means all checks passed; a purpose other than nssb or sjjt skips
        // the period check entirely.
        return buffer;
    }

    /**
     * 查询出来方案中所有有效的计提周期
     * 
     * @param orgId 组织id
     * @param taxationsysId 税收制度id
     * @param categoryId 税种id
     * @param taxareaId 税收辖区id
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @return java.util.List<java.lang.String>
     */
    public static List<String> queryAllJtPlanBySharePlan(Long orgId, Long taxationsysId, Long categoryId, Long taxareaId, Date skssqq, Date skssqz) {
        // Any null or empty argument gives an empty list; otherwise the cycle part of each plan
        // key whose org set holds orgId is collected, and the same cycle can appear only once
        // because the map keys are distinct.
        List<String> jtPlanList = new ArrayList<>(3);
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(categoryId)
                || ObjectUtils.isEmpty(taxareaId) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return jtPlanList;
        }
        // 分摊计提相关
        // k-税收制度-辖区-税种-周期，v-组织的id
        Map<String, Set<Long>> planByOrgIds = querySharePlanByOrgIds(Collections.singletonList(orgId), taxationsysId, categoryId,
                taxareaId, skssqq, skssqz);
        Set<Map.Entry<String, Set<Long>>> entries = planByOrgIds.entrySet();
        Iterator<Map.Entry<String, Set<Long>>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Long>> next = iterator.next();
            Set<Long> longSet = next.getValue();
            if (longSet.contains(orgId)) {
                String nextKey = next.getKey();
                // Keys are built as system-area-type-cycle, so index 3 is the cycle; e.g.
                // '1-2-3-month' yields 'month'.
                String[] split = nextKey.split("-");
                jtPlanList.add(split[3]);
            }
        }
        return jtPlanList;
    }

    /**
     * * 从分摊计提方案查询，根据orgIds 返回所有有效的分摊计提，规则可用，覆盖所属期 对于key： {taxationsysId-taxareaId-taxcategoryId-cycle} 例
     * ：cn-usa-res-month
     * 
     * @param orgList 组织id集合
     * @param taxationsysId 税收制度id
     * @param categoryId 税种id
     * @param taxareaId 税收辖区id
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @return java.util.Map<java.lang.String,java.util.Set<java.lang.Long>>
     */
    public static Map<String, Set<Long>> querySharePlanByOrgIds(List<Long> orgList, Long taxationsysId, Long categoryId,
            Long taxareaId, Date skssqq, Date skssqz) {
        // Any null or empty argument gives an empty map. Rules from several plans that produce the
        // same key merge their org sets.
        Map<String, Set<Long>> planMap = new HashMap<>(12);
        if (ObjectUtils.isEmpty(orgList) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(categoryId)
                || ObjectUtils.isEmpty(taxareaId) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return planMap;
        }
        // 依据org查询计提方案
        List<DynamicObject> sharePlans =
                ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIds(orgList).getData();
        // Each plan contributes only those of its orgs that were asked for, so every org set is a
        // subset of orgList.
        for (DynamicObject sharePlan : sharePlans) {
            // 查询方案组织实体信息
            DynamicObjectCollection orgentity = sharePlan.getDynamicObjectCollection("orgentity");

            List<Long> orgs = new ArrayList<>(8);
            for (DynamicObject org1 : orgentity) {
                if (orgList.contains(org1.getDynamicObject("org").getLong("id"))) {
                    orgs.add(org1.getDynamicObject("org").getLong("id"));
                }
            }
            // 查询该方案的规则
            DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
            for (DynamicObject rule : ruleentity) {
                DynamicObject plan = rule.getDynamicObject("rule");
                // 规则中包含的税收制度、税种、辖区
                String taxsystem = plan.getString("taxsystem.id");
                String taxarea = plan.getString("taxarea.id");
                String taxtype = plan.getString("taxtype.id");
                // 规则的开始日期、结束日期
                Date beginTime = kd.taxc.bdtaxr.common.utils.date.DateUtils.trunc(plan.getDate("startdate"), "yyyy-MM-dd");
                Date endTime = kd.taxc.bdtaxr.common.utils.date.DateUtils.trunc(plan.getDate("enddate"), "yyyy-MM-dd");
                // 如果日期交集非空，则包含了所属期
                Date[] dates = kd.taxc.bdtaxr.common.utils.date.DateUtils.getIntersectionDate(beginTime, endTime, skssqq, skssqz);
                // 如果 税收制度、税种、辖区符合，并且日期存在交集，就需要这种计提类型
                if (taxationsysId.toString().equalsIgnoreCase(taxsystem) && taxareaId.toString().equalsIgnoreCase(taxarea)
                        && categoryId.toString().equalsIgnoreCase(taxtype) && ObjectUtils.isNotEmpty(dates)) {
                    // A rule counts only when its system, jurisdiction and category ids match as
                    // strings, compared without case, and its truncated date range overlaps the
                    // period; the Long ids are compared through toString, so 100L matches '100'.
                    String cycle = plan.getString("cycle");
                    // e.g. cycle 'season' with system 1, jurisdiction 2 and category 3 gives the
                    // key '1-2-3-season'.
                    String planMapKey = String.format("%s-%s-%s-%s", taxsystem, taxarea, taxtype, cycle);
                    // The set is created on first use; when the plan has none of the requested
                    // orgs, addAll adds nothing and the key stays with an empty set, which
                    // queryAllJtPlanBySharePlan then skips.
                    Set<Long> planOrgs = planMap.computeIfAbsent(planMapKey, d -> new HashSet<>());
                    planOrgs.addAll(orgs);
                }
            }
        }
        return planMap;
    }

    /**
     * @param periodTypes 纳税期间集合
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @return boolean
     * @description 校验所属期与纳税周期是否一致
     */
    private boolean checkPeriod(List<String> periodTypes, Date skssqq, Date skssqz) {
        // The listed cycles are combined with OR: the period passes if it fits any one of them,
        // and an empty list always returns false.
        boolean validDate = false;

        for (String type : periodTypes) {
            switch (type) {
                case "year":
                    // 年时，起止日期须为同一年的首日和末日
                    Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqz);
                    Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
                    if (firstDateOfYear.compareTo(skssqq) == 0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfYear))) {
                        validDate = true;
                    }
                    break;
                case "halfyear":
                    // 半年时，起止日期须为半年的首日和末日
                    Date firstDateOfHalfYear = DateUtils.getFirstDateOfHalfYear(skssqq);
                    Date lastDateOfHalfYear = DateUtils.getLastDateOfHalfYear(skssqq);
                    if (firstDateOfHalfYear.compareTo(skssqq) == 0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfHalfYear))) {
                        validDate = true;
                    }
                    break;
                case "season":
                    // 季度时, skssqq一定以季度的首月开始
                    Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqq);
                    Date lastDateOfSeason = DateUtils.getLastDateOfSeason(skssqq);
                    if (DateUtils.format(skssqq).equals(DateUtils.format(firstDateOfSeason)) && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfSeason))) {
                        validDate = true;
                    }
                    break;
                case "first_three_quarter":
                    // 前3个季度报告期间 ： 一月到九月
                    Date firstDate = DateUtils.getFirstDateOfYear(skssqq);
                    Date endDate = DateUtils.addMonth(firstDate, 8);
                    endDate = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(endDate));
                    if (DateUtils.format(skssqq).equals(DateUtils.format(firstDate)) && DateUtils.format(skssqz).equals(DateUtils.format(endDate))) {
                        validDate = true;
                    }
                    break;
                // Any other name, month included, only requires the end to be the last day of the
                // start's month; the start day is not checked, so the 15th to the month end
                // passes.
                default:// 月
                    Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                    if (DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                        validDate = true;
                    }
            }
        }
        return validDate;
    }

    /**
     * @param taxYearStartDate 纳税主体的纳税周期起始日期
     * @param modelStartDate 模型中维护的纳税开始日期
     * @param modelEndDate 模型中维护的纳税结束日期
     * @param draftpouse 纳税申报或者分摊计提
     * @return 返回调整后的纳税周期起始日期和终止日期
     * 
     * @description 根据纳税主体的纳税周期起始日期，修正模型中维护的纳税周期起始日期和终止日期
     */
    private ImmutablePair<Date, Date> calDate(Date taxYearStartDate, Date modelStartDate, Date modelEndDate, String draftpouse) {
        // If any of the three dates is missing, both returned dates are null rather than shifting
        // only part of the period.
        if (taxYearStartDate == null || modelStartDate == null || modelEndDate == null) {
            return ImmutablePair.of(null, null);
        }
        // 分摊计提，所属期一旦和计提方案的周期对应上就可以
        if ("sjjt".equals(draftpouse)) {
            return ImmutablePair.of(modelStartDate, modelEndDate);
        }
        // 纳税申报，纳税主体那边配置是啥日期，模型所属期也应该是啥日期
        int monthInt = 1 - DateUtils.getMonthOfDate(taxYearStartDate);
        int dataInt = 1 - DateUtils.getDayOfDate(taxYearStartDate);
        // 获取调整日期之后的模型所属期起始日期
        Date offSetStartDate = DateUtils.addDay(DateUtils.addMonth(modelStartDate, monthInt), dataInt);
        // 获取模型所属期跨月数
        Integer monthBetweenInOneYear = getMonthBetweenInOneYear(modelStartDate, modelEndDate);
        // 判断跨月数，修正结束月份
        if (monthBetweenInOneYear != null) {
            // The end is rebuilt as the shifted start plus the model's whole-month length, minus
            // one day; e.g. twelve months from July 1 ends on June 30.
            Date offSetEndDate = DateUtils.addDay(DateUtils.addMonth(offSetStartDate, monthBetweenInOneYear), -1);
            return ImmutablePair.of(offSetStartDate, offSetEndDate);
        } else {
            // 如果模型所属期跨越了超过1年，则设置为null，下面会报错
            return ImmutablePair.of(null, null);
        }
    }

    /**
     * Steps month by month from minDate, up to 12 steps, until minDate is no longer before
     * maxDate. It returns the count only when that many months minus one day lands exactly on
     * maxDate, time included. January 1 to March 31 gives 3, while January 1 to March 30 gives
     * null, and so do spans longer than a year and ends not after the start.
     */
    public Integer getMonthBetweenInOneYear(Date minDate, Date maxDate) {
        if (minDate == null || maxDate == null || maxDate.compareTo(minDate) <= 0) {
            return null;
        }
        int result = 0;
        Calendar min = Calendar.getInstance();
        Calendar max = Calendar.getInstance();
        min.setTime(minDate);
        max.setTime(maxDate);
        while (min.before(max) && result < 12) {
            result++;
            min.add(Calendar.MONTH, 1);
        }
        min.add(Calendar.DAY_OF_MONTH, -1);
        if (result <= 12 && min.equals(max)) {
            return result;
        }
        return null;
    }

    /**
     * @param orgId 组织Id
     * @param taxSysId 税收制度Id
     * @param taxTypeId 税种Id
     * @return 获取纳税主体的纳税周期起始日期
     */
    public static Date getTaxPeriodStartDate(Long orgId, Long taxSysId, Long taxTypeId) {
        // Returns null when orgId or the system id is zero, the system id is missing, the query
        // fails, or the first row has no key_taxyear. One request map is sent, only the first
        // result row is read, and the startdate of its tax year is returned.
        Date newStartDate = null;
        if (orgId == 0 || taxSysId == null || taxSysId == 0) {
            return newStartDate;
        }

        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("key_orgId", orgId);
        map.put("key_taxationsysId", taxSysId);
        map.put("key_taxcategoryId", taxTypeId);
        list.add(map);
        TaxResult<List<Map<String, Object>>> taxResult = TaxcYearDataServiceHelper.queryTaxcyearsByPriority(list);
        if (taxResult.isSuccess()) {
            List<Map<String, Object>> resultList = taxResult.getData();
            if (ObjectUtils.isNotEmpty(resultList)) {
                Map<String, Object> rowMap = resultList.get(0);
                if (ObjectUtils.isNotEmpty(rowMap)) {
                    if (ObjectUtils.isNotEmpty(rowMap.get("key_taxyear"))) {
                        newStartDate = ((DynamicObject) rowMap.get("key_taxyear")).getDate("startdate");
                    }
                }
            }

        }
        return newStartDate;
    }

    /**
     * 根据组织、税收制度、税种和辖区查找纳税周期
     * 
     * @param orgId
     * @param taxationsysId
     * @param categoryId
     * @param taxAreaId
     * @return
     */
    public static List<String> queryHwsTaxlimitByOrgId(Long orgId, Long taxationsysId, Long categoryId, Long taxAreaId) {
        // The CIT category id always gives an unmodifiable list holding only year. Otherwise only
        // the first string the helper returns is used: it is split on commas and empty parts are
        // dropped, e.g. 'month,,season' gives month and season. A failed or empty query gives an
        // empty list.
        List<String> resultList = new ArrayList<>(4);
        // 企业所得税税种固定按年
        if(categoryId.longValue() == 1641488655174373376L){
            return Collections.singletonList("year");
        }
        TaxResult<List<String>> listTaxResult = TaxcMainDataServiceHelper.queryHwsTaxlimitByOrgId(orgId, taxationsysId, categoryId, taxAreaId, true);
        if (ObjectUtils.isNotEmpty(listTaxResult) && listTaxResult.isSuccess() && ObjectUtils.isNotEmpty(listTaxResult.getData())) {
            String[] splits = listTaxResult.getData().get(0).split(",");
            Arrays.stream(splits).forEach(s -> {
                if (ObjectUtils.isNotEmpty(s)) {
                    resultList.add(s);
                }
            });
        }
        return resultList;
    }
    /**
     * 查询当前用户有权限的纳税主体
     * @return 组织id集合
     */
    public static List<Long> queryValidTaxOrg() {
        // Checks the tax-payer orgs the current user may access, passing 1L and false as flags;
        // any result code other than the success code yields an empty list, and chekExcelData then
        // rejects every org.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), 1L, false);
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 查询存在tctb_taxc_main中的数据
     * @param orgIds        组织ID
     * @param taxationsysId 国家ID
     * @return
     */
    public static List<Long> queryTaxcMainByOrgIds(Long orgIds, Long taxationsysId, boolean isIncludeTaxationsys) {
        // The helper's own list is returned, with taxationsysId removed when the flag is false.
        // Because taxationsysId is a Long, remove(Object) runs and drops that value rather than an
        // index. A failed or empty query gives an empty list.
        List<Long> resultList = new ArrayList<>(12);
        TaxResult<List<Long>> listTaxResult = TaxcCombineBusinessDataServiceHelper.queryTaxcMaintaxationsysIdsByOrgIds(Collections.singletonList(orgIds));
        if (!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            List<Long> sysIds = listTaxResult.getData();
            if(!isIncludeTaxationsys){
                sysIds.remove(taxationsysId);
            }
            return sysIds;
        } else {
            return resultList;
        }
    }

    /**
     * 查询对应组织和税收制度下所有有效的税种ids
     * @param orgId  组织ID 
     * @param taxationsysId 税收制度ID
     * @return
     */
    public static List<Long> queryHwsCategoryByOrgId(Long orgId, Long taxationsysId) {
        if (orgId == null || orgId == 0 || taxationsysId == null || taxationsysId == 0) {
            return new ArrayList<>();
        }
        // Collecting into a set drops categories repeated across rows of hwsentryentity; a null or
        // zero id, or a failed lookup, gives an empty list.
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryHwsCategoryByOrgId(orgId, taxationsysId);
        if ((ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess() && ObjectUtils.isNotEmpty(taxResult.getData()))) {
            DynamicObject tctbTaxMain = taxResult.getData();
            // 获取每行的集合
            DynamicObjectCollection hwsentryentity = tctbTaxMain.getDynamicObjectCollection("hwsentryentity");
            // 过滤出来状态为可用的，获取税种的所有值,去重
            Set<Long> collect = hwsentryentity.stream().filter(o -> o.getBoolean("hwsenable"))
                    .map(o -> o.getLong("hwstaxtype.id")).collect(Collectors.toSet());
            return new ArrayList<>(collect);
        } else {
            return new ArrayList<>();
        }
    }

    public static List<Long> queryHwsTaxAreaByOrgId(Long orgId, Long taxationsysId, Long taxTypeId) {
        // A null or zero id, or a failed lookup, gives an empty list that can still be changed,
        // which chekExcelData needs when it adds to the result.
        if (orgId == null || orgId == 0 || taxationsysId == null || taxationsysId == 0 || (taxTypeId == null || taxTypeId == 0)) {
            return new ArrayList<>();
        }
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryHwsCategoryByOrgId(orgId, taxationsysId);
        if ((ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess() && ObjectUtils.isNotEmpty(taxResult.getData()))) {
            DynamicObject tctbTaxMain = taxResult.getData();
            // 要去重，
            Set<Long> ids = new HashSet<>();
            // 获取每行的集合
            DynamicObjectCollection hwsentryentity = tctbTaxMain.getDynamicObjectCollection("hwsentryentity");
            // 过滤出来状态为可用的，并且税种是当前的税种，获取辖区的所有值,去重
            for (DynamicObject entity : hwsentryentity) {
                boolean status = entity.getBoolean("hwsenable");
                Long value = entity.getLong("hwstaxarea.id");
                Long hwsTaxTypeId = entity.getLong("hwstaxtype.id");
                // Only enabled rows whose category equals taxTypeId count; compareTo compares the
                // Long values, whereas == on two Long objects would compare references.
                if (status && hwsTaxTypeId.compareTo(taxTypeId) == 0) {
                    ids.add(value);
                }
            }
            return new ArrayList<>(ids);
        } else {
            return new ArrayList<>();
        }
    }
    /**
     * 判断当前的申报sheet对应的模型真实名称是否是当前的sheet的名称
     * */
    public boolean filterMap(String sheetName, Map.Entry<String, String> entry) {
        // 不包含当前的sheet的名称就跳过
        if (!entry.getKey().contains(sheetName + "#")) {
            // Returns true for entries that should be skipped. contains matches the sheet name
            // anywhere in the key, so a sheet named 'Tax' also matches keys that start with 'Sales
            // Tax#'.
            return true;
        }
        // 取不出来这三个元素跳过
        if (Arrays.asList(entry.getKey().split("#")).size() != 3) {
            // A key such as 'A#b#0' splits into three parts and passes this step; a key with two
            // or four parts is skipped.
            return true;
        }
        // 不是固定行数值的取不出来，跳过
        if (!"0".equals(entry.getKey().split("#")[2])) {
            // Only row index 0 is kept, e.g. 'A#b#0' returns false while 'A#b#2' returns true.
            return true;
        }
        return false;
    }
}
