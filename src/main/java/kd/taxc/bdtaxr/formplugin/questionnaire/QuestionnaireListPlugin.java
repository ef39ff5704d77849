/*
 * List plugin for questionnaires that presets common filters, previews exactly one selected
 * questionnaire, and opens a new questionnaire bill after a dialog returns a selection.
 * filterContainerInit copies the appfid custom parameter into the appname filter default and
 * stores the first default organisation of the useorg filter in the page cache under currentorg.
 * afterDoOperation sends the preview operation to afterPreview, which passes the selected row to
 * QuestionnaireUtils. closedCallBack sends callbacks matching getQuestionNaireFormId to
 * questionNaireClosedCallBall, which needs a main organisation from getSelectMainOrgIdFirst.
 */
package kd.taxc.bdtaxr.formplugin.questionnaire;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;

public class QuestionnaireListPlugin extends AbstractListPlugin {
    /**
     * Operation key that afterDoOperation compares against to detect the preview action.
     */
    protected static final String PREVIEW = "preview";
    /**
     * Form id passed to the preview as its metadataname, and returned by getQuestionNaireFormId as
     * both the callback action id and the bill form opened after the callback.
     */
    public static final String BDTAXR_QUESTIONNAIRE_SET = "bdtaxr_questionnaire_set";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter)(getView().getFormShowParameter());
        // In lookup mode no filter default is set and currentorg is not written to the page cache.
        if (listShowParameter.isLookUp()) {
            return;
        }

        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        String appname = (String)getView().getFormShowParameter().getCustomParam("appfid");
        for (FilterColumn filterColumn : filterColumnList) {
            if ("appname.name".equals(filterColumn.getFieldName())) {
                filterColumn.setDefaultValue(appname);
            }
            if ("useorg.id".equals(filterColumn.getFieldName())) {
                List<Object> defaultValues = filterColumn.getDefaultValues();
                // Only the first default organisation is cached, so defaults 100 and 200 leave
                // currentorg as "100". With no defaults, the key is given null.
                if (!CollectionUtils.isEmpty(defaultValues)) {
                    getPageCache().put("currentorg", String.valueOf(filterColumn.getDefaultValues().get(0)));
                } else {
                    getPageCache().put("currentorg", null);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(PREVIEW, operateKey)) {
            afterPreview(afterDoOperationEventArgs);
        }
        // Super runs after the preview handling, for every operation key.
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    protected void afterPreview(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A failed preview operation shows nothing further, not even the selection tips.
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }

        IFormView view = this.getView();
        ListSelectedRowCollection selectRows = ((IListView)view).getSelectedRows();
        int size = selectRows.size();
        // Exactly one selected row is required. Zero rows, or two or more, each end with a tip
        // instead of a preview.
        if (size < 1) {
            view.showTipNotification(ResManager.loadKDString("请先选择一条数据。", "QuestionnaireListPlugin_0", "taxc-bdtaxr", new Object[] {}));
            return;
        }
        if (size > 1) {
            view.showTipNotification(ResManager.loadKDString("预览问卷不允许多选。", "QuestionnaireListPlugin_1", "taxc-bdtaxr", new Object[] {}));
            return;
        }
        Object primaryKeyValue = selectRows.get(0).getPrimaryKeyValue();
        String questionName = selectRows.get(0).getName();
        // The primary key is parsed from its string form, so it must be numeric. The row name
        // becomes the preview caption.
        QuestionnaireUtils.showQuesnairePreview(Long.parseLong(primaryKeyValue.toString()), view, ShowType.Modal,
            BDTAXR_QUESTIONNAIRE_SET, questionName);
    }

    /**
     * Returns the first selected main organisation id. When none is selected, it shows a tip and
     * returns 0, which callers treat as no selection.
     */
    protected long getSelectMainOrgIdFirst() {
        IListView listView = (IListView)this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        if (selectedMainOrgIds.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选中一个编制组织。", "QuestionnaireListPlugin_2", "taxc-bdtaxr", new Object[] {}));
            return 0L;
        }
        return selectedMainOrgIds.get(0);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Only callbacks whose action id equals the questionnaire form id are handled here, while
        // super runs for every callback.
        if (StringUtils.equals(getQuestionNaireFormId(), actionId)) {
            questionNaireClosedCallBall(closedCallBackEvent);
        }
        super.closedCallBack(closedCallBackEvent);
    }

    protected String getQuestionNaireFormId() {
        return BDTAXR_QUESTIONNAIRE_SET;
    }

    /**
     * Opens a new questionnaire bill in a main tab only when the dialog returned data, a main
     * organisation is selected and the returned selection is non-empty. A missing organisation
     * shows a tip, and every other failed check returns silently.
     */
    protected void questionNaireClosedCallBall(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        long selectMainOrgId = this.getSelectMainOrgIdFirst();
        if (selectMainOrgId == 0) {
            return;
        }
        // The cast requires the returned data to be a ListSelectedRowCollection. Only its
        // emptiness is checked, and its rows are not passed to the new bill.
        ListSelectedRowCollection questionNaireColl =
            (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (questionNaireColl.isEmpty()) {
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(this.getQuestionNaireFormId());
        // The organisation id reaches the new bill only through the selectMainOrgId custom
        // parameter.
        billShowParameter.setCustomParam("selectMainOrgId", selectMainOrgId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(billShowParameter);
    }

}
