/*
 * Validates and prepares spreadsheet rows imported into the declaration table
 * tpo_declare_main_tsd, where each cell is keyed as "tpo_declare_main_tsd#field". validExcelData
 * checks organisation number, tax system and account-set type. It then runs the comparison-type
 * rules in addComparisonTypeValidate, which may write a default comparison type back into the same
 * map. Last, it rejects the import when a record for the same organisation, template, tax system,
 * ledger type, comparison type and exact period already exists. Subclasses supply the accepted
 * account-set type through getAccountSetType, and initImportData applies the same comparison-type
 * default to the data being imported.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description: 集团所得税报表取数抽象类
 **/
public abstract class AbstractJtysbbdDeclareReportImportServiceImpl implements DeclareReportImportService {

    private static Log logger = LogFactory.getLog(AbstractJtysbbdDeclareReportImportServiceImpl.class);
    private static final String MAINTABLE = "tpo_declare_main_tsd";

    /**
     * Maps the account-set type codes bdzt and jtzt to localized ledger labels used in the
     * duplicate-record message; any other code yields null there.
     */
    private static final Map<String,String> ztType = new HashMap<>(2);

    static {
        ztType.put("bdzt", ResManager.loadKDString("本地账簿", "AbstractJtysbbdDeclareReportImportServiceImpl_0", "taxc-bdtaxr", new Object[0]));
        ztType.put("jtzt", ResManager.loadKDString("集团账簿", "AbstractJtysbbdDeclareReportImportServiceImpl_1", "taxc-bdtaxr", new Object[0]));
    }

    @Override
    public Map<String, String> getDynMapper(String sheetName, List<Map.Entry<String, EntityField>> datas, List<String> dynRowNoList) {
        // Keeps only entries whose entity id with the suffix "#1" appears in dynRowNoList, mapping
        // the entry key to its field id; the capacity is only a sizing hint.
        Map<String, String> dynMapper = new HashMap<>(dynRowNoList.size());
        for (Map.Entry<String, EntityField> entry : datas) {
            if (dynRowNoList.contains(entry.getValue().getEntityId() + "#1")) {
                dynMapper.put(entry.getKey(), entry.getValue().getFieldId());

            }
        }
        return dynMapper;
    }

    @Override
    public List<String> getDynRows(Map<String, String> mapper) {
        // Returns the mapped field ids in the map's iteration order, so duplicates are kept and
        // the order is not guaranteed.
        return mapper.entrySet().stream().map(s -> s.getValue()).collect(Collectors.toList());
    }

    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        // Cell keys combine the main table name and the field name with "#", matching how the
        // import map is keyed.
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

        // A non-numeric tax system makes Long.valueOf throw, which is caught and treated as
        // invalid; an empty value skips the lookup and stays valid here.
        try {
            if (StringUtil.isNotEmpty(taxsystem)){
                List<Long> validTaxationsys = getValidTaxationsys();
                isvalidTaxationsys = validTaxationsys.contains(Long.valueOf(taxsystem));
            }
        } catch (Exception e) {
            logger.error(e);
            isvalidTaxationsys = false;
        }

        StringBuilder buffer = new StringBuilder();

