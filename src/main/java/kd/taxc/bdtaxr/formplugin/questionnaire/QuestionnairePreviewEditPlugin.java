/*
 * Builds a paged questionnaire form at runtime from either the rows of a questionnaire set or the
 * answer rows already stored for the target objects. Each question becomes a flex panel with a
 * numbered label and an input: a radio group, an integer field or a text field. A matching
 * non-persisted property is registered on a cloned entity type so the model can hold each input's
 * value. Layout keys and field keys are collected in the page cache as "@@@"-joined strings, which
 * paging, initial value loading, change detection and saving all read back. On the scoring
 * operation, field values are written into answer rows (existing ones, or fresh copies of the
 * questionnaire rows), saved in a new transaction, and the summed score is returned to the parent
 * view. Closing compares stored answers with current values and asks for confirmation when they
 * differ, while reset deletes stored answers and returns a score of -1.
 */
package kd.taxc.bdtaxr.formplugin.questionnaire;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Form plugin that owns the whole dynamic questionnaire page; subclasses can change behaviour
 * through the empty protected hooks beforeBtnNextPageClick, beforeBtnPreviousPageClick and
 * beforeReturnScore, and through getPagingNumber.
 */
public class QuestionnairePreviewEditPlugin extends AbstractFormPlugin {
    // 形态实体编码 问卷类型
    public static final String BDTAXR_QUESTIONNAIRE_SET = "bdtaxr_questionnaire_set";
    /**
     * Answer entity; its rows are found by the pair setentry_questionnaireid plus
     * setentry_metadataid, and each row carries one question together with its answer, final score
     * and option subentries.
     */
    public static final String BDTAXR_QUESTIONANSWER = "bdtaxr_questionanswer";
    /**
     * Field list used whenever stored answer rows are loaded for reading or updating
     * (initItemValue, updateParentData, getOldAnswerList).
     */
    private static final String FIELDS = "id,setentry_quesclassif,setentry_problemdesc,setentry_problemtype,setentry_standardscore,setentry_optionset,setentry_answer,setentry_finalscore,setentry_metadataid,setentry_questionnaireid,setentry_sourcechoiceid,setentry_metadataname";
    /**
     * Running score of one save, within this class only added to by updateChoiceRow and
     * updateInputScoreRow, divided by the target count in the multi-object case, and set to -1 by
     * deleteAndResetAnswer before being returned to the parent.
     */
    public int totalScore = 0;
    /**
     * Operation key of the scoring and saving operation; only this key makes insertAnswerArrary
     * and insertAnswerCollection persist rows and makes updateParentData return a score.
     */
    protected static final String RETURNSCORE = "returnscore";
    /**
     * Used both as the reset button key, disabled in afterBindData, and as the operation key that
     * afterDoOperation answers with the reset confirmation.
     */
    protected static final String RESET = "reset";
    protected static final String BTNPREVIOUSPAGE = "btnpreviouspage";
    protected static final String BTNNEXTPAGE = "btnnextpage";
    protected static final String CONTENTPANEL = "contentpanel";
    /**
     * Custom parameter naming the caller's entity; when it equals BDTAXR_QUESTIONNAIRE_SET the
     * form is a read-only preview of the set and no close prompt or saving happens.
     */
    protected static final String METADATANAME = "metadataname";
    /**
     * Custom parameter holding the list of target object ids; a list with more than one id
     * switches initial loading off and saving to the per-object copy path.
     */
    protected static final String METADATAIDS = "metadataids";
    protected static final String QUESTIONNAIREID = "questionnaireid";
    protected static final String CLOSE = "close";
    protected static final String SAVE = "save";
    //控件类型前缀
    protected static final String PREFIX_CHOICEQUES = "choice_";
    /**
     * Prefix of single radio buttons inside a choice question; these keys are layout only and are
     * never placed in the field-key cache.
     */
    protected static final String PREFIX_CHOICEITEM = "choiceitem_";
    protected static final String PREFIX_INPUTSCOREQUES = "inputscore_";
    protected static final String PREFIX_ESSAYQUEQUES = "essayque_";
    protected static final String PREFIX_ONETICKETVETOQUES = "oneticketveto_";
    /**
     * Prefix of the two radio buttons of a one-ticket-veto question, followed by the row id and
     * then YES or NO.
     */
    protected static final String PREFIX_ONETICKETITEM = "oneticketitem_";
    protected static final String PREFIX_QUESNAME = "quesname_";
    /**
     * Radio item values of a one-ticket-veto group; updateOneTickerVetoRow compares the model
     * value with YES to decide the answer.
     */
    protected static final String YES = "yes";
    protected static final String NO = "no";
    // 动态模型字段（不包含布局组件）
    protected static final String CACHE_DYNAMICOBJECTITEM = "cache_dynamicObjectItem";
    // 动态模型布局组件的key
    protected static final String CACHE_DYNAMICFLEXKEY = "cache_dynamicflexkey";
    //问卷题目总数量
    protected static final String CACHE_MAXQUESNUMBER = "cache_maxQuesNumber";
    //@@@用于动态控件之间分割
    protected static final String SPLITSTR = "@@@";
    //当前页顶部题目的序号
    protected static final String CACHE_TOPFLEXNUMBER = "cache_topFlexNumber";

    /**
     * 检验权限
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Any billStatus custom parameter other than "A" (case ignored) leaves the form usable but
        // disables the reset button.
        super.afterBindData(e);
        if (!StringUtils.equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParams().get("billStatus"), "A")) {
            getView().setEnable(false, RESET);// 设置重置按钮不可用
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Builds the same panel tree as beforeBindData and publishes its children as the items of
        // the contentpanel control in the custom control metadata, so the dynamic controls have
        // metadata to render from.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        FlexPanelAp headAp = createDynamicFlex(formShowParameter);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", CONTENTPANEL);
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
        super.loadCustomControlMetas(e);
    }

    /**
     * Clones the original entity type rather than changing it, then registers one property per
     * question on the clone so model get and set on dynamic keys work; a failed clone is rethrown
     * as KDException.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        //选择题、一票否决题
        if (e.getKey().startsWith(PREFIX_CHOICEQUES) || e.getKey().startsWith(PREFIX_ONETICKETVETOQUES)) {
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(e.getKey());
            comboEdit.setView(this.getView());
            e.setControl(comboEdit);
        } else if (e.getKey().startsWith(PREFIX_INPUTSCOREQUES)) {
            IntegerEdit integerEdit = new IntegerEdit();
            integerEdit.setKey(e.getKey());
            integerEdit.setView(this.getView());
            e.setControl(integerEdit);
        } else if (e.getKey().startsWith(PREFIX_ESSAYQUEQUES)) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(e.getKey());
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
        super.onGetControl(e);
    }


    @Override
    public void registerListener(EventObject e) {
        // 上一页按钮控件添加监听
        Button previousPage = this.getView().getControl("btnpreviouspage");
        previousPage.addClickListener(this);
        // 下一页按钮控件添加监听
        Button nextPage = this.getView().getControl(BTNNEXTPAGE);
        nextPage.addClickListener(this);
        Button close = this.getView().getControl(CLOSE);
        close.addClickListener(this);

        super.registerListener(e);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Dispatches on the clicked control's key; only the close handler can cancel the click,
        // the paging hooks are empty here.
        Control source = (Control) evt.getSource();
        // 获取上一页按钮
        if (StringUtils.equals(BTNPREVIOUSPAGE, source.getKey())) {
            beforeBtnPreviousPageClick(evt);
        } else if (StringUtils.equals(BTNNEXTPAGE, source.getKey())) {
            // 获取下一页按钮
            beforeBtnNextPageClick(evt);
        } else if (StringUtils.equals(CLOSE, source.getKey())) {
            beforeCloseClick(evt);
        }
        super.beforeClick(evt);
    }

    /**
     * Empty hook for subclasses, run before a next-page click is handled.
     */
    protected void beforeBtnNextPageClick(BeforeClickEvent evt) {
    }

    /**
     * Empty hook for subclasses, run before a previous-page click is handled.
     */
    protected void beforeBtnPreviousPageClick(BeforeClickEvent evt) {
    }

