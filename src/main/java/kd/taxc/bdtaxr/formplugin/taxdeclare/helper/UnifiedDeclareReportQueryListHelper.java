/*
 * Exports one selected tax declaration record from a list view as an Excel workbook and opens it
 * for download. Both public methods follow the same path. They read the list control's selected
 * rows, reject more than one distinct primary key, load the record and its template, and write an
 * operation log entry. They then gather cell values, field types and formulas, build the workbook
 * and store it in the temp file cache as a URL. That URL gets permission for the current service
 * app and bill form before the view opens it. exportModel3 reads the multidimensional model's main
 * table and builds the file on disk; exportModel2 reads tcvat_nsrxx records and picks either the
 * newer or the older template utilities.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.domain.MultiEntityField;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.multidideclare.ExportService;
import kd.taxc.bdtaxr.business.service.taxdeclare.BaseDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.ChangeDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.BaseDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.ChangeDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.DeclareReportHideFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.FileUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

import org.apache.commons.io.FilenameUtils;

/**
 * Static-only helper; list plugins pass their own view, and no per-call state is kept in fields.
 */
public class UnifiedDeclareReportQueryListHelper {
    private static Log logger = LogFactory.getLog(UnifiedDeclareReportQueryListHelper.class);
    /**
     * Control key of the bill list in the host form; both exports read their selection from it.
     */
    public static final String BILLLISTID = "billlistap";
    /**
     * Folder for workbooks that exportModel3 builds on disk: a template directory under the JVM
     * user's home, ending with a separator so a file name can be appended directly.
     */
    public static final String BASE_PATH = System.getProperty("user.home") + File.separator + "template" + File.separator;
    /**
     * Created once at class load and shared by all calls; only exportModel2 uses these three
     * services.
     */
    private static TaxDeclareDataService taxDeclareDataService = new TaxDeclareDataServiceImpl();
    private static ChangeDataService changeDataService = new ChangeDataServiceImpl();
    private static BaseDataService baseDataService = new BaseDataServiceImpl();

