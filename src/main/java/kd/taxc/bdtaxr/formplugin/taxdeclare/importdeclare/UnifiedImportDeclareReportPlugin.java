/*
 * Drives a two-step import dialog for declaration reports. In step one the user picks a template
 * type, and the entry grid is filled with that type's templates. In step two the user uploads
 * .xlsx files, and the import is handed to a helper chosen by the type's model version. The
 * uploaded file maps are kept in the page cache as a Base64-serialised list. The upload, remove,
 * delete and template-switch paths each read that list, change it and store it back, while the
 * "upload_urls" entry shows the same files to the user. Message box confirmations for override and
 * continue are routed to the same helper, picked from the selected row's typeid.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.upload.UploadOption;
import kd.taxc.bdtaxr.business.domain.MultiEntityField;
import kd.taxc.bdtaxr.business.multidideclare.ExportService;
import kd.taxc.bdtaxr.business.multidideclare.UnifiedDeclareBizBusiness;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.DeclareReportImportFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TemplateTypeMappingEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.DeclareReportImportHelper;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.impl.MultiDeclareReportImportHelper;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.impl.SingleDeclareReportImportHelper;

public class UnifiedImportDeclareReportPlugin extends AbstractFormPlugin implements UploadListener,
    HyperLinkClickListener, AttachmentMarkListener {

  private static Log logger = LogFactory.getLog(UnifiedImportDeclareReportPlugin.class);

  private static final String BTN_OK = "btnok";

  /**
   * Entry grid of templates for the chosen type; each row holds id, typeid, name, start and end
   * dates, filter condition and the download link text.
   */
  private static final String ENTRYENT_FINANCIAL_STATEMENTS = "entryent";

  private static final String COL_FINANCIAL_STATEMENTS = "textfield";

  private static final String COL_FINANCIAL_SRARTDATE_STATEMENTS = "startdate";

  private static final String COL_FINANCIAL_ENDDATE_STATEMENTS = "enddate";

  private static final String COL_FINANCIAL_ENDDATE_FILTERCONDITION = "filtercondition";

  /**
   * Combo field holding the template type; changing it reloads the grid through propertyChanged.
   */
  private static final String FINANCIAL_TYPE_STATEMENTS = "selecttype";

  private static final String COL_DOWNLOAD = "download";
  /**
   * Page cache key for the id of the template that was selected when the user last moved to step
   * two; isClearTemplate compares against it.
   */
  private String TEMPLATEID = "templateid";
  /**
   * Page cache key for the Base64-serialised list of uploaded file maps, which are matched here by
   * their "url" and "uid" keys.
   */
  private String FILELIST = "_file_list_";
  /**
   * Custom show parameter; the combo is filled only when its trimmed value is "declare".
   */
  private static final String PARAM_TYPE = "source";
  /**
   * Resolved in queryEntityData for the current template type; here only its refresh support is
   * consulted, to show or hide "isrefresh".
   */
  private DeclareReportImportService declareReportImportService;

  /**
   * Filled from the declare report service on MODEL3 hyperlink clicks; if that service is null the
   * previous value is kept.
   */
  private long moduleId;

  /**
   * Holds the most recently built import helper, which getDeclareReportImportHelper reuses or
   * replaces.
   */
  private DeclareReportImportHelper declareReportImportHelper = null;

  /**
   * Picks the helper by the model version of the given type. The held helper is reused only when
   * it already passes the class check for that version; otherwise a new one is built, bound to
   * this view and plugin.
   */
  public DeclareReportImportHelper getDeclareReportImportHelper(String type) {

    ModelVersionEnum version = UnifiedDeclareBizBusiness.getModelVersionByType(type);

    if (version != null) {

      if (ModelVersionEnum.MODEL3.getVersion().equals(version.getVersion())
          && declareReportImportHelper instanceof MultiDeclareDataServiceHelper) {

        return declareReportImportHelper;

      } else if (ModelVersionEnum.MODEL2.getVersion().equals(version.getVersion())
          && declareReportImportHelper instanceof SingleDeclareReportImportHelper) {

        return declareReportImportHelper;

      } else {

        if (ModelVersionEnum.MODEL3.getVersion().equals(version.getVersion())) {

          declareReportImportHelper = new MultiDeclareReportImportHelper(this.getView(), this);

        } else if (ModelVersionEnum.MODEL2.getVersion().equals(version.getVersion())) {

          declareReportImportHelper = new SingleDeclareReportImportHelper(this.getView(), this);

        }

      }

    } else {

      // When no version is known for the type, a multi-declare helper is always built.
      declareReportImportHelper = new MultiDeclareReportImportHelper(this.getView(), this);

    }

    // If the version is neither MODEL2 nor MODEL3, the held helper is returned unchanged, which
    // may still be null.
    return declareReportImportHelper;
  }


  @Override
  public void registerListener(EventObject e) {
    addClickListeners(new String[] {BTN_OK, "btnupload", "btndownload", "btndel", "buttondownload",
        FINANCIAL_TYPE_STATEMENTS,
        "next", "back", "step1", "step2"});

    Image label = this.getControl("btnupload");
    label.addUploadListener(this);
    EntryGrid tempGrid = this.getView().getControl(ENTRYENT_FINANCIAL_STATEMENTS);
    tempGrid.addHyperClickListener(this);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String name = e.getProperty().getName();

    // Clears the grid before refilling it, because queryEntityData only appends rows; without
    // this, templates of the old type would stay listed.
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
    this.getView().setVisible(Boolean.FALSE, new String[] {"urlsflex"});
    ComboEdit comboEdit = (ComboEdit) this.getView().getControl(FINANCIAL_TYPE_STATEMENTS);
    initPage();
    if (paramtype != null && "declare".equals(paramtype.trim())) {
      List<String> templatetypelist = (List<String>) this.getView().getFormShowParameter()
          .getCustomParam("templatetypelist");
      // An empty or missing "templatetypelist" parameter falls back to every report template type.
      if (EmptyCheckUtils.isEmpty(templatetypelist)) {
        templatetypelist = UnifiedDeclareBizBusiness.getAllReportTemplateTypeList();
      }

      if (EmptyCheckUtils.isNotEmpty(templatetypelist)) {
        List<ComboItem> data = new ArrayList<>();
        // Types without a description are dropped. For example, for [A, B] where only A has a
        // description, the combo gets just A.
        templatetypelist.forEach(type -> {
          if (StringUtils.isNotEmpty(TemplateTypeMappingEnum.getDescByCode(type))) {
            data.add(
                new ComboItem(new LocaleString(TemplateTypeMappingEnum.getDescByCode(type)), type));
          }
        });

        comboEdit.setComboItems(data);
        // The first combo item becomes the initial selection, and its templates are loaded
        // straight away.
        String templateType = data.get(0).getValue();
        this.getModel().setValue(FINANCIAL_TYPE_STATEMENTS, templateType);
        queryEntityData(templateType);
      }

    }
  }

  private String getParam(String param) {
    // Reads a custom show parameter as a String; returns null when it is absent.
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    String paramtype = (String) customParams.get(param);
    return paramtype;
  }

  private void queryEntityData(String templateType) {

    DynamicObjectCollection dcs = UnifiedDeclareBizBusiness.queryTemplateListByType(templateType);
    if (dcs == null || dcs.isEmpty()) {
      return;
    }

    logger.info(dcs.toString());

    // beginInit and endInit wrap the bulk fill so that each setValue does not raise change events;
    // updateView then pushes the rows to the client.
    this.getModel().beginInit();
    // Keeps rows whose conditionjson is null or does not contain "zerodeclare", so zero-declare
    // templates are never offered for import.
    List<DynamicObject> collect = dcs.stream()
        .filter(e -> e.getString("conditionjson") == null || !(e.getString("conditionjson").contains("zerodeclare"))).collect(Collectors.toList());
    for (DynamicObject d : collect) {
      int index = this.getModel().createNewEntryRow(ENTRYENT_FINANCIAL_STATEMENTS);
      this.getModel().setValue("id", d.getLong("id"), index);
      this.getModel().setValue("typeid", d.getString("typeid"), index);
      String name = d.getString(COL_FINANCIAL_STATEMENTS);
      this.getModel().setValue(COL_FINANCIAL_STATEMENTS, name, index);
      Date startDate =
          d.getDate(COL_FINANCIAL_SRARTDATE_STATEMENTS) != null ? d.getDate(COL_FINANCIAL_SRARTDATE_STATEMENTS) : null;
      Date endDate =
          d.getDate(COL_FINANCIAL_ENDDATE_STATEMENTS) != null ? d.getDate(COL_FINANCIAL_ENDDATE_STATEMENTS) : null;
      this.getModel().setValue(COL_FINANCIAL_SRARTDATE_STATEMENTS, startDate, index);
      this.getModel().setValue(COL_FINANCIAL_ENDDATE_STATEMENTS, endDate, index);
      this.getModel().setValue(COL_FINANCIAL_ENDDATE_FILTERCONDITION, d.getString(COL_FINANCIAL_ENDDATE_FILTERCONDITION), index);
      // Every row's download column shows the same localized link text, which hyperLinkClick
      // reacts to.
      this.getModel().setValue(COL_DOWNLOAD, ResManager.loadKDString("下载", "UnifiedImportDeclareReportPlugin_0", "taxc-bdtaxr", new Object[] {index}));

    }
    this.getModel().endInit();
    getView().updateView(ENTRYENT_FINANCIAL_STATEMENTS);

    // The import service is resolved from the type after the rows are written; "isrefresh" is
    // shown only when a service exists and supports refresh.
    declareReportImportService = DeclareReportImportFactory.createHandler(templateType);
    if (declareReportImportService != null && declareReportImportService.isSupportRefreshData()) {
      getView().setVisible(true, new String[] {"isrefresh"});
    } else {
      getView().setVisible(false, new String[] {"isrefresh"});
    }
  }

  private void initPage() {
    // Step-one layout: shows the template list with Cancel and Next; setStyle greys out step2 and
    // label2 and highlights step1 and label1.
    getView().setVisible(false, "twostepflex", "back", BTN_OK);
    getView().setVisible(true, "onestepflex", "btncancel", "next");
    setStyle("step2", "step1", "label2", "label1");

  }

  @Override
  public void afterBindData(EventObject e) {
    // When the grid holds exactly one template it is selected automatically, so the single-row
    // checks in click pass without a manual pick.
    super.afterBindData(e);
    DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENT_FINANCIAL_STATEMENTS);
    if (entity.size() == 1) {
      EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
      entryGrid.selectRows(new int[] {0}, 0);
    }
  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    Map<String, String> businessMap = (Map<String, String>) this.getView().getFormShowParameter()
        .getCustomParam("businessMap");

    int index = hyperLinkClickEvent.getRowIndex();
    // The template id comes from the clicked row, while typeid is read without a row index, so it
    // comes from the model's current row.
    long id = (Long) this.getModel().getValue("id", index);
    String templateType = (String) this.getModel().getValue("typeid");
    ModelVersionEnum version = UnifiedDeclareBizBusiness.getModelVersionByType(templateType);

    // For MODEL3, the cell-type formulas are looked up by template id and the field types by
    // module id, and both feed the export path builder.
    if (version != null && ModelVersionEnum.MODEL3.getVersion().equals(version.getVersion())) {

      DeclareReportService declareReportService = DeclareReportFactory.createHandler(templateType);

      if (declareReportService != null) {
        moduleId = declareReportService.getModleId();
      }

      Map<String, FormulaVo> cellTypeFormulas =
          (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, id, null);

      Map<String, MultiEntityField> fieldMap = (Map<String, MultiEntityField>) DeclareServiceEnum
          .getMethod(DeclareServiceEnum.GET_ALL_FIELDS_TYPE_SHOW, moduleId);

      try {
        String name = (String) this.getModel().getValue(COL_FINANCIAL_STATEMENTS, index);

        String urls =
            ExportService.getbuildExcelPath("IMPORT", id, fieldMap, cellTypeFormulas, name, businessMap);
        this.getView().openUrl(urls);
      } catch (Exception e) {
        // Any export failure is rethrown as a KDBizException whose message is the exception's
        // text.
        throw new KDBizException(e, new ErrorCode("", e.toString()));
      }

    } else {

      // For other versions, the template stream is saved to the temp file cache as "<row
      // name>.xlsx" with the value 5000 passed to saveAsUrl. The try-with-resources closes the
      // stream after the URL is produced.
      try (InputStream in = TemplateShowUtils.getbuildExcel("IMPORT", id);) {
        // 获取模板
        String name = (String) this.getModel().getValue(COL_FINANCIAL_STATEMENTS, index);
        String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".xlsx", in, 5000);
        this.getView().openUrl(urls);
      } catch (IOException e) {
        throw new KDBizException(e, new ErrorCode("", e.toString()));
      }
    }

  }

  @Override
  public void click(EventObject evt) {
    Control control = (Control) evt.getSource();
    if ("btnupload".equals(control.getKey())) {

      EntryGrid entry = (EntryGrid) this.getControl(ENTRYENT_FINANCIAL_STATEMENTS);
      int[] rows = entry.getSelectRows();
      if (rows.length != 1) {
        this.getView().showErrorNotification(
            ResManager.loadKDString("请选择需要导入的模板类型。", "UnifiedImportDeclareReportPlugin_1", "taxc-bdtaxr", new Object[0]));
        return;
      }

      // Allows several files per dialog, limited to .xlsx and 20 * 1024 * 1024 = 20,971,520 bytes
      // each.
      UploadOption opt = new UploadOption();
      opt.setMultiple(true);

      opt.setTitle(ResManager.loadKDString("上传数据文件", "UnifiedImportDeclareReportPlugin_2", "taxc-bdtaxr", new Object[0]));
      opt.setSuffix(".xlsx");
      opt.setLimitSize(20 * 1024 * 1024);

      this.getView().showUpload(opt, "btnupload");
    } else if ("buttondownload".equals(control.getKey())) {

      // This path only shows an error when "templatetype" is empty; it does nothing else.
      Object field = this.getModel().getValue("templatetype");
      if (field == null) {
        this.getView().showErrorNotification(ResManager.loadKDString("请输先选择需要下载的模板类型",
            "UnifiedImportDeclareReportPlugin_3", "taxc-bdtaxr", new Object[0]));
      }

    } else if ("btndel".equals(control.getKey())) {
      IDataModel model = this.getModel();
      // Removes the current upload row, together with every cached file map whose url matches it,
      // so the cache and the entry stay in step.
      int i = model.getEntryCurrentRowIndex("upload_urls");

      String cacheUrls = getPageCache().get(FILELIST);
      List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>()
          : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);

      String url = (String) model.getValue("url", i);
      filelist.removeIf(f -> f.get("url").equals(url));
      getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
      model.deleteEntryRow("upload_urls", i);
      // Hides the file panel once the cached list becomes empty.
      if (filelist.isEmpty()) {
        this.getView().setVisible(Boolean.FALSE, new String[] {"urlsflex"});
      }

    } else if (BTN_OK.equals(control.getKey())) {
      EntryGrid entry = (EntryGrid) this.getView().getControl(ENTRYENT_FINANCIAL_STATEMENTS);
      int[] rows = entry.getSelectRows();
      if (rows.length != 1) {

        this.getView().showErrorNotification(
            ResManager.loadKDString("请选择需要导入的模板类型。", "UnifiedImportDeclareReportPlugin_1", "taxc-bdtaxr", new Object[0]));
        return;
      }

      // An empty cache entry means nothing has been uploaded since the last reset.
      String file_list = this.getView().getPageCache().get(FILELIST);
      if (StringUtils.isEmpty(file_list)) {
        this.getView().showErrorNotification(
            ResManager.loadKDString("请选择上传文件", "UnifiedImportDeclareReportPlugin_4", "taxc-bdtaxr", new Object[0]));
        return;
      }

      List<Map<String, Object>> filelist =
          (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(file_list);

      // Accepts 1 to 3 files; for example, four uploads cause an error and no import.
      if (filelist.size() > 3 || filelist.size() == 0) {
        this.getView().showErrorNotification(
            ResManager.loadKDString("请选择不多于3个文件上传", "UnifiedImportDeclareReportPlugin_5", "taxc-bdtaxr", new Object[0]));
        return;
      }

      String typeId = (String) this.getView().getModel().getValue("typeid", rows[0]);
      // The helper for the selected row's typeid performs the import, reading the uploaded files
      // itself.
      getDeclareReportImportHelper(typeId).doImport();

    } else if ("next".equals(control.getKey()) || "step2".equals(control.getKey())) {
      EntryGrid entry = (EntryGrid) getControl(ENTRYENT_FINANCIAL_STATEMENTS);
      int[] rows = entry.getSelectRows();
      if (rows.length != 1) {
        this.getView().showErrorNotification(
            ResManager.loadKDString("请选择需要导入的模板类型。", "UnifiedImportDeclareReportPlugin_1", "taxc-bdtaxr", new Object[0]));
        return;
      }
      // Clears earlier uploads if the template changed, before the step-two caption is set to the
      // selected template's name.
      isClearTemplate(rows);
      Label templatename = (Label) getControl("templatename");
      templatename.setText(String.format(
          ResManager.loadKDString("已选模板：%s", "UnifiedImportDeclareReportPlugin_6", "taxc-bdtaxr", new Object[0]),
          this.getModel().getValue("textfield", rows[0])));
      getView().setVisible(true, "twostepflex", "back", BTN_OK);
      getView().setVisible(false, "onestepflex", "btncancel", "next");
      // Swapped arguments highlight step2 and label2 and grey out step1.
      setStyle("step1", "step2", "label1", "label2");
    } else if ("back".equals(control.getKey()) || "step1".equals(control.getKey())) {
      getView().setVisible(false, "twostepflex", "back", BTN_OK);
      getView().setVisible(true, "onestepflex", "btncancel", "next");
      setStyle("step2", "step1", "label2", "label1");
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent e) {
    String callBackId = e.getCallBackId();
    if ("sbboverridereport".equals(callBackId) || "draftoverride".equals(callBackId)) {
      if (MessageBoxResult.Yes == e.getResult()) {
        EntryGrid entry = (EntryGrid) this.getView().getControl(ENTRYENT_FINANCIAL_STATEMENTS);
        int[] rows = entry.getSelectRows();

        String typeId = (String) this.getView().getModel().getValue("typeid", rows[0]);
        getDeclareReportImportHelper(typeId).doOverride(callBackId);
      }
    } else if ("justContinue".equals(callBackId)) {
      StringBuilder changed = new StringBuilder();
      if (MessageBoxResult.Yes == e.getResult()) {
        String file_url = e.getCustomVaule();
        if (StringUtils.isBlank(file_url)) {
          throw new KDBizException(
              ResManager.loadKDString("请先上传导入数据", "UnifiedImportDeclareReportPlugin_7", "taxc-bdtaxr", new Object[0]));
        }
        EntryGrid entry = (EntryGrid) this.getView().getControl(ENTRYENT_FINANCIAL_STATEMENTS);
        int[] rows = entry.getSelectRows();

        String typeId = (String) this.getView().getModel().getValue("typeid", rows[0]);
        getDeclareReportImportHelper(typeId).doContinue(file_url);
      }
    }
  }

  /**
   * Records the selected template id first, then clears the uploads only when a different template
   * was recorded before. For example, "100" followed by 200 clears the files, while a first visit
   * (no id) or the same id keeps them.
   */
  private void isClearTemplate(int[] rows) {
    Long id = (Long) this.getModel().getValue("id", rows[0]);
    String oldId = this.getPageCache().get(TEMPLATEID);
    this.getPageCache().put(TEMPLATEID, String.valueOf(id));
    if (oldId == null || Long.parseLong(oldId) == id) {
      return;
    }
    String cacheUrls = getPageCache().get(FILELIST);
    List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>()
        : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
    AttachmentPanel attachmentpanelap = (AttachmentPanel) this.getControl("attachmentpanelap");
    // Each cached file map is removed from the attachment panel before the cache key and the
    // "upload_urls" rows are dropped.
    for (Map<String, Object> data : filelist) {
      attachmentpanelap.remove(data);
    }
    getPageCache().remove(FILELIST);
    this.getModel().deleteEntryData("upload_urls");
  }

  /**
   * Styles one pair as inactive and the other as active. step1 and lable1 get the grey #CCCCCC
   * font and border with followTheme false; step2 and lable2 get the theme colour with followTheme
   * true. Callers swap the arguments to mark the current step.
   */
  private void setStyle(String step1, String step2, String lable1, String lable2) {
    Map<String, Object> colorMap1 = new HashMap<>();
    Map<String, Object> colorMap2 = new HashMap<>();
    String stepColor1 = "#CCCCCC";
    String linestyle1 = "1px_solid_#CCCCCC";
    colorMap1.put("followTheme", false);
    colorMap1.put("fc", stepColor1);
    Map<String, Object> style1 = new HashMap<>();
    Map<String, Object> border1 = new HashMap<>();
    border1.put("t", linestyle1);
    border1.put("l", linestyle1);
    border1.put("r", linestyle1);
    border1.put("b", linestyle1);
    style1.put("b", border1);
    colorMap1.put("s", style1);
    String stepColor2 = "themeColor";
    String linestyle2 = "1px_solid_themeColor";
    colorMap2.put("followTheme", true);
    colorMap2.put("fc", stepColor2);
    Map<String, Object> style2 = new HashMap<>();
    Map<String, Object> border2 = new HashMap<>();
    border2.put("t", linestyle2);
    border2.put("l", linestyle2);
    border2.put("r", linestyle2);
    border2.put("b", linestyle2);
    style2.put("b", border2);
    colorMap2.put("s", style2);
    this.getView().updateControlMetadata(step1, colorMap1);
    this.getView().updateControlMetadata(step2, colorMap2);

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
   * Left empty; uploaded files are recorded in upload instead.
   */
  public void afterUpload(UploadEvent evt) {}


  /**
   * Drops each cached file whose "uid" matches a removed one; the "upload_urls" rows are left as
   * they are.
   */
  public void remove(UploadEvent evt) {
    String cacheUrls = getPageCache().get(FILELIST);
    List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>()
        : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
    for (Object url : evt.getUrls()) {
      filelist.removeIf(f -> f.get("uid").equals(((Map<String, Object>) url).get("uid")));
    }
    getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
  }


  /**
   * Appends each non-null uploaded map with a non-blank "url" to both the cached list and the
   * "upload_urls" entry, then shows OK. For example, for two maps where one has a blank url, only
   * one row and one cache entry are added.
   */
  public void upload(UploadEvent evt) {
    IDataModel model = this.getModel();
    getView().setVisible(Boolean.TRUE, new String[] {"urlsflex"});

    String cacheUrls = getPageCache().get(FILELIST);
    List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>()
        : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);

    Object[] urls = evt.getUrls();
    logger.info("获得上传文件urls：{}", Arrays.toString(urls));
    model.beginInit();
    for (int i = 0; i < urls.length; i++) {
      if (urls[i] != null) {
        String urlStr = ((String) ((Map<String, Object>) urls[i]).get("url"));
        String name = (String) ((Map<String, Object>) urls[i]).get("name");
        if (StringUtils.isNotBlank(urlStr)) {
          filelist.add((Map<String, Object>) urls[i]);
          int index = model.createNewEntryRow("upload_urls");
          model.setValue("name", name, index);
          model.setValue("url", urlStr, index);
        }
      }
    }
    model.endInit();
    this.getView().updateView("upload_urls");
    getView().setVisible(Boolean.TRUE, new String[] {BTN_OK});

    // The list is written back only after the loop, so all files from one event are stored
    // together.
    getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
  }

}
