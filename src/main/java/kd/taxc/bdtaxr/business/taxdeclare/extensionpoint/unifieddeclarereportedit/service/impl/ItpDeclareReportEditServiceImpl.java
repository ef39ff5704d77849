/*
 * Edit service for the itp_papers_edit form, a provision-based draft report. It sets the header
 * fields: book type, taxation system, draft status and period. It checks the organization,
 * provision plan and tax-loss setup before operations and before opening inner pages. It also
 * copies header values into the declare request. Provision period, tax area group and tax-loss
 * data come from remote calls to the "itp" app through DispatchServiceHelper. Each check reads the
 * page model fresh, so it depends on initPeriod or paraCustomParams having filled org,
 * taxationsys, zt_type, skssqq and skssqz.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bd.taxationsys.TaxAtionsysDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class ItpDeclareReportEditServiceImpl extends DefaultUnifiedDeclareReportEditService {

    /**
     * The same key also appears as a literal in clientCallBackMethod, so both must change
     * together.
     */
    protected final static String RECALC_KEY = "recalc"; // 重算操作


    @Override
    public void initPeriod(String orgId, Map<String, Object> customParams) {
        // Preferred taxation system ID. It is kept only if the valid list contains it.
        Long taxtionsysId = 1L; //默认税收制度id
        String zt_type = "bdzt"; //默认账套
        String papers_status = "A";//默认草稿
        // zt_type is written first, so the page is on the default book type before the period is
        // worked out below.
        getView().getModel().setValue("zt_type", zt_type);
        List<Long> validTaxationsys = queryValidTaxationsys();
        if (validTaxationsys.size() > 0) {
            //存在可用制度 过滤
            if (!validTaxationsys.contains(taxtionsysId)) {
                // For example, if the valid list is [5, 7], ID 1 is replaced by 5, the first
                // entry.
                taxtionsysId = validTaxationsys.get(0);
            }

            getView().getModel().setValue("taxationsys", taxtionsysId);
        } else {
            // With no valid taxation system the page cannot start, so initialization stops with a
            // business exception.
            throw new KDBizException(ResManager.loadKDString("\u65e0\u53ef\u7528\u7a0e\u6536\u5236\u5ea6\u3002",
                    "ItpDeclareReportEditServiceImpl_0", "taxc-bdtaxr"));
        }
        String comment = "";
        Date startDate;
        Date endDate;
        // A read-only opening shows an existing draft. Its period, status and comment come from
        // customParams, and the skssqq and skssqz strings must be parseable by
        // DateUtils.stringToDate.
        if (Boolean.TRUE.equals(customParams.get("readonly"))) {
            startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
            endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
            papers_status = (String) customParams.get("papers_status");
            comment = (String) customParams.get("comment");
        } else {
            // A new draft derives its period from the organization's provision plan. A blank orgId
            // is sent as 0. The taxation system is the one chosen above, and tax type is fixed at
            // 3.
            String provisionPeriod = this.getProvisionPeriod(ObjectUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0L,
                    taxtionsysId, 3L, zt_type,getView().getModel().getDataEntity().getDate("skssqq"),
                    getView().getModel().getDataEntity().getDate("skssqz"));
            // If no plan period is returned, the map is empty, so both dates end up null.
            Map<String, Date> map = ItpDeclareReportEditServiceImpl.preTaxPeriod(provisionPeriod, new Date());
            startDate = map.get("startDate");
            endDate = map.get("endDate");
        }
        getView().getModel().setValue("papers_status", papers_status);
        getView().getModel().setValue("comment", comment);
        getView().getModel().setValue("skssqq", startDate);
        getView().getModel().setValue("skssqz", endDate);
    }

    @Override
    public String getTemplateType(){
        //jtzt-->sdsjt_jt，bdzt-->sdsjt_bd
        String ztType = getView().getModel().getDataEntity().getString("zt_type");
        // Any value other than "jtzt", including null, maps to the "sdsjt_bd" template.
        return "jtzt".equalsIgnoreCase(ztType) ? "sdsjt_jt" : "sdsjt_bd";
    }

    @Override
    public String[] getTaxLimits(){
        //获取组织id
        Long orgId = getView().getModel().getDataEntity().getLong("org.id");
        //获取税收制度id
        Long taxationsysId = getView().getModel().getDataEntity().getLong("taxationsys.id");
        //获取账薄主体。
        String zt = getView().getModel().getDataEntity().getString("zt_type");
        // The result is a single-element array holding the plan's period kind. A missing plan
        // throws instead of falling back to the interface's monthly default.
        String provisionPeriod = this.getProvisionPeriod(orgId, taxationsysId, 3L, zt,
                getView().getModel().getDataEntity().getDate("skssqq"),
                getView().getModel().getDataEntity().getDate("skssqz"));
        List<String> taxLimits = new ArrayList<>(8);
        if (!ObjectUtils.isEmpty(provisionPeriod)) {
            taxLimits.add(provisionPeriod);
        } else {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u65e0\u53ef\u7528\u8ba1\u63d0\u65b9\u6848\u3002",
                    "ItpDeclareReportEditServiceImpl_1", "taxc-bdtaxr"));
        }

        return taxLimits.toArray(new String[0]);
    }

    @Override
    public Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        Boolean isadjustperiod=this.getView().getModel().getDataEntity().getBoolean("isadjustperiod");
        // Adjustment-period drafts skip date validation. Otherwise null is returned, which gives
        // the same result as the interface default.
        if(isadjustperiod){//调整期不做日期校验
            return true;
        }
        return null;
    }

    @Override
    public Map<String, Object> paraCustomParams(Map<String, Object> customParams){
        // Missing keys fall back as follows: billno becomes "", papers_status becomes draft "A",
        // adjustperiod becomes "", isadjustperiod becomes false, and the remaining fields become
        // null.
        String number = customParams.containsKey("billno") ? customParams.get("billno").toString() : "";
        String zt_type = customParams.containsKey("zt_type") ? customParams.get("zt_type").toString() : null;
        String papers_status = customParams.containsKey("papers_status") ? customParams.get("papers_status").toString() : null;
        String comment = customParams.containsKey("comment") ? customParams.get("comment").toString() : null;
        String taxtionsysId = customParams.containsKey("taxationsys") ? customParams.get("taxationsys").toString() : null;
        // When present, isadjustperiod must hold a Boolean, or the cast throws ClassCastException.
        boolean isadjustperiod=customParams.containsKey("isadjustperiod") ? (boolean)customParams.get("isadjustperiod") : false;
        String adjustperiod=customParams.containsKey("adjustperiod") ? customParams.get("adjustperiod").toString():"";
        getView().getModel().setValue("number", number);
        getView().getModel().setValue("zt_type", zt_type);
        getView().getModel().setValue("papers_status", papers_status == null ? "A" : papers_status);
        getView().getModel().setValue("comment", comment);
        getView().getModel().setValue("taxationsys", taxtionsysId);
        getView().getModel().setValue("isadjustperiod", isadjustperiod);
        getView().getModel().setValue("adjustperiod", adjustperiod);
        // The model is updated as a side effect, and the input map is returned unchanged.
        return customParams;
    }

    @Override
    public Map<String, String> getMainTableExtendParams() {
        Map<String, String> mainTableParams = new HashMap<>(4);
        mainTableParams.put("billno", getView().getModel().getDataEntity().getString("number"));
        mainTableParams.put("taxsystem", getView().getModel().getDataEntity().getString("taxationsys.id"));
        mainTableParams.put("accountsettype",  getView().getModel().getDataEntity().getString("zt_type"));
        mainTableParams.put("draftstatus", getView().getModel().getDataEntity().getString("papers_status"));
        mainTableParams.put("remarks", getView().getModel().getDataEntity().getString("comment"));
        // createtime is the current time as Date.toString text, not a formatted date.
        mainTableParams.put("createtime", new Date().toString());
        // Tax type 3 is the same code passed to every remote plan lookup in this class.
        mainTableParams.put("taxtype", "3");
        // The tax area group comes from a remote call each time this map is built.
        mainTableParams.put("taxareagroup", getProvisionTaxareagroup(getView().getModel().getDataEntity().getLong("org.id"),
                getView().getModel().getDataEntity().getLong("taxationsys.id"),
                3L,
                getView().getModel().getDataEntity().getString("zt_type"),
                getView().getModel().getDataEntity().getDate("skssqq"),
                getView().getModel().getDataEntity().getDate("skssqz")));
        mainTableParams.put("draftpurpose", "sjjt");
        // The flag is encoded as "1" or "0" text.
        mainTableParams.put("isadjustperiod", getView().getModel().getDataEntity().getBoolean("isadjustperiod")?"1":"0");
        mainTableParams.put("adjustperiod", getView().getModel().getDataEntity().getString("adjustperiod"));
        return mainTableParams;
    }

    @Override
    public DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        // putAll overwrites any existing request entries with the same key using the header
        // values, so header values win.
        extendParams.putAll(getMainTableExtendParams());

        requestModel.setExtendParams(extendParams);
        Long taxationsysId = getView().getModel().getDataEntity().getLong("taxationsys.id");
        requestModel.setTaxationsys(taxationsysId);
        return  requestModel;
    }

    @Override
    public boolean beforeClickCheckStatus(String operateKey){
        //获取组织id
        long orgId = getView().getModel().getDataEntity().getLong("org.id");
        //获取税收制度id
        Long taxationsysId = getView().getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = getView().getModel().getDataEntity().getDate("skssqq");
        Date skssqz = getView().getModel().getDataEntity().getDate("skssqz");
        String ztType = getView().getModel().getDataEntity().getString("zt_type");
        // Missing header data blocks the operation silently, with no notification.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(skssqq)
                || ObjectUtils.isEmpty(skssqz) || ObjectUtils.isEmpty(ztType)) {
            return false;
        }
        // Permitted taxpayer organizations for the current user. A failed query yields an empty
        // list, which blocks every organization with the tip below.
        List<Long> isTaxpayerOrg = queryTaxcMainOrgIdByIsTaxpayerWithPerm();
        if (!isTaxpayerOrg.contains(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u8be5\u7a0e\u5236\u7684\u7eb3\u7a0e\u4e3b\u4f53\u672a\u5ba1\u6838\uff0c\u65e0\u6cd5\u6267\u884c\u5f53\u524d\u64cd\u4f5c\u3002",
                    "ItpDeclareReportEditServiceImpl_2", "taxc-bdtaxr"));
            return false;
        } else if (RECALC_KEY.equals(operateKey) && !getView().getModel().getDataEntity().getBoolean("isadjustperiod") &&
                !isBaseJtPlanSetJtDate(orgId, taxationsysId, 3L, ztType, skssqq, skssqz)) {// 调整期申报单重算不校验计提方案
            return false;
        }
        return true;
    }

    @Override
    public boolean checkArgsBeforeOpenInnerPage() {
        long orgId = getView().getModel().getDataEntity().getLong("org.id");
        //获取税收制度id
        Long taxationsysId = getView().getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = getView().getModel().getDataEntity().getDate("skssqq");
        Date skssqz = getView().getModel().getDataEntity().getDate("skssqz");
        String ztType = getView().getModel().getDataEntity().getString("zt_type");
        // Unlike beforeClickCheckStatus, an empty zt_type does not stop the check here.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(skssqq)
                || ObjectUtils.isEmpty(skssqz)) {
            return false;
        }

        //当前展开页面参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Read-only pages show an existing draft, so the plan and tax-loss checks run only when a
        // draft is being edited.
        if (!Boolean.TRUE.equals(customParams.get("readonly"))) {
            //校验计提方案
            String provisionPeriod = this.getProvisionPeriod(orgId, taxationsysId, 3L, ztType, skssqq, skssqz);

            if (ObjectUtils.isEmpty(provisionPeriod)) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u65e0\u53ef\u7528\u8ba1\u63d0\u65b9\u6848\u3002",
                        "ItpDeclareReportEditServiceImpl_1", "taxc-bdtaxr"));
                return false;
            }

            // 校验税亏设置
            Integer taxlossyear = getItpTaxLossDraft(orgId, taxationsysId, skssqz);
            // A null result means the organization has no valid tax-loss setting for the period
            // ending skssqz.
            if (ObjectUtils.isEmpty(taxlossyear)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7a0e\u52a1\u7ec4\u7ec7\u672a\u7ef4\u62a4\u7a0e\u4e8f\u8bbe\u7f6e\u6216\u4e0d\u5728\u6709\u6548\u671f\u5185\uff0c\u8bf7\u7ef4\u62a4\u540e\u518d\u7f16\u5236\u3002",
                        "ItpDeclareReportEditServiceImpl_4", "taxc-bdtaxr"));
                return false;
            }
        }
        return true;
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        long orgId = getView().getModel().getDataEntity().getLong("org.id");
        //获取税收制度id
        Long taxationsysId = getView().getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = getView().getModel().getDataEntity().getDate("skssqq");
        Date skssqz = getView().getModel().getDataEntity().getDate("skssqz");
        String ztType = getView().getModel().getDataEntity().getString("zt_type");
        // The key must match the one under which the declare request was cached. For example, org
        // 100, taxation system 1 and book bdzt give 100, the two formatted dates, 1, bdzt, then
        // "_declareRequest".
        String cacheKey = orgId + DateUtils.format(skssqq) + DateUtils.format(skssqz) + taxationsysId + ztType + "_declareRequest";
        DeclareRequestModel requestModel = TreeUtils.getCache(getView().getPageCache(), cacheKey, DeclareRequestModel.class);
        // Fixed values are captured only after a recalc or edit event recorded on the cached
        // request.
        if(requestModel != null && ("recalc".equals(requestModel.getCustomEvent()) || "edit".equals(requestModel.getCustomEvent()))){
            Map<String, String> map = new HashMap<>(3);
            // Each key joins two cell identifiers with "#". Its value is read from dataMap as a
            // whole string.
            List<String> list = Arrays.asList("ggxcfjs_jyqndljjzkce#je", "gyxjzzcxekcjs_yqndjzkkcdjze#gyxjzzcxekcjs_je", "zgjyjfjs_yqndjzkce#zgjyjfjs_je");
            list.stream().forEach(o->{
                if(dataMap.containsKey(o)){
                    // Both a missing key and an empty value are stored as "0.00", so the cache
                    // always holds all three keys.
                    String value = "".equals(dataMap.get(o))?"0.00":dataMap.get(o);
                    map.put(o,value);
                }else{
                    map.put(o,"0.00");
                }
            });
            getView().getPageCache().put("fixValuecache",JSONObject.toJSONString(map));
        }

        // The two adjustment buttons are enabled only for a draft (billstatus "A") in edit mode,
        // and disabled in every other state.
        if ("A".equals(getView().getModel().getDataEntity().getString("billstatus"))
                && "edit".equals(getView().getModel().getDataEntity().getString("operationstatus"))) {
            this.getView().setEnable(true, new String[]{"adjustncs"});
            this.getView().setEnable(true, new String[]{"canceladjust"});
        } else {
            this.getView().setEnable(false, new String[]{"adjustncs"});
            this.getView().setEnable(false, new String[]{"canceladjust"});
        }
    }

    /**
     * Remote lookup of the provision plan's period kind. preTaxPeriod handles "season" and "year",
     * and treats any other non-empty value as monthly. An empty result means no usable plan.
     */
    public String getProvisionPeriod(Long orgId, Long taxationsysId, Long taxtype, String ztType, Date skssqq, Date skssqz) {
        return (String) DispatchServiceHelper.invokeBizService("taxc", "itp", "itpJtPlanServiceImpl",
                "getProvisionPeriod", new Object[]{orgId, taxationsysId, taxtype, ztType, skssqq, skssqz});
    }

    public String getProvisionTaxareagroup(Long orgId, Long taxationsysId, Long taxtype, String ztType, Date skssqq, Date skssqz) {
        return (String) DispatchServiceHelper.invokeBizService("taxc", "itp", "itpJtPlanServiceImpl",
                "getProvisionTaxareagroup", new Object[]{orgId, taxationsysId, taxtype, ztType, skssqq, skssqz});
    }

    /**
     * Remote tax-loss calculation. A null result is taken by checkArgsBeforeOpenInnerPage as a
     * missing or expired tax-loss setting.
     */
    public Integer getItpTaxLossDraft(Long orgId, Long taxationsysId, Date skssqz) {
        return (Integer) DispatchServiceHelper.invokeBizService("taxc", "itp", "itpTaxLossDraftImpl",
                "calculate", new Object[]{orgId, taxationsysId, skssqz});
    }

    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        // The query runs for the current request's user, with the second argument null.
        TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), null);
        if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())){
            return listTaxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * Returns false and shows an error notification when the organization has no provision plan
     * for the period.
     */
    public boolean isBaseJtPlanSetJtDate(Long orgId, Long taxationsysId, Long taxtype, String ztType,Date skssqq, Date skssqz) {
        String provisionPeriod = this.getProvisionPeriod(orgId, taxationsysId, taxtype, ztType, skssqq, skssqz);
        if (ObjectUtils.isEmpty(provisionPeriod)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u65e0\u53ef\u7528\u8ba1\u63d0\u65b9\u6848\u3002",
                    "ItpDeclareReportEditServiceImpl_1", "taxc-bdtaxr"));
            return false;
        }
        return true;
    }

    public static List<Long> queryValidTaxationsys() {
        TaxResult<List<Long>> taxResult = TaxAtionsysDataServiceHelper.queryValidTaxationsys();
        // A failed query and an empty result both return a new empty list, which initPeriod treats
        // as fatal.
        if (taxResult.isSuccess() && !kd.bos.dataentity.utils.ObjectUtils.isEmpty((Object) taxResult.getData())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * Derives a default period from a plan period kind and a reference date. An empty kind returns
     * an empty map.
     */
    public static Map<String, Date> preTaxPeriod(String provisionPeriod, Date now) {
        Map<String, Date> result = new HashMap<>();
        if (ObjectUtils.isEmpty(provisionPeriod)) {
            return result;
        }

        Date startDate, endDate;
        Date xtqDate = DateUtils.addMonth(now, -1);
        if ("season".equals(provisionPeriod)) {
            // Seasonal plans use the quarter containing the date three months back. For example,
            // 15 May goes back to 15 Feb, giving 1 Jan to 31 Mar.
            Date date = DateUtils.addMonth(now, -3);
            startDate = DateUtils.getFirstDateOfSeason(date);
            endDate = DateUtils.getLastDateOfSeason(date);
        } else if ("year".equals(provisionPeriod)) {
            // Yearly plans use the whole current year, from 1 Jan to 31 Dec of now's year.
            startDate = DateUtils.getFirstDateOfYear(now);
            endDate = DateUtils.getLastDateOfYear(now);
        } else {
            // Any other kind is monthly and covers the previous month. For example, 15 May gives 1
            // Apr to the last day of April, with the end date passed through getDayFirst.
            startDate = DateUtils.getFirstDateOfMonth(xtqDate);
            endDate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(xtqDate));
        }

        result.put("startDate", startDate);
        result.put("endDate", endDate);
        return result;
    }

}
