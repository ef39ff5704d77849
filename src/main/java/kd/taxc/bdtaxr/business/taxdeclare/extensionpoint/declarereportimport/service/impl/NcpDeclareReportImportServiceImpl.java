/*
 * Validates an uploaded agricultural-product deduction workbook before import and sizes its
 * variable-length tables. The workbook arrives as a map whose keys join a sheet name, a row and a
 * column with '#', and both public methods read cells through such keys. validExcelType runs a
 * fixed chain of checks (tax period, taxpayer identifier, org lookup, system parameter, deduction
 * method, VAT card, filing deadline) and returns the first failure. Only when all of these pass
 * does it call verifyEnableCpmc, which matches every product and consumed-product name against the
 * org's enabled name configuration and reports the first unmatched cell through getErrorString.
 * getDynRowList separately counts the data rows between each sheet's header row and total row.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class NcpDeclareReportImportServiceImpl implements DeclareReportImportService {

    private static Log logger = LogFactory.getLog(NcpDeclareReportImportServiceImpl.class);

    /**
     * Sheet-name prefixes, each ending in '#', whose column 1 (product name) is checked from row 3
     * downward; appending a row number and '#1' yields the cell key.
     */
    private final List<String> cpmc = Lists.newArrayList(
            ResManager.loadKDString("投入产出法核定农产品增值税进项税额计算表#", "NcpDeclareReportImportServiceImpl_6", "taxc-bdtaxr", new Object[0]),
            ResManager.loadKDString("购进农产品直接销售核定农产品增值税进项税额计算表#", "NcpDeclareReportImportServiceImpl_7", "taxc-bdtaxr", new Object[0]),
            ResManager.loadKDString("购进农产品用于生产经营且不构成货物实体核定农产品增值税进项税额#", "NcpDeclareReportImportServiceImpl_8", "taxc-bdtaxr", new Object[0])
    );

    /**
     * Prefixes of the sheets whose column 2 (consumed product name) is also checked; the
     * direct-sale sheet is left out, so only its product names are verified.
     */
    private final List<String> hymc = Lists.newArrayList(
            ResManager.loadKDString("投入产出法核定农产品增值税进项税额计算表#", "NcpDeclareReportImportServiceImpl_6", "taxc-bdtaxr", new Object[0]),
            ResManager.loadKDString("购进农产品用于生产经营且不构成货物实体核定农产品增值税进项税额#", "NcpDeclareReportImportServiceImpl_8", "taxc-bdtaxr", new Object[0])
    );

    /**
     * Returns on the first failed check, so each later check can assume the earlier ones passed.
     * The summary sheet's period cells (row 0, columns 2 and 4) and taxpayer identifier (row 1,
     * column 2) must be non-blank before any lookup is made.
     */
    @Override
    public ValidDataResultVo validExcelType(Map<String, String> excelDataMap, DynamicObject templateContent) {
        String skssqq = excelDataMap.get(ResManager.loadKDString("农产品核定扣除增值税进项税额计算表（汇总表）#0#2", "NcpDeclareReportImportServiceImpl_14", "taxc-bdtaxr", new Object[0]));
        String skssqz = excelDataMap.get(ResManager.loadKDString("农产品核定扣除增值税进项税额计算表（汇总表）#0#4", "NcpDeclareReportImportServiceImpl_12", "taxc-bdtaxr", new Object[0]));
        if (StringUtil.isBlank(skssqq) ||  StringUtil.isBlank(skssqz)) {
            return ValidDataResultVo.fail(ResManager.loadKDString("税款所属期填写错误！", "NcpDeclareReportImportServiceImpl_20", "taxc-bdtaxr", new Object[0]));
        }
        String orgNumber = excelDataMap.get(ResManager.loadKDString("农产品核定扣除增值税进项税额计算表（汇总表）#1#2", "NcpDeclareReportImportServiceImpl_18", "taxc-bdtaxr", new Object[0]));
        if (StringUtil.isBlank(orgNumber)) {
            return ValidDataResultVo.fail(ResManager.loadKDString("引入纳税人识别号为空，请检查。", "NcpDeclareReportImportServiceImpl_21", "taxc-bdtaxr", new Object[0]));
        }
        //查询当前组织
        TaxResult<List<Long>> orgIds = TaxcMainDataServiceHelper.queryTaxcMainOrgIdsByUnifiedsocialCodes(Lists.newArrayList(orgNumber));
        if (!orgIds.isSuccess() || CollectionUtils.isEmpty(orgIds.getData())) {
            return ValidDataResultVo.fail(ResManager.loadKDString("引入纳税人识别号有误或纳税主体不可用，请检查。", "NcpDeclareReportImportServiceImpl_9", "taxc-bdtaxr", new Object[0]));
        }
        // Only the first org matching the identifier is used for every later check.
        Long orgId = orgIds.getData().get(0);
        // Import is allowed only when this VAT-application parameter is switched on for the org;
        // otherwise the message points the user to the parameter setting.
        boolean zeroDeclareParameter = SystemParamUtil.getZeroDeclareParameter("tcvat", "ncpjzjtsbbyr", orgId);
        if(!zeroDeclareParameter) {
            return ValidDataResultVo.fail(ResManager.loadKDString("当前组织设置为通过新增方式生成农产品核定扣除计算抵扣底稿，如需变更请前往【基础服务云】→【公共设置】→【参数配置】→【系统参数】增值税应用中修改参数设置。","NcpDeclareReportImportServiceImpl_13",  "taxc-bdtaxr", new Object[0]));
        }
        // The parsed dates drive the later lookups: the period end selects the org change record
        // in effect, and the period start selects the filing deadline.
        Date skssqqDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date skssqzDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        //判断是否启用农产品核定扣除（投入产出法）：启用则继续往下执行，否则告警提示，终止数据引入
        DynamicObject orgChangeRecord = OrgChangeRecordUtil.loadChangeRecord(orgId.toString(), skssqzDate);
        // Requires a change record valid at the period end whose deduction type is 'in-out',
        // compared case-insensitively; a missing record fails the same way.
        if(Objects.isNull(orgChangeRecord) || !"in-out".equalsIgnoreCase(orgChangeRecord.getString("farmdeducttype"))){
           return  ValidDataResultVo.fail(ResManager.loadKDString("引入税务组织的农产品核定扣除参数未启用，请前往【基础设置】→【税务组织管理】→【纳税主体信息】→【增值税卡片】中修改农产品核定扣除参数信息。","NcpDeclareReportImportServiceImpl_11",  "taxc-bdtaxr", new Object[0]));
        }
        //增值税卡片是否启用
        TaxResult<List<DynamicObject>> taxMainZzsInf = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
            // Fails when the query errors, returns nothing, or the first VAT card has no category
            // entries, so the loop below always has entries to scan.
            if (!taxMainZzsInf.isSuccess() || CollectionUtils.isEmpty(taxMainZzsInf.getData())|| EmptyCheckUtils.isEmpty(taxMainZzsInf.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
                return ValidDataResultVo.fail(ResManager.loadKDString("引入税务组织的纳税主体信息中的增值税卡片不为启用状态，请前往【基础设置】→【税务组织管理】→【纳税主体信息】中启用卡片。","NcpDeclareReportImportServiceImpl_22",  "taxc-bdtaxr", new Object[0]));
            }
            DynamicObjectCollection taxcategoryList = taxMainZzsInf.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            boolean flag = false;
            // Passes only if some category entry has tax type 'zzs' with enable '1'; the first
            // such entry ends the scan.
            for (DynamicObject taxCategory : taxcategoryList) {
                String taxType = taxCategory.getString("taxtype");
                String enable = taxCategory.getString("enable");
                if ("zzs".equals(taxType) && "1".equals(enable)) {
                    flag = true;
                    break;
                }
            }
            if(!flag){
                return  ValidDataResultVo.fail(ResManager.loadKDString("引入税务组织的纳税主体信息中的增值税卡片不为启用状态，请前往【基础设置】→【税务组织管理】→【纳税主体信息】中启用卡片。","NcpDeclareReportImportServiceImpl_22",  "taxc-bdtaxr", new Object[0]));
            }
        //缴纳期限确认
        String deadLine = TaxBaseDataUtils.getDeadLine(orgId, "zzs", skssqqDate);
        logger.info("validExcelType deadLine:{},orgid:{},startDate:{},endDate:{}",deadLine,orgId,skssqqDate,skssqzDate);
        // The period length must agree with the configured deadline. A month difference of 0 is
        // accepted only with 'month', and 2 only with 'season'; any other pairing, such as 2 with
        // 'month' or 1 with either, falls to the failure branch.
        int monthDiff = DateUtils.getMonthDiff2(skssqq, skssqz);
        if((0 == monthDiff && "month".equals(deadLine)) || (2 == monthDiff && "season".equals(deadLine))){

        } else {
            return  ValidDataResultVo.fail(ResManager.loadKDString("缴纳期限与基础设置-纳税主体信息-增值税卡片中维护的缴纳期限不一致，请检查。","NcpDeclareReportImportServiceImpl_10",  "taxc-bdtaxr", new Object[0]));
        }
        //校验产品名称和耗用农产品名称是否在农产品申报名称配置基础资料中，匹配不上即刻返回
        String cpmcErrorMsg = verifyEnableCpmc(excelDataMap, skssqqDate, skssqzDate, orgId);
        if(cpmcErrorMsg != null){
            return ValidDataResultVo.fail(cpmcErrorMsg);
        }

        return ValidDataResultVo.success();
    }

    /**
     * 判断引入的农产品名称和耗用农产品名称是否在纳税主体对应的月份的农产品申报基础资料是否启用
     * @param excelDataMap
     * @param skssqqDate
     * @param skssqzDate
     * @param orgId
     * @return 返回null 表示全部有基础资料,返回非null表示校验失败
     */
    private String verifyEnableCpmc( Map<String, String> excelDataMap, Date skssqqDate, Date skssqzDate, Long orgId) {
        //按id填写的值，按名称填写的值
        Map<String, Long> cpmcs_id = new LinkedHashMap<>();
        // Both maps are linked so entries keep the scan order (sheet by sheet, then row by row),
        // which decides which bad cell is reported first.
        Map<String, String> cpmcs_name = new LinkedHashMap<>();
        //遍历所有需要校验的sheet的产品名称字段
        //第一个循环sheet,第二个循环key
        cpmc.forEach(o -> {
            // Rows are read from 3 until a cell is missing or holds '--'; a run reaching row 9999
            // aborts the whole import with an exception instead of returning a message.
            for (int startNum = 3; startNum < 10000; startNum++) {
                String key1 = o + startNum + "#1";
                String value = excelDataMap.get(key1);
                if(Objects.isNull(value) || "--".equals(value)){
                    break;
                }
                if(startNum == 9999) {
                    throw new KDBizException(ResManager.loadKDString("引入数据总数过大，请联系管理员。", "NcpDeclareReportImportServiceImpl_15", "taxc-bdtaxr", new Object[0]));
                }
                // A value that parses as a long is treated as a configuration id, anything else as
                // a name; for example '1024' is looked up by id while 'wheat' is looked up by
                // name.
                try {
                    cpmcs_id.put(key1, Long.parseLong(value));
                } catch (Exception e) {
                    cpmcs_name.put(key1, value);
                }
            }
        });
        // Sets drop duplicate values, so each distinct id or name is queried once even if many
        // rows repeat it.
        Set<Long> cpmcidSet = Sets.newHashSet(cpmcs_id.values());
        Set<String> cpmcnameSet = Sets.newHashSet(cpmcs_name.values());

        Map<String, Long> hycpmcids = new LinkedHashMap<>();
        Map<String, String> hycpmcnames = new LinkedHashMap<>();
        hymc.forEach(o -> {
            //第二列
            for (int startNum = 3; startNum < 10000; startNum++) {
                String key1 = o + startNum + "#2";
                String value = excelDataMap.get(key1);
                if(Objects.isNull(value)  || "--".equals(value)){
                    break;
                }
                if(startNum == 9999) {
                    throw new KDBizException(ResManager.loadKDString("引入数据总数过大，请联系管理员。", "NcpDeclareReportImportServiceImpl_15", "taxc-bdtaxr", new Object[0]));
                }
                try {
                    hycpmcids.put(key1, Long.parseLong(value));
                } catch (Exception e) {
                    hycpmcnames.put(key1, value);
                }
            }
        });
        Set<Long> hymcidSet = Sets.newHashSet(hycpmcids.values());
        Set<String> hymcnameSet = Sets.newHashSet(hycpmcnames.values());

        // A configuration row counts only if its validity covers the whole period: it starts on or
        // before the period start and either ends on or after the period end or has no end.
        QFilter ncp = new QFilter("startdate", "<=", skssqqDate).and(new QFilter("enddate", ">=", skssqzDate).or("enddate", "is null", null));
        // Restricted to enabled rows of this org. nametype then separates product names ('cpmc')
        // from consumed-product names ('hymc'), so a name configured only as one type fails under
        // the other.
        QFilter orgFilter = new QFilter("orgid", "=", orgId).and("enable", "=", "1");
        //需要查询的条件 ID
        QFilter fid = new QFilter("id", "in", cpmcidSet);
        //需要查询的条件name
        QFilter fname = new QFilter("name", "in", cpmcnameSet);
        QFilter type1 = new QFilter("nametype", "=", "cpmc");
        QFilter type2 = new QFilter("nametype", "=", "hymc");


        DynamicObjectCollection cpmcidquery = QueryServiceHelper.query("tcvat_ncp_declare_name", "id", new QFilter[]{ncp, orgFilter, fid, type1});
        Set cpmcids = cpmcidquery.stream().map(o -> o.get("id")).collect(Collectors.toSet());

        DynamicObjectCollection cpmcnamequery = QueryServiceHelper.query("tcvat_ncp_declare_name", "name", new QFilter[]{ncp, orgFilter, fname, type1});
        Set cpmcnameids = cpmcnamequery.stream().map(o -> o.get("name")).collect(Collectors.toSet());


        //先取差集
        cpmcidSet.removeAll(cpmcids);
        cpmcnameSet.removeAll(cpmcnameids);

        //查找错误的是哪一个name
        if(CollectionUtils.isNotEmpty(cpmcnameSet)) {
            // Unmatched names are reported before unmatched ids. The first map entry in scan order
            // holding an unmatched value gives the cell, and its key is passed on to build the
            // message.
            for(Map.Entry<String,String> key : cpmcs_name.entrySet()){
                String name = key.getValue();
                if(cpmcnameSet.contains(name)){
                    String preStr = key.getKey();
                    return getErrorString(preStr);
                }
            }
        }

        //查找错误的是哪一个id
        if(CollectionUtils.isNotEmpty(cpmcidSet)){
            for(Map.Entry<String,Long> key : cpmcs_id.entrySet()){
                Long id = key.getValue();
                if(cpmcidSet.contains(id)){
                    String preStr = key.getKey();
                    return getErrorString(preStr);
                }
            }
        }

        //开始继续校验耗用农产品名称
        //重新赋值
        fid = new QFilter("id", "in", hymcidSet);

        // Consumed-product names are queried only after every product name passed, so a workbook
        // with errors in both kinds of column reports the product-name error.
        DynamicObjectCollection hymcidquery = QueryServiceHelper.query("tcvat_ncp_declare_name", "id", new QFilter[]{ncp, orgFilter, fid, type2});
        Set hyids = hymcidquery.stream().map(o -> o.get("id")).collect(Collectors.toSet());

        fname = new QFilter("name", "in", hymcnameSet);
        DynamicObjectCollection hymcnamequery = QueryServiceHelper.query("tcvat_ncp_declare_name", "name", new QFilter[]{ncp, orgFilter, fname, type2});
        Set hynames = hymcnamequery.stream().map(o -> o.get("name")).collect(Collectors.toSet());


        hymcidSet.removeAll(hyids);
        hymcnameSet.removeAll(hynames);

        //查找错误的是哪一个耗用name
        if(CollectionUtils.isNotEmpty(hymcnameSet)) {
            for(Map.Entry<String,String> hykey : hycpmcnames.entrySet()){
                String hyName = hykey.getValue();
                if(hymcnameSet.contains(hyName)){
                    String preStr = hykey.getKey();
                    return getErrorString(preStr);
                }
            }
        }

        //查找错误的是哪一个耗用id
        if(CollectionUtils.isNotEmpty(hymcidSet)){
            for(Map.Entry<String,Long> hykey : hycpmcids.entrySet()){
                Long hyId = hykey.getValue();
                if(hymcidSet.contains(hyId)){
                    String preStr = hykey.getKey();
                    return getErrorString(preStr);
                }
            }
        }
        // Null signals that every scanned cell matched a configuration row.
        return null;
    }

    /**
     * Builds the message from a cell key of the form sheet#row#column: split[0] is the sheet name
     * and split[1] the sheet row, shown minus 2. For example, a key ending '#5#1' is reported as
     * row 3, so the first checked row (3) appears as row 1.
     */
    private String getErrorString(String para) {
        String[] split = para.split("#");
        int errorNum = Integer.parseInt(split[1]) - 2;
        String preStr = ResManager.loadKDString("未查到【%1$s】第%2$s行的产品名称/耗用农产品名称，请前往【增值税】→【基础设置】→【农产品申报名称配置】检查配置。", "NcpDeclareReportImportServiceImpl_16", "taxc-bdtaxr", new Object[0]);
        // Keys from the direct-sale sheet get a message mentioning only the product name, since
        // that sheet is never scanned for consumed-product names.
        if (para.startsWith(ResManager.loadKDString("购进农产品直接销售", "NcpDeclareReportImportServiceImpl_19", "taxc-bdtaxr", new Object[0]))) {
            preStr = ResManager.loadKDString("未查到【%1$s】第%2$s行的产品名称，请前往【增值税】→【基础设置】→【农产品申报名称配置】检查配置。", "NcpDeclareReportImportServiceImpl_17", "taxc-bdtaxr", new Object[0]);
        }
        return String.format(preStr, split[0], errorNum);
    }

    /**
     * Each of the three sheets is handled by its own block with the same logic, differing only in
     * the header label searched for and the dynamic-row key produced; any other sheet name yields
     * an empty list.
     */
    @Override
    public List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap) {
        List<DynRowVo> dynRowList = new ArrayList<>();
        //投入产出法核定遍历取值
        if (ResManager.loadKDString("投入产出法核定农产品增值税进项税额计算表", "NcpDeclareReportImportServiceImpl_0", "taxc-bdtaxr", new Object[0]).equals(sheetName)) {
            int firstRow =0;
            int secondRow = 0;
            // Entries outside this sheet are skipped. The row of the cell holding the header label
            // becomes firstRow and the row of the total cell becomes secondRow; if a label appears
            // more than once, the last one seen in map iteration order wins.
            for(Map.Entry<String,String> entry :excelDataMap.entrySet()){
                if(!entry.getKey().contains(sheetName + "#")){
                    continue;
                }
                if(entry.getValue().equals(ResManager.loadKDString("耗用农产品名称", "NcpDeclareReportImportServiceImpl_1", "taxc-bdtaxr", new Object[0]))){
                    String[] s = entry.getKey().split("#");
                    firstRow = Integer.parseInt(s[1]);
                    continue;
                }
                if(entry.getValue().equals(ResManager.loadKDString("合计", "NcpDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]))){
                    String[] s = entry.getKey().split("#");
                    secondRow = Integer.parseInt(s[1]);
                }
            }

            // The dynamic-row count is total row minus header row minus 2; for example, a header
            // at row 2 and a total at row 8 give 4. If the total label is absent its row stays 0,
            // so a header at row 2 gives -4.
            dynRowList.add(new DynRowVo(0, "ncphdkcjsdk2_dth", secondRow -firstRow-2 ));
        }
        //购进直接销售
        if (ResManager.loadKDString("购进农产品直接销售核定农产品增值税进项税额计算表", "NcpDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]).equals(sheetName)) {
            int firstRow =0;
            int secondRow = 0;
            for(Map.Entry<String,String> entry :excelDataMap.entrySet()){
                if(!entry.getKey().contains(sheetName + "#")){
                    continue;
                }
                // The direct-sale sheet locates its header by the product-name label instead of
                // the consumed-product label.
                if(entry.getValue().equals(ResManager.loadKDString("产品名称", "NcpDeclareReportImportServiceImpl_4", "taxc-bdtaxr", new Object[0]))){
                    String[] s = entry.getKey().split("#");
                    firstRow = Integer.parseInt(s[1]);
                    continue;
                }
                if(entry.getValue().equals(ResManager.loadKDString("合计", "NcpDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]))){
                    String[] s = entry.getKey().split("#");
                    secondRow = Integer.parseInt(s[1]);
                }
            }

            // Same header-to-total arithmetic as the first sheet, recorded under the direct-sale
            // dynamic-row key.
            dynRowList.add(new DynRowVo(0, "ncphdkcjsdk3_dth", secondRow -firstRow-2 ));
        }
        //购进农产品用于生产经营且不构成货物实体
        if (ResManager.loadKDString("购进农产品用于生产经营且不构成货物实体核定农产品增值税进项税额", "NcpDeclareReportImportServiceImpl_5", "taxc-bdtaxr", new Object[0]).equals(sheetName)) {
            int firstRow =0;
            int secondRow = 0;
            for(Map.Entry<String,String> entry :excelDataMap.entrySet()){
                if(!entry.getKey().contains(sheetName + "#")){
                    continue;
                }
                // This sheet's header is found by the consumed-product label, as in the
                // input-output sheet.
                if(entry.getValue().equals(ResManager.loadKDString("耗用农产品名称", "NcpDeclareReportImportServiceImpl_1", "taxc-bdtaxr", new Object[0]))){
                    String[] s = entry.getKey().split("#");
                    firstRow = Integer.parseInt(s[1]);
                    continue;
                }
                if(entry.getValue().equals(ResManager.loadKDString("合计", "NcpDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]))){
                    String[] s = entry.getKey().split("#");
                    secondRow = Integer.parseInt(s[1]);
                }
            }

            dynRowList.add(new DynRowVo(0, "ncphdkcjsdk4_dth", secondRow -firstRow-2 ));
        }

        // The list holds at most one entry, since sheetName can equal only one of the three
        // titles.
        return dynRowList;
    }
}
