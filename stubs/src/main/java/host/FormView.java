package host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.upload.UploadOption;

/**
 * Host stand-in (Kingdee Cosmic platform): an open form. It runs its plug-ins' events and records what a user would
 * see: messages, confirms, forms shown (each opened as a child view with the plug-ins registered for its form id),
 * data returned to the parent, closing, visible/enabled states, what was set on controls, URLs opened.
 * A control's kind comes from the plug-ins (onGetControl), the form's metadata (Meta.form: the module's
 * metadata.json, other apps' stand-ins), the platform designer's own keys, the model (entries are card entries,
 * reference fields base-data editors) or its key (btn.. buttons, else base-data editors).
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new HashMap<>();
    /** The number of the current request (a form step's opening or one of its events). */
    private static int requests;
    /** Operations that work on the entity's data (besides those registered as op.entity.key). */
    private static final List<String> ENTITY_OPS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit",
            "delete");
    /** Control kinds by the platform designer's own keys (and those of its list and report templates). */
    private static final Map<String, Supplier<Control>> KINDS = new HashMap<>();

    /** Control kinds by the names that form metadata gives them ("controls": {key: kind}). */
    private static final Map<String, Supplier<Control>> NAMED = new HashMap<>();

    static {
        kind(KINDS, FilterGrid::new, "filtergridap");
        kind(KINDS, Search::new, "searchap");
        kind(KINDS, Tab::new, "tabap");
        kind(KINDS, Toolbar::new, "toolbarap", "tbmain");
        kind(KINDS, CodeEdit::new, "codeeditap");
        kind(KINDS, kd.bos.list.BillList::new, "billlistap");
        kind(KINDS, kd.bos.report.ReportList::new, "reportlistap");
        kind(KINDS, kd.bos.filter.FilterContainer::new, "filtercontainerap");
        kind(KINDS, kd.bos.ext.form.control.Listbox::new, "listboxap");
        kind(KINDS, kd.bos.ext.form.control.CustomControl::new, "customcontrolap");
        kind(KINDS, kd.bos.form.control.Spread::new, "spreadap");
        kind(NAMED, Container::new, "container");
        kind(NAMED, Image::new, "image");
        kind(NAMED, Label::new, "label");
        kind(NAMED, LargeTextEdit::new, "largetext");
        kind(NAMED, MulComboEdit::new, "mulcombo");
        kind(NAMED, ComboEdit::new, "combo");
        kind(NAMED, OrgEdit::new, "org");
        kind(NAMED, TextEdit::new, "text");
        kind(NAMED, Button::new, "button");
        kind(NAMED, kd.bos.list.F7SelectedList::new, "f7selectedlist");
    }

    private static void kind(Map<String, Supplier<Control>> map, Supplier<Control> maker, String... keys) {
        for (String k : keys) {
            map.put(k, maker);
        }
    }

    protected final FormShowParameter parameter;
    private FormViewPluginProxy proxy;
    /** The request whose plug-ins the view holds. */
    private int request = requests;
    private final IPageCache pageCache;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    protected FormModel model;
    private final Map<String, ConfirmCallBackListener> confirmListeners = new HashMap<>();
    private final Map<String, String> confirmValues = new HashMap<>();
    private final List<Object[]> shown = new ArrayList<>();
    private final Map<String, Object> record = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;
    /** Custom control metas load with the form's metadata, before the page (and its cache) exists. */
    private boolean loadingMetas;
    /** The types of the form's own operations (form metadata a scenario step gives as "ops"): key -> type. */
    private final Map<String, String> opTypes = new HashMap<>();
    /** The lists embedded in the form (form metadata a scenario step gives as "lists"): control key -> entity. */
    private final Map<String, String> lists = new LinkedHashMap<>();

    public FormView(FormShowParameter parameter, List<IFormPlugin> plugins) {
        this.parameter = parameter;
        this.proxy = createPluginProxy(plugins);
        this.pageCache = new PageCache(parameter.getPageId());
        services.put(IFormController.class, new FormController(this));
        declareOps(Meta.form(parameter.getFormId(), "ops"));
        record.put("form", parameter.getFormId());
        record.put("pageId", parameter.getPageId());
        for (IFormPlugin p : proxy.getPlugIns()) {
            p.setView(this);
        }
    }

    /** The view for a form and its plug-ins. */
    public static FormView create(FormShowParameter parameter, List<IFormPlugin> plugins) {
        return kd.bos.mvc.list.ListView.isList(parameter, plugins) ? new kd.bos.mvc.list.ListView(parameter, plugins)
                : new FormView(parameter, plugins);
    }

    protected FormViewPluginProxy createPluginProxy(List<IFormPlugin> plugins) {
        return new FormViewPluginProxy(plugins);
    }

    /** A new request: views make their plug-ins anew when next used. */
    public static void newRequest() {
        synchronized (VIEWS) {
            requests++;
        }
    }

    /**
     * The plug-ins of the current request. As on the platform they are made anew for each request (state survives
     * only in the model, the page cache and the show parameter): the controls drop the old ones' listeners, the new
     * ones initialize and register theirs.
     */
    private FormViewPluginProxy plugins() {
        if (request != requests) {
            request = requests;
            List<IFormPlugin> fresh = new ArrayList<>();
            for (IFormPlugin p : proxy.getPlugIns()) {
                fresh.add(Registry.newInstance(p.getClass().getName()));
                fresh.get(fresh.size() - 1).setView(this);
            }
            proxy = createPluginProxy(fresh);
            for (Control c : controls.values()) {
                c.clearListeners();
            }
            listen();
            fire(IFormPlugin::initialize);
            fire(p -> p.registerListener(new EventObject(this)));
        }
        return proxy;
    }

    /** The host's own listeners on the controls, set again for the plug-ins of a new request (none on a form). */
    protected void listen() {
    }

    /** The plug-in of this request that stands for one of an earlier request (callbacks name their plug-in). */
    private IFormPlugin current(IFormPlugin plugin) {
        IFormPlugin p = plugins().getPlugin(plugin.getClass().getName());
        return p != null ? p : plugin;
    }

    /** The client calls a plug-in method by its name with a text (a control's answer). */
    public void invokeMethod(String name, String text) {
        for (IFormPlugin p : plugins().getPlugIns()) {
            try {
                p.getClass().getMethod(name, String.class).invoke(p, text);
                return;
            } catch (NoSuchMethodException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("client callback " + name + " failed", e);
            }
        }
        throw new IllegalStateException("no plug-in has the method " + name);
    }

    /** Tells every plug-in an event, in their order. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins().getPlugIns())) {
            event.accept(p);
        }
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * Opens the form: preOpenForm, loadCustomControlMetas, getEntityType, initialize, registerListener, then
     * afterCreateNewData (no pk) or loadData/afterLoadData (pk, the record from the store), beforeBindData,
     * afterBindData. False when a plug-in cancelled the opening.
     */
    public boolean open(Object pk) {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            record.put("cancelled", pre.getCancelMessage() == null ? Boolean.TRUE : pre.getCancelMessage());
            return false;
        }
        loadingMetas = true;
        fire(p -> p.loadCustomControlMetas(new LoadCustomControlMetasArgs(parameter)));
        loadingMetas = false;
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
        GetEntityTypeEventArgs get = new GetEntityTypeEventArgs(this, type);
        fire(p -> p.getEntityType(get));
        model = createModel(get.getNewEntityType() != null ? get.getNewEntityType() : type);
        synchronized (VIEWS) {
            VIEWS.put(getPageId(), this);
        }
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        if (pk == null) {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(model)));
        } else {
            LoadDataEventArgs load = new LoadDataEventArgs(model);
            fire(p -> p.loadData(load));
            DynamicObject data = load.getDataEntity() != null ? load.getDataEntity()
                    : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
            if (data == null) {
                throw new IllegalStateException("no " + getEntityId() + " record with id " + pk);
            }
            model.setDataEntity(data);
            fire(p -> p.afterLoadData(new EventObject(model)));
        }
        bindData();
        return true;
    }

    /**
     * Binds the data (beforeBindData, afterBindData); a report (a form with report plug-ins) then runs its query, and
     * the lists embedded in the form theirs.
     */
    protected void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        List<AbstractReportFormPlugin> reports = new ArrayList<>();
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                reports.add((AbstractReportFormPlugin) p);
            }
        });
        if (!reports.isEmpty()) {
            ((ReportList) getControl("reportlistap")).query(reports, getEntityId());
        }
        for (String key : lists.keySet()) {
            ((kd.bos.list.BillList) getControl(key)).refresh();
        }
    }

    protected FormModel createModel(MainEntityType type) {
        return new kd.bos.mvc.bill.BillModel(this, type);
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    /** The entity of the model: custom param "entity", else the form id. */
    @Override
    public String getEntityId() {
        Object entity = parameter.getCustomParam("entity");
        return entity != null ? entity.toString() : parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return loadingMetas ? null : pageCache;
    }

    @Override
    public IFormView getParentView() {
        return getView(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        synchronized (VIEWS) {
            return pageId == null ? null : VIEWS.get(pageId);
        }
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            c = args.getControl() != null ? args.getControl() : createControl(key);
            if (c.getKey() == null) {
                c.setKey(key);
            }
            c.setView(this);
            if (lists.containsKey(key)) {
                ((kd.bos.list.BillList) c).setBillFormId(lists.get(key));
            }
            controls.put(key, c);
        }
        return (T) c;
    }

    /** A new control for a key (see the class comment). */
    protected Control createControl(String key) {
        String named = Meta.form(parameter.getFormId(), "controls").getString(key);
        Supplier<Control> maker = named != null ? NAMED.get(named) : KINDS.get(key);
        if (maker != null) {
            return maker.get();
        }
        if (key.startsWith("attachmentpanel")) {
            return new AttachmentPanel();
        }
        if (key.startsWith("tabpage")) {
            return new TabPage();
        }
        if (key.contains("tree")) {
            return new TreeView();
        }
        IDataEntityProperty p = model == null ? null : model.getDataEntity().getDynamicObjectType().getProperty(key);
        if (p instanceof EntryProp) {
            return new CardEntry();
        }
        if (p == null && model != null) {
            p = model.getProperty(key);
        }
        if (p instanceof BasedataProp) {
            return key.endsWith("org") ? new OrgEdit() : new BasedataEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p != null) {
            return new TextEdit();
        }
        if (key.startsWith("btn") || key.startsWith("bar") || "close".equals(key)) {
            return new Button();
        }
        boolean entry = key.endsWith("entry") || key.endsWith("entity") || key.endsWith("ent");
        return entry ? new CardEntry() : new BasedataEdit();
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            if (c.getKey() != null) {
                c.setView(this);
                controls.put(c.getKey(), c);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(proxy)) {
            return (T) plugins();
        }
        if (type == kd.bos.mvc.form.IFormController.class) {
            return (T) new kd.bos.mvc.form.FormController(this);
        }
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        return (T) services.get(type);
    }

    @Override
    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    /**
     * Shows a form: recorded, then opened as a child view with the plug-ins registered for its form id. It runs in
     * the app of this form unless its app was set.
     */
    @Override
    public void showForm(FormShowParameter p) {
        if (p.getParentPageId() == null) {
            p.setParentPageId(getPageId());
        }
        if (p.getAppId().equals(p.getFormConfig().getAppId())) {
            p.setAppId(parameter.getAppId());
        }
        FormView child = create(p, Registry.instances("form." + p.getFormId()));
        shown.add(new Object[]{p, child});
        child.open(p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null);
    }

    private void message(String type, Object text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("text", text);
        list("messages").add(m);
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(String key) {
        return (List<Object>) record.computeIfAbsent(key, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> map(String key) {
        return (Map<String, Object>) record.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    @Override
    public void showErrorNotification(String msg) {
        message("error", msg);
    }

    @Override
    public void showTipNotification(String msg) {
        message("tip", msg);
    }

    @Override
    public void showTipNotification(String msg, Integer duration) {
        message("tip", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        message("success", msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer duration) {
        message("success", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, null, options, ConfirmTypes.Default, null, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(msg, null, options, ConfirmTypes.Default, callBack, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener callBack) {
        showConfirm(msg, detail, options, type, callBack, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, type, callBack, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", msg);
        m.put("detail", detail);
        m.put("options", options == null ? null : options.name());
        m.put("type", type == null ? null : type.name());
        m.put("callBackId", callBack == null ? null : callBack.getCallBackId());
        m.put("buttons", btnNameMaps);
        m.put("customValue", customValue);
        list("confirms").add(m);
        if (callBack != null) {
            confirmListeners.put(callBack.getCallBackId(), callBack);
            confirmValues.put(callBack.getCallBackId(), customValue);
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("operation", operateName);
        m.put("success", result.isSuccess());
        m.put("message", result.getMessage());
        List<String> errors = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(i -> errors.add(i.getMessage()));
        m.put("errors", errors);
        message("operationResult", m);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("field", tip.getFieldKey());
        m.put("level", tip.getLevel().name());
        m.put("content", tip.getContent());
        m.put("success", tip.isSuccess());
        message("fieldTip", m);
    }

    @Override
    public void showLoading(LocaleString msg) {
        record.put("loading", msg == null ? "" : msg.getLocaleValue());
    }

    @Override
    public void showLoading(LocaleString msg, int delay) {
        showLoading(msg);
    }

    @Override
    public void hideLoading() {
        record.remove("loading");
    }

    @Override
    public void hideLoading(boolean all) {
        hideLoading();
    }

    @Override
    public void showUpload(UploadOption option, String callbackKey) {
        list("uploadDialogs").add(callbackKey);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            map("visible").put(k, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            map("enable").put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String k : keys) {
            map("enable").put(k + "#" + rowIndex, enable);
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        map("controlMetadata").put(key, metadata);
    }

    /** Reloads the record from the store (when stored, else makes a new one; grid selections cleared), binds it again. */
    @Override
    public void refresh() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).selectRows(new int[0], -1);
            }
        }
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject data = Orm.emptyPk(pk) ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        if (data != null) {
            model.setDataEntity(data);
            fire(p -> p.afterLoadData(new EventObject(model)));
        } else {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(model)));
        }
        bindData();
    }

    /** Closes the form (unless a plug-in cancels in beforeClosed) and tells the parent's close callback. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel() || closed) {
            return;
        }
        closed = true;
        record.put("closed", true);
        fire(p -> p.pageRelease(new EventObject(this)));
        FormView parent = (FormView) getParentView();
        synchronized (VIEWS) {
            VIEWS.remove(getPageId());
        }
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.closedCallBack(parameter.getCloseCallBack(), returnData);
        }
    }

    /** Tells the plug-in of a close callback (all plug-ins when it names none) that a form it showed closed. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        if (callBack.getPlugin() != null) {
            current(callBack.getPlugin()).closedCallBack(evt);
        } else {
            fire(p -> p.closedCallBack(evt));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        setReturnData(data);
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
        record.put("returnData", printable(data));
    }

    /** Data as recorded: records (also in a list) as maps. */
    private static Object printable(Object data) {
        if (data instanceof DynamicObject) {
            return Store.toMap((DynamicObject) data);
        }
        if (!(data instanceof List)) {
            return data;
        }
        List<Object> list = new ArrayList<>();
        for (Object o : (List<?>) data) {
            list.add(printable(o));
        }
        return list;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Opens a URL; a file (a path of a file written here) is traced as a file too. */
    @Override
    public void openUrl(String url) {
        list("urls").add(url);
        if (url != null && new File(url).isFile() && !Trace.files().contains(url)) {
            Trace.file(url);
        }
    }

    @Override
    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    /** The client calls back at once: clientCallBack is told now. */
    @Override
    public void addClientCallBack(String name, int delay) {
        list("clientCallBacks").add(name);
        ClientCallBackEvent evt = new ClientCallBackEvent(this, name);
        fire(p -> p.clientCallBack(evt));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation: beforeDoOperation, the operation (entity operations through
     * OperationServiceHelper.executeOperate on the operation's data, form operations in the view, a do-nothing
     * operation succeeds for the form's data id), afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = newOperate(operateKey);
        op.setOperateKey(operateKey);
        op.setEntityId(getEntityId());
        op.setOption(option);
        op.setView(this);
        ListSelectedRowCollection selected = selectedRows();
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("operation", operateKey);
        list("operations").add(rec);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            rec.put("cancelled", true);
            return result;
        }
        if (isEntityOperation(operateKey)) {
            result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), operationData(), op.getOption());
        } else if ("refresh".equals(operateKey)) {
            refresh();
        } else if ("close".equals(operateKey)) {
            close();
        } else if (op instanceof NewEntry) {
            String declared = opTypes.getOrDefault(operateKey, "");
            String entry = declared.contains(":") ? declared.substring(declared.indexOf(':') + 1) : firstEntry();
            if (entry != null) {
                int row = model.createNewEntryRow(entry);
                ((EntryGrid) getControl(entry)).selectRows(new int[]{row}, row);
            }
        } else if (op instanceof Donothing) {
            result.setSuccessPkIds(dataIds());
        }
        rec.put("success", result.isSuccess());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result, selected);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    private String firstEntry() {
        for (IDataEntityProperty p : model.getDataEntity().getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    /**
     * The operation object of a key (by the type a form step declares, else the key): Save, Delete, NewEntry (a new
     * row of the entry declared as "newentry:entry", else of the first entry, selected), a plain FormOperate for
     * standard entity ops, else Donothing.
     */
    protected FormOperate newOperate(String key) {
        String type = opTypes.getOrDefault(key, key).split(":")[0];
        switch (type) {
            case "save":
                return new Save();
            case "delete":
                return new Delete();
            case "newentry":
                return new NewEntry();
            default:
                return ENTITY_OPS.contains(type) ? new FormOperate() : new Donothing();
        }
    }

    protected boolean isEntityOperation(String key) {
        return ENTITY_OPS.contains(opTypes.getOrDefault(key, key).split(":")[0])
                || !Registry.classes("op." + getEntityId() + "." + key).isEmpty();
    }

    /** Declares the lists embedded in the form: control key -> the entity it lists. */
    public void declareLists(Map<String, Object> embedded) {
        embedded.forEach((k, v) -> lists.put(k, String.valueOf(v)));
    }

    /** Declares the types of form operations, e.g. {"planadd": "newentry", "addrow": "newentry:entry2"}. */
    public void declareOps(Map<String, Object> types) {
        types.forEach((k, v) -> opTypes.put(k, String.valueOf(v)));
    }

    /** The records an entity operation works on: the model's record. */
    protected DynamicObject[] operationData() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    /** The ids a do-nothing operation succeeds for: the form's data id. */
    protected List<Object> dataIds() {
        return new ArrayList<>(Arrays.asList(model.getDataEntity().getPkValue()));
    }

    /** The selected rows an operation is told about: none on a form. */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    // ------------------------------------------------------------------ scenario events

    /**
     * Runs one scenario event (HOST.md "The start"): setValue, click, itemClick, operation, customEvent, select,
     * confirm, closedCallBack (returnData a date with "date": true), hyperLink, f7, upload; {"treeNode": treeKey,
     * "node": id} selects a tree node, {"treeCheck": treeKey, "node": id, "checked": false} (un)checks one;
     * {"cellClick": entry, "field": f, "row": r} clicks a grid cell;
     * {"filterRows": filterGrid, "rows": [{fieldName, compareType, value: [{value}], logic, ..}]} enters conditions;
     * {"filterF7": filterGrid, "field": fieldName, "row": r} opens the selection list of a condition's base-data field; a
     * closedCallBack with "selectedRows": [pks], "entity": e returns those rows of a lookup list, with "valueClass" a
     * map of such beans; {"cache": {key: value}} is what client-side controls (a spread's selection) report;
     * {"searchType"|"searchEnter": searchKey, "text": t} types a text in a search box or enters it;
     * {"inForm": formId, "events": [..]} runs events in the last form of that id shown from this one. Each event but
     * inForm is a request of its own (see {@link #plugins()}).
     */
    public void handle(JSONObject e) {
        if (!e.containsKey("inForm")) {
            newRequest();
            plugins();
        }
        if (e.containsKey("setValue")) {
            String field = e.getString("setValue");
            if (e.containsKey("row")) {
                model.setValue(field, e.get("value"), e.getIntValue("row"));
            } else {
                model.setValue(field, e.get("value"));
            }
        } else if (e.containsKey("click")) {
            ((Control) getControl(e.getString("click"))).click();
        } else if (e.containsKey("itemClick")) {
            itemClick(e.getString("itemClick"));
        } else if (e.containsKey("operation")) {
            invokeOperation(e.getString("operation"));
        } else if (e.containsKey("customEvent")) {
            Object args = e.get("args");
            String text = args == null || args instanceof String ? (String) args : JSON.toJSONString(args);
            String name = e.getString("customEvent");
            String key = e.containsKey("key") ? e.getString("key") : name;
            CustomEventArgs evt = new CustomEventArgs(this, key, name, text);
            fire(p -> p.customEvent(evt));
        } else if (e.containsKey("select")) {
            select(e.getJSONArray("select"), e.getString("entry"));
        } else if (e.containsKey("confirm")) {
            String result = e.containsKey("result") ? e.getString("result") : "Yes";
            confirm(e.getString("confirm"), MessageBoxResult.valueOf(result));
        } else if (e.containsKey("closedCallBack")) {
            String actionId = e.getString("closedCallBack");
            CloseCallBack cb = null;
            for (Object[] s : shown) {
                CloseCallBack c = ((FormShowParameter) s[0]).getCloseCallBack();
                cb = c != null && actionId.equals(c.getActionId()) ? c : cb;
            }
            Object data = e.getBooleanValue("date") ? Orm.toDate(e.get("returnData")) : e.get("returnData");
            if (e.containsKey("selectedRows")) {
                data = lookupRows(e.getString("entity"), e.getJSONArray("selectedRows"));
            } else if (e.containsKey("valueClass")) {
                Map<String, Object> typed = new LinkedHashMap<>();
                Class<?> type = TypeUtils.loadClass(e.getString("valueClass"));
                e.getJSONObject("returnData").forEach((k, v) -> typed.put(k, TypeUtils.castToJavaBean(v, type)));
                data = typed;
            }
            closedCallBack(cb != null ? cb : new CloseCallBack(null, actionId), data);
        } else if (e.containsKey("hyperLink")) {
            hyperLink(e.getString("hyperLink"), e.getIntValue("row"));
        } else if (e.containsKey("f7")) {
            f7(e.getString("f7"), e.getIntValue("row"), e.get("value"));
        } else if (e.containsKey("filterF7")) {
            filterF7(e.getString("filterF7"), e.getString("field"), e.getIntValue("row"));
        } else if (e.containsKey("upload")) {
            upload(e.getString("upload"), e.getString("file"));
        } else if (e.containsKey("searchType")) {
            ((Search) getControl(e.getString("searchType"))).type(e.getString("text"));
        } else if (e.containsKey("searchEnter")) {
            ((Search) getControl(e.getString("searchEnter"))).enter(e.getString("text"));
        } else if (e.containsKey("cache")) {
            e.getJSONObject("cache").forEach((k, v) -> pageCache.put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        } else if (e.containsKey("filterRows")) {
            FilterGrid grid = getControl(e.getString("filterRows"));
            grid.getFilterGridState().getFilterCondition().setFilterRow(
                    new ArrayList<>(e.getJSONArray("rows").toJavaList(kd.bos.entity.filter.SimpleFilterRow.class)));
        } else if (e.containsKey("cellClick")) {
            EntryGrid grid = getControl(e.getString("cellClick"));
            CellClickEvent evt = new CellClickEvent(grid, e.getString("field"), e.getIntValue("row"));
            for (CellClickListener l : grid.listeners(CellClickListener.class)) {
                l.cellClick(evt);
            }
        } else if (e.containsKey("treeCheck")) {
            ((TreeView) getControl(e.getString("treeCheck"))).check(e.getString("node"), !Boolean.FALSE.equals(e.get("checked")));
        } else if (e.containsKey("treeNode")) {
            ((TreeView) getControl(e.getString("treeNode"))).selectNode(e.getString("node"));
        } else if (e.containsKey("inForm")) {
            FormView child = null;
            for (Object[] s : shown) {
                child = s[1] != null && e.getString("inForm").equals(((FormShowParameter) s[0]).getFormId()) ? (FormView) s[1] : child;
            }
            if (child == null) {
                throw new IllegalStateException("no form " + e.getString("inForm") + " shown");
            }
            JSONArray events = e.getJSONArray("events");
            for (int i = 0; events != null && i < events.size(); i++) {
                child.handle(events.getJSONObject(i));
            }
        } else {
            throw new IllegalArgumentException("unknown form event " + e);
        }
    }

    /** The rows a lookup list of an entity returns: its records of the given pks (pk, number, name). */
    private static ListSelectedRowCollection lookupRows(String entity, JSONArray pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(Orm.key(pk), entity);
            rows.add(new ListSelectedRow(Orm.key(pk), o == null ? null : o.getString("number"),
                    o == null ? null : o.getString("name"), null));
        }
        return rows;
    }

    /** A click on a toolbar item: beforeItemClick, then itemClick on the plug-ins (the item's toolbar is unknown). */
    protected void itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, itemKey);
        List<ItemClickListener> listeners = new ArrayList<>();
        fire(p -> {
            if (p instanceof ItemClickListener) {
                listeners.add((ItemClickListener) p);
            }
        });
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (!before.isCancel()) {
            ItemClickEvent evt = new ItemClickEvent(this, itemKey, itemKey);
            for (ItemClickListener l : listeners) {
                l.itemClick(evt);
            }
        }
    }

    /** Selects rows of an entry grid (the first entry when none is named) and tells its select-rows listeners. */
    protected void select(JSONArray rows, String entry) {
        String key = entry != null ? entry : firstEntry();
        if (key == null) {
            return;
        }
        if (getControl(key) instanceof ReportList) {
            ((ReportList) getControl(key)).select(rows.toJavaList(Integer.class));
            return;
        }
        EntryGrid grid = getControl(key);
        int[] before = grid.getSelectRows();
        int[] now = new int[rows.size()];
        for (int i = 0; i < now.length; i++) {
            now[i] = rows.getIntValue(i);
        }
        grid.selectRows(now, now.length > 0 ? now[0] : -1);
        SelectRowsEvent evt = new SelectRowsEvent(grid, toList(now), toList(before));
        for (SelectRowsEventListener l : grid.listeners(SelectRowsEventListener.class)) {
            l.selectRowsChange(evt);
        }
    }

    private static List<Integer> toList(int[] rows) {
        List<Integer> list = new ArrayList<>();
        for (int r : rows) {
            list.add(r);
        }
        return list;
    }

    /** A confirm box that was shown (and not yet answered) closed with a result: its listener's plug-in is told. */
    public void confirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener l = confirmListeners.remove(callBackId);
        if (l == null) {
            throw new IllegalStateException("no confirm with callback " + callBackId + " is shown");
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, callBackId, result, confirmValues.remove(callBackId));
        if (l.getPlugin() != null) {
            current(l.getPlugin()).confirmCallBack(evt);
        } else {
            fire(p -> p.confirmCallBack(evt));
        }
    }

    /** A click on a hyperlink cell: told to the hyperlink listeners of the view's controls. */
    protected void hyperLink(String field, int row) {
        List<HyperLinkClickListener> listeners = new ArrayList<>();
        for (Control c : new ArrayList<>(controls.values())) {
            for (HyperLinkClickListener l : c.listeners(HyperLinkClickListener.class)) {
                if (!listeners.contains(l)) {
                    listeners.add(l);
                    l.hyperLinkClick(new HyperLinkClickEvent(c, field, row));
                }
            }
        }
    }

    /**
     * Opens the selection list of a base-data field: beforeF7Select on its listeners; unless cancelled the list is
     * recorded as shown, and a given value is set and told to the afterF7Select listeners.
     */
    protected void f7(String field, int row, Object value) {
        BasedataEdit edit = getControl(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        IDataEntityProperty p = model.getProperty(field);
        list.setBillFormId(p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : field);
        list.setParentPageId(getPageId());
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, p, row, list);
        for (BeforeF7SelectListener l : edit.listeners(BeforeF7SelectListener.class)) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            return;
        }
        list.getListFilterParameter().getQFilters().addAll(before.getCustomQFilters());
        shown.add(new Object[]{list, null});
        if (value != null) {
            model.setValue(field, value, row);
            AfterF7SelectEvent after = new AfterF7SelectEvent(edit);
            for (AfterF7SelectListener l : edit.listeners(AfterF7SelectListener.class)) {
                l.afterF7Select(after);
            }
        }
    }

    /**
     * Opens the selection list of a filter grid's base-data field ("ref" or "ref.prop"): beforeF7Select on the grid's
     * listeners; unless cancelled the list of the (maybe changed) referenced entity is shown with their filters and
     * the ids they selected.
     */
    protected void filterF7(String key, String field, int row) {
        FilterGrid grid = getControl(key);
        String[] path = field.split("\\.", 2);
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(grid.getEntityNumber()).getProperty(path[0]);
        String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : path[0];
        BeforeFilterF7SelectEvent before = new BeforeFilterF7SelectEvent(grid, field, ref, path.length > 1 ? path[1] : "id", row);
        for (BeforeFilterF7SelectListener l : grid.listeners(BeforeFilterF7SelectListener.class)) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            return;
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(before.getRefEntityId());
        list.getListFilterParameter().getQFilters().addAll(before.getQfilters());
        list.getListFilterParameter().getQFilters().addAll(before.getCustomQFilters());
        list.setSelectedRows(before.getSelectedIds());
        showForm(list);
    }

    /**
     * Uploads a file to a control: upload, then (unless cancelled) afterUpload on its upload listeners. The file is
     * given as {"url": its temp-file URL, "name", "uid", "size"}.
     */
    protected void upload(String key, String file) {
        Control c = getControl(key);
        Map<String, Object> url = new LinkedHashMap<>();
        url.put("url", TempFileCacheDownloadable.urlOf(file));
        url.put("name", new File(file).getName());
        url.put("uid", "upload-" + file);
        url.put("size", new File(file).length());
        UploadEvent evt = new UploadEvent(c, new Object[]{url});
        List<UploadListener> listeners = c.listeners(UploadListener.class);
        for (UploadListener l : listeners) {
            l.upload(evt);
        }
        if (evt.isCancel()) {
            message("uploadCancelled", evt.getCancelMsg());
            return;
        }
        if (c instanceof AttachmentPanel) {
            ((AttachmentPanel) c).add(url);
        }
        for (UploadListener l : listeners) {
            l.afterUpload(evt);
        }
    }

    // ------------------------------------------------------------------ output

    /** What the view recorded, with the forms it showed (and what those recorded) and its controls' data. */
    public Map<String, Object> record() {
        Map<String, Object> out = new LinkedHashMap<>(record);
        List<Object> forms = new ArrayList<>();
        for (Object[] s : shown) {
            FormShowParameter p = (FormShowParameter) s[0];
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("formId", p.getFormId());
            if (p instanceof ListShowParameter) {
                f.put("billFormId", ((ListShowParameter) p).getBillFormId());
            }
            f.put("showType", p.getOpenStyle().getShowType().name());
            f.put("caption", p.getCaption());
            f.put("closeCallBack", p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId());
            f.put("params", p.getCustomParams());
            if (s[1] != null) {
                f.put("view", ((FormView) s[1]).record());
            }
            forms.add(f);
        }
        if (!forms.isEmpty()) {
            out.put("forms", forms);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        controls.forEach((k, c) -> {
            if (!c.recorded().isEmpty()) {
                data.put(k, c.recorded());
            }
        });
        if (!data.isEmpty()) {
            out.put("controls", data);
        }
        return out;
    }
}
