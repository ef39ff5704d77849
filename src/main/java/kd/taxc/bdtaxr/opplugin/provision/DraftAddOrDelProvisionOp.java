/*
 * Generates or removes provision bills for tax draft records, acting as an operation plug-in
 * inside the operation transaction. beginOperationTransaction dispatches on the operation key:
 * "newjtd" goes to createJtd when the first record's template type is in TCVAT_SJJT_TYPES and to
 * newJtd otherwise, and "deletejtd" goes to deleteJtd. Each path checks the selected records,
 * calls a service, saves the draft's link fields, and reports failures on operationResult. It then
 * replaces the args' data entities with only the records that succeeded, so later stages of the
 * operation never see the rejected ones.
 */
package kd.taxc.bdtaxr.opplugin.provision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.helper.ProvisionOpHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 底稿生成、删除计提单
 */
public class DraftAddOrDelProvisionOp extends AbstractOperationServicePlugIn {

    /**
     * 计提底稿查询
     */
    private static final String TCVAT_SJJT_DRAFT_QUERY = "tcvat_sjjt_draft_query";

    /**
     * 计提事项标识
     */
    private static final String ITP_PROVISTON_ITEM = "itp_proviston_item";
    /**
     * 计提底稿列表
     */
    private static final String TCCIT_SJJT_LIST = "tccit_sjjt_list";

