/*
 * Checks and completes an imported tax-reduction declaration workbook whose cells arrive as a map
 * keyed "sheet#field". validExcelData reads the organisation, period, account set type and
 * template type from that map. It fails the import when no auxiliary ledger with status "C" exists
 * for them, or when a declaration for the same organisation, template type, account set type and
 * period already exists. initImportData checks that the period is a full year or the first three
 * quarters, and derives the account set type from it, "dsyj" for the three-quarter period and
 * "hsqj" otherwise. For "hsqj" it also requires the deduction-ratio cell to name a leaf entry of a
 * fixed business definition.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 减免税报表导入校验服务
 */
public class DiscountsInfoDeclareReportImportServiceImpl implements DeclareReportImportService {
    private static Log logger = LogFactory.getLog(DiscountsInfoDeclareReportImportServiceImpl.class);
    //减免税申报表单据标识
    private final static String MAINTABLE = "tpo_declare_main_tsd";

    /**
     * These keys all address the tpo_declare_main_tsd sheet; initImportData writes the derived
     * account set type back under accountSetTypeKey, which is the key validExcelData reads the
     * version from.
     */
    private String OrgNumKey = MAINTABLE+"#orgnumber";
    private String orgIdKey = MAINTABLE+"#org";
    private String accountSetTypeKey = MAINTABLE + "#accountsettype";
    private String skssqqKey = MAINTABLE + "#skssqq";
    private String skssqzKey = MAINTABLE + "#skssqz";
    private String templatetypeKey = MAINTABLE + "#templatetype";

