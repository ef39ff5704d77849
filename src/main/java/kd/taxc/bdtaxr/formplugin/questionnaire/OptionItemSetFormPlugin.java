/*
 * Dialog plugin that edits the option list of one choice question on a parent questionnaire form,
 * which passes in the custom parameters rowindex and standardscore. Before binding, the parent
 * row's subentry options are copied into this form's setentry grid. Clicking OK validates names
 * and scores and can cancel the click. After a successful confirm operation, the options are
 * written back to the parent row, and optionally to other empty choice rows; the parent is then
 * refreshed and the dialog closes. Copying in and out only runs when the parent form id is
 * bdtaxr_questionnaire_set.
 */
package kd.taxc.bdtaxr.formplugin.questionnaire;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @see 添加选项
 */
public class OptionItemSetFormPlugin extends AbstractFormPlugin {

    // 选项录入
    protected static final String SETENTRY = "setentry";
    /**
     * Field key shared by this form's setentry rows and the parent's subentry rows, so sequence
     * numbers are copied across unchanged.
     */
    protected static final String SETENTRY_SEQ = "seq";
    protected static final String SETENTRY_OPTION = "setentry_option";
    protected static final String SETENTRY_STANDARDSCORE = "setentry_standardscore";
    // 是否同时应用到其他未设置选项的选择题
    protected static final String APPLYNULLOTHER = "applynullother";
    // 确定
    protected static final String BTNOK = "btnok";

    protected static final String OP_CONFIRM = "confirm";

    /**
     * Form id the parent view must have before any data is read from it or written back to it.
     */
    public static final String BDTAXR_QUESTIONNAIRE_SET = "bdtaxr_questionnaire_set";

