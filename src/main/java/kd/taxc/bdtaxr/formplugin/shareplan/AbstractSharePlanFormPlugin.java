/*
 * Runs a page where each share plan appears as a card in "planentity", with its rules in
 * "ruleentity" and its organizations in "orgentity". Subclasses supply the entity name and how
 * plans are loaded. Loading writes every stored plan into a card and keeps a serialized copy in
 * the card's "olddata", so later edits can be compared with it. Selecting a card copies its number
 * and name into the header fields and takes a "modify" mutex on the plan. Leaving a changed card,
 * closing or refreshing asks for confirmation first. Save and delete run as operations on the
 * share plan entity and are followed by a refresh, and page-cache keys such as "oldRow", "newRow",
 * "id_lock", "afterSelectRow", "afterSelectRowId", "cardIndexs" and "focusCardIndex" carry state
 * between these events.
 */
package kd.taxc.bdtaxr.formplugin.shareplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.bdtaxr.common.constant.SharePlanConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description:共享方案基础表单插件
 */
public abstract class AbstractSharePlanFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener, BeforeF7SelectListener, SearchEnterListener {

    private static final Log LOGGER = LogFactory.getLog(AbstractSharePlanFormPlugin.class);

    /**
     * 卡片视图（cardap）与 方案页签（planentity）字段映射
     */
    protected Map<String, String> planFieldMap = new HashMap<>();

    /**
     * 操作校验锁
     */
    protected List<String> lockOperate = Arrays.asList("save", "plandel");

    /**
     * initData runs first so planFieldMap is filled before any event reads it; then this plugin is
     * registered for card selection changes, which drive header refresh, locking and the
     * unsaved-change prompt in selectRowsChange.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 初始化数据
        initData();

        CardEntry planentity = this.getControl("planentity");
        planentity.addSelectRowsListener(this);
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        // Keys are header/entity fields and values are the matching card fields; buildDataSet,
        // isDataChange and createNewPlan read the "number" and "name" keys directly, so an
        // overriding subclass must keep both entries.
        planFieldMap.put("name", "carname");
        planFieldMap.put("number", "carnumber");
    }

    /**
     * Toolbar clicks reach beforeItemClick and itemClick, F7 lookups on "org" and "rule" reach
     * beforeF7Select, and Enter in the search box reaches search.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbarMain = this.getControl("toolbarap");
        toolbarMain.addItemClickListener(this);
        OrgEdit taxOrgEdit = this.getControl("org");
        taxOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit ruleEdit = this.getControl("rule");
        ruleEdit.addBeforeF7SelectListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        // 支持点击放大镜图标进行搜索
        search.addClickListener(this);
    }

    /**
     * loadFormData fills the cards from storage, and it also consumes "afterSelectRowId" left by
     * planSave, so the saved plan can be reselected once binding finishes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        getPageCache().put("init", "true");
        this.loadFormData();
        // 权限控制
        checkPermission();
    }

    /**
     * Runs after the model is bound to the view: a card is selected first, which takes the lock
     * and fills the header, and then the empty-state panels are toggled by row count.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initSelectRow();
        this.setVisible();
    }

    /**
     * 初始化选择行
     */
    protected void initSelectRow() {
        // "afterSelectRow" is written by planDel or by loadFormData after a save; with no such
        // value the first card is selected.
        String afterSelectRow = getPageCache().get("afterSelectRow");
        if (ObjectUtils.isNotEmpty(afterSelectRow)) {
            // 跳转到删除或保存后记录的行
            this.selectListRow(Integer.parseInt(afterSelectRow));
            // The stored row is used once and then cleared, so later binds fall back to the first
            // card.
            getPageCache().put("afterSelectRow", null);
        } else {
            this.selectListRow(0);
        }
    }

    /**
     * The cached text is compared ignoring case; pressing Enter again with the same text steps to
     * the next match, while new text rebuilds the match list and jumps to its first entry.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        if (StringUtil.equalsIgnoreCase(getPageCache().get("currentSearch"), searchText)) {
            // 搜索内容一致，则跳转
            selectListRowAndPutCache();
        } else {
            // 生成 cardIndexs 搜索无异常情况下，定位数据
            generateCardIndexs(searchText);
            selectListRowAndPutCache();
        }
    }

    /**
     * 生成卡片视图行索引
     *
     * @param searchText
     */
    private void generateCardIndexs(String searchText) {
        // The search text is cached so a repeat search can be recognised; matching card indexes
        // are stored as a JSON map from match order to row, e.g. cards 0 "A01", 1 "B02", 2 "A03"
        // searched with "A0" give {"0":0,"1":2}.
        getPageCache().put("currentSearch", searchText);
        List<Integer> list = new ArrayList<>();
        Map<String, Integer> map = new HashMap<>();
        // Wrapping in % turns the like filter into a contains-match on number or name.
        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter("name", "like", text);
        QFilter numberQ = new QFilter("number", "like", text);

        DataSet dataSet = buildDataSet();
        // One filter holds name-or-number, so a card whose number and name both match is listed
        // only once.
        DataSet tempDataSet = dataSet.filter(nameQ.or(numberQ).toString());
        for (Row row : tempDataSet) {
            list.add(row.getInteger("index"));
        }
        tempDataSet.close();
        // Sorting makes repeated Enter presses walk down the card list in row order.
        Collections.sort(list);
        // Positions 0 to size-1 become string keys, the form JSON keeps for map keys, and
        // selectListRowAndPutCache rebuilds them the same way.
        Stream.iterate(0, i -> i + 1).limit(list.size()).forEach(i -> {
            map.put(String.valueOf(i), list.get(i));
        });
        getPageCache().put("cardIndexs", SerializationUtils.toJsonString(map));
        // With no match, "focusCardIndex" is left as it was, but selectListRowAndPutCache returns
        // early on an empty map, so the old value is not used.
        if (!map.isEmpty()) {
            // focusCardIndex 从头开始
            getPageCache().put("focusCardIndex", "-1");
        }
    }

