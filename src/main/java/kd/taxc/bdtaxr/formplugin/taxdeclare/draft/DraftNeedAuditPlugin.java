/*
 * Before a draft is submitted, warns the user when a linked declaration is still in status "A" and
 * lets them confirm or drop the submit. beforeDoOperation collects the drafts being submitted,
 * either every row selected in a list or one draft rebuilt from the open form. It checks the
 * "draftneedaudit" parameter for each draft's app and org, then looks up the matching declaration.
 * Any warnings cancel the submit and open an OK/Cancel dialog. confirmCallBack then re-runs
 * "submit" with a "callBack" option so the check is skipped the second time.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.draft;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.enums.DraftTypeEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * @Description 提交底稿时，若存在暂存的申报表则先提示确认
 */
public class DraftNeedAuditPlugin extends AbstractFormPlugin {

    /**
     * Puts one warning per draft on its own line in the confirm text.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only "submit" is checked. A submit that carries the "callBack" variable was started by
        // confirmCallBack after the user agreed, so it must pass through, or the dialog would
        // reappear every time.
        if (!"submit".equals(operateKey) || operate.getOption().containsVariable("callBack")) {
            return;
        }
        DynamicObject[] drafts;
        // In a list view every selected row is loaded as a full draft record. In a form, one draft
        // is built from the model's values instead.
        if (getView() instanceof ListView) {
            Object[] pkIds = args.getListSelectedData().getPrimaryKeyValues();
            String entityId = ((ListView) getView()).getBillFormId();
            drafts = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType(entityId));
        } else {
            // This object is built in memory and never saved. The form's period fields
            // skssqq/skssqz are copied into the draft's startdate/enddate so both branches can be
            // read the same way below.
            DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("tctb_draft_main");
            draft.set("org", getModel().getValue("org"));
            draft.set("startdate", getModel().getValue("skssqq"));
            draft.set("enddate", getModel().getValue("skssqz"));
            draft.set("billno", getModel().getValue("draftnumber"));
            String draftId = getPageCache().get("draftId");
            // With no draft id in the page cache there is nothing to check, so the submit goes
            // ahead unchanged.
            if (StringUtils.isBlank(draftId)) {
                return;
            }
            // Template type and bill status come from the stored draft row, not from the form
            // model. If no row matches the id, both fields stay unset on the in-memory draft.
            DynamicObject one = QueryServiceHelper.queryOne("tctb_draft_main",
                    "templatetype,billstatus",
                    new QFilter[] {new QFilter("id", "=", Long.parseLong(draftId))});
            if (one != null) {
                draft.set("templatetype", one.getString("templatetype"));
                draft.set("billstatus", one.getString("billstatus"));
            }
            drafts = new DynamicObject[]{draft};
        }

        String appId = getView().getFormShowParameter().getAppId();
        StringBuilder message = new StringBuilder();
        for (DynamicObject draft : drafts) {
            DynamicObject org = draft.getDynamicObject("org");
            String templatetype = draft.getString("templatetype");
            String draftAppId = appId;
            // Under the "tam" app, the parameter is read for the first DraftTypeEnum entry, from
            // another app, whose templates include this draft's template type. If no entry
            // matches, the "tam" app id itself is used.
            if ("tam".equals(appId)) {
                draftAppId = Arrays.stream(DraftTypeEnum.values())
                        .filter(e -> Arrays.asList(e.getTemplates()).contains(templatetype)
                                && !"tam".equals(e.getAppId()))
                        .map(DraftTypeEnum::getAppId)
                        .findFirst().orElse(appId);
            }
            boolean draftneedaudit = SystemParamUtil.getZeroDeclareParameter(draftAppId, "draftneedaudit", org.getLong("id"));
            // A warning is possible only when the parameter is on for this app and org and the
            // draft's own status is "A".
            if (draftneedaudit && "A".equals(draft.getString("billstatus"))) {
                TemplateEnum templateEnum = TemplateEnum.getEnumByDraftType(templatetype);
                // Finds the declaration for the same org, for the declare type mapped from the
                // template type, over the draft's formatted start and end dates. Only a found
                // declaration whose status is also "A" adds a line naming the draft's bill number.
                DynamicObject sbb = YbnsrServiceHelper.queryYbnsrWithEx(org.getString("id"), templateEnum.getDeclareType(),
                        DateUtils.format(draft.getDate("startdate")), DateUtils.format(draft.getDate("enddate")), Collections.emptyMap());
                if (sbb != null && "A".equals(sbb.getString("billstatus"))) {
                    message.append(String.format(ResManager.loadKDString("%s存在暂存的申报表，重新提交将同步刷新申报表", "DraftNeedAuditPlugin_0", "taxc-bdtaxr", new Object[0]), draft.getString("billno"))).append(SEPARATOR);
                }
            }
        }
        if (StringUtils.isNotBlank(message.toString())) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
            // The submit is cancelled before the dialog opens. The real submit happens only
            // through confirmCallBack, keyed by operateKey ("submit").
            args.setCancel(true);
            getView().showConfirm(message.toString(), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Only a "submit" callback with a Yes result re-invokes the operation. Any other answer
        // leaves the submit cancelled.
        if ("submit".equals(callBackId) && result == MessageBoxResult.Yes) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("callBack", "yes");
            getView().invokeOperation("submit", option);
        }
    }
}
