/*
 * Backs a drill-down form that shows how one report cell's amount was fetched by rules and lets
 * the user adjust it per rule. On creation it asks the rule-fetch service for the cell's summary,
 * which it finds through the show parameters. If a summary exists, its cards fill the left card
 * entry, the first card's fetch details fill the right grid, and the header sums and the
 * manual-adjustment history are set. If none exists, the cell is registered with the service and
 * only its cards are drawn. Editing a card's adjust or total amount recomputes the other and the
 * header sums. Save writes the cards as JSON into the parent view's page cache and returns the
 * sums to the parent, and a later opening lays those cached values over the stored ones.
 */
package kd.taxc.bdtaxr.formplugin.draft.drill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchService;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceHandler;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.QueryRuleFetchParam;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.datadetails.DataDetailsOpenUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 税源数据明细钻取
 */
public class RuleFetchDrillPlugin extends AbstractFormPlugin implements SelectRowsEventListener, RuleFetchConstant, HyperLinkClickListener {
    /**
     * Used both as the model entry key and as the name of the card collection inside the summary
     * object from the service, so the two must stay the same.
     */
    private static final String CARD_ENTRY_ENTITY = "cardentryentity";
    /**
     * Names both the right-hand grid and the sub-collection that each card object holds its fetch
     * details in.
     */
    private static final String DETAIL_ENTRY_ENTITY = "detailentryentity";
    private static final String EDIT_ENTRY_ENTITY = "editentryentity";
    /**
     * Card columns switched on or off together, row by row, in enableCard.
     */
    private static final String[] CARD_EDIT_FIELDS = {"cardamount", "cardadjustamount", "cardtotalamount", "cardadjustexplain"};
    /**
     * One service instance shared by every instance of this plugin.
     */
    private static RuleFetchService ruleFetchService = new RuleFetchServiceImpl();

    @Override
    public void initialize() {
        CardEntry cardEntry = getControl(CARD_ENTRY_ENTITY);
        // 左侧卡片分录
        cardEntry.addSelectRowsListener(this);
        // 右侧取数明细分录
        EntryGrid detailentry = (EntryGrid) this.getControl(DETAIL_ENTRY_ENTITY);
        detailentry.addHyperClickListener(this);
        // packageData runs as each detail cell is packaged, so it can strip the hyperlink before
        // the client renders it.
        detailentry.addPackageDataListener(this::packageData);
    }
    private void packageData(PackageDataEvent e) {
        // Every column of the detail grid is expected to come through here as a FieldEdit.
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        // 获取列标识
        String columnDescKey = columnDesc.getKey();
        // 通过列标识控制不需要超链接
        if (columnDescKey.equals("fetchamount") && this.isNotLink()) {
            List<String> nolinks = new ArrayList(4);
            nolinks.add("fetchamount");
            e.setNoLinkKey(nolinks);
        }

    }

    /**
     * 判断是否AppId不需要数据明细钻取链接
     */
    private boolean isNotLink() {
        String appId = this.getView().getFormShowParameter().getAppId();
        // A form opened without an app id keeps its links.
        return appId != null && NOT_LINK_LIST.contains(appId);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // A null result means the service holds no rule-fetch summary for this cell and main id.
        DynamicObject summaryObj = this.doQuerySummaryObj(getView().getFormShowParameter().getCustomParams());
        if (summaryObj == null) {
            // 创建界面时，若未查询到数据，则在此生成表
            this.doAddAndShowManualCard();
            setVisible();
            return;
        }
        // 填充左侧 卡片分录卡片页签（左侧）
        this.doDrawLeftCard(summaryObj);
        // 加载第一条卡片取数明细
        if (!CollectionUtils.isEmpty(summaryObj.getDynamicObjectCollection(CARD_ENTRY_ENTITY))) {
            // Loads the details of whichever card sits at index 0 of the summary's card
            // collection.
            doDrawRightFetchDetail(summaryObj.getDynamicObjectCollection(CARD_ENTRY_ENTITY).get(0));
        }
        // 填充合计金额
        this.doDrawSumAmount(summaryObj);
        // 填充手工调整记录
        this.doSetEditRecord(summaryObj);
        // Runs last because enableCard only reaches card rows that exist at the time of the call.
        setVisible();
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry entryentitycard = this.getControl(CARD_ENTRY_ENTITY);
        // Selecting card 0 and raising the change by hand makes selectRowsChange run for row 0
        // once the data is bound.
        entryentitycard.selectCard(0);
        entryentitycard.selectRowsChanged(Collections.singletonList(0), null);
    }