    /**
     * 按多维模型导出列表中选中的一条申报表
     */
    public static void exportModel3(IFormView view) {
        // The show parameter is later cast to ListShowParameter and the view to IListView, so this
        // method expects to run from a list form.
        BillList billlist = view.getControl(BILLLISTID);
        String appId = view.getFormShowParameter().getAppId();
        // The model id comes from the TSCOO1 model number and is passed both in the request and to
        // the field-type query, so values and field types come from the same model.
        Long modelId = MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel());
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list != null && !list.isEmpty()) {
            // Keys go into a set so several selected rows of one record count as one: three
            // selected rows all belonging to record 1001 give a set of size 1, and the export
            // continues with the first row's key.
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("暂不支持导出多份申报表，请选择一条申报记录再操作导出。", "UnifiedDeclareReportQueryListHelper_1", "taxc-bdtaxr", new Object[0]));
                return;
            }
            String pk = list.get(0).getPrimaryKeyValue().toString();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, MultiTableEnum.TSCOO1.getDeclareMainTable());
            DynamicObject org = obj.getDynamicObject("org");
            DynamicObject templateObject = obj.getDynamicObject("templateid");
            long templateId = templateObject.getLong("id");
            String templatetype = obj.getDynamicObject("templatetype").getString("number");
            String billno = obj.getString("billno");
            //草稿用途
            String draftpurpose = "";
            // These properties are read only when the main table defines them; otherwise they stay
            // empty strings and are still sent in the request maps below.
            if (obj.containsProperty("draftpurpose")) {
                draftpurpose = obj.getString("draftpurpose");
            }
            String taxsystem = "";
            if (obj.containsProperty("taxsystem")) {
                taxsystem = obj.getString("taxsystem.id");
            }
            // The name is the display name mapped from the template type (or the type itself when
            // unmapped), an underscore, the org name when an org is set, then the period start as
            // yyyy-MM; for unmapped type T and org A it reads T_A followed by year and month.
            String fileName = (String) TemplateTypeConstant.getNsrtypemap().getOrDefault(templatetype, templatetype) + "_";
            if (org != null) {
                fileName = fileName + org.getString("name");
            }
            Date startDate = (Date) obj.get("skssqq");
            Date endDate = (Date) obj.get("skssqz");
            // The template is loaded from tpo_template because its number and content_tag layout
            // are needed; a missing template stops the export before any log entry is written.
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
            if (template == null) {
                view.showErrorNotification(ResManager.loadKDString("导出失败，模板不存在。", "UnifiedDeclareReportQueryListHelper_2", "taxc-bdtaxr", new Object[0]));
                return;
            }
            fileName = fileName + DateUtils.format(startDate, "yyyy-MM");
            String operateName = ResManager.loadKDString("导出", "UnifiedDeclareReportQueryListHelper_3", "taxc-bdtaxr", new Object[0]);
            String operateDescription = String.format(ResManager.loadKDString("编号为%s的申报表，导出成功。", "UnifiedDeclareReportQueryListHelper_4", "taxc-bdtaxr", new Object[0]), billno);
            // When the app reports no specific tax name (other), the template type is used as the
            // log's tax name.
            String taxName = TaxNameUtil.getTaxName(appId);
            if ("other".equals(taxName)) {
                taxName = templatetype;
            }
            // The log entry is written here, before the data query and the file build below.
            OperatorDialogUtils.operateDialog(taxName, ((ListShowParameter) view.getFormShowParameter()).getBillFormId(), operateName, operateDescription);
            DeclareRequestModel declareModel = new DeclareRequestModel();
            declareModel.setModelId(modelId);
            declareModel.setId(Long.parseLong(pk));
            declareModel.setTemplateId(templateId);
            declareModel.setTemplateType(templatetype);
            declareModel.setTemplateNumber(template.getString("number"));
            if (org != null) {
                declareModel.setOrgId(org.getLong("id"));
            }
            // Period dates go to the request as the record's string form of skssqq and skssqz,
            // while exportModel2 formats them with DateUtils.
            declareModel.setSkssqq(obj.getString("skssqq"));
            declareModel.setSkssqz(obj.getString("skssqz"));
            // The tax system id travels in the business map under taxationsys, and the draft
            // purpose goes in the extend params; the same business map is passed again to
            // buildExcel.
            declareModel.getBusinessMap().put("taxationsys", taxsystem);
            //草稿用途
            Map<String, Object> map = new HashMap<>(8);
            map.put("draftpurpose",draftpurpose);
            declareModel.setExtendParams(map);
            // Three lookups through DeclareServiceEnum feed the workbook: stored cell values,
            // formulas per cell type for the response's dynamic rows, and display types of all
            // model fields. The results are cast, so each enum entry must return the type assumed
            // here.
            DeclareResponseModel responseModel = (DeclareResponseModel)DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_DATA, declareModel);
            Map<String, String> valMap = responseModel.getData();
            Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>)DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, templateId, responseModel.getDynRowList());
            Map<String, MultiEntityField> fieldMap = (Map<String, MultiEntityField>)DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_ALL_FIELDS_TYPE_SHOW, modelId);
            // This is derived from both request and response, so it can only be built after the
            // data query.
            GetTemplateVo getTemplateVo = DeclareReportHelpService.getTemplateVo(declareModel,responseModel);
            // The field map is logged as JSON, or as an empty string when the service returned
            // null.
            logger.info(ResManager.loadKDString("引出fieldTypes: {}",
                    "AbstractDeclareReportMultiQueryListPlugin_41",
                    "taxc-bdtaxr", new Object[0]), fieldMap == null ? "" : JSONObject.toJSON(fieldMap));
            // A random UUID name keeps concurrent exports from writing the same file; getName
            // drops any path part, normalize cleans the joined path, and mkdirs creates the folder
            // if absent.
            String tempFileName = UUID.randomUUID().toString() + ".xlsx";
            File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(tempFileName)));
            file.getParentFile().mkdirs();
            String jsonString = template.getString("content_tag");
            // Dynamic row numbers are read per template here, separately from the response's
            // dynamic row list used for the formulas above.
            List<String> dynRowList = DynamicRowService.getDynRowNoList(templateId);
            // buildExcel writes the workbook into file, which is then read back to upload it.
            ExportService.buildExcel("RESULT", templateId, jsonString, getTemplateVo, fieldMap, file, cellTypeFormulas, valMap, dynRowList, declareModel.getBusinessMap());
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                // The workbook is cached under the readable file name rather than the UUID name,
                // with a timeout of 5000; the returned URL is registered for the service app and
                // bill form before the view opens it.
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
                String serviceAppId = view.getFormShowParameter().getServiceAppId();
                String entityNum = ((IListView) view).getBillFormId();
                PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, "4730fc9f000004ae");
                view.openUrl(urls);
            } catch (Exception e) {
                // Any failure while reading or caching becomes a KDBizException with an empty code
                // and the exception text as message; the finally block still closes the stream.
                throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
            } finally {
                FileUtils.safeClose(in);
            }
        } else {
            // Reached when the selection is null or empty.
            view.showTipNotification(ResManager.loadKDString("请先选择需要导出的记录。", "UnifiedDeclareReportQueryListHelper_0", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * 按申报模板导出列表中选中的一条申报表
     */
    public static void exportModel2(IFormView view) {
        BillList billlist = view.getControl(BILLLISTID);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list != null && !list.isEmpty()) {
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("暂不支持导出多份申报表，请选择一条申报记录再操作导出。", "UnifiedDeclareReportQueryListHelper_1", "taxc-bdtaxr", new Object[0]));
                return;
            }
            String appId = view.getFormShowParameter().getAppId();
            String pk = list.get(0).getPrimaryKeyValue().toString();
            // The record's type field is the template type, used for the zero-declaration check,
            // template lookup, file name, log and hide-sheet handler.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "tcvat_nsrxx");
            DynamicObject org = obj.getDynamicObject("org");
            Long orgId = org.getLong("id");
            String type = obj.getString("type");
            String billno = obj.getString("billno");
            String orgName = org != null ? org.getString("name") : "";

            // Zero declarations are refused for every type except qtsf_tysbb and qtsf_fsstysbb,
            // which skip the flag check entirely.
            if (!"qtsf_tysbb".equals(type) && !"qtsf_fsstysbb".equals(type)) {
                boolean zerodeclare = obj.getBoolean("zerodeclare");
                if (zerodeclare) {
                    view.showErrorNotification(ResManager.loadKDString("当前选择的申报表为核定零申报表，不支持导出。", "UnifiedDeclareReportQueryListHelper_5", "taxc-bdtaxr", new Object[0]));
                    return;
                }
            }

            QFilter qFilter = new QFilter("type", "=", type);
            // If any bdtaxr_template_main row has this type, the newer template utilities and data
            // services are used for lookup, querying and building; otherwise the older ones are
            // used. The flag must therefore be set before the template is resolved.
            boolean isNewTemplate = QueryServiceHelper.exists("bdtaxr_template_main", new QFilter[]{qFilter});
            String fileName = (String) TemplateTypeConstant.getNsrtypemap().getOrDefault(type, type) + "_" + orgName;
            Date date = (Date) obj.get("skssqq");
            Date endDate = (Date) obj.get("skssqz");
            DynamicObject template = null;
            //优先按申报表上记录的模板id取模板，取不到再按配置取
            String templateid = obj.getString("templateid");
            if (StringUtils.isNotEmpty(templateid)) {
                template = isNewTemplate ? TemplateUtils.getTemplateObjectById(type, templateid) : TemplateUtilsOld.getTemplateObjectById(type, templateid);
            }
            // The config lookup uses the org id and passes the period start as both dates; it is
            // skipped when there is no org.
            if (template == null && org != null) {
                template = isNewTemplate ? TemplateUtils.getTemplateObjectByConfig(type, org.getString("id"), date, date) : TemplateUtilsOld.getTemplateObjectByConfig(type, org.getString("id"), date, date);
            }
            if (template == null) {
                view.showErrorNotification(ResManager.loadKDString("导出失败，模板不存在。", "UnifiedDeclareReportQueryListHelper_2", "taxc-bdtaxr", new Object[0]));
                return;
            }
            // templateid is filled from the resolved template only when the record had none; a
            // stored id stays in use for the request and metadata even when the template came from
            // the config lookup.
            if (StringUtils.isEmpty(templateid)) {
                templateid = template.getString("id");
            }
            fileName = fileName + DateUtils.format(date, "yyyy-MM");
            String operateName = ResManager.loadKDString("导出", "UnifiedDeclareReportQueryListHelper_3", "taxc-bdtaxr", new Object[0]);
            String operateDescription = String.format(ResManager.loadKDString("编号为%s的申报表，导出成功。", "UnifiedDeclareReportQueryListHelper_4", "taxc-bdtaxr", new Object[0]), billno);
            String taxName = TaxNameUtil.getTaxName(appId);
            if ("other".equals(taxName)) {
                taxName = type;
            }
            OperatorDialogUtils.operateDialog(taxName, ((ListShowParameter) view.getFormShowParameter()).getBillFormId(), operateName, operateDescription);
            Long reportId = obj.getLong("id");
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setId(reportId);
            requestModel.setOrgId(orgId);
            // Long.valueOf needs templateid to be numeric; it is either the record's stored id or
            // the resolved template's id.
            requestModel.setTemplateId(Long.valueOf(templateid));
            requestModel.setTemplateType(type);
            requestModel.setTemplateNumber(template.getString("number"));
            requestModel.setSkssqq(DateUtils.format(date));
            requestModel.setSkssqz(DateUtils.format(endDate));
            // Template metadata is attached before querying, since the data, field-type and
            // hide-sheet services all receive this request.
            Map<String, String> metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(Long.valueOf(templateid));
            requestModel.setMetaDataMap(metaMap);
            Map<String, String> valMap = null;
            Map<String, EntityField> typeMap = null;
            Map<String, FormulaVo> cellTypeFormulas = null;
            // New path: query raw values, derive field types from metadata and the response's
            // dynamic rows, convert values to display form with those types, load per-cell-type
            // formulas, then call baseDataService, whose return is unused, so it acts through its
            // arguments. The old path fills only valMap by record key with an underscore separator
            // and leaves typeMap and cellTypeFormulas null.
            if (isNewTemplate) {
                DeclareResponseModel responseModel = taxDeclareDataService.queryData(requestModel);
                valMap = responseModel.getData();
                typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, responseModel.getDynRowList());
                valMap = changeDataService.changeToShow(valMap, responseModel, typeMap, "");
                cellTypeFormulas = CacheFormulaService.getCellTypeFormulas(Long.valueOf(templateid), responseModel.getDynRowList());
                baseDataService.queryBaseData(valMap, responseModel.getDynRowList(), requestModel);
            } else {
                valMap = TemplateShowUtils.queryData(type, pk, "_");
            }
            List<String> hideSheets = null;
            //隐藏不显示数据的sheet
            DeclareReportHideService declareReportHideService = DeclareReportHideFactory.createHandler(type);
            if (declareReportHideService != null) {
                hideSheets = declareReportHideService.hideSheets(requestModel);
            }

            // The builder is chosen by the same flag, and try-with-resources closes the stream
            // once it is cached; unlike exportModel3, nothing is written under BASE_PATH.
            try (InputStream in = isNewTemplate
                    ? kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils.getDownResultExcelFileNew(template, hideSheets, valMap, typeMap, cellTypeFormulas)
                    : TemplateShowUtils.getDownResultExcelFile(template, hideSheets, valMap)) {
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
                String serviceAppId = view.getFormShowParameter().getServiceAppId();
                String entityNum = ((IListView) view).getBillFormId();
                PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, "4730fc9f000004ae");
                view.openUrl(urls);
            } catch (IOException e) {
                // Only IOException is wrapped here; runtime exceptions from the builder or cache
                // pass through unchanged.
                throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
            }
        } else {
            // Reached when the selection is null or empty.
            view.showTipNotification(ResManager.loadKDString("请先选择需要导出的记录。", "UnifiedDeclareReportQueryListHelper_0", "taxc-bdtaxr", new Object[0]));
        }
    }

}