    /**
     * Also rebuilds the match indexes, so an Enter that follows a suggestion list with the same
     * text steps through those matches.
     */
    @Override
    public List<String> getSearchList(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        this.generateCardIndexs(searchText);
        return this.filterDataSet(searchText);
    }

    /**
     * Edits to a mapped header field are mirrored onto the selected card, e.g. changing header
     * "name" writes "carname" on that row; multilingual values are reduced to the current language
     * first.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (planFieldMap.containsKey(key)) {
            int selectRow = this.getSelectRows();
            if (selectRow >= 0) {
                // A multilingual value collection is turned into the plain string for the request
                // language; if no entry matches, null is written to the card.
                if (newValue instanceof LocaleDynamicObjectCollection) {
                    this.getModel().setValue(planFieldMap.get(key), this.getLangValue(newValue), selectRow);
                } else {
                    this.getModel().setValue(planFieldMap.get(key), newValue, selectRow);
                }
            }
        }

    }

    /**
     * Field names are compared ignoring case, and each lookup goes to its own hook, which is empty
     * unless a subclass overrides it.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (StringUtil.equalsIgnoreCase(event.getProperty().getName(), "org")) {
            setOrgFilter(event);
        } else if (StringUtil.equalsIgnoreCase(event.getProperty().getName(), "rule")) {
            setRuleFilter(event);
        }
    }

    /**
     * 控制使用组织,子类没有控制需求的，可以不用写。
     *
     * @param event
     */
    protected void setOrgFilter(BeforeF7SelectEvent event) {

    }

    /**
     * 控制扣除规则,子类没有控制需求的，可以不用写。
     *
     * @param event
     */
    protected void setRuleFilter(BeforeF7SelectEvent event) {

    }

    /**
     * Lock checks run first and can cancel "save" or "plandel" alone; after that only one of the
     * add, delete or save branches applies.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // 获取选择的方案id
        int rowIndex = this.getSelectRows();
        if (lockOperate.contains(operateKey)) {
            // The row is null when the selected index falls outside the card list, in which case
            // no lock check is made.
            DynamicObject row = this.getSelectRowObj(rowIndex);
            // checkLock returns true only when another user holds the lock, and it has already
            // shown who that is.
            if (!ObjectUtils.isEmpty(row) && checkLock(String.valueOf(row.getLong("id")))) {
                // 已有人占用该方案
                args.setCancel(true);
                return;
            }
        }
        // 新增方案
        if (StringUtil.equalsIgnoreCase(operateKey, "planadd") && checkChangeData(rowIndex)) {
            this.getView().showTipNotification(ResManager.loadKDString("检测到您有更改内容，请先保存后再新增共享方案。", "AbstractSharePlanFormPlugin_0", "taxc-bdtaxr", new Object[0]));
            args.setCancel(true);
        }
        // 删除方案
        else if (StringUtil.equalsIgnoreCase(operateKey, "plandel")) {
            // The delete is executed here, before the operation's own run; afterDoOperation then
            // refreshes the page to reload the cards.
            planDel(args);
        }
        // 保存方案
        else if (StringUtil.equalsIgnoreCase(operateKey, "save") && !checkChangeData(rowIndex) && checkDBChangeData(rowIndex)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已被修改，请刷新后再操作。", "AbstractSharePlanFormPlugin_1", "taxc-bdtaxr", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Each branch matches the operation key ignoring case; the visibility toggle runs afterwards
     * for every operation because adds and deletes change the card count.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, "planadd")) {
            planAdd(args);
        } else if (StringUtil.equalsIgnoreCase(operateKey, "save")) {
            // planSave runs only when the form's own save operation succeeded.
            OperationResult result = args.getOperationResult();
            if (result.isSuccess()) {
                planSave(args);
            }
        } else if (StringUtil.equalsIgnoreCase(operateKey, "plandel")) {
            this.getView().invokeOperation("refresh");
        }
        this.setVisible();
    }

    /**
     * 新增方案
     *
     * @param args
     */
    protected void planAdd(AfterDoOperationEventArgs args) {
        // Works on whichever card is selected once the add operation has finished, giving it a
        // code-rule number and one empty rule row and one empty org row.
        int selectRow = this.getSelectRows();
        this.selectListRow(selectRow);
        // createNewPlan writes the number onto both the header field and the card field mapped to
        // "number".
        this.createNewPlan(selectRow);
        // 设置当前行
        this.getModel().setEntryCurrentRowIndex("planentity", selectRow);
        // 扣除方案下创建新行
        this.getModel().createNewEntryRow("ruleentity");
        // 适用组织下创建新行
        this.getModel().createNewEntryRow("orgentity");
    }

    /**
     * 创建新方案，并填充默认值
     *
     * @param selectRow
     */
    protected void createNewPlan(int selectRow) {
        // The same generated number goes to the header field and to the card field mapped from
        // "number", so the two stay equal until the user edits one.
        String number = this.getCodeRuleNumber();
        this.getModel().setValue("number", number, selectRow);
        this.getModel().setValue(planFieldMap.get("number"), number, selectRow);
    }

