/*
 * Imports Excel workbooks into tax declaration or financial statement reports from a form. The
 * user picks exactly one template row in the grid, uploads one to three .xlsx files, and confirms.
 * Each file is read cell by cell into a map keyed "sheet#row#column". That map is translated
 * through the template's field definitions into a result map keyed "entity#row#field", validated
 * (taxpayer, period dates, hidden sheets, relief codes), and then either saved at once or parked
 * in the page cache when a report or an edited draft already exists, to be saved from the
 * confirmation callbacks. The upload, remove, delete-row and confirm handlers share the uploaded
 * file list through the page cache key "_file_list_".
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upload.UploadOption;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.DeclareReportHideFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.db.formula.QueryFormulaService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.service.ImportReportCalService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.constant.ImportDataConstant;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TemplateTypeMappingEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.service.DeductionCodeCheckService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.ExcelUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 处理申报表导入数据
 * 
 */
public class ImportDeclareReportPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener
{
    /**
     * Separator placed between the row name and the field name in the validation messages built by
     * setValue.
     */
    private final static String      GANG                        = "-";

    /**
     * The string "0", reused as the default for blank Decimal cells, the default serial number and
     * declare type, and the value written into prepay bills' sssbbid when a report is overwritten.
     */
    private final static String      DISENABLE                   = "0";

    private static Log               logger                      = LogFactory.getLog(ImportDeclareReportPlugin.class);
    private final static String      BTN_OK                      = "btnok";
    private final static String      ENTRYENT_FINANCIAL_STATEMENTS = "entryent";                   // 账表信息
    private final static String      COL_FINANCIAL_STATEMENTS    = "textfield";                   // 账表信息-名称
    public final static String 		 COL_FINANCIAL_DOWNLOAD		= "download";
    private final static String      COL_FINANCIAL_SRARTDATE_STATEMENTS    = "startdate";                   // 账表信息-开始日期
    private final static String      COL_FINANCIAL_ENDDATE_STATEMENTS    = "enddate";                   // 账表信息-结束日期
    private final static String      FINANCIAL_TYPE_STATEMENTS    = "selecttype";                   // 账表类型
    private final static String      FINANCIAL_ENTITY_ID         = "tdm_finance_main";
    private final static String      ORG_FIELD_ID                = "org";                         // 单位
    private final static String      PEIROD_FIELD_ID             = "peirod";                      // 周期
    private final static String      START_FIELD_ID              = "skssqq";                       // 开始时间
    private final static String      END_FIELD_ID              = "skssqz";                       // 结束时间
    private final static String TEMP_FIELD_ID   = "templateid";
    private static final String TYPE_FIELD_ID   = "type";
    private static final String PARAM_TYPE = "source";
    private final static String      DECLARE_ENTITY_ID           = "tcvat_nsrxx";                 //申报报文实体id
    private final static String NSRSBH_FIELD_ID     = "nsrsbh";
    private static final String NSRMC_FIELD_ID      = "nsrmc";

    private static final String STATUS_FIELD_ID      = "declarestatus";
    private final static String      TAX_TYPE_PARAM              = "taxtype";                     // 税务类型
    private final static Pattern PATTERN = Pattern.compile("^-?[0-9]+");

    /**
     * One cache map per imported file whose report already exists; cleared on every confirm click,
     * then serialized under RECACHE for the "sbboverridereport" callback.
     */
    private List<Map<String,String>> RECACHELIST=new ArrayList();
    /**
     * Text listing the existing reports, shown in the overwrite prompt. The default format passes
     * the previous MARKWORDS as its first argument, so entries accumulate across files, but a
     * non-empty message from queryReportUniqExists replaces the whole text instead.
     */
    private String MARKWORDS;  //重复
    private String RECACHE = "recache";

    /**
     * One cache map per file that has no existing report but has an edited draft for the same org
     * and period; serialized under BILLCACHE for the "draftoverride" callback.
     */
    private List<Map<String,String>> BILLCACHELIST=new ArrayList();  //单据存在
    /**
     * Lines of the form 【org name】【start】【end】, one per draft conflict, appended in the same pass
     * as BILLCACHELIST.
     */
    private String BILLMARKWORDS;  //单据存在
    private String BILLCACHE = "billcache";

    /**
     * Result-map keys that must be non-empty per template type before the uniqueness check. Keys
     * use the "entity#row#field" layout, so validateBusinessData splits on "#" and reads parts 0
     * and 2 to find the field's display name. For "tvpt" the same carserialno key drives the
     * duplicate lookup in queryReportUniqExists.
     */
    private static Map<String,String[]> UNIQ_CACHE_FIELDS = new LinkedHashMap<String,String[]>(){{
        put("tvpt", new String[]{"tcret_clgzs_zb#1#carserialno"});
    }};

    /**
     * Assigned per file from the template type in handleInputStream; stays null when the factory
     * has no handler for that type, and then no hidden-sheet check runs.
     */
    private DeclareReportHideService declareReportHideService;
    /**
     * Names of sheets in the current workbook that hold at least one non-empty cell. Cleared at
     * the start of each file and narrowed in place by retainAll during the hidden-sheet check.
     */
    private List<String> NO_BLANK_SHEETS = new ArrayList<>();

    /**
     * The upload listener on the image control makes upload and remove below receive file events;
     * the hyperlink listener on the grid serves the download column through hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK,"btnupload","btndownload","btndel","buttondownload","selecttype");
        Image uploadBtn = (Image)this.getControl("btnupload");
        uploadBtn.addUploadListener(this);
        EntryGrid tempGrid = (EntryGrid) this.getView().getControl(ENTRYENT_FINANCIAL_STATEMENTS);
        tempGrid.addHyperClickListener(this);
    }

    /**
     * Changing the type combo clears the template grid and reloads it with templates whose type
     * number matches the new value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String name = e.getProperty().getName(); // 改变值字段名
        if (FINANCIAL_TYPE_STATEMENTS.equals(name))
        {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change entry is used; "in" is given a single value, so it acts as an
            // equality filter.
            QFilter q = new QFilter("type.number", "in", changeSet[0].getNewValue());
            getModel().deleteEntryData(ENTRYENT_FINANCIAL_STATEMENTS);

            //重新加载分录
            queryEntityData(q);
        }
    }

    /**
     * Hides the uploaded-files panel, then fills the type combo only when the form was opened with
     * custom param source="declare" and a non-empty templatetypelist. The two listed types are
     * excluded, and types with no description in TemplateTypeMappingEnum are dropped. The first
     * remaining item becomes the selected type and drives the first grid load.
     */
    @Override
    public void afterCreateNewData(EventObject evt)
    {
        String paramtype = this.getParam(PARAM_TYPE);
        this.getView().setVisible(Boolean.FALSE, new String[]{"urlsflex"});
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(FINANCIAL_TYPE_STATEMENTS);
        if (null==paramtype||!"declare".equals(paramtype.trim())){
            return;
        }
        List<String> templatetypelist = (List<String>) this.getView().getFormShowParameter().getCustomParam("templatetypelist");
        if (EmptyCheckUtils.isEmpty(templatetypelist)){
            return;
        }
        List<ComboItem> data = new ArrayList<>();
        templatetypelist.stream().filter(s -> !Lists.newArrayList(
                "qysdsjb",
                "qysds_hdzs_jb"
        ).contains(s)
        ).forEach(type -> {
            if (StringUtils.isNotEmpty(TemplateTypeMappingEnum.getDescByCode(type))){
                data.add(new ComboItem(new LocaleString(TemplateTypeMappingEnum.getDescByCode(type)), type));
            }
        });

        comboEdit.setComboItems(data);
        this.getModel().setValue(FINANCIAL_TYPE_STATEMENTS, data.get(0).getValue());
        QFilter q = new QFilter("type.number", "in", data.get(0).getValue());
        queryEntityData(q);
    }