    /**
     * 切换卡片分录卡片页签（左侧），动态显示表单上的基础资料取数规则，及实际获取到的金额
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // Only the first newly selected row is used.
        List<Integer> rows = evt.getNewRows();
        DynamicObjectCollection cardCollect = this.getModel().getEntryEntity(CARD_ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(rows) || CollectionUtils.isEmpty(cardCollect)) {
            return;
        }
        // With 4 cards, selecting row 3 (size 4 minus 1) only clears the detail grid and loads
        // nothing.
        if ((cardCollect.size() - 1) == rows.get(0)) {
            // 最后一行是汇总
            clearEntry(DETAIL_ENTRY_ENTITY);
            return;
        }
        // 清空右侧数据
        clearEntry(DETAIL_ENTRY_ENTITY);
        // The summary is queried again on every switch rather than kept between events, so detail
        // rows always come from the service.
        DynamicObject summary = this.doQuerySummaryObj(getView().getFormShowParameter().getCustomParams());
        if (summary == null) {
            return;
        }
        // Finds the service card whose id equals the cardid stored in the selected model row. Both
        // sides are primitive longs, so == compares values.
        Optional<DynamicObject> cardIdOp = summary.getDynamicObjectCollection(CARD_ENTRY_ENTITY).stream()
                .filter(c -> c.getLong("id") == cardCollect.get(rows.get(0)).getLong("cardid")).findFirst();
        if (cardIdOp.isPresent()) {
            // 右侧有数据才加载
            doDrawRightFetchDetail(cardIdOp.get());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Save and export arrive as do-nothing operations, and only their operation keys tell them
        // apart.
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            if ("save".equals(operateKey)) {
                doSaveOperate();
            } else if ("export".equals(operateKey)) {
                doExportOperate();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so for a batch change only that entry's
        // row is handled.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if ("cardadjustamount".equals(name) || "cardtotalamount".equals(name)) {
            // 卡片分录 调整金额 改变时
            cardAmountChanged(name, changeData, rowIndex);
        } else if ("sumlastamount".equals(name)) {
        }
    }

    /**
     * 点取数值时，动态获取该实际取数明细界面，供用户手工调整金额和维护说明
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // The cache key uses "_" where the cell id has "#". The unmodified cellid is what gets
        // passed on to the dialog.
        String replaceCellId = cellid.replace("#", "_");
        IPageCache childPageCache = view.getPageCache();
        // If the given view's cache holds an updated value for this cell, it replaces the
        // cellvalue sent to the dialog.
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        if (!CollectionUtils.isEmpty(updateMap) && updateMap.containsKey(replaceCellId)) {
            params.put("cellvalue", updateMap.get(replaceCellId).toString());
        }
        // showForm方式打开
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        // The declare request model must be present in the view's parameters as a JSON string. It
        // supplies the org and the tax period start and end.
        DeclareRequestModel declareModel = SerializationUtils.fromJsonString((String) viewParams.get("declareRequestData"), DeclareRequestModel.class);
        customParams.put("org", declareModel.getOrgId().toString());
        customParams.put("skssqq", declareModel.getSkssqq());
        customParams.put("skssqz", declareModel.getSkssqz());

        // The loop below copies every entry of params, so any key it shares with the values set
        // above (org, skssqq, skssqz, operation) takes the value from params.
        customParams.put("operation", params.getString("operation"));
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            customParams.put(entry.getKey(), entry.getValue());
        }
        // Put after the loop, so these two keys win over anything with the same name in params.
        customParams.put("cellid", cellid); // 取数规则界面需要

        customParams.put("fromForm", "bdtaxr_rule_fetch_dialog"); // 固定传递给取数规则界面

        FormShowParameter param = new FormShowParameter();
        param.setFormId("bdtaxr_rule_fetch_dialog");
        param.setCustomParams(customParams);
        if (customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback goes to the plugin passed in, not to this one, under the action id
        // "cell_click_popup".
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }

    /**
     * 根据参数中传入的选值规则主表id，及汇算表格的单元格id，获取单元格规则汇总数据
     */
    private DynamicObject doQuerySummaryObj(Map<String, Object> customParams) {
        // The main id is resolved from the show parameters by the service handler. Together with
        // the cell id it identifies the summary to load.
        return ruleFetchService.getFetchDetail(new QueryRuleFetchParam(RuleFetchServiceHandler.getRuleFetchMainId(new RuleFetchMainDto(customParams)), (String) customParams.get("cellid")));
    }