    /**
     * Loads templatetype with the operation's records, because the dispatch reads it from the
     * first selected record before anything else is loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("templatetype");
    }

    /**
     * Only the first record's template type chooses the route, so one batch always follows a
     * single path even if its records differ in type.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        String operationKey = args.getOperationKey();
        if (StringUtils.equalsIgnoreCase(operationKey, "newjtd")) {
            if (TemplateTypeConstant.TCVAT_SJJT_TYPES.contains(dataEntities[0].getString("templatetype"))) {
                createJtd(args, dataEntities);
            } else {
                newJtd(args, dataEntities);
            }
        } else if (StringUtils.equalsIgnoreCase(operationKey, "deletejtd")) {
            deleteJtd(args, dataEntities);
        }
    }


    /**
     * Single-record path. It reloads the draft from TCCIT_SJJT_LIST, rejects it if it is already
     * linked, unaudited, or the provision item is not enabled, and sends the accepted drafts'
     * parameters to the remote TaxprovisionService. On success it stores the returned bill number
     * on each draft.
     */
    private void newJtd(BeginOperationTransactionArgs args, DynamicObject[] dataEntities) {
        // The merge keeps the first entry for a repeated key, so the size counts distinct primary
        // keys; the same record listed twice still counts as one.
        Map<Object, DynamicObject> objectMap = Arrays.stream(dataEntities).collect(Collectors.toMap(k -> k.getPkValue(), v -> v, (m, n) -> m));
        String title = ResManager.loadKDString("生成计提单", "DraftAddOrDelProvisionOp_0", "taxc-bdtaxr", new Object[0]);
        List<DynamicObject> successDraftObjectList = new ArrayList<>();
        if (objectMap.size()>1){
            String msg = ResManager.loadKDString("只能选择一条数据生成计提单。", "DraftAddOrDelProvisionOp_1", "taxc-bdtaxr", new Object[0]);
            ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "generate_Proviston_fail", title, msg, ErrorLevel.FatalError);
            operationResult.addErrorInfo(info);
            // An empty entity array together with the cancel flag stops the rest of the operation
            // from processing anything.
            args.setDataEntities(successDraftObjectList.toArray(new DynamicObject[0]));
            args.setCancelFormService(true);
            return;
        }
        // billnoMap matches service responses back to drafts by bill number, pkValueMap holds the
        // rows to keep on success, and pkValueIndex holds each row's position for error reporting.
        Map<String, DynamicObject> billnoMap = new HashMap<>(dataEntities.length);
        Map<Object, DynamicObject> pkValueMap = new HashMap<>(dataEntities.length);
        Map<Object, Integer> pkValueIndex = new HashMap<>(dataEntities.length);
        ArrayList<Object> arrayList = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject rowObject = dataEntities[i];
            Object pkValue = rowObject.getPkValue();
            // The full stored record is loaded rather than the operation's row, because
            // businessdocno, billstatus, entryentity, org and the period fields are read from it.
            // This loaded object is also the one saved later.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, TCCIT_SJJT_LIST);
            String jtnumber = dynamicObject.getString("businessdocno");
            // A non-empty businessdocno marks a draft already linked to a bill; deleteJtd writes
            // "" back, which makes the draft eligible here again.
            if (jtnumber.length() > 0) {
                String msg = ResManager.loadKDString("该底稿已生成计提单。", "DraftAddOrDelProvisionOp_2", "taxc-bdtaxr", new Object[0]);
                ValidationErrorInfo info = new ValidationErrorInfo("", pkValue, i, i, "generate_Proviston_fail", title, msg, ErrorLevel.FatalError);
                operationResult.addErrorInfo(info);
            } else {
                Object billstatus = dynamicObject.get("billstatus");
                // Any status other than "C" is rejected with the message that only audited drafts
                // may generate a bill.
                if (!"C".equals(billstatus)) {
                    String msg = ResManager.loadKDString("仅允许已审核的底稿生成计提单。", "DraftAddOrDelProvisionOp_3", "taxc-bdtaxr", new Object[0]);
                    ValidationErrorInfo info = new ValidationErrorInfo("", pkValue, i, i, "generate_Proviston_fail", title, msg, ErrorLevel.FatalError);
                    operationResult.addErrorInfo(info);
                } else {
                    DynamicObject item = QueryServiceHelper.queryOne(ITP_PROVISTON_ITEM, "id", new QFilter[]{new QFilter("number", "=", "JTSX-0001"), new QFilter("enable", "=", Boolean.TRUE)});
                    if (item == null) {
                        String msg = ResManager.loadKDString("计提事项未启用。", "DraftAddOrDelProvisionOp_4", "taxc-bdtaxr", new Object[0]);
                        ValidationErrorInfo info = new ValidationErrorInfo("", pkValue, i, i, "generate_Proviston_fail", title, msg, ErrorLevel.FatalError);
                        operationResult.addErrorInfo(info);
                    }else{
                        // Only drafts that pass every check are put into the request list and the
                        // three lookup maps, so failed rows never reach the service or the save.
                        arrayList.add(createParams(dynamicObject, item));
                        String billnoCache = (String) dynamicObject.get("billno");
                        billnoMap.put(billnoCache,dynamicObject);
                        pkValueMap.put(pkValue,rowObject);
                        pkValueIndex.put(pkValue,i);
                    }
                }
            }
        }
        // The parameter maps are serialized to one JSON string and passed as a single argument;
        // the reply is a JSON string parsed into BaseResult.
        String responseList = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(arrayList)});
        BaseResult data = (BaseResult) SerializationUtils.fromJsonString(responseList, BaseResult.class);
        if (data.getCode().equals(BaseResult.OK)) {
            // The data is a list of maps from bill number to generated bill number. Merging them
            // into one map means a bill number repeated later in the list overrides an earlier
            // one.
            List<Map<String, String>> responses = (List<Map<String, String>>) data.getData();
            HashMap<String, String> responseMap = new HashMap<>();
            responses.forEach(response->responseMap.putAll(response));
            for (Map.Entry<String, String> entry : responseMap.entrySet()) {
                String billno = entry.getKey();
                String businessdocno = entry.getValue();
                // The keys are expected to be bill numbers sent as entitynumber in createParams,
                // which is how each reply finds its draft.
                DynamicObject dynamicObject = billnoMap.get(billno);
                dynamicObject.set("generatebusinessdoc", true);
                dynamicObject.set("businessdocno",businessdocno);
            }
            // Every accepted draft is saved and kept, including one whose bill number is missing
            // from the reply; such a draft keeps its empty businessdocno.
            SaveServiceHelper.save(billnoMap.values().toArray(new DynamicObject[billnoMap.size()]));
            successDraftObjectList.addAll(pkValueMap.values());
        }else{
            // When the service does not return OK, each accepted record gets the service's message
            // at its own row index, and none of them are kept.
            pkValueIndex.forEach((k,v)->{
                ValidationErrorInfo info = new ValidationErrorInfo("", k, v, v, "generate_Proviston_fail", title, data.getMessage(), ErrorLevel.FatalError);
                operationResult.addErrorInfo(info);
            });
        }
        args.setDataEntities(successDraftObjectList.toArray(new DynamicObject[0]));
    }

    /**
     * Loads the selected drafts through the query entity and clears their link flag and bill
     * number. Only drafts whose save succeeds then have their provision tax rows removed and are
     * kept in the operation.
     */
    private void deleteJtd(BeginOperationTransactionArgs args, DynamicObject[] dataEntities) {
        // The cast requires every primary key to be a Long.
        List<Long> idList = Arrays.stream(dataEntities)
                .map(o -> (Long)o.getPkValue())
                .collect(Collectors.toList());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(),
                MetadataServiceHelper.getDataEntityType(TCVAT_SJJT_DRAFT_QUERY));
        Arrays.stream(dynamicObjects).forEach(row -> {
            row.set("generatebusinessdoc",Boolean.FALSE);
            row.set("businessdocno","");
        });
        // The objects returned by save are the only ones treated as successful from here on.
        Object[] successResult = SaveServiceHelper.save(dynamicObjects);

        List<String> successDraftBillNoList = new ArrayList<>();
        Set<String> sourceDraftTypeList = new HashSet<>();
        List<DynamicObject> successObjs = new ArrayList<>();
        List<Long> successIdList = new ArrayList<>();
        Arrays.stream(successResult).forEach(o -> {
            successIdList.add(((DynamicObject)o).getLong("id"));
            successDraftBillNoList.add(((DynamicObject)o).getString("billno"));
            // Source draft types come from each saved draft's templatetype via ProvisionOpHelper
            // and are gathered in a set, so repeated types are sent once.
            sourceDraftTypeList.add(ProvisionOpHelper.getTemplateType(((DynamicObject)o).getString("templatetype")));
        });

        QFilter billNoQ = new QFilter("entitynumber", "in", successDraftBillNoList);
        QFilter sourceDraftTypeQ = new QFilter("sourcedrafttype", "in", sourceDraftTypeList);
        QFilter entitytypeQ = new QFilter("entitytype", "=", "tpo_declare_main_tsd");
        // Rows of itp_proviston_taxes are matched by the saved drafts' bill numbers. The type
        // condition combines source draft type with the declaration entity type, and alternatively
        // accepts the list entity type.
        DeleteServiceHelper.delete("itp_proviston_taxes", new QFilter[]{billNoQ, sourceDraftTypeQ.and(entitytypeQ).or(new QFilter("entitytype", "=", TCCIT_SJJT_LIST))});
        for (DynamicObject entity : dataEntities) {
            if (successIdList.contains(entity.getLong("id"))) {
                successObjs.add(entity);
            } else {
                // Records whose save failed get an error naming their bill number; row index 0 and
                // an empty key are used instead of the record's position.
                String msg = String.format(ResManager.loadKDString("%s：删除计提单失败", "DraftAddOrDelProvisionOp_5", "taxc-bdtaxr", new Object[0]), entity.getString("billno"));
                ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "delete_Proviston_fail", ResManager.loadKDString("删除计提单", "DraftAddOrDelProvisionOp_6", "taxc-bdtaxr", new Object[0]), msg, ErrorLevel.FatalError);
                operationResult.addErrorInfo(info);
            }
        }
        args.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Multi-record path for TCVAT template types. It reads the link flag and status of all
     * selected drafts in one query and sends the eligible ids to ProvisionOpHelper in one request.
     * A draft succeeds only if the helper reports it generated and saving its flag then succeeds.
     */
    private void createJtd(BeginOperationTransactionArgs args, DynamicObject[] dataEntities) {
        Set<Long> ids = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
        String title = ResManager.loadKDString("生成计提单", "DraftAddOrDelProvisionOp_0", "taxc-bdtaxr", new Object[0]);
        DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_SJJT_DRAFT_QUERY, "generatebusinessdoc,id,billstatus", new QFilter("id", "in", ids).toArray());
        // No merge function is given, since the query filters by id and each id appears once.
        Map<Object, DynamicObject> objectMap = query.stream().collect(Collectors.toMap(k -> k.get("id"), v -> v));
        List<Long> idList = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject rowObject = dataEntities[i];
            Object pkValue = rowObject.getPkValue();
            DynamicObject dynamicObject = objectMap.get(pkValue);
            String billno = rowObject.getString("billno");
            boolean generatebusinessdoc = dynamicObject.getBoolean("generatebusinessdoc");
            if (generatebusinessdoc) {
                String msg = String.format(ResManager.loadKDString("%s：该底稿已生成计提单。", "DraftAddOrDelProvisionOp_7", "taxc-bdtaxr", new Object[0]), billno);
                // Unlike the single-record path, these check failures use ErrorLevel.Error, and
                // the billno key ties each message to the field.
                ValidationErrorInfo info = new ValidationErrorInfo("billno", pkValue, i, i, "generate_Proviston_fail", title, msg, ErrorLevel.Error);
                operationResult.addErrorInfo(info);
            } else {
                Object billstatus = dynamicObject.get("billstatus");
                if (!"C".equals(billstatus)) {
                    String msg = String.format(ResManager.loadKDString("%s：仅允许已审核的底稿生成计提单。", "DraftAddOrDelProvisionOp_8", "taxc-bdtaxr", new Object[0]), billno);
                    ValidationErrorInfo info = new ValidationErrorInfo("billno", pkValue, i, i, "generate_Proviston_fail", title, msg, ErrorLevel.Error);
                    operationResult.addErrorInfo(info);
                } else {
                    idList.add((Long) pkValue);
                }
            }
        }
        List<DynamicObject> successDraftObjectList = new ArrayList<>();
        // When no draft passed the checks, no request is made and the operation continues with an
        // empty entity array.
        if (idList.size()>0){
            Map<Boolean, Map<Long, String>> resultMap = ProvisionOpHelper.requestZzsGenerateProvisionBillService(idList);
            Set<Long> successDraftIdList = new HashSet<>();
            // The result is keyed by TRUE and FALSE, and only the TRUE entry replaces the set, so
            // the loop's order does not matter. Example: {true:{1:a,3:b}, false:{2:"msg"}} gives
            // the set {1,3}.
            for (Map.Entry<Boolean, Map<Long, String>> entry : resultMap.entrySet()) {
                successDraftIdList = entry.getKey() ?
                        entry.getValue().entrySet().stream().map(o->o.getKey()).collect(Collectors.toSet())
                        : successDraftIdList;
            }
            List<Long> saveSuccDraftId = new ArrayList<>();
            if (ObjectUtils.isNotEmpty(successDraftIdList)){
                // The operation's own entity type is used to load the full drafts, so the flag is
                // written on the bill being operated on.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(successDraftIdList.toArray(),
                        MetadataServiceHelper.getDataEntityType(billEntityType.getName()));
                Arrays.stream(dynamicObjects).forEach(row -> row.set("generatebusinessdoc",Boolean.TRUE));
                Object[] successResult = SaveServiceHelper.save(dynamicObjects);
                Arrays.stream(successResult).forEach(o -> saveSuccDraftId.add(((DynamicObject)o).getLong("id")));
            }
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject rowObject = dataEntities[i];
                Long draftId = rowObject.getLong("id");
                // Only drafts that were sent are judged here; drafts rejected by the checks
                // already have their errors.
                if (idList.contains(draftId)){
                    if (saveSuccDraftId.contains(rowObject.getLong("id"))){
                        successDraftObjectList.add(rowObject);
                    }else{
                        String msg = String.format(ResManager.loadKDString("%s：生成计提单失败", "DraftAddOrDelProvisionOp_10", "taxc-bdtaxr", new Object[0]), rowObject.getString("billno"));
                        Map<Long, String> failMap = resultMap.get(Boolean.FALSE);
                        // The helper's own failure message for the draft is preferred. The generic
                        // "generation failed" text is used when that message is absent or empty,
                        // for example for a draft the helper reported as generated but whose save
                        // failed.
                        if (ObjectUtils.isNotEmpty(failMap.get(draftId))){
                            ValidationErrorInfo info = new ValidationErrorInfo("billno", rowObject.getPkValue(), i, i, "generate_Proviston_fail", title, failMap.get(draftId), ErrorLevel.FatalError);
                            operationResult.addErrorInfo(info);
                        }else{
                            ValidationErrorInfo info = new ValidationErrorInfo("billno", rowObject.getPkValue(), i, i, "generate_Proviston_fail", title, msg, ErrorLevel.FatalError);
                            operationResult.addErrorInfo(info);
                        }
                    }
                }
            }
        }
        args.setDataEntities(successDraftObjectList.toArray(new DynamicObject[0]));

    }

    /**
     * Builds one request map for the remote service from a loaded draft. entitytype and
     * entitynumber (the draft's bill number) link the new bill back to the draft, and the reply
     * and deleteJtd's filter both rely on that bill number.
     */
    private Map<String, Object> createParams(DynamicObject dynamicObject, DynamicObject item) {
        Map<String,Object> map = new HashMap<>(16);
        List<DynamicObject> entryentity = (List<DynamicObject>) dynamicObject.get("entryentity");
        // The total is taken only from the first entry row's bqybtse; a draft with no entry rows
        // sends zero.
        if (entryentity.size()>0){
            Object bqybtse = entryentity.get(0).get("bqybtse");
            map.put("total", bqybtse);
        }else{
            map.put("total",new BigDecimal(0));
        }
        DynamicObject org = (DynamicObject) dynamicObject.get("org");
        DynamicObject accountorg = (DynamicObject) dynamicObject.get("accountorg");
        String billno = (String) dynamicObject.get("billno");
        String userId = RequestContext.get().getUserId();
        map.put("taxtype", 3);
        map.put("taxsystem", 1);
        map.put("coins", 1);
        map.put("provistonitem", item.get("id"));
        map.put("taxorg", org.getLong("id"));
        // A draft without an account organization sends 0 instead of failing on a null reference.
        map.put("accountorg", accountorg!=null?accountorg.getLong("id") : 0L);
        // The period runs from skssqq to skssqz, and the end date skssqz also serves as the entry
        // date.
        map.put("startdate", dynamicObject.get("skssqq"));
        map.put("enddate", dynamicObject.get("skssqz"));
        map.put("entitytype", TCCIT_SJJT_LIST);
        map.put("entitynumber", billno);
        // Both creator and modifier are the user running the operation.
        map.put("creator", userId);
        map.put("modifier", userId);
        map.put("entrydate", dynamicObject.get("skssqz"));
        return map;
    }
}
