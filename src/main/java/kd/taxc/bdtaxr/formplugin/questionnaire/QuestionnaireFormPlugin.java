/*
 * Drives an editable questionnaire bill whose "setentry" rows are questions, each holding a
 * "subentry" collection of option items. Platform callbacks are registered in registerListener and
 * then fan out: property changes go through propertyChanged to per-field handlers, the option-set
 * button opens a modal option editor, and the toolbar and operation hooks route preview and submit
 * to overridable methods. When the form is opened from another view whose "appname" parameter is
 * not "bdtaxr", the application field is locked and new data is pre-filled from that parent's
 * parameters and page cache.
 */
package kd.taxc.bdtaxr.formplugin.questionnaire;

import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;

public class QuestionnaireFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    protected static final String PREVIEW = "preview";
    protected static final String TBMAIN = "tbmain";
    protected static final String BAR_PREVIEW = "bar_preview";
    public static final String BDTAXR_QUESTIONNAIRE_SET = "bdtaxr_questionnaire_set";
    public static final String BDTAXR_OPTIONITEMSET = "bdtaxr_optionitemset";

    @Override
    public void initialize() {
        super.initialize();
        // Runs only when a parent view exists; a form opened without a parent keeps "appname"
        // editable.
        if (null != getView().getParentView()) {
            Object appname = getView().getParentView().getFormShowParameter().getCustomParam("appname");
            if (!"bdtaxr".equals(appname)) {
                getView().setEnable(Boolean.FALSE, "appname");
            }

        }
        //动态取消分录setentry的高度限制
        HashMap map = new HashMap();
        map.put("heightLimit",false);
        getView().updateControlMetadata("setentry", map);

    }

    /**
     * 新增返回默认参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Same parent check as in initialize, but here it also fills the new record: "appname"
        // gets the parent's "appfid" parameter, and "createorg" and this form's "useorgId"
        // parameter both get the parent's cached "currentorg".
        if (null != getView().getParentView()) {
            Object appname = getView().getParentView().getFormShowParameter().getCustomParam("appname");
            if (!"bdtaxr".equals(appname)) {
                getView().setEnable(Boolean.FALSE, "appname");
                Object appfid = getView().getParentView().getFormShowParameter().getCustomParam("appfid");
                IPageCache parentViewPageCache = getView().getParentView().getPageCache();
                getModel().setValue("appname", appfid);
                getModel().setValue("createorg", parentViewPageCache.get("currentorg"));
                getView().getFormShowParameter().getCustomParams().put("useorgId", parentViewPageCache.get("currentorg"));
            }
        }

        // The defaults are set before the base class runs its own new-data handling.
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        // The option-set text field fires button clicks into click(), and the main toolbar fires
        // item clicks into itemClick(); both require this plugin as listener.
        TextEdit optionset = this.getView().getControl("setentry_optionset");
        optionset.addButtonClickListener(this);
        //itemclick
        Toolbar tbmain = this.getView().getControl(TBMAIN);
        tbmain.addItemClickListener(this);
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(BAR_PREVIEW, itemKey)) {
            previewItemClick();
        }

        super.itemClick(evt);
    }

    /**
     * Empty hook for subclasses; itemClick calls it when the preview toolbar item is clicked.
     */
    protected void previewItemClick() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is handled, so a batch change reaches the handlers with
        // its first row index and values only.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();

        // Skips unchanged non-null values; a change from null to null still reaches the handlers
        // below.
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }

        int rowIndex = cd.getRowIndex();
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "setentry_optionset":
                propertyChanged_setEntry_optionSet(rowIndex, newVal, oldVal);
                break;
            case "setentry_problemtype":
                propertyChanged_setEntry_problemType(rowIndex, newVal, oldVal);
                break;
            case "setentry_standardscore":
                propertyChanged_setEntry_standardscore(rowIndex, newVal, oldVal);
                break;
            case "startdate":
                propertyChanged_date(newVal, "startdate");
                break;
            case "enddate":
                propertyChanged_date(newVal, "enddate");
                break;
            case "name":
                propertyChanged_name();
                break;
            default:
                break;
        }
    }

    public void propertyChanged_name() {
        // Keeps the number equal to the name, so every name edit overwrites any number typed
        // earlier.
        getModel().setValue("number", getModel().getValue("name"));
    }

    public void propertyChanged_setEntry_problemType(int rowIndex, Object newVal, Object oldVal) {
        String optionSet = null;
        String problemType = newVal==null?"":newVal.toString();
        // "oneticketveto" and "inputscore"/"essayque" get fixed localized option texts; any other
        // type, such as "choice", leaves optionSet null and clears the row's option-set text.
        if (StringUtils.equals("oneticketveto", problemType)) {
            optionSet = ResManager.loadKDString("是（问卷得0分），否（不参与计分）", "QuestionnaireFormPlugin_0", "taxc-bdtaxr",
                new Object[] {});
        } else if (StringUtils.equals("inputscore", problemType) || StringUtils.equals("essayque", problemType)) {
            optionSet = ResManager.loadKDString("无选项", "QuestionnaireFormPlugin_1", "taxc-bdtaxr", new Object[] {});
        }
        getModel().setValue("setentry_optionset", optionSet, rowIndex);
    }

    public void propertyChanged_setEntry_standardscore(int rowIndex, Object newVal, Object oldVal) {
        // Reads only the edited question row and takes its option items to compare their scores
        // with the new maximum.
        DynamicObject[] setentry = this.getView().getModel().getEntryEntity("setentry", rowIndex, rowIndex + 1);
        DynamicObjectCollection subentry = setentry[0].getDynamicObjectCollection("subentry");
        if (subentry.size() > 0) {
            // Picks the highest option score by sorting in descending order and taking the first;
            // e.g. option scores 3, 5 and 2 give 5. Math.toIntExact throws if the largest value
            // does not fit in an int.
            int maxStandardScore = Math.toIntExact(subentry.stream().map(s -> s.getLong("subentry_standardscore"))
                .sorted(Comparator.reverseOrder()).findFirst().get());
            // With a maximum option score of 5, a new value of 4 is rejected and the old value is
            // written back; 5 or more is accepted. A null new value is never rejected.
            if (null != newVal && ((Integer)newVal).intValue() < maxStandardScore) {
                getView()
                    .showErrorNotification(ResManager.loadKDString("选择题最大分值不能小于已设置选项中的最大分值。", "QuestionnaireFormPlugin_2", "taxc-bdtaxr", new Object[] {}));
                getModel().setValue("setentry_standardscore", oldVal, rowIndex);
            }
        }
    }

    /**
     * Checks the new date against the opposite bound only when both are set; a conflict shows a
     * notification but leaves the entered value in the model.
     */
    public void propertyChanged_date(Object date, String type) {
        Date currentdate = (Date)date;
        if (null != currentdate) {
            if (type.equals("startdate")) {
                Date enddate = (Date)getModel().getValue("enddate");
                // A start date on the same day as the end date passes, because after() is strict.
                if (null != enddate && currentdate.after(enddate)) {
                    getView()
                        .showErrorNotification(ResManager.loadKDString("失效日期不能早于生效日期，请重新选择。", "QuestionnaireFormPlugin_3", "taxc-bdtaxr", new Object[] {}));
                    return;
                }
            }
            if (type.equals("enddate")) {
                Date startdate = (Date)getModel().getValue("startdate");
                if (null != startdate && currentdate.before(startdate)) {
                    getView()
                        .showErrorNotification(ResManager.loadKDString("失效日期不能早于生效日期，请重新选择。", "QuestionnaireFormPlugin_3", "taxc-bdtaxr", new Object[] {}));
                    return;
                }
            }
        }
    }

    protected void propertyChanged_setEntry_optionSet(int rowIndex, Object newVal, Object oldVal) {
        // An empty or null option-set text means the question no longer has options, so its option
        // rows are removed and the sub-grid is refreshed to show it.
        if (newVal == null || newVal.toString().isEmpty()) {
            deleteSubEntryByRowIndex(rowIndex);
            getView().updateView("subentry");
        }
    }

    protected void deleteSubEntryByRowIndex(int rowIndex) {
        // Clears the option rows directly on the data entity's row object, which is why the caller
        // must call updateView afterwards for the grid to change.
        DynamicObject setEntrySelectRow = (DynamicObject)getModel().getDataEntity(true)
            .getDynamicObjectCollection("setentry").get(rowIndex);
        setEntrySelectRow.getDynamicObjectCollection("subentry").clear();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Only the option-set field's button is handled here; every other clicked control goes
        // straight to the base class.
        if (StringUtils.equals("setentry_optionset", key)) {
            click_setEntryOptionset();
        }
        super.click(evt);
    }

    public void click_setEntryOptionset() {
        EntryGrid setEntryGrid = this.getControl("setentry");
        // Uses the first selected question row; with nothing selected the click does nothing.
        int[] selectRows = setEntryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        int rowIndex = selectRows[0];
        DynamicObject setEntrySelectRow = (DynamicObject)this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("setentry").get(rowIndex);
        // Only "choice" questions have editable options; other types keep the fixed texts set in
        // propertyChanged_setEntry_problemType.
        if (!StringUtils.equals(setEntrySelectRow.getString("setentry_problemtype"), "choice")) {
            return;
        }
        // A null score and a score of 0 show the same tip; the null check comes first because
        // getInt would otherwise read the unset value.
        if (setEntrySelectRow.get("setentry_standardscore") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("选择题最大分值必须大于0。", "QuestionnaireFormPlugin_4", "taxc-bdtaxr", new Object[] {}));
            return;
        }
        int standardScore = setEntrySelectRow.getInt("setentry_standardscore");
        if (standardScore == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("选择题最大分值必须大于0。", "QuestionnaireFormPlugin_4", "taxc-bdtaxr", new Object[] {}));
            return;
        }

        // The modal option editor receives the question's row index and maximum score, so it can
        // put options back into the right row and cap their scores.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BDTAXR_OPTIONITEMSET);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("rowindex", rowIndex);
        formShowParameter.setCustomParam("standardscore", standardScore);
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        // Only "submit" is intercepted, and the hook runs before the base class so a subclass can
        // act first.
        if (StringUtils.equals("submit", key)) {
            beforeSubmitOperation(args);
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Preview runs after the operation and its own result is checked, so a failed preview
        // operation opens nothing.
        if (StringUtils.equals(PREVIEW, operateKey)) {
            afterPreview(afterDoOperationEventArgs);
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    protected void afterPreview(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // An id of 0 means the questionnaire has not been saved yet, and the preview, which is
        // looked up by its primary key, cannot be shown.
        long pkValue = dataEntity.getLong("id");
        IFormView view = this.getView();
        if (pkValue == 0) {
            view.showTipNotification(ResManager.loadKDString("请先保存当前页面。", "QuestionnaireFormPlugin_5", "taxc-bdtaxr", new Object[] {}));
            return;
        }
        DynamicObjectCollection setEntry = dataEntity.getDynamicObjectCollection("setentry");
        // Each question row must also have been saved; one new row with id 0 stops the preview
        // with the same tip.
        for (DynamicObject setEntryRow : setEntry) {
            if (setEntryRow.getLong("id") == 0) {
                view.showTipNotification(ResManager.loadKDString("请先保存当前页面。", "QuestionnaireFormPlugin_5", "taxc-bdtaxr", new Object[] {}));
                return;
            }
        }
        String questionName = this.getModel().getValue("name").toString();
        // Opens the preview modally from the saved id with the questionnaire's name as its title.
        QuestionnaireUtils.showQuesnairePreview(pkValue, view, ShowType.Modal, BDTAXR_QUESTIONNAIRE_SET, questionName);
    }

    /**
     * Empty hook for subclasses, called from beforeDoOperation for the "submit" operation.
     */
    protected void beforeSubmitOperation(BeforeDoOperationEventArgs args) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

}
