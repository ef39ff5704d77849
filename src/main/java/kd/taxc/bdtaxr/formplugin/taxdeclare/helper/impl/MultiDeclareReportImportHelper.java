/*
 * Imports between one and three uploaded Excel workbooks as tax declaration reports for the
 * template type chosen in the form's grid. Each workbook is read into a map of cell text keyed
 * "sheet#row#column". A type-specific import service validates that map, and handleInputStream
 * then maps the cells onto template fields, resolves the organization and checks the tax period. A
 * report that does not exist yet is saved at once through saveDataAndRefresh. When the report or
 * an edited draft already exists, the payload is queued as JSON in the page cache, and doOverride
 * replays it after the user confirms. The per-run lists, prompt texts, template maps and ids are
 * instance fields shared by these steps, so one instance carries state from an import to the
 * confirmations that follow it.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.business.domain.MultiEntityField;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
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
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.constant.ImportDataConstant;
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
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.DeclareReportImportHelper;
import kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare.MultiImportDeclareReportPlugin;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Entry points are doImport for a fresh upload, doOverride for the confirm callbacks it raises,
 * and doContinue for a single file given by URL; all later steps are private helpers that work on
 * the instance fields.
 */
public class MultiDeclareReportImportHelper implements DeclareReportImportHelper{
    /**
     * Log entries are written under the plugin's class name, not this helper's.
     */
    private static Log logger = LogFactory.getLog(MultiImportDeclareReportPlugin.class);
    /**
     * setResultMap compares the field id of each cell with this value to capture the taxpayer
     * identification number into the ImportDataVo instead of into resultMap.
     */
    private static final String NSRSBH_FIELD_ID = "nsrsbh";
    /**
     * 记录所需覆盖的纳税申报表集合
     */
    private List<Map<String, String>> RECACHELIST = new ArrayList<>();

    /**
     * 报表引入表格ID
     */
    private static final String ENTRYENT_FINANCIAL_STATEMENTS = "entryent";

    /**
     * 提示重复的信息
     */
    private String MARKWORDS = "";
    //不允许覆盖的纳税申报表
    private String INTERRUPT_WORDS= "";
    /**
     * 存放缓存的key值
     */
    private String RECACHE = "recache";

    /**
     * 底稿
     */
    private List<Map<String, String>> BILLCACHELIST = new ArrayList<>();

    /**
     * 底稿提示信息
     */
    private String BILLMARKWORDS;
    /**
     * 存放底稿缓存的key值
     */
    private String BILLCACHE = "billcache";

    /**
     * doImport reads the uploaded file list from the page cache under this key, as a
     * Base64-serialized list of maps with "url" and "name" entries.
     */
    private String FILELIST = "_file_list_";