    /**
     * 导出Excel
     */
    private void doExportOperate() {
        // Opens a modal list of stored rule-fetch cards, and the "exportdata" callback returns to
        // this plugin when that list closes.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("bdtaxr_rule_fetch_card");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "exportdata"));
        ListFilterParameter queryFliter = new ListFilterParameter();
        List<QFilter> list = new ArrayList<>();
        // Restricts the list to the cards whose summaryid equals the model's current summaryid
        // value.
        list.add(new QFilter("summaryid", "=", this.getModel().getValue("summaryid")));
        queryFliter.setQFilters(list);
        listShowParameter.setListFilterParameter(queryFliter);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 缓存用户修改的数据
     */
    private void doSaveOperate() {
        // The order matters: the cards are cached into the parent first, then the two sums are
        // added to the show parameters, returned to the parent, and the form is closed.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object cellId = customParams.get("cellid");
        cacheCardData(cellId);
        // The sums travel as strings under these exact keys. A missing sum value would make
        // toString fail and stop the save.
        customParams.put("adjustsumamout", this.getModel().getValue("sumlastamount").toString());
        customParams.put("adjustamount", this.getModel().getValue("sumadjustamount").toString());
        getView().returnDataToParent(customParams);
        getView().sendFormAction(getView().getParentView());
        getView().close();
    }

    /**
     * 从父界面缓存中获取Map
     */
    private Map<String, String> getUpdateCellMapFromCache(IPageCache parentCache, String key) {
        String updateCellListStr = parentCache.get(key);
        // A missing or empty cache entry gives a new empty map, so callers can add to the result
        // without a null check.
        return StringUtils.isEmpty(updateCellListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellListStr, Map.class);
    }

    /**
     * 从缓存map中获取规则金额及调整说明实体内容
     */
    private RuleFetchCellSummaryDto getRuleFetchSummaryFromCacheMap() {
        // Looks in the parent view's cache first and falls back to the grandparent's when the
        // parent has no entries.
        IPageCache parentCache = getView().getParentView().getPageCache();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object cellId = customParams.get("cellid");
        Map<String, String> updateCellEntityMap = getUpdateCellMapFromCache(parentCache, "updateCellEntityMap");
        if (updateCellEntityMap == null || updateCellEntityMap.isEmpty()) {
            updateCellEntityMap = getUpdateCellMapFromCache(getView().getParentView().getParentView().getPageCache(), "updateCellEntityMap");
        }
        // Returns null when the map has no JSON for this cell id. doDrawLeftCard then keeps the
        // stored amounts.
        if (updateCellEntityMap.containsKey(cellId.toString()) && updateCellEntityMap.get(cellId.toString()) != null) {
            RuleFetchCellSummaryDto ruleFetchCellSummaryDto = JsonUtil.fromJson(updateCellEntityMap.get(cellId.toString()), RuleFetchCellSummaryDto.class);
            return ruleFetchCellSummaryDto;
        }
        return null;
    }

    /**
     * Keeps total = cardamount + adjust on the row. With cardamount 100, entering adjust 20 sets
     * total to 120. Entering total 150 then sets adjust to 50.
     */
    private void cardAmountChanged(String name, ChangeData changeData, int rowIndex) {
        if ("cardadjustamount".equals(name)) {
            // 调整金额
            BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
            BigDecimal amount = (BigDecimal) getModel().getValue("cardamount", rowIndex);
            getModel().setValue("cardtotalamount", adjustamount.add(amount), rowIndex);
        }
        if ("cardtotalamount".equals(name)) {
            // 将由用户输入的汇总金额 反算至调整金额上
            BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
            BigDecimal amount = (BigDecimal) getModel().getValue("cardamount", rowIndex);
            getModel().setValue("cardadjustamount", totalamount.subtract(amount), rowIndex);
        }
        // 刷新卡片汇总
        refreshSumAmount();

    }

    /**
     * Active only when the show parameter mustPositiveInt is true. A value of 12.5 has remainder
     * 0.5 and gets the message, as does -3. A value of 7 passes and gets a success tip with empty
     * text. All three tips target the field key "adjustamount".
     */
    private void lastAmountChanged(ChangeData changeData) {
        Boolean mustPositiveInteger = (Boolean) getView().getFormShowParameter().getCustomParam("mustPositiveInt");
        if (mustPositiveInteger != null && mustPositiveInteger) {
            String notPositiveIntMsg = (String) getView().getFormShowParameter().getCustomParam("notPositiveIntMsg");
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            if (newValue.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                getView().showFieldTip(tip);
                getView().showTipNotification(notPositiveIntMsg);
            } else if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                getView().showFieldTip(tip);
                getView().showTipNotification(notPositiveIntMsg);
            } else {
                FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", "");
                tip.setSuccess(true);
                getView().showFieldTip(tip);
            }
        }
    }

