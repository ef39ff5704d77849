/*
 * Drives the list of initialization scheme bills. It sorts rows newest first, preselects "A" and
 * "B" in the billstatus filter, and opens the guide in a new tab when a row's hyperlink is
 * clicked. Package submit, withdraw and audit are cancelled with an error unless the root
 * organization's "bdaudittype" parameter is "2". Submit then reloads the selected bills and
 * requires every completion flag to be set. It also requires every sub-bill (tax main, org
 * mapping, parameter application) of each bill's org to be in status "A". Only then are the
 * sub-bills submitted in that order, and a failing step withdraws the earlier submissions and
 * cancels the operation.
 */
package kd.taxc.bdtaxr.formplugin.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.param.SystemParamDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.view.ViewDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcparamapply.TaxcParamApplyDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.formplugin.init.helper.BaseInitConfigSubmitHelper;

/**
 * 初始化方案：列表插件
 */
public class AbstractBaseInitConfigListPlugin extends AbstractListPlugin {

    /**
     * Rebuilt on every beforeDoOperation call and used only by doSubmitSubBill.
     */
    private BaseInitConfigSubmitHelper baseInitConfigSubmitHelper;

    @Override
    public void setFilter(SetFilterEvent e) {
        // 设置默认排序 创建时间倒序
        e.setOrderBy("createtime desc");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 初始化默认过滤条件的值
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumnList) {
            if (filterColumn.getFieldName().equals("billstatus")) {
                // Only the first column named "billstatus" gets the defaults; "A" is the value the
                // status check below treats as draft.
                filterColumn.setDefaultValues(new Object[]{"A", "B"});
                break;
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 超链接
        args.setCancel(true);
        // The default hyperlink handling was cancelled just above, so the clicked row is reloaded
        // by its primary key to read org_id.
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        BillList list = (BillList) hyperEvt.getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        String entityId = list.getEntityId();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), entityId);
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("org", obj.getLong("org_id"));
        // Unlike the bill plugin, which passes only the org, the list also passes the row's id
        // along with the org.
        customParams.put("id", currentSelectedRowInfo.getPrimaryKeyValue());
        param.setFormId("tam_base_init_guide");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 打包提交、打包撤销、打包审批
        Object source = args.getSource();
        String operateKey = ((AbstractOperate) source).getOperateKey();
        // The selected rows are loaded for every operation key, including keys not handled here.
        List<Long> selectedOrgIds = getSelectedOrgIds();
        baseInitConfigSubmitHelper = new BaseInitConfigSubmitHelper();
        // Submit runs three gates in order: the audit-mode parameter, canSubmit (completion flags,
        // then draft status), then the sub-bill submission, which can still cancel on its own.
        if ("submit".equals(operateKey)) {// 打包提交
            // 单独审批提示增加打包提交前判断
            if (isBaseInitAuditParamEqualsOne()) {
                String msg = ResManager.loadKDString("参数“基础资料审批方式”值为“单独审批”，不允许在税务工作台打包提交审批，可前往“系统服务云-配置工具-参数配置-系统参数”确认。",
                        "AbstractBaseInitConfigListPlugin_0", "taxc-bdtaxr");
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }
            // 按勾选的组织依次校验子单据提交时，是否都为暂存状态
            if (canSubmit(args)) {
                // canSubmit already cancels args on a failed check; an empty selection returns
                // false without cancelling, so no sub-bills are submitted but the operation goes
                // on.
                doSubmitSubBill(args, selectedOrgIds);
            }
        } else if ("unsubmit".equals(operateKey)) { // 打包撤销
            // 单独审批提示增加打包撤销前判断
            if (isBaseInitAuditParamEqualsOne()) {
                String msg = ResManager.loadKDString("参数“基础资料审批方式”值为“单独审批”，不允许在税务工作台打包撤销，可前往“系统服务云-配置工具-参数配置-系统参数”确认。",
                        "AbstractBaseInitConfigListPlugin_1", "taxc-bdtaxr");
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }
        } else if ("audit".equals(operateKey)) {
            // 单独审批提示增加打包审批前判断
            if (isBaseInitAuditParamEqualsOne()){
                String msg = ResManager.loadKDString("参数“基础资料审批方式”值为“单独审批”，不允许在税务工作台打包审批，可前往“系统服务云-配置工具-参数配置-系统参数”确认。",
                        "AbstractBaseInitConfigListPlugin_2", "taxc-bdtaxr");
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            return;
            }
        }
        // Reached on every path except the three early returns, including after canSubmit or
        // doSubmitSubBill set cancel.
        super.beforeDoOperation(args);
    }

    /**
     * 判断是否满足提交条件
     *
     * @param args
     * @return
     */
    private boolean canSubmit(BeforeDoOperationEventArgs args) {
        // 获取选中数据
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Rows come from the event's selected data and are loaded with the entity type of the
        // list's bill form.
        DynamicObject[] objs = BusinessDataServiceHelper.load(listSelectedData.getPrimaryKeyValues(),
                MetadataServiceHelper.getDataEntityType(((ListView) this.getView()).getBillFormId()));
        if (objs.length == 0) {
            return false;
        }

        // The completion check runs before the status check, and the first failing bill stops
        // both.
        if (!doCheckSubBillFinishStatus(objs)) {
            args.setCancel(true);
            return false;
        }

        if (!doCheckSubBillStatus(objs)) {
            args.setCancel(true);
            return false;
        }

        return true;
    }

    /**
     * 判断子单据是否都为暂存状态
     * 纳税主体-》判断所有主体的状态
     * 组织映射关系-》判断所有组织映射关系的状态
     * 税务参数配置-》判断所有税务参数应用申请单的状态
     *
     * @param objs
     * @return
     */
    private boolean doCheckSubBillStatus(DynamicObject[] objs) {
        // 按勾选的组织依次校验子单据提交时，是否都为暂存状态
        for (DynamicObject obj : objs) {
            // Only TAX_MAIN, ORG_MAPPING and ORG_PARAM are checked here; ORG and ORG_GROUP are
            // covered only by the completion flags.
            for (OrgInitConfigItemEnum itemEnum : OrgInitConfigItemEnum.queryNeedBillStatusItem()) {
                List<DynamicObject> subBills = getSubBills(itemEnum, obj.getLong("org.id"));
                if (CollectionUtils.isEmpty(subBills)) {
                    continue;
                }

                /**
                 * 如有不成功的（即非暂存），则页面上提示错误
                 */
                for (DynamicObject subBill : subBills) {
                    String subBillStatus; // 子单据状态
                    // Org mappings keep their state in "status", while the other two sub-bill
                    // types use "billstatus".
                    if (itemEnum == OrgInitConfigItemEnum.ORG_MAPPING) {
                        subBillStatus = subBill.getString("status");
                    } else {
                        subBillStatus = subBill.getString("billstatus");
                    }

                    // Only "A" passes; any other value, including null, falls through to the
                    // error.
                    if ("A".equals(subBillStatus)) {
                        continue;
                    }

                    String msg = ResManager.loadKDString("税务组织【%1$s】-%2$s【%3$s】非暂存状态，只有暂存的数据才允许提交。",
                            "AbstractBaseInitConfigListPlugin_3", "taxc-bdtaxr");
                    // When no entity info exists for the item's meta, the non-"A" sub-bill
                    // produces no message and the loop continues.
                    EntityInfo entity = MetadataUtil.getEntityById(itemEnum.getMeta());
                    if (entity != null) {
                        String number; // 子单据编号
                        // 纳税主体，编号-》组织编码
                        if (itemEnum == OrgInitConfigItemEnum.TAX_MAIN) {
                            // The third placeholder differs by type: tax main shows the scheme's
                            // org number, parameter config shows the scheme's billno, and org
                            // mapping shows the sub-bill's own number.
                            number = obj.getString("org.number");
                        }
                        // 税务参数配置，编号-》单据编号
                        else if (itemEnum == OrgInitConfigItemEnum.ORG_PARAM) {
                            number = obj.getString("billno");
                        } else {
                            number = subBill.getString("number");
                        }
                        this.getView().showErrorNotification(
                                String.format(msg, obj.getString("org.number"), entity.getEntityName(), number));
                        // The first non-draft sub-bill across all selected bills ends the whole
                        // check with one notification.
                        return false;
                    }
                }

            }
        }
        return true;
    }

    /**
     * Queries a single org per call; an item outside the three branches returns an empty list.
     */
    private List<DynamicObject> getSubBills(OrgInitConfigItemEnum itemEnum, Long org) {
        List<DynamicObject> data = new ArrayList<>();
        if (itemEnum == OrgInitConfigItemEnum.TAX_MAIN) {
            // 纳税主体
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper
                    .queryTaxcMainByOrgIdsWithNoStatus(Collections.singletonList(org), null);

            data = result.getData();
        } else if (itemEnum == OrgInitConfigItemEnum.ORG_MAPPING) {
            // 组织映射关系
            TaxResult<List<DynamicObject>> result = TaxcOrgMappingDataServiceHelper
                    .getOrgMappingByOrgIds(Collections.singletonList(org));

            data = result.getData();
        } else if (itemEnum == OrgInitConfigItemEnum.ORG_PARAM) {
            // 税务参数配置
            TaxResult<List<DynamicObject>> result = TaxcParamApplyDataServiceHelper
                    .getTaxcParamApplyByOrgIds(Collections.singletonList(org));

            data = result.getData();
        }

        return data;
    }

    /**
     * 判断各子任务是否都已完成
     *
     * @param objs
     * @return
     */
    private boolean doCheckSubBillFinishStatus(DynamicObject[] objs) {
        /*
          校验各个子任务状态是否为完成：
          管理组织信息-》管理组织信息是否完成
          纳税信息主体信息-》纳税主体信息是否完成
          组织映射关系-》组织映射关系信息是否完成
          汇总方案配置-》汇总方案是否完成
          税务参数配置-》税务参数是否完成
         */
        for (DynamicObject obj : objs) {
            // 校验每个子任务，如果有不完成项，则返回不完成项
            String msg = doCheckEachSubBillFinishStatus(obj);
            // An empty string from doCheckEachSubBillFinishStatus means every flag is set;
            // otherwise all missing items for that bill are shown together.
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showErrorNotification(msg);
                return false;
            }
        }
        return true;
    }

    /**
     * 汇总未完成子任务的提示信息，全部完成时返回空字符串
     *
     * @param obj
     * @return
     */
    private String doCheckEachSubBillFinishStatus(DynamicObject obj) {
        StringBuilder sb = new StringBuilder();
        // Only the exact string "0" counts as unfinished. For example, isorgcomplete "0" and
        // isorgparamcomplete "0" yield two messages, each ending in CRLF, while the other flags
        // add nothing.
        if ("0".equals(obj.getString("isorgcomplete"))) {
            String msg = ResManager.loadKDString("税务组织【%s】-初始化配置任务【税务组织信息】未完成，请完成后提交单据。",
                    "AbstractBaseInitConfigListPlugin_4", "taxc-bdtaxr");
            sb.append(String.format(msg, obj.getString("org.number")));
            sb.append("\r\n");
        }

        if ("0".equals(obj.getString("istaxmaincomplete"))) {
            String msg = ResManager.loadKDString("税务组织【%s】-初始化配置任务【纳税主体信息】未完成，请完成后提交单据。",
                    "AbstractBaseInitConfigListPlugin_5", "taxc-bdtaxr");
            sb.append(String.format(msg, obj.getString("org.number")));
            sb.append("\r\n");
        }

        if ("0".equals(obj.getString("isorgmappingcomplete"))) {
            String msg = ResManager.loadKDString("税务组织【%s】-初始化配置任务【税务组织映射关系】未完成，请完成后提交单据。",
                    "AbstractBaseInitConfigListPlugin_6", "taxc-bdtaxr");
            sb.append(String.format(msg, obj.getString("org.number")));
            sb.append("\r\n");
        }

        if ("0".equals(obj.getString("isorggroupcomplete"))) {
            String msg = ResManager.loadKDString("税务组织【%s】-初始化配置任务【汇总方案】未完成，请完成后提交单据。",
                    "AbstractBaseInitConfigListPlugin_7", "taxc-bdtaxr");
            sb.append(String.format(msg, obj.getString("org.number")));
            sb.append("\r\n");
        }

        if ("0".equals(obj.getString("isorgparamcomplete"))) {
            String msg = ResManager.loadKDString("税务组织【%s】-初始化配置任务【税务参数配置】未完成，请完成后提交单据。",
                    "AbstractBaseInitConfigListPlugin_8", "taxc-bdtaxr");
            sb.append(String.format(msg, obj.getString("org.number")));
            sb.append("\r\n");
        }

        return sb.toString();
    }

    /**
     * 提交子单据
     *
     * @param args
     * @param selectedOrgIds
     */
    private void doSubmitSubBill(BeforeDoOperationEventArgs args, List<Long> selectedOrgIds) {
        // 提交纳税主体，如果错误，则返回提示
        // 1、提交纳税主体
        List<Long> taxMainIds = baseInitConfigSubmitHelper.queryTaxMainIdsByOrg(selectedOrgIds);
        // Tax main submission is always attempted, even when the org list yields no ids, unlike
        // the other two steps.
        TaxResult<OperationResult> taxMainSubmitResult = baseInitConfigSubmitHelper.submitTaxMain(taxMainIds);
        if (!taxMainSubmitResult.isSuccess()) {
            // A failed tax main submit withdraws the tax main ids themselves before reporting.
            baseInitConfigSubmitHelper.unSubmitTaxMain(taxMainIds);
            EntityInfo entity = MetadataUtil.getEntityById(OrgInitConfigItemEnum.TAX_MAIN.getMeta());
            // 报错请打印实体名称
            String entityName = (entity != null) ? entity.getEntityName() : "";
            this.getView().showErrorNotification(entityName.concat(taxMainSubmitResult.getMessage()));
            args.setCancel(true);
            return;
        }

        // 2、提交组织映射关系
        List<Long> orgMappingIds = baseInitConfigSubmitHelper.queryOrgMappingIdsByOrg(selectedOrgIds);
        // The mapping step is skipped when no mapping ids are found, and taxMainIds stay
        // submitted.
        if (!CollectionUtils.isEmpty(orgMappingIds)) {
            TaxResult<OperationResult> orgMappingSubmitResult = baseInitConfigSubmitHelper
                    .submitOrgMapping(orgMappingIds);
            if (!orgMappingSubmitResult.isSuccess()) {
                // On mapping failure, both tax main and mapping ids are withdrawn, in submission
                // order.
                baseInitConfigSubmitHelper.unSubmitTaxMain(taxMainIds);
                baseInitConfigSubmitHelper.unSubmitOrgMapping(orgMappingIds);
                EntityInfo entity = MetadataUtil.getEntityById(OrgInitConfigItemEnum.ORG_MAPPING.getMeta());
                // 报错请打印实体名称
                String entityName = (entity != null) ? entity.getEntityName() : "";
                this.getView().showErrorNotification(entityName.concat(orgMappingSubmitResult.getMessage()));
                args.setCancel(true);
                return;
            }
        }

        // 3、提交税务参数配置
        List<Long> applyFormIds = baseInitConfigSubmitHelper.queryApplyFormIdsByOrg(selectedOrgIds);
        // With no application forms, the method returns with tax main and mapping already
        // submitted and the operation not cancelled.
        if (CollectionUtils.isEmpty(applyFormIds)) {
            return;
        }
        TaxResult<OperationResult> paramApplySubmitResult = baseInitConfigSubmitHelper.submitParamApply(applyFormIds);
        if (!paramApplySubmitResult.isSuccess()) {
            // A failed parameter submit withdraws all three groups, so the ids queried earlier
            // must still be in scope here.
            baseInitConfigSubmitHelper.unSubmitTaxMain(taxMainIds);
            baseInitConfigSubmitHelper.unSubmitOrgMapping(orgMappingIds);
            baseInitConfigSubmitHelper.unSubmitParamApply(applyFormIds);
            EntityInfo entity = MetadataUtil.getEntityById(OrgInitConfigItemEnum.ORG_PARAM.getMeta());
            // 报错请打印实体名称
            String entityName = (entity != null) ? entity.getEntityName() : "";
            this.getView().showErrorNotification(entityName.concat(paramApplySubmitResult.getMessage()));
            args.setCancel(true);
        }

    }

    /**
     * Uses the view's selected rows, not the event's; yields one org id per selected bill in row
     * order, duplicates kept.
     */
    private List<Long> getSelectedOrgIds() {
        ListSelectedRowCollection listSelectedData = this.getSelectedRows();
        DynamicObject[] objs = BusinessDataServiceHelper.load(listSelectedData.getPrimaryKeyValues(),
                MetadataServiceHelper.getDataEntityType(((ListView) this.getView()).getBillFormId()));

        return Arrays.stream(objs).map(o -> o.getLong("org.id")).collect(Collectors.toList());
    }

    /**
     * Returns true, which blocks the operation, unless the root org's "bdaudittype" equals "2"
     * ignoring case. An empty root org id also returns true. For example, a value of "2" sets
     * ispackaudit to true, the method returns false, and the operation proceeds.
     */
    private boolean isBaseInitAuditParamEqualsOne() {
        //参数“基础资料审批方式”，具体值： 单独审批；集中审批
        Long rootOrgId = (Long) ViewDataServiceHelper.getRootOrgId().getData();
        boolean ispackaudit = false;
        if (!ObjectUtils.isEmpty(rootOrgId)) {
            TaxResult<Object> result = SystemParamDataServiceHelper.getAppParameter("tctb", "bdaudittype", rootOrgId);
            ispackaudit = ((String) result.getData()).equalsIgnoreCase("2");
        }
        return !ispackaudit;
    }

}
