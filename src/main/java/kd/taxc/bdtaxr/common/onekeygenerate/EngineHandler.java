/*
 * Checks for and creates a one-click declaration draft for an org and a tax period, then announces
 * it. validate must run first: execute reads the draft type without checking for null and expects
 * a numeric org id. execute deletes the period's existing drafts of that type and purpose, then
 * saves a fresh draft in status "A" with a generated bill number and sends a draft save message.
 * handleException turns a business error into a yes/no confirm that reports back to the plugin
 * under a fixed callback id.
 */
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.Collections;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQSender;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 一键生成申报底稿（底稿用途 nssb）：校验申报类型有底稿、组织与所属期完整、已有底稿未提交；
 * 生成时替换组织该所属期的暂存底稿（tctb_draft_main），并发出底稿消息。
 */
public class EngineHandler {
    /**
     * The same purpose is used to find, delete and create drafts, so all three act on one set of
     * records.
     */
    private static final String PURPOSE = "nssb";
    /**
     * The key the calling plugin must match in its confirm callback.
     */
    private static final String CALLBACK = "handle_onekey_generate_exception";

    public void validate(EngineModel model) {
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(model.getTemplateType());
        if (templateEnum == null || StringUtil.isBlank(templateEnum.getDraftType())) {
            throw new KDBizException(ResManager.loadKDString("该申报类型没有申报底稿，不支持一键生成。", "EngineHandler_0", "taxc-bdtaxr-common", new Object[0]));
        }
        if (StringUtil.isBlank(model.getOrgId()) || StringUtil.isBlank(model.getSkssqq()) || StringUtil.isBlank(model.getSkssqz())) {
            throw new KDBizException(ResManager.loadKDString("请先选择申报组织和所属税期。", "EngineHandler_1", "taxc-bdtaxr-common", new Object[0]));
        }
        DynamicObject draft = StatusUtils.queryOne(templateEnum.getDraftType(), model.getOrgId(), model.getSkssqq(), model.getSkssqz(), PURPOSE);
        // A missing draft, or one still in "A", may be replaced; any other status stops
        // generation, and the message names the bill number.
        if (draft != null && !"A".equals(draft.getString("billstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("底稿【%s】已提交，不能重新生成。", "EngineHandler_2", "taxc-bdtaxr-common", new Object[0]),
                    draft.getString("billno")));
        }
    }

    public DynamicObject execute(EngineModel model) {
        String draftType = TemplateEnum.getEnumByDeclareType(model.getTemplateType()).getDraftType();
        // Deleting before creating replaces the period's draft instead of adding a second one.
        StatusUtils.delete(draftType, model.getOrgId(), model.getSkssqq(), model.getSkssqz(), PURPOSE);
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject(StatusUtils.DRAFT_MAIN);
        // Long.valueOf throws if orgId is not numeric.
        draft.set("org", Long.valueOf(model.getOrgId()));
        draft.set("templatetype", draftType);
        draft.set("startdate", DateUtils.stringToDate(model.getSkssqq()));
        draft.set("enddate", DateUtils.stringToDate(model.getSkssqz()));
        draft.set("draftpurpose", PURPOSE);
        draft.set("billstatus", "A");
        // The bill number is generated from the draft object, so org, type and dates are set
        // before this call.
        draft.set("billno", DeclareServiceHelper.generateSBBNo(StatusUtils.DRAFT_MAIN, draft, model.getOrgId()));
        draft.set("creator", RequestContext.get().getCurrUserId());
        draft.set("createtime", new Date());
        draft = SaveServiceHelper.save(new DynamicObject[]{draft})[0];
        // The message is sent with the saved object, which carries the assigned id.
        DraftMQSender.sendMQ(Collections.singletonList(draft), DeclareMQType.DRAFT.name(), "save");
        return draft;
    }

    /** 生成失败：提示原因，确认后由页面（回调 handle_onekey_generate_exception）打开底稿界面 */
    public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
        String msg = exception.getMessage() + ResManager.loadKDString("是否前往底稿页面查看？", "EngineHandler_3", "taxc-bdtaxr-common", new Object[0]);
        view.showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK, plugin));
    }
}
