/*
 * Runs a two-step dialog that imports filled Excel declaration workbooks against one chosen
 * declaration template. The user picks a template type, selects one template row, uploads one or
 * more .xlsx files and confirms. For each file, a type-specific ImportExcelHandler validates it,
 * and its cells are mapped through the template's field map into a flat resultMap keyed
 * "entity#row#field". That map is then enriched with organisation, period and bookkeeping values
 * and checked against dates, pay records and hidden sheets. New reports are saved at once under a
 * distributed lock, while reports that already exist or collide with an edited draft are parked as
 * JSON in the page cache and saved only after the user confirms a dialog. Instance fields carry
 * the chosen template, the handler and the accumulated prompt texts between click,
 * handleInputStream, afterImportHandle and confirmCallBack.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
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

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.upload.UploadOption;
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
import kd.taxc.bdtaxr.common.taxdeclare.constant.TemplateTypeMappingEnum;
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

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 批量引入申报表
 **/
public class ImportDeclareReportPluginNew extends AbstractFormPlugin
		implements UploadListener, HyperLinkClickListener, AttachmentMarkListener {

	private static Log logger = LogFactory.getLog(ImportDeclareReportPlugin.class);

	private static final String BTN_OK = "btnok";

	/**
	 * Key of the grid that lists the templates of the selected type; every step of the dialog
	 * requires exactly one selected row in it.
	 */
	private static final String ENTRYENT_FINANCIAL_STATEMENTS = "entryent";

	private static final String COL_FINANCIAL_STATEMENTS = "textfield";
	private static final String COL_FINANCIAL_SRARTDATE_STATEMENTS = "startdate";
	private static final String COL_FINANCIAL_ENDDATE_STATEMENTS = "enddate";
	private static final String COL_FINANCIAL_ENDDATE_FILTERCONDITION = "filtercondition";
	private static final String FINANCIAL_TYPE_STATEMENTS = "selecttype";
	/**
	 * Field ids compared against EntityField.getFieldId() in setTcvatNsrxx: cells bound to skssqq
	 * and skssqz become the import's start and end dates.
	 */
	private static final String START_FIELD_ID = "skssqq";
	private static final String END_FIELD_ID = "skssqz";
	private static final String TEMP_FIELD_ID = "templateid";
	private static final String TYPE_FIELD_ID = "type";
	private static final String TCWAT_SZYSBH = "szybh";
	private static final String KJQYSDS_CONTRACTNUMBER = "contractnumber";
	/**
	 * A cell bound to either of these field ids is copied into "tcvat_nsrxx#1#businessno" and into
	 * the ImportDataVo, so both field ids feed the same value.
	 */
	private static final List<String> BUSNIESSNOLIST = Arrays.asList(TCWAT_SZYSBH,KJQYSDS_CONTRACTNUMBER);
	private static final String PARAM_TYPE = "source";

	/**
	 * Also the entity passed to DB.genLongId when a new report id is needed, and the key under
	 * which saveDataAndRefresh finds the saved main rows in the map returned by mapToTableFormat.
	 */
	private static final String DECLARE_ENTITY_ID = "tcvat_nsrxx";
	private static final String NSRSBH_FIELD_ID = "nsrsbh";
	private static final String NSRMC_FIELD_ID = "nsrmc";
	private static final String STATUS_FIELD_ID = "declarestatus";
	private static final String TAX_TYPE_PARAM = "taxtype";
	private static final Pattern PATTERN = Pattern.compile("^-?[0-9]+");
	/**
	 * One map per imported file whose report already exists. The map holds everything
	 * saveDataAndRefresh needs later, and the list is stored as JSON under RECACHE for the
	 * "sbboverridereport" callback. MARKWORDS collects the lines listed in the overwrite prompt.
	 * When INTERRUPT_WORDS is non-empty, afterImportHandle shows it as an error instead of
	 * offering the overwrite.
	 */
	private List<Map<String, String>> RECACHELIST = new ArrayList<>();
	private String MARKWORDS = "";
	private String INTERRUPT_WORDS = "";
	private String RECACHE = "recache";
	/**
	 * Files whose report does not exist yet but whose period already has a draft found by
	 * StatusUtils.queryOne. These are cached as JSON under BILLCACHE for the "draftoverride"
	 * callback, and BILLMARKWORDS lists taxpayer and period per file for that prompt.
	 */
	private List<Map<String, String>> BILLCACHELIST = new ArrayList<>();
	private String BILLMARKWORDS;
	private String BILLCACHE = "billcache";

	/**
	 * Page cache key that remembers the template id chosen when moving to step two, so
	 * isClearTemplate can detect a change of template.
	 */
	private String TEMPLATEID="templateid";

	/**
	 * Page cache key for the Base64-serialized list of uploaded file maps. Each map is read for
	 * its "url", "name" and "uid" entries by upload, remove, btndel and btnok.
	 */
	private String FILELIST = "_file_list_";
	/**
	 * 身份证的正则表达式
	 */
	public static final String REGEX_ID_CARD18 = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9Xx])$";
	/**
	 * Created per file from the template type id; handleInputStream, validatePayRecord and
	 * getBillNo all go through the instance set last.
	 */
	private ImportExcelHandler handler;
	/**
	 * Cell texts of the uploaded workbook, and next to it the template's own workbook cells, both
	 * consumed by the dynamic-row helpers in handleInputStream.
	 */
	private Map<String, String> excelDataMap = new HashMap<>(16);
	private Map<String, String> templateExcelDataMap = new HashMap<>(16);

	/**
	 * Template cell keys shaped "sheet#row#column" mapped to their bound fields. The row and
	 * column parts are parsed as integers when sorting, and sheetsMaps groups these entries by the
	 * sheet part.
	 */
	private Map<String, EntityField> templateEntityMap = new HashMap<>(16);
	private Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps = new HashMap<>(16);
	private long templateId;
	private String typeId;
	private static DeclareService declareService = new DeclareService();
	private DeclareReportHideService declareReportHideService;

	private DeclareReportImportService declareReportImportService;
	/**
	 * Sheets in which at least one mapped cell had a non-blank value. The list is cleared at the
	 * start of each handleInputStream so only the current file counts, and it is intersected with
	 * the hidden sheets to reject values on them.
	 */
	private List<String> NO_BLANK_SHEETS = new ArrayList<>();

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(
				new String[]{"btnok", "btnupload", "btndownload", "btndel", "buttondownload", "selecttype","next","back","step1","step2"});
		AttachmentPanel panel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
		panel.addMarkListener(this);
		panel.addUploadListener(this);
		EntryGrid tempGrid = this.getView().getControl(ENTRYENT_FINANCIAL_STATEMENTS);
		tempGrid.addHyperClickListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (FINANCIAL_TYPE_STATEMENTS.equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			String templateType = (String) changeSet[0].getNewValue();
			this.getModel().deleteEntryData(ENTRYENT_FINANCIAL_STATEMENTS);
			queryEntityData(templateType);
		}
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		String paramtype = getParam(PARAM_TYPE);
		this.getView().setVisible(Boolean.FALSE, new String[]{"urlsflex"});
		ComboEdit comboEdit = this.getView().getControl("selecttype");
		initPage();
		if (paramtype != null && "declare".equals(paramtype.trim())) {
			List<String> templatetypelist = (List) this.getView().getFormShowParameter()
					.getCustomParam("templatetypelist");
			if(EmptyCheckUtils.isNotEmpty(templatetypelist)){
				List<ComboItem> data = new ArrayList<>();
				templatetypelist.forEach(type->{
					if(StringUtils.isNotEmpty(TemplateTypeMappingEnum.getDescByCode(type))){
						data.add(new ComboItem(new LocaleString(TemplateTypeMappingEnum.getDescByCode(type)), type));
					}
				});
				comboEdit.setComboItems(data);
				String templateType = data.get(0).getValue();
				this.getModel().setValue(FINANCIAL_TYPE_STATEMENTS, templateType);
				queryEntityData(templateType);
			}
		}
	}

	/**
	 * Step-one layout: the template list and the Next and Cancel buttons are shown, and the upload
	 * area, Back and OK are hidden. Passing "step2" first greys step 2 and highlights step 1.
	 */
	private void initPage() {
		getView().setVisible(false,
				new String[]{"twostepflex", "back", "btnok"});
		getView().setVisible(true,
				new String[]{"onestepflex", "btncancel", "next"});
		setStyle("step2", "step1","label2","label1");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENT_FINANCIAL_STATEMENTS);
		if (entity.size() == 1) {
			EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
			entryGrid.selectRows(new int[]{0}, 0);
		}
	}

	/**
	 * Loads all templates of a type, newest start date first and then by number. Templates whose
	 * conditionjson mentions "zerodeclare" are filtered out, so they never appear in the grid. If
	 * the query finds nothing, the grid is left as the caller left it, which is empty after
	 * propertyChanged.
	 */
	private void queryEntityData(String templateType) {
		QFilter q = new QFilter("type.number", "=", templateType);
		DynamicObjectCollection dcs = QueryServiceHelper.query("bdtaxr_template_main",
				"id,name as textfield,type.id as typeid,startdate,enddate,filtercondition,conditionjson", new QFilter[]{q},
				"startdate desc,number");

		if ((dcs == null) || dcs.isEmpty()) {
			return;
		}
		logger.info(dcs.toString());
		// Rows are filled between beginInit and endInit so the setValue calls do not raise change
		// events, and updateView then refreshes the grid once.
		this.getModel().beginInit();
		List<DynamicObject> collect = dcs.stream().filter(e -> e.getString("conditionjson") == null || !e.getString("conditionjson").contains("zerodeclare")).collect(Collectors.toList());
		for (DynamicObject d : collect) {
			int index = this.getModel().createNewEntryRow(ENTRYENT_FINANCIAL_STATEMENTS);
			this.getModel().setValue("id", d.getLong("id"), index);
			this.getModel().setValue("typeid", d.getString("typeid"), index);
			String name = d.getString(COL_FINANCIAL_STATEMENTS);

			this.getModel().setValue(COL_FINANCIAL_STATEMENTS, name, index);
			Date startDate = d.getDate("startdate") != null ? d.getDate("startdate") : null;
			Date endDate = d.getDate("enddate") != null ? d.getDate("enddate") : null;
			this.getModel().setValue(COL_FINANCIAL_SRARTDATE_STATEMENTS, startDate, index);
			this.getModel().setValue(COL_FINANCIAL_ENDDATE_STATEMENTS, endDate, index);
			this.getModel().setValue(COL_FINANCIAL_ENDDATE_FILTERCONDITION, d.getString("filtercondition"), index);
		}
		this.getModel().endInit();
		this.getView().updateView(ENTRYENT_FINANCIAL_STATEMENTS);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		int index = hyperLinkClickEvent.getRowIndex();
		long id = (long) this.getModel().getValue("id", index);
		try (InputStream in = TemplateShowUtils.getbuildExcel("IMPORT", id)) {
			String name = (String) this.getModel().getValue(COL_FINANCIAL_STATEMENTS, index);
			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".xlsx", in, 5000);
			this.getView().openUrl(urls);
		} catch (IOException e) {
			throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
		}
	}

	@Override
	public void click(EventObject evt) {

		Control control = (Control) evt.getSource();
		// Upload needs exactly one selected template row. It opens a multi-file dialog limited to
		// .xlsx, and the chosen files then arrive through upload().
		if ("btnupload".equals(control.getKey())) {
			EntryGrid entry = (EntryGrid) this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
			int[] rows = entry.getSelectRows();
			if (rows.length != 1) {
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("请选择需要导入的模板类型", "ImportDeclareReportPluginNew_0", "taxc-bdtaxr", new Object[0]));
				return;
			}
			UploadOption opt = new UploadOption();
			opt.setMultiple(true);
			opt.setTitle(ResManager.loadKDString("上传数据文件", "ImportDeclareReportPluginNew_1", "taxc-bdtaxr", new Object[0]));
			opt.setSuffix(".xlsx");
			this.getView().showUpload(opt, "btnupload");
		} else if ("buttondownload".equals(control.getKey())) {
			// Only reports an error when no template type is set; this branch triggers no download
			// itself.
			Object field = this.getModel().getValue("templatetype");
			if (field == null)
				this.getView().showErrorNotification(
						ResManager.loadKDString("请输先选择需要下载的模板类型", "ImportDeclareReportPluginNew_2", "taxc-bdtaxr", new Object[0]));
		} else if ("btndel".equals(control.getKey())) {
			// Deletes the current row of the uploaded-file grid and drops every cached file entry
			// with the same url, so that file is no longer imported on OK. The upload area is
			// hidden once the cached list is empty.
			IDataModel model = this.getModel();
			int i = model.getEntryCurrentRowIndex("upload_urls");

			String cacheUrls = this.getPageCache().get(FILELIST);
			List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<Map<String, Object>>()
					: (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);

			String url = (String) model.getValue("url", i);

			filelist.removeIf(f -> f.get("url").equals(url));
			this.getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));

			model.deleteEntryRow("upload_urls", i);
			if(filelist.isEmpty()){
                this.getView().setVisible(Boolean.FALSE, new String[]{"urlsflex"});
            }

		} else if (BTN_OK.equals(control.getKey())) {
			// OK runs the import for every cached file against the selected template. Per-file
			// failures are collected into one message, while prompts for overwriting existing
			// reports or drafts are raised afterwards by afterImportHandle.
			EntryGrid entry = (EntryGrid) this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
			int[] rows = entry.getSelectRows();
			if (rows.length != 1) {
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("请选择需要导入的模板类型", "ImportDeclareReportPluginNew_0", "taxc-bdtaxr", new Object[0]));
				return;
			}
			String file_list = this.getPageCache().get(FILELIST);
			if (StringUtils.isEmpty(file_list)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请选择上传文件。", "ImportDeclareReportPluginNew_3", "taxc-bdtaxr", new Object[0]));
				return;
			}
			List<Map<String, Object>> filelist = (List<Map<String, Object>>) SerializationUtils
					.deSerializeFromBase64(file_list);
			if (filelist.size() == 0) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请选择上传文件。", "ImportDeclareReportPluginNew_4", "taxc-bdtaxr", new Object[0]));
				return;
			}
			// Resets the prompt accumulators so dialogs list only files from this run.
			// INTERRUPT_WORDS is not among them.
			RECACHELIST.clear();
			BILLCACHELIST.clear();
			MARKWORDS = "";
			BILLMARKWORDS = "";
			StringBuilder message = new StringBuilder();
			// Template data is loaded once for all files: the template row, its own Excel cells
			// and its field map. The map is then grouped by the text before the first "#", for
			// example "Sheet1#3#2" into "Sheet1".
			templateId= (Long) this.getModel().getValue("id", rows[0]);
			typeId = (String) this.getModel().getValue("typeid", rows[0]);
			DynamicObject templateContent = TemplateUtils.getTemplateDynamicObjectById(templateId);
			templateExcelDataMap = TemplateShowUtils.getTemplateExcelDataMap(templateId);
			templateEntityMap = TemplateShowUtils.queryTemplateFieldByTmpId(templateId, "bdtaxr_template_main");
			sheetsMaps = templateEntityMap.entrySet().stream().collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));
			// Thrown outside the per-file try, so an empty template aborts the whole run before
			// any file is read.
			if (templateEntityMap.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("此模板为空，请检查模板合法性", "ImportDeclareReportPluginNew_5", "taxc-bdtaxr", new Object[0]));
			}
			for (int i = 0; i < filelist.size(); i++) {
				Map<String, Object> fileMap =  filelist.get(i);
				String file_url = (String) fileMap.get("url");
				String fileName = (String) fileMap.get("name");
				// These two checks also sit outside the try, so a blank url or unreadable cached
				// file stops the loop instead of being reported per file.
				if (StringUtils.isBlank(file_url)) {
					throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "ImportDeclareReportPluginNew_6", "taxc-bdtaxr", new Object[0]));
				}

				TempFileCacheDownloadable.Content content = FileUtils.getFileContent(file_url);
				if (content == null) {
					throw new KDBizException("File Error!");
				}

				InputStream inputStream = content.getInputStream();
				Workbook hssfWorkbook = ExcelUtils.getWorkbook(inputStream);

				// The FALSE variant of readDataToMap feeds the type check and the cell mapping,
				// while the TRUE variant is read only for validExcelData.
				excelDataMap = ExcelUtils.readDataToMap(hssfWorkbook, Boolean.FALSE, this.getView());
				handler = ImportHandlerFactory.createHandler(typeId);
				try {
					// 首先校验EXCEL模板类型
					ValidDataResultVo validExcelType = handler.validExcelType(excelDataMap, templateContent);
					if (!validExcelType.getSuccess()) {
						throw new KDBizException(validExcelType.getMessage());
					}

					Map<String, String> map = ExcelUtils.readDataToMap(hssfWorkbook, Boolean.TRUE, this.getView());
					ValidDataResultVo validDataResultVo = handler.validExcelData(map, templateContent);
					// A failed data check is not fatal: it opens a "justContinue" confirm carrying
					// the file url as custom value, and the file is imported in confirmCallBack
					// only if the user continues. The loop goes on with the next file meanwhile.
					if (!validDataResultVo.getSuccess()) {
						ImportDeclareReportPluginNew.confirmTips("justContinue", validDataResultVo.getMessage(), file_url,
								this.getView(), this);
					} else {
						this.handleInputStream(handler, excelDataMap, templateEntityMap, sheetsMaps, templateId, typeId);
					}
				} catch (KDBizException e) {
					logger.error(e);
					message.append(String.format(ResManager.loadKDString("【%1$s】导入失败。错误信息：%2$s", "ImportDeclareReportPluginNew_7", "taxc-bdtaxr", new Object[0]), fileName, e.getMessage())).append("\r\n");
				} catch (KDException e) {
					logger.error("引入失败", e);
					if (e.getCause() != null && e.getCause().toString().contains("10^13")) {
						String msg = ResManager.loadKDString("引入失败，金额整数位长度不能超过13位。", "ImportDeclareReportPluginNew_39", "taxc-bdtaxr", new Object[0]);
						message.append(msg);
					} else {
						message.append(ResManager.loadKDString("系统异常，请联系管理员查看日志分析。", "ImportDeclareReportPluginNew_38", "taxc-bdtaxr", new Object[0])).append("\r\n");
					}
				} catch (RuntimeException e) {
					logger.error(e);
					message.append(ResManager.loadKDString("系统异常，请联系管理员查看日志分析。", "ImportDeclareReportPluginNew_38", "taxc-bdtaxr", new Object[0])).append("\r\n");
				} finally {
					// The stream is closed per file in finally, whether or not the import
					// succeeded.
					if (inputStream != null) {
						FileUtils.safeClose(inputStream);
					}
                }
			}

			// Runs once after all files, so errors and the overwrite or draft prompts cover every
			// file of the run together.
			afterImportHandle(message);

		}else if("next".equals(control.getKey()) || "step2".equals(control.getKey())){
			// Next, and the step-two header, only work with one selected template. isClearTemplate
			// first discards uploads made for a different template, then the chosen template name
			// is shown and the layout switches to the upload step.
			EntryGrid entry = (EntryGrid) this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
			int[] rows = entry.getSelectRows();
			if (rows.length != 1) {
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("请选择需要导入的模板类型", "ImportDeclareReportPluginNew_0", "taxc-bdtaxr", new Object[0]));
				return;
			}
			isClearTemplate(rows);
			Label templatename = (Label)this.getControl("templatename");
			templatename.setText(String.format(ResManager.loadKDString("已选模板：%s", "ImportDeclareReportPluginNew_8", "taxc-bdtaxr", new Object[0]),this.getModel().getValue("textfield",rows[0])));
			getView().setVisible(true,
					new String[]{"twostepflex", "back", "btnok"});
			getView().setVisible(false,
					new String[]{"onestepflex", "btncancel", "next"});
			setStyle("step1", "step2","label1","label2");
		}else if("back".equals(control.getKey()) || "step1".equals(control.getKey())){
			// Going back only swaps the layout; uploaded files and the remembered template id stay
			// in the page cache.
			getView().setVisible(false,
					new String[]{"twostepflex", "back", "btnok"});
			getView().setVisible(true,
					new String[]{"onestepflex", "btncancel", "next"});
			setStyle("step2", "step1","label2","label1");
		}
	}

	/**
	 * 判断是否清空附件
	 * @param rows
	 */
	private void isClearTemplate(int[] rows) {
		// Stores the selected id first, then compares it with the previous one. On the first visit
		// (no previous id), or when the same template is picked again, the uploads are kept.
		// Otherwise every cached file is removed from the attachment panel, the page cache and the
		// uploaded-file grid, so files chosen for the old template are never imported against the
		// new one.
		Long id = (Long) this.getModel().getValue("id", rows[0]);
		String oldId = this.getPageCache().get(TEMPLATEID);
		this.getPageCache().put(TEMPLATEID,String.valueOf(id));
		if(oldId == null || Long.parseLong(oldId) == id){
			return ;
		}
		String cacheUrls = this.getPageCache().get(FILELIST);
		List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<Map<String, Object>>()
				: (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
		AttachmentPanel attachmentpanelap =(AttachmentPanel) this.getControl("attachmentpanelap");
		for (Map<String,Object> data:filelist) {
			attachmentpanelap.remove(data);
		}
		this.getPageCache().remove(FILELIST);
		this.getModel().deleteEntryData("upload_urls");
	}

	/**
	 * Restyles the step header: step1 and lable1 get the grey inactive colour and border, while
	 * step2 and lable2 follow the theme colour. For example, setStyle("step1", "step2", "label1",
	 * "label2") on Next greys step 1 and highlights step 2.
	 */
	private void setStyle(String step1, String step2,String lable1,String lable2) {
		Map<String,Object> colorMap1 = new HashMap<>();
		Map<String,Object> colorMap2 = new HashMap<>();
		//未选中颜色
		String stepColor1 = "#CCCCCC";
		String linestyle1 = "1px_solid_#CCCCCC";
		colorMap1.put("followTheme",Boolean.FALSE);
		colorMap1.put("fc",stepColor1);
		Map<String,Object> style1 = new HashMap<>();
		Map<String,Object> border1 = new HashMap<>();
		border1.put("t",linestyle1);
		border1.put("l",linestyle1);
		border1.put("r",linestyle1);
		border1.put("b",linestyle1);
		style1.put("b",border1);
		colorMap1.put("s",style1);
		//选中颜色
		String stepColor2 = "themeColor";
		String linestyle2 = "1px_solid_themeColor";
		colorMap2.put("followTheme",Boolean.TRUE);
		colorMap2.put("fc",stepColor2);
		Map<String,Object> style2 = new HashMap<>();
		Map<String,Object> border2 = new HashMap<>();
		border2.put("t",linestyle2);
		border2.put("l",linestyle2);
		border2.put("r",linestyle2);
		border2.put("b",linestyle2);
		style2.put("b",border2);
		colorMap2.put("s",style2);

		this.getView().updateControlMetadata(step1, colorMap1);
		this.getView().updateControlMetadata(step2, colorMap2);

		String statusColor1 = "#CCCCCC";
		String statusColor2 = "themeColor";
		Map<String,Object> labColorMap1 = new HashMap<>();
		Map<String,Object> labColorMap2 = new HashMap<>();
		labColorMap1.put("fc",statusColor1);
		labColorMap2.put("fc",statusColor2);
		this.getView().updateControlMetadata(lable1, labColorMap1);
		this.getView().updateControlMetadata(lable2, labColorMap2);
	}

	/**
	 * 主导入后执行操作
	 * @param message
	 */
	private void afterImportHandle(StringBuilder message) {
		// Shows collected per-file errors first. If any file hit an existing report, the run then
		// either stops with INTERRUPT_WORDS or asks to overwrite, and returns so the draft prompt
		// is not shown in the same pass. A single interrupt line blocks the overwrite prompt for
		// all files of the run.
		if (message.length() > 0 && !"null".equals(message.toString()) && !"".equals(message.toString())) {
			this.getView().showErrorNotification(message.toString());
		}
		if (RECACHELIST.size() > 0 && (MARKWORDS.length() > 0 || INTERRUPT_WORDS.length() > 0)) {
			if (INTERRUPT_WORDS.length() > 0) {
				getView().showErrorNotification(INTERRUPT_WORDS);
				return;
			} else {
				// The pending saves are kept as JSON in the page cache because the confirm answer
				// arrives in a later request through confirmCallBack.
				String reCache = JSONArray.toJSONString(RECACHELIST);
				this.getPageCache().put(RECACHE, reCache);
				ConfirmCallBackListener callBack = new ConfirmCallBackListener("sbboverridereport", this);
				this.getView().showConfirm(
						String.format(ResManager.loadKDString("系统中已存在\r\n%s请确认是否覆盖？", "ImportDeclareReportPluginNew_9", "taxc-bdtaxr", new Object[0]), MARKWORDS),
						MessageBoxOptions.OKCancel, callBack);
				return;
			}

		}

		// The draft prompt is reached only when no overwrite prompt was raised. Its Yes button is
		// labelled continue and Cancel give up, and only Yes leads to deletion of the drafts and
		// saving.
		if(BILLCACHELIST.size()>0 && BILLMARKWORDS.length()>0){
			String billCache = JSONArray.toJSONString(BILLCACHELIST);
			this.getPageCache().put(BILLCACHE, billCache);
			Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("放弃引入", "ImportDeclareReportPluginNew_10", "taxc-bdtaxr", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续引入", "ImportDeclareReportPluginNew_11", "taxc-bdtaxr", new Object[0]));
			MessageBoxOptions options =  MessageBoxOptions.OKCancel;
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("draftoverride", this);

			this.getView().showConfirm(String.format(ResManager.loadKDString("%s属期底稿中存在编辑的底稿数据，继续操作将删除底稿数据，可选择以下操作", "ImportDeclareReportPluginNew_12", "taxc-bdtaxr",
					new Object[0]), BILLMARKWORDS), "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
		}

	}

	/**
	 * Turns one workbook into a saved report or a pending one. It maps static cells into
	 * resultMap, adds organisation and period data, runs the VAT relief checks, operator id, date,
	 * pay-record and hidden-sheet checks, and fills the main-table bookkeeping fields. Finally it
	 * either saves, or records the file for an overwrite or draft prompt. Any check failure throws
	 * KDBizException, which the caller turns into a per-file message.
	 */
	private void handleInputStream(ImportExcelHandler handler,Map<String, String> importExcelDataMap,
								   Map<String, EntityField> templateEntityMap,
								   Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps,
								   long templateId,String typeId) {
		// Cleared here because the same list instance is reused for every file of the run.
		NO_BLANK_SHEETS.clear();
		Map<String, FormulaVo> formulaVoMap=CacheFormulaService.getCellFormulas(templateId);
		// 通过模板ID获取模板
		DynamicObject template = TemplateUtils.getTemplateObjectById(String.valueOf(templateId));
		// 解析excel上的申报主表信息
		Map<String, Object> declareMainInfos = handler.parseDeclareMainInfos(importExcelDataMap,sheetsMaps);
		// Values are stored as strings under "entity#ewblxh#field", the same format the later
		// fixed keys such as "tcvat_nsrxx#1#org" use.
		Map<String, String> resultMap=new HashMap<>(templateEntityMap.size());

		Map<String, Integer> excelLastLineMap = TemplateImportServiceHelper.getLastLine(importExcelDataMap);

		// 获取动态行excelindex 配动态行数标识
		Map<String, String> excelIndex2DynamicRowNoMap = TemplateImportServiceHelper.getExcelIndex2DynamicRowNoMap(templateId, templateEntityMap);
		Map<String, List<Integer>> dynRowIndexMap = TemplateImportServiceHelper.getDynRowIndexMap(
				resultMap, formulaVoMap,excelIndex2DynamicRowNoMap,importExcelDataMap,
				templateExcelDataMap, templateEntityMap,excelLastLineMap,declareMainInfos);
		// 用来计算动态行建立的空行对应的导入文件excel中的行差别
		Map<String, Integer> offsets = TemplateImportServiceHelper.getOffsets(dynRowIndexMap,templateEntityMap,excelIndex2DynamicRowNoMap);
		ImportDataVo importDataVo = new ImportDataVo();
		String number = null;
		if (template != null) {
			number = template.getString("number");
		}
		// Sheet "TEMPLATE_ID" is skipped. Entries are sorted numerically by row and then column,
		// so "S#10#1" comes after "S#9#4" instead of before it as in string order. This order
		// matters because a later nsrmc cell keeps org values set by an earlier nsrsbh cell.
		for (Map.Entry<String,List<Map.Entry<String, EntityField>>> sheet :sheetsMaps.entrySet()) {
			String sheetName = sheet.getKey();
			if(("TEMPLATE_ID").equals(sheetName)){
				continue;
			}
			List<Map.Entry<String, EntityField>> sheetMapList = sheet.getValue();
			Comparator<Map.Entry<String, EntityField>> comparing1 = Comparator.comparing(s -> Integer.parseInt(s.getKey().split("#")[1]));
			Comparator<Map.Entry<String, EntityField>> comparing2 = Comparator.comparing(s ->  Integer.parseInt(s.getKey().split("#")[2]));
			sheetMapList = sheetMapList.stream().sorted(comparing1.thenComparing(comparing2)).collect(Collectors.toList());
			String key="";
			for(Iterator<Map.Entry<String,EntityField>> i = sheetMapList.iterator();i.hasNext();) {
				Map.Entry<String,EntityField> entry=i.next();
				key=entry.getKey();
				EntityField value=entry.getValue();
				// Cuts off the column to get "sheet#row"; cells on rows registered as dynamic rows
				// are skipped in this loop.
				String row = key.substring(0, key.lastIndexOf("#"));
				if(excelIndex2DynamicRowNoMap.containsKey(row)){
					continue;
				}
				// Shifts the template row by the offset computed for dynamic rows, so the cell is
				// read from the right line of the uploaded file.
				key = getNewKey(offsets, entry.getKey());
				String inputValue = StringUtil.trim(importExcelDataMap.get(key));
				String entryId = value.getEntityId();
				String ewblxh = value.getEwblxh();
				String fieldId = value.getFieldId();
				String rKey = entryId + "#" + ewblxh + "#" + fieldId;
				// Non-blank values are routed by entity: main info rows through the two setters,
				// everything else through TemplateImportServiceHelper.setValue. Blank cells of
				// Decimal fields become "0", while other blank cells leave no key at all.
				if (StringUtils.isNotBlank(inputValue)) {
					if (DECLARE_ENTITY_ID.equals(entryId)) {
						this.setTcvatNsrxx(formulaVoMap, resultMap, importDataVo, value, inputValue, fieldId, rKey, declareMainInfos);
					} else if ("tcetr_declare_main".equals(entryId)) {
						this.setTcetrDeclareMain(formulaVoMap, resultMap, importDataVo, value, inputValue, fieldId, rKey, declareMainInfos);
					} else {
						TemplateImportServiceHelper.setValue(formulaVoMap, resultMap,value,inputValue,rKey,declareMainInfos);
					}
					if(!NO_BLANK_SHEETS.contains(sheetName)){
						NO_BLANK_SHEETS.add(sheetName);
					}
				}else{
					if("Decimal".equals(value.getFieldType())){
						resultMap.put(rKey,"0");
					}
				}
			}
		}
		handler.initImportData(importDataVo,resultMap);
		// For VAT templates, rows 2 to 10 of the relief detail and rows 4 to 15 of the exemption
		// detail are summed over their amount columns. A non-zero sum without a swsxdm value fails
		// with the row number. For example, tcvat_ybnsr_jsxm row 3 with qcye 100 and no swsxdm
		// throws for row 3.
		if(null != number  && number.startsWith("VAT")){
			// 减免税明细行有金额时须填写减免/免税性质代码
			for(int i=2;i<11;i++){
				BigDecimal totalmsxm = calcTotalAmount(resultMap, "tcvat_ybnsr_jsxm#"+i+"#qcye","tcvat_ybnsr_jsxm#"+i+"#bqfse","tcvat_ybnsr_jsxm#"+i+"#bqydjse","tcvat_ybnsr_jsxm#"+i+"#bqsjdjse","tcvat_ybnsr_jsxm#"+i+"#qmye");
				if(totalmsxm.compareTo(BigDecimal.ZERO)!=0 && null==resultMap.get("tcvat_ybnsr_jsxm#"+i+"#swsxdm")){
					throw new KDBizException(String.format(ResManager.loadKDString("减免税申报明细表第%s行存在明细行数据未填写减免性质代码。","ImportDeclareReportPluginNew_13","taxc-bdtaxr",new Object[0]),i));
				}
			}
			for(int i=4;i<16;i++){
				BigDecimal totalmsxm = calcTotalAmount(resultMap, "tcvat_ybnsr_msxm#"+i+"#mzzzsxmxse","tcvat_ybnsr_msxm#"+i+"#bqsjkcje","tcvat_ybnsr_msxm#"+i+"#kchmsxse","tcvat_ybnsr_msxm#"+i+"#mse");
				if(totalmsxm.compareTo(BigDecimal.ZERO)!=0 && null==resultMap.get("tcvat_ybnsr_msxm#"+i+"#swsxdm")){
					throw new KDBizException(String.format(ResManager.loadKDString("减免税申报明细表第%s行存在明细行数据未填写免税性质代码。","ImportDeclareReportPluginNew_14","taxc-bdtaxr",new Object[0]),i));
				}
			}
		}

		//经办人身份证校验
		validOperatorno(typeId, template, resultMap);

		// These come from importDataVo, which the main-info setters filled only if the matching
		// cells were present; validateDates rejects a missing org.
		String orgid = importDataVo.getOrgId();
		Date startDate = importDataVo.getStartDate();
		Date endDate = importDataVo.getEndDate();

		// 数据校验
		validateDates(orgid, typeId,templateId, startDate, endDate, importDataVo.getRegisterTime());

		// 校验缴款记录
		validatePayRecord(importDataVo, typeId);

		List<String> hideSheets = null;
		// An optional type-specific extension returns the sheet names hidden for this org,
		// template and period. orgid is parsed here only after validateDates has rejected blank
		// and "0" values.
		declareReportHideService = DeclareReportHideFactory.createHandler(typeId);
		if(declareReportHideService!=null){
			DeclareRequestModel requestModel = new DeclareRequestModel();
			requestModel.setOrgId(Long.valueOf(orgid));
			requestModel.setTemplateId(templateId);
			requestModel.setTemplateType(typeId);
			requestModel.setSkssqq(DateUtils.format(startDate));
			requestModel.setSkssqz(DateUtils.format(endDate));
			hideSheets = declareReportHideService.hideSheets(requestModel);
			// Any hidden sheet that received a value fails the import, and the message lists those
			// sheets.
			if(!CollectionUtils.isEmpty(NO_BLANK_SHEETS) && !CollectionUtils.isEmpty(hideSheets)){
				logger.info("notBlankSheet:{}, hideSheets:{}", JSONObject.toJSONString(NO_BLANK_SHEETS),JSONObject.toJSONString(hideSheets));
				NO_BLANK_SHEETS.retainAll(hideSheets);
				logger.info("取交集后notBlankSheet:{}", JSONObject.toJSONString(NO_BLANK_SHEETS));
				if(!CollectionUtils.isEmpty(NO_BLANK_SHEETS)){
					throw new KDBizException(String.format(ResManager.loadKDString("%s隐藏页签单元格不能填值。","ImportDeclareReportPluginNew_15","taxc-bdtaxr",new Object[0]),StringUtil.join(NO_BLANK_SHEETS)));
				}
			}
			// 隐藏页签，resultmap移除对应字段值
			if(!CollectionUtils.isEmpty(hideSheets)){
				// A field's report id is removed from resultMap only if it appears on a hidden
				// sheet and on no visible sheet (set difference). Fields shared with a visible
				// sheet therefore keep their imported value.
				Set<String> removedKeys = new HashSet<>();
				Set<String> saveKeys = new HashSet<>();
				for (Map.Entry<String,List<Map.Entry<String, EntityField>>> entry :sheetsMaps.entrySet()) {
					List<Map.Entry<String, EntityField>> fields = entry.getValue();
					if(hideSheets.contains(entry.getKey())){
						fields.forEach(el->removedKeys.add(el.getValue().getReportId()));
					}else{
						fields.forEach(el->saveKeys.add(el.getValue().getReportId()));
					}
				}
				Set<String> differenKeys = Sets.difference(removedKeys, saveKeys);
				if(!CollectionUtils.isEmpty(differenKeys)){
					differenKeys.forEach(k->resultMap.remove(k));
				}

			}

		}


		// The handler looks for a report with the same org, type and period, also given resultMap.
		// If one exists its id is reused, otherwise a fresh id is generated, so an overwrite keeps
		// the report id.
		DynamicObject reportExistsId = handler
				.queryReportExistsId(new ImportDataVo(orgid, typeId, startDate, endDate, resultMap));

		String reportId = (reportExistsId != null && StringUtil.isNotEmpty(reportExistsId.getString("id")))
				? reportExistsId.getString("id")
				: String.valueOf(DB.genLongId(DECLARE_ENTITY_ID));
		String taxLimit = null;
		//判断是否是重走 是重走则使用原始单据编号
		String mainTable = TemplateUtils.getMainTableByTemplateId(templateId);
		String oldBillno =null;
		String oldVersionType =null;
		if(mainTable!=null){
			oldBillno = getOldBillno(reportId, mainTable);
			oldVersionType = DeclareUtils.getVersionType(reportId, mainTable);
		}

		// drawback, etrsc and etrscsum fill tcetr_declare_main, with the bill number derived from
		// the month. All other types fill tcvat_nsrxx with status, pay status, data type, archive
		// status, tax limit and version fields.
		if ("drawback".equals(typeId) || "etrsc".equals(typeId) || "etrscsum".equals(typeId)) {
			resultMap.put("tcetr_declare_main#1#templateid", String.valueOf(templateId));
			resultMap.put("tcetr_declare_main#1#type",typeId);
			resultMap.put("tcetr_declare_main#1#declarestatus", "editing");
			resultMap.put("tcetr_declare_main#1#id", reportId);
			resultMap.put("tcetr_declare_main#1#sourcetype", "2");
			resultMap.put("tcetr_declare_main#1#billstatus", "C");
			if(null==oldBillno) {
				resultMap.put("tcetr_declare_main#1#billno", getBillNo(handler, typeId, orgid, reportId, resultMap.get("tcetr_declare_main#1#month")));
			}else {
				resultMap.put("tcetr_declare_main#1#billno", oldBillno);
			}
			resultMap.put("tcetr_declare_main#1#modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			resultMap.put("tcetr_declare_main#1#createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			resultMap.put("tcetr_declare_main#1#modifier", RequestContext.get().getUserId());
			resultMap.put("tcetr_declare_main#1#creator", RequestContext.get().getUserId());
		}else {
			if ("dkdj".equals(typeId)) {
				resultMap.put("tcvat_nsrxx#1#declaredate", DateUtils.format(new Date()));
			} else if ("whsyjsf".equals(typeId)) {
				resultMap.put("tctb_declare_entry#1#bqdybtse", resultMap.getOrDefault("totf_whsyjsf_zb#1#bqybtse", "0"));
				resultMap.put("tctb_declare_entry#1#sjje", resultMap.getOrDefault("totf_whsyjsf_zb#1#bqyjfe", "0"));
				resultMap.put("tctb_declare_entry#1#qjje", resultMap.getOrDefault("totf_whsyjsf_zb#1#qzqjfe", "0"));
			}
			resultMap.put("tcvat_nsrxx#1#templateid", String.valueOf(templateId));
			resultMap.put("tcvat_nsrxx#1#type", typeId);
			//逾期未申报的不判断
			if(!"FR0011".contains(typeId)) {
				resultMap.put("tcvat_nsrxx#1#declarestatus", "editing");
			}
			resultMap.put("tcvat_nsrxx#1#paystatus", "unpaid");

			// Bill status "A" is set only when isTcvatAudit holds; otherwise the report is stored
			// with "C".
			resultMap.put("tcvat_nsrxx#1#billstatus", isTcvatAudit(Long.valueOf(Long.parseLong(orgid))) ? "A" : "C");

			resultMap.put("tcvat_nsrxx#1#datatype", "2");
			resultMap.put("tcvat_nsrxx#1#id", reportId);
			resultMap.put("tcvat_nsrxx#1#archivestatus", "unfiled");
			if(null==oldBillno) {
				resultMap.put("tcvat_nsrxx#1#billno", getBillNo(handler, typeId, orgid, reportId, resultMap.get("tcvat_nsrxx#1#skssqz")));
				resultMap.put("tcvat_nsrxx#1#versiontype", "zcsb");
			}else {
				resultMap.put("tcvat_nsrxx#1#billno", oldBillno);
				resultMap.put("tcvat_nsrxx#1#versiontype", oldVersionType);
			}
			resultMap.put("tcvat_nsrxx#1#modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			resultMap.put("tcvat_nsrxx#1#createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			resultMap.put("tcvat_nsrxx#1#modifier", RequestContext.get().getUserId());
			resultMap.put("tcvat_nsrxx#1#creator", RequestContext.get().getUserId());

			taxLimit = DateUtils.getTaxLimit(startDate, endDate);
			resultMap.put("tcvat_nsrxx#1#taxlimit", taxLimit);
			resultMap.put("tcvat_nsrxx#1#apanage", "—");
			resultMap.put("tcvat_nsrxx#1#tcrettype","fcscztdsys");
			//申报类型改为正常申报
			resultMap.put("tcvat_nsrxx#1#sblx", "1");
			//版本号填充
			resultMap.put("tcvat_nsrxx#1#serialno","0");
		}
		// Last type-specific gate on the complete map before anything is saved or cached.
		ValidDataResultVo validDataResultVo = handler.validResultMap(importDataVo,resultMap,template);
		if (!validDataResultVo.getSuccess()) {
			throw new KDBizException(validDataResultVo.getMessage());
		}
		String startdateStr= DateUtils.format(startDate);
		String enddateStr=DateUtils.format(endDate);

		// Existing report: the data is parked in RECACHELIST with everything needed to save after
		// confirmation. etrscsum, the two qtsf types and existing reports with datatype "3" add to
		// INTERRUPT_WORDS, which later blocks overwriting. Other types add an overwrite prompt
		// line, and for latyj and latwp that line includes the project name.
		if (reportExistsId != null) {
			Map<String,String> cacheMap =new HashMap<>();
			cacheMap.put("orgid",orgid);
			cacheMap.put("startdate",startdateStr);
			cacheMap.put("enddate",enddateStr);
			cacheMap.put("typeid",typeId);
			cacheMap.put("taxlimit",taxLimit);
			cacheMap.put("templateId",String.valueOf(templateId));
			cacheMap.put("taxauthority",resultMap.get("tcvat_nsrxx#1#taxauthority"));
			cacheMap.put("businessno",resultMap.get("tcvat_nsrxx#1#businessno"));
			cacheMap.put("reportId",reportId);
			cacheMap.put("resultMap", SerializationUtils.toJsonString(resultMap));
			cacheMap.put("sheetNames", String.join(",", excelLastLineMap.keySet()));
			RECACHELIST.add(cacheMap);
			String sDate = DateUtils.format(startDate, ResManager.loadKDString("yyyy年MM月dd日", "ImportDeclareReportPluginNew_16", "taxc-bdtaxr", new Object[0]));
			String eDate = DateUtils.format(endDate, ResManager.loadKDString("yyyy年MM月dd日", "ImportDeclareReportPluginNew_16", "taxc-bdtaxr", new Object[0]));
			if ("etrscsum".equals(typeId)) {
				INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(
						ResManager.loadKDString("【%1$s】【%2$s】【%3$s】的申报表已经存在，不允许覆盖！", "ImportDeclareReportPluginNew_17", "taxc-bdtaxr", new Object[0]),
						importDataVo.getOrgName(), sDate, eDate);

			}
			if("drawback".equals(typeId)){
				String batchNo = resultMap.get("tcetr_declare_main#1#batchno");
				MARKWORDS = String.format(
						ResManager.loadKDString("%1$s在%2$s-%3$s期间%4$s批次的申报表，\r\n", "ImportDeclareReportPluginNew_18", "taxc-bdtaxr", new Object[0]),
						importDataVo.getOrgName(), sDate, eDate,batchNo);
			}else if ("qtsf_tysbb".equals(typeId) || "qtsf_fsstysbb".equals(typeId)) {
				INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(
						ResManager.loadKDString("【%1$s】【%2$s】【%3$s】的申报表已经存在，不允许覆盖！", "ImportDeclareReportPluginNew_17", "taxc-bdtaxr", new Object[0]),
						importDataVo.getOrgName(), sDate, eDate);

			} else {
				if ("3".equals(reportExistsId.getString("datatype"))) {
					INTERRUPT_WORDS = INTERRUPT_WORDS + String.format(
							ResManager.loadKDString("【%1$s】【%2$s】【%3$s】存在税局下载的申报表，不允许再次引入。","ImportDeclareReportPluginNew_19","taxc-bdtaxr",new Object[0]), importDataVo.getOrgName(), sDate, eDate);
				} else if("latyj".equals(typeId) || "latwp".equals(typeId)){
					MARKWORDS = String.format(ResManager.loadKDString("%1$s【%2$s】【%3$s】【%4$s】【%5$s】的申报表，\r\n", "ImportDeclareReportPluginNew_20", "taxc-bdtaxr", new Object[0]),MARKWORDS,
							importDataVo.getOrgName(),resultMap.get("tcret_tdzzs_base_tax#1#proname"), sDate, eDate);
				} else {
					MARKWORDS = String.format(ResManager.loadKDString("%1$s【%2$s】【%3$s】【%4$s】的申报表，\r\n", "ImportDeclareReportPluginNew_21", "taxc-bdtaxr",new Object[0]),MARKWORDS,
							importDataVo.getOrgName(), sDate, eDate);
				}
			}
		} else {
			// No existing report: for types with a TemplateEnum, an "nssb" draft found for the org
			// and period parks the data in BILLCACHELIST and names the taxpayer and period in
			// BILLMARKWORDS. Otherwise the report is saved immediately. taxLimit stays null on the
			// tcetr path.
			TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeId);
			if(templateEnum!=null) {
					DynamicObject object = StatusUtils.queryOne(templateEnum.getDraftType(), orgid, startdateStr, enddateStr, "nssb");
					if(object!=null) {
						Map<String,String> cacheMap =new HashMap<>();
						cacheMap.put("orgid",orgid);
						cacheMap.put("startdate",startdateStr);
						cacheMap.put("enddate",enddateStr);
						cacheMap.put("typeid",typeId);
						cacheMap.put("taxlimit",taxLimit);
						cacheMap.put("templateId",String.valueOf(templateId));
						cacheMap.put("reportId",reportId);
						cacheMap.put("resultMap", SerializationUtils.toJsonString(resultMap));
						cacheMap.put("sheetNames", String.join(",", excelLastLineMap.keySet()));
						BILLCACHELIST.add(cacheMap);
						TaxResult<DynamicObject> dynamicObjectTaxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(orgid));
						BILLMARKWORDS = BILLMARKWORDS + "【" + dynamicObjectTaxResult.getData().getString("taxpayer") + "】" + "【" + startdateStr + "】" + "【"
								+ enddateStr + "】"  + "\r\n";
					}else {
						saveDataAndRefresh(templateId, typeId, new ArrayList<>(excelLastLineMap.keySet()), resultMap, reportId, orgid, startdateStr, enddateStr);
					}
			}else {
				saveDataAndRefresh(templateId, typeId, new ArrayList<>(excelLastLineMap.keySet()), resultMap, reportId, orgid, startdateStr, enddateStr);
			}
		}
	}

	/**
	 * 校验缴款记录
	 * 
	 * @param importDataVo
	 * @param typeId 
	 */
	private void validatePayRecord(ImportDataVo importDataVo, String typeId) {
		// Delegates to the current handler with the org and period gathered from the workbook; the
		// handler decides whether the type needs a payment record check.
		handler.checkPayRecord(importDataVo.getOrgId(), importDataVo.getStartDate(), importDataVo.getEndDate(), typeId);
	}

	/**
	 * Returns true only when the form's app is "tcvat" and its "importisaudit" parameter for the
	 * org is false. That value decides bill status "A" versus "C".
	 */
	private boolean isTcvatAudit(Long orgid) {
		String appId = getView().getFormShowParameter().getAppId();
		if("tcvat".equals(appId) && !SystemParamUtil.getZeroDeclareParameter("tcvat","importisaudit",orgid)) {
			return true;
		}
		return false;
	}
    /**
     * Because && binds tighter than ||, qtsf_tysbb and qtsf_fsstysbb are always checked. qysdsjb
     * is checked only for template numbers CITQR2021 and CITQR2023. A present operatorno must then
     * match the 18-character ID card pattern.
     */
    private void validOperatorno(String typeId, DynamicObject template, Map<String, String> resultMap) {
        String number = template.getString("number");
        if (typeId.equals("qtsf_tysbb") || typeId.equals("qtsf_fsstysbb") ||typeId.equals("qysdsjb") && ("CITQR2021".equals(number) || "CITQR2023".equals(number))) {
            String operatorno = resultMap.get("tcvat_nsrxx#1#operatorno");
            // 为空，代表引入数据不校验
            if(StringUtil.isNotEmpty(operatorno) && !isIDCard18(operatorno)){
                throw new KDBizException(ResManager.loadKDString("经办人身份证不合法！","ImportDeclareReportPluginNew_22","taxc-bdtaxr",new Object[0]));
            }
        }
    }


	/**
	 * Main-info cells of tcetr_declare_main. A code (nsrsbh) resolves the taxpayer and sets org,
	 * name and id. A name (nsrmc) must match an org and a taxpayer entry, but only contributes the
	 * register time. A month must be exactly six digits, for example "202403" passes and "2024-03"
	 * fails, and it sets the start and end dates. Any other field goes through the generic setter.
	 */
	private void setTcetrDeclareMain(Map<String, FormulaVo> formulaVoMap,Map<String, String> resultMap,
									 ImportDataVo importDataVo,EntityField value,String inputValue,
									 String fieldId,String rKey,Map<String, Object> declareMainInfos) {
		if (NSRSBH_FIELD_ID.equals(fieldId)) {
			TaxResult<DynamicObject> result = TaxcMainDataServiceHelper
					.queryTaxcMainByUnifiedsocialCode(inputValue);
			if (!result.isSuccess()) {
				throw new KDBizException(result.getMessage());
			}
			if (EmptyCheckUtils.isEmpty(result.getData())) {
				throw new KDBizException(String.format(ResManager.loadKDString("%s：纳税人识别号异常，没有查到相关组织，请检查纳税人识别号的正确性。"
						, "ImportDeclareReportPluginNew_23", "taxc-bdtaxr", new Object[0]), inputValue));
			}
			DynamicObject dobj = result.getData();
			String orgid = dobj.getString("taxorg.id");
			importDataVo.setOrgId(orgid);
			String orgName = dobj.getString("taxorg.org.name");
			importDataVo.setOrgName(orgName);
			resultMap.put("tcetr_declare_main#1#nsrsbh",inputValue);
			resultMap.put("tcetr_declare_main#1#nsrmc",dobj.getString("taxorg.taxpayer"));
			resultMap.put("tcetr_declare_main#1#org",orgid);

		}else if (NSRMC_FIELD_ID.equals(fieldId)) {
			DynamicObjectCollection obj = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name",
					inputValue));

			if(CollectionUtils.isEmpty(obj)) {
				throw new KDBizException(ResManager.loadKDString("纳税人名称异常，没有查到相关组织，请检查纳税人名称的正确性。", "ImportDeclareReportPluginNew_24", "taxc-bdtaxr", new Object[0]));
			}

			TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByTaxpayer(inputValue);
			if (!result.isSuccess()) {
				throw new KDBizException(result.getMessage());
			}
			if (EmptyCheckUtils.isEmpty(result.getData())) {
				throw new KDBizException(String.format(ResManager.loadKDString("引入失败。该组织【%s】纳税主体信息不完整，请先在基础设置-纳税主体信息中完善纳税主体信息。"
						, "ImportDeclareReportPluginNew_25", "taxc-bdtaxr", new Object[0]), inputValue));
			}
			DynamicObject dynamicObject = result.getData();

			Date registerTime = dynamicObject.getDate("registertime");
			importDataVo.setRegisterTime(registerTime);

		}else if ("month".equals(fieldId)) {
			String regex = "^\\d{6}$";
			if(!inputValue.matches(regex)) {
				throw new KDBizException(ResManager.loadKDString("申报年月填写错误！", "ImportDeclareReportPluginNew_26", "taxc-bdtaxr", new Object[0]));
			}
			Date startDate = DateUtils.stringToDate(inputValue, "yyyyMM");
			Date endDate = DateUtils.getLastDateOfMonth(startDate);
			importDataVo.setStartDate(startDate);
			importDataVo.setEndDate(endDate);
			resultMap.put("tcetr_declare_main#1#month", DateUtils.format(startDate));
			resultMap.put("tcetr_declare_main#1#skssqq",DateUtils.format(startDate));
			resultMap.put("tcetr_declare_main#1#skssqz", DateUtils.format(endDate));
		}else {
			TemplateImportServiceHelper.setValue(formulaVoMap, resultMap, value, inputValue, rKey, declareMainInfos);
		}
	}

	/**
	 * Main-info cells of tcvat_nsrxx. Each branch both fills resultMap and feeds importDataVo,
	 * which later drives the org, period and duplicate checks. The start and end date cells are
	 * stored as typed, while their parsed dates go to importDataVo.
	 */
	private void setTcvatNsrxx(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap,
							   ImportDataVo importDataVo, EntityField value, String inputValue, String fieldId,
							   String rKey, Map<String, Object> declareMainInfos) {
		if (NSRSBH_FIELD_ID.equals(fieldId)) {
			TaxResult<DynamicObject> result = TaxcMainDataServiceHelper
					.queryTaxcMainByUnifiedsocialCode(inputValue);
			if (!result.isSuccess()) {
				throw new KDBizException(result.getMessage());
			}
			if (EmptyCheckUtils.isEmpty(result.getData())) {
				throw new KDBizException(String.format(ResManager.loadKDString("%s：纳税人识别号异常，没有查到相关组织，请检查纳税人识别号的正确性。"
						, "ImportDeclareReportPluginNew_23", "taxc-bdtaxr", new Object[0]), inputValue));
			}
			DynamicObject dobj = result.getData();
			String orgid = dobj.getString("taxorg.id");
			String orgName = dobj.getString("taxorg.org.name");

			//判断是否核定零申报，判断是否引入
			String appId = getView().getFormShowParameter().getAppId();
			List<String> list = Collections.singletonList("totf");

			if (!list.contains(appId)) {
				boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appId, "zerodeclare",Long.parseLong(orgid));
				if(zerodeclare) {
					throw new KDBizException(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持引入。"
							, "ImportDeclareReportPluginNew_27", "taxc-bdtaxr", new Object[0]), orgName));
				}
			}

			importDataVo.setOrgId(orgid);
			importDataVo.setOrgName(orgName);

			resultMap.put("tcvat_nsrxx#1#nsrsbh",inputValue);
			resultMap.put("tcvat_nsrxx#1#nsrmc",TaxOrgUtil.getTaxpayer(dobj.getDynamicObject("taxorg")));
			resultMap.put("tcvat_nsrxx#1#taxauthority",dobj.getString("taxoffice.id"));
			resultMap.put("tcvat_nsrxx#1#org",orgid);
		}else if (NSRMC_FIELD_ID.equals(fieldId)) {
			DynamicObjectCollection obj = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name",
					inputValue));

			if(CollectionUtils.isEmpty(obj)) {
				throw new KDBizException(ResManager.loadKDString("纳税人名称异常，没有查到相关组织，请检查纳税人名称的正确性。", "ImportDeclareReportPluginNew_24", "taxc-bdtaxr", new Object[0]));
			}

			TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByTaxpayer(inputValue);
			if (!result.isSuccess()) {
				throw new KDBizException(result.getMessage());
			}
			if (EmptyCheckUtils.isEmpty(result.getData())) {
				throw new KDBizException(String.format(ResManager.loadKDString("引入失败。该组织【%s】纳税主体信息不完整，请先在基础设置-纳税主体信息中完善纳税主体信息。"
						, "ImportDeclareReportPluginNew_25", "taxc-bdtaxr", new Object[0]), inputValue));
			}
			DynamicObject dynamicObject = result.getData();

			// Name, code and org are filled only when still empty, so values resolved from an
			// earlier nsrsbh cell are kept.
			if(ObjectUtils.isEmpty(resultMap.get("tcvat_nsrxx#1#nsrmc"))) {
				resultMap.put("tcvat_nsrxx#1#nsrmc", inputValue);
			}
			if(ObjectUtils.isEmpty(resultMap.get("tcvat_nsrxx#1#nsrsbh"))) {
				resultMap.put("tcvat_nsrxx#1#nsrsbh", TaxOrgUtil.getUnifiedsocialcode(dynamicObject.getDynamicObject("taxorg")));
			}
			if(ObjectUtils.isEmpty(resultMap.get("tcvat_nsrxx#1#org"))) {
				resultMap.put("tcvat_nsrxx#1#org", dynamicObject.getString("taxorg.id"));
			}

			Date registertime = dynamicObject.getDate("registertime");
			importDataVo.setRegisterTime(registertime);

		}else if (START_FIELD_ID.equals(fieldId)) {
			Date startDate = formatDateStr(inputValue);
			resultMap.put("tcvat_nsrxx#1#skssqq", inputValue);
			importDataVo.setStartDate(startDate);
		} else if (END_FIELD_ID.equals(fieldId)) {
			Date endDate = formatDateStr(inputValue);
			resultMap.put("tcvat_nsrxx#1#skssqz", inputValue);
			importDataVo.setEndDate(endDate);
		}else if(BUSNIESSNOLIST.contains(fieldId)){
			resultMap.put("tcvat_nsrxx#1#businessno", inputValue);
			importDataVo.setBusinessno(inputValue);
		}
		else {
			TemplateImportServiceHelper.setValue(formulaVoMap, resultMap, value, inputValue, rKey, declareMainInfos);
		}
	}

    /**
     * Adds the row offset to the middle part of "sheet#row#column". For example, "S1#12#3" with
     * offset 2 becomes "S1#14#3". With an empty offsets map, or an offset of 0, the key is
     * returned unchanged.
     */
    private String getNewKey(Map<String, Integer> offsets,String key) {
        String[] split = key.split("#");
        Integer oldNum = Integer.valueOf(split[1]);
        Integer offSet = 0;
        if(!offsets.isEmpty()){
            offSet = offsets.get(key);
        }
        if(offSet == 0){
            return key;
        }
        Integer newNum = oldNum + offSet;
        split[1] = String.valueOf(newNum);
        key = String.join("#", split);
        return key;
    }


	/**
	 * Starts from zero and adds each looked-up value with BigDecimalUtil, which also handles keys
	 * that are absent from the map.
	 */
	private BigDecimal calcTotalAmount(Map<String,String> dataResult,String... keys) {
		BigDecimal result =  BigDecimal.ZERO;
		for(String key:keys){
			BigDecimal decimal = BigDecimalUtil.toBigDecimal(dataResult.get(key));
			result =  BigDecimalUtil.addObject(result,decimal);
		}
		return  result;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		if ("sbboverridereport".equals(callBackId) || "draftoverride".equals(callBackId)) {
			if (MessageBoxResult.Yes != e.getResult()) {
				return;
			}
			IPageCache pageCache = this.getPageCache();
			String jsonCache = "";
			if("sbboverridereport".equals(callBackId)){
				jsonCache=	pageCache.get(RECACHE);
			}
			if("draftoverride".equals(callBackId)){
				jsonCache=	pageCache.get(BILLCACHE);
			}
			List<Map> cacheList = JSON.parseArray(jsonCache, Map.class);

			for (Map cacheMap:cacheList) {
				String orgid = (String) cacheMap.get("orgid");
				String startdate = (String) cacheMap.get("startdate");
				Date skssqq = DateUtils.stringToDate(startdate);
				String enddate = (String) cacheMap.get("enddate");
				Date skssqz = DateUtils.stringToDate(enddate);
				String typeid = (String) cacheMap.get("typeid");
				String taxlimit = (String) cacheMap.get("taxlimit");
				String businessno = (String) cacheMap.get("businessno");
				String taxauthority = (String) cacheMap.get("taxauthority");
				List<String> sheetNames = Arrays.asList(String.valueOf(cacheMap.get("sheetNames")).split(","));
				Map<String,String> resultMap = SerializationUtils.fromJsonString((String) cacheMap.get("resultMap"), Map.class);

				ImportDataVo vo = new ImportDataVo(orgid,typeid,skssqq,skssqz,taxlimit,taxauthority,businessno);
				vo.setResultMap(resultMap);
				TemplateUtils.deleteReport(vo);
				TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(typeid);
				if(templateEnum!=null) {
					StatusUtils.delete(templateEnum.getDraftType(), orgid, startdate,enddate , "nssb");
					StatusUtils.deleteDraftByTemplateType(templateEnum,orgid,startdate,enddate,"nssb");
				}

				String templateId = (String) cacheMap.get("templateId");
				String reportId = (String) cacheMap.get("reportId");
				saveDataAndRefresh(Long.parseLong(templateId), typeid, sheetNames, resultMap, reportId, orgid,startdate, enddate);
			}
		}else if("justContinue".equals(callBackId)){
			// "justContinue" re-imports the one file whose data check failed, skipping
			// validExcelData. The template is reloaded from the currently selected row, and
			// templateExcelDataMap too because handleInputStream reads that field. Errors are
			// collected and afterImportHandle raises any overwrite or draft prompt for this file.
			StringBuilder message = new StringBuilder();

			if (MessageBoxResult.Yes == e.getResult()) {
				String file_url = e.getCustomVaule();
				if (StringUtils.isBlank(file_url)) {
					throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "ImportDeclareReportPluginNew_6", "taxc-bdtaxr", new Object[0]));
				}
				InputStream inputStream = FileUtils.getFileInputStream(file_url);
				try {
					// 重新加载所选模板的信息
					EntryGrid entry = (EntryGrid) this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
					int[] rows = entry.getSelectRows();

					Workbook hssfWorkbook = ExcelUtils.getWorkbook(inputStream);
					templateId = (long) this.getModel().getValue("id",rows[0]);
					typeId = (String) this.getModel().getValue("typeid", rows[0]);
					templateEntityMap = TemplateShowUtils.queryTemplateFieldByTmpId(templateId, "bdtaxr_template_main");

					templateExcelDataMap = TemplateShowUtils.getTemplateExcelDataMap(templateId);

					sheetsMaps = templateEntityMap.entrySet().stream().collect(Collectors.groupingBy(s -> s.getKey().split("#")[0]));

					excelDataMap = ExcelUtils.readDataToMap(hssfWorkbook, Boolean.FALSE, this.getView());

					handler = ImportHandlerFactory.createHandler(typeId);
					this.handleInputStream(handler, excelDataMap, templateEntityMap, sheetsMaps,templateId,typeId);
				} catch (KDBizException ex) {
					logger.error(ex);
					String error = ex.getMessage();
					message.append(ResManager.loadKDString("导入失败。错误信息：", "ImportDeclareReportPluginNew_28", "taxc-bdtaxr", new Object[0])).append(error).append("\r\n");
				} catch (RuntimeException e1) {
					logger.error(e1);
					message.append(ResManager.loadKDString("系统异常，请联系管理员查看日志分析。", "ImportDeclareReportPluginNew_38", "taxc-bdtaxr", new Object[0])).append("\r\n");
				} finally {
					if (inputStream != null) {
						FileUtils.safeClose(inputStream);
					}
				}
				afterImportHandle(message);
			}
		}
	}

	/**
	 * Saves one report. The lock key joins org, dates and type, for example
	 * "123_2024-01-01_2024-03-31_zzsybnsr", so two imports of the same report cannot run together.
	 * If the lock cannot be taken within the tryLock limit, nothing is saved and a retry message
	 * is thrown. Otherwise the parent view shows success and this dialog closes.
	 */
	private void saveDataAndRefresh
			(long templateId, String templatetype, List<String> sheetNames, Map<String, String> resultMap
					, String reportId, String orgid, String startDate, String endDate) {
		String key = String.format("%s_%s_%s_%s", orgid, startDate, endDate, templatetype);
		DeclareRequestModel requestModel = declareService
				.getRequestModel(orgid, templatetype,
						startDate, endDate, templateId);
		requestModel.setId(Long.parseLong(reportId));
		// The extension receives the imported sheet names before the lock is requested, so it is
		// notified even when the save is later refused.
		declareReportImportService = DeclareReportImportFactory.createHandler(templatetype);
		if(declareReportImportService!=null){
			declareReportImportService.sendImportSheets(requestModel,sheetNames);
		}
		DLock lock = DLock.create(key);
		boolean locked = false;
		try {
			locked = lock.tryLock(30000);
			if (locked) {
				// 获取模板所有数据字段
				Map<String, String> metadata = new TemplateServiceImpl().getMetadata(templateId);
				//获取所有字段类型 格式化 BigDecimal 数据
				Map<String, EntityField> typeMap =TaxDeclarePluginService.getAllFieldTypeToShow(metadata);
				// Order inside the lock: recalculate resultMap with typed fields, delete history
				// rows for this report id, then save the tables. After that come the
				// flexible-field sync message, the qysdsnb sync, the element refresh, the tax
				// refund for saved main rows, formula risk items, and for three types the removal
				// of fetch adjustments and details.
				ImportReportCalService.cal(templateId, templatetype, orgid, startDate, endDate, resultMap,typeMap);
				// 删除被引入的表的历史数据
				DeleteServiceHelper.delete("tctb_declare_his", new QFilter[]
						{new QFilter("sbbid", "=", reportId)});
				// 新增数据入库
				Map<String, DynamicObjectCollection> returnMap = DataSaveService.mapToTableFormat(templateId, resultMap,
						metadata);
				// 弹性域同步
				synchronizeEntryData(Long.parseLong(reportId), templatetype, Long.parseLong(orgid));
				syncQysdsData(reportId, templatetype);

				// 按导入的申报表类型刷新基础数据
				TableTypeMapTemplateTypeEnum typeEnum = TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templatetype);
				// Refresh runs for types mapped in TableTypeMapTemplateTypeEnum and for financial
				// types; for the latter the enum is null and autoRefreshElement falls back to
				// table type "2".
				if (null != typeEnum
						|| Arrays.asList(ImportDataConstant.getFinancialTypes()).contains(templatetype)) {
					autoRefreshElement(returnMap.get(DECLARE_ENTITY_ID), typeEnum);
				}


				// 退税逻辑
				if (!CollectionUtils.isEmpty(returnMap.get(DECLARE_ENTITY_ID))) {
					DeclareUtils.createTaxRefund(returnMap.get(DECLARE_ENTITY_ID).toArray(new
							DynamicObject[returnMap.get(DECLARE_ENTITY_ID).size()]), "audit");
				}
				// 公式校验并保存风险项
				Map<String, String> businessMap = InitParamsService.getInitParams(requestModel.getTemplateType())
						.buildBizParam(requestModel);
				// Dynamic row data initialised from the saved tables is passed with resultMap to
				// the formula check, and its results are stored as risk items of this report with
				// source 2.
				String result = (String) DispatchServiceHelper.invokeBizService("taxc",
						"bdtaxr", "DynamicRowMSService", "getInitedDynData", new Object[]{returnMap, templateId});
				List<DynamicRowModel> dynRowList = JsonUtil.fromJsonList(result, DynamicRowModel.class);
				List<Map<String, String>> checkFormulaList = (List<Map<String, String>>) DispatchServiceHelper.invokeBizService("taxc",
						"bdtaxr", "FormulaService", "checkFormulasNew", new Object[]{requestModel, resultMap, businessMap,dynRowList});
				declareService.saveRiskItem(reportId, checkFormulaList, null, 2);

				if("qhjtydbs".equalsIgnoreCase(templatetype)||"zdsybs_yd".equalsIgnoreCase(templatetype)||"zdsybs_jd".equalsIgnoreCase(templatetype))
				{
					QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid))
							.and(new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)))
							.and(new QFilter("skssqz", "=", DateUtils.stringToDate(endDate)))
							.and(new QFilter("templatetype", "=", templatetype));
					DeleteServiceHelper.delete("tcvvt_fetch_adjust", orgFilter.toArray());
					DeleteServiceHelper.delete("tcvvt_fetch_detail", orgFilter.toArray());
				}
			}
		} finally {
			if (locked) {
				lock.unlock();
			}
		}
		if (!locked) {
			throw new KDBizException(ResManager.loadKDString("当前组织该属期的申报表正在引入，请稍后重试。", "ImportDeclareReportPluginNew_40", "taxc-bdtaxr", new Object[0]));
		}

		this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ImportDeclareReportPluginNew_29", "taxc-bdtaxr", new Object[0]));
		this.getView().close();
	}

	private void syncQysdsData(String reportId, String templatetype) {
		// Only qysdsnb reports are pushed to the tccit taxbook sync service, as a single-id list.
		if ("qysdsnb".equals(templatetype)) {
			DispatchServiceHelper.invokeBizService("taxc","tccit","MbksTaxbookSyncService","syncData",new Object[]{Collections.singletonList(reportId)});
		}
	}

	private void synchronizeEntryData(long id, String templatetype, long orgid) {
		// Sends the report id, type and org as an MQ message instead of synchronising inline.
		SynchronizeParam param = new SynchronizeParam(id, templatetype, orgid);
		DataSynchronizeMQSender.sendMessage(param);
	}


	/**
	 * Runs the checks in order: org present and reviewed, then period shape per type, then overlap
	 * with the template validity, then register time. Each failure throws KDBizException with a
	 * user message, and the period shape checks are skipped entirely for qtsf_tysbb, qtsf_fsstysbb
	 * and latqs.
	 */
	private void validateDates(String orgid, String typeId,long templateId, Date skssqq, Date skssqz,Date fregistertime) {
		logger.info("typeId:"+typeId);
		logger.info("templateId:"+templateId);
		logger.info("skssqq:"+skssqq);
		logger.info("skssqz:"+skssqz);
		logger.info("orgid:"+orgid);
		// 校验组织
		if (StringUtils.isBlank(orgid) || "0".equals(orgid)) {
			throw new KDBizException(ResManager.loadKDString("组织编码不能为空或组织编码不正确，" + "请输入正确的组织编码！", "ImportDeclareReportPluginNew_30", "taxc-bdtaxr", new Object[0]));
		}
		//校验立案状况
		NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgid));

		// 校验税款属期
		if (!"qtsf_tysbb".equals(typeId) && !"qtsf_fsstysbb".equals(typeId) && !"latqs".equals(typeId)) {
			// Start and end must exist and start must not be after end. The start must then pass
			// the type extension's check, or, without an extension, fall on the first day of its
			// month.
			if (skssqq == null || skssqz == null || skssqq.compareTo(skssqz) > 0) {
				throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPluginNew_31", "taxc-bdtaxr", new Object[0]));
			}
			// 属期起校验：有扩展实现时由扩展校验，否则须为月初
			boolean checkSkqq = true;
			declareReportImportService = DeclareReportImportFactory.createHandler(typeId);
			if(null!=declareReportImportService){
				checkSkqq = declareReportImportService.checkSksqq(skssqq);
			}else {
				Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(skssqq);
				if (!(skssqq.compareTo(firstDateOfMonth) == 0)) {
					checkSkqq = false;
				}
			}
			if(!checkSkqq){
				throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPluginNew_31", "taxc-bdtaxr", new Object[0]));
			}
			// 企业所得税按月/按季申报期限校验
			if("qysds_hdzs_jb".equals(typeId) || "qysdsjb".endsWith(typeId)) {
				// With the qysds card deadline "aysb", start and end must be in the same month.
				// With "ajsb", the end month minus the start month must equal 2, so January to
				// March passes while November to January gives a negative difference and fails.
				DynamicObject qysdsCard = getTaxCard(orgid, "qysds");
				if(qysdsCard!=null) {
					String deadline = qysdsCard.getString("deadline");
					if("aysb".equals(deadline)) {
						boolean isBetweenMonth = DateUtils.getMonthOfDate(skssqq) == DateUtils.getMonthOfDate(skssqz);
						if(!isBetweenMonth) {
							throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPluginNew_31", "taxc-bdtaxr", new Object[0]));
						}
					} else if("ajsb".equals(deadline)) {
						boolean isBetweenSeasonal =  DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq) == 2;
						if(!isBetweenSeasonal) {
							throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPluginNew_31", "taxc-bdtaxr", new Object[0]));
						}
					}
				}
			}
			// 导入表格类型不同声明属期规则不同
			String[] types = ImportDataConstant.getPeriodTypeMap().get(typeId);
			// Period kinds configured for the type are alternatives, and the period passes if any
			// one of them matches. "year" and "halfyear" need an exact full span. "season" accepts
			// a full season, or an end on the last day of the start's month, so a single month
			// also passes. Any other kind needs the end to be the start's month end.
			if (types != null) {
				boolean validDate = false;
				for (String type : types) {
					switch (type) {
						case "year":
							Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqz);
							Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
							if (firstDateOfYear.compareTo(skssqq) == 0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfYear))) {
								validDate = true;
							}
							break;
						case "halfyear":
							Date firstDateOfHalfYear = DateUtils.getFirstDateOfHalfYear(skssqq);
							Date lastDateOfHalfYear = DateUtils.getLastDateOfHalfYear(skssqq);
							if (firstDateOfHalfYear.compareTo(skssqq) == 0 && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfHalfYear))) {
								validDate = true;
							}
							break;
						case "season":
							Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqq);
							Date lastDateOfSeason = DateUtils.getLastDateOfSeason(skssqq);
							Date lastDateOfMonth1 = DateUtils.getLastDateOfMonth(skssqq);
							if ((DateUtils.format(skssqq).equals(DateUtils.format(firstDateOfSeason)) && DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfSeason)))
									|| DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth1))) {
								validDate = true;
							}
							break;
						default:
							Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
							if (DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) {
								validDate = true;
							}
							break;
					}
				}
				if (!validDate) {
					throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPluginNew_31", "taxc-bdtaxr", new Object[0]));
				}
			} else {
				// Types without configured kinds must end on the last day of the start month,
				// except ccxws, which skips this check.
				Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqq);
				if (!(DateUtils.format(skssqz).equals(DateUtils.format(lastDateOfMonth))) && !"ccxws".equals(typeId)) {
					throw new KDBizException(ResManager.loadKDString("税款所属期填写错误！", "ImportDeclareReportPluginNew_31", "taxc-bdtaxr", new Object[0]));
				}
			}
		}

		DynamicObject template = QueryServiceHelper.queryOne(
				"bdtaxr_template_main", "startdate,enddate,number", new QFilter[]{new QFilter("id", "=", templateId)});
		Date tempStartDate = template.getDate("startdate");
		Date tempEndDate = template.getDate("enddate");

		// 特殊年度模板按编码只校验有效期止
		ArrayList<String> endNumbers = Lists.newArrayList("RT2020","YYS001","CCS001","EPT2018","stamp-tax","tcret2019");
		// Templates with these numbers are checked only against their end date. All others need
		// the period only to overlap the template validity, so a period starting inside a template
		// that ends before the period does still passes.
		if (endNumbers.contains(template.getString("number"))) {
			if (tempEndDate != null && skssqz.compareTo(tempEndDate) > 0) {
				throw new KDBizException(ResManager.loadKDString("导入数据属期不在模板有效期范围内。", "ImportDeclareReportPluginNew_32", "taxc-bdtaxr", new Object[0]));
			}
		} else {
			// 校验属期
			if (tempStartDate.compareTo(skssqz) > 0) {
				throw new KDBizException(ResManager.loadKDString("导入数据属期不在模板有效期范围内。", "ImportDeclareReportPluginNew_32", "taxc-bdtaxr", new Object[0]));
			}
			if (tempEndDate != null && tempEndDate.compareTo(skssqq) < 0) {
				throw new KDBizException(ResManager.loadKDString("导入数据属期不在模板有效期范围内。", "ImportDeclareReportPluginNew_32", "taxc-bdtaxr", new Object[0]));
			}
		}

		// 税款属期不得早于企业登记时间
		if(Objects.nonNull(fregistertime) && fregistertime.after(skssqz)){
			throw new KDBizException(ResManager.loadKDString("导入失败。税款所属期不得早于企业登记时间。",
					"ImportDeclareReportPluginNew_33", "taxc-bdtaxr", new Object[0]));
		}
	}

	private Date formatDateStr(String dateStr) {
		// Blank input fails at once. The strict pattern is chosen by whether the text contains the
		// localised day character, and checkLeapYear validates it. The returned Date then comes
		// from DateUtils' default format, with the Chinese pattern as fallback, and a failure of
		// both gives the format message.
		if (StringUtils.isBlank(dateStr)) {
			throw new KDBizException(ResManager
					.loadKDString("税款所属期填写错误！",
							"ImportDeclareReportPluginNew_31", "taxc-bdtaxr", new Object[0]));
		}
		String format = "yyyy-MM-dd";
		if (dateStr.contains(ResManager.loadKDString("日", "ImportDeclareReportPluginNew_34", "taxc-bdtaxr", new Object[0]))) {
			format = DateUtils.YYYYMMDD_CHINESE;
		}
		checkLeapYear(dateStr, format);

		Date date;
		// 适配数据文件导入属期格式为YYYYMMDD_CHINESE
		try {
			date = DateUtils.stringToDate(dateStr);
		} catch (Exception e) {
			try {
				date = DateUtils.stringToDate(dateStr, DateUtils.YYYYMMDD_CHINESE);
			} catch (Exception e1) {
				throw new KDBizException(ResManager.loadKDString("属期格式不合法！请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd",
						"ImportDeclareReportPluginNew_35", "taxc-bdtaxr", new Object[0]));
			}

		}
		return date;
	}

	/**
	 * 校验日期格式及非闰年的02-29日期
	 * @param dateStr dateStr
	 * @param format format
	 */
	private void checkLeapYear(String dateStr, String format) {
		// LocalDate.parse with the default SMART resolver turns "2023-02-29" into 2023-02-28
		// instead of failing, hence the explicit suffix test. "2023-02-29" is rejected,
		// "2024-02-29" passes, and any text the pattern cannot parse also ends in the format
		// message.
		try {
			DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
			LocalDate localDate = LocalDate.parse(dateStr, dateTimeFormatter);
			if (!localDate.isLeapYear() && (dateStr.endsWith("-02-29")
					|| dateStr.endsWith(ResManager
							.loadKDString("年02月29日",
									"ImportDeclareReportPluginNew_36", "taxc-bdtaxr", new Object[0])))) {
				throw new KDBizException(ResManager.loadKDString("属期格式不合法！请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd",
						"ImportDeclareReportPluginNew_35", "taxc-bdtaxr", new Object[0]));
			}
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("属期格式不合法！请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd",
					"ImportDeclareReportPluginNew_35", "taxc-bdtaxr", new Object[0]));
		}

	}

	/**
	 * 自动刷新基础数据
	 *
	 * @param nsrxxCollection
	 * @param typeEnum
	 */
	private void autoRefreshElement(DynamicObjectCollection nsrxxCollection, TableTypeMapTemplateTypeEnum typeEnum) {
		//data为空直接跳过不进行数据刷新
		if (CollectionUtils.isEmpty(nsrxxCollection)) {
			// Without saved main rows nothing is sent. The message carries the rows, the table
			// type and the entity name taken from the parent view.
			return;
		}
		// 自动刷新弹性域
		String tableType = typeEnum != null ? typeEnum.getTableType() : "2";
		String entityName = OverSeaMQSender.getEntityName(getView().getParentView());
		DeclareMQSender.sendMQ(nsrxxCollection, tableType, DeclareMQType.DECLARE.name(),
				DeclareMQEvent.IMPORT.name(),entityName);
	}


	@Override
	public void remove(UploadEvent evt) {
		String cacheUrls = this.getPageCache().get(FILELIST);
		List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<Map<String, Object>>()
				: (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);

		for (Object url : evt.getUrls()) {
			filelist.removeIf(f -> f.get("uid").equals(((Map) url).get("uid")));
		}

		this.getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
	}

	@Override
	public void upload(UploadEvent evt) {
		// Appends each uploaded file map that has a non-blank url to the cached list and shows the
		// file area; null entries and url-less entries are ignored.
		this.getView().setVisible(Boolean.TRUE, new String[]{"urlsflex"});

		String cacheUrls = this.getPageCache().get(FILELIST);

		List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<Map<String, Object>>()
				: (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
		Object[] urls = evt.getUrls();
		logger.info("获得上传文件urls：{}",Arrays.toString(urls));
		for (int i = 0; i < urls.length; i++) {
			if(urls[i] != null){
				String urlStr = (String) ((Map) urls[i]).get("url");
				if(StringUtils.isNotBlank(urlStr)){
					filelist.add((Map) urls[i]);
				}
			}
		}
		this.getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));

	}

	@Override
	public void afterUpload(UploadEvent evt) {

	}

	/**
	 * Reads a custom show parameter, cast to String, so a non-string value would fail the cast.
	 */
	private String getParam(String param) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		return (String) customParams.get(param);
	}


	/***
	 * 弹窗提示处理
	 *
	 * @param itemKey
	 *            回调ID
	 * @param msg
	 *            提示语
	 * @param customValue
	 *            自定义参数
	 * @param getView
	 *            view视图
	 * @param plugin
	 *            插件类
	 */

	private static void confirmTips(String itemKey, String msg, String customValue, IFormView getView,
									IFormPlugin plugin) {
		// Only the Yes button is relabelled to continue. The custom value, here the file url,
		// comes back through getCustomVaule in confirmCallBack under the given callback id.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(itemKey, plugin);
		Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String ikonw = ResManager.loadKDString("继续导入", "ImportDeclareReportPluginNew_37", "taxc-bdtaxr", new Object[0]);
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ikonw);
		getView.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, customValue);
	}

	/**
	 * 是否是身份证
	 * @param input
	 * @return
	 */
	public static boolean isIDCard18(CharSequence input) {
		// Compiles the pattern on every call and requires the whole input to match: 18 characters
		// ending in a digit or X/x, with a year, a month from 01 to 12 and a day in between.
		Pattern pattern = Pattern.compile(REGEX_ID_CARD18);
		Matcher matcher = pattern.matcher(input);
		return matcher.matches();
	}

	private static String getBillNo(ImportExcelHandler handler, String type, String orgid, String reportId 
			, String skssqz) {
		// Chooses the bill number source per type. Several VAT variants take the tcvat list number
		// and replace every "VAT" in it with their own marker, for example "VATSS" for zzsxgmnsr.
		// zdsybs and qhjtydbs build a number from an object carrying the parsed skssqz, and every
		// other type delegates to the handler.
		switch (type) {
			case "qysdsjb":
				return generateDraftNo("tccit_query_report", orgid);
			case "qysds_hdzs_jb":
				return generateDraftNo("tccit_query_report", orgid);
			case "qysdsnb":
				return generateDraftNo("tccit_quarterly_report", orgid);
			case "qysdsnb_fzjg":
				return generateDraftNo("tccit_quarterly_report", orgid);
			case "qysds_hdzs_nb":
				return generateDraftNo("tccit_quarterly_report", orgid);
			case "zzsybnsr":
				return generateDraftNo("tcvat_zzs_declare_list", orgid);
			case "zzsxgmnsr":
				String billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
				return billno.replace("VAT", "VATSS");
			case "zzsybnsr_ybhz":
				String hzBillno = generateDraftNo("tcvat_zzs_declare_list", orgid);
				return hzBillno.replace("VAT", "VATSUM");
			case "zzsybnsr_hz_zjg":
				String hzZjgBillno = generateDraftNo("tcvat_zzs_declare_list", orgid);
				return hzZjgBillno.replace("VAT", "VAT-HZ");
			case "zzsybnsr_yz_zjg":
				String yzzjgBillno = generateDraftNo("tcvat_zzs_declare_list", orgid);
				return yzzjgBillno.replace("VAT", "VAYSUM-HOYZ");
			case "zzsybnsr_yz_fzjg":
				String yzfzjgBillno = generateDraftNo("tcvat_zzs_declare_list", orgid);
				return yzfzjgBillno.replace("VAT", "VAYSUM-BOYZ");
			case "FR0001":
				return generateDraftNo("tcvvt_main_declare_list", orgid);
			case "FR0002":
				return generateDraftNo("tcvvt_main_declare_list", orgid);
			case "FR0003":
				return generateDraftNo("tcvvt_main_declare_list", orgid);
			case "FR0004":
				return generateDraftNo("tcvvt_main_declare_list", orgid);
			case "FR0011":
				return generateDraftNo("tcvvt_main_declare_list", orgid);
			case "zdsybs_yd":
			case "zdsybs_jd":
				String zdsyentity = "tcvvt_tras_declare_list";
				DynamicObject zdsydyo = BusinessDataServiceHelper.newDynamicObject(zdsyentity);
				zdsydyo.set("skssqz", DateUtils.stringToDate2(skssqz));
				return DeclareServiceHelper.generateSBBNo(zdsyentity,zdsydyo,orgid);
			case "qhjtydbs":
				String qhjtentity = "tcvvt_month_declare_list";
				DynamicObject qhjtdyo = BusinessDataServiceHelper.newDynamicObject(qhjtentity);
				qhjtdyo.set("skssqz", DateUtils.stringToDate2(skssqz));
				return DeclareServiceHelper.generateSBBNo(qhjtentity,qhjtdyo,orgid);
			default:
				return handler.getBillNo(reportId, skssqz);
						
		}
	}

	/**
	 * Generates the number for the entity and org without a sample object, unlike the zdsybs and
	 * qhjtydbs cases.
	 */
	protected static String generateDraftNo(String entityName, String orgid) {
		return DeclareServiceHelper.generateSBBNo(entityName, null,orgid);
	}

	protected static String getOldBillno(String reportId, String mainTable) {
		// Returns null when no row with this id exists in the main table; handleInputStream then
		// generates a new bill number.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(mainTable,  "billno",
				new QFilter[] { new QFilter("id", "=",  Long.valueOf(reportId)) });
		return null ==dynamicObject?null:dynamicObject.getString("billno");
	}
	/**
	 * 获取征管信息
	 * @param orgId
	 * @param taxtype
	 * @return
	 */
	public static DynamicObject getTaxCard(String orgId,String taxtype) {
		// Takes the first record returned for the org and returns its first category row whose
		// taxtype equals the argument. It returns null when the query fails, returns nothing, or
		// has no matching row.
		TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper
				.queryTaxcMainQysdsByOrgIds(Collections.singletonList(Long.parseLong(orgId)));
		if (listTaxResult.isSuccess() && !CollectionUtils.isEmpty(listTaxResult.getData())) {
			DynamicObject cardObject = listTaxResult.getData().get(0);
			return cardObject.getDynamicObjectCollection("categoryentryentity").stream()
					.filter(e -> taxtype.equals(e.getString("taxtype")))
					.findFirst().orElseGet(()->null);
		}
		return null;
	}
}