    /**
     * 删除方案，后续方案，行索引更新
     * 删除后，定位到相邻行
     * 最后一条进行删除，定位到列表的首条
     *
     * @param args
     */
    protected void planDel(BeforeDoOperationEventArgs args) {
        // The plan is looked up in storage first; a card that was never saved gives null, and then
        // nothing is deleted and no message is shown.
        DynamicObject row = (DynamicObject) this.getModel().getEntryEntity("planentity").get(this.getSelectRows());
        Long planId = row.getLong("id");
        DynamicObject plan = loadPlanData(planId);
        if (plan != null) {
            // The delete runs directly through the operation service on the plan id, outside the
            // form's save pipeline.
            OperationResult result = OperationServiceHelper.executeOperate("delete", getSharePlanEntityName(), new Object[]{planId}, OperateOption.create());
            if (result.isSuccess()) {
                // The row to reselect is the integer held in the row's property at position 1,
                // minus one; e.g. 3 with 5 rows gives 2, while 5 with 5 rows (5+1>5) or an empty
                // list gives 0.
                int i = row.getInt(1) - 1;
                int entryCount = this.getModel().getEntryRowCount("planentity");
                if (entryCount == 0 || row.getInt(1) + 1 > entryCount) {
                    i = 0;
                }
                getPageCache().put("afterSelectRow", String.valueOf(i));
            } else {
                // Failures show the platform's operation result dialog under the "删除" caption, and
                // no row is queued for reselection.
                this.getView().showOperationResult(result, ResManager.loadKDString("删除", "AbstractSharePlanFormPlugin_2", "taxc-bdtaxr", new Object[0]));
            }
        }
    }

