/*
 * Drives rule-template forms by registering data-source and amount pickers, seeding organization
 * and rule type on new, copied or passed-in rules, and hiding toolbar buttons according to how the
 * page was opened. Each entry grid is reached through a suffix ("", "1" or "11") appended to base
 * keys such as "entryentity", "table" and "amountfield", so one handler serves every grid. A
 * "setting" operation opens a modal filter-condition form, and its close callback writes the
 * returned description and JSON onto that grid's current row. Changing a data source clears its
 * row, and picking an amount sets the row's absolute flag for certain balance-table columns.
 */
package kd.taxc.bdtaxr.formplugin.rule.old;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the BeforeF7SelectListener, so the one beforeF7Select method below handles
 * every picker added in initialize.
 */
public class RuleTemplatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Base keys; handlers append a grid suffix, e.g. "entryentity1" and "conditionjson1" for grid
     * "1".
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String KEY_FILTERCONDITION = "filtercondition";
    private static final String KEY_CONDITIONJSON = "conditionjson";

    @Override
    public void initialize() {
        BasedataEdit amountfield = this.getControl("amountfield");
        amountfield.addBeforeF7SelectListener(this);

        BasedataEdit tablefield = this.getControl("table");
        tablefield.addBeforeF7SelectListener(this);

        // The entity name decides which suffixed controls exist on the page; the unsuffixed amount
        // and table pickers are registered on every page.
        String currentPage = (this.getModel()).getDataEntityType().getName();
        // This page gets pickers for suffixes "1" and "11" on amounts, but a table picker only for
        // suffix "1".
        if ("tcvat_rule_deduct".equals(currentPage)) {
            BasedataEdit amountfield1 = this.getControl("amountfield1");
            BasedataEdit amountfield11 = this.getControl("amountfield11");
            amountfield1.addBeforeF7SelectListener(this);
            amountfield11.addBeforeF7SelectListener(this);

            BasedataEdit tablefield1 = this.getControl("table1");
            tablefield1.addBeforeF7SelectListener(this);
        } else if ("tcvat_rule_diff".equals(currentPage)
                || "tcvat_rule_jzjt_jxse".equals(currentPage)) {
            BasedataEdit amountfield1 = this.getControl("amountfield1");
            amountfield1.addBeforeF7SelectListener(this);

            BasedataEdit tablefield1 = this.getControl("table1");
            tablefield1.addBeforeF7SelectListener(this);

            // Only this page of the two also registers the suffix "11" amount and table pickers.
            if ("tcvat_rule_diff".equals(currentPage)) {
                BasedataEdit amountfield2 = this.getControl("amountfield11");
                amountfield2.addBeforeF7SelectListener(this);

                BasedataEdit tablefield2 = this.getControl("table11");
                tablefield2.addBeforeF7SelectListener(this);
            }

        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // remove returns the stored value, so org is set from "createorg" while that key, and
        // "orgid" below, are dropped from the parameter map.
        this.getModel().setValue("org", customParams.remove("createorg"));
        customParams.remove("orgid");
        // The save-rule button is hidden on copied records.
        this.getView().setVisible(Boolean.FALSE, new String[]{"saverule"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With no "orgid" passed, org keeps whatever value the new record already has.
        Object orgid = customParams.get("orgid");
        if (!ObjectUtils.isEmpty(orgid)) {
            this.getModel().setValue("org", orgid);
        }

        Object ruletype = customParams.get("ruletype");
        // Only a missing key falls back to "private"; any non-null value, even an empty string, is
        // written as given.
        if (null == ruletype) {
            this.getModel().setValue("ruletype", "private");
        } else {
            this.getModel().setValue("ruletype", ruletype);
        }

        this.initBtnStatus(customParams);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A serialized rule passed as "ruledetail" replaces the loaded entity; when it is blank,
        // the normal load result stands.
        String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
        if (StringUtils.isNotBlank(ruledetail)) {
            // The model's entity name doubles as the form id used to deserialize the rule and to
            // request a code number.
            String formId = ((BillModel) e.getSource()).getDataEntityType().getName();
            DynamicObject obj = DynamicObjectUtils.serializeToDataEntity(ruledetail, formId);
            //复制：设置编码为新编码
            String operateSource = (String) customParams.getOrDefault("operateSource", "");
            // Only a copy opened from "tpo_rule" gets a fresh number from the code rule, using the
            // rule's own org id, and is reset to a private rule.
            if ("tpo_rule".equals(operateSource)) {
                Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);
                if (iscopy) {
                    String number = CodeRuleServiceHelper.getNumber(formId, obj, obj.getString("org.id"));
                    obj.set("number", number);
                    obj.set("ruletype", "private");
                }
            }

            e.setDataEntity(obj);
        }
        this.initBtnStatus(customParams);
    }

    /**
     * 初始化按钮状态
     */
    private void initBtnStatus(Map<String, Object> customParams) {
        // Outcome by case: "addSysRule" hides bar_save; a passed-in rule hides bar_save when
        // copied, else bar_disable and saverule; no passed-in rule hides saverule.
        String operation = (String) customParams.get("operateType");
        String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
        if ("addSysRule".equals(operation)) {
            //隐藏保存按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});

            // Any exception raised while setting the rule type is ignored, so the button handling
            // below still runs.
            if ("addSysRule".equals(operation)) {
                try {
                    this.getModel().setValue("ruletype", "private");
                } catch (Exception e) {
                }
            }
        }

        // The result is that saverule stays visible only for "addSysRule" or a copied passed-in
        // rule.
        if (!"addSysRule".equals(operation) && StringUtils.isNotBlank(ruledetail)) {
            //复制后隐藏保存按钮，否则隐藏停用、保存规则按钮
            Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);
            if (iscopy) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable", "saverule"});
            }
        }

        if (!"addSysRule".equals(operation) && StringUtils.isBlank(ruledetail)) {
            //隐藏保存规则按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"saverule"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only no-op operations whose key starts with "setting" are handled; the rest of the key
        // is the grid suffix.
        if (args.getSource() instanceof Donothing
                && ((Donothing) args.getSource()).getOperateKey().startsWith("setting")) {

            String key = ((Donothing) args.getSource()).getOperateKey();
            // For example "setting1" gives suffix "1", grid "entryentity1" and data-source field
            // "table1"; the plain "setting" key gives the unsuffixed grid.
            String entitySuffix = key.replace("setting", "");

            EntryGrid entryentity = this.getControl(ENTRY_ENTITY + entitySuffix);

            // The focused row picks both the data source read here and the row whose stored
            // condition is shown in the filter form.
            int focusRow = entryentity.getEntryState().getFocusRow();

            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + entitySuffix, focusRow);
            // Without a data source there is no entity to build conditions on, so the operation is
            // cancelled with a tip.
            if (tabletype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplatePlugin_0", "taxc-bdtaxr", new Object[0]));
                args.setCancel(true);
                return;
            }

            String ischild = tabletype.getString("ischild");
            String entityNumber = tabletype.getString("name");
            // When "ischild" is the string "false" and a sub-name is set, the sub-name is the
            // entity passed to the filter form; otherwise "name" is used.
            if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
                entityNumber = tabletype.getString("subname");
            }
            // The action id "setting" plus suffix lets closedCallBack recover the same grid from
            // the callback.
            this.openSettingPage(focusRow, tabletype.getLong("id"), entityNumber,
                    ENTRY_ENTITY + entitySuffix,
                    KEY_CONDITIONJSON + entitySuffix,
                    "setting" + entitySuffix, entitySuffix);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The success notice appears only after saveRule returns; an exception from it skips the
        // notice.
        if (operateKey.equals("saverule")) {
            DynamicObject ruleObject = this.getModel().getDataEntity(true);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The whole rule entity and the page's custom parameters are handed to the service
            // together.
            RuleTemplateService.saveRule(ruleObject, customParams);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TemplatePlugin_14", "taxc-bdtaxr-common", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        if (evt.getActionId().startsWith("setting")) {

            String key = evt.getActionId();
            String entitySuffix = key.replace("setting", "");

            // Null return data leaves the row's filter fields untouched.
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                // The result is written to the grid's current row, looked up at close time.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY + entitySuffix);
                this.getModel().setValue(KEY_FILTERCONDITION + entitySuffix, filterData.get("filterdescription"), currentRowIndex);
                this.getModel().setValue(KEY_CONDITIONJSON + entitySuffix, filterData.get("filtervalue"), currentRowIndex);
            }
        }
    }

    /**
     * Opens the "tctb_filtercondition" form modally, seeded with the row's saved filter JSON and
     * description so earlier conditions can be edited instead of re-entered.
     */
    protected void openSettingPage(int rowIndex, long entityId, String entityNumber,
                                   String entityfield, String conditionjson, String actionId, String entitySuffix) {
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tctb_filtercondition");
        // The callback id comes back in closedCallBack as the action id, carrying the grid suffix.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        formshowParameter.setCustomParam("description", selectedRow.get("filtercondition" + entitySuffix));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Rule type and org id are passed on only when present; the org id is sent as a string.
        Object ruleType = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        if (null != ruleType) {
            formshowParameter.setCustomParam("ruletype", ruleType);
        }
        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Amount pickers are filtered to the fields of the data source chosen in the same row of
        // the matching grid.
        if (evt.getProperty().getName().startsWith("amountfield")) {
            String key = evt.getProperty().getName();
            // E.g. "amountfield11" gives suffix "11", so the row is read from "entryentity11" and
            // the source from "table11".
            String suffix = key.replace("amountfield", "");

            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY + suffix);
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + suffix, rowIndex);
            if (tabletype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplatePlugin_0", "taxc-bdtaxr", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Base filter: only fields whose "tableid" is the selected data source's id.
            QFilter id = new QFilter("tableid", "=", tabletype.get("id"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(id);

            // The form id of the view that holds the picker identifies the rule type.
            String entityName = ((BasedataEdit) evt.getSource()).getView().getFormShowParameter().getFormId();
            // 减免税规则，余额表只能选借方、贷方本币金额字段
            if (RuleTypeEnum.REDUCE.getEntry().equals(entityName)) {
                if ("tdm_balance_new".equals(tabletype.get("name"))) {
                    QFilter fieldFilter = new QFilter("fieldname", "=", "debitlocalcurrency").or(new QFilter("fieldname", "=", "creditlocalcurrency"));
                    formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
                }
            }
            // 收入规则且计税方式编码为MS时，余额表只能选借方、贷方本币金额字段
            if (RuleTypeEnum.INCOME.getEntry().equals(entityName)) {
                // For income rules the same restriction applies only when the taxation method
                // number is "MS"; with no taxation set, only the tableid filter remains.
                DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
                if(null != taxation){
                    if(taxation.getString("number").equals("MS")){
                        if ("tdm_balance_new".equals(tabletype.get("name"))) {
                            QFilter fieldFilter = new QFilter("fieldname", "=", "debitlocalcurrency").or(new QFilter("fieldname", "=", "creditlocalcurrency"));
                            formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
                        }
                    }
                }
            }
        } else if (evt.getProperty().getName().startsWith("table")) {
            // Data-source pickers are scoped to the rule's organization when one is set.
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            //按当前组织取数据源
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }

            //根据数据源池分录上的规则数据源显示数据源过滤条件
            String formId = this.getView().getFormShowParameter().getFormId();
            // When the form maps to a rule type code, the list is limited to the ids of
            // "tctb_datasource_pkrules" records whose "basedataid.billno" equals that code; a
            // blank code adds no filter.
            String ruleType = RuleCodeEnum.getRuleType(formId);
            if (StringUtil.isNotBlank(ruleType)) {
                QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
                DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules",
                        "id",
                        new QFilter[]{filter});
                formShowParameter
                        .getListFilterParameter()
                        .setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        // Changing a data source invalidates the chosen amount field and filter condition, so all
        // four dependent fields in the current row are reset.
        if (eventName.startsWith("table")) {
            String suffix = eventName.replace("table", "");
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY + suffix);
            //同步清空相应金额字段的值
            this.getModel().setValue("amountfield" + suffix, null, rowIndex);
            this.getModel().setValue(KEY_FILTERCONDITION + suffix, null, rowIndex);
            this.getModel().setValue(KEY_CONDITIONJSON + suffix, null, rowIndex);
            this.getModel().setValue("absolute" + suffix, Boolean.FALSE, rowIndex);
        } else if (eventName.startsWith("amountfield")) {
            String suffix = eventName.replace("amountfield", "");
            // Only the first change-set entry is read; its new value is the chosen field record.
            DynamicObject changeAmount = (DynamicObject) e.getChangeSet()[0].getNewValue();
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY + suffix);
            // Clearing the amount returns early, leaving the row's absolute flag unchanged.
            if (changeAmount == null) {
                return;
            }
            String amountValue = changeAmount.getString("fieldname");
            // "fieldsubname" holds the source table name and "fieldname" the column being tested.
            String table = changeAmount.getString("fieldsubname");
            // 获取余额表的期初期末字段
            BiPredicate<String, String> tdmBalance = predicate("tdm_balance_new", Lists.newArrayList("closinglocalcurrency", "openinglocalcurrency"));
            BiPredicate<String, String> glBalance = predicate("gl_balance", Lists.newArrayList("beginlocal", "endlocal"));
            if (tdmBalance.test(table, amountValue) || glBalance.test(table, amountValue)) {
                this.getModel().setValue("absolute" + suffix, Boolean.TRUE, rowIndex);
            } else {
                this.getModel().setValue("absolute" + suffix, Boolean.FALSE, rowIndex);
            }
        }
    }

    /**
     * Builds a test that is true only when the table name equals the given table exactly and the
     * column is in the list; a null table argument to the test yields false.
     */
    public static BiPredicate<String, String> predicate(String table, List<String> columns) {
        BiPredicate<String, String> predicate = (t, c) -> table.equals(t) && columns.contains(c);
        return predicate;
    }
}
