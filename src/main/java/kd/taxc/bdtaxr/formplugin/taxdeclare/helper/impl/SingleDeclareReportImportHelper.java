/*
 * Imports uploaded declaration workbooks into report data for the one template selected on the
 * form, handling one file at a time. doImport reads each workbook into a cell map keyed
 * sheet#row#column; doContinue does the same after the user accepts a data warning.
 * handleInputStream then maps those cells to template fields, fills system fields, and validates
 * the organization, period, hidden sheets and template dates. It then either saves at once through
 * saveDataAndRefresh or parks the result in cached lists. afterImportHandle turns those lists into
 * overwrite or draft confirms, and doOverride, called back from those confirms, deletes the old
 * report or drafts and saves the cached data. All per-import state lives in instance fields, so
 * calls on one instance must follow this order.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.DeclareReportHideFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.DeclareReportImportFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.business.template.impl.TemplateServiceImpl;
import kd.taxc.bdtaxr.common.cal.eval.ImportReportCalService;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateImportServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.refactor.declare.ImportHandlerFactory;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.taxdeclare.constant.ImportDataConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.ExcelUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.FileUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.DeclareReportImportHelper;
import kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare.ImportDeclareReportPlugin;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Single-template implementation of the import helper. It keeps the view and plugin for
 * notifications and confirm callbacks, plus mutable fields that doImport and doContinue reload for
 * each run.
 */
public class SingleDeclareReportImportHelper implements DeclareReportImportHelper {
    /**
     * Logs under the ImportDeclareReportPlugin category, so messages from this helper appear under
     * the plugin's logger name.
     */
    private static Log logger = LogFactory.getLog(ImportDeclareReportPlugin.class);
    private static final String BTN_OK = "btnok";
    /**
     * Key of the entry grid that lists templates; doImport and doContinue read the id and typeid
     * values of its selected row.
     */
    private static final String ENTRYENT_FINANCIAL_STATEMENTS = "entryent";
    private static final String COL_FINANCIAL_STATEMENTS = "textfield";
    private static final String COL_FINANCIAL_SRARTDATE_STATEMENTS = "startdate";
    private static final String COL_FINANCIAL_ENDDATE_STATEMENTS = "enddate";
    private static final String COL_FINANCIAL_ENDDATE_FILTERCONDITION = "filtercondition";
    private static final String FINANCIAL_TYPE_STATEMENTS = "selecttype";
    private static final String START_FIELD_ID = "skssqq";
    private static final String END_FIELD_ID = "skssqz";
    private static final String TEMP_FIELD_ID = "templateid";
    private static final String TYPE_FIELD_ID = "type";
    /*涉税事宜索引号*/
    private static final String TCWAT_SZYSBH = "szybh";

    private static final String KJQYSDS_CONTRACTNUMBER = "contractnumber";


    /**
     * Field ids on tcvat_nsrxx that setTcvatNsrxx stores as the shared businessno value instead of
     * under their own result key.
     */
    private static final List<String> BUSNIESSNOLIST = Arrays.asList("szybh", "contractnumber");

    private static final String PARAM_TYPE = "source";
    private static final String DECLARE_ENTITY_ID = "tcvat_nsrxx";
    private static final String NSRSBH_FIELD_ID = "nsrsbh";
    private static final String NSRMC_FIELD_ID = "nsrmc";
    private static final String STATUS_FIELD_ID = "declarestatus";
    private static final String TAX_TYPE_PARAM = "taxtype";
    private static final Pattern PATTERN = Pattern.compile("^-?[0-9]+");

    /**
     * Pending overwrite requests, one map per imported file whose report already exists.
     * afterImportHandle serializes them to the page cache under RECACHE, and doOverride replays
     * them for the sbboverridereport callback. doImport clears the list at its start.
     */
    private List<Map<String, String>> RECACHELIST = new ArrayList<>();
    /**
     * Text listing existing reports, shown in the overwrite confirm. Most branches build it up
     * across files by passing the previous value into the %1$s placeholder of the next message.
     */
    private String MARKWORDS = "";
    /**
     * Messages for reports that may not be overwritten. When this text is non-empty,
     * afterImportHandle shows it as an error and skips the overwrite confirm and all caching.
     */
    private String INTERRUPT_WORDS = "";
    private String RECACHE = "recache";