    /**
     * 保存方案
     *
     * @param args
     */
    protected void planSave(AfterDoOperationEventArgs args) {

        // Saves only the selected card, as a single plan object built by getPlanObject.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("planentity");
        if (collection.isEmpty()) {
            return;
        }
        // 保存之前，禁止操作
        if (!beforeSavePlan()) {
            // A subclass returning false from beforeSavePlan stops the plan save without a
            // message, though the form's own save has already reported success.
            return;
        }
        List<DynamicObject> forSaveObjArr = new ArrayList<>(10);
        DynamicObject row = (DynamicObject) collection.get(this.getSelectRows());
        DynamicObject planObject = getPlanObject(row);
        // The plan name is taken from the header field "name", not from the card, so header edits
        // are saved even if not mirrored.
        planObject.set("name", this.getModel().getValue("name"));
        forSaveObjArr.add(planObject);
        OperationResult result = OperationServiceHelper.executeOperate("save", getSharePlanEntityName(), forSaveObjArr.toArray(new DynamicObject[forSaveObjArr.size()]), OperateOption.create());
        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractSharePlanFormPlugin_3", "taxc-bdtaxr", new Object[0]), 3000);
            // The first saved primary key is cached so loadFormData can turn it back into a card
            // index after the refresh.
            getPageCache().put("afterSelectRowId", String.valueOf(result.getSuccessPkIds().get(0)));
            this.getView().invokeOperation("refresh");
        } else {
            this.getView().showOperationResult(result, ResManager.loadKDString("保存", "AbstractSharePlanFormPlugin_4", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * 卡片视图数据构建为实体数据对象
     *
     * @param row
     * @return
     */
    protected DynamicObject getPlanObject(DynamicObject row) {
        // A positive id loads the stored plan and overwrites it; otherwise a fresh entity object
        // is used and keeps the creator and create time held on the card.
        Long planId = row.getLong("id");
        DynamicObject planObject = BusinessDataServiceHelper.newDynamicObject(getSharePlanEntityName());
        // ObjectUtils.isEmpty covers a null id, so null and 0 both take the new-object path.
        if (!ObjectUtils.isEmpty(planId) && planId > 0) {
            planObject = loadPlanData(planId);
        } else {
            planObject.set("creator", row.get("creator"));
            planObject.set("createtime", row.get("createtime"));
        }
        // 实体字段设值
        setPlanField(planObject, row);
        // Modifier and modify time come from the card, where innerLoadData set them to the current
        // user and the load time.
        planObject.set("modifier", row.get("modifier"));
        planObject.set("modifytime", row.get("modifytime"));
        // Every saved plan gets status "C" and enable 1, whatever values it had before.
        planObject.set("status", "C");
        planObject.set("enable", 1);
        // 构建扣除方案entity
        DynamicObjectCollection ruleCol = row.getDynamicObjectCollection("ruleentity");
        DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
        // The stored entry rows are cleared and rebuilt from the card, so any rule not on the card
        // is dropped from the saved plan.
        ruleCollection.clear();
        Stream.iterate(0, index -> index + 1).limit(ruleCol.size()).forEach(index -> {
            DynamicObject rule = (DynamicObject) ruleCol.get(index);
            DynamicObject ruleRow = ruleCollection.addNew();
            // Sequence numbers start at 0 and follow card order; the entry id comes from the
            // card's "ruleentryid", copied from storage when the plan was loaded.
            ruleRow.set("seq", index);
            ruleRow.set("id", rule.get("ruleentryid"));
            ruleRow.set("rule", rule.get("rule"));
        });
        // 构建适用组织entity
        DynamicObjectCollection orgCol = row.getDynamicObjectCollection("orgentity");
        DynamicObjectCollection orgCollection = planObject.getDynamicObjectCollection("orgentity");
        // Organizations are rebuilt the same way, taking their entry ids from "orgentryid".
        orgCollection.clear();
        Stream.iterate(0, index -> index + 1).limit(orgCol.size()).forEach(index -> {
            DynamicObject org = (DynamicObject) orgCol.get(index);
            DynamicObject orgRow = orgCollection.addNew();
            orgRow.set("seq", index);
            orgRow.set("id", org.get("orgentryid"));
            orgRow.set("org", org.get("org"));
        });
        return planObject;
    }

    /**
     * 实体字段设值
     *
     * @param planObject
     * @param row
     */
    protected void setPlanField(DynamicObject planObject, DynamicObject row) {
        // Copies in the reverse direction of setCardViewField: each entity field named by a key
        // receives the card field named by its value.
        for (Map.Entry<String, String> entry : planFieldMap.entrySet()) {
            planObject.set(entry.getKey(), row.get(entry.getValue()));
        }
    }

    /**
     * Leaving a card that has unsaved changes shows the "cardSwitch" confirm and defers the switch
     * to confirmCallBack; otherwise the switch completes here.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        List<Integer> oldRows = evt.getOldRows();
        if (newRows != null && newRows.size() > 0) {
            Integer newRowIndex = newRows.get(0);
            // The old index is compared with equals because both are boxed Integers.
            Integer oldRowIndex = oldRows.get(0);
            // 判断新旧行是否相同
            if (!newRowIndex.equals(oldRowIndex) && checkChangeData((Integer) evt.getOldRows().get(0))) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cardSwitch", this);
                this.showConfirm(confirmCallBacks);
                // The target and source rows are cached so confirmCallBack knows which card to
                // restore and which to select next.
                getPageCache().put("newRow", String.valueOf(newRowIndex));
                getPageCache().put("oldRow", String.valueOf(oldRowIndex));
            } else {
                getPageCache().put("newRow", String.valueOf(newRowIndex));
                // On reselecting the same card, the cached "oldRow" is kept for the hooks below;
                // it is set to the new row at the end either way.
                getPageCache().put("oldRow", newRowIndex.equals(oldRowIndex)
                        ? String.valueOf(getPageCache().get("oldRow")) : String.valueOf(oldRowIndex));
                // Header number and name are refreshed from the new card before the hook runs, so
                // afterRestPlanName sees the header values.
                resetPlanName(newRowIndex);
                afterRestPlanName(newRowIndex);
                //修改是加锁
                requireLock(getSelectRowObj(newRowIndex));
                getPageCache().put("oldRow", String.valueOf(newRowIndex));
            }
        }

    }

    /**
     * Closing the page releases the plan lock this page holds, if it still belongs to the current
     * user.
     */
    @Override
    public void pageRelease(EventObject e) {
        // 释放锁
        releaseLock();
    }

    /**
     * 校验锁
     *
     * @param objectId
     * @return
     */
    protected boolean checkLock(String objectId) {
        // Returns true only when a lock exists on the plan and is held by a different user, after
        // showing that user's name; an empty id returns false.
        if (StringUtil.isEmpty(objectId)) {
            // 数据已删除，与数据未保存打开情况，此处返回 false，表示当前可进行修改方案。
            return false;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        // Lock info is looked up by plan id in the "default_netctrl" group for the share plan
        // entity.
        Map<String, String> lockInfo = dataMutex.getLockInfo(objectId, "default_netctrl", getSharePlanEntityName());
        // 1. 未加锁 则加锁 2. 已加锁 且是自己加锁。则加锁
        if (lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
            // If the user-name lookup fails, the message is still shown with an empty name in
            // place of %s.
            String username = "";
            TaxResult<String> result = UserDataServiceHelper.queryUserNameByIds(Long.valueOf(lockInfo.get("userid")));
            if (result != null && result.isSuccess()) {
                username = result.getData();
            }
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "AbstractSharePlanFormPlugin_5", "taxc-bdtaxr", new Object[0]), username));
            return true;
        }
        return false;
    }

    /**
     * 允许并发，修改和删除加锁
     *
     * @param object
     */
    protected void requireLock(DynamicObject object) {
        // A null card does nothing; a card with id 0 is unsaved, so it is made editable without
        // any lock.
        if (object == null) {
            return;
        }
        // Releasing first keeps this page to one plan lock at a time.
        releaseLock();
        // 在新增界面不需要加锁
        if (object.getLong("id") == 0L) {
            // 新增的时候不加锁
            this.getView().setEnable(Boolean.TRUE, "flexdata");
            return;
        }
        String objectId = String.valueOf(object.getLong("id"));
        // Asks for a "modify" mutex on the plan; the boolean result decides whether this page now
        // owns the lock.
        boolean newMutexLocked = MutexHelper.require(getSharePlanEntityName(), objectId, "modify", Boolean.FALSE, new StringBuilder());
        if (!newMutexLocked) {
            // When the mutex is refused, the card is disabled only if checkLock confirms another
            // user holds it; otherwise its enabled state is left unchanged.
            if (checkLock(objectId)) {
                // 如果数据被占用，则数据都是不可修改的
                this.getView().setEnable(Boolean.FALSE, "flexdata");
            }
        } else {
            // The locked id is cached so releaseLock and pageRelease know what to free.
            getPageCache().put("id_lock", objectId);
            this.getView().setEnable(Boolean.TRUE, "flexdata");
        }
    }

    /**
     * 释放锁
     */
    protected void releaseLock() {
        // Nothing is released when no id is cached or the cached text is the string "null".
        String str = getPageCache().get("id_lock");
        if (StringUtil.isNotEmpty(str) && !"null".equalsIgnoreCase(str)) {
            DataMutexImpl dataMutex = new DataMutexImpl();
            Map<String, String> lockInfo = dataMutex.getLockInfo(str, "default_netctrl", getSharePlanEntityName());
            // 仅释放自己持有的锁
            if (lockInfo != null && lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
                MutexHelper.release(getSharePlanEntityName(), "modify", str);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Close and refresh are cancelled while the selected card has unsaved changes; the item
        // key becomes the confirm callback id, and confirmCallBack repeats the action on Yes.
        int rowIndex = this.getSelectRows();
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_close") || StringUtil.equalsIgnoreCase(evt.getItemKey(), "refresh")) {
            if (checkChangeData(rowIndex)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(evt.getItemKey(), this);
                showConfirm(confirmCallBacks);
            }
        }
    }

    /**
     * 校验数据是否改变提示
     *
     * @param confirmCallBacks
     */
    protected void showConfirm(ConfirmCallBackListener confirmCallBacks) {
        // Buttons are keyed by MessageBoxResult values: Yes discards the changes ("直接退出") and No
        // returns to editing ("返回编辑"); card switches use the same text.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "AbstractSharePlanFormPlugin_6", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AbstractSharePlanFormPlugin_7", "taxc-bdtaxr", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "AbstractSharePlanFormPlugin_8", "taxc-bdtaxr", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * Only refresh, import and export are handled here; close and refresh were already checked for
     * unsaved changes in beforeItemClick.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 刷新
        if (StringUtils.equalsIgnoreCase(itemKey, "refresh")) {
            this.getView().invokeOperation("refresh");
        }
        // 导入
        else if (StringUtils.equalsIgnoreCase(itemKey, "importdata")) {
            // The import form gets the share plan entity and the current form caption in the
            // current locale as its list name.
            this.importData(getSharePlanEntityName(), this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
        }
        // 导出
        else if (StringUtils.equalsIgnoreCase(itemKey, "exportdata")) {
            this.showExportDataForm(getSharePlanEntityName());
        }
    }

    /**
     * 变更数据校验
     *
     * @param row
     * @return true：有数据被修改，false：反之
     */
    protected boolean checkChangeData(int row) {
        // An empty card list reports no change; a card without an "olddata" snapshot, such as a
        // newly added plan, always counts as changed.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("planentity");
        if (collection.isEmpty()) {
            return false;
        }
        DynamicObject newRowObject = (DynamicObject) collection.get(row);
        String oldDataJson = newRowObject.getString("olddata");
        if (StringUtil.isEmpty(oldDataJson)) {
            return true;
        }
        // The snapshot is deserialized against the share plan entity type, and only its first
        // object is compared.
        Object[] oldDatas = DynamicObjectSerializeUtil.deserialize(oldDataJson, EntityMetadataCache.getDataEntityType(getSharePlanEntityName()));
        if (oldDatas == null || oldDatas.length == 0) {
            return false;
        }
        return isDataChange(newRowObject, (DynamicObject) oldDatas[0]);
    }

    /**
     * 变更数据校验
     * 该方法和 checkChangeData() 和本质是相同的逻辑，此处是与数据库中数据进行比较
     *
     * @param row
     * @return
     */
    protected boolean checkDBChangeData(int row) {
        // Compares the card with the plan loaded now from storage; when none is found,
        // isDataChange returns false.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("planentity");
        if (collection.isEmpty()) {
            return false;
        }
        DynamicObject newRowObject = (DynamicObject) collection.get(row);
        DynamicObject planRow = loadPlanData(newRowObject.getLong("id"));
        return isDataChange(newRowObject, planRow);
    }

    /**
     * 新老数据对比
     *
     * @param newRowObject
     * @param planRow
     * @return
     */
    protected boolean isDataChange(DynamicObject newRowObject, DynamicObject planRow) {
        // 新增方案在初始化时和验证时为空，直接跳过
        if (ObjectUtils.isNotEmpty(planRow)) {
            // 校验当前卡片上的规则和组织列表
            List<String> ruleEntityList = planRow.getDynamicObjectCollection("ruleentity").stream().map(o -> o.getString("rule.id")).collect(Collectors.toList());
            // Stored rule and org ids are collected, along with stored number and name, to compare
            // with the card's values.
            List<String> orgEntityList = planRow.getDynamicObjectCollection("orgentity").stream().map(o -> o.getString("org.id")).collect(Collectors.toList());
            List<String> planEntity = Arrays.asList(planRow.getString("number"), planRow.getString("name"));
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            // 存储扣除方案编号
            DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection("ruleentity");
            ruleCol.stream().forEach(ruleRow -> ruleList.add(ruleRow.getString("rule.id")));
            // 存储适用组织编号
            DynamicObjectCollection orgCol = newRowObject.getDynamicObjectCollection("orgentity");
            orgCol.stream().forEach(orgRow -> orgList.add(orgRow.getString("org.id")));

            // The card side reads the fields mapped from "number" and "name", so it compares card
            // text with the stored entity values.
            List<String> plan = Arrays.asList(newRowObject.getString(planFieldMap.get("number")), newRowObject.getString(planFieldMap.get("name")));
            // isEqualCollection ignores order but counts repeats: stored rules [1,2] against card
            // [2,1] is unchanged, while card [1,1,2] is a change.
            if (!CollectionUtils.isEqualCollection(plan, planEntity) || !CollectionUtils.isEqualCollection(ruleList, ruleEntityList) || !CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                return true;
            }
        }
        // A null stored plan is never reported as changed.
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is read before the base handler runs; it is "bar_close", "refresh" or
        // "cardSwitch", as set by beforeItemClick and selectRowsChange.
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtil.equalsIgnoreCase(fieldKey, "bar_close")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        } else if (StringUtil.equalsIgnoreCase(fieldKey, "refresh")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("refresh");
            }
        } else if (StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Yes on "cardSwitch" drops the edits on the card being left by restoring it from
                // storage, then continues to the cached target card.
                String oldRow = getPageCache().get("oldRow");
                DynamicObjectCollection collection = this.getModel().getEntryEntity("planentity");
                DynamicObject oldObject = (DynamicObject) collection.get(Integer.parseInt(oldRow));
                DynamicObject planRow = loadPlanData(oldObject.getLong("id"));
                if (null != planRow) {
                    List<String> ruleList = planRow.getDynamicObjectCollection("ruleentity").stream().map(o -> o.getString("rule.id")).collect(Collectors.toList());
                    List<String> orgList = planRow.getDynamicObjectCollection("orgentity").stream().map(o -> o.getString("org.id")).collect(Collectors.toList());
                    // The snapshot is refreshed from storage so checkChangeData compares against
                    // current data once the card is restored.
                    oldObject.set("olddata", DynamicObjectSerializeUtil.serialize(new Object[]{planRow}, EntityMetadataCache.getDataEntityType(getSharePlanEntityName())));
                    for (Map.Entry<String, String> entry : planFieldMap.entrySet()) {
                        // Mapped card fields are reset to the stored values, e.g. "carname" gets
                        // the stored "name".
                        oldObject.set(entry.getValue(), planRow.get(entry.getKey()));
                    }

                    // 取消操作需要将 card 信息进行还原

                    // 设置当前行
                    this.getModel().setEntryCurrentRowIndex("planentity", Integer.parseInt(oldRow));
                    // 清空当前方案行下的扣除方案页签数据
                    this.getModel().deleteEntryData("ruleentity");
                    //创建新的rule行
                    ruleList.stream().forEach(o -> {
                        // Rule rows are recreated under the restored card, which was made current
                        // just above, one per stored rule id.
                        int subRowIndex = this.getModel().createNewEntryRow("ruleentity");
                        this.getModel().setValue("rule", Long.valueOf(o), subRowIndex);
                    });
                    // 清空当前行存在的组织行
                    this.getModel().deleteEntryData("orgentity");
                    //创建组织行
                    orgList.stream().forEach(o -> {
                        // Organization rows are rebuilt the same way from the stored org ids.
                        int subRowIndex = this.getModel().createNewEntryRow("orgentity");
                        this.getModel().setValue("org", Long.valueOf(o), subRowIndex);
                    });
                    this.getView().updateView("planentity");
                } else {
                    // A card with no stored plan was never saved, so it is removed rather than
                    // restored.
                    this.getModel().deleteEntryRow("planentity", Integer.parseInt(oldRow));
                }
                this.selectListRow(Integer.parseInt(getPageCache().get("newRow")));
            } else {
                // Choosing No moves the selection back to the changed card, so the user stays on
                // it to keep editing.
                this.selectListRow(Integer.parseInt(getPageCache().get("oldRow")));
            }
        }

    }

