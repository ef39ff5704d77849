/*
 * Runs a two-step import form that loads filled-in tax declaration Excel workbooks into
 * declaration reports for one chosen template. Step one lists the templates of the selected type
 * and lets the user download a blank workbook for each. Step two collects up to three uploaded
 * .xlsx files, whose list is kept Base64-serialized in the page cache and shared by the upload,
 * remove, delete and OK handlers. On OK, each workbook is read into a sheet#row#column map,
 * matched to template fields grouped by sheet, expanded for dynamic rows, converted by field type
 * and dictionary formulas, tied to an organisation and checked for its tax period. New reports are
 * saved at once; reports or drafts that already exist are queued in page cache lists and saved
 * only after the user confirms in confirmCallBack.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.upload.UploadOption;
import kd.taxc.bdtaxr.business.domain.MultiEntityField;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.multidideclare.ExportService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.DeclareReportImportFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.DeclareReportSaveFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.helper.TemplateImportServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcyear.TaxcYearDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.constant.ImportDataConstant;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TemplateTypeMappingEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.ExcelUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.FileUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareDataCheckVo;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * desc:申报表导入【多版本】批量导入
 */
public class MultiImportDeclareReportPlugin extends AbstractFormPlugin implements UploadListener,
        HyperLinkClickListener, AttachmentMarkListener {

    private static Log logger = LogFactory.getLog(MultiImportDeclareReportPlugin.class);
    private static final String GANG = "-";
    private static final String BTN_OK = "btnok";
    /**
     * Keys of the template entry grid and its columns; queryEntityData writes these columns and
     * the click and hyperlink handlers read them back by row index.
     */
    private static final String ENTRYENT_FINANCIAL_STATEMENTS = "entryent";
    private static final String COL_FINANCIAL_STATEMENTS = "textfield";
    private static final String COL_FINANCIAL_SRARTDATE_STATEMENTS = "startdate";
    private static final String COL_FINANCIAL_ENDDATE_STATEMENTS = "enddate";
    /**
     * Filter condition copied from the template record into each grid row; it is displayed only
     * and is not used again in this class.
     */
    private static final String COL_FINANCIAL_ENDDATE_FILTERCONDITION = "filtercondition";
    private static final String COL_DOWNLOAD = "download";
    /**
     * Combo field holding the template type; changing it reloads the grid through propertyChanged.
     */
    private static final String FINANCIAL_TYPE_STATEMENTS = "selecttype";
    /**
     * Custom show parameter that must equal "declare" (after trimming) for afterCreateNewData to
     * build the type combo.
     */
    private static final String PARAM_TYPE = "source";
    /**
     * Field name compared with the second '#' segment of a field id in setResultMap to capture the
     * taxpayer number.
     */
    private static final String NSRSBH_FIELD_ID = "nsrsbh";

    /**
     * Cache maps for reports that already exist, collected during one OK click and stored in the
     * page cache under RECACHE as JSON before the overwrite confirmation is shown; the OK handler
     * clears it first.
     */
    private List<Map<String, String>> RECACHELIST = new ArrayList<>();
    /**
     * Text listing the existing reports, shown in the overwrite confirmation; INTERRUPT_WORDS
     * holds messages for report types that may not be overwritten and, when non-empty, takes
     * precedence in afterImportHandle.
     */
    private String MARKWORDS = "";
    private String INTERRUPT_WORDS = "";
    private String RECACHE = "recache";

    /**
     * Cache maps for new reports whose period already has a draft in the nssb purpose, replayed by
     * the draftoverride confirmation; BILLMARKWORDS lists the taxpayer and period of each one.
     */
    private List<Map<String, String>> BILLCACHELIST = new ArrayList<>();
    private String BILLMARKWORDS;
    private String BILLCACHE = "billcache";

    /**
     * Page cache key that remembers the last template id chosen in step one, so isClearTemplate
     * can tell when the choice changed.
     */
    private String TEMPLATEID = "templateid";
    /**
     * Page cache key for the Base64-serialized list of uploaded file maps, each carrying at least
     * url, name and uid entries.
     */
    private String FILELIST = "_file_list_";

    /**
     * Pattern for an 18-character identity number: a six-digit prefix not starting with zero, a
     * four-digit year not starting with zero, a month from 01 to 12, a day part, three digits and
     * a final digit or X in either case.
     */
    public static final String REGEX_ID_CARD18 = "^[1-9]\\d{5}[1-9]\\d{3}" + "((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}" + "([0-9Xx])$";
    /**
     * Import handler for the current template type; it is reassigned in several places, and
     * setValue and getLanguage read it, so it must be set before handleInputStream runs.
     */
    private DeclareReportImportService declareReportImportService;
    /**
     * excel数据缓存
     */
    private Map<String, String> excelDataMap = new HashMap<>(16);
    /**
     * 模板字段缓存
     */
    private Map<String, EntityField> templateEntityMap = new HashMap<>(16);

    /**
     * 按工作簿分类的模板
     */
    private Map<String, List<Entry<String, EntityField>>> sheetsMaps = new HashMap<>(16);
    /**
     * 各申报表
     */
    private long moduleId;
    /**
     * Template id and type of the selected grid row, set on OK and reused while saving.
     */
    private long templateId;
    private String typeId;
    /**
     * Row offsets returned by getOffsetsWithTemplate in the justContinue path and passed on to
     * handleInputStream.
     */
    private Map<String, Integer> offsets;

    /**
     * Single static service used by saveDataAndRefresh to build the request model for a save.
     */
    private static DeclareService declareService = new DeclareService();

    /**
     * Listens for clicks on the buttons and step labels, for uploads on the btnupload image and
     * for hyperlink clicks in the template grid, which trigger the template download.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btnupload", "btndownload", "btndel", "buttondownload", "selecttype", "next", "back", "step1", "step2");
        Image label = this.getControl("btnupload");
        // 继承UploadListener
        label.addUploadListener(this);
        //增加模板下载超链接事件
        EntryGrid tempGrid = getView().getControl("entryent");
        tempGrid.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the template type combo triggers a reload; other property changes are ignored.
        String name = e.getProperty().getName();
        if (FINANCIAL_TYPE_STATEMENTS.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change is read, which carries the newly selected type code.
            String templateType = (String) changeSet[0].getNewValue();
            // 类型改变在重新查询
            this.getModel().deleteEntryData(ENTRYENT_FINANCIAL_STATEMENTS);
            queryEntityData(templateType);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Hides the file list, shows step one, and, when opened with source "declare", fills the
        // type combo from the caller's templatetypelist, keeping only codes that
        // TemplateTypeMappingEnum can describe.
        String paramtype = this.getParam(PARAM_TYPE);
        this.getView().setVisible(Boolean.FALSE, new String[]{"urlsflex"});
        ComboEdit comboEdit = this.getView().getControl(FINANCIAL_TYPE_STATEMENTS);
        initPage();
        if (paramtype != null && "declare".equals(paramtype.trim())) {
            List<String> templatetypelist = (List<String>) this.getView().getFormShowParameter().getCustomParam("templatetypelist");
            if (EmptyCheckUtils.isNotEmpty(templatetypelist)) {
                List<ComboItem> data = new ArrayList<>();
                templatetypelist.forEach(type -> {
                    if (StringUtils.isNotEmpty(TemplateTypeMappingEnum.getDescByCode(type))) {
                        data.add(new ComboItem(new LocaleString(TemplateTypeMappingEnum.getDescByCode(type)), type));
                    }
                });
                comboEdit.setComboItems(data);
                // Precondition: at least one passed code must have a description, otherwise data
                // is empty and get(0) throws; the first kept code becomes the selected type.
                String templateType = data.get(0).getValue();
                // 初始化模板类型
                this.getModel().setValue(FINANCIAL_TYPE_STATEMENTS, templateType);
                queryEntityData(templateType);
            }
        }
    }

    // 初始化 隐藏第二步操作按钮
    private void initPage() {
        // Step one is the start state: only the template list, Cancel and Next are visible, and
        // passing step2 first to setStyle greys step 2 and highlights step 1.
        this.getView().setVisible(false, new String[]{"twostepflex", "back", "btnok"});
        this.getView().setVisible(true, new String[]{"onestepflex", "btncancel", "next"});
        setStyle("step2", "step1", "label2", "label1");
    }

    @Override
    public void afterBindData(EventObject e) {
        // With exactly one template row it is preselected, so Next, upload and OK work without a
        // manual row click.
        super.afterBindData(e);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENT_FINANCIAL_STATEMENTS);
        if (entity.size() == 1) {
            EntryGrid entryGrid = this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
            entryGrid.selectRows(new int[]{0}, 0);
        }
    }

    /**
     * Loads the templates of one type into the grid and picks the matching import handler; with no
     * templates it returns early, leaving the handler and the isrefresh visibility as they were.
     */
    private void queryEntityData(String templateType) {
        QFilter q = new QFilter("type.number", "=", templateType);
        // Templates are ordered by newest start date, then by number; name is aliased to textfield
        // so it lines up with the grid column key.
        DynamicObjectCollection dcs = QueryServiceHelper.query("tpo_template", "id,name as textfield,type.id as typeid,startdate,enddate,filtercondition,conditionjson", new QFilter[]{q}, "startdate desc,number");
        if (dcs == null || dcs.isEmpty()) {
            return;
        }
        logger.info(dcs.toString());
        this.getModel().beginInit();
        // Templates whose condition JSON mentions zerodeclare are left out; a null condition keeps
        // the template.
        List<DynamicObject> collect = dcs.stream().filter(e -> e.getString("conditionjson") == null || !e.getString("conditionjson").contains("zerodeclare")).collect(Collectors.toList());
        // Rows are written between beginInit and endInit so no change events fire while filling,
        // and updateView then refreshes the grid in one go.
        for (DynamicObject d : collect) {
            int index = this.getModel().createNewEntryRow(ENTRYENT_FINANCIAL_STATEMENTS);
            this.getModel().setValue("id", d.getLong("id"), index);
            this.getModel().setValue("typeid", d.getString("typeid"), index);
            String name = d.getString("textfield");
            this.getModel().setValue("textfield", name, index);
            Date startDate = d.getDate(COL_FINANCIAL_SRARTDATE_STATEMENTS) != null ? d.getDate(COL_FINANCIAL_SRARTDATE_STATEMENTS) : null;
            Date endDate = d.getDate(COL_FINANCIAL_ENDDATE_STATEMENTS) != null ? d.getDate(COL_FINANCIAL_ENDDATE_STATEMENTS) : null;
            this.getModel().setValue(COL_FINANCIAL_SRARTDATE_STATEMENTS, startDate, index);
            this.getModel().setValue(COL_FINANCIAL_ENDDATE_STATEMENTS, endDate, index);
            this.getModel().setValue(COL_FINANCIAL_ENDDATE_FILTERCONDITION, d.getString(COL_FINANCIAL_ENDDATE_FILTERCONDITION), index);
            // Fills the download column with a localized label that acts as the hyperlink handled
            // in hyperLinkClick.
            this.getModel().setValue(COL_DOWNLOAD, ResManager.loadKDString("下载", "MultiImportDeclareReportPlugin_49", "taxc-bdtaxr", new Object[]{index}));
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENT_FINANCIAL_STATEMENTS);

        //从模板获取typeid对应处理服务类，不存在为空
        declareReportImportService = DeclareReportImportFactory.createHandler(templateType);
        if (declareReportImportService != null && declareReportImportService.isSupportRefreshData()) {
            this.getView().setVisible(true, new String[]{"isrefresh"});
        } else {
            this.getView().setVisible(false, new String[]{"isrefresh"});
        }
    }

    //模板下载事件
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Builds the import workbook for the clicked template row and opens its URL; businessMap
        // comes from the caller's show parameters and is passed to the export.
        Map<String, String> businessMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("businessMap");
        int index = hyperLinkClickEvent.getRowIndex();
        // The template id comes from the clicked row, while typeid below is read without a row
        // index.
        long id = (Long) this.getModel().getValue("id", index);
        // 类型ID
        String templateType = (String) getModel().getValue("typeid");
        DeclareReportService declareReportService = DeclareReportFactory.createHandler(templateType);
        // moduleId is updated only when a report service exists for the type; otherwise the value
        // from an earlier call is used.
        if (declareReportService != null) {
            moduleId = declareReportService.getModleId();
        }
        //根据模板ID，查询模板单元格格式
        Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{id, null});
        //查询模板字段
        Map<String, MultiEntityField> fieldMap = (Map<String, MultiEntityField>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_ALL_FIELDS_TYPE_SHOW, new Object[]{moduleId});
        // Any failure while building the workbook is rethrown as a business exception carrying the
        // original text.
        try {
            String name = (String) this.getModel().getValue("textfield", index);
            String urls = ExportService.getbuildExcelPath("IMPORT", id, fieldMap, cellTypeFormulas, name, businessMap);
            this.getView().openUrl(urls);
            return;
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        }
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches every registered click by control key; each branch is independent and returns
        // on its own validation errors.
        Control control = (Control) evt.getSource();
        if ("btnupload".equals(control.getKey())) {
            EntryGrid entry = this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
            int[] rows = entry.getSelectRows();
            // Upload needs exactly one selected template row, because the files are imported
            // against that template.
            if (rows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导入的模板类型。", "MultiImportDeclareReportPlugin_0", "taxc-bdtaxr"));
                return;
            }
            UploadOption opt = new UploadOption();
            opt.setMultiple(true);
            opt.setTitle(ResManager.loadKDString("上传数据文件", "MultiImportDeclareReportPlugin_1", "taxc-bdtaxr"));
            opt.setSuffix(".xlsx");
            // 校验上传文件大小，限制20M
            opt.setLimitSize(20971520L);
            this.getView().showUpload(opt, "btnupload");
        } else if ("buttondownload".equals(control.getKey())) {
            // This branch only warns when no template type is set; it starts no download.
            Object field = this.getModel().getValue("templatetype");
            if (field == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请输先选择需要下载的模板类型", "MultiImportDeclareReportPlugin_2", "taxc-bdtaxr"));
            }
        } else if ("btndel".equals(control.getKey())) {
            // Deletes the current upload grid row and every cached file entry with the same url,
            // keeping grid and cache in step; an empty list hides the file area.
            IDataModel model = this.getModel();
            int i = model.getEntryCurrentRowIndex("upload_urls");
            String cacheUrls = this.getPageCache().get(FILELIST);
            List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
            String url = (String) model.getValue("url", i);
            filelist.removeIf(f -> f.get("url").equals(url));
            this.getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
            model.deleteEntryRow("upload_urls", i);
            if (filelist.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"urlsflex"});
            }
        } else if (BTN_OK.equals(control.getKey())) {

            // Main import: validates the selection and the file list, loads the template once,
            // then imports each uploaded file and finally reports the results.
            EntryGrid entry = this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
            int[] rows = entry.getSelectRows();
            if (rows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导入的模板类型。", "MultiImportDeclareReportPlugin_0", "taxc-bdtaxr"));
                return;
            }
            String file_list = this.getPageCache().get(FILELIST);
            if (StringUtils.isEmpty(file_list)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择上传文件", "MultiImportDeclareReportPlugin_3", "taxc-bdtaxr"));
                return;
            }
            List<Map<String, Object>> filelist = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(file_list);
            // Accepts one to three files; an empty list or four or more files stops with the same
            // message.
            if (filelist.size() > 3 || filelist.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择不多于3个文件上传", "MultiImportDeclareReportPlugin_4", "taxc-bdtaxr"));
                return;
            }
            // Accumulators are reset so the confirmation messages describe only this batch.
            RECACHELIST.clear();
            BILLCACHELIST.clear();
            MARKWORDS = "";
            BILLMARKWORDS = "";
            StringBuilder message = new StringBuilder();
            FileService service = FileServiceFactory.getAttachmentFileService();
            //查询选定的模板行
            templateId = (Long) this.getModel().getValue("id", rows[0]);
            typeId = (String) this.getModel().getValue("typeid", rows[0]);
            //查询模板单元格
            DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
            //根据模板ID获取模板配置的字典类型
            templateEntityMap = (Map<String, EntityField>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_TEMPLATE_FEILD, new Object[]{templateObj});
            //分拣各工作簿的模板信息
            sheetsMaps = templateEntityMap.entrySet().stream().collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));
            if (templateEntityMap.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("此模板为空，请检查模板合法性", "MultiImportDeclareReportPlugin_5", "taxc-bdtaxr"));
            }
            // Each file is imported on its own; a runtime failure inside the try only adds a line
            // to message so later files still run, but a blank url or an unreadable workbook
            // throws before the try and stops the batch.
            for (int i = 0; i < filelist.size(); i++) {
                Map<String, Object> fileMap = filelist.get(i);
                String file_url = (String) fileMap.get("url");
                String fileName = (String) fileMap.get("name");
                if (StringUtils.isBlank(file_url)) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "MultiImportDeclareReportPlugin_6", "taxc-bdtaxr"));
                }
                // The stream is closed in the finally block whatever happens during parsing.
                InputStream inputStream = service.getInputStream(file_url);
                Workbook hssfWorkbook = getWorkbook(inputStream);
                //加载excel数据的value,key是位置标识
                excelDataMap = readDataToMap(hssfWorkbook, false);
                //查询模板类型对应的处理服务类
                declareReportImportService = DeclareReportImportFactory.createHandler(typeId);
                // Without a registered handler an anonymous subclass with no overrides is used, so
                // the default behaviour applies to every hook.
                declareReportImportService = declareReportImportService != null ? declareReportImportService : new DeclareReportImportService() { };
                try {
                    // Lets the handler reject a workbook that does not belong to the selected
                    // template before any field is parsed.
                    ValidDataResultVo validExcelType = declareReportImportService.validExcelType(excelDataMap, templateObj);
                    if (!validExcelType.getSuccess()) {
                        throw new KDBizException(validExcelType.getMessage());
                    }
                    readDataToMap(hssfWorkbook, true);
                    //根据类型ID获取模板配置的数据处理类
                    handleInputStream(declareReportImportService, excelDataMap, templateEntityMap, sheetsMaps, templateObj, typeId, offsets);
                } catch (RuntimeException e) {
                    logger.error(e);
                    // 信息汇总
                    message.append(String.format(ResManager.loadKDString("【%1$s】导入失败。错误信息：%2$s", "MultiImportDeclareReportPlugin_7", "taxc-bdtaxr"), fileName, e.getMessage())).append("\r\n");
                } finally {
                    if (inputStream != null) {
                        FileUtils.safeClose(inputStream);
                    }
                }
            }

            // Runs once after all files, so one notification and at most one confirmation cover
            // the whole batch.
            afterImportHandle(message);
        } else if ("next".equals(control.getKey()) || "step2".equals(control.getKey())) {
            EntryGrid entry = this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
            int[] rows = entry.getSelectRows();
            if (rows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导入的模板类型。", "MultiImportDeclareReportPlugin_0", "taxc-bdtaxr"));
                return;
            }
            isClearTemplate(rows);
            Label templatename = (Label) getControl("templatename");
            templatename.setText(String.format(ResManager.loadKDString("已选模板：%s", "MultiImportDeclareReportPlugin_8", "taxc-bdtaxr"), this.getModel().getValue("textfield", rows[0])));

            this.getView().setVisible(true, new String[]{"twostepflex", "back", "btnok"});
            this.getView().setVisible(false, new String[]{"onestepflex", "btncancel", "next"});
            setStyle("step1", "step2", "label1", "label2");
        } else if ("back".equals(control.getKey()) || "step1".equals(control.getKey())) {
            this.getView().setVisible(false, new String[]{"twostepflex", "back", "btnok"});
            this.getView().setVisible(true, new String[]{"onestepflex", "btncancel", "next"});
            setStyle("step2", "step1", "label2", "label1");
        }
    }

    /**
     * Remembers the selected template id in the page cache; when it differs from the previous one,
     * uploaded files are removed from the attachment panel, the cache and the grid, so files
     * picked for one template are not imported against another.
     */
    private void isClearTemplate(int[] rows) {
        Long id = (Long) this.getModel().getValue("id", rows[0]);
        String oldId = this.getPageCache().get(TEMPLATEID);
        this.getPageCache().put(TEMPLATEID, String.valueOf(id));
        // The first visit has no stored id, so nothing is cleared then.
        if (oldId != null && Long.parseLong(oldId) != id) {
            String cacheUrls = this.getPageCache().get(FILELIST);
            List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
            AttachmentPanel attachmentpanelap = this.getControl("attachmentpanelap");
            for (Map<String, Object> data : filelist) {
                attachmentpanelap.remove(data);
            }
            this.getPageCache().remove(FILELIST);
            this.getModel().deleteEntryData("upload_urls");
        }
    }

    /**
     * Paints the first step and label grey (#CCCCCC, not following the theme) and the second pair
     * in the theme colour; callers pass the inactive step first, so initPage's order greys step 2
     * and highlights step 1.
     */
    private void setStyle(String step1, String step2, String lable1, String lable2) {
        // 步骤背景
        Map<String, Object> colorMap1 = new HashMap<>();
        Map<String, Object> colorMap2 = new HashMap<>();
        String stepColor1 = "#CCCCCC";
        String linestyle1 = "1px_solid_#CCCCCC";
        colorMap1.put("followTheme", Boolean.FALSE);
        colorMap1.put("fc", stepColor1);
        Map<String, Object> style1 = new HashMap<String, Object>();
        Map<String, Object> border1 = new HashMap<>();
        border1.put("t", linestyle1);
        border1.put("l", linestyle1);
        border1.put("r", linestyle1);
        border1.put("b", linestyle1);
        style1.put("b", border1);
        colorMap1.put("s", style1);
        // 背景颜色
        String stepColor2 = "themeColor";
        String linestyle2 = "1px_solid_themeColor";
        colorMap2.put("followTheme", Boolean.TRUE);
        colorMap2.put("fc", stepColor2);
        Map<String, Object> style2 = new HashMap<String, Object>();
        Map<String, Object> border2 = new HashMap<>();
        border2.put("t", linestyle2);
        border2.put("l", linestyle2);
        border2.put("r", linestyle2);
        border2.put("b", linestyle2);
        style2.put("b", border2);
        colorMap2.put("s", style2);
        this.getView().updateControlMetadata(step1, colorMap1);
        this.getView().updateControlMetadata(step2, colorMap2);
        // 文字颜色
        String statusColor1 = "#CCCCCC";
        String statusColor2 = "themeColor";
        Map<String, Object> labColorMap1 = new HashMap<>();
        Map<String, Object> labColorMap2 = new HashMap<>();
        labColorMap1.put("fc", statusColor1);
        labColorMap2.put("fc", statusColor2);
        this.getView().updateControlMetadata(lable1, labColorMap1);
        this.getView().updateControlMetadata(lable2, labColorMap2);
    }

    /**
     * excel数据缓存转换
     *
     * @param inputStream
     * @return
     */
    public Workbook getWorkbook(InputStream inputStream) {
        try {
            Workbook hssfWorkbook = WorkbookFactory.create(inputStream);
            return hssfWorkbook;
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("请上传Excel格式文件", "MultiImportDeclareReportPlugin_9", "taxc-bdtaxr"));
        }
    }

    /**
     * 导入后续处理
     *
     * @param message 导入错误信息
     */
    private void afterImportHandle(StringBuilder message) {
        // Skips empty text and the literal string "null" so no blank notification appears.
        if (message.length() > 0 && !"null".equals(message.toString()) && !"".equals(message.toString())) {
            this.getView().showErrorNotification(message.toString());
        }
        // The overwrite path needs at least one cached existing report together with either
        // confirmation words or interrupt words.
        if (RECACHELIST.size() > 0 && (MARKWORDS.length() > 0 || INTERRUPT_WORDS.length() > 0)) {
            if (INTERRUPT_WORDS.length() > 0) {
                this.getView().showErrorNotification(INTERRUPT_WORDS);
            } else {
                // Pending drafts are cached but not confirmed yet; confirmCallBack shows their
                // dialog after the overwrite dialog closes, and the words are removed otherwise so
                // stale text from an earlier batch cannot trigger it.
                if (BILLCACHELIST.size() > 0 && BILLMARKWORDS.length() > 0) {
                    this.getPageCache().put(BILLCACHE, JSONArray.toJSONString(BILLCACHELIST));
                    this.getPageCache().put("billmarkwords", BILLMARKWORDS);
                } else {
                    this.getPageCache().remove("billmarkwords");
                }
                String reCache = JSONArray.toJSONString(RECACHELIST);
                this.getPageCache().put(RECACHE, reCache);
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("sbboverridereport", this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("系统中已存在\r\n%s请确认是否覆盖？", "MultiImportDeclareReportPlugin_10", "taxc-bdtaxr"), MARKWORDS), MessageBoxOptions.OKCancel, callBack);
            }
        } else if (BILLCACHELIST.size() > 0 && BILLMARKWORDS.length() > 0) {
            String billCache = JSONArray.toJSONString(BILLCACHELIST);
            this.getPageCache().put(BILLCACHE, billCache);
            showDraftConfirm(BILLMARKWORDS);
        }
    }

    /**
     * Asks whether to continue when drafts exist for the periods, relabelling the Cancel and Yes
     * buttons; the answer comes back to confirmCallBack under the id draftoverride.
     */
    private void showDraftConfirm(String billMarkWords) {
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("放弃引入", "MultiImportDeclareReportPlugin_11", "taxc-bdtaxr"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续引入", "MultiImportDeclareReportPlugin_12", "taxc-bdtaxr"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("draftoverride", this);
        this.getView().showConfirm(String.format(ResManager.loadKDString("%s属期底稿中存在编辑的底稿数据，继续操作将删除底稿数据，可选择以下操作", "MultiImportDeclareReportPlugin_13", "taxc-bdtaxr"), billMarkWords), "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * excel数据转换Map工具方法
     * true 读取所有数据
     * false 读取非空数据
     *
     * @param hssfWorkbook
     * @param includeBlank
     * @return
     */
    private Map<String, String> readDataToMap(Workbook hssfWorkbook, Boolean includeBlank) {
        Iterator<Sheet> it = hssfWorkbook.sheetIterator();
        Map<String, String> excelDataMap = new LinkedHashMap<>();
        while (it.hasNext()) {
            Sheet sheet = it.next();
            String sheetName = sheet.getSheetName();
            for (Row row : sheet) {
                int rowNum = row.getRowNum();
                for (Cell cell : row) {
                    int columnIndex = cell.getColumnIndex();
                    String key = sheetName + "#" + rowNum + "#" + columnIndex;
                    String text = "";
                    DecimalFormat decimalFormat = null;
                    try {
                        text = ExcelUtils.getStringValueFromCell(cell, decimalFormat);
                    } catch (Exception e) {
                        // An unreadable cell is reported with one-based row and column, its text
                        // stays empty, and reading continues with the next cell.
                        logger.error("第{}行第{}列单元格数据的格式不正确。", cell.getRowIndex() + 1, cell.getColumnIndex() + 1);
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行第%2$s列单元格数据的格式不正确。", "MultiImportDeclareReportPlugin_14", "taxc-bdtaxr"), cell.getRowIndex() + 1, cell.getColumnIndex() + 1));
                    }
                    // With includeBlank every present cell is kept, even empty ones; otherwise
                    // empty and null texts are dropped.
                    if (includeBlank) {
                        excelDataMap.put(key, text);
                    } else {
                        if (text != null && !"".equals(text)) {
                            excelDataMap.put(key, text);
                        }
                    }
                }
            }
        }
        return excelDataMap;
    }

    /**
     * 解析动态行元素
     *
     * @param dynEntry 模板map
     * @param dynRow   动态行
     * @param entry    模板实体
     */
    private void paraseDynMap(List<Entry<String, EntityField>> dynEntry, DynRowVo dynRow, Entry<String, EntityField> entry) {
        // A block with no rows adds nothing, so the cell contributes no data.
        if (dynRow.getRowSize() < 1) {
            return;
        }
        Map<String, EntityField> dynMap = new HashMap<>(dynRow.getRowSize());
        int rowNo = Integer.parseInt(entry.getKey().split("#")[1]);
        for (int i = 0; i < dynRow.getRowSize(); i++) {
            String newKey = DynamicRowService.getNewKey(entry.getKey(), rowNo + i);
            // The field is cloned so the template's own EntityField keeps its original id.
            EntityField newField = (EntityField) entry.getValue().clone();
            newField.setFieldId(DynamicRowService.getNewKey(newField.getFieldId(), i + 1));
            // 赋值动态行号
            newField.setEwblxh(String.valueOf(i + 1));
            dynMap.put(newKey, newField);
        }
        for (Entry<String, EntityField> e : dynMap.entrySet()) {
            dynEntry.add(e);
        }
    }

    /**
     * Finds the dynamic row model whose key matches on the part before the first '#', for example
     * "1#Y6" matches a model keyed "1"; returns null for an empty list, a blank key or no match.
     */
    private DynamicRowModel getDynamicRowListByDynRowNo(List<DynamicRowModel> dynamicRows, String dynamicRowKey) {
        if (CollectionUtils.isEmpty(dynamicRows) || StringUtil.isBlank(dynamicRowKey)) {
            return null;
        }
        if (dynamicRowKey.contains("#")) {
            dynamicRowKey = dynamicRowKey.split("#")[0];
        }
        for (DynamicRowModel d : dynamicRows) {
            String matchKey = d.getDynRowNo();
            if (StringUtils.isNotBlank(matchKey) && matchKey.contains("#")) {
                matchKey = matchKey.split("#")[0];
            }
            if (dynamicRowKey.equals(matchKey)) {
                return d;
            }
        }
        return null;
    }

    /**
     * 动态模板偏移
     *
     * @param dynEntry 模板实体
     * @param rowNo    动态行号
     * @param newRowNo 模板行号
     * @param entry    模板字段
     */
    private void changeMap(List<Entry<String, EntityField>> dynEntry, int rowNo, int newRowNo, Entry<String, EntityField> entry) {
        if (newRowNo == rowNo) {
            dynEntry.add(entry);
            return;
        }
        Map<String, EntityField> dynMap = new HashMap<>(1);
        String newKey = entry.getKey().replace("#" + rowNo + "#", "#" + newRowNo + "#");
        String newFieldId = entry.getValue().getFieldId().replace("#" + rowNo + "#", "#" + newRowNo + "#");
        // The new field id is set on the same EntityField object that templateEntityMap holds, not
        // on a copy.
        entry.getValue().setFieldId(newFieldId);
        dynMap.put(newKey, entry.getValue());
        for (Entry<String, EntityField> e : dynMap.entrySet()) {
            dynEntry.add(e);
        }
    }

    /**
     * 根据单元格标识获取所在行号
     *
     * @param key
     * @return
     */
    private int getRowNoByKey(String key) {
        return Integer.parseInt(key.split("#")[1]);
    }

    /**
     * @param handler           模板对应的解析服务类
     * @param excelDataMap      excel单元格数据缓存
     * @param templateEntityMap 模板字段缓存
     * @param sheetsMaps        按照工作表分类的模板字段 {工作表名:模板字段实体类}
     * @param templateObj       模板缓存
     * @param typeId            模板类型ID
     * @param offsets           跳行情况
     */
    private void handleInputStream(DeclareReportImportService handler, Map<String, String> excelDataMap, Map<String, EntityField> templateEntityMap, Map<String, List<Entry<String, EntityField>>> sheetsMaps, DynamicObject templateObj, String typeId, Map<String, Integer> offsets) {
        templateId = (Long) templateObj.getLong("id");
        //申报表业务处理
        DeclareReportService declareReportService = DeclareReportFactory.createHandler(typeId);
        if (declareReportService == null) {
            // Without a report service there is no module id or main table, so the import stops
            // here.
            throw new KDBizException(ResManager.loadKDString("引入时找不到获取体系等信息接口。", "MultiImportDeclareReportPlugin_15", "taxc-bdtaxr"));
        }
        moduleId = declareReportService.getModleId();
        //业务数据字段的点对点公式(解析excel字段的配置)
        Map<String, FormulaVo> formulaVoMap = (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{templateId, null});
        Map<String, MultiEntityField> typeMap = (Map<String, MultiEntityField>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_ALL_FIELDS_TYPE_SHOW, new Object[]{moduleId});
        // Copies name, type, format, scale and maximum length from the module's field definitions
        // onto each template field, matched on the last '#' segment, for example "operatorno" in
        // "tcvat_nsrxx#1#operatorno"; setValue and checkFieldTypeVolid depend on these values.
        for (EntityField entity : templateEntityMap.values()) {
            String key = entity.getFieldId();
            String[] keys = key.split("#");
            if (StringUtil.isEmpty(key)) {
                continue;
            }
            MultiEntityField e = typeMap.get(keys[keys.length - 1]);
            if (e != null) {
                entity.setFieldName(e.getFieldName());
                entity.setFieldType(e.getFieldType());
                entity.setFormatStr(e.getFormat());
                entity.setScale(e.getScale());
                entity.setMaxLength(e.getMaxLength());
            }
        }
        DynamicRowService.getDynRowNoList(templateId);
        // Collects every converted value keyed by field id; this map is what is finally saved.
        Map<String, String> resultMap = new HashMap<>(templateEntityMap.size());
        ImportDataVo importDataVo = new ImportDataVo();
        /**
         * 动态行模型集合{String dynRowNo 主键,String rowList 数据}
         * 多行数据
         */
        List<DynamicRowModel> dynamicRows = new ArrayList<>();
        //按工作表来解析
        /**
         * Map key：sheet名称
         * Map value ：
         *      List Key:单元格位置标识
         *      List Value：单元格对应的模板字段实体
         */
        for (Map.Entry<String, List<Map.Entry<String, EntityField>>> sheet : sheetsMaps.entrySet()) {
            String sheetName = sheet.getKey();
            // The sheet carrying the template id holds no data fields and is skipped.
            if ("TEMPLATE_ID".equals(sheetName)) {
                continue;
            }
            List<Map.Entry<String, EntityField>> sheetValue = sheet.getValue();
            //根据行号排序
            sheetValue = sheetValue.stream().sorted(Comparator.comparing(s -> Integer.parseInt(s.getKey().split("#")[1]))).collect(Collectors.toList());
            // The handler reads from the Excel data how many rows each dynamic block really has on
            // this sheet.
            List<DynRowVo> dynRowList = handler.getDynRowList(sheetName, excelDataMap);
            //从上到下排序
            dynRowList = dynRowList.stream().sorted(Comparator.comparing(DynRowVo::getIndex)).collect(Collectors.toList());
            for (DynRowVo dynRowVo : dynRowList) {
                // Offset is the number of extra rows a block adds over its single template row: a
                // block of 4 rows shifts later rows by 3, and an empty block gives -1, pulling
                // later rows up by one.
                dynRowVo.setOffset(dynRowVo.getRowSize() - 1);
                //获取当前动态行key所在行号,只要第一行就行了，如：1#Y6
                Map.Entry<String, EntityField> map = sheetValue.stream().filter(e -> dynRowVo.getDynRowKey().equals(e.getValue().getFieldId().split("#")[0])).findFirst().orElse(null);
                dynRowVo.setDynRowNo(Integer.parseInt(map.getKey().split("#")[1]));
                DynamicRowModel model = new DynamicRowModel();
                // Placeholder model starting at row 1 and keyed by the block key; its row list is
                // filled while the block's cells are parsed.
                model.setStartRow(1L);
                model.setDynRowNo(dynRowVo.getDynRowKey());
                //先保持初始化数据，后续解析动态行时，再赋值
                dynamicRows.add(model);
            }
            Iterator<Map.Entry<String, EntityField>> tempIterator = sheetValue.iterator();
            String cellKey = "";
            while (tempIterator.hasNext()) {
                Entry<String, EntityField> entry = tempIterator.next();
                //excel 的单元格的位置标识，如：0#1#1
                cellKey = entry.getKey();
                //工作簿内单元格代表的模板字段
                EntityField value = entry.getValue();
                // The field id prefix before the first '#' identifies which dynamic block, if any,
                // the cell belongs to.
                String matchKey = value.getFieldId().split("#")[0];
                //获取当前单元格所在的动态行
                DynRowVo dynRow = dynRowList.stream().filter(e -> e.getDynRowKey().equals(matchKey)).findFirst().orElse(null);
                //当前行号
                int rowNo = Integer.parseInt(cellKey.split("#")[1]);
                int newRowNo = rowNo;
                int dynRowCount = -1;
                // Shifts the cell by the offset of every block whose template row lies above it;
                // with blocks at rows 5 (offset 3) and 9 (offset 1), a cell at template row 12 is
                // read from Excel row 16. A block's own cells are not shifted by that block, since
                // its row is not below itself.
                for (DynRowVo dyn : dynRowList) {
                    if (dyn.getDynRowKey().equals(matchKey)) {
                        dynRowCount = dyn.getRowSize();
                    }
                    if (dyn.getDynRowNo() < rowNo) {
                        newRowNo += dyn.getOffset();
                    }
                }
                // A count of 0 means the cell's block has no rows in this workbook, so the cell is
                // skipped; -1 marks a cell outside any block.
                if (dynRowCount == 0) {
                    //为空行
                    continue;
                }
                //计算excel这一格完整的位置标识，因为里面含义动态行的次数
                List<Entry<String, EntityField>> cellEntry = new ArrayList<>();
                // cellEntry ends up holding a single entry, the cell at its real Excel row.
                changeMap(cellEntry, rowNo, newRowNo, entry);
                if (dynRow != null) {
                    List<Entry<String, EntityField>> dynEntry = new ArrayList<>();
                    //判断动态行之前有没有解析过
                    DynamicRowModel model = getDynamicRowListByDynRowNo(dynamicRows, dynRow.getDynRowKey());
                    List<Map<String, String>> rowList = model == null ? null : model.getRowList();
                    paraseDynMap(dynEntry, dynRow, cellEntry.get(0));
                    for (Map.Entry<String, EntityField> e : dynEntry) {
                        String fieldId = e.getValue().getFieldId();
                        //e.getKey() 为Excel单元格完整的位置标识
                        String inputValue = StringUtil.trim(excelDataMap.get(e.getKey()));
                        setResultMap(formulaVoMap, resultMap, importDataVo, e.getValue(), inputValue, fieldId, e.getKey());
                        if (rowList == null) {
                            rowList = new ArrayList<>();
                        }
                        // The one-based row number places the value: a number beyond the current
                        // list size appends a new row map, otherwise the column is added to that
                        // row's map; the first column creates rows 1 to n and later columns fill
                        // them.
                        int index = Integer.parseInt(e.getValue().getEwblxh());
                        //针对动态行 已插到第几行 进行判断，如果是新的，就新增一行
                        if (index > rowList.size()) {
                            Map<String, String> rowMap = new HashMap<>(16);
                            rowMap.put(fieldId, inputValue);
                            rowList.add(rowMap);
                        } else {
                            rowList.get(index - 1).put(fieldId, inputValue);
                        }
                    }
                    if (model == null) {
                        model = new DynamicRowModel();
                    }
                    // The model is the object held in dynamicRows, so its rows travel with
                    // dynamicRows to the save or the cache.
                    model.setRowList(rowList);
                } else {
                    //针对非动态行的单元格
                    cellEntry.forEach(e -> setResultMap(formulaVoMap, resultMap, importDataVo, e.getValue(), StringUtil.trim(excelDataMap.get(e.getKey())), e.getValue().getFieldId(), e.getKey()));
                }
            }
        }
        //按照纳税人识别号 查询纳税人基础信息
        TaxResult<DynamicObject> result = null;
        String nsrsbh = importDataVo.getNsrsbh();
        //按照纳税人识别号查不出来的话把组织编码填进去
        String orgNumber = importDataVo.getOrgNumber();
        // 所属税制
        String taxSystem = importDataVo.getTaxsystem();
        logger.info("Import Params: Nsrsbh --- {}, OrgNumber --- {}, TaxSystem --- {}", nsrsbh, orgNumber, taxSystem);
        // The taxpayer number wins over the organisation number; a non-blank tax system must be
        // numeric or Long.parseLong throws.
        if (StringUtil.isNotBlank(nsrsbh)) {
            result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(nsrsbh, StringUtil.isBlank(taxSystem) ? null : Long.parseLong(taxSystem));
        } else {
            result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(orgNumber, StringUtil.isBlank(taxSystem) ? null : Long.parseLong(taxSystem));
        }
        if (result != null) {
            // A failed lookup or an empty result stops the import, with a message naming whichever
            // identifier was used.
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            } else if (EmptyCheckUtils.isEmpty(result.getData())) {
                String errorMsg = StringUtil.isNotBlank(importDataVo.getNsrsbh()) ? ResManager.loadKDString("组织信息异常，没有查到相关组织，请检查纳税人识别号的正确性。", "MultiImportDeclareReportPlugin_22", "taxc-bdtaxr") : ResManager.loadKDString("组织信息异常，没有查到相关组织，请检查组织编码的正确性。", "MultiImportDeclareReportPlugin_23", "taxc-bdtaxr");
                throw new KDBizException(errorMsg);
            } else {
                // Organisation id, number, name and registration time found here feed the header
                // fields and the period checks below.
                DynamicObject dobj = (DynamicObject) result.getData();
                String orgid = dobj.getString("taxorg.id");
                importDataVo.setOrgId(orgid);
                importDataVo.setOrgNumber(dobj.getString("taxorg.org.number"));
                String orgName = dobj.getString("taxorg.org.name");
                importDataVo.setOrgName(orgName);
                Date registerTime = dobj.getDate("registertime");
                importDataVo.setRegisterTime(registerTime);
            }
        }
        //各表独立处理
        handler.initImportData(importDataVo, resultMap);
        Long sbbid = null;
        String mainTable = "";
        if (declareReportService != null) {
            DeclareTable declareTable = MultiTableEnum.getDeclareTable(moduleId);
            mainTable = declareTable.getMainTable();
        }
        // Header fields are keyed mainTable#name, so they land in the main table together with the
        // values parsed from the sheet.
        resultMap.put(mainTable + "#templatetype", typeId);
        resultMap.put(mainTable + "#templateid", String.valueOf(templateId));
        resultMap.put(mainTable + "#org", importDataVo.getOrgId());
        resultMap.put(mainTable + "#orgnumber", importDataVo.getOrgNumber());
        //单据来源：2 导入数据
        resultMap.put(mainTable + "#datatype", "2");
        // New imports start unpaid and in editing status.
        resultMap.put(mainTable + "#paystatus", "unpaid");
        resultMap.put(mainTable + "#declarestatus", "editing");
        resultMap.putAll(YbnsrServiceHelper.getAdditionalInfo(mainTable, true));
        //初始化单据状态为暂存
        resultMap.put(mainTable + "#billstatus", "C");

        //解析出来的数据
        Map<String, String> mainDataMap = new HashMap<>();
        Map<String, String> requestParams = new HashMap<>();
        // Takes only main table values; requestParams is keyed by the last '#' segment, so
        // "main#skssqq" becomes "skssqq", and it feeds the report lookup, unique key and bill
        // number below.
        for (Entry<String, String> entry : resultMap.entrySet()) {
            //只取主表数据
            if (entry.getKey().startsWith(mainTable + "#")) {
                mainDataMap.put(entry.getKey(), entry.getValue());
                String[] keys = entry.getKey().split("#");
                requestParams.put(keys[keys.length - 1], entry.getValue());
            }
        }
        String orgid = importDataVo.getOrgId();
        requestParams.put("orgid", orgid);
        // The period start and end come from the parsed main table values, and they are parsed by
        // DateUtils.stringToDate.
        String skssqq = mainDataMap.get(mainTable + "#skssqq");
        String skssqz = mainDataMap.get(mainTable + "#skssqz");
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);

        // 调用各个模板特有的校验时期方法
        boolean customValidateDates = declareReportImportService.validateDates(orgid, typeId, templateId, startDate, endDate, importDataVo.getRegisterTime(), resultMap);
        if (!customValidateDates) {
            //判断当前用户录入的数据属期是否在模板自身的限制的属期范围内
            if ("Overseas_VAT".equals(typeId) || "Overseas_CIT".equals(typeId) || "USA_CIT".equals(typeId)) {
                validateDatesForOverseas(orgid, typeId, templateId, startDate, endDate, importDataVo.getRegisterTime(), resultMap);
            } else {
                validateDates(orgid, typeId, templateId, startDate, endDate, importDataVo.getRegisterTime());
            }
        }
        // 基于模板类型去加载所有Excel的数据
        if (typeId.equals("USA_CIT")) {
            mainDataMap.putAll(excelDataMap);
        }

        // A failed data check stops this file with the handler's message.
        ValidDataResultVo validDataResultVo = declareReportImportService.validExcelData(mainDataMap, templateObj);
        if (!validDataResultVo.getSuccess()) {
            throw new KDBizException(validDataResultVo.getMessage());
        }
        //查询申报表主表，已有有没有该属期内该组织的申报表，如果有就需要提示用户是否覆盖
        sbbid = declareReportService.getSbbId(requestParams);
        String uniKey = declareReportService.getUniKey(requestParams);
        boolean existReport = true;
        // For a new report a fresh id and a default bill number are created up front, so the save
        // needs no further lookup.
        if (sbbid == null) {
            existReport = false;
            sbbid = TaxDeclarePluginService.generateSBBId(null);
            //给默认的单据编号
            String billNumber = declareReportService.getBillNumber(startDate, endDate, orgid, requestParams);
            resultMap.put(mainTable + "#billno", billNumber);

        }
        //没有已存在的申报表时给默认版本zcsb
        if (MultiTableEnum.TSCOO1.getDeclareMainTable().equals(mainTable)) {
            if (existReport) {
                DynamicObject sbb = QueryServiceHelper.queryOne(mainTable, "versiontype", new QFilter[]{new QFilter("id", "=", sbbid)});
                String oldVersionType = sbb != null ? sbb.getString("versiontype") : "zcsb";
                resultMap.put(mainTable + "#versiontype", oldVersionType);
            } else {
                resultMap.put(mainTable + "#versiontype", "zcsb");
            }
        }
        //版本
        String taxLimit = null;
        // The keys of this map are the sheet names of the workbook; they are passed on as the
        // imported sheets, for example "A,B" for two sheets.
        Map<String, Integer> excelLastLineMap = TemplateImportServiceHelper.getLastLine(excelDataMap);
        String startdateStr = DateUtils.format(startDate);
        String enddateStr = DateUtils.format(endDate);
        //如果有报表数据需要先提示覆盖然后删除在保存，否则直接保存数据
        if (existReport) {
            Map<String, String> cacheMap = new HashMap<>();
            cacheMap.put("orgid", orgid);
            cacheMap.put("startdate", startdateStr);
            cacheMap.put("enddate", enddateStr);
            cacheMap.put("typeid", typeId);
            cacheMap.put("taxlimit", taxLimit);
            cacheMap.put("moduleId", String.valueOf(moduleId));
            cacheMap.put("templateId", String.valueOf(templateId));
            // Tax authority and business number are read from fixed keys and are used by
            // deleteReport when the old report is replaced.
            cacheMap.put("taxauthority", resultMap.get("tcvat_nsrxx#1#taxauthority"));
            cacheMap.put("businessno", resultMap.get("tcvat_nsrxx#1#businessno"));
            cacheMap.put("reportId", sbbid.toString());
            cacheMap.put("resultMap", SerializationUtils.toJsonString(resultMap));
            cacheMap.put("dynamicRows", SerializationUtils.toJsonString(dynamicRows));
            cacheMap.put("extendsParams", SerializationUtils.toJsonString(requestParams));
            cacheMap.put("sheetNames", String.join(",", excelLastLineMap.keySet()));
            RECACHELIST.add(cacheMap);
            //查询用户设置的日期格式
            String dataFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
            String sDate = DateUtils.format(startDate, dataFormat);
            String eDate = DateUtils.format(endDate, dataFormat);
            // For etrscsum an interrupt message is added, and the else below still appends to
            // MARKWORDS; afterImportHandle checks INTERRUPT_WORDS first, so nothing is
            // overwritten.
            if ("etrscsum".equals(typeId)) {
                //相应类型申报表存在，不允许覆盖
                INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】的申报表已经存在，不允许覆盖。", "MultiImportDeclareReportPlugin_17", "taxc-bdtaxr"), importDataVo.getOrgName(), sDate, eDate);
            }
            if ("drawback".equals(typeId)) {
                // The batch number from the parsed data is part of the message, since drawback
                // reports are also told apart by batch.
                String batchNo = resultMap.get("tcetr_declare_main" + "#" + "1" + "#" + "batchno");
                INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】【%4$s】的申报表已经存在，不允许覆盖。", "MultiImportDeclareReportPlugin_18", "taxc-bdtaxr"), importDataVo.getOrgName(), sDate, eDate, batchNo);
            } else if ("qtsf_tysbb".equals(typeId) || "qtsf_fsstysbb".equals(typeId)) {
                //相应类型申报表存在，不允许覆盖
                INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】的申报表已经存在，不允许覆盖。", "MultiImportDeclareReportPlugin_17", "taxc-bdtaxr"), importDataVo.getOrgName(), sDate, eDate);
            } else {
                // The format puts the earlier text first, so each existing report appends one more
                // entry.
                MARKWORDS = String.format(ResManager.loadKDString("%1$s【%2$s】【%3$s】【%4$s】的申报表，", "MultiImportDeclareReportPlugin_19", "taxc-bdtaxr"), MARKWORDS, importDataVo.getOrgName(), sDate, eDate);
            }

        } else {
            String customEvent = "add";
            // Only template types mapped in TemplateEnum have drafts; for them an existing draft
            // for the same organisation and period defers the save to the draft confirmation.
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeId);
            if (templateEnum != null) {
                DynamicObject object = StatusUtils.queryOne(templateEnum.getDraftType(), orgid,
                        startdateStr, enddateStr, "nssb");
                if (object != null) {
                    Map<String, String> cacheMap = new HashMap<>();
                    cacheMap.put("orgid", orgid);
                    cacheMap.put("startdate", startdateStr);
                    cacheMap.put("enddate", enddateStr);
                    cacheMap.put("typeid", typeId);
                    cacheMap.put("taxlimit", taxLimit);
                    cacheMap.put("moduleId", String.valueOf(moduleId));
                    cacheMap.put("templateId", String.valueOf(templateId));
                    cacheMap.put("reportId", sbbid.toString());
                    cacheMap.put("resultMap", SerializationUtils.toJsonString(resultMap));
                    cacheMap.put("dynamicRows", SerializationUtils.toJsonString(dynamicRows));
                    cacheMap.put("extendsParams", SerializationUtils.toJsonString(requestParams));
                    cacheMap.put("sheetNames", String.join(",", excelLastLineMap.keySet()));
                    BILLCACHELIST.add(cacheMap);
                    TaxResult<DynamicObject> dynamicObjectTaxResult
                            = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(orgid));
                    // The draft message lists the taxpayer name with the raw period strings.
                    BILLMARKWORDS = BILLMARKWORDS + "【" + dynamicObjectTaxResult.getData().getString("taxpayer") + "】【" + startdateStr + "】【"
                            + enddateStr + "】" + "\r\n";
                } else {
                    // With no existing report and no draft, the report is saved immediately as an
                    // add event.
                    saveDataAndRefresh(moduleId, templateId, typeId, new ArrayList<>(excelLastLineMap.keySet()), resultMap, sbbid.toString(), orgid, startdateStr, enddateStr, templateEntityMap, customEvent, uniKey, requestParams, dynamicRows);
                }
            } else {
                saveDataAndRefresh(moduleId, templateId, typeId, new ArrayList<>(excelLastLineMap.keySet()), resultMap, sbbid.toString(), orgid, startdateStr, enddateStr, templateEntityMap, customEvent, uniKey, requestParams, dynamicRows);
            }
        }
    }

    /**
     * Applies to the two qtsf types and to qysdsjb templates numbered CITQR2021 or CITQR2023;
     * since && binds tighter than ||, the number check limits only qysdsjb. A non-empty operator
     * number that fails the 18-character pattern stops the import.
     */
    private void validOperatorno(String typeId, DynamicObject template, Map<String, String> resultMap) {
        String number = template.getString("number");
        if (typeId.equals("qtsf_tysbb") || typeId.equals("qtsf_fsstysbb")
                || typeId.equals("qysdsjb") && ("CITQR2021".equals(number) || "CITQR2023".equals(number))) {
            String operatorno = resultMap.get("tcvat_nsrxx#1#operatorno");
            if (StringUtil.isNotEmpty(operatorno) && !isIDCard18(operatorno)) {
                throw new KDBizException(ResManager.loadKDString("经办人身份证不合法。", "MultiImportDeclareReportPlugin_20", "taxc-bdtaxr"));
            }
        }
    }


    /**
     * 设置去resultMap的数据
     *
     * @param formulaVoMap   点对点单元格公式
     * @param resultMap
     * @param importDataVo
     * @param value          字段实体EntityField
     * @param inputValue     单元格值
     * @param rKey           字段fieldId
     * @param excelDataKey   单元格位置
     */
    private void setResultMap(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap, ImportDataVo importDataVo, EntityField value, String inputValue, String rKey, String excelDataKey) {
        if (StringUtils.isBlank(inputValue) && "Decimal".equals(value.getFieldType())) {
            resultMap.put(rKey, "0");
            return;
        }
        // The field name is the second '#' segment of the field id.
        String fieldId = rKey.split("#")[1];

        TaxResult<DynamicObject> result = null;
        if (NSRSBH_FIELD_ID.equals(fieldId)) {
            //纳税人识别号
            importDataVo.setNsrsbh(inputValue);
        } else if ("orgnumber".equals(fieldId)) {
            importDataVo.setOrgNumber(inputValue);
        } else if ("month".equals(fieldId)) {
            String regex = "^\\d{6}$";
            // The month must be exactly six digits in yyyyMM form; the first and last day of that
            // month become the period start and end.
            if (!inputValue.matches(regex)) {
                throw new KDBizException(ResManager.loadKDString("申报年月填写错误。", "MultiImportDeclareReportPlugin_21", "taxc-bdtaxr"));
            }
            //获取所属期起止
            Date startDate = DateUtils.stringToDate(inputValue, "yyyyMM");
            Date endDate = DateUtils.getLastDateOfMonth(startDate);
            importDataVo.setStartDate(startDate);
            importDataVo.setEndDate(endDate);
            resultMap.put("tcetr_declare_main#1#month", DateUtils.format(startDate));
            resultMap.put("tcetr_declare_main#1#skssqq", DateUtils.format(startDate));
            resultMap.put("tcetr_declare_main#1#skssqz", DateUtils.format(endDate));
        } else if ("taxsystem".equals(fieldId)) {
            // The tax system is read back from resultMap after setValue, so importDataVo gets the
            // converted value, such as a dictionary key, rather than the raw text.
            setValue(formulaVoMap, resultMap, value, inputValue, rKey, excelDataKey);
            //获取所属税制
            importDataVo.setTaxsystem(resultMap.get(rKey));
        } else {
            setValue(formulaVoMap, resultMap, value, inputValue, rKey, excelDataKey);
        }
    }

    /**
     * 查询组织
     *
     * @param orgNumber 组织编码
     * @return
     */
    private DynamicObject queryOrg(String orgNumber) {
        // Returns id and number of the organisation with this number, or null for a blank number.
        if (StringUtils.isBlank(orgNumber)) {
            return null;
        }
        QFilter idFilter = new QFilter("number", "=", orgNumber);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number", new QFilter[]{idFilter});
        return org;
    }

    /**
     * 当收到成功以及取消事件后执行
     *
     * @param e 确定对话框接收到的点击事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("sbboverridereport".equals(callBackId) || "draftoverride".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                IPageCache pageCache = this.getPageCache();
                String jsonCache = "";
                if ("sbboverridereport".equals(callBackId)) {
                    jsonCache = pageCache.get(RECACHE);
                }
                if ("draftoverride".equals(callBackId)) {
                    jsonCache = pageCache.get(BILLCACHE);
                }
                // Each cached map holds only strings; complex values were stored as JSON and are
                // parsed back below.
                List<Map> cacheList = JSON.parseArray(jsonCache, Map.class);
                for (Map cacheMap : cacheList) {
                    String orgid = (String) cacheMap.get("orgid");
                    String startdate = (String) cacheMap.get("startdate");
                    Date skssqq = DateUtils.stringToDate(startdate);
                    String enddate = (String) cacheMap.get("enddate");
                    Date skssqz = DateUtils.stringToDate(enddate);
                    String typeid = (String) cacheMap.get("typeid");
                    String taxlimit = (String) cacheMap.get("taxlimit");
                    String businessno = (String) cacheMap.get("businessno");
                    String taxauthority = (String) cacheMap.get("taxauthority");
                    Map<String, String> extendsParams = (Map<String, String>) SerializationUtils.fromJsonString((String) cacheMap.get("extendsParams"), Map.class);
                    List<String> sheetNames = Arrays.asList(String.valueOf(cacheMap.get("sheetNames")).split(","));
                    // The existing report for the organisation, type and period is deleted before
                    // the save, so the import replaces it rather than merging.
                    TemplateUtils.deleteReport(new ImportDataVo(orgid, typeid, skssqq, skssqz, taxlimit, taxauthority, businessno));
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeid);
                    // Draft status and draft data of the nssb purpose are removed too, so the
                    // imported report does not coexist with an edited draft.
                    if (templateEnum != null) {
                        StatusUtils.delete(templateEnum.getDraftType(), orgid,
                                startdate, enddate, "nssb");
                        StatusUtils.deleteDraftByTemplateType(templateEnum, orgid,
                                startdate, enddate, "nssb");
                    }
                    String templateId = (String) cacheMap.get("templateId");
                    String reportId = (String) cacheMap.get("reportId");
                    // The cached module id overwrites the field, since saveDataAndRefresh and
                    // later steps read it per entry.
                    moduleId = Long.parseLong(((String) cacheMap.get("moduleId")));
                    Map<String, String> resultMap = (Map<String, String>) SerializationUtils.fromJsonString((String) cacheMap.get("resultMap"), Map.class);
                    List<DynamicRowModel> dynamicRows = SerializationUtils.fromJsonStringToList((String) cacheMap.get("dynamicRows"), DynamicRowModel.class);
                    String customEvent = "edit";
                    saveDataAndRefresh(moduleId, Long.parseLong(templateId), typeid, sheetNames, resultMap, reportId, orgid, startdate, enddate, templateEntityMap, customEvent, null, extendsParams, dynamicRows);
                }
            }
            // After the report dialog closes, whatever the answer, pending draft words trigger the
            // draft dialog; they are removed first so that dialog appears only once.
            String pendingWords = this.getPageCache().get("billmarkwords");
            if ("sbboverridereport".equals(callBackId) && StringUtils.isNotEmpty(pendingWords)) {
                this.getPageCache().remove("billmarkwords");
                showDraftConfirm(pendingWords);
            }
        } else if ("justContinue".equals(callBackId)) {
            StringBuilder message = new StringBuilder();
            if (MessageBoxResult.Yes == e.getResult()) {
                String file_url = e.getCustomVaule();
                if (StringUtils.isBlank(file_url)) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "MultiImportDeclareReportPlugin_6", "taxc-bdtaxr"));
                }
                // The stream comes from the temporary file cache rather than the attachment
                // service used on OK.
                InputStream inputStream = getInputStream(file_url);

                try {
                    EntryGrid entry = this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
                    int[] rows = entry.getSelectRows();
                    Workbook hssfWorkbook = getWorkbook(inputStream);
                    //查询选定的模板行
                    templateId = (Long) this.getModel().getValue("id", rows[0]);
                    typeId = (String) this.getModel().getValue("typeid", rows[0]);
                    //查询模板单元格
                    DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
                    //查询模板设计信息
                    templateEntityMap = TemplateShowUtils.queryTemplateField(templateId, "tpo_template");
                    sheetsMaps = templateEntityMap.entrySet().stream().collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));
                    //加载excel数据的value,key是位置标识
                    excelDataMap = this.readDataToMap(hssfWorkbook, false);
                    declareReportImportService = DeclareReportImportFactory.createHandler(typeId);
                    declareReportImportService = declareReportImportService != null ? declareReportImportService : new DeclareReportImportService() { };
                    // Offsets are computed only in this path and stored in the field before the
                    // import runs.
                    offsets = declareReportImportService.getOffsetsWithTemplate(templateId, sheetsMaps, excelDataMap, templateObj);
                    //根据类型ID获取模板配置的数据处理类
                    handleInputStream(declareReportImportService, excelDataMap, templateEntityMap, sheetsMaps, templateObj, typeId, offsets);
                } catch (RuntimeException ex) {
                    logger.error(ex);
                    String error = ex.getMessage();
                    message.append(ResManager.loadKDString("导入失败。错误信息：", "MultiImportDeclareReportPlugin_24", "taxc-bdtaxr")).append(error).append("\r\n");
                } finally {
                    if (inputStream != null) {
                        FileUtils.safeClose(inputStream);
                    }
                }

                this.afterImportHandle(message);

                // 关闭当前导入界面
                this.getView().close();
            }
        }
    }

    /**
     * 导入数据后续操作
     *
     * @param moduleId
     * @param templateId
     * @param templatetype
     * @param sheetNames
     * @param resultMap
     * @param reportId
     * @param orgid
     * @param startDate
     * @param endDate
     * @param templateEntityMap
     * @param customEvent
     * @param uniKey
     * @param extendsParams
     * @param dynamicRows
     */
    private void saveDataAndRefresh(long moduleId, long templateId, String templatetype,
                                    List<String> sheetNames, Map<String, String> resultMap, String reportId, String orgid,
                                    String startDate, String endDate, Map<String, EntityField> templateEntityMap,
                                    String customEvent, String uniKey, Map<String, String> extendsParams,
                                    List<DynamicRowModel> dynamicRows) {
        DeclareRequestModel requestModel = declareService.getRequestModelMulti(orgid, templatetype, startDate, endDate, templateId);
        requestModel.setModelId(moduleId);
        requestModel.setId(Long.parseLong(reportId));
        //清理历史记录
        DeleteServiceHelper.delete("tctb_declare_his", new QFilter[]{new QFilter("sbbid", "=", reportId)});
        //获取字段对映的类型
        Map<String, EntityField> typeMap = (Map<String, EntityField>) DeclareServiceEnum
                .getMethod(DeclareServiceEnum.GET_FIELDS_TYPE_SHOW_BY_VERSION,
                        new Object[]{moduleId, templateId, dynamicRows, startDate, endDate});
        declareReportImportService = DeclareReportImportFactory.createHandler(templatetype);
        if (declareReportImportService != null) {
            // Recalculation runs only when the user ticked isrefresh and the handler supports it;
            // computed values then overwrite imported ones with the same key.
            boolean isRefresh = (boolean) this.getModel().getValue("isrefresh");
            if (isRefresh && declareReportImportService.isSupportRefreshData()) {
                DeclareResponseModel declareResponseModel = refreshData(templatetype, requestModel, resultMap, dynamicRows, typeMap, extendsParams);
                resultMap.putAll(declareResponseModel.getData());
            }
        }
        DeclareDataCheckVo vo = new DeclareDataCheckVo(resultMap, requestModel, dynamicRows, typeMap, null);
        //校验录入数据
        CheckResult checkResult = DeclareReportHelpService.checkBeforeSave(vo);
        if (!checkResult.isSuccess()) {
            throw new KDBizException(checkResult.getReason());
        }
        // 保存申报数据
        TaxDeclareSaveDataDto saveDataDto = new TaxDeclareSaveDataDto();
        saveDataDto.setModelId(moduleId);
        saveDataDto.setOrgId(Long.parseLong(orgid));
        saveDataDto.setSbbId(Long.parseLong(reportId));
        saveDataDto.setSkssqq(startDate);
        saveDataDto.setSkssqz(endDate);
        saveDataDto.setTemplateType(templatetype);
        saveDataDto.setCustomEvent(customEvent);
        // The same map serves as current, update and new data for the save.
        saveDataDto.setCurrMap(resultMap);
        saveDataDto.setUpdateMap(resultMap);
        saveDataDto.setRemarkMap(null);
        saveDataDto.setTypeMap(typeMap);
        saveDataDto.setNewMaps(resultMap);
        saveDataDto.setUniKey(uniKey);
        // Extra request parameters are merged into any the DTO already holds.
        if (!CollectionUtils.isEmpty(extendsParams)) {
            Map<String, Object> extendsParamsObj = saveDataDto.getExtendParams() == null ? new HashMap<>(extendsParams.size()) : saveDataDto.getExtendParams();
            extendsParamsObj.putAll(extendsParams);
            saveDataDto.setExtendParams(extendsParamsObj);
        }
        //保存数据
        BaseResult saveResult = (BaseResult) DeclareServiceEnum.getMethod(DeclareServiceEnum.SAVE_DECLARE_DATA, new Object[]{saveDataDto});
        // Success needs a non-null result with data and the OK code; anything else throws "save
        // fail!".
        if (saveResult != null && saveResult.getData() != null && BaseResult.OK.equals(saveResult.getCode())) {
            //清理历史记录
            DeleteServiceHelper.delete("tctb_declare_his", new QFilter[]{new QFilter("sbbid", "=", reportId)});
            //保存成功后处理一些报表的业务数据
            DeclareReportSaveService declareReportSaveService = DeclareReportSaveFactory.createHandler(templatetype);
            if (declareReportSaveService != null) {
                Map<String, Object> requestMap = new HashMap<>(1);
                requestMap.put("orgId", orgid);
                requestMap.put("skssqq", startDate);
                requestMap.put("skssqz", endDate);
                requestMap.put("Id", reportId);
                requestMap.putAll(saveDataDto.getExtendParams());
                // The saved data is copied into an Object map for the type's post-save business
                // hook.
                Map<String, String> saveResultMap = (Map<String, String>) saveResult.getData();
                Map<String, Object> resultMap1 = new HashMap<>(saveResultMap);
                declareReportSaveService.saveBusinessData(requestMap, resultMap1);
            }

            //导入成功处理报表列标配置
            declareReportImportService = DeclareReportImportFactory.createHandler(templatetype);
            if (declareReportImportService != null) {
                // Tells the type's handler which sheets were imported, based on the workbook's
                // sheet names.
                declareReportImportService.sendImportSheets(requestModel, sheetNames);
            }

            // MQ异步计算
            String entityName = OverSeaMQSender.getEntityName(this.getView().getParentView());
            OverSeaMQSender.sendMQ(Collections.singletonList(Long.parseLong(reportId)), moduleId, DeclareMQEvent.IMPORT.name().toLowerCase(), entityName);

            TableTypeMapTemplateTypeEnum typeEnum = TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templatetype);
            if (null == typeEnum && Arrays.asList(ImportDataConstant.getFinancialTypes()).contains(templatetype)) {
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "MultiImportDeclareReportPlugin_25", "taxc-bdtaxr"));
        } else {
            throw new KDBizException("save fail!");
        }
    }

    /**
     * Recomputes the report from the imported values: the handler fills request parameters,
     * type-specific initial parameters go into the business map, in-table and cross-table formulas
     * plus cell-type formulas for the dynamic rows are loaded, and DeclareReportHelpService
     * computes the result.
     */
    private DeclareResponseModel refreshData(String templatetype, DeclareRequestModel requestModel, Map<String, String> resultMap,
                                             List<DynamicRowModel> dynamicRows, Map<String, EntityField> typeMap, Map<String, String> extendsParams) {
        declareReportImportService = DeclareReportImportFactory.createHandler(templatetype);
        if (declareReportImportService != null) {
            declareReportImportService.setRequestModelParams(templatetype, requestModel, resultMap, dynamicRows);
        }
        //此处特殊配置参数，如：企业所得税弥补亏损
        Map<String, String> initParams = InitParamsService.getInitParams(requestModel.getTemplateType()).buildBizParam(requestModel);
        if (!CollectionUtils.isEmpty(initParams)) {
            requestModel.getBusinessMap().putAll(initParams);
        }
        //获取表内、表间公式
        FormulaCollectionVo allFormulas = (FormulaCollectionVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CAL_FORMULAS, new Object[]{requestModel, dynamicRows});
        //查询模板点对点公式
        Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>) DeclareServiceEnum
                .getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS,
                        new Object[]{requestModel.getTemplateId(), dynamicRows});

        allFormulas.setCelltypeFormulas(cellTypeFormulas);

        //计算
        return DeclareReportHelpService.refreshData(requestModel, allFormulas, dynamicRows, typeMap);
    }

    /**
     * 按字段类型和单元格公式解析单元格值并写入resultMap
     *
     * @param formulaVoMap
     * @param resultMap
     * @param value
     * @param inputValue
     * @param rKey
     * @param excelDataKey
     */
    private void setValue(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap, EntityField value, String inputValue, String rKey, String excelDataKey) {

        value.getEwblName();
        String fieldName = value.getFieldName();

        String[] keys = excelDataKey.split("#");
        String sheetName = keys[0];
        // Row and column are turned one-based for messages: "Sheet1#4#2" is reported as row 5,
        // column 3.
        int rowIndex = Integer.parseInt(keys[1]) + 1;
        int columnIndex = Integer.parseInt(keys[2]) + 1;
        //校验模板字段类型合法性
        checkFieldTypeVolid(value, inputValue, fieldName, excelDataKey);
        //先对字段进行规范化处理
        inputValue = DataFormatUtils.dataFormatByFieldType(inputValue, value);
        // With no formula under the exact field id, the first formula whose key equals the first
        // and last '#' segments is used, so "tcvat_nsrxx#3#taxauthority" falls back to a formula
        // keyed "tcvat_nsrxx#taxauthority".
        FormulaVo formulaVo = formulaVoMap.get(rKey);
        if (null == formulaVo) {
            String[] split = rKey.split("#");
            String regex = split[0] + "#" + split[split.length - 1];
            Optional<Map.Entry<String, FormulaVo>> first = formulaVoMap.entrySet().stream().filter(s -> s.getKey().matches(regex)).findFirst();
            formulaVo = first.isPresent() ? first.get().getValue() : null;
        }
        // Only formula type "3" marks a dictionary cell; every other value is stored unchanged
        // after normalising.
        if (formulaVo == null || !"3".equals(formulaVo.getFormulaType())) {
            // 不带字典类型的按普通值处理
            resultMap.put(rKey, inputValue);
        } else {
            // 字典类型先做类型区分，其中类型2，3，4的可以直接匹配
            String celltype = formulaVo.getCellType();
            if ("5".equals(celltype)) {
                Map<String, String> itemMap = TemplateShowUtils.parseCellTypeMap(formulaVo.getFormulaName());
                // With no parseable base data definition, nothing is stored for this cell.
                if (null == itemMap) {
                    return;
                }
                // 增加模板校验服务导入校验方式
                boolean customImport = declareReportImportService.queryImportBasedata(itemMap, resultMap, inputValue, rKey);
                if (!customImport) {
                    queryBaseData(itemMap, resultMap, inputValue, rKey);
                }
            } else if ("2".equals(celltype)
                    || "3".equals(celltype)
                    || "4".equals(celltype)) {
                Map<String, String> comboMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
                boolean isMatch = false;

                // Option texts are compared with all whitespace removed, so "A B" matches "AB",
                // and the option key is stored.
                for (Map.Entry<String, String> entry : comboMap.entrySet()) {
                    if (StringUtils.deleteWhitespace(entry.getValue())
                            .equals(StringUtils.deleteWhitespace(inputValue))) {
                        resultMap.put(rKey, entry.getKey());
                        isMatch = true;
                        break;
                    }
                }
                // An empty value with no match stores nothing; a non-empty unmatched value stops
                // the import with its position.
                if (!isMatch && StringUtils.isNotEmpty(inputValue)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s第%2$s行第%3$s列,“%4$s”列：匹配不到值：%5$s。", "MultiImportDeclareReportPlugin_48", "taxc-bdtaxr"), sheetName, rowIndex, columnIndex, fieldName, inputValue));
                }
            } else {
                resultMap.put(rKey, inputValue);
            }
        }
        inputValue = resultMap.get(rKey);
    }

    /**
     * @desc: 校验EXCEL值是否合法
     */
    private void checkFieldTypeVolid(EntityField value, String inputValue, String fieldName, String excelDataKey) {
        String[] keys = excelDataKey.split("#");
        String sheetName = keys[0];
        int rowIndex = Integer.parseInt(keys[1]) + 1;
        int columnIndex = Integer.parseInt(keys[2]) + 1;
        String fieldTypeStr = value.getFieldType() == null ? "" : value.getFieldType().trim();
        if ("decimal".equalsIgnoreCase(fieldTypeStr) ||
                "integer".equalsIgnoreCase(fieldTypeStr)) {
            // Blank, "--" and "*" are accepted as number placeholders and not checked.
            if (filterSpecialCharacter(inputValue)) {
                inputValue = inputValue.replaceAll(",", "");
                // After removing commas, "1,234.50" becomes "1234.50" and passes, while "12.3.4"
                // and "1e5" fail; the pattern is the same for integer fields, so "1.5" passes
                // there too.
                if (!inputValue.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
                    logger.info("Excel单元格数据校验：{}", inputValue);
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s第%2$s行第%3$s列,“%4$s”列：数据格式不合法，数值类型单元格只能是阿拉伯数字，且数字中不能带有任何符号（非中文输入法录入的小数点，负号除外）。请严格按照上述模板格式引入。", "MultiImportDeclareReportPlugin_26", "taxc-bdtaxr"), sheetName, rowIndex, columnIndex, fieldName));
                }
            }

        } else if ("text".equalsIgnoreCase(fieldTypeStr)) {
            // The maximum length comes from the module field definition copied in
            // handleInputStream.
            if (inputValue.length() > value.getMaxLength()) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s第%2$s行第%3$s列,“%4$s”列：录入文本字符超过规定长度，请修改。", "MultiImportDeclareReportPlugin_27", "taxc-bdtaxr"), sheetName, rowIndex, columnIndex, fieldName));
            }
        } else if ("date".equalsIgnoreCase(fieldTypeStr)) {
            // Blank dates pass; only filled-in dates are parsed.
            if (StringUtil.isBlank(inputValue)) {
                return;
            }
            String format = value.getFormatStr();
            try {
                if (StringUtil.isBlank(format)) {
                    format = "yyyy-MM-dd";
                }
                DateUtils.stringToDate(inputValue, format);
            } catch (Exception e) {
                String fieldId = value.getFieldName();
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s第%2$s行第%3$s列,“%4$s”列日期[%5$s]格式错误,正确格式为:%6$s。", "MultiImportDeclareReportPlugin_47", "taxc-bdtaxr"), sheetName, rowIndex, columnIndex, fieldId, inputValue, format
                ));
            }

        }
    }

    /**
     * 取字典的语言
     *
     * @param itemMap
     * @return
     */
    private String getLanguage(Map<String, String> itemMap) {
        String language = declareReportImportService.getLanguage();
        if (StringUtil.isEmpty(language)) {
            language = itemMap.get("language");
        }
        return language;
    }

    /**
     * 处理基础资料类型字段，按id、编码或名称匹配基础资料，多选值以、分隔
     *
     * @param itemMap
     * @param resultMap
     * @param inputValue
     * @param rKey
     */
    private void queryBaseData(Map<String, String> itemMap, Map<String, String> resultMap, String inputValue, String rKey) {
        if (StringUtil.isEmpty(inputValue)) {
            return;
        }
        String tableName = itemMap.get("val");
        // 传入编码名称（编码|名称）
        String fieldName = itemMap.get("text");
        // 是否多选
        boolean multiselect = "true".equals(itemMap.get("multiselect"));
        String language = getLanguage(itemMap);
        List<String> selectFieldList = TemplateShowUtils.parseBaseDataFieldList(fieldName);
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject(tableName);
        String values[] = inputValue.split("、");
        List<Long> idList = new ArrayList<Long>(10);
        List<String> valueList = new ArrayList<String>(10);
        for (String value : values) {
            // 编码|名称 格式取编码
            if (value.contains("|")) {
                String[] items = value.split("\\|");
                valueList.add(items[0]);
            } else {
                try {
                    Long id = Long.parseLong(value);
                    idList.add(id);
                } catch (Exception e) {
                    logger.error("id格式不正确。");
                    valueList.add(value);
                }
            }
        }
        QFilter[] filters;
        // The first token decides whether "code|name" input was given, which also governs the
        // duplicate handling at the end.
        String[] split = values[0].split("\\|");
        if (split.length > 1) {
            //当有两个字段来绑定编码和名称时，需要取出那个名称的字段
            String selectFiels = selectFieldList.get(1);
            if (selectFiels.contains("|")) {
                String[] fields = selectFiels.split("\\|");
                filters = new QFilter[]{
                        getInFilter("id", idList)
                                .or(fields[0], "in", valueList)
                                .or(getInFilter(fields[1], valueList))
                };
            } else if ("gtcp_fetchitem".equals(tableName)) {
                QFilter filter = getInFilter(selectFieldList.get(1), valueList)
                        .and("enable", "=", "1");
                long taxtypeId = 0;
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxsystem"))) {
                    filter.and("taxationsys", "=",
                            Long.parseLong(resultMap.get("tpo_declare_main_tsd#taxsystem")));
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxtype"))) {
                    taxtypeId = Long.parseLong(resultMap.get("tpo_declare_main_tsd#taxtype"));
                    if (taxtypeId == 1641493001807107072L) {
                        filter.and("taxcategory", "in", Arrays.asList(1641493001807107072L, 1809480249910520832L, 1809480669449971712L, 1809480431255448576L, 1809479652222199808L, 1809479939372640256L));
                    } else if (taxtypeId == 1641486689354421248L) {
                        filter.and("taxcategory", "in", Arrays.asList(1641486689354421248L, 1809481079233472512L, 1809480893786516480L));
                    } else {
                        filter.and("taxcategory", "=", Long.parseLong(resultMap.get("tpo_declare_main_tsd#taxtype")));
                    }
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxareagroup")) &&
                        taxtypeId != 1641488655174373376L) {
                    filter.and("taxareagroup", "=", Long.parseLong(resultMap.get("tpo_declare_main_tsd#taxareagroup")));
                }
                filters = filter.toArray();
            } else {
                filters = new QFilter[]{getInFilter(selectFieldList.get(1), valueList)};
            }
        } else {
            // For this table a token may match id, the second select field or number, and only
            // enabled rows count.
            if (tableName.equals("itp_fetchitem")) {
                filters = new QFilter[]{getInFilter("id", idList)
                        .or(getInFilter(selectFieldList.get(1), valueList))
                        .or(getInFilter("number", valueList))
                        .and("enable", "=", "1")};
            } else if ("gtcp_fetchitem".equals(tableName)) {
                QFilter filter = getInFilter("id", idList).or(getInFilter("number", valueList))
                        .and("enable", "=", "1");
                long taxtypeId = 0;
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxsystem"))) {
                    filter.and("taxationsys", "=",
                            Long.parseLong(resultMap.get("tpo_declare_main_tsd#taxsystem")));
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxtype"))) {
                    taxtypeId = Long.parseLong(resultMap.get("tpo_declare_main_tsd#taxtype"));
                    if (taxtypeId == 1641493001807107072L) {
                        filter.and("taxcategory", "in", Arrays.asList(1641493001807107072L, 1809480249910520832L, 1809480669449971712L, 1809480431255448576L, 1809479652222199808L, 1809479939372640256L));
                    } else if (taxtypeId == 1641486689354421248L) {
                        filter.and("taxcategory", "in", Arrays.asList(1641486689354421248L, 1809481079233472512L, 1809480893786516480L));
                    } else {
                        filter.and("taxcategory", "=", Long.parseLong(resultMap.get("tpo_declare_main_tsd#taxtype")));
                    }
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxareagroup")) &&
                        taxtypeId != 1641488655174373376L) {
                    filter.and("taxareagroup", "=", Long.parseLong(resultMap.get("tpo_declare_main_tsd#taxareagroup")));
                }
                filters = filter.toArray();
            } else {
                // 按id或名称匹配
                filters = new QFilter[]{
                        getInFilter("id", idList).or(getInFilter(selectFieldList.get(1), valueList))
                };
            }
        }
        // 是否有enable属性过滤
        if (table.containsProperty("enable")) {
            List<QFilter> collect = Arrays.stream(filters).collect(Collectors.toList());
            collect.add(new QFilter("enable", "=", "1"));
            filters = collect.toArray(new QFilter[0]);
        }
        DynamicObjectCollection objectList = TemplateShowUtils.queryData(tableName, String.join(",", selectFieldList), filters, language);
        // Multi-select needs one row per token, so "A、B" returning one row fails; the found ids
        // are joined with "、".
        if (multiselect) {
            if (null == objectList || objectList.size() != valueList.size() + idList.size()) {
                String value = valueList.stream().collect(Collectors.joining("、"));
                throw new KDBizException(String.format(ResManager.loadKDString("【%s】基础资料不可用，请检查。", "MultiImportDeclareReportPlugin_33", "taxc-bdtaxr"), value));
            }
            resultMap.put(rKey, objectList.stream().map(v -> v.getString("id")).collect(Collectors.joining("、")));
        } else if (null != objectList && objectList.size() == 1) {
            resultMap.put(rKey, objectList.get(0).getString("id"));
        } else if (objectList != null && objectList.size() > 1) {
            if (split.length < 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码:【%s】对应多条基础资料", "MultiImportDeclareReportPlugin_30", "taxc-bdtaxr"), split[0]));
            }
            //查询结果存在多条时，根据名称匹配关键字数据，存在则取对应id
            DynamicObjectCollection keywordList = QueryServiceHelper.query("tpo_taxdeductionkeyword", "id,number,name,keyword", new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0])});
            String name = split[1];
            Optional<DynamicObject> keywordObj = keywordList.stream().filter(keyword -> name.contains(keyword.getString("keyword"))).findFirst();
            if (!keywordObj.isPresent()) {
                throw new KDBizException(String.format(ResManager.loadKDString("【%s】基础资料代码存在多个名称，请按格式要求正确填写资料名称。【填写格式：资料代码|资料名称】", "MultiImportDeclareReportPlugin_32", "taxc-bdtaxr"), split[0]));
            }
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(tableName, String.join(",", selectFieldList), new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0]), new QFilter(selectFieldList.get(2), "=", keywordObj.get().getString("name")), new QFilter("enable", "=", "1")});
            if (dynamicObject == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("【%s】基础资料代码数据维护不一致，请联系相关技术人员进行修改。", "MultiImportDeclareReportPlugin_31", "taxc-bdtaxr"), split[0]));
            }
            resultMap.put(rKey, dynamicObject.getString("id"));
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("【%s】基础资料不可用，请检查。", "MultiImportDeclareReportPlugin_33", "taxc-bdtaxr"), split[0]));
        }
    }

    /**
     * An empty list yields a condition that is never true, so an empty id or value list
     * contributes no matches inside an OR chain.
     */
    private QFilter getInFilter(String field, List valueList) {
        QFilter filter = null;
        if (valueList.size() > 0) {
            filter = new QFilter(field, "in", valueList);
        } else {
            //造一个一直是false的filter
            filter = new QFilter("1", "!=", 1);
        }
        return filter;
    }

    /**
     * 过滤空白、--、*字符
     *
     * @param inputValue
     * @return
     */
    private boolean filterSpecialCharacter(String inputValue) {
        return StringUtils.isNotBlank(inputValue)
                && !inputValue.equals("--") &&
                !inputValue.equals("*");
    }

    /**
     * 检验申报表导入数据所属期
     *
     * @param orgid         组织id
     * @param typeId        模板类型
     * @param templateId    模板id
     * @param skssqq        税款所属期起
     * @param skssqz        税款所属期止
     * @param fregistertime 企业登记时间
     */
    private void validateDates(String orgid, String typeId, long templateId, Date skssqq, Date skssqz, Date fregistertime) {
        logger.info("typeId:" + typeId);
        logger.info("templateId:" + templateId);
        logger.info("skssqq:" + skssqq);
        logger.info("skssqz:" + skssqz);
        logger.info("orgid:" + orgid);
        if (StringUtils.isBlank(orgid) || "0".equals(orgid)) {
            throw new KDBizException(ResManager.loadKDString("组织编码不能为空或组织编码不正确，请输入正确的组织编码。", "MultiImportDeclareReportPlugin_34", "taxc-bdtaxr"));
        }
        if (null == skssqq || null == skssqz || skssqq.compareTo(skssqz) > 0) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "MultiImportDeclareReportPlugin_35", "taxc-bdtaxr"));
        }
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(skssqq);
        if (skssqq.compareTo(firstDateOfMonth) != 0) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "MultiImportDeclareReportPlugin_35", "taxc-bdtaxr"));
        }
        String[] types = (String[]) ImportDataConstant.getPeriodTypeMap().get(typeId);
        if (types != null) {
            boolean validDate = false;
            // Any matching kind is enough, so a type allowing both year and season accepts either.
            for (String type : types) {
                switch (type) {
                    case "year": {
                        Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqz);
                        Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
                        // A year period runs from the first day of the end date's year to the last
                        // day of the start date's year.
                        if (firstDateOfYear.compareTo(skssqq) == 0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfYear))) {
                            validDate = true;
                        }
                        break;
                    }


                    case "halfyear": {
                        Date firstDateOfHalfYear = DateUtils.getFirstDateOfHalfYear(skssqq);
                        Date lastDateOfHalfYear = DateUtils.getLastDateOfHalfYear(skssqq);
                        if (firstDateOfHalfYear.compareTo(skssqq) == 0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfHalfYear))) {
                            validDate = true;
                        }
                        break;
                    }

                    case "season": {
                        //季报，或所属期止为所属期起当月最后一天
                        Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqq);
                        Date lastDateOfSeason = DateUtils.getLastDateOfSeason(skssqq);
                        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                        // A season kind also accepts any single whole month, since an end on the
                        // start month's last day passes as well.
                        if ((DateUtils.format(skssqq).equals(DateUtils.format(firstDateOfSeason))
                                && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfSeason)))
                                || DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                            validDate = true;
                        }
                        break;
                    }

                    case "first_three_quarter": {
                        //前三季度：年初至第九个月月末
                        Date firstDate = DateUtils.getFirstDateOfYear(skssqq);
                        // Adding 8 months to the first day of the year gives the first day of
                        // month 9; its last day, normalised by getDayFirst, is the required end.
                        Date endDate = DateUtils.addMonth(firstDate, 8);
                        endDate = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(endDate));
                        if (DateUtils.format(skssqq).equals(DateUtils.format(firstDate))
                                && DateUtils.format(skssqz).equals(DateUtils.format(endDate))) {
                            validDate = true;
                        }
                        break;
                    }

                    default: {
                        //月报：所属期止为所属期起当月最后一天
                        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                        if (DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                            validDate = true;
                        }
                    }
                }
            }
            // 所属期格式不匹配则抛出异常
            if (!validDate) {
                throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "MultiImportDeclareReportPlugin_35", "taxc-bdtaxr"));
            }
        } else {
            //月报：所属期止为所属期起当月最后一天
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
            if (!DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "MultiImportDeclareReportPlugin_35", "taxc-bdtaxr"));
            }
        }
        //查询模板的模板所属期起，模版所属期止以及模板的版本
        DynamicObject template = QueryServiceHelper.queryOne("tpo_template", "startdate,enddate,number", new QFilter[]{new QFilter("id", "=", templateId)});
        Date tempStartDate = template.getDate("startdate");
        Date tempEndDate = template.getDate("enddate");
        // Templates with these numbers check only that the period does not end after the
        // template's end date.
        ArrayList<String> endNumbers = Lists.newArrayList("RT2020", "YYS001", "CCS001", "EPT2018", "stamp-tax", "tcret2019");
        if (endNumbers.contains(template.getString("number"))) {
            //这些模板只校验所属期止不晚于模板所属期止
            if (tempEndDate != null && skssqz.compareTo(tempEndDate) > 0) {
                throw new KDBizException(ResManager.loadKDString("引入数据属期不在模板有效期范围内。", "MultiImportDeclareReportPlugin_36", "taxc-bdtaxr"));
            }
        } else if (tempStartDate.compareTo(skssqz) > 0 || ((null != tempEndDate && tempEndDate.compareTo(skssqq) < 0))) {
            //模板所属期起大于所属期止，或者模板所属期止不为空并且小于所属期起，则不能引入
            throw new KDBizException(ResManager.loadKDString("引入数据属期不在模板有效期范围内。", "MultiImportDeclareReportPlugin_36", "taxc-bdtaxr"));
        }
        if (Objects.nonNull(fregistertime) && fregistertime.after(skssqz)) {
            throw new KDBizException(ResManager.loadKDString("引入失败。税款所属期不得早于企业登记时间。", "MultiImportDeclareReportPlugin_37", "taxc-bdtaxr"));//企业登记时间晚于所属期
        }
    }

    /**
     * 检验海外申报表导入数据所属期
     *
     * @param orgid         组织id
     * @param typeId        模板类型
     * @param templateId    模板id
     * @param skssqq        税款所属期起
     * @param skssqz        税款所属期止
     * @param fregistertime 企业登记时间
     * @param resultMap     解析出来的数据
     */
    private void validateDatesForOverseas(String orgid, String typeId, long templateId, Date skssqq, Date skssqz, Date fregistertime,
                                          Map<String, String> resultMap) {
        logger.info("typeId:" + typeId);
        logger.info("templateId:" + templateId);
        logger.info("skssqq:" + skssqq);
        logger.info("skssqz:" + skssqz);
        logger.info("orgid:" + orgid);
        if (StringUtils.isBlank(orgid) || "0".equals(orgid)) {
            throw new KDBizException(ResManager.loadKDString("组织编码不能为空或组织编码不正确，请输入正确的组织编码。", "MultiImportDeclareReportPlugin_34", "taxc-bdtaxr"));
        }
        if (null == skssqq || null == skssqz || skssqq.compareTo(skssqz) > 0) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "MultiImportDeclareReportPlugin_35", "taxc-bdtaxr"));
        }
        String taxsystem = resultMap.get("tpo_declare_main_tsd#taxsystem");
        if (org.apache.commons.lang3.StringUtils.isEmpty(taxsystem)) {
            throw new KDBizException(ResManager.loadKDString("税收制度不存在。", "MultiImportDeclareReportPlugin_38", "taxc-bdtaxr"));
        }
        String taxtype = resultMap.get("tpo_declare_main_tsd#taxtype");
        if (org.apache.commons.lang3.StringUtils.isEmpty(taxtype)) {
            throw new KDBizException(ResManager.loadKDString("税种不存在。", "MultiImportDeclareReportPlugin_46", "taxc-bdtaxr"));
        }
        String entityId = (String) getView().
                getParentView().getFormShowParameter().getCustomParams().get("billFormId");
        String draftpurpose = resultMap.get("tpo_declare_main_tsd#draftpurpose");
        if ("gtcp_normal_jt_list".equals(entityId) && "nssb".equals(draftpurpose)) {
            throw new KDBizException(ResManager.loadKDString("引入失败。底稿用途填写错误。", "MultiImportDeclareReportPlugin_40", "taxc-bdtaxr"));
        }
        if ("gtcp_normal_draft_list".equals(entityId) && "sjjt".equals(draftpurpose)) {
            throw new KDBizException(ResManager.loadKDString("引入失败。底稿用途填写错误。", "MultiImportDeclareReportPlugin_40", "taxc-bdtaxr"));
        }
        // The tax year start for the organisation, tax system and tax type decides how far the
        // period is shifted.
        Date newStartDate = getTaxPeriodStartDate(Long.parseLong(orgid), Long.parseLong(taxsystem), Long.parseLong(taxtype));
        if ("nssb".equals(draftpurpose) && newStartDate == null) {
            throw new KDBizException(ResManager.loadKDString("未找到可用的纳税期间。", "MultiImportDeclareReportPlugin_39", "taxc-bdtaxr"));
        }
        if (Objects.nonNull(fregistertime) && fregistertime.after(skssqz)) {
            throw new KDBizException(ResManager.loadKDString("引入失败。税款所属期不得早于企业登记时间。", "MultiImportDeclareReportPlugin_37", "taxc-bdtaxr"));//企业登记时间晚于所属期
        }
        ImmutablePair<Date, Date> dateImmutablePair = calDate(newStartDate, skssqq, skssqz, draftpurpose);
        if (dateImmutablePair == null) {
            throw new KDBizException(
                    ResManager.loadKDString("所属税期起止与适用的纳税期间及缴纳期限不符，请修改。",
                            "MultiImportDeclareReportPlugin_41", "taxc-bdtaxr"));
        }
        this.validateDates(orgid, typeId, templateId, dateImmutablePair.getLeft(), dateImmutablePair.getRight(), fregistertime);
    }


    /**
     * Shifts a fiscal period onto calendar months so validateDates can apply its rules: the start
     * moves back by the tax year start's month minus 1 and day minus 1, so with a tax year
     * starting on day 1 of month 7, a period starting in month 7 maps to month 1. The end is the
     * shifted start plus the period's whole months, minus one day.
     */
    private ImmutablePair<Date, Date> calDate(Date taxYearStartDate, Date modelStartDate, Date modelEndDate, String draftpurpose) {
        // Any null input returns null, and this check comes before the sjjt case, so sjjt also
        // needs a tax year start.
        if (taxYearStartDate == null || modelStartDate == null || modelEndDate == null) {
            return null;
        }
        if ("sjjt".equals(draftpurpose)) {
            return ImmutablePair.of(modelStartDate, modelEndDate);
        }
        // 按纳税年度起始月日偏移所属期起
        int monthInt = 1 - DateUtils.getMonthOfDate(taxYearStartDate);
        int dataInt = 1 - DateUtils.getDayOfDate(taxYearStartDate);
        Date offSetStartDate = DateUtils.addDay(DateUtils.addMonth(modelStartDate, monthInt), dataInt);
        // 计算的结束时间 = 偏移后的开始日期 + 相差月数 - 1天
        Integer monthBetweenInOneYear = getMonthBetweenInOneYear(modelStartDate, modelEndDate);
        if (monthBetweenInOneYear != null) {
            Date offSetEndDate = DateUtils.addDay(DateUtils.addMonth(offSetStartDate, monthBetweenInOneYear), -1);
            return ImmutablePair.of(offSetStartDate, offSetEndDate);
        } else {
            return null;
        }
    }

    /**
     * 判断时间是否在一年内 返回开始日期 到结束日期的月份数
     *
     * @param minDate
     * @param maxDate
     * @return
     */
    public Integer getMonthBetweenInOneYear(Date minDate, Date maxDate) {
        if (minDate == null || maxDate == null || maxDate.compareTo(minDate) <= 0) {
            return null;
        }
        int result = 0;
        Calendar min = Calendar.getInstance();
        Calendar max = Calendar.getInstance();
        min.setTime(minDate);
        max.setTime(maxDate);
        // 最小时间小于最长时间和12个月内
        while (min.before(max) && result < 12) {
            result++;
            min.add(Calendar.MONTH, 1);
        }
        min.add(Calendar.DAY_OF_MONTH, -1);
        // 必须正好是整月且不超过12个月
        if (result <= 12 && min.equals(max)) {
            return result;
        }
        return null;
    }


    /**
     * Looks up the tax year with priority rules for one organisation, tax system and tax type, and
     * returns the start date of the first result; a zero organisation id, a missing tax system or
     * a failed or empty result gives null.
     */
    public static Date getTaxPeriodStartDate(Long orgId, Long taxSysId, Long taxTypeId) {
        Date newStartDate = null;
        if (orgId == 0 || taxSysId == null || taxSysId == 0) {
            return newStartDate;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("key_orgId", orgId);
        map.put("key_taxationsysId", taxSysId);
        map.put("key_taxcategoryId", taxTypeId);
        list.add(map);
        TaxResult<List<Map<String, Object>>> taxResult =
                TaxcYearDataServiceHelper.queryTaxcyearsByPriority(list);
        if (taxResult.isSuccess()) {
            List<Map<String, Object>> resultList = taxResult.getData();
            if (ObjectUtils.isNotEmpty(resultList)) {
                Map<String, Object> rowMap = resultList.get(0);
                if (ObjectUtils.isNotEmpty(rowMap)
                        && ObjectUtils.isNotEmpty(rowMap.get("key_taxyear"))) {
                    newStartDate =
                            ((DynamicObject) rowMap.get(
                                    "key_taxyear"))
                                    .getDate("startdate");
                }
            }
        }
        return newStartDate;
    }

    /**
     * 支持以下几种属期录入格式
     * 2022-01-01  2022-1-01 2022-01-1  2022-1-1
     * 2022年01月01日   2022年1月01日 2022年01月1日 2022年1月1日
     *
     * @param dateStr
     * @return
     */
    private Date formatDateStr(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "MultiImportDeclareReportPlugin_35", "taxc-bdtaxr"));
        }
        String format = "yyyy-MM-dd";
        if (dateStr.contains(ResManager.loadKDString("日", "MultiImportDeclareReportPlugin_42", "taxc-bdtaxr"))) {
            format = DateUtils.YYYYMMDD_CHINESE;
        }
        Date date;
        checkLeapYear(dateStr, format);
        try {
            date = DateUtils.stringToDate(dateStr);
        } catch (Exception e) {
            try {
                date = DateUtils.stringToDate(dateStr, DateUtils.YYYYMMDD_CHINESE);
            } catch (Exception e1) {
                throw new KDBizException(ResManager.loadKDString("属期格式不合法，请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd",
                        "MultiImportDeclareReportPlugin_43", "taxc-bdtaxr"));
            }
        }
        return date;
    }

    /**
     * Parses the string strictly with the given pattern, and any parse failure gives the same
     * format message; a non-leap year ending in the 29th day of month 2 is also rejected, since
     * the parser's smart resolver would otherwise adjust it to the 28th.
     */
    private void checkLeapYear(String dateStr, String format) {
        try {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            // 解析日期字符串并校验是否有效，包括是否是闰年
            LocalDate localDate = LocalDate.parse(dateStr, dateTimeFormatter);
            if (!localDate.isLeapYear()) {
                if (dateStr.endsWith("-02-29") ||
                        dateStr.endsWith(ResManager.loadKDString("年02月29日", "MultiImportDeclareReportPlugin_44", "taxc-bdtaxr"))) {
                    throw new KDBizException(ResManager.loadKDString("属期格式不合法，请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd",
                            "MultiImportDeclareReportPlugin_43", "taxc-bdtaxr"));
                }
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("属期格式不合法，请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd",
                    "MultiImportDeclareReportPlugin_43", "taxc-bdtaxr"));
        }
    }

    /**
     * 发送MQ，自动触发更新
     *
     * @param nsrxxCollection
     * @param typeEnum
     */
    private void autoRefreshElement(DynamicObjectCollection nsrxxCollection, TableTypeMapTemplateTypeEnum typeEnum) {
        if (CollectionUtils.isEmpty(nsrxxCollection)) {
            return;
        }
        String tableType = typeEnum != null ? typeEnum.getTableType() : "2";
        DeclareMQSender.sendMQ(nsrxxCollection, tableType,
                DeclareMQType.DECLARE.name(), DeclareMQEvent.IMPORT.name());
    }

    /**
     * Removes cached file entries whose uid matches a removed attachment and writes the list back;
     * the upload grid rows are not touched here.
     */
    @Override
    public void remove(UploadEvent evt) {
        String cacheUrls = this.getPageCache().get(FILELIST);
        List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
        for (Object url : evt.getUrls()) {
            filelist.removeIf(f -> f.get("uid").equals(((Map<String, Object>) url).get("uid")));
        }
        this.getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
    }

    /**
     * Appends each uploaded file that has a url to the cached list and to the upload grid, then
     * shows the list and the OK button.
     */
    @Override
    public void upload(UploadEvent evt) {
        IDataModel model = this.getModel();
        this.getView().setVisible(Boolean.TRUE, new String[]{"urlsflex"});
        String cacheUrls = this.getPageCache().get(FILELIST);

        List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
        Object[] urls = evt.getUrls();
        logger.info("获得上传文件urls：{}", Arrays.toString(urls));
        int i;
        String url;
        // Rows are created inside beginInit and endInit, and the grid is refreshed once
        // afterwards.
        model.beginInit();
        for (i = 0; i < urls.length; i++) {
            if (urls[i] != null) {
                url = (String) ((Map<String, Object>) urls[i]).get("url");
                String name = (String) ((Map<String, Object>) urls[i]).get("name");
                if (StringUtils.isNotBlank(url)) {
                    filelist.add((Map<String, Object>) urls[i]);
                    int index = model.createNewEntryRow("upload_urls");
                    model.setValue("name", name, index);
                    model.setValue("url", url, index);
                }
            }
        }
        model.endInit();
        this.getView().updateView("upload_urls");
        this.getView().setVisible(Boolean.TRUE, BTN_OK);
        this.getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
    }

    @Override
    public void afterUpload(UploadEvent evt) {

    }

    /**
     * Reads the configKey and id query parameters of a temporary file url and opens that file from
     * the temp file cache; any failure, such as a url without a query, yields null.
     */
    private InputStream getInputStream(String fileUrl) {
        //临时文件缓存对象
        TempFileCacheDownloadable downLoad = ((TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache());
        InputStream inStream = null;
        try {
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<String, String>(queryParams.length);
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"),
                    downloadFileParams.get("id"));
            inStream = content.getInputStream();
        } catch (Exception e) {
            // 获取失败时返回null，由调用方处理
        }
        return inStream;
    }

    /**
     * Returns a custom show parameter, cast to String.
     */
    private String getParam(String param) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return (String) customParams.get(param);
    }

    /**
     * Shows a confirmation with Yes relabelled as continue; customValue comes back through
     * getCustomVaule in confirmCallBack, which the justContinue branch reads as the file url.
     */
    private static void confirmTips(String itemKey, String msg, String customValue, IFormView getView, IFormPlugin plugin) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(itemKey, plugin);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String ikonw = ResManager.loadKDString("继续导入", "MultiImportDeclareReportPlugin_45", "taxc-bdtaxr");
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ikonw);
        getView.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, customValue);
    }

    /**
     * 18位身份证校验
     */
    public static boolean isIDCard18(CharSequence input) {
        Pattern pattern = Pattern.compile(REGEX_ID_CARD18);
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }
}
