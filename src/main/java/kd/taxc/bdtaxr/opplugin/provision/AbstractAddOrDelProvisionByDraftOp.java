/*
 * Lets users delete, or generate, provision rows (the itp_proviston_taxes entity) in bulk for a
 * batch of drafts, keeping each draft's generatebusinessdoc flag in step. For "deletejtd", a
 * validator first blocks drafts that have no provision rows or have any row whose billstatus is
 * not "A". The transaction step then clears the flag, saves the drafts and deletes the rows of the
 * saved drafts. For "newjtd", the subclass's generateProvisionBill builds the bills and only
 * drafts that succeeded get the flag set. In both branches, drafts that fail get a fatal error and
 * are dropped from the operation's entities, so later steps see only the successes.
 */
package kd.taxc.bdtaxr.opplugin.provision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 根据草稿批量生成或删除 提单 的操作插件
 */
public abstract class AbstractAddOrDelProvisionByDraftOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator acts only on the "deletejtd" operation; other operation keys pass without
        // errors.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                // 批量删除提单
                if (StringUtils.equalsIgnoreCase(operateKey, "deletejtd")) {
                    List<Object> idList = Arrays.stream(dataEntities).map(o -> o.getBillPkId()).collect(Collectors.toList());
                    // Draft ids are reloaded from the TSD001 declare main table, so only ids found
                    // there are checked; if none are found, nothing is flagged.
                    DynamicObject[] objects = BusinessDataServiceHelper.load(MultiTableEnum.TSD001.getDeclareMainTable(), "id,billno", new QFilter[]{new QFilter("id", "in", idList)});

                    if (ObjectUtils.isEmpty(objects)) {
                        return;
                    }

                    Map<String, String> showErrorMap = new HashMap<>(12);
                    Set<String> notStatusA = new HashSet<>();
                    Set<String> statusA = new HashSet<>();

                    // Provision rows are linked to drafts by their entitynumber, which holds the
                    // draft's billno.
                    List<String> entityNumberList = Arrays.asList(objects).stream().map(o -> o.getString("billno")).collect(Collectors.toList());
                    QFilter billNoQ = new QFilter("entitynumber", "in", entityNumberList);
                    DynamicObjectCollection jtdCollection = QueryServiceHelper.query("itp_proviston_taxes", "billno,billstatus,entitynumber", new QFilter[]{billNoQ});

                    // Rows are grouped by draft bill number: drafts with any row in status "A" go
                    // into statusA, and drafts with any other status go into notStatusA with an
                    // error text.
                    for (DynamicObject jtdRow : jtdCollection) {
                        String entityNumber = jtdRow.getString("entitynumber");
                        if (StringUtil.equalsIgnoreCase(jtdRow.getString("billstatus"), "A")) {
                            statusA.add(entityNumber);
                        } else {
                            notStatusA.add(entityNumber);
                            showErrorMap.put(entityNumber, ResManager.loadKDString("只有暂存的全部计提单可以删除。", "AbstractAddOrDelProvisionByDraftOp_0", "taxc-bdtaxr"));
                        }
                    }
                    // A draft with mixed rows is treated as non-deletable, e.g. rows for D1 in
                    // statuses A and B put D1 in both sets, and this removal leaves it only in
                    // notStatusA.
                    statusA.removeIf(s -> notStatusA.contains(s));

                    // Bill numbers in neither set have no provision rows at all.
                    List<String> noPassDraftList = entityNumberList.stream().filter(o -> !statusA.contains(o)).filter(o -> !notStatusA.contains(o)).collect(Collectors.toList());

                    noPassDraftList.stream().forEach(number -> {
                        showErrorMap.put(number,
                                String.format(ResManager.loadKDString("当前数据未生成计提单。",
                                        "AbstractAddOrDelProvisionByDraftOp_1", "taxc-bdtaxr")));
                    });

                    // Only drafts found in one of the two failing groups get a fatal error; the
                    // rest go on to beginOperationTransaction.
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        if (noPassDraftList.contains(dataEntity.getBillNo())) {
                            addFatalErrorMessage(dataEntity, showErrorMap.get(dataEntity.getBillNo()));
                        } else if (notStatusA.contains(dataEntity.getBillNo())) {
                            addFatalErrorMessage(dataEntity, showErrorMap.get(dataEntity.getBillNo()));
                        }
                    }
                }
            }
        });

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();

        if (StringUtils.equalsIgnoreCase(operationKey, "deletejtd")) {
            // 批量删除提单
            DynamicObject[] dataEntities = args.getDataEntities();

            // Drafts are reloaded as the entity type named by getEntitytype() so the flag change
            // is saved on the full stored object.
            List<Object> idList = Arrays.stream(dataEntities).map(o -> o.getPkValue()).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType(getEntitytype()));

            // 修改生成单据标识
            updateBillPointFieldAfterDeleteProvision(dynamicObjects);

            // Only the objects returned by the save count as successes; later steps use their id,
            // billno and template type name.
            Object[] successResult = SaveServiceHelper.save(dynamicObjects);

            List<String> successDraftBillNoList = new ArrayList<>();
            Set<String> sourceDraftTypeList = new HashSet<>();
            List<DynamicObject> successObjs = new ArrayList<>();
            List<Long> successIdList = new ArrayList<>();
            Arrays.stream(successResult).forEach(o -> {
                successIdList.add(Long.valueOf(((DynamicObject) o).getLong("id")));
                successDraftBillNoList.add(((DynamicObject) o).getString("billno"));
                sourceDraftTypeList.add(((DynamicObject) o).getString("templatetype.name"));
            });

            // Provision rows are deleted only for drafts whose save succeeded, with the filter
            // built by createDeleteProvisionQFilter.
            DeleteServiceHelper.delete("itp_proviston_taxes", new QFilter[]{createDeleteProvisionQFilter(successDraftBillNoList, sourceDraftTypeList)});

            // 截取出 删除 成功的提单
            for (DynamicObject entity : dataEntities) {
                // getLong gives a primitive that is boxed to Long, which matches the Long values
                // collected in successIdList.
                if (successIdList.contains(entity.getLong("id"))) {
                    successObjs.add(entity);
                } else {
                    // 删除 失败的 提单
                    String msg = String.format(ResManager.loadKDString("%s：删除计提单失败。",
                            "AbstractAddOrDelProvisionByDraftOp_2", "taxc-bdtaxr"), entity.getString("billno"));

                    ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "delete_Proviston_fail",
                            ResManager.loadKDString("删除计提单", "AbstractAddOrDelProvisionByDraftOp_3", "taxc-bdtaxr"),
                            msg, ErrorLevel.FatalError);

                    this.operationResult.addErrorInfo(info);
                }
            }

            // Replacing the entities means drafts that failed here are left out of the rest of the
            // operation.
            args.setDataEntities(successObjs.toArray(new DynamicObject[0]));

        } else if (StringUtils.equalsIgnoreCase(operationKey, "newjtd")) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Long> draftIds = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());

            // The result map is keyed TRUE for draft ids that succeeded and FALSE for ids that
            // failed, each mapped to a message.
            Map<Boolean, Map<Long, String>> resultMap = generateProvisionBill(draftIds);

            // 生成成功的草稿
            Set<Long> successDraftIdList = new HashSet<>();

            // Only the TRUE entry fills the success set; without one, the set stays empty and no
            // draft is loaded or saved.
            for (Map.Entry<Boolean, Map<Long, String>> entry : resultMap.entrySet()) {
                successDraftIdList = entry.getKey() ? entry.getValue().entrySet().stream().map(o -> o.getKey()).collect(Collectors.toSet()) : successDraftIdList;
            }

            List<DynamicObject> successDraftObjectList = new ArrayList<>();
            List<Long> saveSuccDraftId = new ArrayList<>();
            if (ObjectUtils.isNotEmpty(successDraftIdList)) {
                // Here the drafts are loaded as this operation's bill entity type rather than as
                // getEntitytype().
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(successDraftIdList.toArray(), MetadataServiceHelper.getDataEntityType(billEntityType.getName()));
                updateSuccessBillPointField(dynamicObjects);
                Object[] successResult = SaveServiceHelper.save(dynamicObjects);

                if (successResult.length > 0) {
                    Arrays.stream(successResult).forEach(o -> saveSuccDraftId.add(Long.valueOf(((DynamicObject) o).getLong("id"))));
                }

            }

            // 前端显示 草稿生成 计提单 结果
            for (DynamicObject rowObject : dataEntities) {
                Long draftId = rowObject.getLong("id");
                // A draft counts as done only if its provision bill was generated and its flag was
                // then saved; failing either step gives an error.
                if (saveSuccDraftId.contains(rowObject.getLong("id"))) {
                    successDraftObjectList.add(rowObject);
                } else {
                    String title = ResManager.loadKDString("生成计提单", "AbstractAddOrDelProvisionByDraftOp_4", "taxc-bdtaxr");
                    String msg = String.format(ResManager.loadKDString("%s：生成计提单失败。",
                            "AbstractAddOrDelProvisionByDraftOp_5", "taxc-bdtaxr"), rowObject.getString("billno"));

                    // The message from generateProvisionBill for this draft is shown when it has
                    // one; otherwise the generic "generate failed" text with the bill number is
                    // used.
                    Map<Long, String> failMap = resultMap.get(Boolean.FALSE);

                    if (ObjectUtils.isNotEmpty(failMap.get(draftId))) {
                        ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "generate_Proviston_fail", title, failMap.get(draftId), ErrorLevel.FatalError);
                        this.operationResult.addErrorInfo(info);
                    } else {
                        ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "generate_Proviston_fail", title, msg, ErrorLevel.FatalError);
                        this.operationResult.addErrorInfo(info);
                    }
                }
            }
            args.setDataEntities(successDraftObjectList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Can be overridden; by default it matches rows on all three conditions, e.g. bill numbers
     * [D1, D2] and type names {T} delete rows with entitynumber D1 or D2, sourcedrafttype T and
     * entitytype equal to getEntitytype().
     */
    protected QFilter createDeleteProvisionQFilter(List<String> successDraftBillNoList, Set<String> sourceDraftTypeList) {
        QFilter billNoQ = new QFilter("entitynumber", "in", successDraftBillNoList);
        QFilter sourceDraftTypeQ = new QFilter("sourcedrafttype", "in", sourceDraftTypeList);
        QFilter entitytypeQ = new QFilter("entitytype", "=", getEntitytype());

        return billNoQ.and(sourceDraftTypeQ).and(entitytypeQ);
    }

    /**
     * The flag is changed only in memory; the caller saves the drafts.
     */
    protected void updateBillPointFieldAfterDeleteProvision(DynamicObject[] dynamicObjects) {
        Arrays.stream(dynamicObjects).forEach(row -> {
            row.set("generatebusinessdoc", Boolean.FALSE);
        });
    }

    protected void updateSuccessBillPointField(DynamicObject[] dynamicObjects) {
        Arrays.stream(dynamicObjects).forEach(row -> {
            row.set("generatebusinessdoc", Boolean.TRUE);
        });
    }

    /**
     * The value is used both as the entity type to load drafts for deletion and as the entitytype
     * value that provision rows must match.
     */
    protected abstract String getEntitytype();

    /**
     * Must return a map whose TRUE entry holds the ids that succeeded and whose FALSE entry holds
     * failed ids with messages.
     */
    protected abstract Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> draftIds);
}