    /**
     * 重置当前行方案的 共享方案编号和名称
     *
     * @param startRowIndex
     */
    private void resetPlanName(Integer startRowIndex) {
        // An index of -1 is treated as the first card.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        // Reads just the one card row in the range [start, start+1).
        DynamicObject[] planentities = this.getModel().getEntryEntity("planentity", startRowIndex, startRowIndex + 1);
        boolean hasData = false;
        if (planentities != null && planentities.length > 0) {
            hasData = true;
        }
        for (Map.Entry<String, String> entry : planFieldMap.entrySet()) {
            // Mapped header fields take the card's values, or empty strings when the card is
            // missing, then each is pushed to the view.
            if (hasData) {
                this.getModel().setValue(entry.getKey(), planentities[0].get(entry.getValue()));
            } else {
                this.getModel().setValue(entry.getKey(), "");
            }
        }
        for (Map.Entry<String, String> entry : planFieldMap.entrySet()) {
            this.getView().updateView(entry.getKey());
        }
    }

    /**
     * 获取卡片选中行
     *
     * @return
     */
    protected int getSelectRows() {
        // Returns the first selected card index, or 0 when nothing is selected, so callers never
        // see an empty selection.
        int rowIndex = 0;
        EntryGrid planEntry = this.getControl("planentity");
        int[] ids = planEntry.getSelectRows();
        if (!ObjectUtils.isEmpty(ids)) {
            rowIndex = ids[0];
        }
        return rowIndex;
    }