    /**
     * For answer forms only, compares the stored answers with the current field values and, when
     * they differ, cancels the close click and asks the user to confirm leaving without saving.
     */
    protected void beforeCloseClick(BeforeClickEvent evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String metadataname = (String) formShowParameter.getCustomParam(METADATANAME);
        if (!StringUtils.equals(BDTAXR_QUESTIONNAIRE_SET, metadataname)) {
            //原始答案
            String originAnswerList = getOldAnswerList();
            //当前填写答案
            String currentAnswerList = null;
            boolean equals = Boolean.FALSE;
            //提醒是否保存

            updateParentData(CLOSE);
            // getOldAnswerList gives "" when a single target has no stored answers, so "null" and
            // every "0" character are stripped from the current string; untouched fields giving
            // "null0" become "" and count as unchanged, while "null10" becomes "1" and counts as
            // changed.
            if ("".equals(originAnswerList) && (null != getPageCache().get("currentAnswerList")))
                currentAnswerList = (getPageCache().get("currentAnswerList")).replace("null", "").replace("0", "");
            else currentAnswerList = getPageCache().get("currentAnswerList");
            // When exactly one of the two strings is null, equals stays false and the prompt is
            // shown.
            if (null != originAnswerList && null != currentAnswerList)
                equals = currentAnswerList.equals(originAnswerList);
            if (null == originAnswerList && null == currentAnswerList)
                equals = Boolean.TRUE;
            if (!equals) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE, this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "QuestionnairePreviewEditPlugin_0", "taxc-bdtaxr"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "QuestionnairePreviewEditPlugin_1", "taxc-bdtaxr"));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "QuestionnairePreviewEditPlugin_2", "taxc-bdtaxr");
                // Yes is labelled as leaving directly and No as returning to edit; the CLOSE
                // callback id routes the answer to confirmCallBack.
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

                // Cancelling here keeps the form open until the user answers the dialog.
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The CLOSE callback id is shared by the leave dialog (YesNo) and the reset dialog
        // (RetryCancel); Yes marks clickClose so beforeClosed does not prompt again, and any No or
        // Cancel answer leaves the form open untouched.
        if (CLOSE.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            getPageCache().put("clickClose", "true");
            this.getView().close();
        }
        if (CLOSE.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Retry)) {
            // Retry only comes from the reset dialog built in resetData.
            deleteAndResetAnswer();
        }

    }

    /**
     * Deletes every stored answer row of this questionnaire for all target objects and hands -1
     * back to the parent as totalScore; the resetOpe flag set first makes beforeClosed skip its
     * change prompt when the view closes.
     */
    private void deleteAndResetAnswer() {
        //点击重置
        getPageCache().put("resetOpe", "true");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String questionnaireid = (String) formShowParameter.getCustomParam(QUESTIONNAIREID);
        List<String> metadataids = (List<String>) formShowParameter.getCustomParam(METADATAIDS);
        QFilter questionnaireidFilter = new QFilter("setentry_questionnaireid", "=", questionnaireid);
        QFilter metadataidFilter = new QFilter("setentry_metadataid", "in", metadataids);
        DeleteServiceHelper.delete(BDTAXR_QUESTIONANSWER, new QFilter[]{questionnaireidFilter, metadataidFilter});
        totalScore = -1;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("totalScore", totalScore);
        // The whole custom parameter map, now carrying totalScore, is returned to the parent
        // before the view closes.
        this.getView().returnDataToParent(customParams);
        this.getView().close();

    }

    @Override
    public void click(EventObject evt) {
        // Paging runs on click, after beforeClick has given subclasses their chance through the
        // empty hooks.
        Control source = (Control) evt.getSource();
        // 获取上一页按钮
        if (StringUtils.equals(BTNPREVIOUSPAGE, source.getKey())) {
            btnPreviousPageClick(evt);
        } else if (StringUtils.equals(BTNNEXTPAGE, source.getKey())) {
            // 获取下一页按钮
            btnNextPageClick(evt);
        }
        super.click(evt);
    }

    /**
     * Shows the next block of getPagingNumber questions or a last-page tip.
     */
    protected void btnNextPageClick(EventObject evt) {
        // 下一页
        this.paging(true);
    }

    /**
     * Shows the previous block or a first-page tip.
     */
    protected void btnPreviousPageClick(EventObject evt) {
        //上一页
        this.paging(false);
    }

    /**
     * Order matters: createDynamicFlex fills the field-key, panel-key and question-count cache
     * entries that initItemValue and paging read, and createControlIndex must run before paging so
     * setVisible can find the new panels by key.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 构建动态字段
        FlexPanelAp dynamicPanel = createDynamicFlex(this.getView().getFormShowParameter());
        // FlexPanel Container
        Container contentPanel = this.getView().getControl(CONTENTPANEL);
        // 将动态面板的控件加入内容面板
        contentPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        // 更新控件
        this.getView().createControlIndex(contentPanel.getItems());
        //给动态字段赋值
        this.initItemValue();
        //分页显示
        this.paging(true);
        super.beforeBindData(e);
    }

    /**
     * 给动态字段赋值
     */
    protected void initItemValue() {
        // Sets initial field values from stored answers, but only for a single target with stored
        // rows; in the set preview it also hides save and reset and leaves every field empty.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String metadataname = (String) formShowParameter.getCustomParam(METADATANAME);
        List<String> metadataids = (List<String>) formShowParameter.getCustomParam(METADATAIDS);
        String questionnaireid = (String) formShowParameter.getCustomParam(QUESTIONNAIREID);
        if (StringUtils.equals(BDTAXR_QUESTIONNAIRE_SET, metadataname)) {
            this.getView().setVisible(false, SAVE);
            this.getView().setVisible(false, RESET);
            return;
        }
        //多个对象时不赋初始值
        if (metadataids.size() > 1) return;
        // 动态模型字段
        QFilter questionnaireidFilter = new QFilter("setentry_questionnaireid", "=", questionnaireid);
        QFilter metadatanaidFilter = new QFilter("setentry_metadataid", "in", metadataids);
        boolean exists = QueryServiceHelper.exists(BDTAXR_QUESTIONANSWER, new QFilter[]{questionnaireidFilter, metadatanaidFilter});
        // When answers exist the field keys were built from answer-row ids, so each key's id part
        // can be matched against the loaded rows' id.
        if (exists) {
            //加载已有答案
            DynamicObject[] answerEntry = BusinessDataServiceHelper.load(BDTAXR_QUESTIONANSWER, FIELDS, new QFilter[]{questionnaireidFilter, metadatanaidFilter});
            // 为动态字段赋值
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 动态字段拼接的ID
            String cacheDynamicObjectItem = this.getPageCache().get(CACHE_DYNAMICOBJECTITEM);
            // No cached field keys means no dynamic fields were built, so nothing is assigned.
            if (cacheDynamicObjectItem == null) return;
            // 动态字段拼接的ID 拆分
            String[] itemArray = cacheDynamicObjectItem.split(SPLITSTR);
            String[] splitArray = null;
            String itemType = null;
            String itemId = null;
            String rowId = null;
            String problemType = null;
            Object itemValue = null;
            for (String itemArrayOne : itemArray) {
                // For "choice_101" the type is "choice" and the id "101"; a row must match both to
                // supply the value.
                splitArray = itemArrayOne.split("_");
                itemType = splitArray[0];
                itemId = splitArray[1];
                for (DynamicObject answerEntryRow : answerEntry) {
                    rowId = answerEntryRow.getString("id");
                    problemType = answerEntryRow.getString("setentry_problemtype");
                    if (StringUtils.equals(itemId, rowId) && StringUtils.equals(itemType, problemType)) {
                        itemValue = getInitValueFormSetEntryRow(answerEntryRow, itemId);
                        // The first matching row wins; keys without a matching row keep their
                        // default value.
                        dataEntity.set(itemArrayOne, itemValue);
                        break;
                    }
                }

            }


        }
    }

    /**
     * 取答案分录的值，用于页面的初始赋值
     *
     * @param setEntryRow
     * @return
     */
    protected Object getInitValueFormSetEntryRow(DynamicObject setEntryRow, Object itemid) {
        // Maps a stored answer row to the value format of its dynamic field; unknown problem types
        // give null.
        String problemType = setEntryRow.getString("setentry_problemtype");
        Object initValue = null;
        switch (problemType) {
            case "choice":
                // 选择题
                initValue = getChoiceQuesItemInitValue(setEntryRow, itemid);
                break;
            case "oneticketveto":
                // 一票否决题
                initValue = getOneTicketVetoItemInitValue(setEntryRow);
                break;
            case "inputscore":
                //录入分数题
                initValue = getInputScoreQuesItemInitValue(setEntryRow);
                break;
            case "essayque":
                //简答题
                initValue = getEssayQueQuesItemInitValue(setEntryRow);
                break;
            default:
                break;
        }
        return initValue;
    }

    /**
     * Returns the stored answer text in the current locale, or null when none is stored.
     */
    protected Object getEssayQueQuesItemInitValue(DynamicObject setEntryRow) {
        ILocaleString answer = setEntryRow.getLocaleString("setentry_answer");
        return (answer == null) ? null : answer.getLocaleValue();
    }

    protected Object getInputScoreQuesItemInitValue(DynamicObject setEntryRow) {
        // Input-score fields show the stored final score as an int.
        return setEntryRow.getInt("setentry_finalscore");
    }

    /**
     * 获取一票否决选中项的初始值
     *
     * @param setEntryRow
     * @return
     */
    protected Object getOneTicketVetoItemInitValue(DynamicObject setEntryRow) {
        // Returns YES only when the stored text equals the current yes label from
        // getYesAnswerValue; any other non-null text gives NO, and no stored text gives null.
        ILocaleString answer = setEntryRow.getLocaleString("setentry_answer");
        if (answer == null) return null;
        if (StringUtils.equals(getYesAnswerValue(), answer.getLocaleValue())) return YES;
        else return NO;
    }

    /**
     * 答案分录中选择题的值如何映射到动态控件的值，用于初始赋值
     *
     * @param setEntryRow
     * @return
     */
    protected Object getChoiceQuesItemInitValue(DynamicObject setEntryRow, Object itemid) {
        // Rebuilds the radio value "score@@@optionPk" used in createFieldApRadioField by reloading
        // the answer row's options and taking the first one whose score equals the stored final
        // score and, when an answer text is stored, whose option text matches; e.g. score 5 on
        // option 2001 gives "5@@@2001", and no match gives null.
        int finalScore = setEntryRow.getInt("setentry_finalscore");
        DynamicObject questionnaireObject = BusinessDataServiceHelper.loadSingle(BDTAXR_QUESTIONANSWER, "subentry.subentry_option,subentry.subentry_standardscore", new QFilter[]{new QFilter("id", "=", Long.valueOf(itemid.toString()))});
        DynamicObjectCollection subEntry = questionnaireObject.getDynamicObjectCollection("subentry");
        ILocaleString answer = setEntryRow.getLocaleString("setentry_answer");
        for (DynamicObject subEntryRow : subEntry) {
            if (finalScore == subEntryRow.getInt("subentry_standardscore") && (answer == null || StringUtils.equals(answer.getLocaleValue(), subEntryRow.getLocaleString("subentry_option").getLocaleValue()))) {
                return finalScore + SPLITSTR + subEntryRow.getPkValue().toString();
            }
        }
        return null;
    }

    /**
     * Shows a window of getPagingNumber questions by sequence number; with 10 per page and 25
     * questions the first call moves the top from -9 to 1 and shows 1 to 10, later next clicks
     * show 11 to 20 and then 21 to 25, and a further next click only shows the last-page tip.
     */
    protected void paging(boolean isNextPage) {
        // 动态字段模型ID信息
        String dynamicFlexKey = this.getPageCache().get(CACHE_DYNAMICFLEXKEY);
        //顶部字段计数器
        String topFlexNumberStr = this.getPageCache().get(CACHE_TOPFLEXNUMBER);
        //问卷总分录个数
        String maxQuesNumberStr = this.getPageCache().get(CACHE_MAXQUESNUMBER);
        // No question count in the cache means no questionnaire was built, so there is nothing to
        // page.
        if (maxQuesNumberStr == null) return;
        int maxQuesNumber = Integer.parseInt(maxQuesNumberStr);
        //每页的题目数
        int pagingNumber = this.getPagingNumber();
        //当前题目标题位置
        int topFlexNumber = (topFlexNumberStr == null) ? 1 - (pagingNumber) : Integer.parseInt(topFlexNumberStr);
        //计算是否存在越界
        if (isNextPage) {
            //下一页
            if ((topFlexNumber + pagingNumber) > maxQuesNumber) {
                this.getView().showTipNotification(ResManager.loadKDString("当前已经是最后一页。", "QuestionnairePreviewEditPlugin_3", "taxc-bdtaxr"));
                return;
            }
        } else {
            //上一页
            if (topFlexNumber <= 0 || topFlexNumber == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一页。", "QuestionnairePreviewEditPlugin_4", "taxc-bdtaxr"));
                return;
            }

        }
        int index = 0;
        String indexStr = null;
        String falseVisableFlexs = null;
        String trueVisableFlexs = null;
        // The priority queue yields the smallest visible sequence number, which becomes the new
        // top.
        Queue<Integer> queue = new PriorityQueue<>();
        for (String flexKey : dynamicFlexKey.split(SPLITSTR)) {
            // Panel key "101_3" gives sequence 3; next shows top+size up to top+2*size exclusive,
            // previous shows top-size up to top exclusive.
            indexStr = (flexKey.split("_"))[1];
            index = Integer.parseInt(indexStr);
            if (isNextPage) {
                // With top 11 and size 10, next keeps indices 21 to 30 visible and hides all
                // others.
                if ((topFlexNumber + pagingNumber) <= index && index < (topFlexNumber + 2 * pagingNumber)) {
                    if (trueVisableFlexs == null)
                        trueVisableFlexs = flexKey;
                    else trueVisableFlexs += (SPLITSTR + flexKey);
                    queue.add(index);
                } else {
                    if (falseVisableFlexs == null)
                        falseVisableFlexs = flexKey;
                    else falseVisableFlexs += (SPLITSTR + flexKey);
                }
            } else {
                if ((topFlexNumber - pagingNumber) <= index && index < (topFlexNumber)) {
                    if (trueVisableFlexs == null)
                        trueVisableFlexs = flexKey;
                    else trueVisableFlexs += (SPLITSTR + flexKey);
                    queue.add(index);
                } else {
                    if (falseVisableFlexs == null)
                        falseVisableFlexs = flexKey;
                    else falseVisableFlexs += (SPLITSTR + flexKey);
                }
            }
        }
        // Every panel outside the window is hidden and every panel inside it is shown in one call
        // each.
        if (falseVisableFlexs != null)
            getView().setVisible(Boolean.FALSE, falseVisableFlexs.split(SPLITSTR));
        if (trueVisableFlexs != null)
            getView().setVisible(Boolean.TRUE, trueVisableFlexs.split(SPLITSTR));
        //更新顶部ID值
        this.getPageCache().put(CACHE_TOPFLEXNUMBER, String.valueOf(queue.poll()));

    }

    /**
     * Chooses its rows like createDynamicFlex: questionnaire set rows when no answers are stored
     * for the targets, otherwise stored answer rows; property names use the same
     * prefix-plus-row-pk scheme as the field keys built from those rows.
     */
    protected void registDynamicProps(MainEntityType newMainType) {
        // 1. 通过答案分录的编码和整个单据的ID确定答案组
        // 拿自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> metadataids = (List<String>) formShowParameter.getCustomParam(METADATAIDS);
        String questionnaireid = (String) formShowParameter.getCustomParam(QUESTIONNAIREID);
        QFilter questionnaireidFilter = new QFilter("setentry_questionnaireid", "=", questionnaireid);
        QFilter metadatanaidFilter = new QFilter("setentry_metadataid", "in", metadataids);
        boolean exists = QueryServiceHelper.exists(BDTAXR_QUESTIONANSWER, new QFilter[]{questionnaireidFilter, metadatanaidFilter});
        if (!exists) {
            // Without a questionnaire id no properties are registered and the form stays on its
            // original fields.
            if (questionnaireid == null) {
                return;
            }
            // Loads the questionnaire set by its id with the question and option fields needed to
            // build properties.
            DynamicObject questionnaire = BusinessDataServiceHelper.loadSingle(questionnaireid, BDTAXR_QUESTIONNAIRE_SET, String.join(",", "setentry", "setentry.seq", "setentry_optionset", "setentry_problemdesc", "setentry_problemtype", "setentry_standardscore", "subentry", "subentry.seq", "subentry_option", "subentry_standardscore"));
            DynamicObjectCollection setEntry = questionnaire.getDynamicObjectCollection("setentry");
            int index = 0;
            for (DynamicObject setEntryRow : setEntry) {
                registerQuestionItemBySetEntryRow(setEntryRow, index + 1, newMainType);
            }
        } else {
            DynamicObject[] setEntry = BusinessDataServiceHelper.load(BDTAXR_QUESTIONANSWER, String.join(",", "setentry", "setentry.seq", "setentry_optionset", "setentry_problemdesc", "setentry_problemtype", "setentry_standardscore", "subentry", "subentry.seq", "subentry_option", "subentry_standardscore"), new QFilter[]{new QFilter("setentry_metadataid", "in", metadataids)});
            int index = 0;
            for (DynamicObject setEntryRow : setEntry) {
                registerQuestionItemBySetEntryRow(setEntryRow, index + 1, newMainType);
            }
        }

    }

    /**
     * 注册动态属性
     */
    protected void registerQuestionItemBySetEntryRow(DynamicObject setEntryRow, int i, MainEntityType newMainType) {
        // 1. 获取问题类型
        String problemType = setEntryRow.getString("setentry_problemtype");
        // Registers the property for one question by type; unknown problem types get no property
        // and no value can be stored for them.
        switch (problemType) {
            case "choice":
                // 选择题
                registerChoiceQuesItem(setEntryRow, newMainType);
                break;
            case "oneticketveto":
                // 一票否决题
                registerOneTicketVetoItem(setEntryRow, newMainType);
                break;
            case "inputscore":
                //录入分数题
                registerInputScoreQuesItem(setEntryRow, newMainType);
                break;
            case "essayque":
                //简答题
                registerEssayQueQuesItem(setEntryRow, newMainType);
                break;
            default:
                break;
        }
    }

    /**
     * Essay answers are free text; dbIgnore and an empty alias keep the property in the form model
     * only, with no database column.
     */
    protected void registerEssayQueQuesItem(DynamicObject setEntryRow, MainEntityType newMainType) {
        TextProp textProp = new TextProp();
        textProp.setName(PREFIX_ESSAYQUEQUES + setEntryRow.getPkValue().toString());
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        newMainType.registerSimpleProperty(textProp);
    }

    /**
     * Input-score answers are integers, kept in the model only.
     */
    protected void registerInputScoreQuesItem(DynamicObject setEntryRow, MainEntityType newMainType) {
        IntegerProp integerProp = new IntegerProp();
        integerProp.setName(PREFIX_INPUTSCOREQUES + setEntryRow.getPkValue().toString());
        integerProp.setDbIgnore(true);
        integerProp.setAlias("");
        newMainType.registerSimpleProperty(integerProp);
    }

    /**
     * One-ticket-veto answers hold YES or NO in a combo property.
     */
    protected void registerOneTicketVetoItem(DynamicObject setEntryRow, MainEntityType newMainType) {
        String name = PREFIX_ONETICKETVETOQUES + setEntryRow.getPkValue().toString();
        registerComboProp(newMainType, name);
    }

    protected void registerChoiceQuesItem(DynamicObject setEntryRow, MainEntityType newMainType) {
        String name = PREFIX_CHOICEQUES + setEntryRow.getPkValue().toString();
        registerComboProp(newMainType, name);
    }

    /**
     * Shared combo registration for both radio-group question types, not persisted by the form.
     */
    protected void registerComboProp(MainEntityType newMainType, String name) {
        ComboProp comboProp = new ComboProp();
        comboProp.setName(name);
        comboProp.setDbIgnore(true);
        comboProp.setAlias("");
        newMainType.registerSimpleProperty(comboProp);
    }

    /**
     * Returns the root panel keyed contentpanel with one child panel per question, numbering
     * questions from 1; rows come from the questionnaire set in stored order, or from the stored
     * answer rows sorted by id, and the question count is cached for paging.
     */
    protected FlexPanelAp createDynamicFlex(FormShowParameter formShowParameter) {

        FlexPanelAp flexPanelAp = createFlexPanelAp(CONTENTPANEL);
        // 拿自定义参数，构建过滤条件
        List<String> metadataids = (List<String>) formShowParameter.getCustomParam(METADATAIDS);
        String questionnaireid = (String) formShowParameter.getCustomParam(QUESTIONNAIREID);
        QFilter questionnaireidFilter = new QFilter("setentry_questionnaireid", "=", questionnaireid);
        QFilter metadatanaidFilter = new QFilter("setentry_metadataid", "in", metadataids);
        boolean exists = QueryServiceHelper.exists(BDTAXR_QUESTIONANSWER, new QFilter[]{questionnaireidFilter, metadatanaidFilter});
        if (!exists) {
            // A missing questionnaire id yields an empty root panel and no cache entries.
            if (questionnaireid == null) {
                return flexPanelAp;
            }
            DynamicObject questionnaire = BusinessDataServiceHelper.loadSingle(questionnaireid, BDTAXR_QUESTIONNAIRE_SET, String.join(",", "setentry", "setentry.seq", "setentry_optionset", "setentry_problemdesc", "setentry_problemtype", "setentry_standardscore", "subentry", "subentry.seq", "subentry_option", "subentry_standardscore"));
            DynamicObjectCollection setEntry = questionnaire.getDynamicObjectCollection("setentry");
            int index = 0;
            for (DynamicObject setEntryRow : setEntry) {
                index++;
                FlexPanelAp questionItemFlex = createQuestionItemBySetEntryRow(setEntryRow, index);
                flexPanelAp.getItems().add(questionItemFlex);
            }
            // Cache writes are skipped when no page cache is available.
            if (this.getPageCache() != null)
                this.getPageCache().put(CACHE_MAXQUESNUMBER, String.valueOf(setEntry.size()));
            return flexPanelAp;
        } else {
            if (questionnaireid == null) {
                return flexPanelAp;
            }
            DynamicObject[] setEntry = BusinessDataServiceHelper.load(BDTAXR_QUESTIONANSWER, String.join(",", "setentry", "setentry.seq", "setentry_optionset", "setentry_problemdesc", "setentry_problemtype", "setentry_standardscore", "subentry", "subentry.seq", "subentry_option", "subentry_standardscore"), new QFilter[]{questionnaireidFilter, metadatanaidFilter});
            int index = 0;
            // 按 "id" 字段值的字典序从小到大排序后再遍历
            List<DynamicObject> collect = (Arrays.stream(setEntry)).sorted((a, b) -> a.getString("id").compareTo(b.getString("id"))).collect(Collectors.toList());
            for (DynamicObject setEntryRow : collect) {
                index++;
                FlexPanelAp questionItemFlex = createQuestionItemBySetEntryRow(setEntryRow, index);
                flexPanelAp.getItems().add(questionItemFlex);
            }
            if (this.getPageCache() != null)
                this.getPageCache().put(CACHE_MAXQUESNUMBER, String.valueOf(setEntry.length));
        }
        return flexPanelAp;
    }

    /**
     * 按题型构建题目
     */
    protected FlexPanelAp createQuestionItemBySetEntryRow(DynamicObject setEntryRow, int index) {
        // 问题类型
        String problemType = setEntryRow.getString("setentry_problemtype");
        // ID
        String rowPkValue = setEntryRow.getPkValue().toString();
        // key
        String key = rowPkValue + "_" + index;
        // 第一层容器
        FlexPanelAp flexPanelAp = createFlexPanelAp(key);
        // 打标签
        String idAndKey = "quesname_" + setEntryRow.getPkValue();
        // Labels read "sequence、description", and the input-score label also shows the full mark;
        // the panel key is appended to the panel-key cache even for unknown types, which then stay
        // as empty panels.
        String name = null;
        switch (problemType) {
            case "choice":
                // 选择题
                name = index + "、" + setEntryRow.getLocaleString("setentry_problemdesc").getLocaleValue();
                createLabelAp(name, flexPanelAp, idAndKey);
                createChoiceQuesItem(setEntryRow, flexPanelAp);
                break;
            case "oneticketveto":
                // 一票否决题
                name = index + "、" + setEntryRow.getLocaleString("setentry_problemdesc").getLocaleValue();
                createLabelAp(name, flexPanelAp, idAndKey);
                createOneTicketVetoItem(setEntryRow, flexPanelAp);
                break;
            case "inputscore":
                //录入分数题
                name = String.format(ResManager.loadKDString("%1$s、%2$s（满分%3$s分）", "QuestionnairePreviewEditPlugin_5", "taxc-bdtaxr"), index, setEntryRow.getLocaleString("setentry_problemdesc").getLocaleValue(), setEntryRow.getInt("setentry_standardscore"));
                createLabelAp(name, flexPanelAp, idAndKey);
                createInputScoreQuesItem(setEntryRow, flexPanelAp);
                break;
            case "essayque":
                //简答题
                name = index + "、" + setEntryRow.getLocaleString("setentry_problemdesc").getLocaleValue();
                createLabelAp(name, flexPanelAp, idAndKey);
                createEssayQueQuesItem(setEntryRow, flexPanelAp);
                break;
            default:
                break;
        }
        putDynamicFlexKeyToCache(key);
        return flexPanelAp;
    }

    /**
     * The label's id and key are "quesname_<rowPk>"; its text carries the numbered question.
     */
    protected void createLabelAp(String name, FlexPanelAp flexPanelAp, String idAndKey) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(idAndKey);
        labelAp.setKey(idAndKey);
        labelAp.setName(new LocaleString(name));
        flexPanelAp.getItems().add(labelAp);
    }

    /**
     * The text field hides its title because the label above already shows the question; its key
     * goes into the field-key cache so its value is loaded and saved.
     */
    protected void createEssayQueQuesItem(DynamicObject setEntryRow, FlexPanelAp flexPanelAp) {
        String rowPkValue = setEntryRow.getPkValue().toString();
        String idAndKey = PREFIX_ESSAYQUEQUES + rowPkValue;
        String name = setEntryRow.getLocaleString("setentry_problemdesc").getLocaleValue();
        // 简答题字段
        FieldAp textFieldAp = createFieldApTextFieldAp(idAndKey, name);
        flexPanelAp.getItems().add(textFieldAp);
        // 动态模型
        putDynamicFieldIdToCache(idAndKey);
    }

    /**
     * Same layout as the essay field but with an integer field; the key is cached for loading and
     * saving.
     */
    protected void createInputScoreQuesItem(DynamicObject setEntryRow, FlexPanelAp flexPanelAp) {
        String rowPkValue = setEntryRow.getPkValue().toString();
        String idAndKey = PREFIX_INPUTSCOREQUES + rowPkValue;
        String name = setEntryRow.getLocaleString("setentry_problemdesc").getLocaleValue();
        // 录入分数题字段
        FieldAp integerField = createFieldApIntegerFieldAp(idAndKey, name);
        flexPanelAp.getItems().add(integerField);
        // 动态模型
        putDynamicFieldIdToCache(idAndKey);
    }

    /**
     * Adds a yes and a no radio button sharing the group key, then the group field itself; the
     * item values YES and NO are what the model holds and what updateOneTickerVetoRow reads, while
     * the labels come from the localized answer texts.
     */
    protected void createOneTicketVetoItem(DynamicObject setEntryRow, FlexPanelAp flexPanelAp) {
        String rowPkValue = setEntryRow.getPkValue().toString();
        String radioGroupFieldKey = PREFIX_ONETICKETVETOQUES + rowPkValue;
        String keyAndId = PREFIX_ONETICKETITEM + rowPkValue + YES;
        String name = getYesAnswerValue();
        craeteOneTicketItemFieldAp(radioGroupFieldKey, keyAndId, name, flexPanelAp, YES);
        keyAndId = PREFIX_ONETICKETITEM + rowPkValue + NO;
        name = getNoAnswerValue();
        craeteOneTicketItemFieldAp(radioGroupFieldKey, keyAndId, name, flexPanelAp, NO);
        // 一票否决题字段
        RadioGroupField rgf = new RadioGroupField();
        rgf.setKey(radioGroupFieldKey);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(radioGroupFieldKey);
        fieldAp.setField(rgf);
        flexPanelAp.getItems().add(fieldAp);
        // 动态模型
        putDynamicFieldIdToCache(radioGroupFieldKey);
    }

    /**
     * Builds one 22px radio button bound to its group through setGroup, with item as the value the
     * group takes when it is chosen.
     */
    protected void craeteOneTicketItemFieldAp(String radioGroupFieldKey, String keyAndId, String name, FlexPanelAp flexPanelAp, String item) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(keyAndId);
        fieldAp.setKey(keyAndId);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setHeight(new LocaleString("22px"));
        RadioField rf = new RadioField();
        rf.setId(keyAndId);
        rf.setKey(keyAndId);
        rf.setName(new LocaleString(name));
        rf.setItems(item);
        rf.setGroup(radioGroupFieldKey);
        fieldAp.setField(rf);
        flexPanelAp.getItems().add(fieldAp);

    }

    /**
     * 新增封装单选字段 FieldAp
     *
     * @param flexPanelAp
     */
    protected void createChoiceQuesItem(DynamicObject setEntryRow, FlexPanelAp flexPanelAp) {
        // 选择题字段
        createFieldApRadioGroupField(flexPanelAp, setEntryRow);
    }

    /**
     * Adds one full-width radio button per option row, then the group field; only the group key
     * goes into the field-key cache, since the group holds the chosen value.
     */
    protected void createFieldApRadioGroupField(FlexPanelAp flexPanelAp, DynamicObject setEntryRow) {
        String radioGroupFieldKey = PREFIX_CHOICEQUES + setEntryRow.getPkValue();
        DynamicObjectCollection subEntry = setEntryRow.getDynamicObjectCollection("subentry");
        FieldAp radioFieldAp = null;
        for (DynamicObject subEntryRow : subEntry) {
            radioFieldAp = createFieldApRadioField(radioGroupFieldKey, subEntryRow);
            radioFieldAp.setWidth(new LocaleString("100%"));
            flexPanelAp.getItems().add(radioFieldAp);
        }
        RadioGroupField rf = new RadioGroupField();
        rf.setKey(radioGroupFieldKey);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(radioGroupFieldKey);
        fieldAp.setField(rf);
        flexPanelAp.getItems().add(fieldAp);
        putDynamicFieldIdToCache(radioGroupFieldKey);
    }

    /*
     * 将布局组件的key追加到缓存，用于分页
     */
    protected void putDynamicFlexKeyToCache(String key) {
        // Appends a panel key, e.g. "101_1" plus "102_2" gives "101_1@@@102_2"; without a page
        // cache the key is dropped.
        IPageCache pageCache = this.getPageCache();
        if (pageCache == null) {
            return;
        }
        String cacheDynamicObjectItem = pageCache.get(CACHE_DYNAMICFLEXKEY);
        if (cacheDynamicObjectItem == null) {
            cacheDynamicObjectItem = key;
        } else {
            cacheDynamicObjectItem = cacheDynamicObjectItem + SPLITSTR + key;
        }
        pageCache.put(CACHE_DYNAMICFLEXKEY, cacheDynamicObjectItem);
    }

    /*
     * 将动态字段的key追加到缓存，以便赋值使用
     */
    protected void putDynamicFieldIdToCache(String itemKey) {
        // Appends a model field key in the same way; the order of keys fixes the order used to
        // build answer comparison strings.
        IPageCache pageCache = this.getPageCache();
        if (pageCache == null) {
            return;
        }
        String cacheDynamicObjectItem = pageCache.get(CACHE_DYNAMICOBJECTITEM);
        if (cacheDynamicObjectItem == null) {
            cacheDynamicObjectItem = itemKey;
        } else {
            cacheDynamicObjectItem = cacheDynamicObjectItem + SPLITSTR + itemKey;
        }
        // 更新动态模型
        pageCache.put(CACHE_DYNAMICOBJECTITEM, cacheDynamicObjectItem);
    }

    protected FieldAp createFieldApRadioField(String radioGroupFieldKey, DynamicObject subEntryRow) {
        //单选按钮
        String subEntryId = subEntryRow.getPkValue().toString();
        String keyAndId = PREFIX_CHOICEITEM + subEntryId;
        String name = String.format(ResManager.loadKDString("%1$s（%2$s分）", "QuestionnairePreviewEditPlugin_6", "taxc-bdtaxr"), subEntryRow.getLocaleString("subentry_option").getLocaleValue(), subEntryRow.getInt("subentry_standardscore"));
        String item = subEntryRow.getString("subentry_standardscore") + SPLITSTR + subEntryId;
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(keyAndId);
        fieldAp.setKey(keyAndId);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setHeight(new LocaleString("22px"));
        RadioField rf = new RadioField();
        rf.setId(keyAndId);
        rf.setKey(keyAndId);
        rf.setName(new LocaleString(name));
        rf.setItems(item);
        rf.setGroup(radioGroupFieldKey);
        fieldAp.setField(rf);
        return fieldAp;
    }


    /**
     * setZeroShow makes a zero value visible instead of blank.
     */
    protected FieldAp createFieldApIntegerFieldAp(String idAndKey, String name) {
        // 录入分数题字段
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(idAndKey);
        fieldAp.setKey(idAndKey);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setShowTitle(false);
        IntegerField integerField = new IntegerField();
        integerField.setId(idAndKey);
        integerField.setKey(idAndKey);
        integerField.setZeroShow(true);
        fieldAp.setField(integerField);
        return fieldAp;

    }

    /**
     * Plain text field with a white background and no title.
     */
    protected FieldAp createFieldApTextFieldAp(String idAndKey, String name) {
        // 简答题字段
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(idAndKey);
        fieldAp.setKey(idAndKey);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setShowTitle(false);
        TextField textField = new TextField();
        textField.setId(idAndKey);
        textField.setKey(idAndKey);
        fieldAp.setField(textField);
        return fieldAp;

    }

    /**
     * Column-direction panel at full width with a 10px bottom margin between questions and
     * zero-width borders.
     */
    protected FlexPanelAp createFlexPanelAp(String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setGrow(1);
        flexPanelAp.setShrink(1);
        flexPanelAp.setKey(key);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("0px");
        margin.setRight("0px");
        margin.setTop("0px");
        margin.setBottom("10px");
        style.setMargin(margin);
        Border border = new Border();
        border.setBottom("0px_solid_#CED7DE");
        border.setLeft("0px_solid_#CED7DE");
        border.setRight("0px_solid_#CED7DE");
        border.setTop("0px_solid_#CED7DE");
        style.setBorder(border);
        flexPanelAp.setDirection("column");
        flexPanelAp.setWidth(new LocaleString("100%"));
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /**
     * 返回每页的题目数量
     */
    protected int getPagingNumber() {
        // Page size of 10 questions; overriding it changes the window width used by paging.
        return 10;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The checks run in order: a blank answer from a failed save blocks the close once, a
        // finished reset or save closes quietly, a close already confirmed closes quietly, and
        // otherwise the change prompt runs.
        super.beforeClosed(e);
        Boolean equals = Boolean.FALSE;
        // reinput is set by the insert methods when the scoring operation met an empty answer; it
        // is reset to false so only this close attempt is blocked.
        if ("true".equals(this.getPageCache().get("reinput"))) {
            e.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("存在未填写的答案，请返回填写", "QuestionnairePreviewEditPlugin_7", "taxc-bdtaxr"));
            getPageCache().put("reinput", "false");
            return;
        }
        // After reset or a successful scoring operation the answers are already handled, so no
        // prompt is needed.
        if ("true".equals(this.getPageCache().get("resetOpe")) || "true".equals(this.getPageCache().get("saveOpe")))
            return;
        // Repeats the comparison of beforeCloseClick for closes that did not come through the
        // close button, such as closing the view directly.
        if (!"true".equals(this.getPageCache().get("clickClose"))) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String metadataname = (String) formShowParameter.getCustomParam(METADATANAME);
            if (!StringUtils.equals(BDTAXR_QUESTIONNAIRE_SET, metadataname)) {
                //原始答案
                String originAnswerList = getOldAnswerList();
                //当前填写答案
                String currentAnswerList = null;
                //提醒是否保存

                updateParentData(CLOSE);
                if ("".equals(originAnswerList) && (null != getPageCache().get("currentAnswerList")))
                    currentAnswerList = (getPageCache().get("currentAnswerList")).replace("null", "").replace("0", "");
                else currentAnswerList = getPageCache().get("currentAnswerList");
                if (null != originAnswerList && null != currentAnswerList)
                    equals = currentAnswerList.equals(originAnswerList);
                if (null == originAnswerList && null == currentAnswerList)
                    equals = Boolean.TRUE;
                if (!equals) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE, this);
                    Map<Integer, String> btnNameMaps = new HashMap<>(2);
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "QuestionnairePreviewEditPlugin_0", "taxc-bdtaxr"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "QuestionnairePreviewEditPlugin_1", "taxc-bdtaxr"));
                    MessageBoxOptions options = MessageBoxOptions.YesNo;
                    String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "QuestionnairePreviewEditPlugin_2", "taxc-bdtaxr");
                    this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

                    e.setCancel(true);
                }
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the scoring operation has a before-hook; other operations pass straight to super.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(RETURNSCORE, operateKey)) {
            beforeReturnScore(args);
        }
        super.beforeDoOperation(args);
    }

    /**
     * Empty hook for subclasses; setting cancel on args here stops the scoring operation.
     */
    protected void beforeReturnScore(BeforeDoOperationEventArgs args) {
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A successful scoring operation marks saveOpe so closing will not prompt, then writes
        // answers and returns the score; a successful reset opens the reset confirmation.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (StringUtils.equals(RETURNSCORE, operateKey) && operationResult.isSuccess()) {
            getPageCache().put("saveOpe", "true");
            updateParentData(operateKey);
        } else if (StringUtils.equals(RESET, operateKey) && operationResult.isSuccess()) resetData();

        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * The dialog uses Retry for confirming and Cancel for returning to edit; it shares the CLOSE
     * callback id, and confirmCallBack sends Retry to deleteAndResetAnswer.
     */
    protected void resetData() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "QuestionnairePreviewEditPlugin_0", "taxc-bdtaxr"));
        btnNameMaps.put(MessageBoxResult.Retry.getValue(), ResManager.loadKDString("确认重置", "QuestionnairePreviewEditPlugin_11", "taxc-bdtaxr"));
        MessageBoxOptions options = MessageBoxOptions.RetryCancel;
        String msg = ResManager.loadKDString("继续操作将清空问卷答案，并重新填报最新的问卷，请确认是否重置？", "QuestionnairePreviewEditPlugin_10", "taxc-bdtaxr");
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * Used for CLOSE, where only currentAnswerList is refreshed, and for RETURNSCORE, where
     * answers are saved and the score is returned; the one-ticket-veto flag is cleared first
     * because updateOneTickerVetoRow sets it during this call.
     */
    protected void updateParentData(String operateKey) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String questionnaireid = (String) formShowParameter.getCustomParam(QUESTIONNAIREID);
        String metadataname = (String) formShowParameter.getCustomParam(METADATANAME);
        List<String> metadataids = (List<String>) formShowParameter.getCustomParam(METADATAIDS);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getPageCache().remove("isOneTickerVeto");
        // With several targets each object is handled separately: stored rows are updated,
        // otherwise the questionnaire is copied for it.
        if (metadataids.size() > 1) {
            //复制问卷，已有答案的对象更新其答案
            for (String metadataid : metadataids) {
                DynamicObject[] answerEntry = BusinessDataServiceHelper.load(BDTAXR_QUESTIONANSWER, FIELDS, new QFilter[]{new QFilter("setentry_questionnaireid", "=", questionnaireid), new QFilter("setentry_metadataid", "=", metadataid)});
                if (answerEntry.length > 0) insertAnswerArrary(answerEntry, operateKey);
                else copyQuestionnaire(questionnaireid, metadataname, metadataid, operateKey);
            }
            // The score is averaged by integer division, e.g. 30 and 25 for two targets give 55 /
            // 2 = 27.
            totalScore /= metadataids.size();
            if (RETURNSCORE.equals(operateKey)) {
                // A one-ticket-veto answered yes forces the returned score to 0.
                if ("true".equals(this.getPageCache().get("isOneTickerVeto"))) customParams.put("totalScore", 0);
                else customParams.put("totalScore", totalScore);
                this.getView().returnDataToParent(customParams);
            }
        } else {
            // 动态模型字段
            QFilter questionnaireidFilter = new QFilter("setentry_questionnaireid", "=", questionnaireid);
            QFilter metadataidFilter = new QFilter("setentry_metadataid", "in", metadataids);
            boolean exists = QueryServiceHelper.exists(BDTAXR_QUESTIONANSWER, new QFilter[]{questionnaireidFilter, metadataidFilter});
            // A single target with stored rows updates those rows; without them the questionnaire
            // is copied for its only id.
            if (exists) {
                //加载已有答案
                DynamicObject[] answerEntry = BusinessDataServiceHelper.load(BDTAXR_QUESTIONANSWER, FIELDS, new QFilter[]{questionnaireidFilter, metadataidFilter});
                insertAnswerArrary(answerEntry, operateKey);

            } else {
                copyQuestionnaire(questionnaireid, metadataname, metadataids.get(0), operateKey);
            }
            if (RETURNSCORE.equals(operateKey)) {
                if ("true".equals(this.getPageCache().get("isOneTickerVeto"))) customParams.put("totalScore", 0);
                else customParams.put("totalScore", totalScore);
                this.getView().returnDataToParent(customParams);
            }
        }

    }

    /**
     * Creates one unsaved answer row per questionnaire set row, copying question text, type,
     * scores, option set, answer and option subentries, and tagging it with the caller's name,
     * object id and questionnaire id; setentry_sourcechoiceid keeps the source row id because the
     * field keys were built from set row ids.
     */
    private void copyQuestionnaire(String questionnaireid, String metadataname, String metadataid, String operateKey) {
        //复制问卷
        DynamicObject questionnaireObject = BusinessDataServiceHelper.loadSingle(BDTAXR_QUESTIONNAIRE_SET, "setentry,setentry.setentry_problemtype,setentry.setentry_problemdesc,setentry.setentry_standardscore,setentry.setentry_optionset,setentry.setentry_userid,setentry.setentry_answer,setentry.setentry_finalscore,setentry.subentry,subentry.subentry_option,subentry.subentry_standardscore", new QFilter[]{new QFilter("id", "=", Long.valueOf(questionnaireid))});
        DynamicObjectCollection setEntry = questionnaireObject.getDynamicObjectCollection("setentry");
        DynamicObjectCollection answerEntry = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : setEntry) {
            DynamicObject answerobject = BusinessDataServiceHelper.newDynamicObject(BDTAXR_QUESTIONANSWER);
            answerobject.set("setentry_problemdesc", dynamicObject.get("setentry_problemdesc"));
            answerobject.set("setentry_problemtype", dynamicObject.get("setentry_problemtype"));
            answerobject.set("setentry_standardscore", dynamicObject.get("setentry_standardscore"));
            answerobject.set("setentry_optionset", dynamicObject.get("setentry_optionset"));
            answerobject.set("setentry_answer", dynamicObject.get("setentry_answer"));
            answerobject.set("setentry_finalscore", dynamicObject.get("setentry_finalscore"));
            answerobject.set("setentry_metadataname", metadataname);
            answerobject.set("setentry_metadataid", metadataid);
            answerobject.set("setentry_questionnaireid", questionnaireid);
            answerobject.set("setentry_sourcechoiceid", dynamicObject.get("id"));
            DynamicObjectCollection subentry = dynamicObject.getDynamicObjectCollection("subentry");
            DynamicObjectCollection subentryCollection = answerobject.getDynamicObjectCollection("subentry");
            for (DynamicObject object : subentry) {
                DynamicObject subentryentity = subentryCollection.addNew();
                subentryentity.set("subentry_option", object.get("subentry_option"));
                object.get("subentry_standardscore");
                subentryentity.set("subentry_standardscore", object.get("subentry_standardscore"));
            }
            answerEntry.add(answerobject);
        }
        // Answers are filled in and, for the scoring operation, saved by insertAnswerCollection.
        insertAnswerCollection(answerEntry, operateKey);
    }

    /**
     * Walks the cached field keys in order, reading each model value into the change-detection
     * string and, for the scoring operation, into the stored row whose id matches the key; the
     * rows are then saved in a new transaction.
     */
    private void insertAnswerArrary(DynamicObject[] answerEntry, String operateKey) {
        // 为动态字段赋值
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 动态字段拼接的ID
        String cacheDynamicObjectItem = this.getPageCache().get(CACHE_DYNAMICOBJECTITEM);
        String[] dynamicItemArray = cacheDynamicObjectItem.split(SPLITSTR);
        StringBuilder currentAnswerList = new StringBuilder();
        Object itemValue = null;
        String itemType = null;
        String itemId = null;
        String[] splitArray = null;
        for (String dynamicItem : dynamicItemArray) {
            itemValue = dataEntity.get(dynamicItem);
            // Only the scoring operation treats an empty answer as an error, flagging reinput and
            // stopping before any save; for CLOSE an unset value is appended as the text "null".
            if (RETURNSCORE.equals(operateKey) && (itemValue == null || itemValue.equals(""))) {
                getPageCache().put("reinput", "true");
                return;
            }
            currentAnswerList.append(itemValue);
            // The cache entry is refreshed after each key, so it holds the values up to the last
            // key reached.
            getPageCache().put("currentAnswerList", currentAnswerList.toString());
            splitArray = dynamicItem.split("_");
            itemType = splitArray[0];
            itemId = splitArray[1];
            if (RETURNSCORE.equals(operateKey)) {
                for (DynamicObject answerEntryRow : answerEntry) {
                    // Every row is offered every key; updateFinalScoreToSetEntry only writes the
                    // row whose id and type match.
                    updateFinalScoreToSetEntry(itemType, itemId, answerEntryRow, itemValue, Boolean.FALSE);
                }
            }
        }
        if (RETURNSCORE.equals(operateKey)) {
            // The save runs in its own transaction; a failure marks it for rollback, is rethrown
            // wrapped, and the handle is closed in every case.
            TXHandle h = TX.requiresNew();
            try {
                SaveServiceHelper.save(answerEntry);
                getPageCache().put("saved", "true");
                getPageCache().put("reinput", "false");
            } catch (Throwable t) {
                h.markRollback();
                throw new RuntimeException(t);
            } finally {
                h.close();
            }
        }
    }

    /**
     * Same walk as insertAnswerArrary for freshly copied rows, which have no stored ids yet, so
     * rows are matched by setentry_sourcechoiceid; it also shows the blank-answer error itself and
     * does nothing when no field keys are cached.
     */
    private void insertAnswerCollection(DynamicObjectCollection answerEntry, String operateKey) {
        // 为动态字段赋值
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 动态字段拼接的ID
        String cacheDynamicObjectItem = this.getPageCache().get(CACHE_DYNAMICOBJECTITEM);
        if (null != cacheDynamicObjectItem) {
            String[] dynamicItemArray = cacheDynamicObjectItem.split(SPLITSTR);
            StringBuilder currentAnswerList = new StringBuilder();
            Object itemValue = null;
            String itemType = null;
            String itemId = null;
            String[] splitArray = null;
            for (String dynamicItem : dynamicItemArray) {
                itemValue = dataEntity.get(dynamicItem);
                if (RETURNSCORE.equals(operateKey) && (itemValue == null || itemValue.equals(""))) {
                    getView().showErrorNotification(ResManager.loadKDString("存在未填写的答案，请返回填写", "QuestionnairePreviewEditPlugin_7", "taxc-bdtaxr"));
                    getPageCache().put("reinput", "true");
                    return;
                }
                // The value is read again here; it is the same model field read above.
                itemValue = dataEntity.get(dynamicItem);
                currentAnswerList.append(itemValue);
                getPageCache().put("currentAnswerList", currentAnswerList.toString());
                splitArray = dynamicItem.split("_");
                itemType = splitArray[0];
                itemId = splitArray[1];
                if (RETURNSCORE.equals(operateKey)) {
                    for (DynamicObject answerEntryRow : answerEntry) {
                        updateFinalScoreToSetEntry(itemType, itemId, answerEntryRow, itemValue, Boolean.TRUE);
                    }
                }
            }
            if (RETURNSCORE.equals(operateKey)) {
                TXHandle h = TX.requiresNew();
                try {
                    // The collection is turned into an array because the save helper takes one.
                    SaveServiceHelper.save(answerEntry.toArray(new DynamicObject[0]));
                    getPageCache().put("saved", "true");
                    getPageCache().put("reinput", "false");
                } catch (Throwable t) {
                    h.markRollback();
                    throw new RuntimeException(t);
                } finally {
                    h.close();
                }
            }
        }

    }

    /**
     * Builds the stored-answer string compared on close: null for several targets (after putting
     * "" under originanswerlist) or when no field keys are cached, "" when a single target has no
     * stored rows, otherwise the initial values of the matching rows concatenated in field-key
     * order.
     */
    private String getOldAnswerList() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> metadataids = (List<String>) formShowParameter.getCustomParam(METADATAIDS);
        String questionnaireid = (String) formShowParameter.getCustomParam(QUESTIONNAIREID);
        if (metadataids.size() > 1) {
            //复制问卷
            this.getPageCache().put("originanswerlist", "");
            return null;
        } else {
            StringBuilder originAnswerList = new StringBuilder();
            // 动态模型字段
            QFilter questionnaireidFilter = new QFilter("setentry_questionnaireid", "=", questionnaireid);
            QFilter metadatanaidFilter = new QFilter("setentry_metadataid", "in", metadataids);
            boolean exists = QueryServiceHelper.exists(BDTAXR_QUESTIONANSWER, new QFilter[]{questionnaireidFilter, metadatanaidFilter});
            if (exists) {
                //加载已有答案
                DynamicObject[] answerEntry = BusinessDataServiceHelper.load(BDTAXR_QUESTIONANSWER, FIELDS, new QFilter[]{questionnaireidFilter, metadatanaidFilter});
                // 动态字段拼接的ID
                String cacheDynamicObjectItem = this.getPageCache().get(CACHE_DYNAMICOBJECTITEM);
                // Without field keys there is nothing to compare, so null is returned.
                if (cacheDynamicObjectItem == null) return null;
                // 动态字段拼接的ID 拆分
                String[] itemArray = cacheDynamicObjectItem.split(SPLITSTR);
                String[] splitArray = null;
                String itemType = null;
                String itemId = null;
                String rowId = null;
                String problemType = null;
                Object itemValue = null;
                for (String itemArrayOne : itemArray) {
                    splitArray = itemArrayOne.split("_");
                    itemType = splitArray[0];
                    itemId = splitArray[1];
                    for (DynamicObject answerEntryRow : answerEntry) {
                        rowId = answerEntryRow.getString("id");
                        problemType = answerEntryRow.getString("setentry_problemtype");
                        if (StringUtils.equals(itemId, rowId) && StringUtils.equals(itemType, problemType)) {
                            itemValue = getInitValueFormSetEntryRow(answerEntryRow, itemId);
                            // Values are joined without separators, e.g. "5@@@2001" and 8 give
                            // "5@@@20018", matching how the current string is built from the same
                            // fields.
                            originAnswerList.append(itemValue);
                            break;
                        }
                    }

                }
            }
            return originAnswerList.toString();
        }
    }

    /**
     * 去找到具体的答案分录行
     *
     * @param itemType       问题类型
     * @param itemId         答案分录ID
     * @param answerEntryRow 答案分录
     * @param itemValue      动态字段的值
     */
    protected void updateFinalScoreToSetEntry(String itemType, String itemId, DynamicObject answerEntryRow, Object itemValue, Boolean isBlank) {
        // isBlank true means the rows are fresh copies whose own id differs from the field key id,
        // so the copied source id is compared instead; only a row matching both type and id is
        // updated.
        String problemType = answerEntryRow.getString("setentry_problemtype");
        String rowId = null;
        if (isBlank) rowId = answerEntryRow.getString("setentry_sourcechoiceid");
        else rowId = answerEntryRow.getString("id");
        if (StringUtils.equals(problemType, itemType) && StringUtils.equals(itemId, rowId)) {
            updateFinalScoreByPropertyType(problemType, answerEntryRow, itemValue, itemId, isBlank);
        }

    }

    /**
     * Writes one answer by problem type; unknown types leave the row unchanged.
     */
    protected void updateFinalScoreByPropertyType(String problemType, DynamicObject answerEntryRow, Object itemValue, Object itemid, Boolean isBlank) {
        switch (problemType) {
            case "choice":
                // 选择题
                updateChoiceRow(answerEntryRow, itemValue, itemid, isBlank);
                break;
            case "essayque":
                //简答题
                updateEssayQueRow(answerEntryRow, itemValue);
                break;
            case "inputscore":
                //录入分数题
                updateInputScoreRow(answerEntryRow, itemValue);
                break;
            case "oneticketveto":
                // 一票否决题
                updateOneTickerVetoRow(answerEntryRow, itemValue);
                break;
            default:
                break;
        }
    }

    protected void updateChoiceRow(DynamicObject answerEntryRow, Object itemValue, Object itemid, Boolean isBlank) {
        if (isBlank) {
            //拿原始问卷选题分录
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // For copied rows the options are read from the questionnaire set, picking the set row
            // whose id equals the key id.
            String questionnaireid = (String) formShowParameter.getCustomParam(QUESTIONNAIREID);
            DynamicObject questionnaireObject = BusinessDataServiceHelper.loadSingle(BDTAXR_QUESTIONNAIRE_SET, "setentry.subentry,subentry.subentry_option,subentry.subentry_standardscore", new QFilter[]{new QFilter("id", "=", Long.valueOf(questionnaireid))});
            DynamicObjectCollection setentry = questionnaireObject.getDynamicObjectCollection("setentry");
            DynamicObjectCollection setEntry = setentry.stream()
                    .filter(s -> (s.getString("id").equals(String.valueOf(itemid))))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            // The first filtered set row supplies the options.
            DynamicObjectCollection subEntry = setEntry.get(0).getDynamicObjectCollection("subentry");
            String standardScore = null;
            String itemValStr = null;
            for (DynamicObject subEntryRow : subEntry) {
                standardScore = subEntryRow.getString("subentry_standardscore");
                itemValStr = itemValue.toString();
                // The score is compared as text, so "5" must equal the stored score's string form.
                if (StringUtils.equals(standardScore, (itemValStr.split(SPLITSTR))[0]) && StringUtils.equals(subEntryRow.getPkValue().toString(), (itemValStr.split(SPLITSTR))[1])) {
                    answerEntryRow.set("setentry_answer", subEntryRow.get("subentry_option"));
                    answerEntryRow.set("setentry_finalscore", subEntryRow.get("subentry_standardscore"));
                    totalScore += subEntryRow.getInt("subentry_standardscore");
                    break;
                }
            }
        } else {
            // For stored rows the options are reloaded from the answer row itself by its id.
            DynamicObject questionnaireObject = BusinessDataServiceHelper.loadSingle(BDTAXR_QUESTIONANSWER, "subentry.subentry_option,subentry.subentry_standardscore", new QFilter[]{new QFilter("id", "=", Long.valueOf(itemid.toString()))});
            DynamicObjectCollection subEntry = questionnaireObject.getDynamicObjectCollection("subentry");
            String standardScore = null;
            String itemValStr = null;
            for (DynamicObject subEntryRow : subEntry) {
                standardScore = subEntryRow.getString("subentry_standardscore");
                itemValStr = itemValue.toString();
                if (StringUtils.equals(standardScore, (itemValStr.split(SPLITSTR))[0]) && StringUtils.equals(subEntryRow.getPkValue().toString(), (itemValStr.split(SPLITSTR))[1])) {
                    answerEntryRow.set("setentry_answer", subEntryRow.get("subentry_option"));
                    answerEntryRow.set("setentry_finalscore", subEntryRow.get("subentry_standardscore"));
                    totalScore += subEntryRow.getInt("subentry_standardscore");
                    break;
                }
            }
        }
    }

    /**
     * The essay text is stored as the answer; it does not change the score.
     */
    protected void updateEssayQueRow(DynamicObject setEntryRow, Object itemValue) {
        setEntryRow.set("setentry_answer", new LocaleString(itemValue.toString()));
    }

    /**
     * Digit-only input such as "8" becomes the final score and answer and is added to totalScore;
     * anything else, such as "-3", stores -1 in both and adds nothing.
     */
    protected void updateInputScoreRow(DynamicObject setEntryRow, Object itemValue) {
        if (isNumeric(itemValue.toString())) {
            setEntryRow.set("setentry_finalscore", itemValue);
            setEntryRow.set("setentry_answer", new LocaleString(itemValue.toString()));
            totalScore += Integer.parseInt(String.valueOf(itemValue));
        } else {
            setEntryRow.set("setentry_finalscore", -1);
            setEntryRow.set("setentry_answer", new LocaleString("-1"));
        }
    }

    /**
     * True only for one or more ASCII digits: "007" passes, "" and "-1" fail.
     */
    public static boolean isNumeric(String str) {
        Pattern patternInteger = Pattern.compile("[0-9][0-9]*");
        return patternInteger.matcher(str).matches();
    }

    /**
     * Stores the localized yes or no label as the answer; yes also sets the page cache flag that
     * makes updateParentData return a score of 0.
     */
    protected void updateOneTickerVetoRow(DynamicObject setEntryRow, Object itemValue) {
        boolean result = StringUtils.equals(YES, itemValue.toString());
        if (result) {
            setEntryRow.set("setentry_answer", new LocaleString(getYesAnswerValue()));
            getPageCache().put("isOneTickerVeto", "true");
        } else {
            setEntryRow.set("setentry_answer", new LocaleString(getNoAnswerValue()));
        }
    }

    /**
     * Localized no label, used as the radio text and as the stored answer for no.
     */
    protected String getNoAnswerValue() {
        return ResManager.loadKDString("否（不参与计分）", "QuestionnairePreviewEditPlugin_8", "taxc-bdtaxr");
    }

    /**
     * Localized yes label, used as the radio text, as the stored answer for yes, and as the
     * reference in getOneTicketVetoItemInitValue.
     */
    protected String getYesAnswerValue() {
        return ResManager.loadKDString("是（问卷得0分）", "QuestionnairePreviewEditPlugin_9", "taxc-bdtaxr");
    }
}
