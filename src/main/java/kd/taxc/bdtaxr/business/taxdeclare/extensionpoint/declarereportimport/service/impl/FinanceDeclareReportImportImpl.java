/*
 * Prepares a financial-statement import for one organization and tax period. For templates whose
 * type starts with "FR", it deletes earlier temporary account, detail and adjustment rows and
 * message rows for the same organization and exact start and end dates. It then saves one new
 * "tcvvt_message" record in status 2 holding the period, report type, registered address, resolved
 * template, declare type, accounting standard and one entry per selected sheet. getTemplateType
 * resolves the template in one of two ways. It first looks for a single matching
 * taxpayer-information row. Otherwise it derives an FR number from the tax subject's accounting
 * standard, new-rule flag, registered province and zero-declaration parameter. Both the delete and
 * the save call it, so the message they target carries the same type and template id.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class FinanceDeclareReportImportImpl implements DeclareReportImportService {

    public static final String TAX_LIMIT_YEAR = "year";
    public static final String TAX_LIMIT_SEASON = "season";
    public static final String TAX_LIMIT_MONTH = "month";
    /**
     * Order matters: getReportType(Date, Date) returns the first limit whose range check passes,
     * so "month" is tried before "season" and "year".
     */
    private static final List<String> TAX_LIMITS = Lists.newArrayList(TAX_LIMIT_MONTH, TAX_LIMIT_SEASON, TAX_LIMIT_YEAR);
    private static final String ENTITY_TEMPLATE = "bdtaxr_template_main";
    public static final String TCVAT_NSRXX = "tcvat_nsrxx";
    public static final String SPLITSTRING = "#";

    public static final String EWBLXH = "ewblxh";
    public static final String SBBID = "sbbid";
    private static final String ORGID = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String NSRTYPE = "type";
    private static final String TAXLIMIT = "taxlimit";

    /**
     * Used only as the "type in" filter of queryYbnsr, so only taxpayer rows of these five types
     * can short-circuit template resolution in getTemplateType.
     */
    private static final List<String> TEMPALTE_TYPE = Arrays.asList("FR0001", "FR0002", "FR0003", "FR0004", "FR0011");

    /**
     * Filled once at class load with localized province names. registeraddressInProvinces matches
     * these names against a registered-address full name to turn an FR0002 template into FR0005.
     */
    private static final List<String> provinces = new ArrayList<>(); 
    static{
        provinces.add(ResManager.loadKDString("山西省","FinanceDeclareReportImportImpl_0","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("北京市","FinanceDeclareReportImportImpl_1","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("贵州省","FinanceDeclareReportImportImpl_2","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("广西壮族自治区","FinanceDeclareReportImportImpl_3","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("湖北省","FinanceDeclareReportImportImpl_4","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("河南省","FinanceDeclareReportImportImpl_5","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("陕西省","FinanceDeclareReportImportImpl_6","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("江苏省","FinanceDeclareReportImportImpl_13","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("广东省","FinanceDeclareReportImportImpl_14","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("福建省","FinanceDeclareReportImportImpl_15","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("青海省","FinanceDeclareReportImportImpl_16","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("天津市","FinanceDeclareReportImportImpl_17","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("江西省","FinanceDeclareReportImportImpl_18","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("新疆维吾尔自治区","FinanceDeclareReportImportImpl_19","taxc-bdtaxr",new Object[0]));
        provinces.add(ResManager.loadKDString("湖南省","FinanceDeclareReportImportImpl_20","taxc-bdtaxr",new Object[0]));
    }

    @Override
    public void sendImportSheets(DeclareRequestModel requestModel, List<String> sheetNames) {
        //模板类型
        String templatetype = requestModel.getTemplateType();
        //入参模板id
        Long templateId = requestModel.getTemplateId();
        //组织id
        Long orgid = requestModel.getOrgId();
        Date startDate = DateUtils.stringToDate2(requestModel.getSkssqq());
        Date endDate = DateUtils.stringToDate2(requestModel.getSkssqz());
        // Only templates whose type starts with "FR" are handled; any other type makes this method
        // return without deleting or saving anything.
        if (templatetype.startsWith("FR")) {
            // Deleting first means a repeated import for the same organization and period replaces
            // the previous message and temporary rows instead of adding another set.
            deleteTempTable(String.valueOf(orgid), startDate, endDate);
            //获取纳税主体信息
            TaxResult<DynamicObject> taxcMainDyo = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndIsTaxpayer(orgid);
            DynamicObject template = TemplateUtils.getTemplateObjectById(String.valueOf(templateId));
            // Stays "" when the template id resolves to nothing. saveMessageData uses this number
            // to filter tcvvt_check_report and to choose the newrule value.
            String templateNumber = "";
            if (!ObjectUtils.isEmpty(template)) {
                templateNumber = template.getString("number");
            }
            String registeraddress = "";
            if (!ObjectUtils.isEmpty(taxcMainDyo)) {
                registeraddress = taxcMainDyo.getData().getString("registeraddress");
            }
            // Yields "month", "season", "year" or null. A null value reaches
            // getReportType(String), which maps it to a single space.
            String reportType = getReportType(startDate, endDate);
            String taxLimit = reportType;
            saveMessageData(String.valueOf(orgid), startDate, endDate, taxLimit, templateNumber, registeraddress, sheetNames);
        }

    }

    /**
     * Here type is the template number from the request. The message's own type and templateid
     * come from getTemplateType, which may resolve to a different template.
     */
    private void saveMessageData(String orgid, Date startdate, Date enddate, String taxlimit, String type, String registeraddress, List<String> selectedTableList) {
        DynamicObject stepTwoMessage = BusinessDataServiceHelper.newDynamicObject("tcvvt_message");
        stepTwoMessage.set("status", 2);
        stepTwoMessage.set("orgid", Long.parseLong(orgid));
        stepTwoMessage.set("startdate", startdate);
        stepTwoMessage.set("enddate", enddate);
        // Converts the limit to a report-type code, e.g. "season" becomes "ajsb" and "year"
        // becomes "ansb".
        stepTwoMessage.set("reporttype", getReportType(taxlimit));
        //注册地址
        stepTwoMessage.set("registeraddress", registeraddress);
        // Resolves the template again with the same inputs that deleteTempTable used. It can throw
        // KDBizException when the tax subject information is incomplete.
        DynamicObject template = getTemplateType(orgid, startdate, enddate);
        // When no template is resolved, both type and templateid are stored as "".
        stepTwoMessage.set("type", ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : "");
        stepTwoMessage.set("templateid", ObjectUtils.isNotEmpty(template) ? template.getString("id") : "");
        //所得税类型
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", Long.valueOf(orgid));
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter statusFilter = new QFilter("status", "=", "2");
        // Reads the latest "qysds" org-group rows in status "2" for this organization, limited by
        // OrgUtils' filter for the end date.
        DynamicObjectCollection objects = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx",
                new QFilter[]{taxtypeFilter, orgFilter, statusFilter, OrgUtils.getQFilter(enddate)});
        // Only the first returned row is used. With no rows, declaretype falls back to 100.
        if (!CollectionUtils.isEmpty(objects)) {
            DynamicObject dynamicObject = objects.get(0);
            String kdqjyqylx = dynamicObject.getString("kdqjyqylx");
            stepTwoMessage.set("declaretype", kdqjyqylx);
        } else {
            stepTwoMessage.set("declaretype", 100);
        }
        //执行准则
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvvt_check_report", "iconsurl,fitid,mainname,introname,id", new QFilter[]{new QFilter("type", "=", type)}, "id");
        stepTwoMessage.set("accountingstandards", dynamicObjects.get(0).get("fitid"));
        // FR0001 sets newrule to "no", FR0002 and FR0005 set it to "yes", and any other number
        // leaves newrule unset.
        if ("FR0001".equalsIgnoreCase(type)) {
            stepTwoMessage.set("newrule", "no");
        }
        if ("FR0002".equalsIgnoreCase(type) || "FR0005".equalsIgnoreCase(type)) {
            stepTwoMessage.set("newrule", "yes");
        }
        // Keeps rows whose mainname is among the selected sheet names and sorts their ids
        // ascending. For sheets ["A","C"] and rows A(id 5), B(id 3), C(id 2), the entries are 2
        // then 5. Sheet names with no matching row are ignored.
        List<Long> selectIds = dynamicObjects.stream().filter(m -> selectedTableList.contains(m.getString("mainname"))).map(m -> m.getLong("id")).sorted().collect(Collectors.toList());
        DynamicObjectCollection entryentityAdd = stepTwoMessage.getDynamicObjectCollection("entryentity");
        for (Long selectId : selectIds) {
            entryentityAdd.addNew().set("selectid", selectId);
        }
        // Goes through the platform "save" operation rather than a direct write, so the entity's
        // save operation processing applies.
        OperationServiceHelper.executeOperate(
                "save",
                "tcvvt_message",
                new DynamicObject[]{stepTwoMessage},
                OperateOption.create());//流程入库
    }

    /**
     * Anything other than the three known limits, including null, yields a single space.
     */
    private String getReportType(String taxlimit) {
        if (TAX_LIMIT_SEASON.equals(taxlimit)) {
            return "ajsb";
        } else if (TAX_LIMIT_YEAR.equals(taxlimit)) {
            return "ansb";
        } else if (TAX_LIMIT_MONTH.equals(taxlimit)) {
            return "aysb";
        }
        return " ";
    }

    private String getReportType(Date startDate, Date endDate) {
        // A span longer than 366 days returns null before any limit is checked. If no limit's
        // range check passes, the result is also null.
        int dayDiff = DateUtils.getDayDiff(startDate, endDate);
        if (dayDiff > 366)
            return null;
        for (String taxLimit : TAX_LIMITS) {
            if (DateUtils.validDateRange(taxLimit, startDate, endDate))
                return taxLimit;
        }

        return null;
    }

    /**
     * 获取模板信息
     *
     * @param orgid 组织id
     * @return 模板动态对象
     */
    public static DynamicObject getTemplateType(String orgid, Date sksqq, Date sksqz) {
        // Resolution order: no tax subject for the organization gives null; exactly one matching
        // taxpayer-information row gives its template; several rows give null; otherwise the
        // number is derived below.
        QFilter orgIdFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        DynamicObject taxMainInfo = BusinessDataServiceHelper.loadSingleFromCache("tctb_tax_main", new QFilter[]{orgIdFilter});
        if (null == taxMainInfo) {
            return null;
        }

        String startdateStr = DateUtils.format(sksqq, "yyyy-MM-dd");
        String enddateStr = DateUtils.format(sksqz, "yyyy-MM-dd");
        // Passes month 0 with an exact start-date match. The dates are formatted as yyyy-MM-dd
        // strings so that getQFilters can parse them back.
        DynamicObjectCollection collection = queryYbnsr(orgid, TEMPALTE_TYPE, startdateStr, enddateStr, Collections.emptyMap());
        if (collection.size() == 1) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(collection.get(0).getLong("templateid"), ENTITY_TEMPLATE);
            return dynamicObject;
        } else if (collection.size() > 1) {
            return null;
        }
        String projectname = taxMainInfo.getString("accountingstandards.projectname");//执行的准则
        String newrule = taxMainInfo.getString("newrule");//是否执行新准则
        Long registeraddress = taxMainInfo.getLong("registeraddress");
        long accountingstandards = taxMainInfo.getLong("accountingstandards.id");
        // For this fixed accounting-standard id, a blank or "empty" new-rule flag stops the import
        // with a message asking the user to maintain that field.
        if (accountingstandards == 1072508277482326016L && (StringUtil.isEmpty(newrule) || "empty".equalsIgnoreCase(newrule))) {
            ErrorCode errorCode = new ErrorCode("allRequiredField", ResManager.loadKDString("请前往基础设置-税务组织管理-纳税主体信息选择维护“执行新准则”的相关信息，再进行填报", "FinanceDeclareReportImportImpl_7", "taxc-bdtaxr", new Object[0]));
            throw new KDBizException(errorCode);
        }
        DynamicObject admindivisionObject = BusinessDataServiceHelper.loadSingleFromCache(registeraddress, "bd_admindivision");
        // Throws if any required tax-subject field is unset, before the address full name is read.
        allRequiredFieldValidator(orgid);
        String registeraddressName = admindivisionObject.getString("fullname");
        String templateNumber = "";
        // The standard name is compared with localized names. If none match, templateNumber stays
        // "" and the final lookup searches for number "".
        if (ResManager.loadKDString("一般企业会计准则", "FinanceDeclareReportImportImpl_8", "taxc-bdtaxr", new Object[0]).equals(projectname) && "no".equalsIgnoreCase(newrule)) {
            templateNumber = "FR0001";
        }
        if (ResManager.loadKDString("一般企业会计准则", "FinanceDeclareReportImportImpl_8", "taxc-bdtaxr", new Object[0]).equals(projectname) && "yes".equalsIgnoreCase(newrule)) {
            templateNumber = "FR0002";
            // The registered address is checked by full name, so a general-standard subject on the
            // new rule whose address contains a listed province gets FR0005.
            Boolean registeraddressInProvinces = registeraddressInProvinces(registeraddressName);
            if (registeraddressInProvinces) {
                templateNumber = "FR0005";
            }
        }
        if (ResManager.loadKDString("小企业会计准则", "FinanceDeclareReportImportImpl_9", "taxc-bdtaxr", new Object[0]).equals(projectname)) {
            templateNumber = "FR0003";
        }
        if (ResManager.loadKDString("企业会计制度", "FinanceDeclareReportImportImpl_10", "taxc-bdtaxr", new Object[0]).equals(projectname)) {
            templateNumber = "FR0004";
        }
        if (ResManager.loadKDString("银行企业会计准则", "FinanceDeclareReportImportImpl_11", "taxc-bdtaxr", new Object[0]).equals(projectname)) {
            templateNumber = "FR0011";
        }
        //零申报组织改用对应的零申报模板
        if (isZeroDeclareOrg(orgid)) {
            switch (templateNumber) {
                case "FR0001":
                    templateNumber = "FR0006";
                    break;
                case "FR0002":
                    templateNumber = "FR0007";
                    break;
                case "FR0003":
                    templateNumber = "FR0008";
                    break;
                case "FR0004":
                    templateNumber = "FR0009";
                    break;
                case "FR0005":
                    templateNumber = "FR0010";
                    break;
                default:
                    break;
            }
        }
        QFilter numberFilter = new QFilter("number", "=", templateNumber);
        // Returns null when no template carries the derived number.
        return BusinessDataServiceHelper.loadSingleFromCache("bdtaxr_template_main", new QFilter[]{numberFilter});
    }

    public static Boolean registeraddressInProvinces(String registeraddress) {
        // Substring test that returns true on the first listed province the address contains.
        for (String province : provinces) {
            if (registeraddress.contains(province)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isZeroDeclareOrg(String orgId) {
        boolean isZeroDeclareOrg = false;
        // Reads the per-organization "zerodeclare" parameter of app "tcvvt". A null or false value
        // leaves the result false.
        Boolean temp = (Boolean) SystemParamUtil.getAppParameter("tcvvt", "zerodeclare", Long.parseLong(orgId));
        if (ObjectUtils.isNotEmpty(temp) && temp) {
            isZeroDeclareOrg = true;
        }
        return isZeroDeclareOrg;
    }

    public static DynamicObjectCollection queryYbnsr(String orgid, List<String> stype, String startData, String endData, Map<String, Object> extendParams) {
        // Uses month offset 0 and an exact start date (dateRange false). extendParams is passed
        // along unchanged.
        List<QFilter> qFilters = getQFilters(orgid, stype, startData, endData, 0, false, extendParams);
        String allFieldString = MetadataUtil.getAllFieldToQuery(TCVAT_NSRXX);
        QFilter[] qFilterArr = new QFilter[qFilters.size()];
        return QueryServiceHelper.query(TCVAT_NSRXX, allFieldString, qFilters.toArray(qFilterArr));
    }

    /**
     * Builds filters for organization, type in stype, start date shifted by month months (>= when
     * dateRange is true, otherwise =), end date bounded by DateUtils.getLastDateOfMonth of the
     * shifted end date, and the tax limit derived from the unshifted dates.
     */
    public static List<QFilter> getQFilters(String orgid, List<String> stype, String startData, String endData, int month, boolean dateRange, Map<String, Object> extendParams) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(ORGID, "=", Long.parseLong(orgid)));
        qFilters.add(new QFilter(NSRTYPE, "in", stype));
        if (dateRange) {
            qFilters.add(new QFilter(SKSSQQ, ">=", DateUtils.addMonth(DateUtils.stringToDate(startData), month)));
        } else {
            qFilters.add(new QFilter(SKSSQQ, "=", DateUtils.addMonth(DateUtils.stringToDate(startData), month)));
        }
        qFilters.add(new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endData), month))));
        qFilters.add(new QFilter(TAXLIMIT, "=", DateUtils.getTaxLimit(DateUtils.stringToDate(startData), DateUtils.stringToDate(endData))));
        return qFilters;
    }

    /**
     * A blank orgId or a missing tax-subject row skips the check. Text fields count as unset when
     * empty, and reference fields count as unset when they read "0". Any unset field throws
     * KDBizException naming the maincompany.
     */
    public static void allRequiredFieldValidator(String orgId) {
        if (StringUtils.isNotBlank(orgId)) {
            QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
            DynamicObject dTctb = QueryServiceHelper.queryOne("tctb_tax_main", "maincompany,taxoffice,accountingstandards,registertype,registertime,registeraddress,actualaddress,codeandname", new QFilter[]{orgFilter});
            if (dTctb != null) {
                String orgname = dTctb.getString("maincompany");
                String taxoffice = dTctb.getString("taxoffice");
                String registertype = dTctb.getString("registertype");
                String registertime = dTctb.getString("registertime");
                String registeraddress = dTctb.getString("registeraddress");
                String codeandname = dTctb.getString("codeandname");
                String actualaddress = dTctb.getString("actualaddress");
                String admindivisionObject = dTctb.getString("accountingstandards");
                if (StringUtils.isEmpty(registeraddress) || "0".equalsIgnoreCase(admindivisionObject) || ("0".equalsIgnoreCase(taxoffice)) || "0".equalsIgnoreCase(registertype) || StringUtils.isEmpty(registertime) || "0".equalsIgnoreCase(codeandname) || StringUtils.isEmpty(actualaddress)) {
                    ErrorCode errorCode = new ErrorCode("allRequiredField", String.format(ResManager.loadKDString("【%1$s】纳税主体信息维护不完整，请先完善纳税主体信息。", "FinanceDeclareReportImportImpl_12", "taxc-bdtaxr", new Object[0]), orgname));
                    throw new KDBizException(errorCode);
                }

            }
        }
    }

    private void deleteTempTable(String orgid, Date startdate, Date enddate) {
        QFilter orgFilter = new QFilter(ORGID, "=", Long.parseLong(orgid));
        // Matches only rows whose start and end dates equal the given period exactly, so rows of
        // overlapping periods are kept.
        QFilter skssqqzFilter = new QFilter(SKSSQQ, "=", startdate).and(new QFilter(SKSSQZ, "=", enddate));
        DeleteServiceHelper.delete("tcvvt_main_account", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_main_detail", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_main_adjust", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_main_adjust_tp", new QFilter[]{orgFilter, skssqqzFilter});
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("startdate", "=", startdate));
        list.add(new QFilter("enddate", "=", enddate));
        list.add(new QFilter("orgid", "=", Long.parseLong(orgid)));
        // The message delete also filters on the resolved type and template id. When no template
        // resolves, both filters compare against null.
        DynamicObject template = getTemplateType(orgid, startdate, enddate);
        QFilter nsrtypeQ = new QFilter("type", "=", ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : null);
        QFilter templateidQ = new QFilter("templateid", "=", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        list.add(nsrtypeQ);
        list.add(templateidQ);
        DeleteServiceHelper.delete("tcvvt_message", list.toArray(new QFilter[0]));
    }
}