    /**
     * 根据行获取对应卡片视图占用的共享方案数据
     *
     * @param rowIndex
     * @return
     */
    protected DynamicObject getSelectRowObj(int rowIndex) {
        // Returns null for an index outside the card list, so callers can check a card exists
        // before using it.
        DynamicObjectCollection planEntity = this.getModel().getEntryEntity("planentity");
        if (rowIndex >= 0 && rowIndex < planEntity.size()) {
            DynamicObject row = (DynamicObject) planEntity.get(rowIndex);
            return row;
        }
        return null;
    }

    private String getLangValue(Object object) {
        String value = null;
        // The request language is compared as text with each entry's "localeid", and the first
        // match's "name" is returned.
        String lang = RequestContext.get().getLang().toString();
        if (object instanceof LocaleDynamicObjectCollection) {
            LocaleDynamicObjectCollection valueCol = (LocaleDynamicObjectCollection) object;
            for (Object aValueCol : valueCol) {
                DynamicObject langObj = (DynamicObject) aValueCol;
                String localeid = langObj.getString("localeid");
                String version = langObj.getString("name");
                if (null != lang && lang.equals(localeid)) {
                    value = version;
                    break;
                }
            }
        }

        return value;
    }

    /**
     * 根据方案数量控制界面
     */
    protected void setVisible() {
        // With at least one card the data panel and card list are shown and "flexnodata" is
        // hidden; with none it is the other way round.
        int row = this.getModel().getEntryRowCount("planentity");
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, "flexnodata");
            this.getView().setVisible(Boolean.TRUE, "flexdata", "planentity");
        } else {
            this.getView().setVisible(Boolean.TRUE, "flexnodata");
            this.getView().setVisible(Boolean.FALSE, "flexdata", "planentity");
        }
    }

    /**
     * 界面跳转到指定行
     *
     * @param rowIndex
     */
    protected void selectListRow(int rowIndex) {
        // Does nothing on an empty list or an index at or past the end, e.g. index 3 of 3 rows
        // (3+1>3).
        CardEntry planCardEntry = this.getControl("planentity");
        int entryCount = this.getModel().getEntryRowCount("planentity");
        if (entryCount == 0 || rowIndex + 1 > entryCount) {
            return;
        }
        int nowRow = this.getSelectRows();
        // Reporting the change with the prior index as old row fires selectRowsChange, which runs
        // the change prompt, header refresh and locking.
        planCardEntry.selectCard(rowIndex);
        planCardEntry.selectRowsChanged(Collections.singletonList(rowIndex), Collections.singletonList(nowRow));
    }

    /**
     * 获取方案编号
     *
     * @return
     */
    private String getCodeRuleNumber() {
        // A blank share plan object is passed to the code rule service, which returns the number
        // for that entity.
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject(getSharePlanEntityName());
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.readNumber(getSharePlanEntityName(), dataInfo, null);
    }

    /**
     * 由子类实现，提供查询方案数据的方法 用于初始化表单数据时使用
     *
     * @return DynamicObject[]
     * @Description: 加载方案
     */
    protected abstract DynamicObject[] loadPlanDatas();

    /**
     * 由子类实现，提供查询方案数据的方法
     *
     * @param planId 方案ID
     */
    protected abstract DynamicObject loadPlanData(Long planId);

    /**
     * 由子类实现，提供共享方案的实体名 和数据库中存储的entityName
     *
     * @return
     */
    protected abstract String getSharePlanEntityName();

    /**
     * 加载/新增方案数据
     *
     */
    private void loadFormData() {
        // When the subclass returns no plans the existing cards are left as they are; otherwise
        // all cards are replaced in array order.
        DynamicObject[] planRows = loadPlanDatas();
        if (planRows.length > 0) {
            // 删除所有方案行数据
            this.getModel().deleteEntryData("planentity");
            Map<String, String> indexMap = new HashMap<>(10);
            DynamicObject planRow = null;
            for (int i = 0, size = planRows.length; i < size; i++) {
                planRow = planRows[i];
                // 取出当前数据插入行索引
                indexMap.put(String.valueOf(planRow.getLong("id")), String.valueOf(i));
                this.innerLoadData(planRow);
            }

            String afterSelectRowId = getPageCache().get("afterSelectRowId");
            // 保存后跳转到当前行
            if (ObjectUtils.isNotEmpty(afterSelectRowId)) {
                // E.g. plans with ids 11, 7 and 30 and a saved id of 7 give afterSelectRow "1"; an
                // id not in the list stores null.
                getPageCache().put("afterSelectRow", indexMap.get(afterSelectRowId));
                getPageCache().put("afterSelectRowId", null);
            }
        }
    }

    /**
     * 将查询出来的单个方案数据填充到卡片中
     *
     * @param planRow
     */
    protected void innerLoadData(DynamicObject planRow) {
        // Adds one card; the current user and time go into modifier and modify time, and
        // getPlanObject later saves them to the entity.
        int rowIndex = this.getModel().createNewEntryRow("planentity");
        this.getModel().setValue("id", planRow.get("id"), rowIndex);
        this.setCardViewField(planRow, rowIndex);
        this.getModel().setValue("creator", planRow.get("creator"), rowIndex);
        this.getModel().setValue("createtime", planRow.get("createtime"), rowIndex);
        this.getModel().setValue("modifier", Long.valueOf(RequestContext.get().getCurrUserId()), rowIndex);
        this.getModel().setValue("modifytime", new Date(), rowIndex);
        // The stored plan is serialized into "olddata" as the baseline that checkChangeData
        // compares against.
        this.getModel().setValue("olddata", DynamicObjectSerializeUtil.serialize(new Object[]{planRow}, EntityMetadataCache.getDataEntityType(getSharePlanEntityName())), rowIndex);

        // 设置当前行
        this.getModel().setEntryCurrentRowIndex("planentity", rowIndex);

        // 填充扣除方案行
        DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection("ruleentity");
        ruleCol.stream().forEach(ruleRow -> {
            int subRowIndex = this.getModel().createNewEntryRow("ruleentity");
            this.getModel().setValue("rule", ruleRow.get("rule"), subRowIndex);
            // The stored entry id is kept with each rule so getPlanObject can write it back to the
            // saved row.
            this.getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
        });

        DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection("orgentity");
        orgCol.stream().forEach(orgRow -> {
            int subRowIndex = this.getModel().createNewEntryRow("orgentity");
            this.getModel().setValue("org", orgRow.get("org"), subRowIndex);
            // Org entry ids are kept the same way in "orgentryid".
            this.getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
        });
    }

    /**
     * 卡片显示字段赋值，根据不同业务的方案，填充卡片视图
     *
     * @param planRow
     * @param rowIndex
     */
    protected void setCardViewField(DynamicObject planRow, int rowIndex) {
        // Each card field named by a map value receives the entity field named by its key.
        for (Map.Entry<String, String> entry : planFieldMap.entrySet()) {
            this.getModel().setValue(entry.getValue(), planRow.get(entry.getKey()), rowIndex);
        }
    }

    /**
     * 保存方案之前，给子类一个回调方法，该方法执行完毕前，不允许保存方案
     *
     * @return
     */
    protected boolean beforeSavePlan() {
        // Returning false stops planSave without a message; the base class allows every save.
        return true;
    }

    /**
     * 方案名称/编号数据刷新后，执行的操作扩展回调
     *
     * @param startRowIndex
     */
    protected void afterRestPlanName(Integer startRowIndex) {

    }

    /**
     * 权限控制
     */
    private void checkPermission() {

        // The import item is disabled when the view lacks the given permission; export is not
        // checked here.
        if (!PermissionUtils.hasSpecificPerm(this.getView(), "47156aff000000ac")) {
            this.getView().setEnable(Boolean.FALSE, "importdata");
        }
    }

    /**
     * 导入数据
     *
     * @param entityId
     * @param entityName
     */
    private void importData(String entityId, String entityName) {
        // Opens the platform import form as a modal for the share plan entity, with one plugin
        // entry marked enabled; closing it goes to closedCallBack under "importdata".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", entityId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, Object>> plugins = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>();
        map.put("Enabled", Boolean.TRUE);
        plugins.add(map);
        showParameter.setCustomParam("ListName", entityName);
        showParameter.setCustomParam("plugins", plugins);
        showParameter.setCloseCallBack(new CloseCallBack(this, "importdata"));
        this.getView().showForm(showParameter);
    }

    /**
     * 导出数据（选择列表数据框）
     *
     * @param entitynumber
     */
    private void showExportDataForm(String entitynumber) {
        // Shows the share plan entity's standard list in a modal of fixed size for export; its
        // "exportdata" close callback needs no handling in closedCallBack.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId(entitynumber);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setMarginRight("500");
        styleCss.setMarginLeft("500");
        styleCss.setWidth("1150");
        styleCss.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "exportdata"));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the import form's close triggers a refresh, so imported plans appear as cards.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtil.equalsIgnoreCase(actionId, "importdata")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 界面跳转到搜索到的列表记录处
     **/
    private void selectListRowAndPutCache() {
        // Steps to the next match: with two matches and focus -1, Enter selects row map["0"] and
        // sets focus to 0, then map["1"] and focus 1; the next Enter shows a last-row notice and
        // does not wrap.
        Map<String, Integer> map = SerializationUtils.fromJsonString(getPageCache().get("cardIndexs"), Map.class);
        // An empty match map means the search found nothing, and the selection stays where it is.
        if (map.isEmpty()) {
            // 如果搜索不到数据，则直接跳过
            return;
        }
        Integer focusCardIndex = Integer.valueOf(getPageCache().get("focusCardIndex"));
        if (map.size() - 1 > focusCardIndex) {
            String nextFocusCardIndex = String.valueOf(focusCardIndex + 1);
            selectListRow(map.get(nextFocusCardIndex));
            getPageCache().put("focusCardIndex", nextFocusCardIndex);
        } else if (map.size() - 1 == focusCardIndex) {
            this.getView().showTipNotification(ResManager.loadKDString("已搜索到最后一行。", "AbstractSharePlanFormPlugin_9", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * 生成临时dataSet
     *
     * @return
     */
    private DataSet buildDataSet() {
        // Builds an in-memory row per card: index, number text and name text; the filters here
        // read columns "index", "name" and "number", so fieldNames must name value[0], value[1]
        // and value[2] accordingly.
        DataType[] dataTypes = {DataType.IntegerType, DataType.StringType, DataType.StringType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(SharePlanConstant.fieldNames, dataTypes);
        Collection<Object[]> coll = new ArrayList<>(16);
        int entryRowCount = getModel().getEntryRowCount("planentity");
        for (int i = 0; i < entryRowCount; i++) {
            Object[] value = new Object[SharePlanConstant.fieldNames.length];
            DynamicObject planEntry = (DynamicObject) getModel().getEntryEntity("planentity").get(i);
            value[0] = i;
            value[1] = planEntry.getString(planFieldMap.get("number"));
            value[2] = planEntry.getString(planFieldMap.get("name"));
            coll.add(value);
        }
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // The DataSet is built from the collected rows, with the share plan entity name as the
        // algorithm key.
        DataSet dataSet = Algo.create(getSharePlanEntityName()).createDataSet(new Input[]{inputs});
        return dataSet;
    }

    /**
     * 根据条件过滤 dataSet
     *
     * @param searchText
     * @return
     */
    private List<String> filterDataSet(String searchText) {
        // Returns matching names first, then matching numbers, so a card matching on both appears
        // twice in the list.
        List<String> list = new ArrayList<>();
        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter("name", "like", text);
        QFilter numberQ = new QFilter("number", "like", text);
        DataSet dataSet = buildDataSet();
        // The source is copied so two separate filters can run over the same card rows.
        DataSet nameDataSet = dataSet.copy().filter(nameQ.toString());
        DataSet numberDataSet = dataSet.filter(numberQ.toString());
        if (!nameDataSet.isEmpty()) {
            nameDataSet.forEach(o -> list.add(o.getString("name")));
        }
        if (!numberDataSet.isEmpty()) {
            numberDataSet.forEach(o -> list.add(o.getString("number")));
        }
        // Both filtered sets are closed before returning.
        nameDataSet.close();
        numberDataSet.close();
        return list;
    }

    /**
     * 查询当前用户有编辑权限的组织
     *
     * @return
     */
    protected List<Long> getPermOrgs() {
        // Gets the app id from the show parameter's app number, falling back to the entity's app
        // id if that lookup throws; a blank app number leaves it null.
        List<Long> orgIds = new ArrayList<>(10);
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        String entityid = this.getView().getEntityId();
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }
        }
        long userId = RequestContext.get().getCurrUserId();
        // A failed or null result leaves the empty list; on success the service's list is returned
        // as it is.
        TaxResult<List<Long>> result = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(Long.valueOf(userId), appid, entityid, "47150e89000000ac", "40");
        if (result != null && result.isSuccess()) {
            orgIds = result.getData();
        }
        return orgIds;
    }

    /**
     * 操作设置页面编辑不可编辑
     *
     * @param enbale
     */
    protected void setEditEnable(boolean enbale) {
        // Enables or disables the name field, the rule add and delete buttons and the two advconap
        // panels together.
        this.getView().setEnable(Boolean.valueOf(enbale), "name", "ruleadd", "ruledel", "advconap1", "advconap2");
    }
}
