/*
 * Runs the invalidate ("zcsb") and rectify ("gzsb") flows for a declaration record, and builds the
 * form parameters used to open current declarations, declaration lists and history declarations.
 * doInvalid and doRectify follow the same path. They load the record, run a check that returns a
 * message or null, snapshot a history copy through the declare service, and update the record.
 * They then run platform operations by name and call the template type's DeclareReportOpService
 * hook with the history id. The opening methods get a DeclareReportOpenService from the factory by
 * template type and throw KDBizException when no handler exists. All members are static and share
 * no state beyond the logger.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportop.DeclareReportOpFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportop.service.DeclareReportOpService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.DeclareReportOpenFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.DeclareReportOpenService;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeEnum;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;
import kd.taxc.bdtaxr.common.upgrade.UpdConstant;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class MultiDeclareBizBusiness {
    
    private static final Log logger = LogFactory.getLog(MultiDeclareBizBusiness.class);
    
    /**
     * Order is check, history snapshot, field update and save, "cancelapply", then "unaudit",
     * extension hook and finally the operator dialog. A failing check or either failing operation
     * throws KDBizException, and nothing after that point runs.
     */
    public static void doInvalid(DynamicObject obj, String causedesc, String entityNumber)
    {
        Long pkValue = obj.getLong("id");
        // 查询申报主数据
        DynamicObject declares = MultiDeclareBizDao.queryMultiDeclareById(pkValue);
        // checkBeforeInvalid returns null when invalidation is allowed, otherwise the first
        // failing rule's message, which becomes the exception text.
        String result = checkBeforeInvalid(declares);
        if(result != null)
        {
            throw new KDBizException(result);
        }
        // 保存历史申报表主数据记录
        Long hisSbbId = saveHisSbbInfo(declares, causedesc);
        // The version type and datatype "1" are written and saved before either platform operation
        // runs. The history id from saveHisSbbInfo is kept so the extension hook can relate this
        // record to its snapshot.
        declares.set("versiontype", "zcsb");
        declares.set("datatype", "1");
        // 保存声报主记录
        SaveServiceHelper.update(declares);
        // 执行作废动作
        OperationResult cancelapplyResult = OperationServiceHelper.executeOperate("cancelapply",
                                                entityNumber,
                                                new Object[] { pkValue },
                                                OperateOption.create());
        logger.info("DeclareListInvalidOp中cancelapply执行结果为{}", SerializationUtils.toJsonString(cancelapplyResult));
        // If "cancelapply" fails, "unaudit" and the extension hook are never reached. The error
        // text here is fixed and does not include the operation's own message.
        if (!cancelapplyResult.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("作废申报操作失败。", "MultiDeclareBizBusiness_0", "taxc-bdtaxr"));
        }
        // 执行撤销动作
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit",
                                                entityNumber,
                                                new Object[] { pkValue },
                                                OperateOption.create());
        logger.info("DeclareListInvalidOp中unaudit执行结果为{}", SerializationUtils.toJsonString(unauditResult));
        if (!unauditResult.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("作废申报操作失败，撤销未成功。", "MultiDeclareBizBusiness_1", "taxc-bdtaxr"));
        }
        // 获取扩展接口
        String nsrtype = declares.getString("templatetype.id");
        // The handler is chosen by the template type id. A null handler means the type has no
        // extension, so the hook is skipped without error.
        DeclareReportOpService declareReportOpService = DeclareReportOpFactory.createHandler(nsrtype);
        if (declareReportOpService != null) {
            declareReportOpService.afterOperation("invalid", declares, hisSbbId);
        }
        String appid = TemplateTypeEnum.getAppidByTemplate(nsrtype);
        // When the template type maps to no app id, the operation log dialog falls back to
        // "bdtaxr". The message embeds the record's billno.
        OperatorDialogUtils.operateDialogByAppid(appid == null ? "bdtaxr" : appid, entityNumber,
                ResManager.loadKDString("作废申报", "MultiDeclareBizBusiness_2", "taxc-bdtaxr"),
                String.format(ResManager.loadKDString("编号%s，作废申报操作成功。", "MultiDeclareBizBusiness_15", "taxc-bdtaxr"), declares.getString("billno")));
    }

    /**
     * 是否存在已缴款记录已缴款
     */
    public static boolean isExistsPayRecord(BeginOperationTransactionArgs args) {
        // Only the first data entity of the operation is checked, so the args must carry at least
        // one entity. It matches pay records with isvoucher "0" and paystatus "2", the same three
        // filters doRectify uses when it deletes records.
        QFilter voucherFilter = new QFilter("isvoucher", "=", "0");
        // sbbid is compared as the string form of the long id, for example id 1001 becomes "1001".
        QFilter sbbidfilter = new QFilter("sbbid", "=", String.valueOf(args.getDataEntities()[0].getLong("id")));
        QFilter paystatusfilter = new QFilter("paystatus", "=", "2");
        return QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{sbbidfilter, voucherFilter, paystatusfilter});
    }
    
    
    /**
     * Order is check, history snapshot, resetting declaration and payment fields, save, "unaudit",
     * extension hook, pay record deletion, then the dialog. Unlike doInvalid, no "cancelapply"
     * runs.
     */
    public static void doRectify(DynamicObject obj, String causedesc, String entityNumber)
    {
        Long pkValue = obj.getLong("id");
        // 查询申报主数据
        DynamicObject declares = MultiDeclareBizDao.queryMultiDeclareById(pkValue);
        // checkBeforeRectify has no payment-status or voucher rule, so a paid declaration can
        // still pass to rectification.
        String checkZfInfo = checkBeforeRectify(declares);
        if(checkZfInfo != null)
        {
            throw new KDBizException(checkZfInfo);
        }
        // 保存历史申报表主数据记录
        Long hisSbbId = saveHisSbbInfo(declares, causedesc);
        // 设置更正申报相关参数
        declares.set("versiontype", "gzsb");
        declares.set("datatype", "1");
        declares.set("declarestatus", "editing");
        declares.set("paystatus", "unpaid");
        declares.set("payer", 0L);
        declares.set("paydate", null);
        declares.set("declarer", 0L);
        declares.set("sbrq", null);
        declares.set("declaremethod", null);
        declares.set("paytype", null);
        // 保存声报主记录
        SaveServiceHelper.update(declares);
        // 执行撤销动作
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit",
                entityNumber,
                new Object[] { pkValue },
                OperateOption.create());
        logger.info("DeclareListRectifyOp中unaudit执行结果为{}", SerializationUtils.toJsonString(unauditResult));
        // The unaudit result's own message is shown when it is non-blank; the localized fallback
        // is used only for a blank message.
        if (!unauditResult.isSuccess()) {
            throw new KDBizException(StringUtil.isBlank(unauditResult.getMessage()) ? ResManager.loadKDString("更正申报操作失败，撤销未成功。", "MultiDeclareBizBusiness_4", "taxc-bdtaxr") : unauditResult.getMessage());
        }
        // 获取扩展接口
        String nsrtype = declares.getString("templatetype.id");
        DeclareReportOpService declareReportOpService = DeclareReportOpFactory.createHandler(nsrtype);
        if (declareReportOpService != null) {
            // The hook gets the "rectify" action key and the history id, mirroring the "invalid"
            // call in doInvalid.
            declareReportOpService.afterOperation("rectify", declares, hisSbbId);
        }
        // 删除该申报表未生成凭证、缴款状态为2的缴款记录
        QFilter voucherFilter = new QFilter("isvoucher", "=", "0");
        // Deletion runs only after unaudit and the hook have succeeded. Afterwards
        // isExistsPayRecord finds no record for this sbbid, because it uses the same filters.
        QFilter sbbidfilter = new QFilter("sbbid", "=", String.valueOf(pkValue));
        QFilter paystatusfilter = new QFilter("paystatus", "=", "2");
        DeleteServiceHelper.delete("bdtaxr_pay_record", new QFilter[]{sbbidfilter, voucherFilter, paystatusfilter});
        String appid = TemplateTypeEnum.getAppidByTemplate(nsrtype);
        OperatorDialogUtils.operateDialogByAppid(appid == null ? "bdtaxr" : appid, entityNumber,
                ResManager.loadKDString("更正申报", "MultiDeclareBizBusiness_5", "taxc-bdtaxr"),
                String.format(ResManager.loadKDString("编号%s，更正申报操作成功。", "MultiDeclareBizBusiness_16", "taxc-bdtaxr"), declares.getString("billno")));
    }
    
    /**
     * Loads the record by id and applies the same rules as the DynamicObject overload.
     */
    public static String checkBeforeInvalid(Long id)
    {
        DynamicObject declares = MultiDeclareBizDao.queryMultiDeclareById(id);
        return checkBeforeInvalid(declares);
    }
    
    /**
     * Rules are tried in order and the first failure's message is returned. For example, a
     * "declared" record with pay status "paid" stops at the pay-status rule before any voucher
     * lookup. Null means all rules, including the extension's, passed.
     */
    public static String checkBeforeInvalid(DynamicObject declares)
    {
        String declarestatus = declares.getString("declarestatus");
        String paystatus = declares.getString("paystatus");
        if(!"declared".equals(declarestatus))
        {
            return ResManager.loadKDString("只有“申报成功”的数据，才能作废申报。", "MultiDeclareBizBusiness_7", "taxc-bdtaxr");
        }
        if(!"unpaid".equals(paystatus) && !"nopay".equals(paystatus))
        {
            return ResManager.loadKDString("只有“未缴款”或“无需缴款”的数据，才能作废申报。", "MultiDeclareBizBusiness_8", "taxc-bdtaxr");
        }
        // The voucher lookup uses the primary key's string form. It only runs once status and pay
        // checks have passed.
        if (MultiDeclareBizDao.judgeGenerCert(declares.getPkValue().toString())) {
            return ResManager.loadKDString("“税金缴纳单”已生成凭证，请先删除凭证再操作。", "MultiDeclareBizBusiness_9", "taxc-bdtaxr");
        }
        // A record whose version type is already "gzsb" is refused here, so a rectified
        // declaration cannot be invalidated.
        if("gzsb".equals(declares.getString("versiontype")))
        {
            return ResManager.loadKDString("版本类型为“更正申报”的数据不支持“作废申报”。", "MultiDeclareBizBusiness_17", "taxc-bdtaxr");
        }
        // 获取扩展接口
        String nsrtype = declares.getString("templatetype.id");
        DeclareReportOpService declareReportOpService = DeclareReportOpFactory.createHandler(nsrtype);
        if (declareReportOpService != null) {
            // An empty or null extension result counts as passing. Any non-empty text is returned
            // as the refusal message.
            String result = declareReportOpService.checkBefore("invalid", declares);
            if(StringUtil.isNotEmpty(result))
            {
                return result;
            }
        }
        return null;
    }
    
    public static DynamicObject queryMultiDeclareById(Long id) {
        return MultiDeclareBizDao.queryMultiDeclareById(id);
    }
    
    public static DynamicObject queryMultiHisDecalreById(Long id) {
        return MultiDeclareBizDao.queryMultiHisDecalreById(id);
    }
    
    public static String checkBeforeRectify(Long id)
    {
        DynamicObject declares = MultiDeclareBizDao.queryMultiDeclareById(id);
        return checkBeforeRectify(declares);
    }
    
    /**
     * Requires only status "declared", plus whatever the extension's "rectify" check adds.
     */
    public static String checkBeforeRectify(DynamicObject declares)
    {
        String declarestatus = declares.getString("declarestatus");
        if(!"declared".equals(declarestatus))
        {
            return ResManager.loadKDString("只有“申报成功”的数据，才能更正申报。", "MultiDeclareBizBusiness_10", "taxc-bdtaxr");
        }
        // 获取扩展接口
        String nsrtype = declares.getString("templatetype.id");
        DeclareReportOpService declareReportOpService = DeclareReportOpFactory.createHandler(nsrtype);
        if (declareReportOpService != null) {
            String result = declareReportOpService.checkBefore("rectify", declares);
            if(StringUtil.isNotEmpty(result))
            {
                return result;
            }
        }
        return null;
    }
    
    /**
     * 调用申报服务保存历史数据
     * 
     * @param declares 申报主数据
     * @param causedesc 原因说明
     * @return 历史申报表主表ID
     */
    private static Long saveHisSbbInfo(DynamicObject declares, String causedesc)
    {
        // The model id is looked up from MultiTableEnum.TSCOO1's model number. If that model row
        // is missing, getModelIdByNumber yields 0L and 0 is sent in the request.
        Long modelId = getModelIdByNumber(MultiTableEnum.TSCOO1.getModel());
        Map<String, Object> requestParams = new HashMap<>(10);
        requestParams.put("causedesc", causedesc);
        requestParams.put("modelId", modelId);
        // The declare service is invoked through DeclareServiceEnum with the record id and the
        // params map. Its Object result is cast to Long and used as the history record id.
        return (Long)DeclareServiceEnum.getMethod(DeclareServiceEnum.SAVE_HISTAXDECLARE_DATA, new Object[]{declares.getLong("id"), requestParams});
    }
    
    /**
     * 根据模型id（modelId）和表单id（id）或表单number（number）获取表单数据。
     * <ul>
     *  <li>优先使用表单id查询 </li>
     *  <li>其次使用表单number查询</li>
     * </ul>
     * @param modelId 模型id
     * @param id 表单id
     * @param number 表单number
     * @return
     */
    public static DynamicObject queryDeclareByIDOrNumber(Long modelId, Long id, String number) {
        // id wins when both are given. When id and number are both empty, the method returns null
        // without querying.
        DynamicObject declare = null;
        if(ObjectUtils.isNotEmpty(id)){
            declare = MultiDeclareBizDao.queryDeclareByIdAndModelId(modelId,id);
        }else if ((ObjectUtils.isNotEmpty(number))) {
            declare = MultiDeclareBizDao.queryDeclareByNumberAndModelId(modelId,number);
        }
        return declare;
    }
    
    /**
     * 
     * 根据模型id（modelId）和表单id（id）获取历史申报表。
     * @param modelId
     * @param id
     * @return
     */
    public static DynamicObject queryHisDeclareByIdAndModelId(Long modelId,Long id){
        return MultiDeclareBizDao.queryHisDeclareByIdAndModelId(modelId, id);
    }
    
    /**
     * 判断是否改造
     *
     * @param type
     * @return
     */
    public static boolean isModelUpdated(String type) {
        // Returns false when the template type maps to no app id, or when no update-config row
        // exists for that app. Otherwise the row's "isupdated" flag is used.
        boolean isUpdated = false;
        String appid = TemplateTypeEnum.getAppidByTemplate(type);
        if (StringUtil.isNotEmpty(appid)) {
            DynamicObject updateConfig = MultiDeclareBizDao.queryDeclareUpdateConfigByAppId(appid);
            if (updateConfig != null) {
                isUpdated = updateConfig.getBoolean("isupdated");
            }
        }
        return isUpdated;
    }


    /**
     * 获取多申报模型改造过的模板类型TYPE
     * @return
     */
    public static List<String> getModelUpdatedTemplateTypes(){
        // 获取多申报改造过的所有AppId
        List<String> appList = queryModelUpdatedAppList();
        // 多申报模型已改造过的模板类型TYPE
        List<String> templateTypes = new ArrayList<>(10);
        // Template types from every updated app are appended in app order. Duplicates are kept if
        // two apps return the same type.
        if (appList != null && appList.size() > 0) {
            for (String appid : appList) {
                templateTypes.addAll(UpdConstant.getTemplateTypeByApp(appid));
            }
        }
        return templateTypes;
    }

    /**
     * 查询已经改造的多申报模型
     *
     * @return
     */
    public static List<String> queryModelUpdatedAppList() {
        DynamicObject[] objects = MultiDeclareBizDao.queryModelUpdated();
        // Each queried row contributes its "taxappid" string, one per row, in query order.
        return Arrays.stream(objects).map(v -> v.getString("taxappid")).collect(Collectors.toList());

    }
    /**
     * 通过modelNumber，获取模型modelid
     *
     * @param modelNumber modelNumber
     * @return modelid
     */
    public static Long getModelIdByNumber(String modelNumber) {
        // Loads only the "id" field of the tpo_model row whose number matches. No match yields 0L
        // rather than null.
        QFilter qFilter = new QFilter("number", "=", modelNumber);
        DynamicObject d = BusinessDataServiceHelper.loadSingle("tpo_model", "id", qFilter.toArray());
        if (d == null) {
            return 0L;
        }
        return d.getLong("id");
    }
    
    /**
     * 获取申报表打开页面FormShowParameter
     *
     * @param type
     *            模板类型
     * @param id
     *            申报数据ID
     * @param number
     *            申报数据编号
     * @param params
     * @return
     */
    public static FormShowParameter getOpenDeclareSsbShowParameter(String type, Long id, String number, Map<String, Object> params) {
        // The handler is resolved per template type. An unsupported type fails fast with the type
        // included in the message.
        DeclareReportOpenService declareReportOpenService = DeclareReportOpenFactory.createHandler(type);
        if (declareReportOpenService == null) {
            String msg = ResManager.loadKDString("暂不支持查看申报表，模板类型:%s。", "MultiDeclareBizBusiness_11", "taxc-bdtaxr", type);
            throw new KDBizException(msg);
        }
        // The last argument is false here and in the form id and extension parameter calls below,
        // while the history path passes true to the same handler methods.
        DynamicObject declare = declareReportOpenService.loadDecalre(type, id, number, params, false);
        if (declare == null) {
            String msg = ResManager.loadKDString("申报数据已不存在。", "MultiDeclareBizBusiness_12", "taxc-bdtaxr");
            throw new KDBizException(msg);
        }
        String declareFormId = declareReportOpenService.getDeclareFormId(type, declare, false);
        Map<String, Object> customParams = declareReportOpenService.getExtendParams(type, declare, false);
        FormShowParameter showParameter = new FormShowParameter();
        // 申报成功的数据修改标题
        if ("declared".equals(declare.getString("declarestatus"))
                && TemplateTypeConstant.getNsrtypemap().containsKey(type)) {
            showParameter.setCaption((String) TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
        }
        showParameter.setFormId(declareFormId);
        showParameter.setCustomParams(customParams);
        // Current, list and history forms all open as a new tab in the main page.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
    
    /**
     * 获取申报表列表打开页面FormShowParameter
     * @param type
     * @param params
     * @return
     */
    public static FormShowParameter getOpenDeclareSsbListParameter(String type,Map<String, Object> params) {
        DeclareReportOpenService declareReportOpenService = DeclareReportOpenFactory.createHandler(type);
        if (declareReportOpenService == null) {
            String msg = ResManager.loadKDString("暂不支持查看申报表列表，模板类型:%s。", "MultiDeclareBizBusiness_13", "taxc-bdtaxr", type);
            throw new KDBizException(msg);
        }
        // The list form id comes from the handler, and the caller's params map is passed on
        // unchanged as the list's custom params.
        String declareFormId = declareReportOpenService.getDecalreListFormId(type, params, false);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(declareFormId);
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * 获取打开历史申报表打开页面
     *
     * @param modelId
     * @param id       历史申报表id
     * @return
     */
    public static FormShowParameter getOpenHistorySsbShowParameter(Long modelId, Long id) {
        // The history record must exist, because its template type is read immediately to pick the
        // handler.
        DynamicObject hisData = MultiDeclareBizDao.queryHisDeclareByIdAndModelId(modelId,id);
        String type = hisData.getString("templatetype.id");
        DeclareReportOpenService declareReportOpenService = DeclareReportOpenFactory.createHandler(type);
        if (declareReportOpenService == null) {
            String msg = ResManager.loadKDString("暂不支持查看历史申报表，模板类型:%s。", "MultiDeclareBizBusiness_14", "taxc-bdtaxr", type);
            throw new KDBizException(msg);
        }
        String declareFormId = declareReportOpenService.getDeclareFormId(type, hisData, true);
        Map<String, Object> customParams = declareReportOpenService.getExtendParams(type, hisData,  true);
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(hisData.getLong("id"));
        // The handler's extension params must contain "orgid" as a numeric String. It is cast and
        // parsed into the request's org id.
        requestModel.setOrgId(Long.parseLong((String) customParams.get("orgid")));
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(DateUtils.format(hisData.getDate("skssqq")));
        requestModel.setSkssqz(DateUtils.format(hisData.getDate("skssqz")));
        // 模型ID使用默认模型
        requestModel.setModelId(MultiDiConstant.DEFAULT_MODEL);
        requestModel.setOperation("read");
        requestModel.setRefresh(Boolean.FALSE);
        // The business values carry the history record id as a string. "declaremonth" is copied
        // from the extension params' "skssqq" entry, not from the record's date.
        requestModel.addBusinessValue("maindataid", requestModel.getId().toString());
        requestModel.addBusinessValue("declaremonth", (String) customParams.get("skssqq"));
        // Data source "history" with operation "read" and refresh false marks this request as a
        // read of snapshot data.
        requestModel.setDataSource("history");
        // The whole request is serialized to JSON and handed to the form under
        // "declareRequestData" alongside the handler's params.
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(declareFormId);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
    
    /**
     * 获取申报表模型版本
     * 
     * @param type
     * @return
     */
    public static String getModelVersion(String type) {
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        // Starts from the template enum's version for this declare type, then switches to
        // MODEL_VERSION_THREE when isModelUpdated reports the type's app as updated.
        String version = templateEnum.getVersion();
        // 判断是否已经升级了多维模型
        boolean isUpdated = isModelUpdated(type);
        if (isUpdated) {
            version = DeclareConstant.MODEL_VERSION_THREE;
        }
        return version;
    }
}