    @Override
    public void beforeBindData(EventObject e) {
        // Rows are loaded into the model before the base binding runs, so the grid shows them when
        // it is first displayed.
        this.beforeBindData_updateData();
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        Button btnok = this.getView().getControl(BTNOK);
        // Without this registration, beforeClick would not be raised for the OK button.
        btnok.addClickListener(this);
        super.registerListener(e);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), BTNOK)) {
            this.beforeClick_btnok(evt);
        }

    }

    protected void beforeClick_btnok(BeforeClickEvent evt) {

        DynamicObjectCollection setEntry = this.getModel().getEntryEntity(SETENTRY);
        Integer standardScore = (Integer) getView().getFormShowParameter().getCustomParam("standardscore");
        // If either value is missing, validation is skipped and the click goes ahead.
        if (setEntry == null || standardScore == null) {
            return;
        }
        String option = null;
        Set<String> optionSet = new HashSet<>(setEntry.size());
        String message = null;
        int rowStandardScore = 0;
        for (DynamicObject setEntryRow : setEntry) {
            // 选项名称不能重复
            option = setEntryRow.getString(SETENTRY_OPTION);
            // Set.add returns false for a name already seen, so the second row with the same name,
            // including a repeated blank name, triggers the message; the loop stops at the first
            // problem of either kind.
            if (!optionSet.add(option)) {
                message = ResManager.loadKDString("存在重复的选项名称，无法保存。", "OptionItemSetFormPlugin_0", "taxc-bdtaxr");
                break;
            }
            // 分数不能超过标准分值
            rowStandardScore = setEntryRow.getInt(SETENTRY_STANDARDSCORE);
            // A score equal to the standard score is allowed: with a standard score of 10, a row
            // scoring 10 passes and one scoring 11 is rejected.
            if (rowStandardScore > standardScore.intValue()) {
                message = String.format(ResManager.loadKDString("存在超出标准分值（%s分）的选项，请重新录入。", "OptionItemSetFormPlugin_1", "taxc-bdtaxr"), standardScore);
                break;
            }
        }
        if (message != null) {
            // 存在问题的话，则取消本次操作
            evt.setCancel(true);
            getView().showTipNotification(message);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if (StringUtils.equals(OP_CONFIRM, operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.afterConfirmOperation(afterDoOperationEventArgs);
        }

        super.afterDoOperation(afterDoOperationEventArgs);
    }

    protected void afterConfirmOperation(AfterDoOperationEventArgs evt) {

        if (this.checkParentDataIsQuestionnaire() == false) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection setEntry = dataEntity.getDynamicObjectCollection(SETENTRY);
        // rowindex is the zero-based position of the edited question in the parent's setentry;
        // beforeBindData_updateData reads the same parameter.
        Integer rowindex = (Integer) getView().getFormShowParameter().getCustomParam("rowindex");
        IFormView parentView = getView().getParentView();
        DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
        DynamicObjectCollection parentSetEntry = parentDataEntity.getDynamicObjectCollection(SETENTRY);

        boolean applyNullOther = dataEntity.getBoolean(APPLYNULLOTHER);

        if (applyNullOther) {

            // 适用于无填写选项，进行赋值
            for (int i = 0; i < parentSetEntry.size(); i++) {

                DynamicObject parentSetEntryRow = (DynamicObject) parentSetEntry.get(i);
                // Only choice-type rows that have no options yet receive the shared list. The
                // edited row is excluded here because it is handled after the loop with flag
                // FALSE, which keeps its own standard score.
                if (StringUtils.equals("choice", parentSetEntryRow.getString("setentry_problemtype"))
                        && parentSetEntryRow.getDynamicObjectCollection("subentry").size() == 0
                        && i != rowindex.intValue()) {

                    // Other rows get flag TRUE, so their standard score is overwritten with the
                    // dialog's standardscore parameter.
                    this.addSubEntryRow(setEntry, parentSetEntryRow, parentView, i, Boolean.TRUE);
                }
            }

            this.addSubEntryRow(setEntry, (DynamicObject) parentSetEntry.get(rowindex), parentView, rowindex, Boolean.FALSE);
        } else {

            DynamicObject parentSetEntryRow = (DynamicObject) parentSetEntry.get(rowindex);
            this.addSubEntryRow(setEntry, parentSetEntryRow, parentView, rowindex, Boolean.FALSE);
        }
        // Both parent grids are refreshed and the parent view's actions are sent with this
        // response before the dialog closes, so the parent shows the new options once the dialog
        // is gone.
        parentView.updateView(SETENTRY);
        parentView.updateView("subentry");

        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    protected void addSubEntryRow(DynamicObjectCollection setEntry, DynamicObject parentSetEntryRow, IFormView parentView, Integer rowindex, Boolean flag) {

        // 赋值
        DynamicObjectCollection subEntry = parentSetEntryRow.getDynamicObjectCollection("subentry");
        // Existing options are cleared first, so the row ends up with exactly the dialog's options
        // rather than an appended list.
        subEntry.clear();

        StringBuilder optionSetStr = new StringBuilder();
        String option = "";
        for (DynamicObject setEntryRow : setEntry) {

            DynamicObject newSubEntryRow = subEntry.addNew();
            newSubEntryRow.set(SETENTRY_SEQ, setEntryRow.get(SETENTRY_SEQ));
            option = setEntryRow.getString(SETENTRY_OPTION);
            newSubEntryRow.set("subentry_option", option);
            int standardScore = setEntryRow.getInt(SETENTRY_STANDARDSCORE);
            newSubEntryRow.set("subentry_standardscore", standardScore);

            // Builds the summary shown on the parent row: options A scoring 5 and B scoring 3 give
            // "A(5)；B(3)；", with a trailing separator.
            optionSetStr.append(option).append("(").append(standardScore).append(")").append("；");
        }

        if (flag) {

            Integer score = (Integer) getView().getFormShowParameter().getCustomParam("standardscore");
            parentSetEntryRow.set("setentry_standardscore", score);
        }

        // 选项集合
        parentSetEntryRow.set("setentry_optionset", optionSetStr.toString());
    }

    protected void beforeBindData_updateData() {

        if (this.checkParentDataIsQuestionnaire() == false) {
            return;
        }
        Integer rowindex = (Integer) getView().getFormShowParameter().getCustomParam("rowindex");
        DynamicObject parentDataEntity = getView().getParentView().getModel().getDataEntity(true);
        DynamicObjectCollection parentSetEntry = parentDataEntity.getDynamicObjectCollection(SETENTRY);
        DynamicObject parentSetEntryRow = (DynamicObject) parentSetEntry.get(rowindex);
        DynamicObjectCollection subEntry = parentSetEntryRow.getDynamicObjectCollection("subentry");

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection setEntry = dataEntity.getDynamicObjectCollection(SETENTRY);

        for (DynamicObject subEntryRow : subEntry) {

            DynamicObject newSetEntry = setEntry.addNew();
            newSetEntry.set(SETENTRY_SEQ, subEntryRow.get("seq"));
            newSetEntry.set(SETENTRY_OPTION, subEntryRow.get("subentry_option"));
            newSetEntry.set(SETENTRY_STANDARDSCORE, subEntryRow.get("subentry_standardscore"));
        }

        // The apply-to-other-questions flag is switched on each time the dialog opens.
        dataEntity.set(APPLYNULLOTHER, true);
    }

    protected boolean checkParentDataIsQuestionnaire() {

        IFormView parentView = this.getView().getParentView();
        // Opened without a parent, the dialog neither loads options nor writes them back.
        if (parentView == null) {
            return false;
        }

        String parentFormId = parentView.getFormShowParameter().getFormId();
        if (StringUtils.equals(BDTAXR_QUESTIONNAIRE_SET, parentFormId)) {
            return true;
        }
        return false;
    }

}