    public static final String REGEX_ID_CARD18 = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9Xx])$";

    /**
     * Replaced for each file; keys are "sheetName#rowIndex#columnIndex" with zero-based POI
     * indices, values are the cell text.
     */
    private Map<String, String> excelDataMap = new HashMap<String, String>(16);
    /**
     * Template fields keyed as the inline comment in doImport describes; handleInputStream copies
     * type information into these EntityField objects, and changeMap rewrites their field ids in
     * place, so the changes persist across files.
     */
    private Map<String, EntityField> templateEntityMap = new HashMap<>(16);
    /**
     * Template entries grouped by the key text before the first '#', which is the sheet name;
     * handleInputStream walks these groups one sheet at a time.
     */
    private Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps = new HashMap<>(16);

    /**
     * Set from the report service in handleInputStream, or parsed from each cached entry in
     * doOverride, before saveDataAndRefresh receives it.
     */
    private long moduleId ;
    /**
     * Id of the selected template row; handleInputStream sets it again from the loaded template
     * object.
     */
    private long templateId ;
    /**
     * Declaration type id of the selected template row; it selects the import, report and save
     * handlers from their factories.
     */
    private String typeId ;
    /**
     * Assigned only in doContinue from the import service's getOffsetsWithTemplate; doImport
     * passes on whatever value the field holds.
     */
    private Map<String, Integer> offsets;
    /**
     * Type-specific import hook, reassigned in doImport, doContinue, saveDataAndRefresh and
     * refreshData; setValue, getLanguage and the date checks read the field, so they use the
     * handler assigned most recently.
     */
    private DeclareReportImportService declareReportImportService;
    /**
     * Static and shared by every instance; saveDataAndRefresh uses it to build the request model.
     */
    private static DeclareService declareService = new DeclareService();
    private IFormView view;
    /**
     * Passed to the ConfirmCallBackListener objects so that the plugin receives the answers to the
     * overwrite prompts.
     */
    private IFormPlugin plugin;

    /**
     * Holds the form view and plugin only; all import state is created by the entry-point methods.
     */
    public MultiDeclareReportImportHelper(IFormView view, IFormPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    public IFormView getView() {
        return view;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    @Override
    public void doImport() {
        // The grid lists template types, and exactly one row must be selected, because the
        // template id and type come from that row.
        EntryGrid entry = this.getView().getControl(ENTRYENT_FINANCIAL_STATEMENTS);
        int[] rows = entry.getSelectRows();
        if(rows.length != 1){
            getView().showErrorNotification(ResManager.loadKDString("请选择需要导入的模板类型。",
                    "MultiDeclareReportImportHelper_0","taxc-bdtaxr",new Object[0]));
            return;
        }
        // A missing or empty cache entry means nothing has been uploaded yet, so the method stops
        // with a notification.
        String file_list = getView().getPageCache().get(FILELIST);
        if(StringUtils.isEmpty(file_list)){
            getView().showErrorNotification(ResManager.loadKDString("请选择上传文件",
                    "MultiDeclareReportImportHelper_1","taxc-bdtaxr",new Object[0]));
            return;
        }
        // Each element is a map whose "url" entry is passed to the attachment file service and
        // whose "name" entry labels the error messages.
        List<Map<String, Object>> filelist = (List) SerializationUtils.deSerializeFromBase64(file_list);
        // Allowed counts are 1 to 3; for example, four files or an empty list stop the import
        // before any file is read.
        if(filelist.size() > 3 || filelist.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选择不多于3个文件上传",
                    "MultiDeclareReportImportHelper_2","taxc-bdtaxr",new Object[0]));
            return;
        }
        // afterImportHandle decides which prompts to show from these accumulators, so they are
        // cleared to keep entries from an earlier run from being offered again.
        RECACHELIST.clear();
        BILLCACHELIST.clear();
        MARKWORDS = "";
        BILLMARKWORDS = "";
        StringBuilder message = new StringBuilder();
        FileService service = FileServiceFactory.getAttachmentFileService();
        // Stored in fields because handleInputStream, the cache entries and saveDataAndRefresh all
        // read the same template id and type later.
        templateId = (Long) this.getView().getModel().getValue("id", rows[0]);
        typeId = (String) this.getView().getModel().getValue("typeid", rows[0]);
        // The loaded template object serves both to fetch the template fields and for the import
        // service's validExcelType and validExcelData checks.
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
        // 模板字段列表(key:行内容/行xh#ewblxh  value:模板字段)
        templateEntityMap = (Map<String, EntityField>)
                DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_TEMPLATE_FEILD,new Object[]{templateObj});
        // 区分sheet页，多sheet页导入使用
        sheetsMaps = templateEntityMap.entrySet().stream()
                .collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));
        // Thrown outside the per-file try block, so an empty template aborts the whole import
        // instead of adding a line to the message.
        if (templateEntityMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("此模板为空，请检查模板合法性",
                    "MultiDeclareReportImportHelper_3","taxc-bdtaxr",new Object[0]));
        }

        // Files are processed one after another; only failures inside the try block are collected,
        // so the remaining files still run after such an error.
        for(int i =0 ;i<filelist.size();i++) {
            Map<String, Object> fileMap = filelist.get(i);
            String file_url = (String)fileMap.get("url");
            String fileName = (String)fileMap.get("name");

            // This check runs outside the try block, so a blank URL ends the loop with an
            // exception; files handled before it stay saved or queued.
            if (StringUtils.isBlank(file_url)) {
                throw new KDBizException(ResManager.loadKDString("请先上传导入数据",
                        "MultiDeclareReportImportHelper_4","taxc-bdtaxr",new Object[0]));
            }
            InputStream inputStream = service.getInputStream(file_url);

            // getWorkbook runs outside the try block, so a file that is not Excel aborts the
            // remaining files rather than being reported with its name.
            Workbook hssfWorkbook = getWorkbook(inputStream);
            // The first read drops blank cells; only the type check below uses this smaller map.
            excelDataMap = readDataToMap(hssfWorkbook, Boolean.FALSE);

            // When no handler is registered for the type, an anonymous DeclareReportImportService
            // is used, so the later calls run the interface's own method bodies.
            declareReportImportService = DeclareReportImportFactory.createHandler(typeId);
            declareReportImportService = declareReportImportService != null ? declareReportImportService : new DeclareReportImportService() { };

            // 校验是否是该类型的模板
            try {
                // A failed type check is turned into an exception inside the try block, so it is
                // reported for this file only.
                ValidDataResultVo validExcelType = declareReportImportService.validExcelType(excelDataMap, templateObj);
                if (!validExcelType.getSuccess()) {
                    throw new KDBizException(validExcelType.getMessage());
                }
                // 重新读取excel
                excelDataMap = readDataToMap(hssfWorkbook, Boolean.TRUE);
                handleInputStream(declareReportImportService, excelDataMap, templateEntityMap, sheetsMaps, templateObj, typeId,offsets);
            } catch (RuntimeException e) {
                logger.error(e);
                message.append(String.format(ResManager.loadKDString("【%1$s】导入失败。错误信息：%2$s", "MultiDeclareReportImportHelper_5","taxc-bdtaxr",new Object[0]), fileName, e.getMessage())).append("\r\n");
            } finally {
                if (inputStream != null) {
                    FileUtils.safeClose(inputStream);
                }
            }
        }
        // Runs once after all files, so the errors and the overwrite prompts for every file are
        // shown together.
        afterImportHandle(message);


    }

    /**
     * 覆盖处理
     *
     * @param callBackId
     */
    @Override
    public void doOverride(String callBackId) {
        // The page cache carries the JSON lists that afterImportHandle stored before it showed the
        // confirm prompt.
        IPageCache pageCache = this.getView().getPageCache();
        //提示重复弹框获得确定后，进行删覆盖
        String jsonCache = "";
        // The callback id picks the list: "sbboverridereport" replays existing reports, and
        // "draftoverride" replays imports that were blocked by an edited draft.
        if ("sbboverridereport".equals(callBackId)) {
            jsonCache = pageCache.get(RECACHE);
        }
        if ("draftoverride".equals(callBackId)) {
            jsonCache = pageCache.get(BILLCACHE);
        }
        List<Map> cacheList = JSON.parseArray(jsonCache, Map.class);
        // Each cached entry is one report that handleInputStream queued; it is deleted and saved
        // again in turn.
        for (Map cacheMap : cacheList) {
            String orgid = (String) cacheMap.get("orgid");
            String startdate = (String) cacheMap.get("startdate");
            // The dates were cached with DateUtils.format in handleInputStream and are parsed back
            // here with the matching stringToDate.
            Date skssqq = DateUtils.stringToDate(startdate);
            String enddate = (String) cacheMap.get("enddate");
            Date skssqz = DateUtils.stringToDate(enddate);
            String typeid = (String) cacheMap.get("typeid");
            String taxlimit = (String) cacheMap.get("taxlimit");
            String businessno = (String) cacheMap.get("businessno");
            String taxauthority = (String) cacheMap.get("taxauthority");

            // The request parameters built in handleInputStream, restored for the save and for the
            // third-party business save.
            Map<String, String> extendsParams = SerializationUtils.fromJsonString((String) cacheMap.get("extendsParams"), Map.class);

            // Sheet names were joined with commas when cached; this split restores the list that
            // sendImportSheets receives.
            List<String> sheetNames = Arrays.asList(String.valueOf(cacheMap.get("sheetNames")).split(","));
            //删除原报表
            ImportDataVo importDataVo = new ImportDataVo(orgid, typeid, skssqq, skssqz, taxlimit, taxauthority, businessno);
            // taxlimit is always cached as null, and taxauthority and businessno are present only
            // when resultMap held the fixed tcvat_nsrxx keys, so these parts of the deletion key
            // may be null.
            TemplateUtils.deleteReport(importDataVo);
            // 删除底稿
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeid);
            // Drafts with the purpose "nssb" for the same organization and period are removed by
            // both draft calls before the new data is saved, in the report path and in the draft
            // path alike.
            if (templateEnum != null) {
                StatusUtils.delete(templateEnum.getDraftType(), orgid, startdate, enddate, "nssb");
                StatusUtils.deleteDraftByTemplateType(templateEnum, orgid, startdate, enddate, "nssb");
            }

            // The template and report ids come from the cached entry, so each replay uses the
            // template and report id of the import that queued it.
            String templateId = (String) cacheMap.get("templateId");
            String reportId = (String) cacheMap.get("reportId");
            // Overwrites the moduleId field for each entry before the save.
            moduleId =  Long.parseLong((String) cacheMap.get("moduleId"));
            Map<String, String> resultMap = (Map<String, String>) SerializationUtils.fromJsonString((String) cacheMap.get("resultMap"), Map.class);
            List<DynamicRowModel> dynamicRows = SerializationUtils.fromJsonStringToList((String) cacheMap.get("dynamicRows"), DynamicRowModel.class);
            // Replays are saved with the "edit" event, while a first save in handleInputStream
            // uses "add".
            String customEvent = "edit";
            //保存数据并刷新数据
            saveDataAndRefresh(moduleId, Long.parseLong(templateId), typeid, sheetNames, resultMap, reportId, orgid, startdate, enddate, templateEntityMap, customEvent, null,extendsParams,dynamicRows);
        }
        // After the user confirms the report overwrite, the draft prompt text stored by
        // afterImportHandle is removed first and then shown, so the "draftoverride" confirmation
        // follows exactly once.
        String pendingWords = pageCache.get("billmarkwords");
        if ("sbboverridereport".equals(callBackId) && StringUtils.isNotEmpty(pendingWords)) {
            pageCache.remove("billmarkwords");
            showDraftConfirm(pendingWords);
        }
    }

    /**
     * 覆盖底稿弹框点击继续引入
     *
     * @param file_url
     */
    @Override
    public void doContinue(String file_url) {


        // A blank URL throws before any stream is opened, so no message is collected and the view
        // stays open.
        if (StringUtils.isBlank(file_url)) {
            throw new KDBizException(ResManager.loadKDString("请先上传导入数据",
                    "MultiDeclareReportImportHelper_4","taxc-bdtaxr",new Object[0]));
        }
        // getInputStream returns null whenever the URL cannot be resolved through the temp-file
        // cache; the finally block checks for null before closing.
        InputStream inputStream = getInputStream(file_url);

        StringBuilder message = new StringBuilder();
        try {
            // Uses the first selected row of the same grid as doImport.
            EntryGrid entry = view.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
            int[] rows = entry.getSelectRows();
            Workbook hssfWorkbook = getWorkbook(inputStream);
            templateId = (Long) this.getView().getModel().getValue("id", rows[0]);
            typeId = (String) this.getView().getModel().getValue("typeid", rows[0]);
            DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
            // 模板字段列表(key:行内容/行xh#ewblxh  value:模板字段)
            templateEntityMap = TemplateShowUtils.queryTemplateField(templateId, "tpo_template");
            // 区分sheet页，多sheet页导入使用
            sheetsMaps = templateEntityMap.entrySet().stream()
                    .collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));
            // Only non-blank cells are read, and validExcelType is not called; a blank cell then
            // looks up as null, which setResultMap treats like an empty value.
            excelDataMap = readDataToMap(hssfWorkbook, Boolean.FALSE);

            declareReportImportService = DeclareReportImportFactory.createHandler(typeId);
            declareReportImportService = declareReportImportService != null ? declareReportImportService : new DeclareReportImportService() { };
            // This is the only place where the offsets field is computed.
            offsets = declareReportImportService.getOffsetsWithTemplate(templateId, sheetsMaps, excelDataMap, templateObj);
            handleInputStream(declareReportImportService, excelDataMap, templateEntityMap, sheetsMaps, templateObj, typeId,offsets);
        } catch (RuntimeException ex) {
            // The failure is recorded without a file name, because only one file is handled here.
            logger.error(ex);
            String error = ex.getMessage();
            message.append(ResManager.loadKDString("导入失败。错误信息：",
                    "MultiDeclareReportImportHelper_6","taxc-bdtaxr",new Object[0])).append(error).append("\r\n");
        } finally {
            if (inputStream != null) {
                FileUtils.safeClose(inputStream);
            }
        }

        afterImportHandle(message);

        // The view is closed after afterImportHandle has shown its notifications and any confirm
        // prompt.
        getView().close();
    }

    // 生成workbook
    public Workbook getWorkbook(InputStream inputStream) {
        Workbook hssfWorkbook;
        try {
            // WorkbookFactory detects both the older binary and the newer XML Excel formats; any
            // failure, such as a corrupt or non-Excel file, becomes the user-facing KDBizException
            // below, while the original message is logged.
            hssfWorkbook = WorkbookFactory.create(inputStream);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("请上传Excel格式文件",
                    "MultiDeclareReportImportHelper_7","taxc-bdtaxr",new Object[0]));
        }
        return hssfWorkbook;
    }

    /**
     * 读取excel表格数据
     *
     * @param hssfWorkbook
     * @param includeBlank
     */
    private Map<String, String> readDataToMap(Workbook hssfWorkbook, Boolean includeBlank) {
        // Sheets are walked in workbook order.
        Iterator<Sheet> it = hssfWorkbook.sheetIterator();

        // Insertion order is kept per sheet, row and cell; TemplateImportServiceHelper.getLastLine
        // later takes the imported sheet names from these keys.
        Map<String, String> excelDataMap = new LinkedHashMap<String, String>();
        while (it.hasNext()) {
            Sheet sheet = it.next();
            String sheetName = sheet.getSheetName();
            // POI's row and cell iterators visit only rows and cells that exist in the file, so
            // cells that were never created are absent even when includeBlank is true.
            for (Row row : sheet) {
                int rowNum = row.getRowNum();
                for (Cell cell : row) {
                    int columnIndex = cell.getColumnIndex();
                    // Example: the cell in the fourth row and third column of "Sheet1" gets the
                    // key "Sheet1#3#2", because both indices are zero-based.
                    String key = sheetName + "#" + rowNum + "#" + columnIndex;
                    String text = "";
                    // A null format is passed, so ExcelUtils applies no explicit number format.
                    DecimalFormat decimalFormat = null;
                    try {
                        text = ExcelUtils.getStringValueFromCell(cell, decimalFormat);
                    } catch (Exception e) {
                        logger.error("第{}行第{}列单元格数据的格式不正确。", cell.getRowIndex() + 1, cell.getColumnIndex() + 1);
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行第%2$s列单元格数据的格式不正确。", "MultiDeclareReportImportHelper_8","taxc-bdtaxr",new Object[0]), cell.getRowIndex() + 1, cell.getColumnIndex() + 1));
                    }
                    // With includeBlank the text is stored even when empty or null; otherwise null
                    // and empty values are skipped.
                    if (includeBlank) {
                        excelDataMap.put(key, text);
                    } else {
                        if (text == null || "".equals(text)) {
                            continue;
                        }
                        excelDataMap.put(key, text);
                    }
                }
            }

        }
        return excelDataMap;
    }

    /**
     * 导入异常信息提示
     * 判断当前账期，是否有 导入报表，如有，进行报表的重复提示
     * 提示后，判断按段的导入是否为某类型报表，在进行抛异常提示
     */
    private void afterImportHandle(StringBuilder message) {
        // The error notification is shown only when some file failed.
        if (message.length() > 0 && !"null".equals(message.toString()) && !"".equals(message.toString())) {
            this.getView().showErrorNotification(message.toString());
        }

        // An existing report prompts only when at least one override is queued and there is
        // confirm text or blocking text.
        if (RECACHELIST.size() > 0 && (MARKWORDS.length() > 0 || INTERRUPT_WORDS.length() > 0)) {
            // Any blocking text from a type that may not be overwritten stops all prompts for this
            // run; nothing is cached, so queued drafts are not offered either.
            if (INTERRUPT_WORDS.length() >0) {
                this.getView().showErrorNotification(INTERRUPT_WORDS);
                return;
            }
            // The draft list and its text are cached before the report confirm, so doOverride can
            // show the draft prompt after the user confirms the report overwrite.
            this.getView().getPageCache().put(BILLCACHE, JSONArray.toJSONString(BILLCACHELIST));
            this.getView().getPageCache().put("billmarkwords", BILLMARKWORDS);
            String reCache = JSONArray.toJSONString(RECACHELIST);
            this.getView().getPageCache().put(RECACHE, reCache);
            // The id "sbboverridereport" is the value that doOverride checks to choose the report
            // list.
            ConfirmCallBackListener callBack = new ConfirmCallBackListener("sbboverridereport", this.getPlugin());
            this.getView().showConfirm(String.format(ResManager.loadKDString("系统中已存在\r\n%s请确认是否覆盖？",
                    "MultiDeclareReportImportHelper_9","taxc-bdtaxr",new Object[0]), MARKWORDS), MessageBoxOptions.OKCancel, callBack);

            return;
        }


        // Reached only when no report confirm was shown; the draft list is cached and its prompt
        // is shown at once.
        if (BILLCACHELIST.size() > 0 && BILLMARKWORDS.length() > 0) {
            String billCache = JSONArray.toJSONString(BILLCACHELIST);
            this.getView().getPageCache().put(BILLCACHE, billCache);
            showDraftConfirm(BILLMARKWORDS);
        }
    }

    /**
     * Shows the draft prompt with OKCancel buttons, relabels Cancel as "abandon import" and Yes as
     * "continue import", and reports the answer under "draftoverride", the id that doOverride
     * checks for the draft list.
     */
    private void showDraftConfirm(String billMarkWords) {
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("放弃引入",
                "MultiDeclareReportImportHelper_10","taxc-bdtaxr",new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续引入",
                "MultiDeclareReportImportHelper_11","taxc-bdtaxr",new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("draftoverride", this.getPlugin());
        this.getView().showConfirm(String.format(ResManager.loadKDString("%s属期底稿中存在编辑的底稿数据，继续操作将删除底稿数据，可选择以下操作",
                "MultiDeclareReportImportHelper_12","taxc-bdtaxr",new Object[0]), billMarkWords), "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * 引入接口
     *
     * @param handler
     * @param excelDataMap
     * @param templateEntityMap
     * @param templateObj
     * @param offsets
     */
    private void handleInputStream(DeclareReportImportService handler, Map<String, String> excelDataMap, Map<String, EntityField> templateEntityMap, Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps, DynamicObject templateObj, String typeId, Map<String, Integer> offsets) {
        // Taken from the template object so that the field matches the template actually being
        // imported.
        templateId = templateObj.getLong("id");
        // The report service supplies the module id, the lookup of an existing report, the unique
        // key and the bill number; without one, the current file fails.
        DeclareReportService declareReportService = DeclareReportFactory.createHandler(typeId);
        if (declareReportService != null) {
            moduleId = (long) declareReportService.getModleId();
        } else {
            throw new KDBizException(ResManager.loadKDString("引入时找不到获取体系等信息接口。",
                    "MultiDeclareReportImportHelper_13","taxc-bdtaxr",new Object[0]));
        }

        // 获取模板所有公式。(key:行内容/行xh#ewblxh  value:公式实体)
        Map<String, FormulaVo> formulaVoMap = (Map<String, FormulaVo>)
                DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{templateId, null});

        // Field type information for the module, keyed by the last '#' segment of a field id.
        Map<String, MultiEntityField> typeMap = (Map<String, MultiEntityField>)
                DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_ALL_FIELDS_TYPE_SHOW,new Object[]{moduleId});
        // This loop changes the shared EntityField objects of templateEntityMap, so the type data
        // also serves the later saves and the next file.
        for (EntityField entity : templateEntityMap.values()) {
            String key = entity.getFieldId();
            String[] keys = key.split("#");
            if (StringUtil.isEmpty(key)) {
                continue;
            }
            // For example, a field id "tpo_declare_main_tsd#taxsystem" is looked up as
            // "taxsystem"; fields without an entry keep their existing type data.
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
        // Collects field id to value for every imported cell, plus the header values added after
        // the sheet loop.
        Map<String, String> resultMap = new HashMap<>(templateEntityMap.size());
        // setResultMap fills the taxpayer number, organization number, tax system and month dates
        // into this object as those fields are met.
        ImportDataVo importDataVo = new ImportDataVo();
        // Gets one model per dynamic row found in the Excel data; the cell loop below fills each
        // model's row list.
        List<DynamicRowModel> dynamicRows = new ArrayList<>();
        //根据sheet名称循环
        for (Map.Entry<String, List<Map.Entry<String, EntityField>>> sheet : sheetsMaps.entrySet()) {
            String sheetName = sheet.getKey();
            // The "TEMPLATE_ID" group is not a data sheet and is skipped.
            if ("TEMPLATE_ID".equals(sheetName)) {
                continue;
            }
            List<Map.Entry<String, EntityField>> sheetValue = sheet.getValue();
            // Sorting by the numeric row segment of the key processes template rows top-down,
            // which the row shifting below relies on.
            sheetValue = sheetValue.stream()
                    .sorted(Comparator.comparing( s -> Integer.parseInt(s.getKey().split("#")[1])))
                    .collect(Collectors.toList());
            // The handler reports which dynamic rows the Excel sheet holds and how many rows each
            // has; sorting by index keeps them in sheet order.
            List<DynRowVo> dynRowList = handler.getDynRowList(sheetName, excelDataMap);
            dynRowList = dynRowList.stream()
                    .sorted(Comparator.comparing(DynRowVo::getIndex)).collect(Collectors.toList());
            for (DynRowVo dynRowVo : dynRowList) {
                // A dynamic row that has n Excel rows takes one template row, so every template
                // row below it moves down by n-1; for example, 4 rows give an offset of 3, and 0
                // rows give -1.
                dynRowVo.setOffset(dynRowVo.getRowSize()-1);
                // The template row whose field id starts with the dynamic row key fixes the
                // template row number of that dynamic row.
                Map.Entry<String, EntityField> map = sheetValue.stream().filter(e -> dynRowVo.getDynRowKey().equals(e.getValue().getFieldId().split("#")[0])).findFirst().orElse(null);
                dynRowVo.setDynRowNo(Integer.parseInt(map.getKey().split("#")[1]));
                // Each dynamic row is registered with start row 1 and its key; its row list is
                // attached while the cells are processed.
                DynamicRowModel model = new DynamicRowModel();
                model.setStartRow(1L);
                model.setDynRowNo(dynRowVo.getDynRowKey());
                dynamicRows.add(model);
            }
            // Each template cell is placed at its shifted Excel row and then written into
            // resultMap.
            Iterator<Map.Entry<String, EntityField>> tempIterator = sheetValue.iterator();
            String cellKey = "";
            while (tempIterator.hasNext()) {
                Map.Entry<String, EntityField> entry = tempIterator.next();
                cellKey = entry.getKey();
                EntityField value = entry.getValue();
                String matchKey = value.getFieldId().split("#")[0];
                // A cell belongs to a dynamic row when the text before the first '#' of its field
                // id equals that row's key.
                DynRowVo dynRow = dynRowList.stream().filter(e -> e.getDynRowKey().equals(matchKey)).findFirst().orElse(null);
                // 获取游标位置
                int rowNo = Integer.parseInt(cellKey.split("#")[1]);
                int newRowNo = rowNo;
                // dynRowCount stays -1 for cells outside any dynamic row; 0 means the dynamic row
                // is in the Excel data with no rows.
                int dynRowCount = -1;
                for (DynRowVo dyn : dynRowList) {
                    if (dyn.getDynRowKey().equals(matchKey)) {
                        dynRowCount = dyn.getRowSize();
                    }
                    // Each dynamic row above this template row adds its offset; for example,
                    // template row 10 with dynamic rows at 5 (4 rows, offset 3) and 8 (1 row,
                    // offset 0) is read from Excel row 13.
                    if (dyn.getDynRowNo() < rowNo) {
                        newRowNo += dyn.getOffset();
                    }
                }
                // A dynamic row with no Excel rows writes nothing at all, not even the "0" that
                // blank Decimal cells get.
                if(dynRowCount == 0)
                    continue;

                // 校正新的cellKey
                List<Map.Entry<String, EntityField>> cellEntry = new ArrayList<>();
                // When the row moved, changeMap returns an entry with a rewritten key and field
                // id; otherwise it returns the original entry.
                changeMap(cellEntry, rowNo, newRowNo, entry);

                // 动态行
                if (dynRow != null) {
                    // A dynamic cell is expanded into one entry for each Excel row of its dynamic
                    // row.
                    List<Map.Entry<String, EntityField>> dynEntry = new ArrayList<Map.Entry<String, EntityField>>();
                    
                    // The lookup ignores any suffix after '#', so the model registered above is
                    // found for this key.
                    DynamicRowModel model = getDynamicRowListByDynRowNo(dynamicRows, dynRow.getDynRowKey());
                    List<Map<String,String>> rowList = model == null ? null : model.getRowList();
                    
                    // The shifted cell is the first of the expanded rows; each copy carries its
                    // 1-based position in ewblxh.
                    paraseDynMap(dynEntry, dynRow, cellEntry.get(0));
                    for (Map.Entry<String, EntityField> e : dynEntry) {
                        String fieldId = e.getValue().getFieldId();
                        // A missing Excel key yields null, which is trimmed and then handled as a
                        // blank value.
                        String inputValue = StringUtil.trim(excelDataMap.get(e.getKey()));
                        setResultMap(formulaVoMap, resultMap, importDataVo, e.getValue(), inputValue, fieldId, e.getKey());

                        if (rowList == null) {
                            rowList = new ArrayList<Map<String, String>>();
                        }
                        // ewblxh is the 1-based row index: an index within the current list size
                        // merges the value into that row's map, and a larger index appends a new
                        // row map.
                        int index = Integer.parseInt(e.getValue().getEwblxh());
                        if (index <= rowList.size()) {
                            rowList.get(index-1).put(fieldId, inputValue);
                        } else {
                            Map<String, String> rowMap = new HashMap<String, String>(16);
                            rowMap.put(fieldId, inputValue);
                            rowList.add(rowMap);
                        }
                    }

                    // The model found above is updated in place, so the entry already in
                    // dynamicRows receives the row list.
                    if (model == null) {
                        model = new DynamicRowModel();
                    }
                    model.setRowList(rowList);

                } else {
                    // 逐个单元格设置数据
                    cellEntry.forEach(e -> {
                        setResultMap(formulaVoMap, resultMap, importDataVo, e.getValue(), StringUtil.trim(excelDataMap.get(e.getKey())), e.getValue().getFieldId(), e.getKey());
                    });
                }
            }

        }
        // 根据纳税人识别号/组织编码取组织id
        TaxResult<DynamicObject> result = null;
        // These identifiers were captured by setResultMap while the sheets were walked.
        String nsrsbh = importDataVo.getNsrsbh();
        String orgNumber = importDataVo.getOrgNumber();
        String taxSystem = importDataVo.getTaxsystem();
        logger.info("Import Params: Nsrsbh --- {}, OrgNumber --- {}, TaxSystem --- {}", nsrsbh, orgNumber, taxSystem);
        // The taxpayer number takes precedence over the organization number; the tax system, when
        // given, is parsed as a Long id to narrow the search.
        if (StringUtil.isNotBlank(nsrsbh)) {
            result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(nsrsbh, StringUtil.isBlank(taxSystem) ? null : Long.parseLong(taxSystem));
        } else {
            result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(orgNumber, StringUtil.isBlank(taxSystem) ? null : Long.parseLong(taxSystem));
        }
        // A null result skips the organization lookup and leaves orgId unset, so the date checks
        // below reject the import with the organization error.
        if (result != null) {
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            // The error text names the identifier actually used, the taxpayer number or the
            // organization code.
            if (EmptyCheckUtils.isEmpty(result.getData())) {
                String errorMsg = StringUtil.isNotBlank(importDataVo.getNsrsbh()) ?
                        ResManager.loadKDString("组织信息异常，没有查到相关组织，请检查纳税人识别号的正确性。",
                                "MultiDeclareReportImportHelper_14","taxc-bdtaxr",new Object[0]) :
                        ResManager.loadKDString("组织信息异常，没有查到相关组织，请检查组织编码的正确性。",
                                "MultiDeclareReportImportHelper_15","taxc-bdtaxr",new Object[0]);
                throw new KDBizException(errorMsg);
            } else {
                DynamicObject dobj = (DynamicObject) result.getData();
                // Dotted property paths read the tax organization and its organization from the
                // main tax record.
                String orgid = dobj.getString("taxorg.id");
                importDataVo.setOrgId(orgid);
                importDataVo.setOrgNumber(dobj.getString("taxorg.org.number"));
                String orgName = dobj.getString("taxorg.org.name");
                importDataVo.setOrgName(orgName);
                // The registration time later stops periods that end before the company was
                // registered.
                Date registerTime = dobj.getDate("registertime");
                importDataVo.setRegisterTime(registerTime);
            }
        }

        // The handler sees the filled ImportDataVo and resultMap before the fixed header values
        // below are added.
        handler.initImportData(importDataVo, resultMap);
        Long sbbid = null;

        String mainTable = "";

        // declareReportService cannot be null here, because a null service threw earlier, so the
        // main table is always looked up.
        if (declareReportService != null) {
            DeclareTable declareTable = MultiTableEnum.getDeclareTable(moduleId);
            mainTable = declareTable.getMainTable();
        }
        // These header values go under "<mainTable>#field" keys and replace any values imported
        // from the Excel file with the same keys.
        resultMap.put(mainTable + "#" + "templatetype", typeId);
        resultMap.put(mainTable + "#" + "templateid", String.valueOf(templateId));
        resultMap.put(mainTable + "#" + "org", importDataVo.getOrgId());
        resultMap.put(mainTable + "#" + "orgnumber", importDataVo.getOrgNumber());
        resultMap.put(mainTable + "#" + "datatype", "2");
        resultMap.put(mainTable + "#" + "paystatus", "unpaid");
        resultMap.put(mainTable + "#" + "declarestatus", "editing");
        resultMap.putAll(YbnsrServiceHelper.getAdditionalInfo(mainTable, true));
        // Written after getAdditionalInfo, so this billstatus wins over any value that call
        // returns.
        resultMap.put(mainTable + "#" + "billstatus", "C");

        // Every main-table entry is copied twice: as it stands into mainDataMap, and keyed by its
        // last segment into requestParams; for example, "<mainTable>#skssqq" becomes "skssqq".
        Map<String, String> mainDataMap = new HashMap<>();
        Map<String, String> requestParams = new HashMap<>();
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            if (entry.getKey().startsWith(mainTable + "#")) {
                mainDataMap.put(entry.getKey(), entry.getValue());
                String[] keys = entry.getKey().split("#");
                requestParams.put(keys[keys.length - 1], entry.getValue());
            }
        }
        String orgid = importDataVo.getOrgId();
        // Added after the loop, so the resolved organization id replaces any "orgid" value taken
        // from the main table.
        requestParams.put("orgid", orgid);
        String skssqq = mainDataMap.get(mainTable + "#" + "skssqq");
        String skssqz = mainDataMap.get(mainTable + "#" + "skssqz");
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        // When the handler returns true it has validated the period itself, and the built-in
        // checks are skipped; false falls back to them.
        boolean customValidateDates = declareReportImportService.validateDates(orgid, typeId, templateId, startDate, endDate, importDataVo.getRegisterTime(),resultMap);
        if(!customValidateDates) {
            // 海外企业的属期需要特殊校验
            if ("Overseas_VAT".equals(typeId) || "Overseas_CIT".equals(typeId) || "USA_CIT".equals(typeId)) {
                validateDatesForOverseas(orgid, typeId, templateId, startDate, endDate, importDataVo.getRegisterTime(),resultMap);
            } else {
                validateDates(orgid, typeId, templateId, startDate, endDate, importDataVo.getRegisterTime());
            }
        }


        // For USA_CIT every raw Excel cell, keyed "sheet#row#column", is added so that
        // validExcelData can inspect the whole file.
        if (typeId.equals("USA_CIT")) {
            mainDataMap.putAll(excelDataMap);
        }
        ValidDataResultVo validDataResultVo = declareReportImportService.validExcelData(mainDataMap, templateObj);
        if (!validDataResultVo.getSuccess()) {
            throw new KDBizException(validDataResultVo.getMessage());
        }


        // A non-null id means a report already exists for these parameters and may only be
        // replaced after confirmation.
        sbbid = declareReportService.getSbbId(requestParams);

        // The unique key is passed to the save only when a new report is saved directly.
        String uniKey = declareReportService.getUniKey(requestParams);
        boolean existReport = true;
        // A new report gets a generated id and a bill number from the report service.
        if (sbbid == null) {
            existReport = false;
            sbbid = TaxDeclarePluginService.generateSBBId(null);
            String billNumber = declareReportService.getBillNumber(startDate, endDate ,orgid, requestParams);
            resultMap.put(mainTable + "#" + "billno", billNumber);
        }
        // 保留已有申报表的版本类型，新增时为正常申报
        if (MultiTableEnum.TSCOO1.getDeclareMainTable().equals(mainTable)) {
            if (existReport) {
                DynamicObject sbb = QueryServiceHelper.queryOne(mainTable, "versiontype", new QFilter[]{new QFilter("id", "=", sbbid)});
                String oldVersionType = sbb != null ? sbb.getString("versiontype") : "zcsb";
                resultMap.put(mainTable + "#versiontype", oldVersionType);
            } else {
                resultMap.put(mainTable + "#versiontype", "zcsb");
            }
        }
        //增值税申报期限
        String taxLimit = null;
        // Keyed by sheet name; its key set is the list of imported sheets passed on to
        // sendImportSheets.
        Map<String, Integer> excelLastLineMap = TemplateImportServiceHelper.getLastLine(excelDataMap);

        // The string dates are stored in the caches and passed to saving, and doOverride parses
        // them back with DateUtils.
        String startdateStr = DateUtils.format(startDate);
        String enddateStr = DateUtils.format(endDate);
        // An existing report is not saved now; its full payload is queued for the overwrite
        // confirmation.
        if (existReport) {
            Map<String, String> cacheMap = new HashMap<String, String>();
            cacheMap.put("orgid", orgid);
            cacheMap.put("startdate", startdateStr);
            cacheMap.put("enddate", enddateStr);
            cacheMap.put("typeid", typeId);
            cacheMap.put("taxlimit", taxLimit);
            cacheMap.put("moduleId", String.valueOf(moduleId));
            cacheMap.put("templateId", String.valueOf(templateId));
            // These come from fixed tcvat_nsrxx keys and are null for types that do not fill them.
            cacheMap.put("taxauthority", resultMap.get("tcvat_nsrxx#1#taxauthority"));
            cacheMap.put("businessno", resultMap.get("tcvat_nsrxx#1#businessno"));
            cacheMap.put("reportId", sbbid.toString());
            cacheMap.put("resultMap", SerializationUtils.toJsonString(resultMap));
            cacheMap.put("dynamicRows", SerializationUtils.toJsonString(dynamicRows));
            cacheMap.put("extendsParams", SerializationUtils.toJsonString(requestParams));
            // Sheet names are joined with commas; doOverride splits them on commas again.
            cacheMap.put("sheetNames", String.join(",",excelLastLineMap.keySet()));
            RECACHELIST.add(cacheMap);
            // The user's date format is used only in the prompt text; the cache keeps the
            // DateUtils.format strings.
            String dataFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
            String sDate = DateUtils.format(startDate, dataFormat);
            String eDate = DateUtils.format(endDate, dataFormat);

            // The next condition is not chained with else, so an etrscsum report is also added to
            // MARKWORDS in the final branch; the blocking text still takes precedence in
            // afterImportHandle.
            if ("etrscsum".equals(typeId)) {
                //跨境应税数据汇总申报表不允许覆盖
                INTERRUPT_WORDS += String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】的申报表已经存在，不允许覆盖。", "MultiDeclareReportImportHelper_17","taxc-bdtaxr",new Object[0]),
                        importDataVo.getOrgName(),sDate,eDate);
            }
            // Drawback reports are blocked from overwriting, and the message includes the batch
            // number from the fixed tcetr_declare_main key.
            if ("drawback".equals(typeId)) {
                String batchNo = resultMap.get("tcetr_declare_main#1#batchno");
                INTERRUPT_WORDS += String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】【%4$s】的申报表已经存在，不允许覆盖。", "MultiDeclareReportImportHelper_18","taxc-bdtaxr",new Object[0]),
                        importDataVo.getOrgName(),sDate,eDate,batchNo);
            } else if("qtsf_tysbb".equals(typeId) || "qtsf_fsstysbb".equals(typeId)) {
                INTERRUPT_WORDS += String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】的申报表已经存在，不允许覆盖。", "MultiDeclareReportImportHelper_17","taxc-bdtaxr",new Object[0]),
                        importDataVo.getOrgName(),sDate,eDate);
            } else {
                // The previous MARKWORDS is the first format argument, so each existing report
                // adds one entry to the list shown in the confirm.
                MARKWORDS = String.format(ResManager.loadKDString("%1$s【%2$s】【%3$s】【%4$s】的申报表，",
                        "MultiDeclareReportImportHelper_19","taxc-bdtaxr",new Object[0]),
                        MARKWORDS, importDataVo.getOrgName(), sDate, eDate);
            }
        } else {
            // New reports are saved with the "add" event.
            String customEvent = "add";
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeId);
            if (templateEnum != null) {
                // An existing "nssb" draft for this organization and period blocks the direct
                // save; the payload is queued for the draft prompt instead.
                DynamicObject object = StatusUtils.queryOne(templateEnum.getDraftType(), orgid, startdateStr, enddateStr, "nssb");
                //底稿数据处理
                if (object != null) {
                    Map<String, String> cacheMap = new HashMap<String, String>();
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
                    cacheMap.put("sheetNames", String.join(",",excelLastLineMap.keySet()));
                    // Holds the same payload as a report entry without taxauthority and
                    // businessno, so doOverride can replay it after the draft is deleted.
                    BILLCACHELIST.add(cacheMap);
                    TaxResult<DynamicObject> dynamicObjectTaxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(orgid));
                    // Each blocked import adds a line of taxpayer name and period to the draft
                    // prompt text.
                    BILLMARKWORDS += "【" + dynamicObjectTaxResult.getData().getString("taxpayer") + "】【" + startdateStr + "】【" + enddateStr + "】\r\n";
                } else {
                    //保存报表数据
                    saveDataAndRefresh(moduleId, templateId, typeId, new ArrayList<>(excelLastLineMap.keySet()), resultMap, sbbid.toString(), orgid, startdateStr, enddateStr, templateEntityMap, customEvent, uniKey, requestParams, dynamicRows);
                }
            } else {
                //保存报表数据
                saveDataAndRefresh(moduleId, templateId, typeId, new ArrayList<>(excelLastLineMap.keySet()), resultMap, sbbid.toString(), orgid, startdateStr, enddateStr, templateEntityMap, customEvent, uniKey, requestParams, dynamicRows);
            }
        }
    }

    /**
     * 保存数据并刷新数据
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
    private void saveDataAndRefresh(long moduleId, long templateId, String templatetype, List<String> sheetNames, Map<String, String> resultMap, String reportId, String orgid, String startDate, String endDate, Map<String, EntityField> templateEntityMap, String customEvent, String uniKey, Map<String, String> extendsParams, List<DynamicRowModel> dynamicRows) {
        // The request model is built from organization, type, period and template, then given the
        // module id and the report id being saved.
        DeclareRequestModel requestModel = declareService.getRequestModelMulti(orgid, templatetype, startDate, endDate, templateId);
        requestModel.setModelId(moduleId);
        requestModel.setId(Long.parseLong(reportId));
        // History rows for this report are deleted before saving, and again after a successful
        // save.
        DeleteServiceHelper.delete("tctb_declare_his", new QFilter[]{new QFilter("sbbid", "=", reportId)});

        // Field types are resolved for this template version, with the dynamic rows and the period
        // taken into account.
        Map<String, EntityField> typeMap = (Map<String, EntityField>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_FIELDS_TYPE_SHOW_BY_VERSION,new Object[]{moduleId,templateId, dynamicRows, startDate, endDate});
        // 对数据进行刷新
        declareReportImportService = DeclareReportImportFactory.createHandler(templatetype);
        if (declareReportImportService != null) {
            // The form's "isrefresh" value must be true and the handler must allow refreshing
            // before the data is recalculated.
            boolean isRefresh = (boolean)this.getView().getModel().getValue("isrefresh");
            if (isRefresh && declareReportImportService.isSupportRefreshData()) {
                // The refreshed values are merged over the imported values, so calculated cells
                // replace the Excel content.
                DeclareResponseModel declareResponseModel = refreshData(templatetype, requestModel, resultMap, dynamicRows, typeMap,extendsParams);
                resultMap.putAll(declareResponseModel.getData());
            }
        }
        /*保存前校验*/
        DeclareDataCheckVo declareDataCheckVo = new DeclareDataCheckVo(resultMap ,requestModel, dynamicRows, typeMap,null);
        // A failed check throws: doImport catches it per file, while in doOverride it ends the
        // replay loop, and the remaining entries are left unsaved.
        CheckResult checkResult = DeclareReportHelpService.checkBeforeSave(declareDataCheckVo);
        if(!checkResult.isSuccess()) {
            throw new KDBizException(checkResult.getReason());
        }

        // The same resultMap serves as current, update and new data for the save.
        TaxDeclareSaveDataDto saveDataDto = new TaxDeclareSaveDataDto();
        saveDataDto.setModelId(moduleId);
        saveDataDto.setOrgId(Long.parseLong(orgid));
        saveDataDto.setSbbId(Long.parseLong(reportId));
        saveDataDto.setSkssqq(startDate);
        saveDataDto.setSkssqz(endDate);
        saveDataDto.setTemplateType(templatetype);
        saveDataDto.setCustomEvent(customEvent);

        // currMap, updateMap and newMaps all refer to this one map.
        saveDataDto.setCurrMap(resultMap);
        saveDataDto.setUpdateMap(resultMap);
        saveDataDto.setRemarkMap(null);
        saveDataDto.setTypeMap(typeMap);
        saveDataDto.setNewMaps(resultMap);
        saveDataDto.setUniKey(uniKey);
        // The request parameters are copied into the DTO's extend parameters, in a new map when
        // the DTO has none yet.
        if (!CollectionUtils.isEmpty(extendsParams)) {
            Map<String, Object> extendsParamsObj = saveDataDto.getExtendParams() == null ? new HashMap<>(extendsParams.size()) : saveDataDto.getExtendParams();
            extendsParamsObj.putAll(extendsParams);
            saveDataDto.setExtendParams(extendsParamsObj);
        }
        // Success needs a non-null result with non-null data and the OK code; anything else throws
        // "save fail!".
        BaseResult saveResult = (BaseResult) DeclareServiceEnum.getMethod(DeclareServiceEnum.SAVE_DECLARE_DATA,new Object[]{saveDataDto});
        if (saveResult != null && saveResult.getData() != null && BaseResult.OK.equals(saveResult.getCode())) {
            // The history for this report is cleared again after the save succeeds.
            DeleteServiceHelper.delete("tctb_declare_his", new QFilter[]{new QFilter("sbbid", "=", reportId)});
            // 三方保存业务数据
            DeclareReportSaveService declareReportSaveService = DeclareReportSaveFactory.createHandler(templatetype);
            if (declareReportSaveService != null) {
                // The extend parameters are merged last, so one of their keys with the same name
                // replaces the values set here.
                Map<String,Object> requestMap = new HashMap<>(1);
                requestMap.put("orgId", orgid);
                requestMap.put("skssqq", startDate);
                requestMap.put("skssqz", endDate);
                requestMap.put("Id", reportId);
                requestMap.putAll(saveDataDto.getExtendParams());
                // The saved data is copied into an Object-valued map for the third-party business
                // save.
                Map<String,String> saveResultMap = (Map<String, String>) saveResult.getData();
                Map<String,Object> resultMap1 = new HashMap<>(saveResultMap);
                declareReportSaveService.saveBusinessData(requestMap,resultMap1);
            }
            //发送引入的sheet页信息
            declareReportImportService = DeclareReportImportFactory.createHandler(templatetype);
            if (declareReportImportService != null) {
                declareReportImportService.sendImportSheets(requestModel, sheetNames);
            }

            // 发送引入MQ消息
            String entityName = OverSeaMQSender.getEntityName(getView().getParentView());
            OverSeaMQSender.sendMQ(Collections.singletonList(Long.parseLong(reportId)), moduleId, DeclareMQEvent.IMPORT.name().toLowerCase(), entityName);

            TableTypeMapTemplateTypeEnum typeEnum = TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templatetype);
            if (typeEnum!= null){
            }else if (Arrays.asList(ImportDataConstant.getFinancialTypes()).contains(templatetype)) {

            }

            // Shown once for each saved report, so a multi-file import can show several success
            // notifications.
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                    "MultiDeclareReportImportHelper_20","taxc-bdtaxr",new Object[0]));
        } else {
            // Reached when the save result has no data or its code is not OK.
            throw new KDBizException("save fail!");
        }
    }

    /**
     * 根据动态行关键行对应的行来获取当前动态行列表
     *
     * @param dynamicRows
     * @param dynamicRowKey
     */
    private DynamicRowModel getDynamicRowListByDynRowNo(List<DynamicRowModel> dynamicRows, String dynamicRowKey) {
        // An empty list or a blank key yields null.
        if (CollectionUtils.isEmpty(dynamicRows) || StringUtil.isBlank(dynamicRowKey))
            return null;
        // dynRowNo可能带有"#"后缀，比较前只取"#"前的部分
        if (dynamicRowKey.contains("#")) {
            // Both sides are cut at the first '#', so "r5#1" and "r5" match the same model.
            dynamicRowKey = dynamicRowKey.split("#")[0];
        }
        for (DynamicRowModel d : dynamicRows) {
            String matchKey = d.getDynRowNo();
            if (StringUtils.isNotBlank(matchKey) && matchKey.contains("#")) {
                matchKey = matchKey.split("#")[0];
            }
            if (dynamicRowKey.equals(matchKey))
                return d;
        }
        return null;
    }

    /**
     * 填充动态行点数据
     *
     * @param dynEntry
     * @param dynRow
     * @param entry
     */
    private void paraseDynMap(List<Map.Entry<String, EntityField>> dynEntry, DynRowVo dynRow, Map.Entry<String, EntityField> entry) {
        // With no rows nothing is added; handleInputStream already skips such cells before
        // calling.
        if(dynRow.getRowSize() < 1)
            return;
        Map<String, EntityField> dynMap = new HashMap<>(dynRow.getRowSize());
        // The first Excel row of the dynamic block is the row of the possibly shifted template
        // key.
        int rowNo =  Integer.parseInt(entry.getKey().split("#")[1]);
        for (int i = 0; i < dynRow.getRowSize(); i++) {
            // Row i of the block is read from Excel row rowNo+i; for example, rowNo 7 with 3 rows
            // reads rows 7, 8 and 9, with ewblxh 1, 2 and 3.
            String newKey = DynamicRowService.getNewKey(entry.getKey(),rowNo+i);
            // Each row works on a clone, so the template's EntityField keeps its original field
            // id.
            EntityField newField = (EntityField) entry.getValue().clone();
            newField.setFieldId(DynamicRowService.getNewKey(newField.getFieldId(),i+1));
            newField.setEwblxh(String.valueOf(i+1));
            dynMap.put(newKey, newField);
        }
        // Entries come from a HashMap, so their order in dynEntry does not follow the row order.
        for (Map.Entry<String, EntityField> e : dynMap.entrySet()) {
            dynEntry.add(e);
        }
    }

    /**
     * 新旧key值转换
     *
     * @param dynEntry
     * @param rowNo
     * @param newRowNo
     * @param entry
     */
    private void changeMap(List<Map.Entry<String, EntityField>> dynEntry, int rowNo, int newRowNo, Map.Entry<String, EntityField> entry) {
        // An unshifted cell passes through with its original key and field.
        if(newRowNo == rowNo){
            dynEntry.add(entry);
            return;
        }
        Map<String, EntityField> dynMap = new HashMap<>(1);

        // Only "#rowNo#" occurrences are replaced; for example, "Sheet1#10#3" with rowNo 10 and
        // newRowNo 13 becomes "Sheet1#13#3".
        String newKey = entry.getKey().replace("#" + rowNo + "#", "#" + newRowNo + "#");
        String newFieldId = entry.getValue().getFieldId().replace("#" + rowNo + "#", "#" + newRowNo + "#");
        // setFieldId changes the EntityField held in templateEntityMap, so the new id stays after
        // this call.
        entry.getValue().setFieldId(newFieldId);
        dynMap.put(newKey, entry.getValue());

        for (Map.Entry<String, EntityField> e : dynMap.entrySet()) {
            dynEntry.add(e);
        }

    }

    /**
     * 赋值resultMap
     *
     * @param formulaVoMap
     * @param resultMap
     * @param importDataVo
     * @param value
     * @param inputValue
     * @param rKey
     * @param excelDataKey
     */
    private void setResultMap(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap, ImportDataVo importDataVo, EntityField value, String inputValue, String rKey, String excelDataKey) {
        // resultMap设置值,空值不需要处理,除非decimal
        if (StringUtils.isBlank(inputValue) && "Decimal".equals(value.getFieldType())) {
            // A blank value for a field whose type is exactly "Decimal" becomes "0" and skips
            // every special case below; blank values of other types go through them.
            resultMap.put(rKey, "0");
            return;
        }
        // The segment after the first '#' selects the special handling; for example, "tbl#nsrsbh"
        // selects the taxpayer-number branch.
        String fieldId= rKey.split("#")[1];
        TaxResult<DynamicObject> result = null;
        // The taxpayer number and organization number are only captured for the organization
        // lookup and are not written to resultMap.
        if (NSRSBH_FIELD_ID.equals(fieldId)) {
            importDataVo.setNsrsbh(inputValue);
        } else if ("orgnumber".equals(fieldId)) {
            importDataVo.setOrgNumber(inputValue);
        } else if ("month".equals(fieldId)) {
            // The month must be exactly six digits, parsed as yyyyMM.
            String regex = "^\\d{6}$";
            if(!inputValue.matches(regex)){
                throw new KDBizException(ResManager.loadKDString("申报年月填写错误。",
                        "MultiDeclareReportImportHelper_21","taxc-bdtaxr",new Object[0]));
            }
            // The period runs from the first day of that month to its last day and is written
            // under fixed tcetr_declare_main keys.
            Date startDate = DateUtils.stringToDate(inputValue, "yyyyMM");
            Date endDate = DateUtils.getLastDateOfMonth(startDate);
            importDataVo.setStartDate(startDate);
            importDataVo.setEndDate(endDate);
            resultMap.put("tcetr_declare_main#1#month", DateUtils.format(startDate));
            resultMap.put("tcetr_declare_main#1#skssqq", DateUtils.format(startDate));
            resultMap.put("tcetr_declare_main#1#skssqz", DateUtils.format(endDate));
        } else if ("taxsystem".equals(fieldId)) {
            // 海外企业引入注意与三方的taxsystem不一致。
            setValue(formulaVoMap, resultMap, value, inputValue, rKey, excelDataKey);
            // The tax system is captured after setValue has converted it, so the stored value is
            // the converted one, such as a base-data id.
            importDataVo.setTaxsystem(resultMap.get(rKey));
        } else {
            setValue(formulaVoMap, resultMap, value, inputValue, rKey, excelDataKey);
        }

    }



    /**
     * Validates a cell against its field type, formats it, and then stores either the raw value or
     * the value converted by the cell's type formula under rKey.
     */
    private void setValue(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap, EntityField value, String inputValue, String rKey, String excelDataKey) {
        value.getEwblName();

        String fieldName = value.getFieldName();
        String[] keys = excelDataKey.split("#");
        String sheetName = keys[0];
        // The key indices are zero-based; 1 is added for the user-facing messages.
        int rowIndex = Integer.parseInt(keys[1]) + 1;
        int columnIndex = Integer.parseInt(keys[2]) + 1;

        // Throws on malformed numbers, over-long text or bad dates before anything is stored.
        checkFieldTypeVolid(value, inputValue, fieldName, excelDataKey);

        // Formatting by field type happens before option matching and base-data lookup.
        inputValue = DataFormatUtils.dataFormatByFieldType(inputValue, value);

        // The formula is looked up first by the exact field id.
        FormulaVo formulaVo = formulaVoMap.get(rKey);

        // The fallback pattern is the first and last segments of rKey joined by '#'; it has no
        // wildcards, so it matches a key equal to that text unless the segments contain regex
        // metacharacters.
        if (null == formulaVo) {
            String[] split = rKey.split("#");
            String regex = split[0] + "#" + split[split.length - 1];
            Optional<Map.Entry<String, FormulaVo>> first = formulaVoMap.entrySet().stream().filter(s -> s.getKey().matches(regex)).findFirst();
            formulaVo = first.isPresent() ? first.get().getValue() : null;
        }

        // Only formulas of type "3" convert the value; cell type "5" marks a base-data field, and
        // "2", "3" and "4" are matched as option lists.
        if (formulaVo != null && "3".equals(formulaVo.getFormulaType())) {
            String celltype = formulaVo.getCellType();

            // 基础资料字段
            if ("5".equals(celltype)) {
                // When no item map can be parsed, nothing is written for this key.
                Map<String, String> itemMap = TemplateShowUtils.parseCellTypeMap(formulaVo.getFormulaName());
                if (null == itemMap)
                    return;

                //判断是否重新处理
                boolean customImport =  declareReportImportService.queryImportBasedata(itemMap,resultMap,inputValue,rKey);
                if(!customImport){
                    queryBaseData(itemMap, resultMap, inputValue, rKey);
                }

            } else if ("2".equals(celltype) || "3".equals(celltype) || "4".equals(celltype) ) {
                // Options are compared by display text with all whitespace removed, and the option
                // key is stored; for example, " Yes " matches an option "Yes" keyed "1" and stores
                // "1".
                Map<String, String> comboMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
                boolean isMatch = false;
                for (Map.Entry<String, String> entry : comboMap.entrySet()) {
                    if (StringUtils.deleteWhitespace(entry.getValue()).equals(StringUtils.deleteWhitespace(inputValue))) {
                        resultMap.put(rKey, entry.getKey());
                        isMatch = true;
                        break;
                    }
                }

                // An empty value with no match writes nothing, while a non-empty value with no
                // match fails with its sheet and 1-based position.
                if (!isMatch && StringUtils.isNotEmpty(inputValue)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s第%2$s行第%3$s列,“%4$s”列：匹配不到值：%5$s。", "MultiDeclareReportImportHelper_22","taxc-bdtaxr",new Object[0]), sheetName, rowIndex, columnIndex, fieldName, inputValue));
                }

            } else {
                // Other cell types store the formatted value unchanged.
                resultMap.put(rKey, inputValue);
            }

        } else { // 固定行及动态行数据
            resultMap.put(rKey, inputValue);
        }
        inputValue = resultMap.get(rKey);

    }

    /**
     * 查询基础资料
     *
     * @param itemMap
     * @param resultMap
     * @param inputValue
     * @param rKey
     */
    private void queryBaseData(Map<String, String> itemMap, Map<String, String> resultMap, String inputValue, String rKey) {
        // An empty value leaves the key unset.
        if (StringUtil.isEmpty(inputValue))
            return;
        // "val" names the table to query, "text" lists the fields to select, and "multiselect"
        // allows several values.
        String tableName = itemMap.get("val");
        String fieldName = itemMap.get("text");
        boolean multiselect = "true".equals(itemMap.get("multiselect"));
        String language = getLanguage(itemMap);
        // Index 1 of the parsed field list is matched as the code field, and index 2 as the name
        // field in the keyword branch.
        List<String> selectFieldList = TemplateShowUtils.parseBaseDataFieldList(fieldName);
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject(tableName);
        // Values are split on '、'; "code|name" gives its code, a number becomes an id, and other
        // text is a code; for example, "1001|Cash、42、ABC" gives codes [1001, ABC] and ids [42].
        String[] values = inputValue.split("、");
        List<Long> idList = new ArrayList<>(10);
        List<String> valueList = new ArrayList<>(10);
        for (String value : values) {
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

        // Only the first value decides between the "code|name" branch and the plain branch.
        String[] split = values[0].split("\\|");
        QFilter[] filters;
        // 编号|名称形式的数据按编号匹配
        if (split.length > 1) {
            String selectFiels = selectFieldList.get(1);

            // A field spec with '|' matches the id list or either of its two fields.
            if (selectFiels.contains("|")) {
                String[] fields = selectFiels.split("\\|");
                filters = new QFilter[]{getInFilter("id", idList).or(fields[0], "in", valueList).or(getInFilter(fields[1], valueList))};
            } else if("gtcp_fetchitem".equals(tableName)) {
                QFilter filter = getInFilter(selectFieldList.get(1), valueList).and("enable", "=","1");
                long taxtypeId=0L;
                if(StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxsystem"))) {
                    filter.and("taxationsys", "=", Long.valueOf(resultMap.get("tpo_declare_main_tsd#taxsystem")));
                }
                if (StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxtype"))){
                    taxtypeId=Long.valueOf(resultMap.get("tpo_declare_main_tsd#taxtype"));
                    // These category ids widen the match to fixed sets of categories; any other
                    // category id is matched exactly.
                    if(taxtypeId ==1641493001807107072L) {
                        filter.and("taxcategory", "in", Arrays.asList(1641493001807107072L,1809480249910520832L,1809480669449971712L,1809480431255448576L,1809479652222199808L,1809479939372640256L));
                    } else if (taxtypeId ==1641486689354421248L) {
                        filter.and("taxcategory", "in", Arrays.asList(1641486689354421248L,1809481079233472512L,1809480893786516480L));
                    } else {
                        filter.and("taxcategory", "=",Long.valueOf(resultMap.get("tpo_declare_main_tsd#taxtype")));
                    }
                }

                // The area group filter is left out for this one category id.
                if (StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxareagroup")) && taxtypeId!=1641488655174373376L){
                    filter.and("taxareagroup", "=", Long.valueOf(resultMap.get("tpo_declare_main_tsd#taxareagroup")));
                }
                filters=  filter.toArray();
            } else {
                filters = new QFilter[]{getInFilter(selectFieldList.get(1), valueList)};
            }
        } else {
            //itp 申报项 启用状态
            if(tableName.equals("itp_fetchitem")) {
                // This table matches by id, by the code field or by "number", and only enabled
                // rows count.
                filters = new QFilter[] {getInFilter("id", idList).or(getInFilter(selectFieldList.get(1), valueList)).or(getInFilter("number", valueList)).and("enable","=", "1") };
            } else if ("gtcp_fetchitem".equals(tableName)) {
                // Same narrowing as the code branch above, but matching by id or by "number".
                QFilter filter = getInFilter("id", idList).or(getInFilter("number", valueList)).and("enable","=","1");
                long taxtypeId=0L;
                if(StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxsystem"))) {
                    filter.and("taxationsys", "=", Long.valueOf(resultMap.get("tpo_declare_main_tsd#taxsystem")));
                }
                if (StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxtype"))){
                    taxtypeId=Long.valueOf(resultMap.get("tpo_declare_main_tsd#taxtype"));
                    if(taxtypeId ==1641493001807107072L) {
                        filter.and("taxcategory", "in",Arrays.asList(1641493001807107072L,1809480249910520832L,1809480669449971712L,1809480431255448576L,1809479652222199808L,1809479939372640256L));
                    } else if (taxtypeId ==1641486689354421248L) {
                        filter.and("taxcategory", "in", Arrays.asList(1641486689354421248L,1809481079233472512L,1809480893786516480L));
                    } else {
                        filter.and("taxcategory", "=",Long.valueOf(resultMap.get("tpo_declare_main_tsd#taxtype")));
                    }
                }

                if (StringUtils.isNotEmpty(resultMap.get("tpo_declare_main_tsd#taxareagroup")) && taxtypeId!=1641488655174373376L){
                    filter.and("taxareagroup", "=", Long.valueOf(resultMap.get("tpo_declare_main_tsd#taxareagroup")));
                }
                filters=  filter.toArray();
            } else {
                filters = new QFilter[]{getInFilter("id", idList).or(getInFilter(selectFieldList.get(1), valueList))};
            }

        }

        // Tables that have an "enable" property always get an enabled filter, even when one was
        // added above.
        if (table.containsProperty("enable")) {
            List<QFilter> collect = Arrays.stream(filters).collect(Collectors.toList());
            collect.add(new QFilter("enable", "=", "1"));
            filters = collect.toArray(new QFilter[0]);
        }
        // The query returns the selected fields in the language chosen by getLanguage.
        DynamicObjectCollection objectList = TemplateShowUtils.queryData(tableName, String.join(",", selectFieldList), filters, language);

        // Multi-select requires exactly one row per input value; for example, three inputs with
        // four matches fail, and the error lists the codes but not the ids.
        if (multiselect) {
            if (null == objectList || objectList.size() != valueList.size() + idList.size()) {
                String value = valueList.stream().collect(Collectors.joining("、"));
                throw new KDBizException(String.format(ResManager.loadKDString("【%s】基础资料不可用，请检查。",
                        "MultiDeclareReportImportHelper_23","taxc-bdtaxr",new Object[0]), value));
            }
            resultMap.put(rKey, objectList.stream().map(v -> v.getString("id")).collect(Collectors.joining("、")));
        } else if (null != objectList && objectList.size() == 1) {
            resultMap.put(rKey, objectList.get(0).getString("id"));
        } else if (objectList != null && objectList.size() > 1) {
            if (split.length < 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码:【%s】对应多条基础资料",
                        "MultiDeclareReportImportHelper_24","taxc-bdtaxr",new Object[0]), split[0]));
            } else {
                // The keyword rows for the code are searched for the first keyword contained in
                // the name part, and the base data is then fetched by code and that row's name.
                DynamicObjectCollection keywordList = QueryServiceHelper.query("tpo_taxdeductionkeyword", "id,number,name,keyword", new QFilter[] {
                        new QFilter(selectFieldList.get(1), "=", split[0])});
                String name = split[1];
                // When no keyword occurs in the name, the error asks for the "code|name" format.
                Optional<DynamicObject> keywordObj = keywordList.stream().filter(keyword -> name.contains(keyword.getString("keyword"))).findFirst();
                if (keywordObj.isPresent()) {
                    // The second query is limited to enabled rows with both code and name
                    // matching.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(tableName, String.join(",", selectFieldList), new QFilter[]{
                            new QFilter(selectFieldList.get(1), "=", split[0]),
                            new QFilter(selectFieldList.get(2), "=", keywordObj.get().getString("name")),
                            new QFilter("enable", "=", "1")});
                    if (dynamicObject == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("【%s】基础资料代码数据维护不一致，请联系相关技术人员进行修改。",
                                "MultiDeclareReportImportHelper_25","taxc-bdtaxr",new Object[0]), split[0]));
                    } else {
                        resultMap.put(rKey, dynamicObject.getString("id"));
                    }
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("【%s】基础资料代码存在多个名称，请按格式要求正确填写资料名称。【填写格式：资料代码|资料名称】", "MultiDeclareReportImportHelper_26","taxc-bdtaxr",new Object[0]), split[0]));
                }
            }
        } else {
            // No match at all means the base data is unavailable, and the error names the first
            // code.
            throw new KDBizException(String.format(ResManager.loadKDString("【%s】基础资料不可用，请检查。",
                    "MultiDeclareReportImportHelper_23","taxc-bdtaxr",new Object[0]), split[0]));
        }
    }

    private QFilter getInFilter(String field, List valueList) {
        QFilter filter = null;
        // A non-empty list gives an ordinary IN filter on the field.
        if (valueList.size() > 0) {
            filter = new QFilter(field, "in", valueList);
        } else {
            // An empty list gives a condition that never holds, so in an OR chain the other
            // conditions decide the match.
            filter = new QFilter("1", "!=", 1);
        }
        return filter;
    }

    /**
     * 去除空值，*,--字符校验
     *
     * @param inputValue
     */
    private boolean filterSpecialCharacter(String inputValue) {
        // Blank values and the placeholders "--" and "*" return false, so checkFieldTypeVolid
        // skips the number check for them.
        if (StringUtils.isNotBlank(inputValue) && !inputValue.equals("--") && !inputValue.equals("*")) {
            return true;
        }
        return false;
    }

    // 海外企业引入注意与三方的taxType不一致。
    private void validateDatesForOverseas(String orgid, String typeId, long templateId, Date skssqq, Date skssqz, Date fregistertime, Map<String, String> resultMap) {
        logger.info("typeId:" + typeId);
        logger.info("templateId:" + templateId);
        logger.info("skssqq:" + skssqq);
        logger.info("skssqz:" + skssqz);
        logger.info("orgid:" + orgid);
        // A blank organization or "0" means the organization lookup failed.
        if (StringUtils.isBlank(orgid) || "0".equals(orgid)) {
            throw new KDBizException(ResManager.loadKDString("组织编码不能为空或组织编码不正确，请输入正确的组织编码。",
                    "MultiDeclareReportImportHelper_27","taxc-bdtaxr",new Object[0]));
        } else if (skssqq == null || skssqz == null || skssqq.compareTo(skssqz) > 0) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。",
                    "MultiDeclareReportImportHelper_28","taxc-bdtaxr",new Object[0]));
        } else {

            // The tax system and tax type are read from fixed tpo_declare_main_tsd keys that
            // setValue wrote from the Excel data.
            String taxsystem = resultMap.get("tpo_declare_main_tsd#taxsystem");
            if (StringUtils.isEmpty(taxsystem))
                throw new KDBizException(ResManager.loadKDString("税收制度不存在。",
                        "MultiDeclareReportImportHelper_29","taxc-bdtaxr",new Object[0]));

            String taxtype = resultMap.get("tpo_declare_main_tsd#taxtype");
            if (StringUtils.isEmpty(taxtype))
                throw new KDBizException(ResManager.loadKDString("税种不存在。",
                        "MultiDeclareReportImportHelper_30","taxc-bdtaxr",new Object[0]));

            // The parent view's "billFormId" parameter decides which draft purposes are rejected
            // below.
            String entityId = (String) this.getView().getParentView().getFormShowParameter().getCustomParams().get("billFormId");
            // 海外企业类型界面引入草稿用途不能是“纳税申报”
            String draftpurpose = resultMap.get("tpo_declare_main_tsd#draftpurpose");
            // "gtcp_normal_jt_list" rejects the purpose "nssb", and "gtcp_normal_draft_list"
            // rejects "sjjt".
            if("gtcp_normal_jt_list".equals(entityId) && "nssb".equals(draftpurpose))
                throw new KDBizException(ResManager.loadKDString("引入失败。底稿用途填写错误。",
                        "MultiDeclareReportImportHelper_31","taxc-bdtaxr",new Object[0]));

            if ("gtcp_normal_draft_list".equals(entityId) && "sjjt".equals(draftpurpose))
                throw new KDBizException(ResManager.loadKDString("引入失败。底稿用途填写错误。",
                        "MultiDeclareReportImportHelper_31","taxc-bdtaxr",new Object[0]));

            // 取日期规则
            Date newStartDate = getTaxPeriodStartDate(Long.parseLong(orgid), Long.parseLong(taxsystem), Long.parseLong(taxtype));
            // A missing tax-year start is an error here only for "nssb"; for other purposes
            // calDate then returns null, and the mismatch error below fires instead.
            if ("nssb".equals(draftpurpose) && newStartDate == null)
                throw new KDBizException(ResManager.loadKDString("未找到可用的纳税期间。",
                        "MultiDeclareReportImportHelper_32","taxc-bdtaxr",new Object[0]));

            // The registration time must not fall after the end of the period.
            if (Objects.nonNull(fregistertime) && fregistertime.after(skssqz)) {
                throw new KDBizException(ResManager.loadKDString("引入失败。税款所属期不得早于企业登记时间。",
                        "MultiDeclareReportImportHelper_33","taxc-bdtaxr",new Object[0]));
            }

            // calDate maps the Excel period onto the tax-year calendar; null means the period does
            // not span whole months.
            ImmutablePair<Date, Date> dateImmutablePair = calDate(newStartDate, skssqq, skssqz, draftpurpose);

            if(dateImmutablePair == null){
                throw new KDBizException(ResManager.loadKDString("所属税期起止与适用的纳税期间及缴纳期限不符，请修改。",
                        "MultiDeclareReportImportHelper_34","taxc-bdtaxr",new Object[0]));
            }

            // The standard checks then run on the mapped dates.
            validateDates(orgid, typeId, templateId, dateImmutablePair.left, dateImmutablePair.right, fregistertime);
        }
    }

    /**
     * Requires a known organization, a start that is the first day of a month, an end that fits
     * one of the type's period kinds, a period within the template's validity, and no registration
     * after the period end.
     */
    private void validateDates(String orgid, String typeId, long templateId, Date skssqq, Date skssqz, Date fregistertime) {
        logger.info("typeId:" + typeId);
        logger.info("templateId:" + templateId);
        logger.info("skssqq:" + skssqq);
        logger.info("skssqz:" + skssqz);
        logger.info("orgid:" + orgid);
        if (StringUtils.isBlank(orgid) || "0".equals(orgid)) {
            throw new KDBizException(ResManager.loadKDString("组织编码不能为空或组织编码不正确，请输入正确的组织编码。",
                    "MultiDeclareReportImportHelper_27","taxc-bdtaxr",new Object[0]));
        } else if (skssqq == null || skssqz == null || skssqq.compareTo(skssqz) > 0) {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。",
                    "MultiDeclareReportImportHelper_28","taxc-bdtaxr",new Object[0]));
        } else {
            // The start must be the first day of its month, whatever the period kind.
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(skssqq);
            if (skssqq.compareTo(firstDateOfMonth) != 0) {
                throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。",
                        "MultiDeclareReportImportHelper_28","taxc-bdtaxr",new Object[0]));
            } else {
                // The period kinds allowed for this type; the dates pass when any one of them
                // fits.
                String[] types = ImportDataConstant.getPeriodTypeMap().get(typeId);
                if (types != null) {
                    // Formatted strings are compared below, so only the formatted part of each
                    // date counts.
                    boolean validDate = false;
                    for (String type : types) {
                        switch (type) {
                            // A yearly period starts on the first day of the end date's year and
                            // ends on the last day of the start date's year.
                            case "year":
                                Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqz);
                                Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
                                if (firstDateOfYear.compareTo(skssqq) == 0) {
                                    if (DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfYear))) {
                                        validDate = true;
                                    }
                                }
                                break;
                            // A half-year period must start and end on that half-year's bounds.
                            case "halfyear":
                                Date firstDateOfHalfYear = DateUtils.getFirstDateOfHalfYear(skssqq);
                                    Date lastDateOfHalfYear = DateUtils.getLastDateOfHalfYear(skssqq);
                                    if (firstDateOfHalfYear.compareTo(skssqq) == 0) {
                                        if (DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfHalfYear))) {
                                            validDate = true;
                                        }
                                    }
                                break;
                            // A quarter passes on the quarter's bounds, and so does any period
                            // that ends on the last day of its start month.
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
                            // The start must be the first day of the year; adding 8 months lands
                            // in the ninth month, and the end must equal getDayFirst of that
                            // month's last day.
                            case "first_three_quarter":
                                Date firstDate = DateUtils.getFirstDateOfYear(skssqq);
                                Date endDate = DateUtils.addMonth(firstDate, 8);
                                endDate = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(endDate));
                                if(DateUtils.format(skssqq).equals(DateUtils.format(firstDate))&&DateUtils.format(skssqz).equals(DateUtils.format(endDate))){
                                    validDate=true;
                                }
                                break;
                            // Any other kind needs a period ending on the last day of its start
                            // month.
                            default:
                                Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                                if (DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                                        validDate = true;
                                }
                                break;
                        }
                    }

                    if (!validDate) {
                        throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。",
                                "MultiDeclareReportImportHelper_28","taxc-bdtaxr",new Object[0]));
                    }
                } else {
                    // Types without configured kinds are checked as monthly only.
                    Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                    if (!DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                        throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。",
                                "MultiDeclareReportImportHelper_28","taxc-bdtaxr",new Object[0]));
                    }
                }
                // The template's validity dates are read here; the template row is expected to
                // exist.
                DynamicObject template = QueryServiceHelper.queryOne("tpo_template", "startdate,enddate,number", new QFilter[]{new QFilter("id", "=", templateId)});
                Date tempStartDate = template.getDate("startdate");
                Date tempEndDate = template.getDate("enddate");
                // For these template numbers only the end bound is checked; a period before the
                // template's start date is accepted.
                ArrayList<String> endNumbers = Lists.newArrayList("RT2020","YYS001","CCS001","EPT2018","stamp-tax","tcret2019");
                if(endNumbers.contains(template.getString("number"))){
                    if(tempEndDate!=null && skssqz.compareTo(tempEndDate) > 0)
                    {
                        throw new KDBizException(ResManager.loadKDString("引入数据属期不在模板有效期范围内。",
                                "MultiDeclareReportImportHelper_35","taxc-bdtaxr",new Object[0]));
                    }
                }else
                {
                    // For other templates the period must overlap the template's validity range,
                    // and an open end date means no upper bound.
                    if (tempStartDate.compareTo(skssqz) > 0 || (tempEndDate != null && tempEndDate.compareTo(skssqq) < 0)) {
                        throw new KDBizException(ResManager.loadKDString("引入数据属期不在模板有效期范围内。",
                                "MultiDeclareReportImportHelper_35","taxc-bdtaxr",new Object[0]));
                    }
                }

                // Same registration check as the overseas path, applied here to the dates actually
                // validated.
                if (Objects.nonNull(fregistertime) && fregistertime.after(skssqz)) {
                    throw new KDBizException(ResManager.loadKDString("引入失败。税款所属期不得早于企业登记时间。",
                            "MultiDeclareReportImportHelper_33","taxc-bdtaxr",new Object[0]));
                }

            }
        }
    }

    /**
     * Lets the handler adjust the request, adds the initial business parameters, collects the
     * calculation and cell-type formulas, and returns the recalculated data.
     */
    private DeclareResponseModel refreshData(String templatetype, DeclareRequestModel requestModel, Map<String, String> resultMap, List<DynamicRowModel> dynamicRows, Map<String, EntityField> typeMap,Map<String, String> extendsParams) {
        DeclareResponseModel response = null;
        // The field is reassigned again, so later getLanguage and setValue calls use this handler.
        declareReportImportService = DeclareReportImportFactory.createHandler(templatetype);
        if (declareReportImportService != null) {
            declareReportImportService.setRequestModelParams( templatetype,  requestModel, resultMap, dynamicRows);
        }
        // The initial parameters for the template type are merged into the request's business map
        // only when some exist.
        Map<String,String> initParams = InitParamsService.getInitParams(requestModel.getTemplateType()).buildBizParam(requestModel);
        if (!CollectionUtils.isEmpty(initParams)){
            requestModel.getBusinessMap().putAll(initParams);
        }
        // 封装参数
        FormulaCollectionVo allFormulas = (FormulaCollectionVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CAL_FORMULAS,
                new Object[]{requestModel, dynamicRows});
        Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>)
                DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{requestModel.getTemplateId(), dynamicRows});
        // The cell-type formulas are attached so the refresh can handle option and base-data
        // cells.
        allFormulas.setCelltypeFormulas(cellTypeFormulas);
        // 刷新数据
        response = DeclareReportHelpService.refreshData(requestModel, allFormulas, dynamicRows, typeMap);
        return response;

    }

    // 校验单元格数据类型
    private void checkFieldTypeVolid(EntityField value, String inputValue, String fieldName, String excelDataKey) {
        // Row and column are turned into 1-based numbers for the messages.
        String[] keys = excelDataKey.split("#");
        String sheetName = keys[0];
        int rowIndex = Integer.parseInt(keys[1]) + 1;
        int columnIndex = Integer.parseInt(keys[2]) + 1;
        // A field without a type is compared as "" and passes every check.
        String fieldTypeStr = value.getFieldType() == null ? "" : value.getFieldType().trim();

        // Decimal and integer types are compared case-insensitively, while setResultMap matches
        // "Decimal" exactly.
        if ("decimal".equalsIgnoreCase(fieldTypeStr)|| "integer".equalsIgnoreCase(fieldTypeStr)) {
            if (filterSpecialCharacter(inputValue)) {
                // Commas are removed only for this check; for example, "1,234.50" passes as
                // "1234.50", while "12.3.4" and "1e5" fail.
                inputValue = inputValue.replaceAll(",", "");
                String s = "^[+-]?\\d+[\\.\\d]?\\d*+$";
                if (!inputValue.matches(s)) {

                    logger.info("Excel单元格数据校验：{}", inputValue);

                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s第%2$s行第%3$s列,“%4$s”列：数据格式不合法，数值类型单元格只能是阿拉伯数字，且数字中不能带有任何符号（非中文输入法录入的小数点，负号除外）。请严格按照上述模板格式引入。", "MultiDeclareReportImportHelper_36","taxc-bdtaxr",new Object[0]), sheetName, rowIndex, columnIndex, fieldName));
                }
            }

        } else if ("text".equalsIgnoreCase(fieldTypeStr)) {
            // The text is compared with the maximum length copied from the module's field type
            // data.
            if (inputValue != null && inputValue.length() > value.getMaxLength()) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s第%2$s行第%3$s列,“%4$s”列：录入文本字符超过规定长度，请修改。", "MultiDeclareReportImportHelper_37","taxc-bdtaxr",new Object[0]), sheetName, rowIndex, columnIndex, fieldName));
            }
        } else if ("date".equalsIgnoreCase(fieldTypeStr)) {
            if (!StringUtil.isBlank(inputValue)) {
                String format = value.getFormatStr();
                try {
                    // A blank format falls back to "yyyy-MM-dd"; a value that does not parse is
                    // reported with the format it must follow.
                    if (StringUtil.isBlank(format)) {
                        format = "yyyy-MM-dd";
                    }
                    DateUtils.stringToDate(inputValue, format);
                } catch (Exception e) {
                    String fieldId = value.getFieldName();
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s第%2$s行第%3$s列,“%4$s”列日期[%5$s]格式错误,正确格式为:%6$s。", "MultiDeclareReportImportHelper_38","taxc-bdtaxr",new Object[0]), sheetName, rowIndex, columnIndex, fieldId, inputValue, format));
                }
            }



        }
    }

    private String getLanguage(Map<String, String> itemMap) {

        // A language from the handler takes precedence over the one in the cell-type item map.
        String language = declareReportImportService.getLanguage();
        if (StringUtil.isEmpty(language)) {
            language = itemMap.get("language");
        }
        return language;
    }

    /**
     * Returns the start date of the highest-priority tax year for the organization, tax system and
     * tax type, or null when none is found.
     */
    public static Date getTaxPeriodStartDate(Long orgId, Long taxSysId, Long taxTypeId) {

        Date newStartDate = null;
        // An organization id of 0 or a missing or zero tax system gives null without a query; the
        // tax type may be null.
        if (orgId == 0 || taxSysId == null || taxSysId == 0) {
            return newStartDate;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("key_orgId",orgId);
        map.put("key_taxationsysId",taxSysId);
        map.put("key_taxcategoryId",taxTypeId);
        list.add(map);

        // Only the first row of the priority-ordered result is used, and only when the call
        // succeeds.
        TaxResult<List<Map<String, Object>>> taxResult = TaxcYearDataServiceHelper.queryTaxcyearsByPriority(list);
        if (taxResult.isSuccess()) {
            List<Map<String, Object>> resultList = taxResult.getData();
            if (ObjectUtils.isNotEmpty(resultList)) {
                // The start date comes from the "key_taxyear" object of that row.
                Map<String, Object> rowMap = resultList.get(0);
                if (ObjectUtils.isNotEmpty(rowMap)) {
                    if (ObjectUtils.isNotEmpty(rowMap.get("key_taxyear"))) {
                        newStartDate = ((DynamicObject)rowMap.get("key_taxyear")).getDate("startdate");
                    }
                }
            }
        }
        return newStartDate;
    }

    /**
     * 底稿用途为sjjt时直接返回数据起止日期；否则按纳税期间开始日期偏移属期起，
     * 属期止 = 属期起 + （数据结束日期-数据开始日期）月 - 1天
     * @param taxYearStartDate
     * @param modelStartDate
     * @param modelEndDate
     * @param draftpurpose
     * @return
     */
    private ImmutablePair<Date, Date> calDate(Date taxYearStartDate, Date modelStartDate, Date modelEndDate, String draftpurpose) {
        // Any missing date gives null, which the caller reports as a period mismatch.
        if (taxYearStartDate == null || modelStartDate == null || modelEndDate == null) {
            return null;
        }
        if (taxYearStartDate != null && modelStartDate != null && modelEndDate != null) {

            // For the purpose "sjjt" the Excel dates are returned unchanged.
            if ("sjjt".equals(draftpurpose)) {
                return ImmutablePair.of(modelStartDate, modelEndDate);
            }

            // If the tax-year start has month value m and day value d, the start moves back m-1
            // months and d-1 days; for example, m=4 and d=1 shift it three months earlier.
            int monthInt = 1 - DateUtils.getMonthOfDate(taxYearStartDate);
            int dataInt = 1 - DateUtils.getDayOfDate(taxYearStartDate);
            Date offSetStartDate = DateUtils.addDay(DateUtils.addMonth(modelStartDate, monthInt), dataInt);

            // The original period must cover whole months; for example, a three-month period gives
            // an end of shifted start plus 3 months minus one day.
            Integer monthBetweenInOneYear = getMonthBetweenInOneYear(modelStartDate, modelEndDate);
            if(monthBetweenInOneYear != null){
                // The end is one day before the shifted start plus the counted months.
                Date offSetEndDate = DateUtils.addDay(DateUtils.addMonth(offSetStartDate, monthBetweenInOneYear), -1);
                return ImmutablePair.of(offSetStartDate, offSetEndDate);
            }else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * minDate到maxDate恰为整月（不超过12个月）时返回相差月份，否则返回null
     * @param minDate
     * @param maxDate
     * @return
     */
    public Integer getMonthBetweenInOneYear(Date minDate, Date maxDate){
        // Missing dates, or an end not after the start, give null.
        if(minDate == null || maxDate == null || maxDate.compareTo(minDate) <= 0)
            return null;

        int result = 0;
        Calendar min = Calendar.getInstance();
        Calendar max = Calendar.getInstance();

        min.setTime(minDate);
        max.setTime(maxDate);

        // Months are added until the cursor reaches or passes max, but at most 12 times.
        while (min.before(max) && result < 12) {
            result++;
            min.add(Calendar.MONTH, 1);
        }
        // Stepping back one day from the cursor must land exactly on max, to the millisecond; for
        // example, the first and last day of the same month, both at midnight, give 1.
        min.add(Calendar.DATE, -1);
        // Any other end, or a span longer than 12 months, gives null.
        if(result <= 12 && min.equals(max))
            return result;
        else
            return null;
    }

    /**
     * Resolves an upload URL through the temp-file cache using its "configKey" and "id" query
     * parameters; any failure gives null.
     */
    private InputStream getInputStream(String fileUrl){
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inStream = null;
        try {
            URL url = new URL(fileUrl);
            // Query parameters are split on '&' and '=' without decoding; a URL without a query or
            // a parameter without '=' throws, and the method returns null.
            String[] queryParams = url.getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            // The content is fetched from the temp-file cache with the two query values; a missing
            // entry also ends in the catch block.
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
        } catch (Exception ignored) {
            // A stream opened before the failure is closed, and null is returned.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException ignoredClose) { }
            inStream = null;
        }
        return inStream;
    }
}