    /**
     * Fills one grid row per template: id, type id, name, start and end dates, and a localized
     * "download" label for the hyperlink column. Rows arrive newest start date first, then by
     * number. An empty result leaves the grid unchanged; propertyChanged has already cleared it.
     */
    private void queryEntityData(QFilter q)
    {
        DynamicObjectCollection dcs = QueryServiceHelper.query("tpo_template_old",
                "id,name as textfield,type.id as typeid,startdate,enddate",
                new QFilter[] { q }, "startdate desc,number");
        if (null == dcs || dcs.isEmpty())
        {
            return;
        }
        List<Long> ids =  dcs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        logger.info(JsonUtil.toJson(ids));
        // beginInit/endInit keep the row-by-row setValue calls from firing change events;
        // updateView then pushes the finished grid to the client.
        getModel().beginInit();
        DynamicObject d;
        int index;
        
        for (Iterator<DynamicObject> it = dcs.iterator(); it.hasNext();)
        {
            d = it.next();
            index = getModel().createNewEntryRow(ENTRYENT_FINANCIAL_STATEMENTS);
            getModel().setValue("id", d.getLong("id"), index);
            getModel().setValue("typeid", d.getString("typeid"), index);
            String name = d.getString(COL_FINANCIAL_STATEMENTS);
            getModel().setValue(COL_FINANCIAL_STATEMENTS, name, index);
            Date startDate = (d.getDate("startdate")!=null)?d.getDate("startdate"):null;
            Date endDate = (d.getDate("enddate")!=null)?d.getDate("enddate"):null;
            getModel().setValue(COL_FINANCIAL_SRARTDATE_STATEMENTS, startDate, index);
            getModel().setValue(COL_FINANCIAL_ENDDATE_STATEMENTS, endDate, index);
            getModel().setValue(COL_FINANCIAL_DOWNLOAD,
            		ResManager.loadKDString("下载", "ImportDeclareReportPlugin_40",
            		"taxc-bdtaxr", new Object[0]), index);
        }
        getModel().endInit();
        getView().updateView(ENTRYENT_FINANCIAL_STATEMENTS);
    }

    /**
     * Builds the import workbook for the clicked row's template, stores it in the temporary file
     * cache as "<name>.xlsx" with a timeout of 5000, and opens the returned URL. The
     * try-with-resources closes the stream; any IOException, including one from closing, becomes a
     * KDBizException.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int index = hyperLinkClickEvent.getRowIndex();
        long id = (long) getModel().getValue("id",index);
        try (InputStream in = TemplateShowUtils.getbuildExcel("IMPORT",id)){
            String name = (String) getModel().getValue("textfield",index);
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name+".xlsx", in, 5000);
            getView().openUrl(urls);
        }catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        }
    }

    @Override
    public void click(EventObject evt)
    {
        // Dispatches on the clicked control key; upload and confirm both require exactly one
        // selected template row, because the template id and type id are read from rows[0].
        Control control = (Control) evt.getSource();
        if("btnupload".equals(control.getKey())){
            EntryGrid entry = (EntryGrid) this.getControl("entryent");
            int[] rows = entry.getSelectRows();
            if (rows.length != 1)
            {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导入的模板类型", "ImportDeclareReportPlugin_0", "taxc-bdtaxr", new Object[0]));
                return;
            }
            // Multiple .xlsx files per dialog, each limited to 20971520 bytes (20 × 1024 × 1024,
            // i.e. 20 MiB).
            UploadOption opt = new UploadOption();
            opt.setMultiple(true);
            opt.setTitle(ResManager.loadKDString("上传数据文件", "ImportDeclareReportPlugin_1", "taxc-bdtaxr", new Object[0]));
            opt.setSuffix(".xlsx");
            opt.setLimitSize(20971520L);
            this.getView().showUpload(opt, "btnupload");
        }else if("buttondownload".equals(control.getKey())){
            // This branch only shows an error when no template type is chosen; it performs no
            // download itself.
            Object field = this.getModel().getValue("templatetype");
            if (field==null){
                this.getView().showErrorNotification(ResManager.loadKDString("请输先选择需要下载的模板类型", "ImportDeclareReportPlugin_2", "taxc-bdtaxr", new Object[0]));
            }
        }else if("btndel".equals(control.getKey())){
            IDataModel model = this.getModel();
            // Removes the current row of the uploaded-files grid and the cached entry with the
            // same url. The url is read from row i before the row is deleted, so the cache must be
            // updated first. When no files remain, the panel is hidden again.
            int i = model.getEntryCurrentRowIndex("upload_urls");
            String cacheUrls = this.getPageCache().get("_file_list_");
            List<Map<String,Object>> filelist =(List<Map<String,Object>>)( StringUtils.isBlank(cacheUrls) ? new ArrayList<Map<String,Object>>() : SerializationUtils.deSerializeFromBase64(cacheUrls));
            String url = (String)model.getValue("url", i);
            filelist.removeIf(f -> f.get("url").equals(url));
            this.getPageCache().put("_file_list_", SerializationUtils.serializeToBase64(filelist));
            model.deleteEntryRow("upload_urls", i);
            if(filelist.isEmpty()){
                this.getView().setVisible(Boolean.FALSE, new String[] {"urlsflex"});
            }
        }else if("btnok".equals(control.getKey())){
            EntryGrid entry = (EntryGrid) this.getControl("entryent");
            int[] rows = entry.getSelectRows();
            if (rows.length != 1)
            {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导入的模板类型", "ImportDeclareReportPlugin_0", "taxc-bdtaxr", new Object[0]));
                return;
            }
            // The file list comes from the page cache written by upload, not from the grid.
            String file_list = getPageCache().get("_file_list_");
            if (StringUtils.isEmpty(file_list)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择上传文件", "ImportDeclareReportPlugin_3", "taxc-bdtaxr", new Object[0]));
                return;
            }
            List<Map<String,Object>> filelist =(List<Map<String,Object>>)SerializationUtils.deSerializeFromBase64(file_list);
            // Accepts one to three files; for example, four cached uploads stop here before any
            // file is read.
            if(filelist.size()>3||filelist.size()==0){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择不多于3个文件上传", "ImportDeclareReportPlugin_4", "taxc-bdtaxr", new Object[0]));
                return;
            }
            // Resets the per-click accumulators so conflicts left over from an earlier confirm are
            // not offered again.
            RECACHELIST.clear();
            BILLCACHELIST.clear();
            MARKWORDS="";
            BILLMARKWORDS="";
            StringBuilder message = new StringBuilder();
            FileService service = FileServiceFactory.getAttachmentFileService();
            // Each file is processed independently. A RuntimeException (including KDBizException)
            // from one file is logged and appended to the message with that file's name, and the
            // loop continues with the next file. Files without conflicts are already saved inside
            // handleInputStream.
            for (int i = 0; i < filelist.size(); i++)
            {
                Map<String,Object> fileMap = filelist.get(i);
                String file_url =(String)fileMap.get("url");
                String fileName  =(String)fileMap.get("name");
                if(StringUtils.isBlank(file_url)){
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "ImportDeclareReportPlugin_5", "taxc-bdtaxr", new Object[0]));
                }
                InputStream inputStream = service.getInputStream(file_url);
                long templateId = (long) getModel().getValue("id", rows[0]);
                //模板类型标识入参
                String typeId = (String)getModel().getValue("typeid", rows[0]);
                logger.info("id:"+templateId+"typeId:"+typeId);
                try{
                    handleInputStream(inputStream, templateId,typeId);
                }catch(RuntimeException e){
                    logger.error(e);
                    String error = e.getMessage();
                    message.append(fileName).append(ResManager.loadKDString("导入失败。错误信息：", "ImportDeclareReportPlugin_6", "taxc-bdtaxr", new Object[0])).append(error).append("\r\n");
                }
            }
            if(message.length()>0 && !"null".equals(message.toString()) && !"".equals(message.toString())){
                this.getView().showErrorNotification(message.toString());
            }
            // Existing reports are asked about first. If draft conflicts were also found, they are
            // stored under BILLCACHE and "billmarkwords" so confirmCallBack can raise the draft
            // prompt after the overwrite prompt. Example: file A overwrites a report and file B
            // collides with a draft, so the user sees the overwrite prompt, then the draft prompt.
            // Without report conflicts, draft conflicts go straight to showDraftConfirm.
            if(RECACHELIST.size()>0 && MARKWORDS.length()>0){
                if (BILLCACHELIST.size()>0 && BILLMARKWORDS.length()>0) {
                    this.getPageCache().put(BILLCACHE, JSONArray.toJSONString(BILLCACHELIST));
                    this.getPageCache().put("billmarkwords", BILLMARKWORDS);
                } else {
                    this.getPageCache().remove("billmarkwords");
                }
                String reCache = JSONArray.toJSONString(RECACHELIST);
                this.getPageCache().put(RECACHE,reCache);
                ConfirmCallBackListener  callBack  = new ConfirmCallBackListener("sbboverridereport",this);
                getView().showConfirm(String.format(ResManager.loadKDString("系统中已存在\r\n%s请确认是否覆盖？", "ImportDeclareReportPlugin_7", "taxc-bdtaxr", new Object[0]),MARKWORDS),
                        MessageBoxOptions.OKCancel,callBack);
            }else if (BILLCACHELIST.size()>0 && BILLMARKWORDS.length()>0) {
                String billCache = JSONArray.toJSONString(BILLCACHELIST);
                this.getPageCache().put(BILLCACHE,billCache);
                showDraftConfirm(BILLMARKWORDS);
            }

        }
    }

    /**
     * Reads one workbook, maps it to the template, validates it, and either saves it or queues it
     * in RECACHELIST or BILLCACHELIST. Each failure is raised as a KDBizException with a user
     * message.
     */
    private void handleInputStream(InputStream inputStream, long templateId,String typeId)
    {
        Workbook workbook = null;
        try {
            // Any failure to open the stream as a workbook is reported as "please upload an Excel
            // file".
            workbook = WorkbookFactory.create(inputStream);

        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("请上传Excel格式文件", "ImportDeclareReportPlugin_11", "taxc-bdtaxr", new Object[0]));
        }
        Iterator<Sheet> it = workbook.sheetIterator();
        Map<String, String> excelDataMap = new LinkedHashMap<>();
        NO_BLANK_SHEETS.clear();
        while (it.hasNext()) {
            Sheet sheet = it.next();
            //页签名称，作为标记
            String sheetName = sheet.getSheetName();
            for (Row row : sheet) {
                //行次
                int rowNum = row.getRowNum();
                for (Cell cell : row) {
                    //列次
                    int columnIndex = cell.getColumnIndex();
                    // Row and column are POI's zero-based indexes. For example, sheet "A107041",
                    // row index 11, column 8 gives "A107041#11#8". Template field keys use the
                    // same layout, because they are looked up directly in this map.
                    String key = sheetName + "#" + rowNum + "#" + columnIndex;
                    // Cells on the appendix-five sheet are only logged here (rows after index 6,
                    // and the cell at row 10, column 12 with its type and formula); the logging
                    // does not change the imported value.
                    String appendixFiveName = ResManager
                            .loadKDString("附表五", "ImportDeclareReportPlugin_12",
                                    "taxc-bdtaxr", new Object[]{});
                    // 导入数据来自公式
                    if (appendixFiveName.equals(sheetName) && rowNum>6) {
                        logger.info("附表五的值：{}", cell.toString());
                    }
                    if (appendixFiveName.equals(sheetName) && rowNum == 10 && columnIndex == 12) {

                        logger.info("公式的值：{}，类型：{}", cell.toString(),
                                cell.getCellType());

                        if (cell.getCellType().equals(CellType.FORMULA)) {
                            logger.info("公式：{}",
                                    cell.getCellFormula());
                        }
                        if (cell.getCellType().equals(CellType.STRING)) {
                            logger.info("非公式取值：{}",
                                    cell.getStringCellValue());
                        }
                    }

                    String text = "";
                    // A107041第 11 、14 、 32行减免性质代码及名称，需要进入代码
                    if (Sets.newHashSet("A107041#11#8", "A107041#14#8", "A107041#32#8").contains(key)) {
                        text = ExcelUtils.getStringValueFromCell(cell, new DecimalFormat("#####0.0000"));
                    } else {
                        text = ExcelUtils.getStringValueFromCell(cell);
                    }
                    // Only non-empty text is stored, so blank cells never enter the map. A sheet
                    // counts as non-blank once any one of its cells yields text.
                    if(text!=null&&!"".equals(text)){
                        excelDataMap.put(key, text);
                        //写空的sheet不检查隐藏，不能引入null值
                        if(!NO_BLANK_SHEETS.contains(sheetName)){
                            NO_BLANK_SHEETS.add(sheetName);
                        }
                    }
                }
            }
        }
        
