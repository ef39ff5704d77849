/*
 * Checks, carries out and follows up the submit, unsubmit, audit and unaudit operations on
 * multi-declare list entities. onPreparePropertys has org, tax system, account set type and the
 * period fields loaded on the entities this plugin receives. For five named list entities,
 * onAddValidators adds a validator. It reloads each selected row from the bill entity whose name
 * is the list alias without its first two characters. It asks MultiDeclareUtils.operateCondition
 * whether the bill status permits the operation, runs extra unaudit and risk-control checks, and
 * turns the collected messages into row errors keyed by id. afterExecuteOperationTransaction then
 * hands the status change to MultiDeclareUtils.submit, reads the result one way for the itp and
 * rdesd apps and another way for the rest, and finally sends an accrual MQ message for every data
 * entity.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.RiskControlUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.multideclarelist.MultiDeclareUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class DeclareListSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Operation keys that both the validator and afterExecuteOperationTransaction compare against;
     * no other key triggers MultiDeclareUtils.submit.
     */
    public static final String AUDIT = "audit";
    public static final String SUBMIT = "submit";
    public static final String UNAUDIT = "unaudit";
    public static final String UNSUBMIT = "unsubmit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys the data entities passed to the plugin may lack the org, tax system
        // and period values that the operation and the MQ send need.
        e.getFieldKeys().addAll(Arrays.asList("org", "taxsystem", "taxtype", "taxareagroup", "accountsettype", "skssqq", "skssqz"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        String billEntity = this.billEntityType.getName();
        String tableName = this.billEntityType.getAlias();
        billEntity = tableName.substring(2);
        String entityName = this.billEntityType.getName();
        // The validator is registered only for these five list entities; any other entity keeps
        // just the validators added by the base class.
        if (!"itp_draft_query_list".equals(entityName)
                && !"itp_accrualdec_than_list".equals(entityName)
                && !"rdesd_yhmxb_query_list".equals(entityName)
                && !"rdesd_fzz_gx_query_list".equals(entityName)
                && !"rdesd_gxqyyhmxb_list".equals(entityName)) {
            return;
        }
        // The anonymous validator captures the event args e so it can read the operation key from
        // the registered validator list.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if (ObjectUtils.isEmpty(dataEntities)) {
                    return;
                }
                // The first row's alias stands for the whole batch. For example, an alias made of
                // any two characters followed by tpo_declare_main_tsd yields tpo_declare_main_tsd.
                // An alias shorter than two characters would throw
                // StringIndexOutOfBoundsException.
                String tableName = dataEntities[0].getDataEntity().getDataEntityType().getAlias();
                String billEntity = tableName.substring(2);
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                // The list rows only carry the prepared fields, so their ids are gathered in order
                // to load full bills from the underlying entity.
                List<Object> pklist = new ArrayList<>(12);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    pklist.add(dataEntity.getDataEntity().get("id"));
                }
                // The key is that of the first registered validator. If the list or that element
                // is empty, the key is an empty string, and then no AUDIT, UNAUDIT or UNSUBMIT
                // branch below can match.
                String operationKey = (ObjectUtils.isEmpty(e.getValidators()) || ObjectUtils.isEmpty(e.getValidators().get(0))) ? "" : e.getValidators().get(0).getOperateKey();
                // Ids with no matching bill are simply absent from loadResult. Such rows get no
                // entry in dataMap and therefore pass this validator.
                DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
                // Maps a bill id string to a small map holding errorMsg and an optional
                // errorLevel. A later put for the same id replaces the earlier one, so a
                // risk-control failure overwrites a status message for that row.
                Map<String, Map<String, Object>> dataMap = new HashMap<>(16);
				if(!ObjectUtils.isEmpty(loadResult)){
					for(DynamicObject obj : loadResult){
						String billstatus = obj.getString("billstatus");
						String datatype = obj.getString("datatype");
						String templatetype = obj.getString("templatetype.number");
                        boolean adjuest=false;
                        // For the two accrual comparison templates, the same id is read from
                        // itp_accrualdec_than_list. adjuest becomes true only when the bill status
                        // is C, the operation is unaudit and the first entry's isadjuest is "yes".
                        // An empty entry collection leaves it false.
                        if("jtysbbd_bd".equals(templatetype) || "jtysbbd_jt".equals(templatetype)){
                                DynamicObject jtysbbd = BusinessDataServiceHelper.loadSingle(
                                        "itp_accrualdec_than_list",
                                        "id,taxsystem,accountsettype,billno,billstatus,org,skssqq,skssqz,templatetype,remarks,entryentity.isadjuest,entryentity,entryentity.seq",
                                        new QFilter[]{ new QFilter("id", "=", obj.getLong("id")) });
                                if(!ObjectUtils.isEmpty(jtysbbd) && !ObjectUtils.isEmpty(jtysbbd.getDynamicObjectCollection("entryentity"))){
                                    String isadjuest = jtysbbd.getDynamicObjectCollection("entryentity").get(0).getString("isadjuest");
                                    if("C".equals(billstatus) && StringUtils.equals(UNAUDIT, operationKey) && "yes".equals(isadjuest)){
                                        adjuest =true;
                                    }
                                }

                        }
						// When operateCondition returns true, the status allows the operation, but
						// the checks below can still block the row. When it returns false, the
						// else branches always record an error for it.
						if (MultiDeclareUtils.operateCondition(billEntity, billstatus, operationKey, obj)) {
                            boolean checkResult = true;
                            // For tpo_declare_main_tsd, unaudit of an sdbd comparison is refused
                            // while an hjbd comparison bill exists with the same org, tax system,
                            // account set type, period start and end, and template.
                            if (billEntity.equals("tpo_declare_main_tsd") && StringUtils.equals(UNAUDIT, operationKey) && "sdbd".equals(obj.getString("comparisontype"))) {
                                QFilter checkFilter = new QFilter("org","=",obj.getLong("org.id"))
                                        .and("taxsystem","=",obj.getLong("taxsystem.id"))
                                        .and("accountsettype","=",obj.getString("accountsettype"))
                                        .and("skssqq","=",obj.getDate("skssqq"))
                                        .and("skssqz","=",obj.getDate("skssqz"))
                                        .and("templatetype","=",templatetype)
                                        .and("comparisontype", "=", "hjbd");
                                if (QueryServiceHelper.exists(billEntity, new QFilter[]{checkFilter})) {
                                    String msg = String.format(ResManager.loadKDString("%1$s:计提与审定数、汇缴数比对参数设置分开比对时，请先删除汇缴比对类型比对表。", "MultiDeclareUtils_5", "taxc-bdtaxr-common", new Object[0]), obj.getString("billno"));
                                    Map<String, Object> errorInfoMap = new HashMap<>(2);
                                    errorInfoMap.put("errorMsg", msg);
                                    dataMap.put(obj.getString("id"), errorInfoMap);
                                    // Besides being stored for the row error, each message is also
                                    // sent through OperatorDialogUtils under the template, the
                                    // list entity and the resolved operation code.
                                    OperatorDialogUtils.operateDialog(templatetype, entityName, OperateCodeEnum.getByCode(operationKey), msg);
                                    checkResult = false;
                                }
                            }
                            // 境外税种模板反审核时，已申报的数据不允许反审核
                            if (StringUtils.equals(UNAUDIT, operationKey)
                                    && ("USA_CIT".equals(templatetype)
                                    || "Overseas_CIT".equals(templatetype)
                                    || "Overseas_VAT".equals(templatetype))) {
                                // For the three overseas templates, the same id is looked up in
                                // gtcp_normal_draft_list. Only the first entry's declarestatus is
                                // checked, and a value of "declared" on a bill in status C blocks
                                // unaudit.
                                DynamicObject object = BusinessDataServiceHelper.loadSingle(
                                        "gtcp_normal_draft_list",
                                        "id,billno,taxsystem,entryentity.declarestatus,entryentity",
                                        new QFilter[]{ new QFilter("id", "=", obj.getLong("id")) });
                                if(null != object && !ObjectUtils.isEmpty(object.getDynamicObjectCollection("entryentity"))){
                                    String declarestatus = object.getDynamicObjectCollection("entryentity").get(0).getString("declarestatus");
                                    if("C".equals(billstatus) && StringUtils.equals(UNAUDIT, operationKey) && "declared".equals(declarestatus)){
                                        String msg = String.format(ResManager.loadKDString("仅申报状态为未申报的数据可反审核，当前数据不符合条件：%1$s", "MultiDeclareUtils_25", "taxc-bdtaxr-common", new Object[0]), obj.getString("billno"));
                                        Map<String, Object> errorInfoMap = new HashMap<>(2);
                                        errorInfoMap.put("errorMsg", msg);
                                        dataMap.put(obj.getString("id"), errorInfoMap);
                                        OperatorDialogUtils.operateDialog(templatetype, entityName, OperateCodeEnum.getByCode(operationKey), msg);
                                        checkResult = false;
                                    }
                                }
                            }
                            // Uses the adjuest flag computed before the status check. It is only
                            // ever true for unaudit of a C bill whose first entry is marked "yes".
                            if(("jtysbbd_bd".equals(templatetype) || "jtysbbd_jt".equals(templatetype)) && adjuest){
                                String nsrmc = obj.getDynamicObject("org").getString("name");
                                Date skssqq = obj.getDate("skssqq");

                                String msg=String.format(ResManager.loadKDString("%1$s组织%2$s属期:单据已校准底稿不能反审核。", "MultiDeclareUtils_15", "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                                Map<String, Object> errorInfoMap = new HashMap<>(2);
                                errorInfoMap.put("errorMsg",msg);
                                dataMap.put(obj.getString("id"), errorInfoMap);
                                OperatorDialogUtils.operateDialog(templatetype, entityName,OperateCodeEnum.getByCode(operationKey),msg);
                                checkResult = false;
                            }
							// A row that passed every check gets only a success notice through
							// OperatorDialogUtils and no dataMap entry, so the validator adds no
							// error for it. tpo_declare_main_tsd uses the working-paper wording
							// and other entities use the declaration-form wording.
							if(checkResult){
							    String billno = obj.getString("billno");
                                if (billEntity.equals("tpo_declare_main_tsd")) {
                                    OperatorDialogUtils.operateDialog(templatetype, entityName, OperateCodeEnum.getByCode(operationKey), String.format(ResManager.loadKDString("编码为%1$s的底稿%2$s成功。", "MultiDeclareUtils_17", "taxc-bdtaxr-common", new Object[0]), billno, OperateCodeEnum.getByCode(operationKey)));
                                } else {
                                    OperatorDialogUtils.operateDialog(templatetype, entityName, OperateCodeEnum.getByCode(operationKey), String.format(ResManager.loadKDString("编码为%1$s的申报表%2$s成功。", "MultiDeclareUtils_7", "taxc-bdtaxr-common", new Object[0]), billno, OperateCodeEnum.getByCode(operationKey)));
                                }
                            }
                        } else if ("tpo_declare_main_tsc".equals(billEntity)) {
                            String nsrmc = obj.getDynamicObject("org").getString("name");
                            obj.getString("billno");
                            String declareStatus = obj.getString("declarestatus");
                            String skssqq = DateUtils.format(obj.getDate("skssqq"), "yyyy-MM");
                            String msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交审批，请勿重复操作。", "MultiDeclareUtils_8", "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                            // The declaration status is tested before the bill status. For
                            // example, unaudit of a bill in status B whose declarestatus is
                            // "declaring" gets the "already submitted for declaration" message,
                            // not "submit for audit first".
                            if(StringUtils.equals(UNAUDIT, operationKey) && ("declared".equals(declareStatus) || "declaring".equals(declareStatus) || "submitted".equals(declareStatus) || "importing".equals(declareStatus))){
                                msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交申报，不能反审核。", "MultiDeclareUtils_9", "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                            }else if (StringUtils.equals(UNAUDIT, operationKey) && ("B".equals(billstatus) || "A".equals(billstatus)) ) {
                                msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期请先提交审核。", "MultiDeclareUtils_10", "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                            } else if (StringUtils.equals(UNAUDIT, operationKey) && "3".equals(datatype)) {
                                msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期：税局下载的申报表不允许反审核。", "MultiDeclareUtils_11", "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                            } else if (StringUtils.equals(AUDIT, operationKey) && "A".equals(billstatus)) {
                                msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能审核。", "MultiDeclareUtils_12", "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                            } else if (StringUtils.equals(UNSUBMIT, operationKey) && !"B".equals(billstatus)) {
                                msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能撤销。", "MultiDeclareUtils_13", "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                            }
                            // Written for every rejected tsc row, whichever message was chosen.
                            Map<String, Object> errorInfoMap = new HashMap<>(2);
                            errorInfoMap.put("errorMsg",msg);
                            dataMap.put(obj.getString("id"), errorInfoMap);
                        } else {
                            // Other rejected entities follow the same chain without the
                            // declarestatus check. The generatebusinessdoc test for
                            // tpo_declare_main_tsd comes last, so a datatype "3" bill reports the
                            // datatype message instead.
                            String nsrmc = obj.getDynamicObject("org").getString("name");
                            Date skssqq = obj.getDate("skssqq");
                            String msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交审批，请勿重复操作。", "MultiDeclareUtils_8", "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                            if (StringUtils.equals(UNAUDIT, operationKey) && ("B".equals(billstatus) || "A".equals(billstatus)) ) {
                                msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期请先提交审核。", "MultiDeclareUtils_10", "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                            } else if (StringUtils.equals(UNAUDIT, operationKey) && "3".equals(datatype)) {
                                msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期：税局下载的申报表不允许反审核。", "MultiDeclareUtils_11", "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                            } else if (StringUtils.equals(AUDIT, operationKey) && "A".equals(billstatus)) {
                                msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能审核。", "MultiDeclareUtils_12", "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                            } else if (StringUtils.equals(UNSUBMIT, operationKey) && !"B".equals(billstatus)) {
                                msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能撤销。", "MultiDeclareUtils_13", "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                            } else if (billEntity.equals("tpo_declare_main_tsd") && "C".equals(billstatus) && StringUtils.equals(UNAUDIT, operationKey) && Boolean.TRUE.equals(obj.getBoolean("generatebusinessdoc"))) {
                                msg=String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据已生成计提单不能反审核。", "MultiDeclareUtils_14", "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                            }
                            Map<String, Object> errorInfoMap = new HashMap<>(2);
                            errorInfoMap.put("errorMsg", msg);
                            dataMap.put(obj.getString("id"), errorInfoMap);
                        }
					}

                    // 风控校验
                    TaxResult<Map<String, String>> riskControlResult = RiskControlUtils.checkRiskControlResultForValidator(Arrays.stream(loadResult).collect(Collectors.toList()), operationKey, entityName);
                    if (!riskControlResult.isSuccess()) {
                        Map<String, String> errorMap = riskControlResult.getData();
                        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                            Map<String, Object> errorInfoMap = new HashMap<>(2);
                            errorInfoMap.put("errorMsg", entry.getValue());
                            errorInfoMap.put("errorLevel", ErrorLevel.FatalError);
                            dataMap.put(entry.getKey(), errorInfoMap);
                        }
                    }
				}
				// The original rows are matched to dataMap by their id string. Rows without an
				// entry pass. FatalError entries, which come only from risk control, become fatal
				// errors, and all others become ordinary errors.
				for (ExtendedDataEntity dataEntity : dataEntities) {
                    String id = dataEntity.getDataEntity().getString("id");
                    if(dataMap.containsKey(id )){
                        if (ErrorLevel.FatalError.equals(dataMap.get(id).get("errorLevel"))) {
                            this.addFatalErrorMessage(dataEntity, dataMap.get(id).get("errorMsg").toString());
                        } else {
                            this.addErrorMessage(dataEntity, dataMap.get(id).get("errorMsg").toString());
                        }
                    }
                }
			}
		});
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // Runs after the operation transaction has committed. Only the four status operations call
        // MultiDeclareUtils.submit, but the MQ loop at the end runs for every key.
        String appId = this.billEntityType.getAppId();
        String operateKey = args.getOperationKey();
        if(SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey) || AUDIT.equals(operateKey)
                || UNAUDIT.equals(operateKey)){
            DynamicObject[] dataEntities = args.getDataEntities();
            // The primary keys of the entities that reached this stage are what
            // MultiDeclareUtils.submit acts on.
            List<Object> keyList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            MainEntityType billEntityType = this.billEntityType;
            String billEntity = billEntityType.getName();
            String tableName = billEntityType.getAlias();
            // Same alias rule as in the validator: the bill entity name is the alias without its
            // first two characters.
            billEntity = tableName.substring(2);
			// For the itp and rdesd apps, submit returns an OperationResult. A null or successful
			// result leaves this operation's result untouched.
			if("itp".equals(appId) || "rdesd".equals(appId)){
                OperationResult result = MultiDeclareUtils.submit(keyList, operateKey, billEntity, this.billEntityType.getName());
                if (!ObjectUtils.isEmpty(result) && !result.isSuccess()) {
                    List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
                    List<OperateErrorInfo> errorInfoList = new ArrayList<>(12);
                    if(!ObjectUtils.isEmpty(validateErrors)){
                        // Errors from all validate results are flattened into one list, skipping
                        // validate results that carry no error info.
                        for(ValidateResult validateResult : validateErrors){
                            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                            if(!ObjectUtils.isEmpty(allErrorInfo)){
                                for(OperateErrorInfo info : allErrorInfo){
                                    errorInfoList.add(info);
                                }
                            }
                        }
                    }
                    if(!ObjectUtils.isEmpty(errorInfoList)){
                        // Each flattened error is copied onto this operation's result through
                        // buildErrMessage, which marks the operation failed and turns off the
                        // default message display.
                        for(OperateErrorInfo operateErrorInfo : errorInfoList){
                            operationResult.setSuccess(false);
                            operationResult.addErrorInfo(this.buildErrMessage(operateErrorInfo));
                            operationResult.setShowMessage(false);
                        }
                    }
                }
            }else{
                // For other apps, this submit overload fills errorIds with the failing keys, and
                // those keys become the validate result's error primary keys.
                List<Long> errorIds = new ArrayList<>(2);
                ValidDataResultVo submit = MultiDeclareUtils.submit(keyList, operateKey, billEntity, errorIds, true, billEntityType.getName());
                this.operationResult.getValidateResult().setErrorPkIds(new HashSet<>(errorIds));
                this.operationResult.setSuccessPkIds(new ArrayList<>());
                // On success, the error ids are removed from the success primary keys when both
                // lists are non-empty.
                if(submit.getSuccess()){
                    this.operationResult.setSuccess(true);
                    if(!ObjectUtils.isEmpty(this.operationResult.getSuccessPkIds()) && !ObjectUtils.isEmpty(errorIds)){
                        this.operationResult.getSuccessPkIds().removeAll(errorIds);
                    }
                } else {
                    // A failure without data carries only the message of the returned value
                    // object.
                    if(submit.getData()==null){
                        this.operationResult.setSuccess(false);
                        this.operationResult.setMessage(submit.getMessage());
                        this.operationResult.setShowMessage(false);
                    }else {
                        // The data is cast to OperationResult. If it holds more than one error,
                        // the second one's message is shown; if it holds exactly one, that one's
                        // message; otherwise the result's own message. For example, errors [a, b,
                        // c] produce b's message.
                        OperationResult result = (OperationResult )submit.getData();
                        List<IOperateInfo> errorInfo = result.getAllErrorOrValidateInfo();
                        if(errorInfo.size()>1){
                            operationResult.setMessage(errorInfo.get(1).getMessage());;
                        } else if(errorInfo.size()>0){
                            operationResult.setMessage(errorInfo.get(0).getMessage());;
                        }else {
                            operationResult.setMessage(result.getMessage());
                        }
                        this.operationResult.setShowMessage(false);
                        this.operationResult.setSuccess(false);
                    }
                }
            }
        }
        // An accrual MQ message is sent for every data entity, whatever the operation key and
        // whether or not submit failed above.
        DynamicObject[] dataEntities = args.getDataEntities();
        for(DynamicObject dataEntity : dataEntities){
            AccrualMQSender.sendMQ(dataEntity);
        }
	}
    /**
     * @description 自定义错误消息
     * @param operateErrorInfo 错误信息
     * @return kd.bos.entity.validate.ValidationErrorInfo
     */
    private ValidationErrorInfo buildErrMessage(OperateErrorInfo operateErrorInfo){
        // Only the primary key and message come from the source error. Data and row index are 0,
        // the code is "500", the level is Error, and the other text fields are empty strings.
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo info = new ValidationErrorInfo("", operateErrorInfo.getPkValue(), dataIndex, rowIndex,"500", "", operateErrorInfo.getMessage(), errorLevel);
        return info;
    }
}
