/*
 * Runs the list page for tax working-paper drafts. It limits the list and its filter panel to the
 * template types allowed for the current app and draft type, rebuilds the amount columns for the
 * chosen template type, and opens draft, declaration, accrual-draft or accrual-bill pages from
 * toolbar operations and hyperlink clicks. filterContainerInit and filterContainerSearchClick
 * store the chosen template type in the page cache under "templatetype", and
 * beforeCreateListColumns and the "tblnew" branch read it back, so the filter must be set up
 * before columns are built. filterContainerSearchClick re-fires column creation with the args
 * saved from the last beforeCreateListColumns call, so picking another template type swaps the
 * amount columns. After delete, audit, submit and similar operations on a few bill forms, the rows
 * that succeeded are reloaded and sent as draft messages.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.draft;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQSender;
import kd.taxc.bdtaxr.common.taxdeclare.enums.DraftTypeEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class DraftQueryListPlugin extends AbstractListPlugin {

    /**
     * Keys used both to read the caller's org filter from custom params and to pass the org id and
     * name to the pages opened from this list.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String ORGNAME_KEY = "orgname";

    /**
     * Entity id of the tax accrual bill. It is the form id when one accrual bill is opened and the
     * bill form id when the accrual list is opened.
     */
    public static final String ITP_PROVISTON_TAXES="itp_proviston_taxes";

    /**
     * Args from the latest beforeCreateListColumns call, kept so filterContainerSearchClick can
     * rebuild the columns. It stays null until the framework first builds the columns, and then no
     * rebuild is fired.
     */
    private BeforeCreateListColumnsArgs beforeCreateListColumnsArgs;
    /**
     * True only during the first filterContainerInit. The org and period defaults from the
     * caller's params are applied only then, so a later re-init keeps what the user picked.
     */
    private boolean isFirst = true;

    private static Log LOGGER = LogFactory.getLog(DraftQueryListPlugin.class);
    /**
     * Maps a lowercased app id to the tax-type code given to OperatorDialogUtils.operateDialog. An
     * app id missing from the map yields null, and a null app id yields an empty string in
     * afterDoOperation.
     */
    private final static Map<String, String> TAX_TYPE_MAP = new HashMap<String, String>() {{
        this.put("tcvat", "zzs");
        this.put("tccit", "qysds");
        this.put("tcret", "ccxws");
    }};
    /***
     * 需要发消息的操作
     */
    private static final Set<String> OPERATEKEYS_TO_MQ = Sets
            .newHashSet(DeclareMQEvent.DELETE.name().toLowerCase(),
                    DeclareMQEvent.AUDIT.name().toLowerCase(),
                    DeclareMQEvent.UNSUBMIT.name().toLowerCase(),
                    DeclareMQEvent.UNAUDIT.name().toLowerCase(),
                    DeclareMQEvent.SUBMIT.name().toLowerCase());
    /***
     * 需要发消息的单据formid
     */
    private static final Set<String> FORMID_TO_MQ = Sets.newHashSet("tcvat_query_ybnsr",
            "tccit_seasonal_dg_bill", "tccit_year_dg_bill");

    /**
     * Builds the template-type options once from getTemplateTypeList and uses them for the common
     * filter, the scheme filter and the base list filter. It then sets defaults for the template
     * type, org and period columns from the caller's custom params.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //把模板类型写到页面缓存中
        String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
        // Computed once here so the combo options, the default choice and the base QFilter all
        // agree on the same allowed list.
        List<String> templates = getTemplateTypeList();
        //拼凑排序过滤控件的选项值
        List<ComboItem> combos = new ArrayList<>(templates.size());
        // One combo item per allowed template. The caption comes from TemplateTypeConstant's nsr
        // type map, so a template missing from that map gets a null caption.
        for (String template : templates) {
            ComboItem item = new ComboItem();
            item.setValue(template);
            item.setCaption(new LocaleString((String) TemplateTypeConstant.getNsrtypemap().get(template)));
            combos.add(item);
        }
        for (FilterColumn column : filterColumnList) {
            //配置模板类型选项
            if ("templatetype".equals(column.getFieldName())) {
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                String querytype;
                // Default choice, in order. A caller template that is in the allowed list wins.
                // Otherwise, for example, a caller value of "qysdsjb" maps to "draft_qysdsjb"
                // without checking the list. With no usable value, the first allowed template is
                // used.
                if(StringUtils.isNotBlank(templatetype) && templates.contains(templatetype)) {
                    querytype=templatetype;
                }else if("qysdsjb".equals(templatetype)){
                    querytype="draft_qysdsjb";
                }else{
                    querytype=templates.get(0);
                }

                // The chosen type becomes a required default and is cached, which the column
                // builder and the "tblnew" operation depend on.
                if (!StringUtils.isEmpty(querytype)) {
                    typeColumn.setMustInput(true);
                    typeColumn.setDefaultValue(querytype);
                    getPageCache().put("templatetype", querytype);
                }

                typeColumn.setComboItems(combos);
            }else if ("org.id".equals(column.getFieldName())){
                // The org param is cast to a list of strings. It is used as default values only on
                // the first init and only when present.
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                List<String> orgFilter = (List<String>) customParams.get(ORGID_KEY);
                if(orgFilter!=null && isFirst){
                    column.setDefaultValues(orgFilter.toArray());
                }
            }else if ("startdate".equals(column.getFieldName())){
                // Both period bounds must be present. They then become the two default values of
                // the start-date range, again only on the first init.
                Object startdate = this.getView().getFormShowParameter().getCustomParam("startdate");
                Object enddate = this.getView().getFormShowParameter().getCustomParam("enddate");
                if(startdate!=null && enddate!=null && isFirst){
                    column.setDefaultValues(new Object[]{startdate,enddate});
                }
            }
        }
        // The scheme filter gets the same options. Only its first templatetype column is handled,
        // and then the loop stops.
        for (FilterColumn column : schemeColumnList) {
            //配置模板类型选项
            if ("templatetype".equals(column.getFieldName())) {
                SchemeFilterColumn typeColumn = (SchemeFilterColumn) column;
                typeColumn.setComboItems(combos);
                break;
            }
        }
        // Restricts the list rows to the allowed templates, whatever the filter panel later adds
        // on top.
        QFilter typeFilter = new QFilter("templatetype", "in", templates);
        BillList billlist = this.getControl("billlistap");
        billlist.getFilterParameter().setFilter(typeFilter);
        // Cleared so the caller's org and period defaults are not reapplied on later inits.
        isFirst = false;
    }

    /**
     * Applies only to corporate income tax drafts (drafttype "qysdsjb"). The accrual purpose
     * "sjjt" shows "newjtd" and hides "createsbb", and any other purpose does the reverse. Other
     * draft types leave both buttons as they are.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if("qysdsjb".equals(customParams.get("drafttype"))){
            boolean isSjjt = "sjjt".equals(customParams.get("draftpurpose"));
            getView().setVisible(isSjjt, "newjtd");
            getView().setVisible(!isSjjt, "createsbb");
        }
    }

    /**
     * Adds the allowed-template "in" filter only when no templatetype filter is already present,
     * so a single template chosen by the user is not widened back to the full set.
     */
    @Override
    public void setFilter(SetFilterEvent evt){
        super.setFilter(evt);

        //若传入筛选条件参数中没有模板类型相关的过滤条件，则按所有可用的模板类型过滤
        boolean hasTemplatetype = evt.getQFilters().stream().anyMatch(e -> "templatetype".equals(e.getProperty()));
        if(!hasTemplatetype){
            QFilter qFilter = new QFilter("templatetype", "in", getTemplateTypeList());
            evt.addCustomQFilter(qFilter);
        }

        // The event source is cast to BillList to read which bill form the list shows.
        BillList source = (BillList) evt.getSource();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //季度底稿
        if("tccit_seasonal_dg_bill".equals(source.getBillFormId())){
            if("sjjt".equals(customParams.get("draftpurpose"))){
                evt.getQFilters().add(new QFilter("draftpurpose", "=","sjjt"));
                if(null != customParams.get("number")){
                    evt.getQFilters().add(new QFilter("billno", "in",customParams.get("number")));
                }
            } else if("nssb".equals(customParams.get("draftpurpose"))){
                evt.getQFilters().add(new QFilter("draftpurpose", "=","nssb"));//来源申报的单据
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * Cancels "checkjtd" with a tip when more than one row is selected, so afterDoOperation always
     * works on a single bill. Zero or one selected row passes. The key is compared ignoring case.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        if(args.getSource() instanceof Donothing && StringUtil.equalsIgnoreCase("checkjtd", ((Donothing)args.getSource()).getOperateKey())){
            if(ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size()>1){
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DraftQueryListPlugin_0", "taxc-bdtaxr", new Object[0]));
            }
        }
    }

    /**
     * Sends draft messages first, then branches on the operate key. "tblnew", "createsbb",
     * "newjtd" and "deletejtd" act only on success, and "checkjtd" always runs. taxtype is
     * resolved once for the operation dialogs.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String appId = this.getView().getFormShowParameter().getAppId();
        String taxtype = appId != null ? (String)TAX_TYPE_MAP.get(appId.toLowerCase()) : "";
        BillList billlist = (BillList)this.getControl("billlistap");
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Called for every operation before any branch and whatever the outcome. sendDraftMQ does
        // its own filtering by operate key and bill form.
        this.sendDraftMQ(afterDoOperationEventArgs.getOperationResult(), afterDoOperationEventArgs.getOperateKey());

        //新建草稿
        if ("tblnew".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            FormShowParameter param = new FormShowParameter();
            if ("tccit".equals(appId)) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String draftpurpose = (String)customParams.getOrDefault("draftpurpose", "nssb");
                if ("sjjt".equals(draftpurpose)) {
                    param.setCaption(ResManager.loadKDString("计提底稿编制", "DraftQueryListPlugin_1", "taxc-bdtaxr", new Object[0]));
                }
            }
            showDraftPage(this.getPageCache().get("templatetype"), param, this.getView().getFormShowParameter().getCustomParams());
        } else if ("createsbb".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {//生成申报表
            // Exactly one selected row is required. None gives a "select data" tip, and more than
            // one gives a tip showing the count for 3 seconds.
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list != null && !list.isEmpty()) {
                if (list.size() > 1) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%d]行。", "DraftQueryListPlugin_3", "taxc-bdtaxr", new Object[0]), list.size()), 3000);
                    return;
                }
                // getData is cast to Boolean and unboxed. An org that is not an active tax main
                // org stops the operation with an error.
                if (!(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(list.get(0).getMainOrgId()).getData()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "DraftQueryListPlugin_4", "taxc-bdtaxr", new Object[0]));
                    return;
                }
                // Opens the declaration page, not the draft page. openDraftPageOrDeclarePage loads
                // the record from the list's current selected row.
                openDraftPageOrDeclarePage(billlist, false);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DraftQueryListPlugin_2", "taxc-bdtaxr", new Object[0]));
            }
        } else if ("newjtd".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {//生成计提单
            // The first "isHz" validation error, if any, is shown as a tip. The bill numbers are
            // then split into success and failure lists for the dialog text.
            String entityId = ((Donothing) afterDoOperationEventArgs.getSource()).getEntityId();
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<ValidateResult> isHz = operationResult.getValidateResult().getValidateErrors("isHz");
            if (!isHz.isEmpty()) {
                this.getView().showTipNotification(isHz.get(0).getMessage());
            }
            StringBuilder successMessage = new StringBuilder();
            StringBuilder failMessage = new StringBuilder();
            this.getLogResultMessage(operationResult, successMessage, failMessage);
            String operateName = ResManager.loadKDString("生成计提单", "DraftQueryListPlugin_5", "taxc-bdtaxr", new Object[0]);
            StringBuilder resultMessage = new StringBuilder();
            if (failMessage.length() > 0) {
                resultMessage.append(String.format(ResManager.loadKDString("编码：%s生成计提单失败。", "DraftQueryListPlugin_6", "taxc-bdtaxr", new Object[0]), failMessage));
            }

            if (successMessage.length() > 0) {
                resultMessage.append(String.format(ResManager.loadKDString("编码: %s生成计提单成功。", "DraftQueryListPlugin_7", "taxc-bdtaxr", new Object[0]), successMessage));
            }
            // A success notification appears only when every bill succeeded. For example, 3 bills
            // with 3 success ids notify, while 3 bills with 2 success ids only log both parts.
            if (StringUtil.equalsIgnoreCase(operateKey, "newjtd") && operationResult.getBillCount() == operationResult.getSuccessPkIds().size()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("生成计提单成功。", "DraftQueryListPlugin_8", "taxc-bdtaxr", new Object[0]));
            }
            // Every run logs through the operation dialog, and then the list is refreshed to show
            // the new accrual state.
            OperatorDialogUtils.operateDialog(taxtype, entityId, operateName, resultMessage.toString());
            billlist.refresh();
        } else if ("deletejtd".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Same pattern as "newjtd": split the bill numbers by success, notify only when all
            // succeeded, log, and refresh.
            String entityId = ((Donothing) afterDoOperationEventArgs.getSource()).getEntityId();
            String operateName = ResManager.loadKDString("删除计提单", "DraftQueryListPlugin_9", "taxc-bdtaxr", new Object[0]);
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            StringBuilder successMessage = new StringBuilder();
            StringBuilder failMessage = new StringBuilder();
            this.getLogResultMessage(operationResult, successMessage, failMessage);
            StringBuilder resultMessage = new StringBuilder();
            if (failMessage.length() > 0) {
                resultMessage.append(String.format(ResManager.loadKDString("编码：%s删除计提单失败。", "DraftQueryListPlugin_10", "taxc-bdtaxr", new Object[0]), failMessage));
            }

            if (successMessage.length() > 0) {
                resultMessage.append(String.format(ResManager.loadKDString("编码: %s删除计提单成功。", "DraftQueryListPlugin_11", "taxc-bdtaxr", new Object[0]), successMessage));
            }
            if (StringUtil.equalsIgnoreCase(operateKey, "deletejtd") && operationResult.getBillCount() == operationResult.getSuccessPkIds().size()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除计提单成功。", "DraftQueryListPlugin_12", "taxc-bdtaxr", new Object[0]));
            }
            OperatorDialogUtils.operateDialog(taxtype, entityId, operateName, resultMessage.toString());
            billlist.refresh();
        }else if(StringUtil.equalsIgnoreCase(operateKey, "checkjtd")){
            // Runs even on failure. On success it loads the first success id's bill number, org,
            // tax system and template, and opens the accrual list filtered to that draft number.
            String entityId = ((Donothing) afterDoOperationEventArgs.getSource()).getEntityId();
            Map<Object, String> billNosMap = afterDoOperationEventArgs.getOperationResult().getBillNos();
            Collection<String> billNos = billNosMap.values();
            List<String> resultbillNos = new ArrayList<>(billNos);
            List<Object> ids = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            String operateName = ResManager.loadKDString("查看计提单", "DraftQueryListPlugin_13", "taxc-bdtaxr", new Object[0]);
            if(ObjectUtils.isNotEmpty(ids)){
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0),entityId,"billno,org.id ,taxsystem.id,templatetype");
                openProvistonBillPage(dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("billno"));
                // The dialog logs against the loaded record's entity type name, and the message
                // uses the first bill number from the result.
                String billEntity = dynamicObject.getDataEntityType().getName();
                if(resultbillNos.size()>0){
                    String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单成功。", "DraftQueryListPlugin_14", "taxc-bdtaxr", new Object[0]),resultbillNos.get(0));
                    OperatorDialogUtils.operateDialog(taxtype, billEntity, operateName, operateDescription);
                }

            }else {
                // With no success ids, the failure is logged using the first allowed template type
                // in place of the tax-type code.
                if(resultbillNos.size()>0){
                    String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单失败。", "DraftQueryListPlugin_15", "taxc-bdtaxr", new Object[0]),resultbillNos.get(0));
                    OperatorDialogUtils.operateDialog(getTemplateTypeList().get(0),entityId,operateName,operateDescription);
                }
            }
        }
    }

    /**
     * Only operations in OPERATEKEYS_TO_MQ on a bill form in FORMID_TO_MQ send anything. The
     * successful primary keys are reloaded as tctb_draft_main records and sent with the DRAFT
     * message type and the operate key.
     */
    private void sendDraftMQ(OperationResult operationResult, String operateKey) {
        // The view's show parameter is cast to ListShowParameter to read the bill form id, so this
        // requires a list page.
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        if (operationResult != null && OPERATEKEYS_TO_MQ.contains(operateKey)
                && FORMID_TO_MQ.contains(billFormId)) {
            List<Object> successList = operationResult.getSuccessPkIds();

            // An empty success list sends nothing.
            if (EmptyCheckUtils.isNotEmpty(successList)) {
                DynamicObject[] load = BusinessDataServiceHelper.load(successList.toArray(new Object[successList.size()]), MetadataServiceHelper.getDataEntityType("tctb_draft_main"));
                DraftMQSender.sendMQ(Arrays.stream(load).collect(Collectors.toList()), DeclareMQType.DRAFT.name(), operateKey);
            }
        }
    }

    /**
     * Scans the "customfilter" entries. For the entry that has a templatetype field, it caches
     * that entry's first value and points the filter context at the entry entity that matches the
     * template. Then it calls super and re-fires column creation with the saved args.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
        if (null != customList && customList.size() > 0) {
            for (Map<String, List<Object>> map : customList) {
                List<Object> fileName = map.get("FieldName");
                // indexOf only tests whether templatetype is among the field names. The value used
                // is the first item of that entry's Value list.
                int index = fileName.indexOf("templatetype");
                if (index != -1) {
                    List<Object> valueList = map.get("Value");
                    String templatetype = valueList.get(0).toString();
                    getPageCache().put("templatetype", templatetype);
                    FilterContainer control = this.getControl("filtercontainerap");
                    // Reset to "entryentity" first, so template types outside the two groups below
                    // fall back to it.
                    control.getContext().setEntryEntity("entryentity");

                    // Small-scale templates, for example "draft_zzsxgmnsr_sjjt", switch to
                    // "xgmnsrentryentity".
                    if("draft_zzsxgmnsr".equals(templatetype) || "draft_zzsxgmnsr_sjjt".equals(templatetype)){
                        control.getContext().setEntryEntity("xgmnsrentryentity");
                    }
                    else if (("draft_zzsybnsr_ybhz".equals(templatetype)) || ("draft_zzsybnsr_hz_zjg".equals(templatetype)) || ("draft_zzsybnsr_yz_zjg".equals(templatetype))
                            || ("draft_zzsybnsr_yz_fzjg".equals(templatetype))|| ("draft_zzsybnsr_ybhz_sjjt".equals(templatetype)) || ("draft_zzsybnsr_hz_zjg_sjjt".equals(templatetype)) || ("draft_zzsybnsr_yz_zjg_sjjt".equals(templatetype)) || ("draft_zzsybnsr_yz_fzjg_Sjjt".equals(templatetype))) {
                        // The summary variants switch to "ybhzentryentity". Their spellings,
                        // including the capital S in "draft_zzsybnsr_yz_fzjg_Sjjt", must match the
                        // same cases in beforeCreateListColumns.
                        control.getContext().setEntryEntity("ybhzentryentity");
                    }
                }
            }
        }
        super.filterContainerSearchClick(args);
        // Null until columns were first created. Afterwards, firing through the list plugin proxy
        // rebuilds the columns for the newly cached template type.
        if (beforeCreateListColumnsArgs != null) {
            ListViewPluginProxy formViewPluginProxy = (ListViewPluginProxy) getView().getService(FormViewPluginProxy.class);
            formViewPluginProxy.fireBeforeCreateListColumns(beforeCreateListColumnsArgs);
        }
    }

    /**
     * Keeps the first seven columns, adds decimal columns taken from a draft entity's metadata for
     * the cached template type, then appends modifier, modify time and modified flag. tcvat also
     * gets deadline and riskcontent, plus generatebusinessdoc for accrual purpose.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String appId = this.getView().getFormShowParameter().getAppId();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String)customParams.getOrDefault("draftpurpose", "nssb");
        beforeCreateListColumnsArgs = args;
        // subList is a view over the list returned by args. It needs at least seven columns, and
        // the removeIf and add calls below act through that view.
        List<IListColumn> list = args.getListColumns().subList(0, 7);
        // A switch on a String needs a non-null value, so the cache must be filled by
        // filterContainerInit or a search before columns are built.
        String templateType = this.getPageCache().get("templatetype");
        List<EntityField> fieldList = new ArrayList<>();
        switch (templateType) {
            case "draft_zzsxgmnsr":
            case "draft_zzsxgmnsr_sjjt":
                fieldList = MetadataUtil.getEntityById("tcvat_dg_xgmnsr").getFieldList();
                // Small-scale drafts take only fields whose id starts with "xgmnsr".
                fieldList = fieldList.stream().filter(f -> f.getFieldId().startsWith("xgmnsr")).collect(Collectors.toList());
                break;
            case "draft_zzsybnsr":
            case "draft_zzsybnsr_sjjt":
                fieldList = MetadataUtil.getEntityById("tcvat_dg_ybnsr").getFieldList();
                // General drafts take every Decimal field except "jyffynse".
                fieldList = fieldList.stream().filter(f -> f.getFieldType().equals("Decimal") && !f.getFieldId().equals("jyffynse")).collect(Collectors.toList());
                break;
            case "draft_zzsybnsr_ybhz":
            case "draft_zzsybnsr_ybhz_sjjt":
            case "draft_zzsybnsr_hz_zjg":
            case "draft_zzsybnsr_hz_zjg_sjjt":
            case "draft_zzsybnsr_yz_zjg":
            case "draft_zzsybnsr_yz_zjg_sjjt":
            case "draft_zzsybnsr_yz_fzjg":
            case "draft_zzsybnsr_yz_fzjg_Sjjt":
                fieldList = MetadataUtil.getEntityById("tcvat_dg_ybnsr_ybhz").getFieldList();
                // Summary drafts take fields starting with "ybhz", except "ybhzjyffynse".
                fieldList = fieldList.stream().filter(f -> f.getFieldId().startsWith("ybhz") && !f.getFieldId().equals("ybhzjyffynse")).collect(Collectors.toList());
                break;
            case "draft_qysdsjb":
                // Declaration-purpose income tax drafts drop the source business doc column.
                // fieldList stays empty here, so the block below is skipped.
                if("nssb".equals(draftpurpose)){
                    //申报--把来源业务单据去掉
                    list.removeIf(s -> s.getListFieldKey().equals("businessdocno"));
                }
                break;
            default:
                break;
        }

        // The added columns get seq 1 to n in metadata order. For example, the third field gets
        // seq 3.
        if (fieldList.size() > 0) {
            for (int i = 0; i < fieldList.size(); i++) {
                list.add(createListColumn(fieldList.get(i).getFieldId(), fieldList.get(i).getFieldName(), i + 1));
            }

            // Only tcvat gets deadline and riskcontent, and each is added only if the original
            // args define it.
            if("tcvat".equals(appId)){
                List<String> keys = Arrays.asList("deadline", "riskcontent");
                for (String key : keys) {
                    if(args.getListColumn(key)!=null){
                        list.add(args.getListColumn(key));
                    }
                }
            }
            list.add(args.getListColumn("modifier.name"));
            list.add(args.getListColumn("modifytime"));
            list.add(args.getListColumn("ismodified"));
           if("tcvat".equals(appId) && "sjjt".equals(draftpurpose)){
               list.add(args.getListColumn("generatebusinessdoc"));
           }
            args.setListColumns(list);
        }
    }

    /**
     * Builds a decimal column that shows zero values. The field id is used as its key, list field
     * key and field name.
     */
    private ListColumn createListColumn(String key, String caption, int colIndex) {
        DecimalListColumn col = new DecimalListColumn();
        col.setZeroShow(true);
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setVisible(11);
        return col;
    }

    /**
     * Always cancels the default hyperlink action and routes by entity and field. Accrual lists
     * open the accrual bill from businessdocno or the accrual draft from billno, and riskcontent
     * opens the risk dialog. Anything else opens the draft page.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        String entityId = list.getEntityId();
        String fieldName = args.getFieldName();
        if("tccit_sjjt_list".equals(entityId) && "businessdocno".equals(fieldName)){
            this.openJtProvistonPage(list);
        }else if(("tccit_sjjt_list".equals(entityId)||"tcvat_sjjt_draft_query".equals(entityId)) && "billno".equals(fieldName)) {
            this.openAccrualPage(list);
        }else if("riskcontent".equals(args.getFieldName())){
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            DraftService.showRiskDialog(currentSelectedRowInfo.getPrimaryKeyValue().toString(), entityId, this.getView());

        }else{
            this.openDraftPageOrDeclarePage(list ,true);
        }
    }

    /**
     * Loads the clicked declaration record, takes its businessdocno, and finds the accrual bill
     * with that bill number. If none is found, an error is shown and nothing opens. Otherwise the
     * bill opens for editing in a new main tab with the current custom params.
     */
    private void openJtProvistonPage(BillList list){
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(),"tpo_declare_main_tsd");
        String jtnumber = object.getString("businessdocno");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ITP_PROVISTON_TAXES, "id", new QFilter[]{new QFilter("billno", "=", jtnumber)});
        if(dynamicObject==null){
            this.getView().showErrorNotification(ResManager.loadKDString("税金计提单不存在或已经删除。", "DraftQueryListPlugin_16", "taxc-bdtaxr", new Object[0]));
            return;
        }
        Long pkId = dynamicObject.getLong("id");
        PageShowCommon.showBill(ShowType.MainNewTabPage, ITP_PROVISTON_TAXES, pkId, this.getView(), this.getView().getFormShowParameter().getCustomParams(),
                BillOperationStatus.EDIT);
    }

    private void openAccrualPage(BillList list){
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(),"tpo_declare_main_tsd");
        // Reads the templatetype reference id from tpo_declare_main_tsd.
        // openDraftPageOrDeclarePage reads "templatetype" from tctb_draft_main instead.
        String templatetype= object.getString("templatetype_id");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put(ORGID_KEY, object.getDynamicObject("org").getString("id"));
        customParams.put(ORGNAME_KEY, object.getDynamicObject("org").getString("name"));
        LOGGER.info("openAccrualPage templatetype:{},name:{}",templatetype,object.getDynamicObject("org").getString("name"));
        // The tax-period dates are formatted as yyyy-MM-dd under skssqq and skssqz, the same keys
        // openDraftPageOrDeclarePage uses.
        Date skssqq = object.getDate("skssqq");
        Date skssqz = object.getDate("skssqz");
        customParams.put("templatetype", templatetype);
        String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
        customParams.put("skssqq", startDate);
        customParams.put("skssqz", DateUtils.format(skssqz,"yyyy-MM-dd"));
        customParams.put("draftpurpose",object.getString("draftpurpose"));
        customParams.put("mainPkId", object.getLong("id"));
        // The draft page id comes from the TemplateEnum for the template type, and it opens in
        // edit status with the accrual-draft caption.
        TemplateEnum draftEnum = TemplateEnum.getEnumByDraftType(templatetype);
        FormShowParameter param = new FormShowParameter();
        param.setStatus(OperationStatus.EDIT);
        param.setFormId(draftEnum.getDraftPage());
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(ResManager.loadKDString("计提底稿编制", "DraftQueryListPlugin_1", "taxc-bdtaxr", new Object[0]));
        getView().showForm(param);
    }

    /**
     * Loads the selected tctb_draft_main row and passes org, period and purpose. startdate and
     * enddate are passed under the skssqq and skssqz keys. true opens the draft page, and false
     * opens the declaration page with refresh set to "true".
     */
    private void openDraftPageOrDeclarePage(BillList list,boolean openDraftPage){
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(),"tctb_draft_main");
        String templatetype= object.getString("templatetype");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put(ORGID_KEY, object.getDynamicObject("org").getString("id"));
        customParams.put(ORGNAME_KEY, object.getDynamicObject("org").getString("name"));
        Date skssqq = object.getDate("startdate");
        Date skssqz = object.getDate("enddate");
        String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
        customParams.put("skssqq", startDate);
        customParams.put("skssqz", DateUtils.format(skssqz,"yyyy-MM-dd"));
        customParams.put("draftpurpose",object.getString("draftpurpose"));
        TemplateEnum draftEnum = TemplateEnum.getEnumByDraftType(templatetype);
        FormShowParameter param = new FormShowParameter();
        if (openDraftPage) {
            param.setFormId(draftEnum.getDraftPage());
        } else {
            customParams.put("refresh","true");
            param.setFormId(draftEnum.getDeclarePage());
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Only accrual-purpose drafts get the accrual-draft caption. Others keep the default page
        // caption.
        if ("sjjt".equals(object.getString("draftpurpose"))) {
            param.setCaption(ResManager.loadKDString("计提底稿编制", "DraftQueryListPlugin_1", "taxc-bdtaxr", new Object[0]));
        }
        getView().showForm(param);

    }
    /**
     * Formats cells while the list is packaged. templatetype shows its caption, or empty if
     * unknown. A riskcontent cell shown as "normal" loses its hyperlink. startdate and skssqq
     * cells show a start-to-end range in the current user's date format.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = (DynamicObject) e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("templatetype".equals(columnDesc.getKey())) {

            String templatetype = data.getString("templatetype");
            e.setFormatValue(TemplateTypeConstant.getNsrtypemap().getOrDefault(templatetype, ""));

        } else if("riskcontent".equals(columnDesc.getKey())){
            // Compares the already formatted value, so only a cell whose text is exactly "normal"
            // is excluded from links.
            if("normal".equals(e.getFormatValue())){
                e.getNoLinkKey().add("riskcontent");
            }
        }else if("startdate".equals(columnDesc.getKey())){
            String date = DateUtils.getStartToEndDate(data.getDate("startdate"), data.getDate("enddate"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(date);
        }else if ("skssqq".equals(columnDesc.getKey())){
            String date = DateUtils.getStartToEndDate(data.getDate("skssqq"), data.getDate("skssqz"),InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(date);
        }
    }

    /**
     * Resolves the app id from the "appid" custom param, falling back to the form's app id, and
     * looks up DraftTypeEnum with the drafttype param. Without a match, itp income tax drafts
     * reuse tccit's templates, and tcvat looks up by purpose. Everything else gets every key of
     * the nsr type map.
     */
    private List<String> getTemplateTypeList() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = (String) this.getView().getFormShowParameter().getCustomParam("appid");
        LOGGER.info("DraftQueryListPlugin --- system_appid: {}", appId);
        if (EmptyCheckUtils.isEmpty(appId)) {
            appId = formShowParameter.getAppId();
            LOGGER.info("DraftQueryListPlugin --- custom_appid: {}", appId);
        }
        String draftType = (String) formShowParameter.getCustomParam("drafttype");
        DraftTypeEnum taxTypeEnum = DraftTypeEnum.valueOfAppId(appId, draftType);
        if (taxTypeEnum != null) {
            return Stream.of(taxTypeEnum.getTemplates()).collect(Collectors.toList());
        }
        // itp 的企业所得税底稿沿用 tccit 的模板类型
        if("itp".equals(appId) && "qysdsjb".equals(draftType)){
            return Stream.of(DraftTypeEnum.valueOfAppId("tccit", "qysdsjb").getTemplates()).collect(Collectors.toList());
        }
        // 增值税按底稿用途取模板类型
        if ("tcvat".equals(appId)){
            String draftpurpose = (String)formShowParameter.getCustomParams().getOrDefault("draftpurpose", "nssb");
            // For example, tcvat with no drafttype match and no purpose param looks up ("tcvat",
            // "nssb").
            return Stream.of(DraftTypeEnum.valueOfAppId(appId, draftpurpose).getTemplates()).collect(Collectors.toList());
        }
        return new ArrayList<>(TemplateTypeConstant.getNsrtypemap().keySet());
    }

    /**
     * An empty type shows an error and opens nothing. Otherwise the type's draft page opens in a
     * new main tab with the given params.
     */
    private void showDraftPage(String type, FormShowParameter param, Map<String, Object> customParams) {
        if (StringUtil.isEmpty(type)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择纳税人类型。", "DraftQueryListPlugin_17", "taxc-bdtaxr", new Object[0]));
            return;
        }
        TemplateEnum draftEnum = TemplateEnum.getEnumByDraftType(type);
        param.setFormId(draftEnum.getDraftPage());
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

    /**
     * Splits the result's bill numbers by whether their key, parsed as a Long, is among the
     * success ids, and joins each side with spaces. For example, billNos {101:"A", 102:"B"} with
     * success [101] gives success "A" and fail "B". A key whose text is not numeric makes
     * Long.valueOf throw.
     */
    private void getLogResultMessage(OperationResult operationResult, StringBuilder successMessage, StringBuilder failMessage) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        Map<Object, String> billNos = operationResult.getBillNos();
        Set<Map.Entry<Object, String>> entries = billNos.entrySet();
        Iterator<Map.Entry<Object, String>> entryIterator = entries.iterator();
        while(entryIterator.hasNext()) {
            Map.Entry<Object, String> entry = entryIterator.next();
            if (successPkIds.contains(Long.valueOf(entry.getKey().toString()))) {
                if (successMessage.length() > 0) {
                    successMessage.append(" ");
                }
                successMessage.append(entry.getValue());
            } else {
                if (failMessage.length() > 0) {
                    failMessage.append(" ");
                }
                failMessage.append(entry.getValue());
            }
        }
    }

    /**
     * Opens the accrual bill list ("bos_list") in a new main tab. It passes isFromDraft, the draft
     * bill number as entitynumber, the org, the tax system, the current app id and the current
     * "taxtype.number" param.
     */
    private void openProvistonBillPage(String orgId, String taxsystem,String draftBillNo){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appid = formShowParameter.getAppId();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(ITP_PROVISTON_TAXES);
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> hashMap = Maps.newHashMap();
        hashMap.put("isFromDraft", "true");
        hashMap.put("entitynumber", draftBillNo);
        hashMap.put("orgId", orgId);
        hashMap.put("taxsystem", taxsystem);
        hashMap.put("appid", appid);
        hashMap.put("taxtype.number", formShowParameter.getCustomParams().get("taxtype.number"));
        listShowParameter.setCustomParams(hashMap);
        this.getView().showForm(listShowParameter);
    }
}