        if (StringUtil.isEmpty(orgNum)) {
            buffer.append(ResManager.loadKDString("组织编码不能为空。", "AbstractJtysbbdDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]));
        }
        if (!isvalidTaxationsys) {
            buffer.append(ResManager.loadKDString("税收制度输入有误。", "AbstractJtysbbdDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]));
        }
        // The account-set check is String.contains against the subclass value, so any substring of
        // that value is accepted, not only an exact match.
        if (StringUtil.isEmpty(accountsettype) || !(getAccountSetType().contains(accountsettype))) {
            // Only this message gets a CRLF separator, and only when earlier text exists; the org
            // and tax-system messages are appended with no separator.
            if (StringUtil.isNotBlank(buffer)) {
                buffer.append("\r\n");
            }
            buffer.append(ResManager.loadKDString("账套类型输入有误。", "AbstractJtysbbdDeclareReportImportServiceImpl_4", "taxc-bdtaxr", new Object[0]));
        }

        // Comparison-type rules run only when the tax system passed. An empty tax system still
        // counts as valid here and is reported inside addComparisonTypeValidate.
        if (isvalidTaxationsys) {
            addComparisonTypeValidate(buffer, excelDataMap, orgNum, skssqq, skssqz, accountsettype, taxsystem);
        }

        // Any message collected so far ends validation before the duplicate lookup, so that lookup
        // only runs on inputs that passed the checks above.
        if (StringUtils.isNotBlank(buffer)) {
            return ValidDataResultVo.fail(buffer.toString());
        }

        if (StringUtils.isNotBlank(buffer)) {
            return ValidDataResultVo.fail(buffer.toString());
        } else {
            TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(
                    Collections.singletonList(orgNum));
            //比对类型
            String comparisonType = excelDataMap.get(MAINTABLE+"#comparisontype");
            if (ObjectUtils.isNotEmpty(taxResult)
                    && taxResult.isSuccess()
                    && ObjectUtils.isNotEmpty(taxResult.getData())) {
                // Only the first organisation returned for the number is used. Its org.id, the
                // template type, the tax system, the ledger type and the comparison type all must
                // match for a record to count as a duplicate.
                QFilter defaultQfilter = new QFilter("org", "=", taxResult.getData().get(0).getLong("org.id"))
                        .and("templatetype", "=", templatetype)
                        .and("taxsystem", "=", Long.valueOf(taxsystem))
                        .and("accountsettype", "=", accountsettype)
                        .and("comparisontype", "=", comparisonType);
                //检查是否已存在相同期间的底稿
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(MAINTABLE, "id,org,billno", new QFilter[]{defaultQfilter
                        , new QFilter("skssqq", "=",
                        DateUtils.stringToDate(skssqq)).and(new QFilter("skssqz", "=",
                        DateUtils.stringToDate(skssqz)))});
                // The message fills in the org name, period start and end, the ledger label from
                // ztType and the existing record's bill number.
                if (dyn != null) {
                    return ValidDataResultVo.fail(
                            String.format(
                                    ResManager.loadKDString("%1$s %2$s - %3$s %4$s 已存在底稿：%5$s。", "AbstractJtysbbdDeclareReportImportServiceImpl_5",
                                            "taxc-bdtaxr", new Object[0]),
                                    taxResult.getData().get(0).getString("org.name"),
                                    skssqq, skssqz,
                                    ztType.get(accountsettype),
                                    dyn.getString("billno"))
                    );
                }

            }
        }


        return ValidDataResultVo.success();
    }

    /**
     * 校验是否需要限制比对类型
     */
    private void addComparisonTypeValidate(StringBuilder builder, Map<String, String> excelDataMap, String orgNum, String skssqq, String skssqz, String accountsettype, String taxsystem){
        // When the organisation id cannot be resolved, every comparison-type rule is skipped and
        // nothing is appended.
        TaxResult<Long> orgIdResult = TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNum);
        //查询参数设置是否分开比对
        if (orgIdResult==null||!orgIdResult.isSuccess()){
            return;
        }
        String paramValue = (String) SystemParamUtil.getAppParameter("itp", "jtsdshjsbd", orgIdResult.getData());
        String comparisonTypeDimension = MAINTABLE + "#comparisontype";
        String comparisonTypeValue = excelDataMap.get(comparisonTypeDimension);
        List<String> comparisonTypes = Stream.of("sdbd", "hjbd").collect(Collectors.toList());
        // With parameter value "tsbd" (compare together), an empty comparison type defaults to
        // "sdhjbd" in both the map and the local value, while "sdbd" or "hjbd" is rejected.
        if ("tsbd".equalsIgnoreCase(paramValue)&&
                StringUtil.isEmpty(comparisonTypeValue)){
            excelDataMap.put(comparisonTypeDimension,"sdhjbd");
            comparisonTypeValue = "sdhjbd";
        }else if ("tsbd".equalsIgnoreCase(paramValue)&&
                comparisonTypes.contains(comparisonTypeValue)){
            builder.append(ResManager.loadKDString("比对类型输入有误，计提与审定数、汇缴数比对参数设置同时比对时，比对类型不能为审定比对或汇缴比对。", "AbstractJtysbbdDeclareReportImportServiceImpl_6", "taxc-bdtaxr", new Object[0]));
            return;
        }
        // With "fkbd" (compare separately), the type must be given and must not be "sdhjbd". Any
        // other parameter value skips both rule sets.
        if ("fkbd".equalsIgnoreCase(paramValue)){
            if (StringUtil.isEmpty(comparisonTypeValue)){
                builder.append(ResManager.loadKDString("比对类型不能为空。", "AbstractJtysbbdDeclareReportImportServiceImpl_7", "taxc-bdtaxr", new Object[0]));
                return;
            }
            if ("sdhjbd".equalsIgnoreCase(comparisonTypeValue)){
                builder.append(ResManager.loadKDString("比对类型输入有误，计提与审定数、汇缴数比对参数设置分开比对时，比对类型不能为审定汇缴比对。", "AbstractJtysbbdDeclareReportImportServiceImpl_8", "taxc-bdtaxr", new Object[0]));
                return;
            }
        }
        //生成条件（组织、日期范围、账簿类型）
        String templateType = "jtzt".equalsIgnoreCase(accountsettype) ? "jtysbbd_jt" : "jtysbbd_bd";
        if (StringUtil.isEmpty(taxsystem)) {
            if (StringUtil.isNotBlank(builder)) {
                builder.append("\r\n");
            }
            builder.append(ResManager.loadKDString("税收制度输入有误。", "AbstractJtysbbdDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]));
            return;
        }
        // Existing records are matched on the same org, exact period, ledger type, template and
        // tax system, so a different period never conflicts.
        QFilter commonFilter = new QFilter("org", QCP.equals, orgIdResult.getData())
                .and("skssqq", QCP.equals, DateUtils.stringToDate(skssqq))
                .and("skssqz", QCP.equals, DateUtils.stringToDate(skssqz))
                .and("accountsettype", QCP.equals, accountsettype)
                .and("templatetype", QCP.equals, templateType)
                .and("taxsystem", QCP.equals, Long.valueOf(taxsystem));
        QFilter filter = null;
        //判断是否引入已存在的比对类型数据
        if (comparisonTypes.contains(comparisonTypeValue)){
            filter = new QFilter("comparisonType", QCP.equals, "sdhjbd");
        }else {
            filter = new QFilter("comparisonType", QCP.in, comparisonTypes);
        }
        if (QueryServiceHelper.exists(MAINTABLE, new QFilter[]{commonFilter, filter})){
            builder.append(ResManager.loadKDString("当前组织已存在计提与申报比对表，不能重复生成。", "AbstractJtysbbdDeclareReportImportServiceImpl_9", "taxc-bdtaxr", new Object[0]));
            return;
        }
        // For example, with "fkbd" and type "hjbd": when no "sdhjbd" record exists, a "sdbd"
        // record for the same org and period is still required, otherwise the import is refused.
        // The query only checks that such a record exists.
        if ("hjbd".equalsIgnoreCase(comparisonTypeValue)){
            filter = new QFilter("comparisonType", QCP.equals, "sdbd");
            if (!QueryServiceHelper.exists(MAINTABLE, new QFilter[]{commonFilter, filter})){
                builder.append(ResManager.loadKDString("计提与审定数、汇缴数比对参数设置分开比对时，请先生成已审核状态的审定比对类型比对表。", "AbstractJtysbbdDeclareReportImportServiceImpl_10", "taxc-bdtaxr", new Object[0]));
            return;
            }
        }
    }

    /**
     * @Description 判断两个时间段是否有交集
     * @Param [Org组织，TaxationSystem税收制度，创建请求日期，结束请求日期，AccountSetType账簿，TemplateType模板类型] 
     * @Return boolean 有交集/无交集
     **/
    private boolean isAnIntersection(Long Org, Long TaxationSystem, Date createRequest, Date endRequest,  String AccountSetType, String TemplateType){
        //默认查询条件：组织-年度申报-税收制度-账簿类型
        QFilter defaultQfilter = new QFilter("org", QCP.equals, Org)
                .and("templatetype", QCP.equals, TemplateType)
                .and("taxsystem", QCP.equals, TaxationSystem)
                .and("accountsettype", QCP.equals, AccountSetType);

        //检查日期交集
        QFilter dateQfilter = new QFilter("skssqq", QCP.large_equals,createRequest).and("skssqq",QCP.less_equals,endRequest);
        // Together with dateQfilter, a stored period overlaps the request when it starts inside
        // it, covers it entirely, or ends inside it. For example, a stored period of days 1–10
        // overlaps a request of days 3–5 through this spanning condition.
        QFilter q1 = new QFilter("skssqq", QCP.less_equals,createRequest).and("skssqz",QCP.large_equals,endRequest);
        QFilter q2 = new QFilter("skssqz", QCP.large_equals,createRequest).and("skssqz",QCP.less_equals,endRequest);
        dateQfilter.or(q1);
        dateQfilter.or(q2);
        //先检查是否已有相同日期
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(MAINTABLE, "id", new QFilter[]{defaultQfilter, new QFilter("skssqq", QCP.equals, createRequest).and(new QFilter("skssqz", QCP.equals, endRequest))});
        // An exact match on both start and end returns false before the overlap query, so only
        // partial overlaps report true.
        if (dynamicObject != null){
            return false;
        }
        return QueryServiceHelper.exists(MAINTABLE, new QFilter[]{defaultQfilter, dateQfilter});
    }

    /**
     * 获取有效的税收制度
     */
    private List<Long> getValidTaxationsys() {
        List<Long> bids = new ArrayList<>();
        // Tax systems must be enabled and already active; those with an expiry date earlier than
        // the current moment are dropped in the loop below.
        QFilter filter = new QFilter("enable", QCP.equals, Boolean.TRUE).and("activedate", "<=", new Date());
        DynamicObject[] bd_taxationsys = BusinessDataServiceHelper.load("bd_taxationsys", "id,number,expdate", new QFilter[]{filter});
        for (DynamicObject bd : bd_taxationsys) {
            // A missing expiry date means the tax system never expires.
            if (bd.getDate("expdate") == null || bd.getDate("expdate").getTime() >= System.currentTimeMillis()) {
                bids.add(bd.getLong("id"));
            }
        }
        return bids;
    }
    /**
     * 获取账套类型
     */
    public abstract String getAccountSetType();

    /**
     * Uses the import's org id, which must parse as a long or parseLong throws. It mirrors the
     * "tsbd" default from validation so imported data also gets "sdhjbd" when the comparison type
     * is blank.
     */
    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        //查询参数设置是否分开比对
        String paramValue = (String) SystemParamUtil.getAppParameter("itp", "jtsdshjsbd",
                Long.parseLong(importDataVo.getOrgId()));
        String comparisonTypeDimension = MAINTABLE + "#comparisontype";
        String comparisonTypeValue = resultMap.get(comparisonTypeDimension);
        if ("tsbd".equalsIgnoreCase(paramValue)
                &&StringUtil.isEmpty(comparisonTypeValue)){
            resultMap.put(comparisonTypeDimension,"sdhjbd");
        }
    }


}