        // Template fields keyed like excelDataMap, each carrying its entity id, row number, field
        // id, type and length. A template without fields is rejected before any lookups.
        Map<String, EntityField> templateEntityMap = TemplateShowUtils.queryTemplateField(templateId);
        if (templateEntityMap.isEmpty())
        {
            throw new KDBizException(ResManager.loadKDString("此模板为空，请检查模板合法性", "ImportDeclareReportPlugin_13", "taxc-bdtaxr", new Object[0]));
        }
        // Formulas of type "3" for this template, keyed by "entity#row#field"; setValue uses them
        // to translate combo and relief-code cells.
        Map<String, FormulaVo> formulaVoMap = QueryFormulaService.queryDBFormulaByTypeId(String.valueOf(templateId), "3");
        DynamicObject template = TemplateUtilsOld.getTemplateObjectById(String.valueOf(templateId));
        
        Set<Map.Entry<String, EntityField>> entrySet = templateEntityMap.entrySet();
        Iterator<Map.Entry<String, EntityField>> tempIterator = entrySet.iterator();
        String orgid = "";
        String orgName = "";
        Date startDate = null;
        Date endDate = null;
        Date fregisterTime = null;
        Map<String, String> resultMap = new HashMap<>(templateEntityMap.size());
        
        // For each template field, the cell value is trimmed and routed by template family.
        // Financial types handle org and period specially. Other types handle taxpayer id,
        // taxpayer name and the two period dates specially. Every other field goes through
        // setValue. orgid, startDate, endDate and fregisterTime gathered here feed validateDates
        // and the save.
        while (tempIterator.hasNext())
        {
            Map.Entry<String, EntityField> entry = tempIterator.next();
            String key = entry.getKey();
            EntityField value = entry.getValue();
            String inputValue = StringUtil.trim(excelDataMap.get(key));
            String entryId = value.getEntityId();
            String ewblxh = value.getEwblxh();
            String fieldId = value.getFieldId();
            String rKey = entryId+"#"+ewblxh+"#"+fieldId;
            
            if (StringUtils.isNotBlank(inputValue))
            {
                if(Arrays.asList(ImportDataConstant.getFinancialTypes()).contains(typeId)){//如果是财报类的模板
                    
                    // The org cell holds an org number looked up in bos_org. If nothing is found,
                    // orgid stays "" but is still written, and validateDates then rejects the
                    // import.
                    if(FINANCIAL_ENTITY_ID.equals(entryId) && ORG_FIELD_ID.equals(fieldId)){
                        DynamicObject orgRecord = queryOrg(inputValue);
                        if (null != orgRecord)
                        {
                            orgid = orgRecord.getString("id");
                        }
                        resultMap.put("tdm_finance_main#1#org", orgid);
                        
                    }else if(FINANCIAL_ENTITY_ID.equals(entryId) && PEIROD_FIELD_ID.equals(fieldId)){
                        // A value containing the day marker is parsed as a full date after the
                        // day-range check; otherwise it is parsed as year and month. Either way
                        // the period becomes that whole month. For example, a February 2023 value
                        // gives start 2023-02-01 and end 2023-02-28.
                        String dateStr = inputValue.trim();
                        String format;
                        if (dateStr.contains(ResManager.loadKDString("日", "ImportDeclareReportPlugin_14", "taxc-bdtaxr", new Object[0])))
                        {
                            format = DateUtils.YYYYMMDD_CHINESE;
                            checkLeapYear(dateStr);
                        }else {
                            format = DateUtils.YYYYMM_CHINESE;
                        }
                        
                        SimpleDateFormat df = new SimpleDateFormat(format);
                        try
                        {
                            Date d = df.parse(dateStr);
                            startDate = DateUtils.getFirstDateOfMonth(d);
                            endDate = DateUtils.getLastDateOfMonth(d);
                        }
                        catch (Exception e)
                        {
                            logger.error(e.getMessage());
                            throw new KDBizException(ResManager.loadKDString("属期格式不合法！请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或xxxx年xx月", "ImportDeclareReportPlugin_15", "taxc-bdtaxr", new Object[0]));
                        }
                        
                        resultMap.put("tdm_finance_main#1#peirod", inputValue);
                        resultMap.put("tdm_finance_main#1#skssqq", DateUtils.format(startDate));
                        resultMap.put("tdm_finance_main#1#skssqz", DateUtils.format(endDate));
                    }else{
                        setValue(formulaVoMap, resultMap, value, inputValue, rKey);
                    }
                }else{
                    //非财报类的模板
                    if (DECLARE_ENTITY_ID.equals(entryId) && NSRSBH_FIELD_ID.equals(fieldId)) {
                        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(inputValue);
                        if (!result.isSuccess()) {
                            throw new KDBizException(result.getMessage());
                        }
                        if (EmptyCheckUtils.isEmpty(result.getData())) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%s：纳税人识别号异常，没有查到相关组织，请检查纳税人识别号的正确性！", "ImportDeclareReportPlugin_16", "taxc-bdtaxr", new Object[0]), inputValue));
                        }
                        DynamicObject dobj = (DynamicObject) result.getData();
                        orgid = dobj.getString("taxorg.id");
                        orgName = dobj.getString("taxorg.org.name");
                        resultMap.put("tcvat_nsrxx#1#nsrsbh", inputValue);
                        resultMap.put("tcvat_nsrxx#1#nsrmc", dobj.getString("taxorg.taxpayer"));
                        //增值税模板附表五（单位4-15行）会根据''拼接key，导入结果里找不到key执行公式会报错
                        resultMap.put("tcvat_nsrxx#1#org", orgid);
                        resultMap.put("tcvat_nsrxx#1#taxauthority", dobj.getDynamicObject("taxoffice").getString("id"));
                    }
                    else if (DECLARE_ENTITY_ID.equals(entryId) && NSRMC_FIELD_ID.equals(fieldId)) {
                        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByTaxpayer(inputValue);
                        if (!result.isSuccess()) {
                            throw new KDBizException(result.getMessage());
                        }
                        if (EmptyCheckUtils.isEmpty(result.getData())) {
                            if("tvpt".equals(typeId)) {
                                throw new KDBizException(ResManager.loadKDString("纳税人名称异常，没有查到相关组织，请检查纳税人名称的正确性！", "ImportDeclareReportPlugin_17", "taxc-bdtaxr", new Object[0]));
                            }else{
                                throw new KDBizException(String.format(ResManager.loadKDString("引入失败。该组织【%s】纳税主体信息不完整，请先在基础设置-纳税主体信息中完善纳税主体信息。", "ImportDeclareReportPlugin_18", "taxc-bdtaxr", new Object[0]), inputValue));
                            }
                        }
                        DynamicObject dobj = (DynamicObject) result.getData();
                        orgName = dobj.getString("taxorg.org.name");
                        DynamicObjectCollection obj = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name",orgName));
                        String status = obj.get(0).getString("status");
                        if ("3".equalsIgnoreCase(status)){//未启用状态
                            throw new KDBizException(String.format(ResManager.loadKDString("引入失败。该组织【%s】尚未启用，请先进行税务组织状态启用。", "ImportDeclareReportPlugin_19", "taxc-bdtaxr", new Object[0]), orgName));
                        }
                        if("tvpt".equals(typeId)) {
                            orgid = dobj.getString("taxorg.id");
                            resultMap.put("tcvat_nsrxx#1#nsrsbh", TaxOrgUtil.getUnifiedsocialcode(dobj.getDynamicObject("taxorg")));
                            resultMap.put("tcvat_nsrxx#1#org", orgid);
                            resultMap.put("tcvat_nsrxx#1#taxauthority", dobj.getDynamicObject("taxoffice").getString("id"));
                        }
                        resultMap.put("tcvat_nsrxx#1#nsrmc", TaxOrgUtil.getTaxpayer(dobj.getDynamicObject("taxorg")));
                        fregisterTime = dobj.getDate("registertime");
                    } else if (DECLARE_ENTITY_ID.equals(entryId) && START_FIELD_ID.equals(fieldId)) {
                        startDate = formatDateStr(inputValue);
                        resultMap.put("tcvat_nsrxx#1#skssqq", inputValue);
                        if ("tvpt".equals(typeId)) {
                            endDate = startDate;
                            resultMap.put("tcvat_nsrxx#1#skssqz", inputValue);
                        }
                    }else if(DECLARE_ENTITY_ID.equals(entryId) && END_FIELD_ID.equals(fieldId)){
                        endDate = formatDateStr(inputValue);
                        resultMap.put("tcvat_nsrxx#1#skssqz", inputValue);
                    }else{
                        if("jbrysfzjhm".equals(fieldId) && ("tcvat_xgm_zb".equals(entryId) || "tcvat_ybnsr_zb".equals(entryId))){
                            inputValue = inputValue.replaceAll("(^[ \\u3000]*|[ \\u3000]*$)", "");
                            if(StringUtils.isNotBlank(inputValue) && (inputValue.length() <= 6)){
                                throw new KDBizException(ResManager.loadKDString("经办人员身份证件号码小于6位，请确认。", "ImportDeclareReportPlugin_20", "taxc-bdtaxr", new Object[0]));
                            }
                            setValue(formulaVoMap, resultMap, value, inputValue, rKey);
                        }else{
                            setValue(formulaVoMap, resultMap, value, inputValue, rKey);
                        }
                    }
                }
                
            }
            else
            {
                // A blank Decimal field is stored as "0" so the relief-row sums and later formulas
                // find a number; blank fields of other types are left out of resultMap.
                if ("Decimal".equals(value.getFieldType()))
                {
                    resultMap.put(rKey, DISENABLE);
                }
                
                if (DECLARE_ENTITY_ID.equals(entryId) && NSRMC_FIELD_ID.equals(fieldId)) {
                    String typenumber = template.getString("typenumber");
                    if (typenumber != null && typenumber.contains("qysds")) {
                    }
                }
            }
        }

        //申报表导入税额计算，减免税额要基于行是否取数来判断
        if(template.getString("number").startsWith("VAT")) {
            //减免税模版第 2 到 10行
            for(int i=2;i<11;i++){
                BigDecimal totalmsxm = calcTotalAmount(resultMap,"tcvat_ybnsr_jsxm#"+i+"#qcye",
                        "tcvat_ybnsr_jsxm#"+i+"#bqfse","tcvat_ybnsr_jsxm#"+i+"#bqydjse",
                        "tcvat_ybnsr_jsxm#"+i+"#bqsjdjse","tcvat_ybnsr_jsxm#"+i+"#qmye");
                //明细行存在行数据未填写减免性质代码
                if(totalmsxm.compareTo(BigDecimal.ZERO)==0) {
                    continue;
                }
                if(null==resultMap.get("tcvat_ybnsr_jsxm#"+i+"#swsxdm")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("减免税申报明细表第%s行存在明细行数据未填写减免性质代码。", "ImportDeclareReportPlugin_21", "taxc-bdtaxr", new Object[0]),i));
                }
            }
            //免税第4到第15行
            for(int i=4;i<16;i++){
                BigDecimal totalmsxm = calcTotalAmount(resultMap,"tcvat_ybnsr_msxm#"+i+"#mzzzsxmxse",
                        "tcvat_ybnsr_msxm#"+i+"#bqsjkcje","tcvat_ybnsr_msxm#"+i+"#kchmsxse",
                        "tcvat_ybnsr_msxm#"+i+"#mse");
                //明细行存在行数据未填写免税性质代码
                if(totalmsxm.compareTo(BigDecimal.ZERO)==0) {
                    continue;
                }
                if(null==resultMap.get("tcvat_ybnsr_msxm#"+i+"#swsxdm")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("减免税申报明细表第%s行存在明细行数据未填写免税性质代码。", "ImportDeclareReportPlugin_22", "taxc-bdtaxr", new Object[0]),i));
                }
            }
        }

        // Runs after every cell is mapped, because orgid and the dates can come from different
        // cells in any order.
        validateDates(orgid, typeId, templateId, startDate, endDate,fregisterTime);

        List<String> hideSheets = null;
        //隐藏页签不做处理
        declareReportHideService = DeclareReportHideFactory.createHandler(typeId);
        if (declareReportHideService != null){
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setOrgId(Long.valueOf(orgid));
            requestModel.setTemplateId(templateId);
            requestModel.setTemplateType(typeId);
            requestModel.setSkssqq(DateUtils.format(startDate));
            requestModel.setSkssqz(DateUtils.format(endDate));
            hideSheets = declareReportHideService.hideSheets(requestModel);

            if(!CollectionUtils.isEmpty(NO_BLANK_SHEETS)){
                if(!CollectionUtils.isEmpty(hideSheets)){
                    NO_BLANK_SHEETS.retainAll(hideSheets);
                    if(!CollectionUtils.isEmpty(NO_BLANK_SHEETS)){
                        throw new KDBizException(String.format(ResManager.loadKDString("%s隐藏页签单元格不能填值。", "ImportDeclareReportPlugin_23", "taxc-bdtaxr", new Object[0]),StringUtil.join(NO_BLANK_SHEETS)));
                    }
                }
            }

        }

        //修改时获取报文id
        //已申报的，申报状态为editing的，同一个纳税人、税种、所属期需生成单一版本。要保留原报文，纸质申报填写的数据不需要保留
        DynamicObject reportExistsId = TemplateUtils.queryReportExistsId(orgid, typeId, startDate, endDate,DateUtils.getTaxLimit(startDate, endDate));
        String reportId;
        reportId = (null != reportExistsId && StringUtil.isNotEmpty(reportExistsId.getString("id"))) ? reportExistsId.getString("id") : String.valueOf(DB.genLongId(DECLARE_ENTITY_ID ));

        String taxLimit = null;
        // The existing bill number is kept when the report id already exists; otherwise getBillNo
        // creates one, which is null for types it does not list.
        String oldBillno =  getOldBillno(reportId);
        // Financial imports get a fresh tdm_finance_main id on every import and are marked as
        // template-imported. Declaration imports get default status, payment, bill and audit
        // fields, and both timestamps set to now.
        if(Arrays.asList(ImportDataConstant.getFinancialTypes()).contains(typeId)){
            resultMap.put("tdm_finance_main#1#templateid", String.valueOf(templateId));
            resultMap.put("tdm_finance_main#1#type", typeId);
            //生成账表信息的主键id
            resultMap.put("tdm_finance_main#1#id", String.valueOf(DB.genLongId("tdm_finance_main")));
            //引入方式
            resultMap.put("tdm_finance_main#1#datasource", "mbyr");
            //设置源系统
            resultMap.put("tdm_finance_main#1#sourcesystem", "ierp");
            
        }else{
            resultMap.put("tcvat_nsrxx#1#templateid", String.valueOf(templateId));
            resultMap.put("tcvat_nsrxx#1#type", typeId);
            resultMap.put("tcvat_nsrxx#1#declarestatus", "editing");
            resultMap.put("tcvat_nsrxx#1#paystatus", "unpaid");
            resultMap.put("tcvat_nsrxx#1#billstatus", "C");
            resultMap.put("tcvat_nsrxx#1#datatype", "2");
            resultMap.put("tcvat_nsrxx#1#id", reportId);
            if(null==oldBillno){
                resultMap.put("tcvat_nsrxx#1#billno", getBillNo(orgid,typeId));
            }else{
                resultMap.put("tcvat_nsrxx#1#billno", oldBillno);
            }
            resultMap.put("tcvat_nsrxx#1#modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            resultMap.put("tcvat_nsrxx#1#createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            resultMap.put("tcvat_nsrxx#1#modifier", RequestContext.get().getUserId());
            resultMap.put("tcvat_nsrxx#1#creator", RequestContext.get().getUserId());
            taxLimit = DateUtils.getTaxLimit(startDate, endDate);
            resultMap.put("tcvat_nsrxx#1#taxlimit", taxLimit);
            resultMap.put("tcvat_nsrxx#1#apanage", "—");
            resultMap.put("tcvat_nsrxx#1#tcrettype", "fcscztdsys");
            resultMap.put("tcvat_nsrxx#1#sblx", "1");
            //保存序号默认设置为0
            resultMap.put("tcvat_nsrxx#1#serialno", DISENABLE);
        }
        // Declared types override sblx to "2" and use the period start as the declare date.
        if(Arrays.asList(ImportDataConstant.getDeclaredTypes()).contains(typeId)){
            resultMap.put("tcvat_nsrxx#1#declarestatus", "editing");
            resultMap.put("tcvat_nsrxx#1#declaretype", DISENABLE);
            resultMap.put("tcvat_nsrxx#1#declaredate", DateUtils.format(startDate));
            resultMap.put("tcvat_nsrxx#1#sbrq", DateUtils.format(startDate));
            resultMap.put("tcvat_nsrxx#1#declarer", RequestContext.get().getUserId());
            resultMap.put("tcvat_nsrxx#1#sblx","2");
        }

        // Runs before the uniqueness check, because the "tvpt" check queries by the carserialno
        // that this validation requires.
        validateBusinessData(resultMap, typeId);
        //保存唯一校验
        Object[] uniqExistsResult = queryReportUniqExists(orgName, orgid, typeId, startDate, endDate, taxLimit, resultMap);
        Boolean exists=(Boolean)uniqExistsResult[0];
        String uniqMarkWords = (String)uniqExistsResult[1];
        Long[] sbbids = (Long[]) uniqExistsResult[2];
        //格式化startDate endDate
        String startdateStr = DateUtils.format(startDate);
        String enddateStr= DateUtils.format(endDate);
        // When a report already exists, everything needed to save later is cached as strings,
        // including the serialized resultMap and, for "tvpt", the ids to delete. Nothing is saved
        // until the user confirms.
        if(exists){
            Map<String,String> cacheMap = new HashMap<>();
            cacheMap.put("orgid",orgid);
            cacheMap.put("startdate",startdateStr);
            cacheMap.put("enddate",enddateStr);
            cacheMap.put("typeid",typeId);
            cacheMap.put("taxlimit",taxLimit);
            cacheMap.put("templateId",String.valueOf(templateId));
            cacheMap.put("reportId",reportId);
            cacheMap.put("resultMap",SerializationUtils.toJsonString(resultMap));
            if (sbbids!=null) {
                cacheMap.put("existSbbids",SerializationUtils.toJsonString(sbbids));
            }
            RECACHELIST.add(cacheMap );
            //格式化开始时间
            String sDate = DateUtils.format(startDate, ResManager.loadKDString("yyyy年MM月dd日", "ImportDeclareReportPlugin_24", "taxc-bdtaxr", new Object[0]));
            //格式化结束时间
            String eDate = DateUtils.format(endDate, ResManager.loadKDString("yyyy年MM月dd日", "ImportDeclareReportPlugin_24", "taxc-bdtaxr", new Object[0]));
            MARKWORDS = StringUtil.isNotEmpty(uniqMarkWords)? uniqMarkWords: String.format(ResManager.loadKDString("%1$s【%2$s】【%3$s】【%4$s】的申报表，\r\n", "ImportDeclareReportPlugin_25", "taxc-bdtaxr", new Object[0]), MARKWORDS,orgName,sDate , eDate);
        }else{
            // Types with a TemplateEnum mapping are checked for an edited draft ("nssb") with the
            // same org and period. A hit queues the file for the draft prompt with a
            // 【org】【start】【end】 line; no draft, or an unmapped type, saves immediately.
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeId);
            if (templateEnum!=null) {
                DynamicObject object = StatusUtils.queryOne(templateEnum.getDraftType(), orgid, startdateStr, enddateStr, "nssb");
                if (object!=null){
                    Map<String,String> cacheMap = new HashMap<>();
                    cacheMap.put("orgid", orgid);
                    cacheMap.put("startdate", startdateStr);
                    cacheMap.put("enddate", enddateStr);
                    cacheMap.put("typeid", typeId);
                    cacheMap.put("taxlimit", taxLimit);
                    cacheMap.put("templateId", String.valueOf(templateId));
                    cacheMap.put("reportId", reportId);
                    cacheMap.put("resultMap", SerializationUtils.toJsonString(resultMap));
                    BILLCACHELIST.add(cacheMap);
                    DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgid), "bos_org");
                    BILLMARKWORDS += "【" + orgObj.getString("name") + "】"+"【" + startdateStr + "】"+"【" + enddateStr + "】\r\n";
                }else{
                    saveDataAndRefresh(templateId, typeId, resultMap, reportId, orgid, startdateStr, enddateStr);
                }
            }else{
                saveDataAndRefresh(templateId, typeId, resultMap, reportId, orgid, startdateStr, enddateStr);
            }

        }
    }

    /**
     * 申报简易流水号
     */
    private static String getBillNo(String orgid,String type){

        // Picks the code-rule entity by type; several types share totf_nssb_query and swap "ENP"
        // in the generated number for a type-specific text (for example, "tcrt" gives "RES").
        // Other types get null.
        switch  ( type ) {

            case "fcscztdsys":
                return generateDraftNo("tcret_declare_query", orgid);
            case "yhs":
                return generateDraftNo("tcsd_yhs_declare_list", orgid);
            case "tcept":
                return generateDraftNo("totf_nssb_query", orgid);
            case "tcrt":
                return generateDraftNo("totf_nssb_query", orgid).replace("ENP", "RES");
            case "yys":
                return generateDraftNo("totf_nssb_query", orgid).replace("ENP", "TBL");
            case "tcvvt":
                return generateDraftNo("totf_nssb_query", orgid).replace("ENP", "VAV");
            case "tvpt":
                return generateDraftNo("totf_nssb_query", orgid).replace("ENP", "VPC");
            default:
                return null;
        }

    }

    /**
     * 按编码规则生成单据编号
     */
    protected static String generateDraftNo(String entityName, String orgid) {
        // Builds an empty object of the entity only so the code-rule service can compute the next
        // number for that org.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        return CodeRuleServiceHelper.getNumber(entityName, dynamicObject, orgid);
    }

    /**
     * 保存报文唯一性
     */
    public static Object[] queryReportUniqExists(String orgName, String orgid, String templateTypeId, Date startDate, Date endDate, String taxLimit, Map<String, String> resultMap) {
        // Returns {Boolean exists, String message, Long[] ids}. For "tvpt", it finds report ids in
        // tcret_clgzs_zb rows with the same carserialno, keeps those in the type's main table that
        // belong to this org, and fills the message and ids. If no carserialno row has a report
        // id, the default {false, "", null} is returned. Other types delegate to
        // TemplateUtilsOld.queryReportExists and return an empty message and null ids.
        Object[] result = new Object[]{Boolean.FALSE, "", null};
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId, "tpo_template_type");
        String mainTable = typeObject.getString("maintable");
        switch (templateTypeId){
            case "tvpt":
                String carserialno = resultMap.get("tcret_clgzs_zb#1#carserialno");
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcret_clgzs_zb", "sbbid", new QFilter("carserialno", "=", carserialno).toArray());
                List<Long> sbbid = dynamicObjects.stream().map(a -> a.getString("sbbid")).filter(b -> StringUtil.isNotEmpty(b)).map(Long::valueOf).collect(Collectors.toList());
                if (sbbid.size()>0) {
                    QFilter[] qFilters = new QFilter("org", "=", Long.valueOf(orgid)).and("id", "in", sbbid).toArray();
                    DynamicObjectCollection sbbs = QueryServiceHelper.query(mainTable, "id", qFilters);
                    sbbid = sbbs.stream().map(a -> a.getLong("id")).collect(Collectors.toList());
                    Boolean exists = EmptyCheckUtils.isNotEmpty(sbbs);
                    result[0] = exists;
                    result[1] = exists ? String.format(ResManager.loadKDString("%s此车架号的申报表", "ImportDeclareReportPlugin_26", "taxc-bdtaxr", new Object[0]), orgName) : "";
                    result[2] = sbbid.toArray(new Long[sbbid.size()]);
                }
                break;
            default:
                result[0] = TemplateUtilsOld.queryReportExists(orgid, templateTypeId, startDate, endDate, taxLimit);
                break;
        }
        return result;
    }

    /**
     * Fails with the field's localized name when any field required for the type is empty in
     * resultMap; types not listed pass.
     */
    private void validateBusinessData(Map<String, String> resultMap, String typeId) {
        if(UNIQ_CACHE_FIELDS.containsKey(typeId)){
            String[] fields = UNIQ_CACHE_FIELDS.get(typeId);
            for (String field : fields){
                String value = resultMap.get(field);
                if (StringUtil.isEmpty(value)) {
                    String[] split = field.split("#");
                    String filedLocalStr = MetadataUtil.getFiledLocalStr(split[0], split[2]);
                    String errorMsg = String.format(ResManager.loadKDString("%s填写有误！", "ImportDeclareReportPlugin_27", "taxc-bdtaxr", new Object[0]), filedLocalStr);
                    throw new KDBizException(errorMsg);
                }
            }
        }
    }

    /**
     * Adds the values at the given keys with BigDecimalUtil; callers only test whether the total
     * is zero.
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
     * Blank numbers return null without a query; otherwise the first bos_org row with that number
     * is returned, or null.
     */
    private DynamicObject queryOrg(String orgNumber)
    {
        if (StringUtils.isBlank(orgNumber))
        {
            return null;
        }
        QFilter idFilter = new QFilter("number", "=", orgNumber);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number", new QFilter[] { idFilter });
        return org;
    }
    
    /**
     * 确认是否保存按钮回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e){
        String callBackId = e.getCallBackId();
        if (("sbboverridereport".equals(callBackId) || "draftoverride".equals(callBackId)) && MessageBoxResult.Yes == e.getResult()) {
            IPageCache pageCache = this.getPageCache();
            String jsonCache ="";
            if("sbboverridereport".equals(callBackId) ){
                jsonCache = pageCache.get(RECACHE);
            }
            if("draftoverride".equals(callBackId)){
                jsonCache = pageCache.get(BILLCACHE);
            }

            List<Map> cacheList = JSON.parseArray(jsonCache, Map.class);
            for (Map cacheMap : cacheList) {
                String orgid =(String)cacheMap.get("orgid");
                String startdate = (String)cacheMap.get("startdate");
                Date skssqq = DateUtils.stringToDate(startdate);
                String enddate =(String)cacheMap.get("enddate");
                Date skssqz = DateUtils.stringToDate(enddate);
                String typeid =(String)cacheMap.get("typeid");
                String taxlimit =(String)cacheMap.get("taxlimit");
                Map<String,String> resultMap = SerializationUtils.fromJsonString((String)cacheMap.get("resultMap"), Map.class);;
                if("tvpt".equals(typeid)) {
                    Object existSbbids = cacheMap.get("existSbbids");
                    if (existSbbids != null) {
                        Long[] sbbids = SerializationUtils.fromJsonString((String) existSbbids, Long[].class);;
                        TemplateUtilsOld.deleteReport(true, sbbids, typeid);
                    }
                }else{
                    //查除申报表主键id
                    QFilter q1 = new QFilter("org", "=", Long.parseLong(orgid));
                    QFilter q2 = new QFilter("skssqq", "=", skssqq);
                    QFilter q3 = new QFilter("skssqz", "=", skssqz);
                    QFilter q4 = new QFilter("type", "=", typeid);
                    // The report id is read before deleteReport removes the row, so prepay bills
                    // linked to it can still be found. For the two general VAT types, bills with
                    // deductionperiod "0" have sssbbid reset to "0".
                    DynamicObject sbbid = QueryServiceHelper.queryOne(DECLARE_ENTITY_ID, "id", new QFilter[]{q1, q2, q3, q4});
                    TemplateUtilsOld.deleteReport(Long.parseLong(orgid),typeid,skssqq,skssqz,taxlimit);
                    if (null != sbbid && ("zzsybnsr".equals(typeid)||"zzsybnsr_ybhz".equals(typeid))) {
                        QFilter q5 = new QFilter("sssbbid", "=", sbbid.getString("id"));
                        QFilter q6 = new QFilter("deductionperiod", "=", DISENABLE);
                        DynamicObject[] prepaySbb = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill", "deductionperiod,sssbbid", new QFilter[]{q5, q6});
                        Arrays.stream(prepaySbb).forEach(prepay -> prepay.set("sssbbid",DISENABLE));
                        SaveServiceHelper.update(prepaySbb);
                    }
                }

                TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeid);
                if(templateEnum!= null){
                    StatusUtils.delete(templateEnum.getDraftType(), orgid, startdate, enddate, "nssb");
                    StatusUtils.deleteDraftByTemplateType(templateEnum, orgid, startdate, enddate, "nssb");
                }
                String templateId =(String)cacheMap.get("templateId");
                String reportId =(String)cacheMap.get("reportId");
                saveDataAndRefresh(Long.parseLong(templateId), typeid, resultMap, reportId, orgid, startdate, enddate);
            }

        }
        if ("sbboverridereport".equals(callBackId)) {
            String pendingWords = this.getPageCache().get("billmarkwords");
            if (StringUtils.isNotEmpty(pendingWords)) {
                this.getPageCache().remove("billmarkwords");
                showDraftConfirm(pendingWords);
            }
        }
    }

    /**
     * Relabels the Cancel and Yes buttons as "abandon import" and "continue import"; the answer
     * returns to confirmCallBack with id "draftoverride".
     */
    private void showDraftConfirm(String billMarkWords) {
        Map<Integer, String> btnNameMaps= new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("放弃引入", "ImportDeclareReportPlugin_8", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("继续引入", "ImportDeclareReportPlugin_9", "taxc-bdtaxr", new Object[0]));//根绝需要修改按钮名称
        ConfirmCallBackListener confirmCallBacks  = new ConfirmCallBackListener("draftoverride",this );
        getView().showConfirm(String.format(ResManager.loadKDString("%s属期底稿中存在编辑的底稿数据，继续操作将删除底稿数据，可选择以下操作", "ImportDeclareReportPlugin_10", "taxc-bdtaxr", new Object[0]),billMarkWords),"",MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks,btnNameMaps);
    }
    
    /**
     * Formulas are computed into resultMap first, then DataSaveService turns it into per-entity
     * collections. Refresh messages are sent only for types with a table-type mapping or financial
     * types, using the tcvat_nsrxx collection. Each saved file shows its own success notice.
     */
    private void saveDataAndRefresh(long templateId, String templatetype, Map<String, String> resultMap, String reportId, String orgid, String startDate, String endDate) {
        //先计算后保存
        ImportReportCalService.cal(this.getPageCache(),templateId, templatetype,orgid, startDate, endDate,resultMap);
        Map<String, DynamicObjectCollection> returnMap = DataSaveService.mapToTableOld(templateId, resultMap);
        //自动刷新
        TableTypeMapTemplateTypeEnum typeEnum = TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templatetype);
        if (null != typeEnum || Arrays.asList(ImportDataConstant.getFinancialTypes()).contains(templatetype)) {
            //有表类型映射的模板或财报类模板才进行自动刷新
            autoRefreshElement(returnMap.get(DECLARE_ENTITY_ID), typeEnum);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。","ImportDeclareReportPlugin_28",
                "taxc-bdtaxr", new Object[0]));
    }

    /**
     * Checks the value by field type, then stores it. For formula type "3", cell type "5" lets
     * DeductionCodeCheckService resolve relief codes into resultMap, and types "2" to "4"
     * translate combo text to its key. Other values are stored as given.
     */
    private void setValue(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap, EntityField value, String inputValue, String rKey) {
        String ewblName = value.getEwblName();
        String fieldName = value.getFieldName();
        if (("Decimal".equals(value.getFieldType()) || "Integer".equals(value.getFieldType())) && filterSpecialCharacter(inputValue))
        {
            // Thousands separators are dropped, then the value must be digits with at most one
            // optional sign. Examples: "1,234.50" becomes "1234.50" and passes, "-12.5" passes,
            // ".5" and "12a" fail. "--" and "*" skip this check.
            inputValue = inputValue.replaceAll(",", "");
            // 非中文输入法的小数点
            if (!inputValue.matches("^[+-]?\\d+[\\.\\d]?\\d*+$"))
            {
                logger.info("Excel单元格数据校验：{}", inputValue);
                throw new KDBizException(String.format(
                        ResManager.loadKDString("%1$s %2$s %3$s：数据格式不合法，数值类型单元格只能是阿拉伯数字，且数字中不能带有任何符号（非中文输入法录入的小数点，负号除外）。请严格按照上述模板格式引入。", "ImportDeclareReportPlugin_29", "taxc-bdtaxr", new Object[0]),
                        ewblName,
                        GANG,
                        fieldName));
            }
        }
        else if ("Text".equals(value.getFieldType()))
        {
            // Text longer than the field's maximum length is rejected rather than truncated.
            if (inputValue.length() > value.getMaxLength())
            {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s %2$s %3$s：录入文本字符超过规定长度，请修改。", "ImportDeclareReportPlugin_30", "taxc-bdtaxr", new Object[0]),
                        ewblName,
                        GANG,
                        fieldName));
            }
            
        }
        else if ("Date".equals(value.getFieldType()))
        {
            
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try
            {
                df.parse(inputValue);
            }
            catch (ParseException e)
            {
                String entityId = value.getEntityName();
                String fieldId = value.getFieldName();
                throw new KDBizException(String.format(ResManager.loadKDString("《%1$s》的“%2$s”列请改为YYYY-MM-DD的格式。", "ImportDeclareReportPlugin_31", "taxc-bdtaxr", new Object[0]), entityId, fieldId, inputValue));
            }
        }
        
        FormulaVo formulaVo = formulaVoMap.get(rKey);
        if(formulaVo !=null && "3".equals(formulaVo.getFormulaType())){
            String celltype = formulaVo.getCellType();
            if("5".equals(celltype)){
                //减免事项
                Map<String, String> itemMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
                if(null==itemMap){
                    return;
                }
                DeductionCodeCheckService.queryDeductionData(itemMap, resultMap, inputValue,rKey);
            }else if("2".equals(celltype)||"3".equals(celltype)||"4".equals(celltype)){
                //下拉类型
                Map<String, String> comboMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
                if("jbrysfzjlx".equals(value.getFieldId()) &&
                        ("tcvat_ybnsr_zb".equals(value.getEntityId()) || "tcvat_xgm_zb".equals(value.getEntityId()))) {
                    if(!comboMap.containsValue(inputValue)) {
                        throw new KDBizException(ResManager.loadKDString("经办人员身份证件类型不符合规范，请从下拉框选择。", "ImportDeclareReportPlugin_32", "taxc-bdtaxr", new Object[0]));
                    }
                }
                // Combo text matches ignoring all whitespace, and the first match stores its key.
                // The agent id type on the VAT main sheets must match a combo value exactly; other
                // combo fields with no match store nothing.
                for(Map.Entry<String, String> entry : comboMap.entrySet()){
                    if(StringUtils.deleteWhitespace(entry.getValue()).equals(StringUtils.deleteWhitespace(inputValue))){
                        resultMap.put(rKey, entry.getKey());
                        break;
                    }
                }
            }
        }else{
            resultMap.put(rKey, inputValue);
        }
    }

    private boolean filterSpecialCharacter(String inputValue)
    {
        // True for non-blank values other than "--" and "*", which are treated as placeholders and
        // skip numeric validation.
        return StringUtils.isNotBlank(inputValue) && !inputValue.equals("--") && !inputValue.equals("*");
    }

    /**
     * Requires an org and a start no later than the end; except for "tvpt", the start must be a
     * month's first day. Configured period types are alternatives, and passing any one is enough.
     * Without configured types, the end must be the start month's last day (except "tvpt"). The
     * period must then fit the template's validity, and the registration date must not be after
     * the end.
     */
    private void validateDates(String orgid, String typeId, long templateId, Date skssqq, Date skssqz,Date fregistertime)
    {
        logger.info("typeId:"+typeId);
        logger.info("templateId:"+templateId);
        logger.info("skssqq:"+skssqq);
        logger.info("skssqz:"+skssqz);
        logger.info("orgid:"+orgid);
        if (StringUtils.isBlank(orgid) || "0".equals(orgid))
        {
            throw new KDBizException(ResManager.loadKDString("组织编码不能为空或组织编码不正确，请输入正确的组织编码！", "ImportDeclareReportPlugin_33", "taxc-bdtaxr", new Object[0]));
        }
        if (skssqq == null || skssqz == null || skssqq.compareTo(skssqz) > 0)
        {
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！","ImportDeclareReportPlugin_34",
                    "taxc-bdtaxr", new Object[0]));
        }
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(skssqq);

        if(!"tvpt".equals(typeId)) {
            //开始时间不是月初
            if(skssqq.compareTo(firstDateOfMonth) != 0){
                throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！","ImportDeclareReportPlugin_34",
                        "taxc-bdtaxr", new Object[0]));
            }
        }
        String[] types = (String[]) ImportDataConstant.getPeriodTypeMap().get(typeId);
        if (types != null){
            boolean validDate = false;
            for(String type : types){
                Date lastDateOfMonth;
                switch (type){
                    case "year" :
                        Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
                        Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqz);
                        if (firstDateOfYear.compareTo(skssqq)==0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfYear))){
                            validDate = true;
                        }
                        break;
                    case "halfyear":
                        Date firstDateOfHalfYear = DateUtils.getFirstDateOfHalfYear(skssqq);
                        Date lastDateOfHalfYear = DateUtils.getLastDateOfHalfYear(skssqq);
                        if (firstDateOfHalfYear.compareTo(skssqq)==0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfHalfYear))) {
                            validDate = true;
                        }
                        break;
                    // A season type also accepts any period ending on the start month's last day.
                    // For example, 2023-04-01 to 2023-06-30 and 2023-04-01 to 2023-04-30 both
                    // pass.
                    case "season":
                        Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqq);
                        Date lastDateOfSeason = DateUtils.getLastDateOfSeason(skssqq);
                        Date lastDateOfMonth1 = DateUtils.getLastDateOfMonth(skssqq);
                        if (DateUtils.format(skssqq).equals(DateUtils.format(firstDateOfSeason)) && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfSeason)) ||
                                DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth1))){
                            validDate = true;
                        }
                        break;
                    default:
                        lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
                        if (DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))){
                            validDate = true;
                        }
                        break;
                }
            }
            if (!validDate){
                throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！","ImportDeclareReportPlugin_34",
                        "taxc-bdtaxr", new Object[0]));
            }
        }else{
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
            if (!"tvpt".equals(typeId)) {
                if (!DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
                    throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！","ImportDeclareReportPlugin_34",
                            "taxc-bdtaxr", new Object[0]));
                }
            }
        }

        DynamicObject template = QueryServiceHelper.queryOne("tpo_template_old", "startdate,enddate,number", new QFilter[]{new QFilter("id", "=", templateId)});
        Date tempStartDate = template.getDate("startdate");
        Date tempEndDate = template.getDate("enddate");
        // Templates with these numbers are checked only against their end date. All others must
        // overlap the template's range: start on or before the period end, and end (if set) on or
        // after the period start.
        ArrayList<String> endNumbers = Lists.newArrayList("RT2020", "YYS001", "CCS001", "EPT2018","stamp-tax","tcret2019");
        if (endNumbers.contains(template.getString("number"))) {
            if(tempEndDate!=null){
                if (skssqz.compareTo(tempEndDate) > 0) {
                    throw new KDBizException(ResManager.loadKDString("导入数据属期不在模板有效期范围内。","ImportDeclareReportPlugin_35",
                            "taxc-bdtaxr", new Object[0]));
                }
            }

        }else{
            if (tempStartDate.compareTo(skssqz) > 0 || tempEndDate!=null && tempEndDate.compareTo(skssqq) < 0) {
                throw new KDBizException(ResManager.loadKDString("导入数据属期不在模板有效期范围内。","ImportDeclareReportPlugin_35",
                        "taxc-bdtaxr", new Object[0]));
            }
        }
        if(Objects.nonNull(fregistertime)){
            if(fregistertime.after(skssqz)){
                throw new KDBizException(ResManager.loadKDString("引入失败。税款所属期不得早于企业登记时间。","ImportDeclareReportPlugin_36",
                        "taxc-bdtaxr", new Object[0]));
            }
        }
    }

    /**
     * Blank input is a period error. Otherwise the day range is checked, then the default date
     * pattern is tried, then the Chinese year-month-day pattern; if both fail, the allowed formats
     * are named.
     */
    private Date formatDateStr(String dateStr){
        if(StringUtils.isBlank(dateStr)){
            throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！","ImportDeclareReportPlugin_34",
                    "taxc-bdtaxr", new Object[0]));
        } else{
            checkLeapYear(dateStr);
            Date date;
            try {
                date = DateUtils.stringToDate(dateStr);
            } catch (Exception e) {
                try{
                    date = DateUtils.stringToDate(dateStr, DateUtils.YYYYMMDD_CHINESE);
                }catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString("属期格式不合法！请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd","ImportDeclareReportPlugin_37",
                            "taxc-bdtaxr", new Object[0]));
                }
            }
            return date;
        }
    }

    /**
     * Replaces the year and month markers with "-" and drops the day marker, then compares the day
     * with the month's real last day. For example, a value for 29 February 2023 becomes
     * "2023-2-29" and fails because February 2023 ends on day 28. Values without three parts are
     * not checked. Any parse failure is rethrown as the same format error.
     */
    private void checkLeapYear(String dateStr){
        try {
            String replace = dateStr.replace(ResManager.loadKDString("年", "ImportDeclareReportPlugin_38", "taxc-bdtaxr", new Object[0]), "-")
                    .replace(ResManager.loadKDString("月", "ImportDeclareReportPlugin_39", "taxc-bdtaxr", new Object[0]) , "-")
                    .replace(ResManager.loadKDString("日", "ImportDeclareReportPlugin_14", "taxc-bdtaxr", new Object[0]), "");
            if (replace.contains("-")) {
                String[] split = replace.split("-");
                if (split.length == 3) {
                    int year = Integer.parseInt(split[0]);
                    int month = Integer.parseInt(split[1]);
                    int dayOfMonth = Integer.parseInt(split[2]);
                    Date lastDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(year+"-"+month, "yyyy-MM"));
                    int lastDayOfDate = DateUtils.getDayOfDate(lastDateOfMonth);
                    if (dayOfMonth>lastDayOfDate){
                        throw new KDBizException(ResManager.loadKDString("属期格式不合法！请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或xxxx年xx月", "ImportDeclareReportPlugin_15", "taxc-bdtaxr", new Object[0]));
                    }
                }
            }
        }catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("属期格式不合法！请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或xxxx年xx月", "ImportDeclareReportPlugin_15", "taxc-bdtaxr", new Object[0]));
        }

    }

    /**
     * 报表导入后自动刷新要素取值
     */
    private void autoRefreshElement(DynamicObjectCollection nsrxxCollection, TableTypeMapTemplateTypeEnum typeEnum) {
        if(CollectionUtils.isEmpty(nsrxxCollection)){
            return;
        }
        //取表类型，由模板监控范围控制
        String tableType = typeEnum != null ? typeEnum.getTableType() : "2";

        DeclareMQSender.sendMQ(nsrxxCollection, tableType, DeclareMQType.DECLARE.name(), DeclareMQEvent.IMPORT.name());
    }

    /**
     * Drops cached files whose uid matches a removed upload; grid rows are not touched here.
     */
    @Override
    public void remove( UploadEvent evt )
    {
        String cacheUrls = this.getPageCache().get("_file_list_");
        List<Map<String,Object>> filelist =(List<Map<String,Object>>)( StringUtils.isBlank(cacheUrls) ? new ArrayList<Map<String,Object>>() : SerializationUtils.deSerializeFromBase64(cacheUrls));
        for (Object url : evt.getUrls())
        {
            filelist.removeIf(f -> f.get("uid").equals(((Map<String,Object>)url).get("uid")));
        }
        this.getPageCache().put("_file_list_", SerializationUtils.serializeToBase64(filelist));
    }

    /**
     * Shows the panel and appends every upload with a non-blank url to both the cached list and
     * the grid. The cache keeps the whole upload map, including "uid", which remove relies on.
     */
    @Override
    public void upload(UploadEvent evt) {
        IDataModel model = this.getModel();
        this.getView().setVisible(Boolean.TRUE, new String[]{"urlsflex"});
        String cacheUrls = this.getPageCache().get("_file_list_");
        List<Map<String,Object>> filelist =(List<Map<String,Object>>)( StringUtils.isBlank(cacheUrls) ? new ArrayList<Map<String,Object>>() : SerializationUtils.deSerializeFromBase64(cacheUrls));
        Object[] urls = evt.getUrls();
        logger.info("获得上传文件urls：{}", Arrays.toString(urls));
		this.getModel().beginInit();
        for (int i = 0; i < urls.length; i++)
        {
            if(urls[i]!=null) {
                String urlStr = (String) ((Map<String, Object>) urls[i]).get("url");
                String name = (String) ((Map<String, Object>) urls[i]).get("name");
                if (StringUtils.isNotBlank(urlStr)) {
                    filelist.add((Map<String,Object>)urls[i]);
                    int index = model.createNewEntryRow("upload_urls");
                    model.setValue("name", name, index);//附件名称
                    model.setValue("url", urlStr, index);//附件url
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("upload_urls");
        this.getPageCache().put("_file_list_", SerializationUtils.serializeToBase64(filelist));
    }
    // **************************获取上游传入参数******************************
    private String getParam(String param)
    {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String pk = (String) customParams.get(param);
        return pk;
    }

    /**
     * reportId is always numeric here, taken from an existing report or DB.genLongId, so
     * Long.valueOf does not fail; no matching row gives null.
     */
    protected static String getOldBillno(String reportId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(DECLARE_ENTITY_ID, "billno", new QFilter[]{new QFilter("id", "=", Long.valueOf(reportId))});

        return null ==dynamicObject?null:dynamicObject.getString("billno");
    }
}