    /**
     * 校验excel中的数据，如果校验不通过，则源文件不会保存，并且会报错提示校验的信息
     *  如果要改变excel中其他sheet的数据，可以在excelDataMap中修改
     *  如果要修改从excel中读取到的值，可以返回值中的ValidDataResultVo#resultMap中修改
     *
     * @param excelDataMap excel中的数据集合
     * @return ValidDataResultVo 如果要校验不通过，传false，resultMap不用传
     */
    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        // orgid is parsed with Long.valueOf below, so a missing or non-numeric value raises
        // NumberFormatException rather than a validation failure.
        String orgid = excelDataMap.get(orgIdKey);
        String orgNum = excelDataMap.get(OrgNumKey);
        String version = excelDataMap.get(accountSetTypeKey);
        String skssqq = excelDataMap.get(skssqqKey);
        String skssqz = excelDataMap.get(skssqzKey);
        String templatetype = excelDataMap.get(templatetypeKey);
        //校验辅助账是否存在
        QFilter q1 = new QFilter("taxorg", QCP.equals, Long.valueOf(orgid));
        QFilter q2 = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(skssqq));
        QFilter q3 = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(skssqz));
        QFilter q4 = new QFilter("version", QCP.equals, version);
        QFilter q5 = new QFilter("billstatus", QCP.equals, "C");
        boolean exists = QueryServiceHelper.exists("rdesd_draft_main", new QFilter[]{q1, q2, q3, q4, q5});
        // This record is loaded only to show the organisation name in the failure message; when it
        // is null the raw organisation number from the sheet is shown instead.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{new QFilter("org", QCP.equals, Long.valueOf(orgid))});
        if (!exists) {
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("%1$s %2$s %3$s辅助账未创建，请先编制辅助账。", "DiscountsInfoDeclareReportImportServiceImpl_0", "taxc-bdtaxr", new Object[0]), dynamicObject != null ? dynamicObject.getString("org.name") : orgNum, DateUtils.format(DateUtils.stringToDate(skssqq)),
                    DateUtils.format(DateUtils.stringToDate(skssqz))));
        }
        //校验是否存在相同所属期和主体+优惠事项的减免税申报
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(Collections.singletonList(orgNum));
        // The duplicate check runs only when the lookup by organisation number succeeds and
        // returns data, and it uses the first match; otherwise validation passes without it.
        if (ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess() && ObjectUtils.isNotEmpty(taxResult.getData())) {
            QFilter defaultQfilter = new QFilter("org", QCP.equals, taxResult.getData().get(0).getLong("org.id"))
                    .and("templatetype", QCP.equals, templatetype)
                    .and("accountsettype", QCP.equals, version);
            // The two filters are combined, so a clash needs the same organisation, template type,
            // account set type and both period dates; the bill number of the match is reported.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(MAINTABLE, "id,org,billno", new QFilter[]{defaultQfilter
                    , new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(skssqq)).and("skssqz", QCP.equals, DateUtils.stringToDate(skssqz))});
            if (obj != null) {
                return ValidDataResultVo.fail(String.format(ResManager.loadKDString("%1$s %2$s - %3$s 已存在底稿：%4$s。", "DiscountsInfoDeclareReportImportServiceImpl_1", "taxc-bdtaxr", new Object[0]), obj.getString("org.name"), skssqq, skssqz, obj.getString("billno")));
            }
        }
    // Reached when the ledger exists and no clashing declaration was found or the duplicate check
    // was skipped.
    return ValidDataResultVo.success();
}

    /**
     * 加工excel中的数据，补充申报所需的字段
     * @param importDataVo 申报所需基础参数，包括：orgid、orgnumber等通过界面传递过来的参数
     * @param resultMap 从excel中读出来的数据（已被预处理过），注意，excel里有些指定的字段会被预处理
     */
    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        String skssqq = resultMap.get(skssqqKey);
        String skssqz = resultMap.get(skssqzKey);
        // Starts as "hsqj" and becomes "dsyj" only for the exact first-three-quarters period,
        // checked after validateDates has accepted the dates.
        String version = "hsqj";
        validateDates(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        Date firstDate = DateUtils.getFirstDateOfYear(DateUtils.stringToDate(skssqq));
        // For a start date of January 1 of a year, adding 8 months gives September 1, and the last
        // date of that month gives September 30, so "dsyj" needs exactly January 1 to September
        // 30.
        Date endDate = DateUtils.addMonth(firstDate, 8);
        endDate = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(endDate));
        // The check compares string forms, so the sheet's text must match DateUtils.format output
        // exactly.
        if (skssqq.equals(DateUtils.format(firstDate)) && skssqz.equals(DateUtils.format(endDate))) {
            version = "dsyj";
        }
        resultMap.put(accountSetTypeKey, version);

        // For "hsqj" the ratio cell must be non-empty, not "0", and one of the leaf ids; any other
        // value stops the import with an exception.
        if ("hsqj".equals(version) && (kd.bos.dataentity.utils.ObjectUtils.isEmpty(resultMap.get("yhmxb_jjkcbljff#yhmxb_jczl")) || "0".equals(resultMap.get("yhmxb_jjkcbljff#yhmxb_jczl"))
                || !getValueTccitBizdefId().contains(resultMap.get("yhmxb_jjkcbljff#yhmxb_jczl")))) {
            throw new KDBizException(ResManager.loadKDString("年段汇算清缴的“加计扣除比例及计算方法不可用”","DiscountsInfoDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * Collects the parent id of every entry under the fixed business definition, then asks for ids
     * under it that are not among those parents, leaving the entries with no children. Ids are
     * returned as strings so they can be compared with the cell text.
     */
    private List<String> getValueTccitBizdefId() {
        QFilter filter = new QFilter("bizdef","=",1642679715473184768L);
        DynamicObjectCollection objects = QueryServiceHelper.query("tpo_tccit_bizdef_entry", "id,parent", new QFilter[]{filter});
        List<Long> parentIds = objects.stream().map(o -> o.getLong("parent")).collect(Collectors.toList());
        filter.and("id", "not in",parentIds);
        DynamicObjectCollection resultObjs = QueryServiceHelper.query("tpo_tccit_bizdef_entry", "id", new QFilter[]{filter});
        if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(resultObjs)) {
            return resultObjs.stream().map(o -> o.getString("id")).collect(Collectors.toList());
        }
        // An empty list makes the "hsqj" ratio check in initImportData reject every value.
        return new ArrayList<>(1);
    }

    private void validateDates(Date skssqq, Date skssqz) {
        logger.info("skssqq:" + skssqq);
        logger.info("skssqz:" + skssqz);
        // Both dates must parse, and the start may not come after the end; the same message is
        // used for every rejection here.
        if (skssqq == null || skssqz == null || skssqq.compareTo(skssqz) > 0) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！","DiscountsInfoDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]));
        }
        // The start must fall on the first day of its month.
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(skssqq);
        if (skssqq.compareTo(firstDateOfMonth) != 0) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！","DiscountsInfoDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]));
        }
        boolean validDate = false;
        String[] types = new String[]{"year", "first_three_quarter"};
        for (String type : types) {
            switch (type) {
                case "year":
                    // The year case takes January 1 from the end date's year and December 31 from
                    // the start date's year, so it accepts only a single whole calendar year.
                    Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqz);
                    Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
                    if (firstDateOfYear.compareTo(skssqq) == 0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfYear))) {
                        validDate = true;
                    }
                    break;
                case "first_three_quarter":
                    // Same three-quarter bounds as initImportData: January 1 to September 30 of
                    // the start date's year.
                    Date firstDate = DateUtils.getFirstDateOfYear(skssqq);
                    Date endDate = DateUtils.addMonth(firstDate, 8);
                    endDate = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(endDate));
                    if (DateUtils.format(skssqq).equals(DateUtils.format(firstDate)) && DateUtils.format(skssqz).equals(DateUtils.format(endDate))) {
                        validDate = true;
                    }
                    break;
                default:
                    Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                    if (DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                        validDate = true;
                    }
                    break;
            }
        }
        // The period is rejected unless it matched either the whole-year or the three-quarter
        // shape.
        if (!validDate) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！","DiscountsInfoDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]));
        }
    }
}