    /**
     * Pending saves blocked by existing nssb draft data. Entries are shaped like RECACHELIST but
     * have no taxauthority or businessno; doOverride replays them for the draftoverride callback.
     */
    private List<Map<String, String>> BILLCACHELIST = new ArrayList<>();
    /**
     * One taxpayer-and-period line per draft conflict, each ending with CRLF; this text is passed
     * to showDraftConfirm.
     */
    private String BILLMARKWORDS;
    private String BILLCACHE = "billcache";
    /**
     * Page-cache key holding the Base64-serialized list of uploaded files; each entry is a map
     * with url and name.
     */
    private String FILELIST = "_file_list_";
    /**
     * Eighteen characters in total: a nonzero digit, five digits, a four-digit year starting 1–9,
     * a month 01–12, a two-digit day starting with 0–2 or being 30–31, three digits, and a final
     * digit or X/x.
     */
    public static final String REGEX_ID_CARD18 = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9Xx])$";
    /**
     * Created per template type by ImportHandlerFactory and reassigned for every file.
     * validatePayRecord reads it too, so it must be set before handleInputStream runs.
     */
    private ImportExcelHandler handler;
    /**
     * 解析excel数据
     */
    private Map<String,String> excelDataMap = new HashMap<>(16);
    /**
     * Cell map of the template's own workbook from TemplateShowUtils; getDynRowIndexMap uses it to
     * locate dynamic rows.
     */
    private Map<String,String> templateExcelDataMap = new HashMap<>(16);
    /**
     * 模板字段
     */
    private Map<String, EntityField> templateEntityMap = new HashMap<>(16);
    /**
     * sheet页和单元格
     */
    private Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps = new HashMap<>(16);
    /**
     * The current template id; doImport and doContinue both reassign it, together with typeId,
     * from the selected grid row.
     */
    private long templateId;
    private String typeId;

    /**
     * Shared static service used to build request models and to save risk items.
     */
    private static DeclareService declareService = new DeclareService();
    private DeclareReportHideService declareReportHideService;

    /**
     * Per-type import extension, looked up again in saveDataAndRefresh and validateDates; it is
     * null for types that have none.
     */
    private DeclareReportImportService declareReportImportService;

    /**
     * Sheets that had at least one non-blank cell in the current file. It is reset at the start of
     * handleInputStream and later intersected with the hidden-sheet list.
     */
    private List<String> NO_BLANK_SHEETS = new ArrayList();

    private IFormView view;
    private IFormPlugin plugin;

    public SingleDeclareReportImportHelper(final IFormView view, final IFormPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    public IFormView getView() {
        return view;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    /**
     * 导入按鈕点击事件
     */
    @Override
    public void doImport() {

        // Runs the import for the uploaded files against the template chosen in the grid. Exactly
        // one row must be selected; otherwise the method only shows an error and returns.
        EntryGrid entry = this.getView().getControl(ENTRYENT_FINANCIAL_STATEMENTS);
        int[] rows = entry.getSelectRows();
        if (rows.length != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导入的模板类型。", "SingleDeclareReportImportHelper_0", "taxc-bdtaxr", new Object[0]));
            return;
        }
        // The upload step places the file list in the page cache. A missing cache entry and an
        // empty deserialized list both stop the import with an error.
        String file_list = this.getView().getPageCache().get(FILELIST);
        if (StringUtils.isEmpty(file_list)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择上传文件", "SingleDeclareReportImportHelper_1", "taxc-bdtaxr", new Object[0]));
            return;
        }
        List<Map<String, Object>> filelist = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(file_list);
        if (filelist.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择上传文件。", "SingleDeclareReportImportHelper_2", "taxc-bdtaxr", new Object[0]));
            return;
        }
        // Resets confirm state left from an earlier import on this instance before any file is
        // processed; INTERRUPT_WORDS is not reset here.
        RECACHELIST.clear();
        BILLCACHELIST.clear();
        MARKWORDS = "";
        BILLMARKWORDS  = "";

        StringBuilder message = new StringBuilder();
        // templateId and typeId are stored as fields and also passed as arguments, so later
        // helpers in this class see the selected template.
        templateId = (long) this.getView().getModel().getValue("id", rows[0]);
        typeId = (String) this.getView().getModel().getValue("typeid", rows[0]);
        // Template content used by the handler's two workbook validations below.
        DynamicObject templateContent = TemplateUtils.getTemplateDynamicObjectById(templateId);
        //读取模板数据
        FileService service = FileServiceFactory.getAttachmentFileService();

        //读取模板填写说明数据
        templateExcelDataMap = TemplateShowUtils.getTemplateExcelDataMap(templateId);
        /*
         * 读取模板定义字段
         */
        templateEntityMap = TemplateShowUtils.queryTemplateFieldByTmpId(templateId, "bdtaxr_template_main");
        // Groups the template's field keys by sheet; for example, Sheet1#3#2 and Sheet1#4#1 both
        // fall under Sheet1. An empty field map aborts the whole import with a business exception
        // before any file is opened.
        sheetsMaps = templateEntityMap.entrySet().stream().collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));
        if (templateEntityMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("此模板为空，请检查模板合法性", "SingleDeclareReportImportHelper_3", "taxc-bdtaxr", new Object[0]));
        }


        // Files are handled one by one. A business or runtime failure in one file is logged and
        // appended to message, and the loop moves on to the next file. A blank url is thrown
        // outside the try block, so it ends the whole import instead.
        for (int i = 0; i < filelist.size(); i++) {
            Map<String, Object> fileMap = filelist.get(i);

            String file_url = (String) fileMap.get("url");
            String fileName = (String) fileMap.get("name");
            if (StringUtils.isBlank(file_url)) {
                throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "SingleDeclareReportImportHelper_4", "taxc-bdtaxr", new Object[0]));
            }
            InputStream inputStream = service.getInputStream(file_url);
            Workbook hssfWorkbook = ExcelUtils.getWorkbook(inputStream);

            // This map is read with the FALSE flag and kept in excelDataMap; it feeds both the
            // type check and the actual import.
            excelDataMap = ExcelUtils.readDataToMap(hssfWorkbook, Boolean.FALSE, getView());

            // A fresh handler is created for every file from the same typeId.
            handler = ImportHandlerFactory.createHandler(typeId);
            ///初步校验excel模板数据
            try {
                // First check: the workbook must match the template. A failure throws and is
                // reported as this file's import error.
                ValidDataResultVo validDataResultVo = handler.validExcelType(excelDataMap, templateContent);
                if (!validDataResultVo.getSuccess()) {
                    throw new KDBizException(validDataResultVo.getMessage());
                }
                // Second check, run on a map read with the TRUE flag. A failure here does not
                // reject the file: it shows a justContinue confirm that carries the file url, and
                // the file is imported only later through doContinue.
                Map<String, String> importExcelDataMap = ExcelUtils.readDataToMap(hssfWorkbook, Boolean.TRUE, getView());
                validDataResultVo = handler.validExcelData(importExcelDataMap, templateContent);
                if (!validDataResultVo.getSuccess()) {
                    confirmTips("justContinue", validDataResultVo.getMessage(), file_url, getView(), getPlugin());
                } else {
                    handleInputStream(handler, excelDataMap, templateEntityMap, sheetsMaps, templateId, typeId );
                }
            } catch (KDBizException e) {
                logger.error(e);
                // Business errors are reported per file, with the file name; other runtime errors
                // get a generic text, and only the log holds their details.
                message.append(String.format(ResManager.loadKDString("【%1$s】导入失败。错误信息：%2$s", "SingleDeclareReportImportHelper_5", "taxc-bdtaxr", new Object[0]), fileName, e.getMessage())).append("\r\n");
            } catch (RuntimeException e1) {
                logger.error(e1);
                message.append(ResManager.loadKDString("系统异常，请联系管理员查看日志分析。", "SingleDeclareReportImportHelper_6", "taxc-bdtaxr", new Object[0])).append("\r\n");
            } finally {
                // The stream is closed even when validation or import throws.
                if (inputStream != null) {
                    FileUtils.safeClose(inputStream);
                }
            }
        }
        // Shows the collected errors and any overwrite or draft confirm produced by the processed
        // files.
        afterImportHandle(message);
    }

    /**
     * 导入后续事件处理
     *
     * @param message
     */
    private void afterImportHandle(StringBuilder message) {
        // Shows accumulated errors; the checks skip an empty builder and the literal text "null".
        if (message.length() > 0 && !"null".equals(message.toString()) && !"".equals(message.toString())) {
            this.getView().showErrorNotification(message.toString());
        }

        // Overwrite handling needs at least one cached existing report plus some wording.
        // Interrupt wording takes precedence: it is shown as an error and nothing is put in the
        // page cache, so no report from this batch is overwritten.
        if (RECACHELIST.size() > 0 && (MARKWORDS.length() > 0 || INTERRUPT_WORDS.length() > 0)) {
            if(INTERRUPT_WORDS.length() > 0){
                this.getView().showErrorNotification(INTERRUPT_WORDS);
                return;
            }
            // Draft conflicts are cached here too, so that doOverride can show the draft confirm
            // once the overwrite confirm has been accepted.
            this.getView().getPageCache().put(BILLCACHE, JSONArray.toJSONString(BILLCACHELIST));
            this.getView().getPageCache().put("billmarkwords", BILLMARKWORDS);
            String reCache = JSONArray.toJSONString(RECACHELIST);
            this.getView().getPageCache().put(RECACHE, reCache);
            // doOverride checks the callback id sbboverridereport to decide that it should read
            // RECACHE.
            ConfirmCallBackListener callBack = new ConfirmCallBackListener("sbboverridereport", getPlugin());
            this.getView().showConfirm(String.format(ResManager.loadKDString("系统中已存在\r\n%s请确认是否覆盖？", "SingleDeclareReportImportHelper_7", "taxc-bdtaxr", new Object[0]), MARKWORDS), MessageBoxOptions.OKCancel, callBack);
            return;
        }


        // When no overwrite is pending, draft conflicts go straight to the draft confirm.
        if (BILLCACHELIST.size() > 0 && BILLMARKWORDS.length() > 0) {
            String billCache = JSONArray.toJSONString(BILLCACHELIST);
            this.getView().getPageCache().put(BILLCACHE, billCache);
            showDraftConfirm(BILLMARKWORDS);
        }
    }

    /**
     * Asks whether to continue despite edited draft data. The Cancel button is relabelled to give
     * up and Yes to continue; the draftoverride callback makes doOverride replay BILLCACHE.
     */
    private void showDraftConfirm(String billMarkWords) {
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("放弃引入", "SingleDeclareReportImportHelper_8", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续引入", "SingleDeclareReportImportHelper_9", "taxc-bdtaxr", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("draftoverride", getPlugin());
        this.getView().showConfirm(String.format(ResManager.loadKDString("%s属期底稿中存在编辑的底稿数据，继续操作将删除底稿数据，可选择以下操作", "SingleDeclareReportImportHelper_10", "taxc-bdtaxr", new Object[0]), billMarkWords), "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }


    /**
     * 导入文件处理
     *
     * @param handler
     * @param importExcelDataMap
     * @param templateEntityMap
     * @param sheetsMaps
     * @param templateId
     * @param typeId
     */
    private void handleInputStream(ImportExcelHandler handler, Map<String, String> importExcelDataMap, Map<String, EntityField> templateEntityMap, final Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps, long templateId, final String typeId) {
        // Turns one workbook's cell map into resultMap, keyed entity#row#field, then validates it
        // and either saves it or caches it for a confirm. Clearing NO_BLANK_SHEETS first means
        // only this file's filled sheets are counted.
        NO_BLANK_SHEETS.clear();
        Map<String, FormulaVo> formulaVoMap = CacheFormulaService.getCellFormulas(templateId);
        DynamicObject template = TemplateUtils.getTemplateObjectById(String.valueOf(templateId));
        // The handler's parsed main declaration info is passed to every setValue call and to the
        // dynamic-row helpers.
        Map<String, Object> declareMainInfos = handler.parseDeclareMainInfos(importExcelDataMap, sheetsMaps);
        Map<String, String> resultMap = new HashMap(templateEntityMap.size());
        // Last used line per sheet. Its key set also serves as the list of sheet names that is
        // cached and later sent on save.
        Map<String, Integer> excelLastLineMap = TemplateImportServiceHelper.getLastLine(importExcelDataMap);
        Map<String, String> excelIndex2DynamicRowNoMap = TemplateImportServiceHelper.getExcelIndex2DynamicRowNoMap(templateId, templateEntityMap);
        // 申报表 行 索引Map< 动态表头的nodeNum, 行索引 集合>
        Map<String, List<Integer>> dynRowIndexMap = TemplateImportServiceHelper.getDynRowIndexMap(resultMap, formulaVoMap, excelIndex2DynamicRowNoMap, importExcelDataMap, templateExcelDataMap, templateEntityMap, excelLastLineMap, declareMainInfos);
        // 申报表 行 索引偏移量 《动态表头的nodeNum, 行索引 》
        Map<String, Integer> offsets = TemplateImportServiceHelper.getOffsets(dynRowIndexMap, templateEntityMap, excelIndex2DynamicRowNoMap);
        // importDataVo collects org, org name, period, registration time and business number while
        // cells are read. The validations after the loop depend on the matching cells having set
        // these values.
        ImportDataVo importDataVo = new ImportDataVo();
        // Template number; the VAT detail checks below depend on its prefix, and it stays null
        // when no template is found.
        String number = null;
        if (template != null) {
            number = template.getString("number");
        }
        // 解析excel数据
        for (Map.Entry<String, List<Map.Entry<String, EntityField>>> sheet : sheetsMaps.entrySet()) {
            String sheetName = sheet.getKey();
            // The TEMPLATE_ID sheet holds no report cells and is skipped.
            if ("TEMPLATE_ID".equals(sheetName)) {
                continue;
            }
            List<Map.Entry<String, EntityField>> sheetMapList = sheet.getValue();
            // Cells are sorted numerically by row, then by column, so Sheet1#10#1 comes after
            // Sheet1#9#5, the reverse of plain string order.
            Comparator<Map.Entry<String, EntityField>> comparing1 = Comparator.comparing(s -> Integer.parseInt(s.getKey().split("#")[1]));
            Comparator<Map.Entry<String, EntityField>> comparing2 = Comparator.comparing(s -> Integer.parseInt(s.getKey().split("#")[2]));
            sheetMapList = sheetMapList.stream().sorted(comparing1.thenComparing(comparing2)).collect(Collectors.toList());
            String key = "";
            Iterator<Map.Entry<String, EntityField>> sheetMapListIterator = sheetMapList.iterator();
            while (sheetMapListIterator.hasNext()) {
                Map.Entry<String, EntityField> entry = (Map.Entry<String, EntityField>) sheetMapListIterator.next();
                key = entry.getKey();
                EntityField value = entry.getValue();
                // row is the key without its column, for example Sheet1#12 for Sheet1#12#3. Cells
                // on dynamic rows listed in excelIndex2DynamicRowNoMap are not read one by one
                // here.
                String row = key.substring(0, key.lastIndexOf("#"));
                if (excelIndex2DynamicRowNoMap.containsKey(row)) {
                    continue;
                }
                // Shifts the row number by the offset that dynamic rows above it introduce, so the
                // lookup hits the cell where the uploaded file actually holds this field.
                key = getNewKey(offsets, entry.getKey());
                String inputValue = StringUtil.trim(importExcelDataMap.get(key));
                String entryId = value.getEntityId();
                String ewblxh = value.getEwblxh();
                String fieldId = value.getFieldId();
                // rKey, for example tcvat_nsrxx#1#skssqq, is the resultMap key for this field
                // wherever its cell sits in the workbook.
                String rKey = entryId + "#" + ewblxh + "#" + fieldId;
                if (StringUtils.isNotBlank(inputValue)) {
                    // Taxpayer and main-declaration fields need lookups and cross-field handling;
                    // every other entity goes straight to setValue with the formula map.
                    if ("tcvat_nsrxx".equals(entryId)) {
                        setTcvatNsrxx(formulaVoMap, resultMap, importDataVo, value, inputValue, fieldId, rKey, declareMainInfos);
                    } else if ("tcetr_declare_main".equals(entryId)) {
                        setTcetrDeclareMain(formulaVoMap, resultMap, importDataVo, value, inputValue, fieldId, rKey, declareMainInfos);
                    } else {
                        TemplateImportServiceHelper.setValue(formulaVoMap, resultMap, value, inputValue, rKey, declareMainInfos);
                    }

                    // Only filled cells mark a sheet as non-blank.
                    if (!NO_BLANK_SHEETS.contains(sheetName)) {
                        NO_BLANK_SHEETS.add(sheetName);
                    }
                } else if ("Decimal".equals(value.getFieldType())) {
                    resultMap.put(rKey, "0");
                }
            }
        }
        // 放置其他公式节点必要的数据（extraData）
        handler.initImportData(importDataVo, resultMap);
        // For templates whose number starts with VAT, every detail row whose amount columns sum to
        // non-zero must have its code field. For example, jsxm row 3 with qcye 100 and no
        // tcvat_ybnsr_jsxm#3#swsxdm raises an error naming row 3. jsxm rows 2 to 10 and msxm rows
        // 4 to 15 are checked.
        if (null != number && number.startsWith("VAT")) {
            for (int i = 2; i < 11; i++) {
                BigDecimal totalmsxm = calcTotalAmount(resultMap, "tcvat_ybnsr_jsxm#" + i + "#qcye", "tcvat_ybnsr_jsxm#" + i + "#bqfse", "tcvat_ybnsr_jsxm#" + i + "#bqydjse", "tcvat_ybnsr_jsxm#" + i + "#bqsjdjse", "tcvat_ybnsr_jsxm#" + i + "#qmye");
                if (totalmsxm.compareTo(BigDecimal.ZERO) != 0 && null == resultMap.get("tcvat_ybnsr_jsxm#" + i + "#swsxdm") ) {
                    throw new KDBizException(String.format(ResManager.loadKDString("减免税申报明细表第%s行存在明细行数据未填写减免性质代码。","SingleDeclareReportImportHelper_11", "taxc-bdtaxr", new Object[0]), i));
                }
            }
            for (int i = 4; i < 16; i++) {
                BigDecimal totalmsxm = calcTotalAmount(resultMap, "tcvat_ybnsr_msxm#" + i + "#mzzzsxmxse", "tcvat_ybnsr_msxm#" + i + "#bqsjkcje", "tcvat_ybnsr_msxm#" + i + "#kchmsxse", "tcvat_ybnsr_msxm#" + i + "#mse");
                if (totalmsxm.compareTo(BigDecimal.ZERO) != 0 && null == resultMap.get("tcvat_ybnsr_msxm#" + i + "#swsxdm") ) {
                    throw new KDBizException(String.format(ResManager.loadKDString("减免税申报明细表第%s行存在明细行数据未填写免税性质代码。","SingleDeclareReportImportHelper_12", "taxc-bdtaxr", new Object[0]), i));
                }
            }
        }
        // 校验经办人身份证号
        validOperatorno(typeId , template, resultMap);
        // These values come from cells handled by setTcvatNsrxx or setTcetrDeclareMain. A file
        // without an organization cell leaves orgid empty, and validateDates then rejects it.
        String orgid = importDataVo.getOrgId();
        Date startDate = importDataVo.getStartDate();
        Date endDate = importDataVo.getEndDate();
        // 校验期间 及 主体信息 是否能引入
        validateDates(orgid, typeId, templateId, startDate, endDate, importDataVo.getRegisterTime());
        //校验缴款记录
        this.validatePayRecord(importDataVo,typeId);
        // 获取需要隐藏的
        List<String> hideSheets = null;
        // Only some types have a hide service. When one exists, the org id must parse as a long
        // here.
        declareReportHideService = DeclareReportHideFactory.createHandler(typeId);
        if(declareReportHideService != null){
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setOrgId(Long.valueOf(orgid));
            requestModel.setTemplateId(templateId);
            requestModel.setTemplateType(typeId);
            requestModel.setSkssqq(DateUtils.format(startDate));
            requestModel.setSkssqz(DateUtils.format(endDate));
            hideSheets = declareReportHideService.hideSheets(requestModel);

            // retainAll keeps only sheets that are both filled and hidden; any such sheet aborts
            // the import, and the error names them.
            if(!CollectionUtils.isEmpty(NO_BLANK_SHEETS) &&! CollectionUtils.isEmpty(hideSheets)){
                logger.info("notBlankSheet:{}, hideSheets:{}" , JSONObject.toJSONString(NO_BLANK_SHEETS),JSONObject.toJSONString(hideSheets));
                NO_BLANK_SHEETS.retainAll(hideSheets);
                logger.info("取交集后notBlankSheet:{}", JSONObject.toJSONString(NO_BLANK_SHEETS));
                if(!CollectionUtils.isEmpty(NO_BLANK_SHEETS)){
                    throw new KDBizException(String.format(ResManager.loadKDString("%s隐藏页签单元格不能填值。", "SingleDeclareReportImportHelper_13", "taxc-bdtaxr", new Object[0])
                            , StringUtil.join(NO_BLANK_SHEETS)));
                }
            }

            // Fields are tracked by report id. An id is removed from resultMap only when every
            // sheet holding it is hidden; for example, an id present on hidden sheet S2 and
            // visible sheet S1 is kept.
            if(!CollectionUtils.isEmpty(hideSheets)){

                Set<String> removedKeys = new HashSet<>();
                Set<String> saveKeys = new HashSet<>();
                //清除隐藏sheet页+html对应的字段数据
                for(Map.Entry<String, List<Map.Entry<String, EntityField>>> entry : sheetsMaps.entrySet()){
                    List<Map.Entry<String, EntityField>> fields = entry.getValue();
                    if(hideSheets.contains(entry.getKey())){
                        //需清除
                        fields.forEach(el->removedKeys.add(el.getValue().getReportId()));
                        continue;
                    }
                    //保留
                    fields.forEach(el->saveKeys.add(el.getValue().getReportId()));
                }
                //待清除的key
                Set<String> differenKeys = Sets.difference(removedKeys, saveKeys);
                if(!CollectionUtils.isEmpty(differenKeys)){
                    differenKeys.forEach(k -> resultMap.remove(k));
                }
            }

        }

        // The handler looks for a report with the same org, type and period, also given resultMap.
        // A hit reuses that report's id; otherwise a new id is generated from the tcvat_nsrxx
        // sequence.
        DynamicObject reportExistsId = handler.queryReportExistsId(new ImportDataVo(orgid, typeId, startDate, endDate, resultMap));

        String reportId = reportExistsId != null && StringUtil.isNotEmpty(reportExistsId.getString("id"))
                ? reportExistsId.getString("id") : String.valueOf(DB.genLongId(DECLARE_ENTITY_ID));
        String taxLimit = null;
        String mainTable = TemplateUtils.getMainTableByTemplateId(templateId);
        String oldBillno = null;
        //获取申报表的版本类型，最初提交为：zcsb
        String oldVersionType = null;
        // When a main table exists, the stored bill number and version type are read for this id.
        // For a newly generated id both stay null, and new values are made below.
        if (mainTable != null) {
            oldBillno = getOldBillno(reportId, mainTable);
            oldVersionType = DeclareUtils.getVersionType(reportId, mainTable);
        }

        // These three types keep their system fields under tcetr_declare_main; every other type
        // uses tcvat_nsrxx.
        if ("drawback".equals(typeId) || "etrsc".equals(typeId) || "etrscsum".equals(typeId)) {
            resultMap.put("tcetr_declare_main#1#templateid", String.valueOf(templateId));
            resultMap.put("tcetr_declare_main#1#type", typeId);
            resultMap.put("tcetr_declare_main#1#declarestatus", "editing");
            resultMap.put("tcetr_declare_main#1#id", reportId);
            resultMap.put("tcetr_declare_main#1#sourcetype", "2");
            resultMap.put("tcetr_declare_main#1#billstatus", "C");
            // A new report gets a bill number from getBillNo, based on the declared month; an
            // existing report keeps its number.
            if (null == oldBillno) {
                resultMap.put("tcetr_declare_main#1#billno", getBillNo(handler, typeId, orgid, reportId, resultMap.get("tcetr_declare_main#1#month")));
            } else {
                resultMap.put("tcetr_declare_main#1#billno", oldBillno);
            }
            // Modify and create times both take the current time, formatted yyyy-MM-dd HH:mm:ss,
            // and the current user becomes both modifier and creator.
            resultMap.put("tcetr_declare_main#1#modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            resultMap.put("tcetr_declare_main#1#createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            resultMap.put("tcetr_declare_main#1#modifier", RequestContext.get().getUserId());
            resultMap.put("tcetr_declare_main#1#creator", RequestContext.get().getUserId());
        } else {
            // dkdj stamps the current day as the declare date. whsyjsf copies three totals from
            // its main sheet into tctb_declare_entry, using "0" when a total is absent.
            if("dkdj".equals(typeId)){
                //申报日期默认当前日期
                resultMap.put("tcvat_nsrxx#1#declaredate",DateUtils.format(new Date()));
            }

            else if("whsyjsf".equals(typeId)){
                resultMap.put("tctb_declare_entry#1#bqdybtse",resultMap.getOrDefault("totf_whsyjsf_zb#1#bqybtse","0"));
                resultMap.put("tctb_declare_entry#1#sjje",resultMap.getOrDefault("totf_whsyjsf_zb#1#bqyjfe","0"));
                resultMap.put("tctb_declare_entry#1#qjje",resultMap.getOrDefault("totf_whsyjsf_zb#1#qzqjfe","0"));
            }
            resultMap.put("tcvat_nsrxx#1#templateid", String.valueOf(templateId));
            resultMap.put("tcvat_nsrxx#1#type", typeId);
            // The declare status is set to editing unless typeId occurs within the text FR0011;
            // contains is called on that literal.
            if(!"FR0011".contains(typeId)){
                resultMap.put("tcvat_nsrxx#1#declarestatus", "editing");
            }
            resultMap.put("tcvat_nsrxx#1#paystatus", "unpaid");
            // Bill status is A when isTcvatAudit returns true and C otherwise; orgid must parse as
            // a long.
            resultMap.put("tcvat_nsrxx#1#billstatus", isTcvatAudit(Long.valueOf(Long.parseLong(orgid))) ? "A":"C");
            resultMap.put("tcvat_nsrxx#1#datatype", "2");
            resultMap.put("tcvat_nsrxx#1#id", reportId);
            resultMap.put("tcvat_nsrxx#1#archivestatus", "unfiled");
            // New reports start with version type zcsb; re-imports keep the stored bill number and
            // version type.
            if (null == oldBillno) {
                resultMap.put("tcvat_nsrxx#1#billno", getBillNo(handler, typeId, orgid, reportId, resultMap.get("tcvat_nsrxx#1#skssqz")));
                resultMap.put("tcvat_nsrxx#1#versiontype", "zcsb");
            } else {
                resultMap.put("tcvat_nsrxx#1#billno", oldBillno);
                resultMap.put("tcvat_nsrxx#1#versiontype", oldVersionType);
            }
            resultMap.put("tcvat_nsrxx#1#modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            resultMap.put("tcvat_nsrxx#1#createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            resultMap.put("tcvat_nsrxx#1#modifier", RequestContext.get().getUserId());
            resultMap.put("tcvat_nsrxx#1#creator", RequestContext.get().getUserId());
            // The tax limit is derived from the period and is also cached for overwrites.
            taxLimit = DateUtils.getTaxLimit(startDate, endDate);
            resultMap.put("tcvat_nsrxx#1#taxlimit", taxLimit);
            // The remaining taxpayer fields get fixed values; serialno starts at "0".
            resultMap.put("tcvat_nsrxx#1#apanage", "—");
            resultMap.put("tcvat_nsrxx#1#tcrettype", "fcscztdsys");
            resultMap.put("tcvat_nsrxx#1#sblx", "1");
            resultMap.put("tcvat_nsrxx#1#serialno", "0");
        }
        // The handler's final check sees the completed map, system fields included; a failure
        // aborts this file.
        ValidDataResultVo validDataResultVo = handler.validResultMap(importDataVo, resultMap, template);
        if (!validDataResultVo.getSuccess()) {
            throw new KDBizException(validDataResultVo.getMessage());
        }
        String startdateStr = DateUtils.format(startDate);
        String enddateStr = DateUtils.format(endDate);
        // An existing report is not saved now. The map and its context are cached for the
        // overwrite confirm, and wording is added according to the type.
        if (reportExistsId != null) {
            Map<String, String> cacheMap = new HashMap<>();
            cacheMap.put("orgid", orgid);
            cacheMap.put("startdate", startdateStr);
            cacheMap.put("enddate", enddateStr);
            cacheMap.put("typeid", typeId);
            cacheMap.put("taxlimit", taxLimit);
            cacheMap.put("templateId", String.valueOf(templateId));
            // taxauthority and businessno come from the identifier and business-number cells;
            // doOverride passes them to deleteReport through ImportDataVo.
            cacheMap.put("taxauthority",resultMap.get("tcvat_nsrxx#1#taxauthority"));
            cacheMap.put("businessno",resultMap.get("tcvat_nsrxx#1#businessno"));
            cacheMap.put("reportId", reportId);
            // The whole map is serialized as JSON so that doOverride can rebuild it.
            cacheMap.put("resultMap", SerializationUtils.toJsonString(resultMap));
            // Sheet names are joined with commas here and split again in doOverride.
            cacheMap.put("sheetNames", String.join(",", excelLastLineMap.keySet()));
            RECACHELIST.add(cacheMap);

            // Dates in messages follow the current user's date format.
            String dataFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
            String sDate = DateUtils.format(startDate, dataFormat);
            String eDate = DateUtils.format(endDate, dataFormat);
            // etrscsum, qtsf_tysbb, qtsf_fsstysbb and existing reports with datatype 3 add to
            // INTERRUPT_WORDS, which blocks the overwrite confirm. etrscsum also reaches the final
            // else below and adds to MARKWORDS.
            if ("etrscsum".equals(typeId)) {
                INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】的申报表已经存在，不允许覆盖。", "SingleDeclareReportImportHelper_15", "taxc-bdtaxr", new Object[0]), importDataVo.getOrgName(), sDate, eDate);
            }
            // drawback replaces MARKWORDS with its own line, which includes the batch number. The
            // latyj, latwp and final branches pass the earlier wording in through %1$s instead.
            if ("drawback".equals(typeId)) {
                String batchNo = resultMap.get("tcetr_declare_main#1#batchno");
                MARKWORDS = String.format(ResManager.loadKDString("%1$s在%2$s-%3$s期间%4$s批次的申报表，", "SingleDeclareReportImportHelper_16", "taxc-bdtaxr", new Object[0]), importDataVo.getOrgName(), sDate, eDate, batchNo);
            } else if("qtsf_tysbb".equals(typeId) || "qtsf_fsstysbb".equals(typeId)) {
                INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】的申报表已经存在，不允许覆盖。", "SingleDeclareReportImportHelper_15", "taxc-bdtaxr", new Object[0]),importDataVo.getOrgName(), sDate, eDate);
            } else if ("3".equals(reportExistsId.getString("datatype"))) {
                //因为发生在引入过程，所以直接阻止后续流
                INTERRUPT_WORDS = INTERRUPT_WORDS
                        + String.format(ResManager
                        .loadKDString("【%1$s】【%2$s】【%3$s】存在税局下载的申报表，不允许再次引入。",
                                "SingleDeclareReportImportHelper_17", "taxc-bdtaxr",
                                new Object[0]), importDataVo.getOrgName(), sDate, eDate);
            } else if ("latyj".equals(typeId) || "latwp".equals(typeId)) {
                MARKWORDS = String.format(ResManager.loadKDString("%1$s【%2$s】【%3$s】【%4$s】【%5$s】的申报表，", "SingleDeclareReportImportHelper_18", "taxc-bdtaxr", new Object[0]),
                        MARKWORDS, importDataVo.getOrgName(), resultMap.get("tcret_tdzzs_base_tax#1#proname"),sDate, eDate);
            }  else {
                MARKWORDS = String.format(ResManager.loadKDString("%1$s【%2$s】【%3$s】【%4$s】的申报表，", "SingleDeclareReportImportHelper_19", "taxc-bdtaxr", new Object[0]),
                        MARKWORDS, importDataVo.getOrgName(), sDate, eDate);
            }
        } else {
            // For a new report, a draft with nssb status for the same org and period blocks the
            // save. The data is cached in BILLCACHELIST, and the taxpayer name is added for the
            // draft confirm. The method then returns without saving.
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeId);
            if(Objects.nonNull(templateEnum)){
                DynamicObject object = StatusUtils.queryOne(templateEnum.getDraftType(), orgid, startdateStr, enddateStr, "nssb");
                if(Objects.nonNull(object)){
                    Map<String, String> cacheMap = new HashMap<>();
                    cacheMap.put("orgid", orgid);
                    cacheMap.put("startdate", startdateStr);
                    cacheMap.put("enddate", enddateStr);
                    cacheMap.put("typeid", typeId);
                    cacheMap.put("taxlimit", taxLimit);
                    cacheMap.put("templateId", String.valueOf(templateId));
                    cacheMap.put("reportId", reportId);
                    cacheMap.put("resultMap", SerializationUtils.toJsonString(resultMap));
                    cacheMap.put("sheetNames", String.join(",", excelLastLineMap.keySet()));
                    BILLCACHELIST.add(cacheMap);

                    TaxResult<DynamicObject> dynamicObjectTaxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(orgid));
                    BILLMARKWORDS = BILLMARKWORDS + "【" + dynamicObjectTaxResult.getData().getString("taxpayer") + "】【" + startdateStr + "】【" +
                            enddateStr + "】"+"\r\n";
                    return;
                }
            }
            // With no existing report and no draft conflict, the data is saved at once.
            saveDataAndRefresh(templateId, typeId, new ArrayList<>(excelLastLineMap.keySet()), resultMap, reportId, orgid, startdateStr, enddateStr);
        }
    }

    /**
     * Delegates the payment-record check to the current handler, which must already be created for
     * typeId.
     */
    private void validatePayRecord(ImportDataVo importDataVo , String typeId) {
        this.handler.checkPayRecord(importDataVo.getOrgId(),importDataVo.getStartDate(),importDataVo.getEndDate(),typeId);
    }

    /**
     * Returns true only when the form's app is tcvat and the org's importisaudit parameter is
     * false.
     */
    private boolean isTcvatAudit(Long orgid) {
        String appId = getView().getFormShowParameter().getAppId();
        if ("tcvat".equals(appId) && !SystemParamUtil.getZeroDeclareParameter("tcvat", "importisaudit", orgid)) {
            return true;
        }
        return false;
    }

    /**
     * Applies only to qtsf_tysbb, qtsf_fsstysbb, and qysdsjb with number CITQR2021 or CITQR2023. A
     * non-empty operator id must match the 18-character pattern; an empty value passes.
     */
    private void validOperatorno(String typeId, DynamicObject template, Map<String, String> resultMap) {
        String number = template.getString("number");
        if (typeId.equals("qtsf_tysbb") || typeId.equals("qtsf_fsstysbb") || (typeId.equals("qysdsjb") && ("CITQR2021".equals(number) || "CITQR2023".equals(number)))) {
            String operatorno = resultMap.get("tcvat_nsrxx#1#operatorno");
            if(StringUtil.isNotEmpty(operatorno) && !isIDCard18(operatorno) ) {
                throw new KDBizException(ResManager.loadKDString("经办人身份证不合法。", "SingleDeclareReportImportHelper_20", "taxc-bdtaxr", new Object[0]));
            }
        }
    }

    /**
     * Handles tcetr_declare_main cells. The identifier resolves the organization, the name
     * resolves the registration time, and month sets the period; all other fields go to setValue.
     */
    private void setTcetrDeclareMain(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap, ImportDataVo importDataVo, EntityField value, String inputValue, String fieldId, String rKey, Map<String, Object> declareMainInfos) {
        // The identifier must find a tax main record; its tax org supplies orgid, the org name and
        // the taxpayer name.
        if ("nsrsbh".equals(fieldId)) {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(inputValue);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            if (EmptyCheckUtils.isEmpty(result.getData())) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s：纳税人识别号异常，没有查到相关组织，请检查纳税人识别号的正确性。", "SingleDeclareReportImportHelper_21", "taxc-bdtaxr", new Object[0]), inputValue));
            }
            DynamicObject dobj = result.getData();
            String orgid = dobj.getString("taxorg.id");
            importDataVo.setOrgId(orgid);
            String orgName = dobj.getString("taxorg.org.name");
            importDataVo.setOrgName(orgName);

            resultMap.put("tcetr_declare_main#1#nsrsbh", inputValue);
            resultMap.put("tcetr_declare_main#1#nsrmc", dobj.getString("taxorg.taxpayer"));
            resultMap.put("tcetr_declare_main#1#org", orgid);
        } else if ("nsrmc".equals(fieldId)) {
            DynamicObjectCollection obj = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", inputValue));
            if (CollectionUtils.isEmpty(obj)) {
                throw new KDBizException(ResManager.loadKDString("纳税人名称异常，没有查到相关组织，请检查纳税人名称的正确性。", "SingleDeclareReportImportHelper_22", "taxc-bdtaxr", new Object[0]));
            }
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByTaxpayer(inputValue);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            if (EmptyCheckUtils.isEmpty(result.getData())) {
                throw new KDBizException(String.format(ResManager.loadKDString("引入失败。该组织【%s】纳税主体信息不完整，请先在基础设置-纳税主体信息中完善纳税主体信息。", "SingleDeclareReportImportHelper_23", "taxc-bdtaxr", new Object[0]), inputValue));
            }
            DynamicObject dynamicObject = result.getData();
            Date registerTime = dynamicObject.getDate("registertime");
            importDataVo.setRegisterTime(registerTime);
        } else if ("month".equals(fieldId)) {
            // month must be exactly six digits and is read as yyyyMM. The period runs from that
            // month's first day to its last day, and month, skssqq and skssqz are all stored
            // formatted.
            String regex = "^\\d{6}$";
            if (!inputValue.matches(regex)) {
                throw new KDBizException(ResManager.loadKDString("申报年月填写错误。", "SingleDeclareReportImportHelper_24", "taxc-bdtaxr", new Object[0]));
            }
            Date startDate = DateUtils.stringToDate(inputValue, "yyyyMM");
            Date endDate = DateUtils.getLastDateOfMonth(startDate);
            importDataVo.setStartDate(startDate);
            importDataVo.setEndDate(endDate);
            resultMap.put("tcetr_declare_main#1#month", DateUtils.format(startDate));
            resultMap.put("tcetr_declare_main#1#skssqq", DateUtils.format(startDate));
            resultMap.put("tcetr_declare_main#1#skssqz", DateUtils.format(endDate));
        } else {
            TemplateImportServiceHelper.setValue(formulaVoMap, resultMap, value, inputValue, rKey, declareMainInfos);
        }
    }

    /**
     * Handles tcvat_nsrxx cells. Identifier, name, period bounds and business-number fields are
     * resolved here; everything else goes to setValue.
     */
    private void setTcvatNsrxx(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap, ImportDataVo importDataVo, EntityField value, String inputValue, String fieldId, String rKey, Map<String, Object> declareMainInfos) {
        if (NSRSBH_FIELD_ID.equals(fieldId)) {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(inputValue);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            if (EmptyCheckUtils.isEmpty(result.getData())) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s：纳税人识别号异常，没有查到相关组织，请检查纳税人识别号的正确性。", "SingleDeclareReportImportHelper_21", "taxc-bdtaxr", new Object[0]), inputValue));
            }
            DynamicObject dobj = result.getData();
            String orgid = dobj.getString("taxorg.id");
            String orgName = dobj.getString("taxorg.org.name");
            String appId = getView().getFormShowParameter().getAppId();
            // The zero-declaration check is skipped for the totf app. For any other app, an org
            // whose zerodeclare parameter is set cannot be imported.
            List<String> list = Collections.singletonList("totf");
            if(!list.contains(appId)) {
                boolean zerodeclare =  SystemParamUtil.getZeroDeclareParameter(appId, "zerodeclare", Long.parseLong(orgid));
                if (zerodeclare) {
                    throw new KDBizException(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持引入。", "SingleDeclareReportImportHelper_25", "taxc-bdtaxr", new Object[0]), orgName));
                }
            }
            importDataVo.setOrgId(orgid);
            importDataVo.setOrgName(orgName);
            // The identifier branch writes its values unconditionally, while the name branch below
            // only fills empty keys. Identifier values therefore win whichever cell is read first.
            resultMap.put("tcvat_nsrxx#1#nsrsbh", inputValue);
            resultMap.put("tcvat_nsrxx#1#nsrmc", TaxOrgUtil.getTaxpayer(dobj.getDynamicObject("taxorg")));
            resultMap.put("tcvat_nsrxx#1#taxauthority", dobj.getString("taxoffice.id"));
            resultMap.put("tcvat_nsrxx#1#org", orgid);
        } else if (NSRMC_FIELD_ID.equals(fieldId)) {
            DynamicObjectCollection obj = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", inputValue));
            if (CollectionUtils.isEmpty(obj)) {
                throw new KDBizException(ResManager.loadKDString("纳税人名称异常，没有查到相关组织，请检查纳税人名称的正确性。", "SingleDeclareReportImportHelper_22", "taxc-bdtaxr", new Object[0]));
            }
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByTaxpayer(inputValue);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            if (EmptyCheckUtils.isEmpty(result.getData())) {
                throw new KDBizException(String.format(ResManager.loadKDString("引入失败。该组织【%s】纳税主体信息不完整，请先在基础设置-纳税主体信息中完善纳税主体信息。", "SingleDeclareReportImportHelper_23", "taxc-bdtaxr", new Object[0]), inputValue));
            }
            DynamicObject dynamicObject = result.getData();
            if (ObjectUtils.isEmpty(resultMap.get("tcvat_nsrxx#1#nsrmc"))) {
                resultMap.put("tcvat_nsrxx#1#nsrmc", inputValue);
            }
            if (ObjectUtils.isEmpty(resultMap.get("tcvat_nsrxx#1#nsrsbh"))) {
                resultMap.put("tcvat_nsrxx#1#nsrsbh", TaxOrgUtil.getUnifiedsocialcode(dynamicObject.getDynamicObject("taxorg")));
            }
            if (ObjectUtils.isEmpty(resultMap.get("tcvat_nsrxx#1#org"))) {
                resultMap.put("tcvat_nsrxx#1#org", dynamicObject.getString("taxorg.id"));
            }
            // The registration time feeds the rule in validateDates that it may not fall after the
            // period end.
            Date registertime = dynamicObject.getDate("registertime");
            importDataVo.setRegisterTime(registertime);
        } else if (START_FIELD_ID.equals(fieldId)) {
            // The raw text goes into resultMap and the parsed date into importDataVo;
            // formatDateStr rejects blank or malformed values.
            Date startDate = formatDateStr(inputValue);
            resultMap.put("tcvat_nsrxx#1#skssqq", inputValue);
            importDataVo.setStartDate(startDate);
        } else if (END_FIELD_ID.equals(fieldId)) {
            Date endDate = formatDateStr(inputValue);
            resultMap.put("tcvat_nsrxx#1#skssqz", inputValue);
            importDataVo.setEndDate(endDate);
        }else if(BUSNIESSNOLIST.contains(fieldId)) {
            resultMap.put("tcvat_nsrxx#1#businessno", inputValue);
            importDataVo.setBusinessno(inputValue);
        }else {
            TemplateImportServiceHelper.setValue(formulaVoMap, resultMap, value, inputValue, rKey, declareMainInfos);
        }
    }

    /**
     * Applies the dynamic-row offset to a cell key; for example, Sheet1#5#3 with offset 2 becomes
     * Sheet1#7#3. With an empty offsets map or an offset of 0, the key is returned unchanged. When
     * the map is non-empty, it must contain the key.
     */
    private String getNewKey(Map<String, Integer> offsets, String key) {
        String[] split = key.split("#");
        Integer oldNum = Integer.valueOf(split[1]);
        Integer offSet = 0;
        if(!offsets.isEmpty()) {
            offSet = offsets.get(key);
        }
        if(offSet == 0) {
            return key;
        }
        Integer newNum = oldNum + offSet;
        split[1] = String.valueOf(newNum);
        key = String.join("#",split);
        return key;
    }

    /**
     * Adds up the listed resultMap values with BigDecimalUtil, starting from zero.
     */
    private BigDecimal calcTotalAmount(Map<String, String> dataResult, String... keys) {
        BigDecimal result = BigDecimal.ZERO;
        for (String key : keys) {
            BigDecimal decimal = BigDecimalUtil.toBigDecimal(dataResult.get(key));
            result = BigDecimalUtil.addObject(result, decimal);
        }
        return result;
    }

    /**
     * Replays cached imports after a confirm: sbboverridereport reads RECACHE and draftoverride
     * reads BILLCACHE. For each entry it deletes the existing report, deletes nssb drafts for
     * types that have a TemplateEnum, and saves the cached map.
     */
    @Override
    public void doOverride(String callBackId) {
        IPageCache pageCache = this.getView().getPageCache();
        String jsonCache = "";
        if ("sbboverridereport".equals(callBackId)) {
            jsonCache = pageCache.get(RECACHE);
        }

        if ("draftoverride".equals(callBackId)) {
            jsonCache = pageCache.get(BILLCACHE);
        }
        List<Map> cacheList = JSON.parseArray(jsonCache, Map.class);
        for (Map<String, String> cacheMap : cacheList) {
            String orgid = cacheMap.get("orgid");
            String startdate = cacheMap.get("startdate");
            // Dates are rebuilt from the cached formatted strings with the default format.
            Date skssqq = DateUtils.stringToDate(startdate);
            String enddate = cacheMap.get("enddate");
            Date skssqz = DateUtils.stringToDate(enddate);
            String typeid = cacheMap.get("typeid");
            String taxlimit = cacheMap.get("taxlimit");
            String businessno = cacheMap.get("businessno");
            String taxauthority = cacheMap.get("taxauthority");

            // sheetNames was joined with commas when it was cached.
            List<String> sheetNames = Arrays.asList(String.valueOf(cacheMap.get("sheetNames")).split(","));

            Map<String, String> resultMap = SerializationUtils.fromJsonString(cacheMap.get("resultMap"), Map.class);
            // The vo carries taxauthority and businessno as well, so deleteReport targets the same
            // report that was found during import.
            ImportDataVo vo = new ImportDataVo(orgid, typeid, skssqq, skssqz, taxlimit, taxauthority,businessno);
            vo.setResultMap(resultMap);
            // 删除已存在的申报数据
            TemplateUtils.deleteReport(vo);
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeid);
            /*
             * 根据组织，期间和模板删除底稿信息
             */
            if(Objects.nonNull(templateEnum)){
                StatusUtils.delete(templateEnum.getDraftType(), orgid, startdate, enddate, "nssb");
                StatusUtils.deleteDraftByTemplateType(templateEnum, orgid, startdate, enddate, "nssb");
            }
            String templateId = cacheMap.get("templateId");
            String reportId = cacheMap.get("reportId");
            // Each entry is saved in turn through the same path as a direct import.
            saveDataAndRefresh(Long.parseLong(templateId), typeid, sheetNames, resultMap, reportId, orgid, startdate, enddate);
        }
        // After an overwrite, any draft conflicts cached by afterImportHandle get their own
        // confirm. The key is removed first so the prompt appears only once.
        String pendingWords = pageCache.get("billmarkwords");
        if ("sbboverridereport".equals(callBackId) && StringUtils.isNotEmpty(pendingWords)) {
            pageCache.remove("billmarkwords");
            showDraftConfirm(pendingWords);
        }
    }


    /**
     * Imports a file after the user accepts the justContinue warning. It reloads template data and
     * the workbook from the url and calls handleInputStream directly, skipping validExcelType and
     * validExcelData. Errors go into one message, and afterImportHandle runs just as in doImport.
     */
    @Override
    public void doContinue(String file_url) {
        if (StringUtils.isBlank(file_url)) {
            throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "SingleDeclareReportImportHelper_4", "taxc-bdtaxr", new Object[0]));
        }
        StringBuilder message = new StringBuilder();
        // The stream comes from FileUtils by url here, not from the attachment file service that
        // doImport uses.
        InputStream inputStream = FileUtils.getFileInputStream(file_url);
        try {
            EntryGrid entry = this.getView().getControl(ENTRYENT_FINANCIAL_STATEMENTS);
            // The grid selection is read again, so the template row must still be selected when
            // the confirm is accepted.
            int[] rows = entry.getSelectRows();
            Workbook hssfWorkbook = ExcelUtils.getWorkbook(inputStream);
            templateId = (long) this.getView().getModel().getValue("id", rows[0]);
            typeId = (String) this.getView().getModel().getValue("typeid", rows[0]);
            templateEntityMap = TemplateShowUtils.queryTemplateFieldByTmpId(templateId, "bdtaxr_template_main");
            templateExcelDataMap = TemplateShowUtils.getTemplateExcelDataMap(templateId);
            sheetsMaps = templateEntityMap.entrySet().stream().collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));
            excelDataMap = ExcelUtils.readDataToMap(hssfWorkbook, Boolean.FALSE, getView());

            handler = ImportHandlerFactory.createHandler(typeId);
            handleInputStream(handler, excelDataMap, templateEntityMap, sheetsMaps, templateId, typeId);
        } catch (KDBizException ex) {
            logger.error(ex);
            String error = ex.getMessage();
            message.append(ResManager.loadKDString("导入失败。错误信息：", "SingleDeclareReportImportHelper_26", "taxc-bdtaxr", new Object[0])).append(error).append("\r\n");
        } catch (RuntimeException e1) {
            logger.error(e1);
            message.append(ResManager.loadKDString("系统异常，请联系管理员查看日志分析。", "SingleDeclareReportImportHelper_6", "taxc-bdtaxr", new Object[0])).append("\r\n");
        } finally {
            if (inputStream != null) {
                FileUtils.safeClose(inputStream);
            }
        }
        afterImportHandle(message);
    }

    /**
     * Saves one report under a distributed lock. The steps are: notify the import sheets,
     * calculate formulas, delete history, convert the rows, send sync messages, refresh, create
     * the refund, run the risk scan and clean up. Finally it reports success on the parent view
     * and closes this form.
     */
    private void saveDataAndRefresh(long templateId, String templatetype, List<String> sheetNames, Map<String, String> resultMap, String reportId, String orgid, String startDate, String endDate) {
        // The key is the same for every import of one org, period and type. A concurrent save of
        // that report waits up to the tryLock limit of 30000, then fails with a busy message.
        String key = String.format("%s_%s_%s_%s", orgid, startDate, endDate, templatetype);
        DeclareRequestModel requestModel = declareService.getRequestModel(orgid, templatetype, startDate, endDate, templateId);
        requestModel.setId(Long.parseLong(reportId));

        // The sheet notification is sent before the lock is taken.
        declareReportImportService = DeclareReportImportFactory.createHandler(templatetype);
        if(declareReportImportService != null){
            declareReportImportService.sendImportSheets(requestModel, sheetNames);
        }
        DLock lock = DLock.create(key);
        boolean locked = lock.tryLock(30000);
        if (!locked) {
            throw new KDBizException(ResManager.loadKDString("数据正在处理中，请稍后再试。", "SingleDeclareReportImportHelper_36", "taxc-bdtaxr", new Object[0]));
        }
        try {
            if (locked) {
                Map<String, String> metadata = new TemplateServiceImpl().getMetadata(templateId);
                Map<String, EntityField> typeMap = TaxDeclarePluginService.getAllFieldTypeToShow(metadata);
                // Formula calculation runs on resultMap before it is converted to tables.
                ImportReportCalService.cal(templateId, templatetype, orgid, startDate, endDate, resultMap,typeMap);
                // Declaration history for this report id is deleted before the new rows are
                // produced.
                DeleteServiceHelper.delete("tctb_declare_his", new QFilter[]{new QFilter("sbbid", "=", reportId)});
                // returnMap holds the row collections per entity. Its tcvat_nsrxx collection
                // drives the refresh message, the tax refund and the dynamic-row lookup.
                Map<String, DynamicObjectCollection> returnMap = DataSaveService.mapToTableFormat(templateId, resultMap, metadata);
                synchronizeEntryData(Long.parseLong(reportId), templatetype, Long.parseLong(orgid));
                syncQysdsData(reportId,templatetype);
                TableTypeMapTemplateTypeEnum typeEnum = TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templatetype);
                // The refresh message is sent for types with a table-type mapping or for financial
                // types. autoRefreshElement uses table type 2 when there is no mapping.
                if (null != typeEnum || Arrays.asList(ImportDataConstant.getFinancialTypes()).contains(templatetype)) {
                    autoRefreshElement(returnMap.get(DECLARE_ENTITY_ID), typeEnum);
                }
                if (!CollectionUtils.isEmpty(returnMap.get(DECLARE_ENTITY_ID))) {
                    // Taxpayer rows are passed as an array to createTaxRefund with the audit
                    // action; an empty or missing collection skips this step.
                    DeclareUtils.createTaxRefund(returnMap.get(DECLARE_ENTITY_ID).toArray(new DynamicObject[returnMap.get(DECLARE_ENTITY_ID).size()]), "audit");
                }
                // 执行风险扫描
                Map<String, String> businessMap = InitParamsService.getInitParams(requestModel.getTemplateType()).buildBizParam(requestModel);
                String result = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DynamicRowMSService", "getInitedDynData", new Object[]{returnMap, templateId});
                List<DynamicRowModel> dynRowList = JsonUtil.fromJsonList(result, DynamicRowModel.class);
                List<Map<String, String>> checkFormulaList = (List) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "FormulaService", "checkFormulasNew", new Object[]{requestModel, resultMap, businessMap, dynRowList});
                declareService.saveRiskItem(reportId, checkFormulaList, null, 2);

                // 删除对应的取数调整及明细数据
                if("qhjtydbs".equalsIgnoreCase(templatetype) || "zdsybs_yd".equalsIgnoreCase(templatetype) || "zdsybs_jd".equalsIgnoreCase(templatetype)){
                    QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid))
                            .and(new QFilter("skssqq", "=",DateUtils.stringToDate(startDate)))
                            .and(new QFilter("skssqz", "=",DateUtils.stringToDate(endDate)))
                            .and(new QFilter("templatetype", "=", templatetype));
                    DeleteServiceHelper.delete("tcvvt_fetch_adjust",orgFilter.toArray());
                    DeleteServiceHelper.delete("tcvvt_fetch_detail",orgFilter.toArray());
                }

            }
        } finally {
            // Unlocking in finally releases the key even when saving fails.
            lock.unlock();
        }
        // Success is shown on the parent view because this import form closes immediately
        // afterwards.
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "SingleDeclareReportImportHelper_27", "taxc-bdtaxr", new Object[0]));
        this.getView().close();
    }

    /**
     * Only qysdsnb triggers the tax-book sync, with the report id wrapped in a one-item list.
     */
    private void syncQysdsData(String reportId, String templatetype) {
        if("qysdsnb".equals(templatetype)){
            DispatchServiceHelper.invokeBizService("taxc","tccit","MbksTaxbookSyncService","syncData", new Object[]{Collections.singletonList(reportId)});
        }
    }

    /**
     * Sends a synchronize message carrying the report id, template type and org.
     */
    private void synchronizeEntryData(long id, String templatetype, long orgid) {
        SynchronizeParam param = new SynchronizeParam(id, templatetype, orgid);
        DataSynchronizeMQSender.sendMessage(param);

    }

    /**
     * Rejects the import unless org and dates fit. The org id must be present and reviewed, and
     * the period must have the shape its type requires. The period must also overlap the
     * template's validity range, and registration must not fall after the period end.
     */
    private void validateDates(final String orgid, String typeId, long templateId, Date skssqq, Date skssqz, Date fregistertime) {
        logger.info("typeId:" + typeId);
        logger.info("templateId:" + templateId);
        logger.info("skssqq:" + skssqq);
        logger.info("skssqz:" + skssqz);
        logger.info("orgid:" + orgid);
        // An empty org id, or "0", means no organization cell was resolved.
        if (StringUtils.isBlank(orgid) || "0".equals(orgid)) {
            throw new KDBizException(ResManager.loadKDString("组织编码不能为空或组织编码不正确，请输入正确的组织编码。", "SingleDeclareReportImportHelper_28", "taxc-bdtaxr", new Object[0]));
        }
        //组织申报资质校验
        NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgid));

        //以下类型无需校验税款所属期
        if(!"qtsf_tysbb".equals(typeId) && !"qtsf_fsstysbb".equals(typeId) && !"latqs".equals(typeId)) {

            // The period must exist, with the start not after the end. The start must also be a
            // month's first day, unless a type-specific service decides through checkSksqq.
            if (skssqq == null || skssqz == null || skssqq.compareTo(skssqz) > 0) {
                throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "SingleDeclareReportImportHelper_29", "taxc-bdtaxr", new Object[0]));
            }
            boolean checkSkqq = true;
            declareReportImportService = DeclareReportImportFactory.createHandler(typeId);
            if(declareReportImportService != null){
                checkSkqq = declareReportImportService.checkSksqq(skssqq);
            } else {
                Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(skssqq);
                if (skssqq.compareTo(firstDateOfMonth) != 0) {
                    checkSkqq = false;
                }
            }

            if (!checkSkqq) {
                throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "SingleDeclareReportImportHelper_29", "taxc-bdtaxr", new Object[0]));
            }

            // For enterprise income tax prepayment types, the tax card deadline narrows the
            // period. aysb needs start and end in the same month; ajsb needs the end month minus
            // the start month to equal 2, so months 4 and 6 pass while 4 and 5 fail. This applies
            // to qysds_hdzs_jb and to any typeId that qysdsjb ends with.
            if("qysds_hdzs_jb".equals(typeId) || "qysdsjb".endsWith(typeId)){
                DynamicObject qysdsCard = getTaxCard(orgid, "qysds");
                if(qysdsCard != null){
                    String deadline  = qysdsCard.getString("deadline");
                    if("aysb".equals(deadline)){
                        boolean isBetweenMonth = DateUtils.getMonthOfDate(skssqq) == DateUtils.getMonthOfDate(skssqz);
                        if (!isBetweenMonth) {
                            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "SingleDeclareReportImportHelper_29", "taxc-bdtaxr", new Object[0]));
                        }
                    } else if("ajsb".equals(deadline)){
                        boolean isBetweenSeasonal = DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq) == 2;
                        if (!isBetweenSeasonal) {
                            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "SingleDeclareReportImportHelper_29", "taxc-bdtaxr", new Object[0]));
                        }
                    }
                }
            }
            // Allowed period shapes per type; the period is valid when any listed shape matches.
            String[] types = ImportDataConstant.getPeriodTypeMap().get(typeId);
            if (types != null) {
                boolean validDate = false;
                for (String type : types) {
                    switch (type) {
                        // year: the start must equal the first day of the end date's year, and the
                        // end must equal the last day of the start date's year, so the period
                        // covers one full calendar year.
                        case "year":
                            Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqz);
                            Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
                            if (firstDateOfYear.compareTo(skssqq) == 0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfYear))) {
                                validDate = true;
                            }
                            break;
                        // halfyear: start and end must be the first and last day of the start
                        // date's half year.
                        case "halfyear":
                            Date firstDateOfHalfYear = DateUtils.getFirstDateOfHalfYear(skssqq);
                            Date lastDateOfHalfYear = DateUtils.getLastDateOfHalfYear(skssqq);
                            if (firstDateOfHalfYear.compareTo(skssqq) == 0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfHalfYear))) {
                                validDate = true;
                            }
                            break;
                        // season: a full quarter matches, and so does any end equal to the last
                        // day of the start's month, so a single-month period is also accepted.
                        case "season":
                            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqq);
                            Date lastDateOfSeason = DateUtils.getLastDateOfSeason(skssqq);
                            Date lastDateOfMonth1 = DateUtils.getLastDateOfMonth(skssqq);
                            if ((DateUtils.format(skssqq).equals(DateUtils.format(firstDateOfSeason))
                                    && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfSeason)))
                                    || DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth1))) {
                                validDate = true;
                            }
                            break;
                        // month, and any unknown shape: the end must be the last day of the
                        // start's month.
                        case "month":
                        default:
                            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                            if (DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                                validDate = true;
                            }
                            break;
                    }
                }
                if (!validDate) {
                    throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "SingleDeclareReportImportHelper_29", "taxc-bdtaxr", new Object[0]));
                }
            } else {
                // Types without a shape list must end on the last day of the start month, except
                // ccxws.
                Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                if (!DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth)) && !"ccxws".equals(typeId)) {
                    throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "SingleDeclareReportImportHelper_29", "taxc-bdtaxr", new Object[0]));
                }
            }
        }

        // Template validity is checked even for types that skip the period rules above; the
        // template row must exist.
        DynamicObject template = QueryServiceHelper.queryOne("bdtaxr_template_main", "startdate,enddate,number", new QFilter[]{new QFilter("id", "=", templateId)});
        Date tempStartDate = template.getDate("startdate");
        Date tempEndDate = template.getDate("enddate");

        /**
         * 对结束日期无效的模板放开限制
         */
        List<String> endNumbers = Lists.newArrayList("RT2020", "YYS001", "CCS001", "EPT2018", "stamp-tax", "tcret2019");
        // For these template numbers only the end date is checked, and only when it is set. Other
        // templates fail when they start after the period end or end before the period start.
        if (endNumbers.contains(template.getString("number"))) {
            //模板结束日期有值才校验
            if (null != tempEndDate && skssqz.compareTo(tempEndDate) > 0) {
                throw new KDBizException(ResManager.loadKDString("引入数据属期不在模板有效期范围内。", "SingleDeclareReportImportHelper_30", "taxc-bdtaxr", new Object[0]));
            }
        } else {
            if (tempStartDate.compareTo(skssqz) > 0 || (tempEndDate != null && tempEndDate.compareTo(skssqq) < 0)) {
                throw new KDBizException(ResManager.loadKDString("引入数据属期不在模板有效期范围内。", "SingleDeclareReportImportHelper_30", "taxc-bdtaxr", new Object[0]));
            }
        }
        /**
         * 校验企业的登记时间
         */
        if (Objects.nonNull(fregistertime) && fregistertime.after(skssqz)) {
            throw new KDBizException(ResManager.loadKDString("引入失败。税款所属期不得早于企业登记时间。", "SingleDeclareReportImportHelper_31", "taxc-bdtaxr",new Object[0]));
        }
    }

    /**
     * Parses a period cell, and blank text fails. The leap-year check uses the Chinese
     * year-month-day format when the text contains the day character, and yyyy-MM-dd otherwise.
     * Parsing tries the default stringToDate first and falls back to the Chinese format; only
     * failing both gives the format error.
     */
    private Date formatDateStr(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "SingleDeclareReportImportHelper_29", "taxc-bdtaxr", new Object[0]));
        }
        String format = "yyyy-MM-dd";
        if (dateStr.contains(ResManager.loadKDString("日", "SingleDeclareReportImportHelper_32", "taxc-bdtaxr", new Object[0]))) {
            format = DateUtils.YYYYMMDD_CHINESE;
        }

            // 检查闰年
        checkLeapYear(dateStr, format);


        Date date;
        try {
            date = DateUtils.stringToDate(dateStr);
        } catch (Exception e) {
            try{
                date = DateUtils.stringToDate(dateStr, DateUtils.YYYYMMDD_CHINESE);
            }catch (Exception e1){
                throw new KDBizException(ResManager.loadKDString("属期格式不合法，请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd", "SingleDeclareReportImportHelper_33", "taxc-bdtaxr", new Object[0]));
            }
        }
        return date;
    }

    /**
     * LocalDate.parse with the default SMART resolver turns 29 February of a non-leap year into 28
     * February instead of failing. The text is therefore checked for a -02-29 ending or the
     * Chinese 02-29 ending. Any parse error, and this rejection, produce the same format message.
     */
    private void checkLeapYear(String dateStr, String format) {
        try {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            LocalDate localDate = LocalDate.parse(dateStr, dateTimeFormatter);
            if (!localDate.isLeapYear()
                    && (dateStr.endsWith("-02-29") || dateStr.endsWith(ResManager.loadKDString("年02月29日", "SingleDeclareReportImportHelper_34", "taxc-bdtaxr",
                    new Object[0])))) {
                throw new KDBizException(ResManager.loadKDString("属期格式不合法，请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd", "SingleDeclareReportImportHelper_33", "taxc-bdtaxr", new Object[0]));
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("属期格式不合法，请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd", "SingleDeclareReportImportHelper_33", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * Sends the import event for the saved taxpayer rows. Nothing is sent for an empty collection,
     * and table type 2 is used when the type has no mapping.
     */
    private void autoRefreshElement(DynamicObjectCollection nsrxxCollection, TableTypeMapTemplateTypeEnum typeEnum) {
        if (CollectionUtils.isEmpty(nsrxxCollection)) {
            return;
        }
        String tableType = (typeEnum != null) ? typeEnum.getTableType() : "2";
        String entityName = OverSeaMQSender.getEntityName(this.getView().getParentView());
        DeclareMQSender.sendMQ(nsrxxCollection, tableType, DeclareMQType.DECLARE.name(), DeclareMQEvent.IMPORT.name(), entityName);
    }


    private String getParam(String param) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return (String) customParams.get(param);
    }

    /**
     * Shows the data-warning confirm with Yes relabelled to continue import. itemKey becomes the
     * callback id, and the file url is attached as the custom value, the same string doContinue
     * takes.
     */
    private static void confirmTips(String itemKey, String msg, String customValue, IFormView getView, IFormPlugin plugin) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(itemKey, plugin);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String ikonw = ResManager.loadKDString("继续导入", "SingleDeclareReportImportHelper_35", "taxc-bdtaxr", new Object[0]);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ikonw);
        getView.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, customValue);
    }

    /*校验经办人身份证是否合法*/
    public static boolean isIDCard18(final CharSequence input) {
        final Pattern pattern = Pattern.compile(REGEX_ID_CARD18);
        final Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }


    /**
     * Picks the bill-number source by type. Income-tax and VAT types use generateDraftNo with
     * their list entity, and some VAT variants rewrite the result. The FR types share one entity,
     * and any other type asks the handler, using the report id and period end.
     */
    private static String getBillNo(ImportExcelHandler handler, String type, String orgid, String reportId, String skssqz) {
        switch (type) {
            case "qysdsjb" :
                return generateDraftNo("tccit_query_report", orgid);
            case "qysds_hdzs_jb" :
                return generateDraftNo("tccit_query_report", orgid);
            case "qysdsnb" :
                return generateDraftNo("tccit_quarterly_report", orgid);
            case "qysdsnb_fzjg" :
                return generateDraftNo("tccit_quarterly_report", orgid);
            case "qysds_hdzs_nb":
                return generateDraftNo("tccit_quarterly_report", orgid);
            case "zzsybnsr":
                return generateDraftNo("tcvat_zzs_declare_list",orgid);
            case "zzsxgmnsr":
                // Every occurrence of VAT in the generated number is replaced; for example, a
                // number starting with VAT becomes one starting with VATSS.
                String billno = generateDraftNo("tcvat_zzs_declare_list",orgid);
                return billno.replace("VAT","VATSS");
            case "zzsybnsr_ybhz":
                String billno1 = generateDraftNo("tcvat_zzs_declare_list",orgid);
                return billno1.replace("VAT","VATSUM");
            case "zzsybnsr_hz_zjg" :
                String billno2 = generateDraftNo("tcvat_zzs_declare_list",orgid);
                return billno2.replace("VAT","VAT-HZ");
            case "zzsybnsr_yz_zjg" :
                String billno3 = generateDraftNo("tcvat_zzs_declare_list",orgid);
                return billno3.replace("VAT","VAYSUM-HOYZ");
            case "zzsybnsr_yz_fzjg" :
                String billno4 = generateDraftNo("tcvat_zzs_declare_list",orgid);
                return billno4.replace("VAT","VAYSUM-BOYZ");

            case "FR0001" :
            case "FR0002" :
            case "FR0003" :
            case "FR0004" :
            case "FR0011" :
                return generateDraftNo("tcvvt_main_declare_list", orgid);
            default :
                return handler.getBillNo(reportId, skssqz);
        }
    }

    /**
     * Generates a declaration number for the given entity and org, passing null as the middle
     * argument.
     */
    protected static String generateDraftNo(String entityName, String orgid) {
        return DeclareServiceHelper.generateSBBNo(entityName,null,orgid);
    }

    /**
     * 查询申报表原单据编号
     * @return
     */
    protected static String getOldBillno(String reportId,String mainTable){
        // Returns null when the main table has no row with this id; callers treat that as a new
        // report.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(mainTable, "billno", new QFilter[]{new QFilter("id", "=", Long.valueOf(reportId))});
        return null == dynamicObject ? null : dynamicObject.getString("billno");
    }

    /**
     * Takes the first tax main card of the org and returns its first category entry whose taxtype
     * equals the argument. Returns null when the query fails, finds no card, or has no matching
     * entry.
     */
    public static DynamicObject getTaxCard(String orgId , String taxtype) {
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(
                Collections.singletonList(Long.parseLong(orgId)));
        if (listTaxResult.isSuccess() && !CollectionUtils.isEmpty(listTaxResult.getData())) {
            DynamicObject cardObject = listTaxResult.getData().get(0);
            return cardObject.getDynamicObjectCollection("categoryentryentity").stream()
                    .filter(e -> taxtype.equals(e.getString("taxtype"))).findFirst().orElseGet(() -> null);
        }
        return null;
    }
}
