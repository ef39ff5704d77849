/*
 * Edits a tax report template held in a spreadsheet control: it checks the header fields, stores
 * the sheet JSON and its formulas, and opens helper dialogs for cell mapping, formulas and dynamic
 * rows. Toolbar clicks reach itemClick and are routed by key in invokeOperationByKey. Save,
 * preview and JSON download need the sheet contents, so spreadOption asks the SpreadDataModel
 * service for the sheet JSON and names actionSave, actionView or actionDownJson as the method to
 * run with it. Dialogs opened with a CloseCallBack report back through closedCallBack, which
 * dispatches on the action id. The page cache carries state between these steps: the last chosen
 * entity for cell mapping, and formulas waiting to be merged into formula_tag on save.
 */
package kd.taxc.bdtaxr.formplugin.template;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.utils.JsonUtils;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.SpreadDataModel;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.crypto.MD5;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

/**
 * Registered as a BeforeF7SelectListener so the tax type picker can be narrowed before it opens;
 * the listener is attached to the taxtype field in initialize.
 */
public class TemplatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Common prefix of the three formula cache keys below; actionSave collects every page-cache
     * entry whose key starts with this value, so all three kinds are picked up by one prefix test.
     */
    private static final String FORMULA_CACHE = "formulaCache";

    /**
     * Prefix for calculate formulas cached by handleCallBackFormula; the cache key is this prefix
     * followed directly by the formula key.
     */
    private static final String FORMULA_CACHE_CAL = "formulaCacheCal";

    /**
     * Prefix for validate formulas cached by handleCallBackFormula, joined directly to the formula
     * key.
     */
    private static final String FORMULA_CACHE_VAL = "formulaCacheVal";

    /**
     * Prefix for cell type formulas cached by handleCallBackFormula, joined directly to the
     * formula key.
     */
    private static final String FORMULA_CACHE_CELL = "formulaCacheCell";

    private static final String DYNAMIC_ROW_CACHE = "dynamicRowCache";

    private static final String BDTAXR_FORMULAPICKER = "bdtaxr_formulapicker";

    private static final String BDTAXR_FORMULA_CELLTYPE = "bdtaxr_formula_celltype";

    private static final String BDTAXR_FORMULA_EDIT = "bdtaxr_formula_edit";

    private static final String BTN_CELLTYPE_FORMULA = "celltype_formula";

    /**
     * Close-callback action id for the formula edit dialogs opened by showFormulaList;
     * closedCallBack routes it to handleCallBackFormula.
     */
    private static final String CALLBACK_SELECT_FORMULA = "selectFormula";

    /**
     * Close-callback action id given to the dynamic row settings dialog.
     */
    private static final String CALLBACK_DYN_ROW = "dynamicRow";

    private static Log logger = LogFactory.getLog(TemplatePlugin.class);

    private static final String DYNROWSET_ENTITY_NAME = "bdtaxr_template_dynrow";

    private static final String SPREAD_NAME = "spreadap";

    private static final String TEMPLATE_ENTITY_NAME = "bdtaxr_template";

    private static final String TEMPLATE_MAIN_ENTITY_NAME = "bdtaxr_template_main";

    private static final String BUTTON_SETTING = "btn_setting";

    private static final String BUTTON_SAVE = "btn_save";

    private static final String BUTTON_VIEW = "btn_view";

    /**
     * Close-callback action id for the entity selection dialog; closedCallBack uses it to write
     * mapped cell references into the sheet.
     */
    private static final String ACTIONID_SETTIING = "ACTIONID_SETTIING";

    private static final String SETTIING_FORM_ID = "bdtaxr_entity_select";

    private static final String BUTTON_SETFORMULA = "btn_setformula";

    private static final String BUTTON_FORMULA = "btn_formula";

    private static final String BUTTON_TMP_RELATION = "btn_tmp_relation";

    private static final String BUTTON_DELETE_FORMULA = "btn_delete_formula";


    private static final String DELETE_CALCULATE_FORMULA = "del_calculate_formula";

    private static final String DELETE_VALIDATE_FORMULA = "del_validate_formula";

    private static final String DELETE_CELLTYPE_FORMULA = "del_celltype_formula";

    private static final String BUTTON_FLOAT_SETTING = "btn_floatsetting";

    private static final String BUTTON_DYNROW = "btn_dynrow";

    private static final String BTN_TYPE = "btn_type";

    private static final String BTN_DOWN = "btn_down";

    private static final String BTN_DEBUG = "btn_debug";

    private static final String DOWN_JSON = "down_json";

    private static final String ORIGINAL_NUMBER = "originalNumber";

    private static final String ORIGINAL_ID = "originalId";

    private static final String FORMULA_ENTITY_NAME = "tpo_formula_temp_edit";

    private static final String TAXTYPE = "taxtype";

    private static final String TEMPLATENUM = "templatenum";

    private static final String TEMPLATEID = "templateid";

    private static final String FORMULAKEY = "formulakey";

    private static final String TABLE = "table";

    private static final String ROW = "row";

    private static final String COLUMN = "column";

    private static final String FORMULA = "formula";

    private static final String TITLE = "title";

    private static final String CONTENT = "content";

    private static final String CELLTYPE = "celltype";

    private static final String FORMULANAME = "formulaname";

    private static final String FORMULATYPE = "formulatype";

    private static final String DESCRIBE = "describe";

    private static final String BDTAXR_TEMPLATE_TYPE = "bdtaxr_template_type";

    /**
     * Passed as invokemethod by spreadOption; the value matches the public actionView method that
     * receives the sheet JSON.
     */
    private static final String ACTION_VIEW = "actionView";

    private static final String TCTB_TEMPLATE_FORMULA = "bdtaxr_template_formula";

    /**
     * Passed as invokemethod for the JSON download; matches the public actionDownJson method.
     */
    private static final String ACTION_DOWN_JSON = "actionDownJson";

    private static final String SELECT_CELL_KEY = "selectCellKey";

    /**
     * Passed as invokemethod by save; matches the public actionSave method.
     */
    private static final String ACTION_SAVE = "actionSave";

    /**
     * Id value treated as "not yet saved" by checkTemplateIsSave, alongside a null id.
     */
    private static final long DEFAULT_ID_VALUE = 0L;

    /**
     * Fixed to true, so the org check in checkTemplate reduces to "org missing or its id empty".
     */
    private static final boolean INTERNATIONAL_TAX_POC_FLAG = true;


    @Override
    public void initialize() {
        super.initialize();
        // The same SpreadDataModel instance is registered once here and fetched again through
        // getSpreadDataModel, so the selection and callbacks it tracks are shared by every handler
        // in this plugin.
        this.getView().addService(ISpreadAction.class, new SpreadDataModel(this, SPREAD_NAME, TEMPLATE_ENTITY_NAME));
        // The lambda forwards to beforeF7Select, which only adds filters when the event source key
        // is taxtype.
        BasedataEdit comboEdit = (BasedataEdit) this.getControl(TAXTYPE);
        comboEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            beforeF7Select(beforeF7SelectEvent);
        });
    }

    private SpreadDataModel getSpreadDataModel() {
        // Returns the service registered in initialize; calls made before initialize would find no
        // service.
        return (SpreadDataModel) this.getView().getService(ISpreadAction.class);
    }

    @Override
    public void registerListener(EventObject e) {
        // Only items of the tbmain toolbar reach itemClick.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new template starts from the spread model's initial sheet instead of stored content.
        SpreadDataModel spreadDataModel = this.getSpreadDataModel();
        spreadDataModel.init();
    }

    @Override
    public void afterBindData(EventObject e) {
        // content_tag holds the stored sheet JSON; replaceJson is given the country id as the
        // template type and the flag true when loading, while actionSave and actionDownJson pass
        // false on the way out.
        String json = (String) this.getModel().getValue("content_tag");
        json = TemplateShowUtils.replaceJson(getTemplateType(), json, this.getPageCache(), true);
        SpreadDataModel spreadDataModel = this.getSpreadDataModel();
        spreadDataModel.setSpreadJson(json);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Copying runs the same load path as afterBindData, so a copied template shows the source
        // sheet after the same replaceJson conversion.
        String json = (String) this.getModel().getValue("content_tag");
        json = TemplateShowUtils.replaceJson(getTemplateType(), json, this.getPageCache(), true);
        SpreadDataModel spreadDataModel = this.getSpreadDataModel();
        spreadDataModel.setSpreadJson(json);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Every toolbar click is routed through invokeOperationByKey, which ignores blank keys and
        // unknown keys.
        String itemKey = evt.getItemKey();
        invokeOperationByKey(itemKey);
    }

    private void invokeOperationByKey(String key) {
        // paramMap, showParameter and formId are shared across cases; some cases replace them with
        // case-specific objects.
        Map<String, String> paramMap = new HashMap<String, String>(16);
        Object id = this.getModel().getValue("id");
        FormShowParameter showParameter = new FormShowParameter();
        String formId = "";
        if (StringUtils.isNotBlank(key)) {
            switch (key) {
                case BUTTON_SAVE:
                    // save only starts the request; the actual persistence happens later in
                    // actionSave once the sheet JSON comes back.
                    save();
                    break;
                case BUTTON_SETTING:
                    // Shows a notification when no cell is selected; the settings dialog is opened
                    // afterwards in either case.
                    checkCellFormulaIsSelected();
                    settingClick();
                    break;
                case BUTTON_VIEW:
                    spreadOption(ACTION_VIEW);
                    break;
                case BUTTON_FORMULA:
                    showParameter.setFormId(TCTB_TEMPLATE_FORMULA);
                    showParameter.setParentPageId(this.getView().getPageId());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                    break;
                case BUTTON_SETFORMULA:
                    // checkTemplate has already rejected a missing country or org, so the casts
                    // and getLong calls below see non-null objects.
                    if (checkTemplate(this.getModel(), this.getView()))
                        return;
                    formId = BDTAXR_FORMULA_EDIT;
                    // The selected-cell key is a JSON object; its entries, including selectCellKey
                    // and selectCellName, are passed on to the formula dialog together with the
                    // country and org ids.
                    paramMap = SerializationUtils.fromJsonString(getSpreadSelectedCellKey(), Map.class);
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.putAll(paramMap);
                    param.put("country", ((DynamicObject)this.getModel().getValue("country")).getLong("id"));
                    param.put("orgId", ((DynamicObject)this.getModel().getValue("org")).getLong("id"));
                    showFormulaList(param, formId);
                    break;
                case BUTTON_TMP_RELATION:
                    showParameter.setFormId("bdtaxr_tmp_relation");
                    showParameter.setParentPageId(this.getView().getPageId());
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);

                    // The relation dialog receives the template number and the id as text, so an
                    // unsaved template sends the string form of its current id value.
                    String templateNum = (String) this.getModel().getValue("number");
                    String templateId = String.valueOf(this.getModel().getValue("id"));
                    Map<String, Object> map = new HashMap<>();
                    map.put(TEMPLATEID, templateId);
                    map.put(TEMPLATENUM, templateNum);
                    showParameter.setCustomParams(map);
                    this.getView().showForm(showParameter);
                    break;
                case BTN_CELLTYPE_FORMULA:
                    formId = BDTAXR_FORMULA_CELLTYPE;
                    // Unlike the set-formula path, no template check runs here and no country or
                    // org ids are added, so showFormulaList forwards nulls for those.
                    paramMap = SerializationUtils.fromJsonString(getSpreadSelectedCellKey(), Map.class);
                    Map<String, Object> para = new HashMap<String, Object>();
                    para.putAll(paramMap);
                    showFormulaList(para, formId);

                    break;
                case BTN_TYPE:
                    // Opens the template type list in a new tab; its close callback only refreshes
                    // this view so newly added types become available.
                    showParameter = new ListShowParameter();
                    ((ListShowParameter)showParameter).setBillFormId(BDTAXR_TEMPLATE_TYPE);
                    showParameter.setFormId("bos_list");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    CloseCallBack closeCallBack = new CloseCallBack(this, BDTAXR_TEMPLATE_TYPE);
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                    break;
                case BTN_DOWN:
                    // An unsaved template has nothing to export, so the download is refused with a
                    // notification.
                    if (checkTemplateIsSave(id, this.getView())) {
                        return;
                    }
                    // The Excel stream is built from the stored template id and closed by
                    // try-with-resources after the temp file cache has copied it.
                    try (InputStream in = TemplateShowUtils.getbuildExcel("origin", (Long)id);) {
                        String name = convertLocalName((OrmLocaleValue)this.getModel().getValue("name"));
                        // The file name is the localized template name plus .xlsx; the temp cache
                        // returns a URL that the view then opens for download.
                        String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".xlsx", in, 5000);
                        this.getView().openUrl(urls);
                    } catch (IOException e) {
                        // An IOException while building or closing the stream is rethrown as a
                        // business exception carrying the exception text.
                        throw new KDBizException(e, new ErrorCode("", e.toString()));
                    }
                    break;
                case DOWN_JSON:
                    // JSON download also needs a saved template; the file itself is produced later
                    // in actionDownJson.
                    if (checkTemplateIsSave(id, this.getView())) {
                        return;
                    }
                    spreadOption(ACTION_DOWN_JSON);
                    break;
                case DELETE_CALCULATE_FORMULA:
                    // The three delete keys differ only in formula type: "1" calculate, "2"
                    // validate, "3" cell type, matched against the selected cell's formula key for
                    // this template id.
                    deleteFormulaByKeyAndType("1", String.valueOf(id), key);
                    break;
                case DELETE_VALIDATE_FORMULA:
                    deleteFormulaByKeyAndType("2", String.valueOf(id), key);
                    break;
                case DELETE_CELLTYPE_FORMULA:
                    deleteFormulaByKeyAndType("3", String.valueOf(id), key);
                    break;
                case BUTTON_FLOAT_SETTING:

                    // The float settings list is opened with the current template id and the id of
                    // its type object as custom parameters.
                    Map<String, Object> customParams = new HashMap<String, Object>(16);
                    customParams.put("basetemplateid", id);
                    customParams.put("templateType", ((DynamicObject)this.getModel().getValue("type")).getString("id"));
                    PageShowCommon.showBillList(ShowType.Modal, "tpo_template_floatset", this.getView(), customParams);

                    break;
                case BUTTON_DYNROW:
                    // Shows a notification when no cell is selected; the dynamic row dialog is
                    // opened afterwards in either case.
                    checkCellFormulaIsSelected();
                    dynamicRowSetting();
                    break;

                case BTN_DEBUG:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the value of the localized name for the current locale, or an empty string when no
     * name is set, so callers can test it with isEmpty.
     */
    private String convertLocalName(OrmLocaleValue ormLocaleValue) {

        if (null != ormLocaleValue) {

            return ormLocaleValue.getLocaleValue();
        }

        return "";
    }

    // 检查模板是否新建
    private boolean checkTemplateIsSave(Object id, IFormView view) {
        // Accepts null or the default id 0 as "not saved" and shows a notification; any other id
        // must be a Long for the cast to succeed.
        if (id == null || (Long)id == DEFAULT_ID_VALUE) {
            view.showErrorNotification(
                ResManager.loadKDString("请先保存模板", "TemplatePlugin_0", "taxc-bdtaxr", new Object[0]));
            return true;
        }

        return false;
    }

    private boolean checkParamMap(Map<String, String> paramMap, IFormView view, String operationKey) {
        // If the map is empty, get returns null and the first test already holds; a null map would
        // throw here, which deleteFormulaByKeyAndType catches.
        if (StringUtils.isEmpty(paramMap.get(SELECT_CELL_KEY)) || paramMap.isEmpty()) {
            // Any key starting with "del" counts as a delete, so all three delete buttons share
            // this message; keys matching neither test abort without a message.
            if (BUTTON_DELETE_FORMULA.equals(operationKey) || operationKey.startsWith("del")) {

                view.showErrorNotification(ResManager.loadKDString("选中的单元格没有读取到正确的公式标识，不能删除,请到申报公式列表界面进行删除", "TemplatePlugin_1",
                    "taxc-bdtaxr", new Object[0]));
            }
            if (BUTTON_SETFORMULA.equals(operationKey)) {
                view.showErrorNotification(
                    ResManager.loadKDString("选中的单元格没有读取到正确的公式标识，不能操作", "TemplatePlugin_2", "taxc-bdtaxr", new Object[0]));
            }

            // true means "stop": the caller must not continue with the operation.
            return true;
        }

        return false;
    }

    /**
     * @param formulaType
     *            ： 1=计算公式 2=校验公式 3=单元格类型公式
     */
    private void deleteFormulaByKeyAndType(String formulaType, String templateId, String key) {
        // Shows a notification when no cell is selected; the method then continues, and
        // checkParamMap decides whether anything is deleted.
        checkCellFormulaIsSelected();
        Map<String, String> paramMap = null;
        try {
            // The selected-cell key JSON must contain selectCellKey, which identifies the formula
            // to delete together with the type and template id.
            paramMap = SerializationUtils.fromJsonString(getSpreadSelectedCellKey(), Map.class);
            if (checkParamMap(paramMap, this.getView(), key)) {
                return;
            }

            QueryFormulaService.deleteFormulaByKeyAndType(formulaType, paramMap.get(SELECT_CELL_KEY), Long.valueOf(templateId));
        } catch (Exception e) {
            // Any failure, whether parsing, the missing-key check or the delete call, is logged
            // and not shown to the user.
            logger.error("serialization error:" + ThrowableHelper.toString(e));
        }
    }

    private void save() {

        // Validation runs before the asynchronous request, so an invalid form never reaches
        // actionSave through this path.
        if (checkTemplate(this.getModel(), this.getView()))
            return;

        spreadOption(ACTION_SAVE);
    }

    /**
     * Checks the header fields in a fixed order and stops at the first problem, showing one
     * notification and returning true; it then queries for another template of the same country,
     * org and tax type whose validity overlaps this one.
     */
    private boolean checkTemplate(IDataModel dataModel, IFormView view) {
        DynamicObject countryObject = (DynamicObject)dataModel.getValue("country");
        DynamicObject org = (DynamicObject)dataModel.getValue("org");
        DynamicObject taxtype = (DynamicObject)dataModel.getValue("taxtype");
        DynamicObject group = (DynamicObject)dataModel.getValue("group");
        OrmLocaleValue nameLocal = (OrmLocaleValue)dataModel.getValue("name");
        String name = convertLocalName(nameLocal);
        String number = (String)dataModel.getValue("number");
        Date startdate = (Date)dataModel.getValue("startdate");
        // Dates are compared after rounding the start through getFirstDateOfMonth and the end
        // through getLastDateOfMonth, the same rounding actionSave applies before storing them.
        startdate = DateUtils.getFirstDateOfMonth(startdate);
        Date enddate = (Date)dataModel.getValue("enddate");
        enddate = DateUtils.getLastDateOfMonth(enddate);

        if (countryObject == null || StringUtils.isEmpty(countryObject.getString("id"))) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请选择国家或地区", "TemplatePlugin_3", "taxc-bdtaxr", new Object[0]));
            return true;
        }
        // && binds tighter than ||, so with the flag set this reads "org is null, or its id is
        // empty".
        if (org == null || StringUtils.isEmpty(org.getString("id")) && INTERNATIONAL_TAX_POC_FLAG) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请选择组织", "TemplatePlugin_4", "taxc-bdtaxr", new Object[0]));
            return true;
        }
        if (taxtype == null || StringUtils.isEmpty(taxtype.getString("id"))) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请选择税种", "TemplatePlugin_5", "taxc-bdtaxr", new Object[0]));
            return true;
        }
        if (StringUtils.isEmpty(number)) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请输入模板编码", "TemplatePlugin_6", "taxc-bdtaxr", new Object[0]));
            return true;
        }
        if (StringUtils.isEmpty(name)) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请输入模板名称", "TemplatePlugin_7", "taxc-bdtaxr", new Object[0]));
            return true;
        }
        if (startdate == null) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请输入模板生效日期", "TemplatePlugin_8", "taxc-bdtaxr", new Object[0]));
            return true;
        }
        // A missing end date means open-ended and skips this order check.
        if (enddate != null && startdate.compareTo(enddate) > 0) {
            view.showErrorNotification(ResManager.loadKDString("请模板生效日期不能晚于失效日期", "TemplatePlugin_9", "taxc-bdtaxr", new Object[0]));
            return true;
        }
        if (group == null) {
            view.showErrorNotification(ResManager.loadKDString("请输入模版分类", "TemplatePlugin_10", "taxc-bdtaxr", new Object[0]));
            return true;
        }

        // The template's own row is excluded so re-saving an existing template does not report
        // itself as a conflict.
        Object idObj = this.getModel().getValue("id");

        QFilter qfilter = new QFilter("country", "=", countryObject.getLong("id"));
        QFilter qfilterOrg = new QFilter("org", "=", org.getLong("id"));
        QFilter qfilterTaxType = new QFilter("taxtype", "=", taxtype.getLong("id"));
        qfilter = qfilter.and(qfilterOrg).and(qfilterTaxType);
        if (idObj != null) {
            qfilter = qfilter.and(new QFilter("id", "!=", idObj));
        }
        // Open-ended template: matches stored templates with no end date, or any that start or end
        // on or after this start.
        if (enddate == null) {
            QFilter qfilter2 = QFilter.isNull("enddate");
            qfilter2 = qfilter2.or(new QFilter("startdate", ">=", startdate)).or(new QFilter("enddate", ">=", startdate));
            qfilter = qfilter.and(qfilter2);
        } else {
            // 查找与当前有效期重叠的模板
            QFilter qfilter2 = new QFilter("startdate", "<=", enddate);
            qfilter2 = qfilter2.and(new QFilter("enddate", ">=", startdate));
            qfilter2 = qfilter2.and(QFilter.isNotNull("enddate"));

            QFilter qfilter3 = new QFilter("startdate", "<=", startdate);
            qfilter3.and(new QFilter("enddate", ">=", startdate));
            qfilter3 = qfilter3.and(QFilter.isNotNull("enddate"));

            // Catches stored open-ended templates that start on or before this template's end.
            QFilter qfilter4 = new QFilter("startdate", "<=", enddate);
            qfilter4 = qfilter4.and(QFilter.isNull("enddate"));

            QFilter q = qfilter2.or(qfilter3).or(qfilter4);
            qfilter.and(q);
        }
        DynamicObjectCollection collection =
            QueryServiceHelper.query(TEMPLATE_ENTITY_NAME, "id,name,number", new QFilter[] {qfilter});
        // Only the first conflicting row is reported; its number and name are joined with no
        // separator in the message.
        if (collection != null && !collection.isEmpty()) {
            DynamicObject dynamicObject = (DynamicObject)collection.get(0);
            String tmpName = dynamicObject.getString("number") + dynamicObject.getString("name");
            view.showErrorNotification(String.format(
                ResManager.loadKDString("同一国家和税种下已存在生效的模板：%s", "TemplatePlugin_11", "taxc-bdtaxr", new Object[0]), tmpName));
            return true;
        }
        return false;
    }

    /**
     * 操作客户端插件中js操作表格的方法
     * 
     * @param method
     */
    private void spreadOption(String method) {
        // callback is fixed to invokeAction, and invokemethod names the plugin method that
        // receives the sheet JSON.
        Map<String, String> params = new HashMap<>(4);
        // 用于回调，固定参数，不可以改
        params.put("callback", "invokeAction");
        // 具体的方法名
        params.put("invokemethod", method);
        // Records the request time in milliseconds in the page cache under starttime.
        this.getPageCache().put("starttime", System.currentTimeMillis() + "");
        SpreadDataModel spreadDataModel = this.getSpreadDataModel();
        // 发送异步请求
        spreadDataModel.getSpreadJson(params);
    }

    public void doubleClickLockedCell(int r, int c) {
    }

    private void settingClick() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(SETTIING_FORM_ID);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The entity id and name last chosen in the dialog are read back from the page cache, so
        // the dialog can reopen with the previous selection; both are null before the first
        // selection.
        String entityid = (String)TreeUtils.getCache(this.getPageCache(), "entityid", String.class);
        String entityName = (String)TreeUtils.getCache(this.getPageCache(), "entityname", String.class);
        showParameter.setCustomParam("entityid", entityid);
        showParameter.setCustomParam("entityname", entityName);
        String type = this.getTemplateType();
        showParameter.setCustomParam("templateType", type);
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTIONID_SETTIING);
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        // Settings-dialog branch: the returned map describes chosen row and column items and turns
        // them into placeholder values in the selected cells.
        if (data != null && ACTIONID_SETTIING.equals(event.getActionId())) {
            if (!Map.class.isAssignableFrom(data.getClass())) {
                return;
            }

            Map<String, Object> returnData = (Map<String, Object>)data;
            List<Integer> selCols = this.getSpreadDataModel().getSelCols();
            List<Integer> selRows = this.getSpreadDataModel().getSelRows();

            // The fill starts from the first selected row and column, so a selection is required
            // before anything can be written.
            if (selCols == null || selRows == null || selRows.isEmpty() || selCols.isEmpty()) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择单元格", "TemplatePlugin_12", "taxc-bdtaxr", new Object[0]));
                return;
            }

            // rowfill and columnfill are unboxed in the loop below, so both must be present in the
            // returned map.
            Boolean rowfill = (Boolean)returnData.get("rowfill");
            Boolean columnfill = (Boolean)returnData.get("columnfill");
            List<Map<String, Object>> column = (List<Map<String, Object>>)returnData.get("column");
            List<Map<String, Object>> row = (List<Map<String, Object>>)returnData.get("row");

            String entityid = (String)returnData.get("entityid");
            // The chosen entity is stored in the page cache for the next settingClick.
            TreeUtils.putCache(this.getPageCache(), "entityid", entityid);

            String entityname = (String)returnData.get("entityname");
            TreeUtils.putCache(this.getPageCache(), "entityname", entityname);
            List<Map<String, Object>> updateCells = new ArrayList<Map<String, Object>>();

            // Fills a block starting at the first selected cell: with rows [ROOT, A, B], columns
            // [ROOT, X, Y], start (2,3) and both fills on, it writes A/X at (2,3), A/Y at (2,4),
            // B/X at (3,3) and B/Y at (3,4). ROOT entries are skipped without advancing the row or
            // column.
            int rowId = selRows.get(0);
            for (Map<String, Object> rowMap : row) {
                // The column resets for every row, so each row starts at the first selected
                // column.
                int colId = selCols.get(0);
                String rowValueId = (String)rowMap.get("id");
                if ("ROOT".equals(rowValueId)) {
                    continue;
                }
                for (Map<String, Object> colMap : column) {
                    String colValueId = (String)colMap.get("id");
                    if ("ROOT".equals(colValueId)) {
                        continue;
                    }
                    Map<String, Object> valMap = new HashMap<String, Object>(16);
                    valMap.put("r", rowId);
                    valMap.put("c", colId);
                    // Default placeholder text is entityname#columnText#rowText; when the row id
                    // starts with the entity id, the ids are used instead as rowId#columnId.
                    String valText = entityname + "#" + (String)colMap.get("text") + "#" + (String)rowMap.get("text");
                    if (rowValueId.startsWith(entityid)) {
                        valText = (String)rowMap.get("id") + "#" + (String)colMap.get("id");
                    }
                    // Each value is wrapped as ${...} and covers one cell, with a row count and
                    // column count of 1.
                    valMap.put("v", "${" + valText + "}");
                    valMap.put("rc", 1);
                    valMap.put("cc", 1);
                    updateCells.add(valMap);
                    // With columnfill off only the first non-ROOT column is written per row; with
                    // rowfill off only the first non-ROOT row is written.
                    if (!columnfill) {
                        break;
                    }
                    colId++;
                }
                if (!rowfill) {
                    break;
                }
                rowId++;
            }
            Map<String, Object> features = new HashMap<String, Object>(4);
            Map<String, Object> styleMap = new HashMap<String, Object>(4);
            // All written cells also get one background colour, applied through the same range
            // list as the values.
            styleMap.put("bkc", "#d4ffaa");
            features.put("range", updateCells);
            features.put("style", styleMap);

            // Values go in first, then the style for the same cells.
            this.getSpreadDataModel().updataValue(updateCells);
            this.getSpreadDataModel().setCellStyle(Lists.newArrayList(features));
        } else if (BDTAXR_TEMPLATE_TYPE.equals(event.getActionId())) {
            // Returning from the template type list only refreshes the view.
            this.getView().updateView();
        } else if (CALLBACK_SELECT_FORMULA.equals(event.getActionId())) {
            // A formula dialog closed without returning data changes nothing.
            if (data == null)
                return;
            Map<String, Object> returnData = (Map<String, Object>)data;
            handleCallBackFormula(returnData);
        }
    }

    @SuppressWarnings("unchecked")
    private void dynamicRowSetting() {
        // The selected-cell key JSON becomes the custom parameters of the dynamic row dialog,
        // which opens in edit status.
        String cellJson = this.getSpreadDataModel().getSelectedCellKey();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DYNROWSET_ENTITY_NAME);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        Map<String, Object> param = (Map<String, Object>)JsonUtil.fromJson(cellJson, Map.class);
        parameter.setCustomParams(param);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_DYN_ROW);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Runs when the sheet JSON arrives for a preview request; the sheet is turned into HTML by
     * TemplateService.extractTemplateJson, called with an MD5 of the page id and operation set to
     * edit, and shown in a new tab.
     */
    public void actionView(String spreadJson) {
        String json = SpreadUtils.getJson(spreadJson);
        String pageId = MD5.md5crypt(this.getView().getPageId());
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put("operation", "edit");
        String templateHtml =
            (String)DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TemplateService", "extractTemplateJson",
                new Object[] {json, null, null, pageId, customParams});
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tpo_templat_view");
        showParameter.setParentPageId(this.getView().getPageId());

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setCustomParam("json", templateHtml);

        this.getView().showForm(showParameter);
    }

    /**
     * Runs when the sheet JSON arrives for a save request: it builds or loads the template record,
     * merges formulas, saves it, then rewrites the matching bdtaxr_template_main row with the same
     * id.
     */
    public void actionSave(String spreadJson) {
        String json = SpreadUtils.getJson(spreadJson);
        IDataModel model = this.getModel();
        Long idObj = (Long)model.getValue("id");
        DynamicObject dObj = null;
        Map<String, String> allCache = this.getPageCache().getAll();
        Map<String, Map<String, FormulaVo>> map = new HashMap<String, Map<String, FormulaVo>>();
        Map<String, FormulaVo> calMap = new HashMap<String, FormulaVo>();
        Map<String, FormulaVo> validateMap = new HashMap<String, FormulaVo>();
        Map<String, FormulaVo> cellTypeMap = new HashMap<String, FormulaVo>();
        // A null or non-positive id means a new record; otherwise the stored record is loaded so
        // its existing formulas are kept.
        if (idObj == null || idObj <= 0) {
            dObj = BusinessDataServiceHelper.newDynamicObject(TEMPLATE_ENTITY_NAME);
        } else {
            dObj = BusinessDataServiceHelper.loadSingle(idObj, TEMPLATE_ENTITY_NAME);
            String formula = dObj.getString("formula_tag");
            if (StringUtils.isNotBlank(formula)) {
                // formula_tag holds three maps keyed calculate, validate and cellType; a missing
                // or empty group starts as an empty map.
                Map<String, Map<String, FormulaVo>> remainMap = JsonUtils.strToMapFormula(formula);
                calMap = EmptyCheckUtils.isEmpty(remainMap.get("calculate")) ? new HashMap<String, FormulaVo>()
                    : remainMap.get("calculate");

                validateMap = EmptyCheckUtils.isEmpty(remainMap.get("validate")) ? new HashMap<String, FormulaVo>()
                    : remainMap.get("validate");

                cellTypeMap = EmptyCheckUtils.isEmpty(remainMap.get("cellType")) ? new HashMap<String, FormulaVo>()
                    : remainMap.get("cellType");
            }
        }

        // 获取已注册的完整的模板公式
        if (EmptyCheckUtils.isNotEmpty(allCache)) {
            // Formulas parked in the page cache by handleCallBackFormula are read back here; a
            // cached formula replaces a stored one with the same formula key.
            List<FormulaVo> formulaCache =
                allCache.entrySet().stream().filter(entry -> entry.getKey().startsWith(FORMULA_CACHE))
                    .map(entry -> (FormulaVo)JsonUtil.fromJson(entry.getValue(), FormulaVo.class)).collect(Collectors.toList());
            if (EmptyCheckUtils.isNotEmpty(formulaCache)) {
                for (FormulaVo v : formulaCache) {
                    // Sorting uses each formula's own type ("1", "2", "3"), not the cache prefix
                    // it was stored under.
                    if ("1".equals(v.getFormulaType())) {
                        calMap.put(v.getFormulaKey(), v);
                    }
                    if ("2".equals(v.getFormulaType())) {
                        validateMap.put(v.getFormulaKey(), v);
                    }
                    if ("3".equals(v.getFormulaType())) {
                        cellTypeMap.put(v.getFormulaKey(), v);
                    }
                }
            }
        }
        map.put("validate", validateMap);
        map.put("calculate", calMap);
        map.put("cellType", cellTypeMap);
        OrmLocaleValue nameLocal = (OrmLocaleValue)model.getValue("name");
        String name = convertLocalName(nameLocal);
        String number = (String)model.getValue("number");
        Date startdate = (Date)model.getValue("startdate");
        startdate = DateUtils.getFirstDateOfMonth(startdate);

        logger.info(DateUtils.format((Date)model.getValue("enddate"), "yyyy-MM-dd HH:mm:ss"));
        Date enddate = (Date)model.getValue("enddate");
        enddate = DateUtils.getLastDateOfMonth(enddate);
        String enable = (String)model.getValue("enable");
        String status = (String)model.getValue("status");
        // Empty enable and status fall back to "1" and "A" before saving.
        if (EmptyCheckUtils.isEmpty(enable)) {
            enable = "1";
        }
        if (EmptyCheckUtils.isEmpty(status)) {
            status = "A";
        }
        if (enddate != null) {
            enddate = DateUtils.trunc(enddate);
        }
        logger.info(DateUtils.format(enddate, "yyyy-MM-dd HH:mm:ss"));
        dObj.set("country", this.getModel().getValue("country"));
        dObj.set("org", this.getModel().getValue("org"));
        // The tax number is taken from the tax org found for the selected org; save has checked
        // that org is set before this request was sent.
        long orgid = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
        DynamicObject taxorg = (DynamicObject)TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgid).getData();
        dObj.set("taxno", TaxOrgUtil.getUnifiedsocialcode(taxorg));
        dObj.set("taxtype", this.getModel().getValue("taxtype"));
        dObj.set("number", number);
        dObj.set("name", name);
        dObj.set("startdate", startdate);
        dObj.set("enddate", enddate);
        dObj.set("modifytime", new Date());
        dObj.set("group", this.getModel().getValue("group"));
        dObj.set("html_tag", "{}");
        dObj.set("createtime", new Date());
        dObj.set("creator", RequestContext.get().getUserId());
        dObj.set("modifier", RequestContext.get().getUserId());
        dObj.set("enable", enable);
        dObj.set("status", status);
        dObj.set("issystem", "0");
        // The outgoing sheet JSON goes through replaceJson with the country id and the flag false,
        // the counterpart of the true used when loading.
        json = TemplateShowUtils.replaceJson(((DynamicObject)this.getModel().getValue("country")).getString("id"),
            json, this.getPageCache(), false);
        dObj.set("content_tag", json);
        dObj.set("formula_tag", JsonUtil.toJson(map));

        Object[] ids = SaveServiceHelper.save(new DynamicObject[] {dObj});

        // After a save that returns rows, formula entries are removed from the map returned by
        // getAll, and the model gets the new id and merged formula_tag so the next save updates
        // this record.
        if (EmptyCheckUtils.isNotEmpty(ids)) {
            allCache.entrySet().removeIf(entry -> entry.getKey().startsWith(FORMULA_CACHE));
            for (Object obj : ids) {
                DynamicObject idObj1 = (DynamicObject)obj;
                model.setValue("id", idObj1.getPkValue());
                model.setValue("formula_tag", JsonUtil.toJson(map));
            }
        }
        // The main row shares the template's primary key; deleting it first and inserting a fresh
        // one keeps one main row per template.
        Object pkValue = ((DynamicObject)ids[0]).getPkValue();
        DeleteServiceHelper.delete(TEMPLATE_MAIN_ENTITY_NAME, new QFilter[] {new QFilter("id", "=", pkValue)});
        DynamicObject templateMainObject =
            BusinessDataServiceHelper.newDynamicObject(TEMPLATE_MAIN_ENTITY_NAME);
        templateMainObject.set("id", pkValue);
        templateMainObject.set("type", "");
        templateMainObject.set("number", dObj.get("number"));
        // The main row stores only the default item of the localized name.
        templateMainObject.set("name", ((ILocaleString)dObj.get("name")).getDefaultItem());
        templateMainObject.set("startdate", dObj.get("startdate"));
        templateMainObject.set("enddate", dObj.get("enddate"));
        templateMainObject.set("html_tag", dObj.get("html_tag"));
        templateMainObject.set("updatetime", dObj.get("modifytime"));
        templateMainObject.set("content_tag", dObj.get("content_tag"));
        SaveServiceHelper.save(new DynamicObject[] {templateMainObject});

        this.getView().showSuccessNotification(
            ResManager.loadKDString("保存成功", "TemplatePlugin_13", "taxc-bdtaxr", new Object[0]), 3000);
        // Clearing the changed flag stops the form from treating the saved data as unsaved edits.
        this.getModel().setDataChanged(false);
        this.getView().sendFormAction(this.getView());

    }

    /**
     * Runs when the sheet JSON arrives for a download request; the JSON is converted like on save
     * and offered as a file named number plus localized name with .json.
     */
    public void actionDownJson(String spreadJson) {
        String json = SpreadUtils.getJson(spreadJson);
        json = TemplateShowUtils.replaceJson(this.getTemplateType(), json, this.getPageCache(), false);
        InputStream in = null;
        try {
            in =new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        String name = this.getModel().getValue("number") + convertLocalName((OrmLocaleValue)this.getModel().getValue("name"));
        String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".json", in, 5000);
        this.getView().openUrl(urls);
    }

    /**
     * The template type used by replaceJson and the settings dialog is the selected country id, or
     * null when no country is set.
     */
    public String getTemplateType() {
        DynamicObject typeObject = (DynamicObject)this.getModel().getValue("country");
        if (typeObject != null) {
            return typeObject.getString("id");
        }
        return null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 仅显示启用的税种，已选国家时按国家过滤

        Control base = (Control)event.getSource();
        if (TAXTYPE.equals(base.getKey())) {
            // Filters are appended to the list's existing QFilters, so they narrow the choice
            // rather than replace other filters.
            ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("country");
            QFilter statusFilter = new QFilter("enable", "=", "1");
            formShowParameter.getListFilterParameter().getQFilters().add(statusFilter);
            if (null != dynamicObject) {
                // The country filter is added only when a country is chosen; without it, every
                // enabled tax type is listed.
                QFilter countryFliter = new QFilter("taxationsysid.countryid", "=", dynamicObject.getLong("id"));
                formShowParameter.getListFilterParameter().getQFilters().add(countryFliter);
            }
        }
    }

    /**
     * 校验是否选中单元格，没有选中时提示
     */
    private void checkCellFormulaIsSelected() {

        // Only notifies when no row or column is selected; it returns nothing, so callers carry on
        // after it.
        List<Integer> selCols = this.getSpreadDataModel().getSelCols();
        List<Integer> selRows = this.getSpreadDataModel().getSelRows();
        this.getModel().getValue("type");
        if (selCols == null || selRows == null || selRows.isEmpty() || selCols.isEmpty()) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先选择单元格", "TemplatePlugin_12", "taxc-bdtaxr", new Object[0]));
            return;
        }
    }

    private String getSpreadSelectedCellKey() {

        return getSpreadDataModel().getSelectedCellKey();

    }

    /**
     * Detects a copy: when the form was opened as a bill in ADDNEW status with a pkId, that id is
     * the source template. The map always holds ORIGINAL_ID, with null otherwise.
     */
    private Map<String, Object> getCopyTemplateNumAndId() {
        Map<String, Object> paramMap = new HashMap<>();
        Object originalId = null;
        Object object = this.getView().getFormShowParameter();
        if (object instanceof BillShowParameter) {
            BillShowParameter showParameter = (BillShowParameter)object;
            OperationStatus status = showParameter.getStatus();
            Object pkId = showParameter.getPkId();
            if (OperationStatus.ADDNEW == status && StringUtils.isNotBlank(pkId)) {
                originalId = pkId;
            }
        }
        paramMap.put(ORIGINAL_ID, originalId);

        return paramMap;
    }

    /**
     * Creates new formula records for the current template, copying each source record's fields
     * and stamping the current type id, template number, template id and update time; an empty
     * array gives an empty result.
     */
    private DynamicObject[] copyFormula(DynamicObject[] dynamicObjects, IDataModel model) {
        List<DynamicObject> list = new ArrayList<>();
        if (dynamicObjects.length > 0) {
            for (DynamicObject dyo : dynamicObjects) {
                DynamicObject object =
                    BusinessDataServiceHelper.newDynamicObject(TemplatePlugin.FORMULA_ENTITY_NAME);
                object.set(TAXTYPE, ((DynamicObject)model.getValue("type")).getString("id"));
                object.set(TEMPLATENUM, model.getValue("number"));
                object.set(TEMPLATEID, model.getValue("id"));
                object.set(FORMULAKEY, dyo.getString(FORMULAKEY));

                object.set(TABLE, dyo.getString(TABLE));
                object.set(ROW, dyo.getString(ROW));
                object.set(COLUMN, dyo.getString(COLUMN));
                object.set(FORMULA, dyo.getString(FORMULA));
                object.set(TITLE, dyo.getString(TITLE));
                object.set(CONTENT, dyo.getString(CONTENT));
                object.set(CELLTYPE, dyo.getString(CELLTYPE));

                object.set("name", dyo.getString("name"));

                object.set(FORMULANAME, dyo.getString(FORMULANAME));
                object.set(FORMULATYPE, dyo.getString(FORMULATYPE));
                object.set(DESCRIBE, dyo.getString(DESCRIBE));
                object.set("updatetime", new Date());
                list.add(object);
            }
        }
        return list.toArray(new DynamicObject[list.size()]);
    }

    public void showFormulaPanel(int row, int col) {
    }

    /**
     * @param param
     *            选中单元格等自定义参数
     * @param formId
     */
    private void showFormulaList(Map<String, Object> param, String formId) {

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setParentPageId(this.getView().getPageId());
        parameter.setStatus(OperationStatus.EDIT);
        // The taxtype custom parameter is filled from the group field's id, or an empty string
        // when no group is set.
        DynamicObject typeObject = (DynamicObject)this.getModel().getValue("group");
        String taxType = "";
        if (typeObject != null) {
            taxType = typeObject.getString("id");
        }
        String templateNumber = (String)this.getModel().getValue("number");
        String formulaKey = (String)param.get(SELECT_CELL_KEY);
        String templateId = String.valueOf(this.getModel().getValue("id"));
        // The cell-type editor looks up type "3" formulas; every other form id looks up type "1".
        List<FormulaVo> formulaVoList = QueryFormulaService.queryDBFormulaByFormulaKey(BDTAXR_FORMULA_CELLTYPE.equals(formId) ? "3" : "1", formulaKey, templateId);
        Map<String, Object> customParams = new HashMap<String, Object>(16);
        // Only the first matching formula is used to prefill the editor.
        if (formulaVoList != null && !formulaVoList.isEmpty()) {
            FormulaVo vo = formulaVoList.get(0);
            customParams.put(FORMULAKEY, formulaKey);
            customParams.put(FORMULATYPE, vo.getFormulaType());
            customParams.put(FORMULANAME, vo.getFormulaName());
            customParams.put(FORMULA, vo.getFormula());
            customParams.put(CONTENT, vo.getContent());
            customParams.put(CELLTYPE, vo.getCellType());
            customParams.put(TITLE, vo.getTitle());
            customParams.put("name", vo.getName());
            customParams.put(DESCRIBE, vo.getDescribe());
        } else {
            customParams.put(FORMULAKEY, formulaKey);
            customParams.put(FORMULATYPE, "1");
            customParams.put("name", param.get("selectCellName"));
        }
        customParams.put(TAXTYPE, taxType);
        customParams.put(TEMPLATENUM, templateNumber);
        customParams.put(TEMPLATEID, templateId);
        customParams.put("from", "templateForm");
        // orgId and country are present only when the caller added them, which the set-formula
        // path does.
        customParams.put("orgId", param.get("orgId"));
        customParams.put("country", param.get("country"));

        parameter.setCustomParams(customParams);

        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_SELECT_FORMULA);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Handles the map returned by a formula editor, keyed calculate, validate or cellType with
     * FormulaVo values. A formula key without '#' is written straight into the first selected
     * cell; a key with '#' is parked in the page cache for actionSave to merge.
     */
    @SuppressWarnings({"unchecked", "unused"})
    private void handleCallBackFormula(Map<String, Object> returndata) {

        List<Integer> selCols = this.getSpreadDataModel().getSelCols();
        List<Integer> selRows = this.getSpreadDataModel().getSelRows();
        // Writing into the sheet needs a selected cell, so without one nothing is applied or
        // cached.
        if (selCols == null || selRows == null || selRows.isEmpty() || selCols.isEmpty()) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先选择单元格", "TemplatePlugin_12", "taxc-bdtaxr", new Object[0]));
            return;
        }

        Map<String, Object> data = returndata;


        if (EmptyCheckUtils.isNotEmpty(data)) {
        	data.entrySet().forEach(entry -> {
        		Object value = entry.getValue();
        		String key = entry.getKey();
        		if(null != value){
        			// Each non-null value must be a FormulaVo; entries with a blank formula key
        			// are skipped.
        			FormulaVo vo = (FormulaVo)value;
        			if(StringUtils.isNotBlank(vo.getFormulaKey())){
            			if (!vo.getFormulaKey().contains("#")) {
                      	  // The formula goes into the top-left selected cell only, sent as a
                      	  // one-cell list with an empty si value.
                      	  int rowId = selRows.get(0);
                          int colId = selCols.get(0);

                          Map<String, Object> valMap = new HashMap<String, Object>(16);
                          valMap.put("r", rowId);
                          valMap.put("c", colId);
                          valMap.put("f", vo.getFormula());
                          List<Map<String, Object>> updateCells = new ArrayList<Map<String, Object>>();
                          updateCells.add(valMap);
                          Map<String, Object> paramMap = new HashMap<String, Object>(16);
                          paramMap.put("cell", updateCells);
                          paramMap.put("si", "");
                          this.getSpreadDataModel().setFormula(paramMap);
                      }else{
                    	  // The cache key is the kind's prefix plus the formula key, so a second
                    	  // callback for the same key overwrites the earlier entry; keys other
                    	  // than calculate, validate and cellType are not cached.
                    	  if ("calculate".equals(key)) {
                              TreeUtils.putCache(this.getPageCache(), FORMULA_CACHE_CAL + vo.getFormulaKey(), vo);
                          }
                          if ("validate".equals(key)) {
                              TreeUtils.putCache(this.getPageCache(), FORMULA_CACHE_VAL + vo.getFormulaKey(), vo);
                          }
                          if ("cellType".equals(key)) {
                              TreeUtils.putCache(this.getPageCache(), FORMULA_CACHE_CELL + vo.getFormulaKey(), vo);
                          }
                      }
            		}
        			
        		}
        		
        	});
        }
	
    }

}