    /**
     * sumadjustamount becomes the sum of the card adjust amounts and sumlastamount the sum of the
     * card totals. Cards with totals 120 and 80 give 200.
     */
    private void refreshSumAmount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(CARD_ENTRY_ENTITY);
        getModel().setValue("sumadjustamount", entryentitycard
                .stream()
                .map(s -> s.getBigDecimal("cardadjustamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        getModel().setValue("sumlastamount", entryentitycard
                .stream()
                .map(s -> s.getBigDecimal("cardtotalamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    /**
     * 填充手工调整历史记录
     */
    private void doSetEditRecord(DynamicObject summaryObj) {
        // Each stored adjustment record becomes a new history row. The creator comes from
        // creator_id and the time column from modifytime.
        DynamicObjectCollection editEntry = summaryObj.getDynamicObjectCollection(EDIT_ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(editEntry)) {
            return;
        }
        // Rows are appended to the history entry, which is not cleared first.
        editEntry.forEach(e -> {
            int rowIndex = getModel().createNewEntryRow(EDIT_ENTRY_ENTITY);
            getModel().setValue("adjusttype", e.get("adjusttype"), rowIndex);
            getModel().setValue("rulename", e.get("rulename"), rowIndex);
            getModel().setValue("editfetchorg", e.get("editfetchorg"), rowIndex);
            getModel().setValue("preadjust", e.get("preadjust"), rowIndex);
            getModel().setValue("editadjustamount", e.get("editadjustamount"), rowIndex);
            getModel().setValue("postadjust", e.get("postadjust"), rowIndex);
            getModel().setValue("editadjustexplain", e.get("editadjustexplain"), rowIndex);
            getModel().setValue("creator", e.get("creator_id"), rowIndex);
            getModel().setValue("createtime", e.get("modifytime"), rowIndex);
        });
    }

    /**
     * 填充 右侧 取数明细
     */
    private void doDrawRightFetchDetail(DynamicObject selectedCard) {
        // Cleared first so that choosing another card replaces the rows instead of adding to them.
        clearEntry(DETAIL_ENTRY_ENTITY);
        DynamicObjectCollection detailEntry = selectedCard.getDynamicObjectCollection(DETAIL_ENTRY_ENTITY);
        detailEntry.forEach(d -> {
            int rowIndex = this.getModel().createNewEntryRow(DETAIL_ENTRY_ENTITY);
            // The detail's startdate is shown in the skssqq column.
            getModel().setValue("skssqq", d.getDate("startdate"), rowIndex);
            getModel().setValue("bizname", d.getString("bizname"), rowIndex);
            getModel().setValue("datasource", d.get("datasource"), rowIndex);

            getModel().setValue("filtercondition", d.get("filtercondition"), rowIndex);
            // conditionjson and advancedconfjson are kept on the row because hyperLinkClick passes
            // them to the data details page.
            getModel().setValue("conditionjson", d.get("conditionjson"), rowIndex); // 获取数据明细使用 conditionjson
            getModel().setValue("advancedconfjson", d.get("advancedconfjson"), rowIndex);
            // The large text control keeps its full text in a separate tag field, whose key is
            // read from the control.
            LargeTextEdit largeTextEdit = (LargeTextEdit) getView().getControl("filtercondition");
            String tagPropName = largeTextEdit.getTagFieldKey();
            String largeText = (String) d.get("filtercondition");
            if (StringUtil.isEmpty(largeText)) {
                largeText = ResManager.loadKDString("过滤条件为空！", "RuleFetchDrillPlugin_0", "taxc-bdtaxr", new Object[0]);
            }
            // Only the tag field gets the localized placeholder. The filtercondition column itself
            // keeps the raw value, even when it is empty.
            getModel().setValue(tagPropName, largeText, rowIndex);

            getModel().setValue("amounttype", d.get("amounttype"), rowIndex);
            getModel().setValue("amountfield", d.get("amountfield"), rowIndex);
            getModel().setValue("absolute", d.get("absolute"), rowIndex);
            getModel().setValue("fetchtype", d.get("fetchtype"), rowIndex);
            getModel().setValue("fetchdirection", d.get("fetchdirection"), rowIndex);
            // The detail's fetched amount goes into fetchamount, the column that carries the
            // drill-down link.
            getModel().setValue("fetchamount", d.get("detailfetchamount"), rowIndex);
            getModel().setValue("originamount", d.get("detailoriginamount"), rowIndex);


        });
    }


    /**
     * Used only when no summary exists for the cell. It registers the cell first and then draws
     * whatever cards the service returns for it.
     */
    private void doAddAndShowManualCard() {
        this.showCardData(this.addCellData());
    }

    private void showCardData(long mainId) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Queries the detail again using the newly created main id and this cell id. The main id
        // is then kept for doCreateSummaryDto on save.
        this.doDrawLeftCard(ruleFetchService.getFetchDetail(new QueryRuleFetchParam(mainId, (String) customParams.get("cellid"))));
        this.getModel().setValue("rulefetchmainid", mainId);
    }


    private long addCellData() {
        // The main DTO is built from the show parameters and carries a single cell summary holding
        // only the cell id. The service returns the id of the new main record.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        RuleFetchMainDto cellMain = new RuleFetchMainDto(customParams);
        cellMain.setRuleFetchCellSummaryList(this.doPackageCellSummary(customParams));
        return ruleFetchService.addCellData(cellMain);
    }

    private List<RuleFetchCellSummaryDto> doPackageCellSummary(Map<String, Object> customParams) {
        return Collections.singletonList(new RuleFetchCellSummaryDto((String) customParams.get("cellid")));
    }


    /**
     * 填充 左侧 卡片实体分录
     */
    private void doDrawLeftCard(DynamicObject summaryObj) {
        // A null summary or empty card list draws nothing and also skips the cached overlay below.
        if (summaryObj == null) {
            return;
        }
        DynamicObjectCollection cardEntry = summaryObj.getDynamicObjectCollection(CARD_ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(cardEntry)) {
            return;
        }
        // 按创建顺序排序
        cardEntry.sort(Comparator.comparing(c -> c.getLong("id")));
        cardEntry.forEach(c -> {
            int rowIndex = this.getModel().createNewEntryRow(CARD_ENTRY_ENTITY);
            getModel().setValue("cardid", c.get("id"), rowIndex);
            // Each card row also records the summary id, which export filters on.
            getModel().setValue("summaryid", summaryObj.get("id"), rowIndex);
            getModel().setValue("cardname", c.get("cardname"), rowIndex);
            getModel().setValue("cardruleid", c.get("cardruleid"), rowIndex);
            getModel().setValue("cardrulename", c.get("cardrulename"), rowIndex);
            getModel().setValue("cardamount", c.get("cardamount"), rowIndex);
            getModel().setValue("fetchorg", c.get("fetchorg"), rowIndex);
            getModel().setValue("cardadjustamount", c.get("cardadjustamount"), rowIndex);
            getModel().setValue("cardtotalamount", c.get("cardtotalamount"), rowIndex);
            getModel().setValue("cardadjustexplain", c.get("adjustexplain"), rowIndex);
        });
        // A previous save in this session may have left edited values in the parent caches. If so,
        // they override what the service returned.
        RuleFetchCellSummaryDto ruleFetchCellSummaryDto = getRuleFetchSummaryFromCacheMap();
        if (ruleFetchCellSummaryDto == null) {
            return;
        }
        List<RuleFetchCardDto> ruleFetchCardList = ruleFetchCellSummaryDto.getRuleFetchCardList();
        // 用缓存中的调整金额及说明覆盖卡片数据
        for (int i = 0; i < cardEntry.size(); i++) {
            Long cardRuleId = (Long) getModel().getValue("cardruleid", i);
            Optional<RuleFetchCardDto> firstOp = ruleFetchCardList.stream().filter(r -> r.getRuleId().equals(cardRuleId.toString())).findFirst();
            if (firstOp.isPresent()) {
                RuleFetchCardDto ruleFetchCardDto = firstOp.get();
                BigDecimal fetchAmount = (BigDecimal) getModel().getValue("cardamount", i);
                BigDecimal adjustAmount = ruleFetchCardDto.getAdjustAmount();// 优先缓存值
                getModel().setValue("cardadjustamount", adjustAmount, i);

                BigDecimal totalAmount = adjustAmount.add(fetchAmount);
                getModel().setValue("cardtotalamount", totalAmount, i);
                getModel().setValue("cardadjustexplain", ruleFetchCardDto.getAdjustExplain(), i);
            }
        }

    }

    private void doDrawSumAmount(DynamicObject summaryObj) {
        // The stored original amount is taken as the base for the final sum.
        BigDecimal originamount = (BigDecimal) summaryObj.get("originamount");
        getModel().setValue("sumoriginamount", originamount);
        getModel().setValue("sumadjustamount", summaryObj.get("adjustamount"));
        getModel().setValue("sumlastamount", summaryObj.get("lastamount"));

        // These header values are copied so that doCreateSummaryDto can rebuild the cell summary
        // on save.
        getModel().setValue("rulefetchmainid", summaryObj.get("rulefetchmainid"));
        getModel().setValue("ruletable", summaryObj.get("ruletable"));
        getModel().setValue("ruleid", summaryObj.get("ruleid"));
        getModel().setValue("ruleitem", summaryObj.get("ruleitem"));
        // 累加 可调整 合计
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CARD_ENTRY_ENTITY);
        BigDecimal cardadjustamount = entryEntity.stream()
                .map(a -> a.getBigDecimal("cardadjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        getModel().setValue("sumadjustamount", cardadjustamount);
        // 累加 实际金额 合计
        getModel().setValue("sumlastamount", originamount.add(cardadjustamount));

    }


    /**
     * 缓存卡片修改的数据
     */
    private void cacheCardData(Object cellId) {
        // Both maps are read from and written back to the parent view's cache only. updateCellMap
        // maps cell id to the final amount as text, and updateCellEntityMap maps cell id to the
        // full summary JSON.
        IPageCache parentCache = getView().getParentView().getPageCache();
        Map<String, String> updateCellMap = getUpdateCellMapFromCache(parentCache, "updateCellMap");
        Map<String, String> updateCellEntityMap = getUpdateCellMapFromCache(parentCache, "updateCellEntityMap");
        Map<String, String> updateCellEntityTempMap = getUpdateCellMapFromCache(getView().getParentView().getParentView().getPageCache(), "updateCellEntityMap");
        if (updateCellEntityTempMap != null) {
            // Grandparent entries are merged over the parent's, so any cell id present in both
            // takes the grandparent's JSON before this cell's entry is set.
            updateCellEntityMap.putAll(updateCellEntityTempMap);
        }
        DynamicObjectCollection cardEntry = getModel().getEntryEntity(CARD_ENTRY_ENTITY);
        // One card DTO is built per card row, in row order.
        List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>(cardEntry.size());
        for (int i = 0; i < cardEntry.size(); i++) {
            ruleFetchCardList.add(this.doCreateCardDto(i));
        }
        RuleFetchCellSummaryDto ruleFetchCellSummaryDto = this.doCreateSummaryDto();
        ruleFetchCellSummaryDto.setRuleFetchCardList(ruleFetchCardList);
        // The final amount stored for the cell comes from the summary DTO, that is, the
        // sumlastamount header value.
        updateCellMap.put(cellId.toString(), ruleFetchCellSummaryDto.getLastAmount().toString());
        updateCellEntityMap.put(cellId.toString(), JsonUtil.toJson(ruleFetchCellSummaryDto));
        parentCache.put("updateCellMap", JsonUtil.toJson(updateCellMap));
        parentCache.put("updateCellEntityMap", JsonUtil.toJson(updateCellEntityMap));
    }

    /**
     * 填充summaryDTO
     */
    private RuleFetchCellSummaryDto doCreateSummaryDto() {
        // Header values are read straight from the model, and the cell id comes from the show
        // parameters.
        BigDecimal sumLastAmount = (BigDecimal) getModel().getValue("sumlastamount");
        BigDecimal sumAdjustAmount = (BigDecimal) getModel().getValue("sumadjustamount");
        Long rulefetchmainid = (Long) getModel().getValue("rulefetchmainid");
        String ruletable = (String) getModel().getValue("ruletable");
        String ruleid = (String) getModel().getValue("ruleid");
        String ruleitem = (String) getModel().getValue("ruleitem");
        String cellid = (String) getView().getFormShowParameter().getCustomParams().get("cellid");
        return new RuleFetchCellSummaryDto(rulefetchmainid, ruletable, ruleid, ruleitem, cellid, sumAdjustAmount, sumLastAmount);
    }

    /**
     * 填充cardDTO
     */
    private RuleFetchCardDto doCreateCardDto(int i) {
        String cardName = (String) getModel().getValue("cardname", i);
        Long ruleId = (Long) getModel().getValue("cardruleid", i);
        DynamicObject fetchOrg = (DynamicObject) getModel().getValue("fetchorg", i);

        String cardRuleName = (String) getModel().getValue("cardrulename", i);

        BigDecimal adjustAmount = (BigDecimal) getModel().getValue("cardadjustamount", i);
        BigDecimal totalAmount = (BigDecimal) getModel().getValue("cardtotalamount", i);
        String adjustExplain = (String) getModel().getValue("cardadjustexplain", i);
        // The rule id is stored as a string, which the overlay in doDrawLeftCard relies on when it
        // compares rule ids. A card without a fetch org gets org id 0.
        return new RuleFetchCardDto(cardName, ruleId.toString(), cardRuleName, fetchOrg == null ? 0L : fetchOrg.getLong("id"), adjustAmount, totalAmount, adjustExplain);
    }


    /**
     * 清空某分录数据
     */
    private void clearEntry(String... entryNames) {
        // Deletes every row of each named entry in the model.
        for (String entry : entryNames) {
            getModel().deleteEntryData(entry);
        }
    }

    /**
     * 直接点取数明细链接 进入 数据明细
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if ("fetchamount".equals(evt.getFieldName())) {
            // 查询条件从 自定义参数 获取
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // Org and period come from this form's show parameters as text. The org must parse as
            // a long.
            long orgid = Long.parseLong(String.valueOf(customParams.get("org")));
            Date skssqq = DateUtils.stringToDate2(String.valueOf(customParams.get("skssqq")));
            Date skssqz = DateUtils.stringToDate2(String.valueOf(customParams.get("skssqz")));

            int rowIndex = evt.getRowIndex();

            DynamicObject datasource = (DynamicObject) getModel().getValue("datasource", rowIndex);
            String amounttype = (String) getModel().getValue("amounttype", rowIndex);
            String amountname = "";
            // The amount field name is looked up only for amount type tctb_datasource_entry, by
            // the id of the row's amountfield. In every other case an empty name is passed on.
            if ("tctb_datasource_entry".equals(amounttype)) {
                DynamicObject amountField = (DynamicObject) getModel().getValue("amountfield", rowIndex);
                DynamicObject object = QueryServiceHelper.queryOne("tctb_datasource_entry", "fieldname", new QFilter[]{new QFilter("id", "=", amountField.getLong("id"))});
                if (object != null) {
                    amountname = object.getString("fieldname");
                }
            }
            String conditionJson = (String) getModel().getValue("conditionjson", rowIndex);
            String advancedconfjson = (String) getModel().getValue("advancedconfjson", rowIndex);
            // The tax category id may be null when businessParams carries none.
            Long baseTaxId = this.getBaseTaxId(customParams);
            Map<String, Object> businessParams = (Map<String, Object>) customParams.get("businessParams");
            DataDetailsOpenUtils.openDataDetailsPage(baseTaxId, orgid, skssqq, skssqz, datasource.getLong("id"), amountname, conditionJson, advancedconfjson, this.getView(), businessParams);

        }
    }

    /**
     * Returns null unless businessParams is a Map with a non-empty taxcategory. A taxcategory of
     * 1001 becomes "1001" and then 1001L.
     */
    private Long getBaseTaxId(Map<String, Object> customParams) {
        Object businessParams = customParams.get("businessParams");
        Long baseTaxId = null;
        if (businessParams instanceof Map) {
            Object taxcategory = ((Map) businessParams).get("taxcategory");
            if (EmptyCheckUtils.isNotEmpty(taxcategory)) {
                baseTaxId = Long.parseLong(String.valueOf(taxcategory));
            }
        }
        return baseTaxId;
    }

    private void setVisible() {
        // The fetchtype column is hidden in every case.
        this.getView().setVisible(Boolean.FALSE, "fetchtype");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String operation = (String) customParams.get("operation");
        String drillDetailReadOnlyStr = (String) customParams.get("locked");
        // A missing or empty "locked" leaves the cards enabled. "true" disables them, and "false"
        // or any other text enables them, because parseBoolean gives false for it.
        boolean drillDetailReadOnly = StringUtil.isEmpty(drillDetailReadOnlyStr) ? Boolean.TRUE : !Boolean.parseBoolean(drillDetailReadOnlyStr);
        // The read operation always disables the cards. Edit and every other operation follow the
        // locked flag.
        switch (operation) {
            case "read":
                enableCard(false);
                break;
            case "edit":
                enableCard(drillDetailReadOnly);
                break;
            default:
                enableCard(drillDetailReadOnly);
                break;
        }
    }

    /**
     * Sets the enabled state of the four CARD_EDIT_FIELDS on each card row that exists at call
     * time.
     */
    private void enableCard(boolean enable) {
        DynamicObjectCollection cards = getModel().getEntryEntity(CARD_ENTRY_ENTITY);
        if (!CollectionUtils.isEmpty(cards)) {
            for (int i = 0; i < cards.size(); i++) {
                this.getView().setEnable(enable, i, CARD_EDIT_FIELDS);
            }
        }
    }
}
