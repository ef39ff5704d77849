/*
 * Renders a filed tax declaration into a locked, print-ready spreadsheet. initialize registers a
 * SpreadDataModel as the view's ISpreadAction service, bound to a template entity chosen by the
 * templateType parameter. afterBindData loads the template JSON and the declaration data, then
 * calls replaceKeyToValue, which resolves combo-box and F7 cell formulas and has replaceSheet
 * rewrite every sheet. replaceSheet expands dynamic rows, shifts rows and spans below each
 * expansion, and swaps cell keys for display values. afterBindData must store the page-cache entry
 * "templateid" before replaceKeyToValue runs, because the formula lookups read it; dynamic-row
 * settings and preview data come from the parent view's page cache.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.DeclareReportHideFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.business.template.DynamicRowMSService;
import kd.taxc.bdtaxr.business.template.impl.DynamicRowMSServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.formula.db.formula.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.SpreadDataModel;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.BeanMapUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.ComboBoxFormulaName;

/**
 * 申报打印
 */
public class DeclarePrintPlugin extends AbstractFormPlugin {
    /**
     * Used to log the exception when value replacement or dynamic-row conversion fails, so the
     * page still renders.
     */
    private static Log LOGGER = LogFactory.getLog(DeclarePrintPlugin.class);

    /**
     * Reassigned on every getHideSheets call to the handler the factory returns for the current
     * templateType; it may be null.
     */
    private DeclareReportHideService declareReportHideService;
    /**
     * Key of the spread control that initialize binds the SpreadDataModel to.
     */
    private static final String SPREAD_NAME = "spreadap";
    private static final String TEMPLATE_ENTITY_NAME = "bdtaxr_template_main";
    /**
     * Template entity for templateType "zzsyjskb"; getTemplate loads from it and initialize binds
     * the spread to it.
     */
    private static final String OLD_TEMPLATE_ENTITY_NAME = "tctb_template";
    /**
     * Template entity for the types in NEW_VERSION_TEMPLATE_LIST.
     */
    private static final String MULTI_TEMPLATE_ENTITY_NAME = "tpo_template";


    /**
     * Types that take the newer path: templates come from tpo_template, formulas come from
     * getFormula, and a dynamic row expands once it has any data. replaceKeyToValue checks this
     * list against the type object's number, while the other methods check it against the
     * templateType parameter.
     */
    private static List<String> NEW_VERSION_TEMPLATE_LIST = Arrays.asList("totf_cjrjybzj", "xfsjfj");

    /**
     * A missing templateType fails both checks and falls to the default entity. Registering the
     * model under ISpreadAction lets getSpreadDataModel fetch it later, so afterCreateNewData and
     * afterBindData depend on this running first.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 初始化表格控件
        SpreadDataModel spreadDataModel;
        final Object templateType = this.getView().getFormShowParameter().getCustomParam("templateType");
        if ("zzsyjskb".equals(templateType)) {
            spreadDataModel = new SpreadDataModel(this, SPREAD_NAME, OLD_TEMPLATE_ENTITY_NAME);
        }else if(NEW_VERSION_TEMPLATE_LIST.contains(templateType)){
            spreadDataModel = new SpreadDataModel(this, SPREAD_NAME, MULTI_TEMPLATE_ENTITY_NAME);
        } else {
            spreadDataModel = new SpreadDataModel(this, SPREAD_NAME, TEMPLATE_ENTITY_NAME);
        }
        spreadDataModel.setPageCache(this.getPageCache());
        this.getView().addService(ISpreadAction.class, spreadDataModel);
    }

    /**
     * Returns the model initialize registered, cast back to SpreadDataModel.
     */
    private SpreadDataModel getSpreadDataModel() {
        return (SpreadDataModel) this.getView().getService(ISpreadAction.class);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // spreadap初始化
        getSpreadDataModel().init();
    }

    /**
     * Ends without filling the spread when sbbid is blank or no template resolves. The templateId
     * parameter may be null, in which case getTemplate looks it up through sbbid.
     */
    @Override
    public void afterBindData(EventObject e) {
        Object templateId = this.getView().getFormShowParameter().getCustomParam("templateId");
        String templateType = (String)this.getView().getFormShowParameter().getCustomParam("templateType");
        String sbbid = (String)this.getView().getFormShowParameter().getCustomParam("sbbid");
        if (StringUtil.isBlank(sbbid)){
            return;
        }
        DynamicObject template = getTemplate(templateId, templateType, sbbid);
        if (template == null){
            return;
        }
        // getFormula, getComboCells, getF7Cells and getHideSheets read this value, so it has to be
        // cached before replaceKeyToValue is called.
        this.getPageCache().put("templateid", String.valueOf(template.get("id")));
        String json = template.getString("content_tag");

        // 加载申报数据
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(template.getDynamicObject("type").get("id"), "tpo_template_type");
        // Data already present in the parent page's cache is used as is, which lets unsaved values
        // be printed. Without it, the saved data is queried by sbbid.
        String showData = this.getView().getParentView().getPageCache().get("showData");
        Map<String, String> showDataMap;
        if (StringUtils.isNotBlank(showData)){
            showDataMap = JsonUtil.fromJson(showData, Map.class);
        }else {
            showDataMap = queryDeclareData(sbbid, typeObject);
        }

        // If replacement throws, json keeps the raw template content, so the template is shown
        // with its keys instead of values.
        try {
            json = replaceKeyToValue(json, typeObject, showDataMap);
        } catch (Exception e1) {
            LOGGER.error(e1);
        }
        getSpreadDataModel().setSpreadJson(json);
    }

    /**
     * Each branch picks a template entity by templateType. When no templateId was passed, the id
     * is read from the declaration row whose id equals sbbid, taken from tcvat_nsrxx or
     * tpo_declare_main_tsc. That requires sbbid to parse as a long and the row to exist, because
     * the result is dereferenced directly.
     */
    private DynamicObject getTemplate(Object templateId, String templateType, String sbbid) {
        DynamicObject template;
        if ("zzsyjskb".equals(templateType)) {
            if (templateId == null){
                DynamicObject nxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "templateid", new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(sbbid))});
                templateId = nxx.get("templateid");
            }
            template = BusinessDataServiceHelper.loadSingle(templateId, OLD_TEMPLATE_ENTITY_NAME);
        }else if(NEW_VERSION_TEMPLATE_LIST.contains(templateType)){
            if (templateId == null){
                DynamicObject nxx = QueryServiceHelper.queryOne("tpo_declare_main_tsc", "templateid", new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(sbbid))});
                templateId = nxx.get("templateid");
            }
            template = BusinessDataServiceHelper.loadSingle(templateId, MULTI_TEMPLATE_ENTITY_NAME);
        } else {
            if (templateId == null){
                DynamicObject nxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "templateid", new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(sbbid))});
                templateId = nxx.get("templateid");
            }
            template = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE_ENTITY_NAME);
        }
        return template;
    }


    /**
     * Keys have the form entity#field. If the main-table query throws, the empty map is returned
     * and no entry tables are read. Entry tables are filtered by sbbid, and tcvat_nsrxx is skipped
     * among them. A failing entry table is silently left out. Because putAll runs in entry order,
     * a later table overwrites keys an earlier one already set.
     */
    private Map<String, String> queryDeclareData(String sbbid, DynamicObject typeObject) {
        String mainTable = typeObject.getString("maintable");
        // dataMap key = 实体#字段 value = 值
        Map<String, String> dataMap = new HashMap<>();
        try {
            dataMap = TemplateUtils.dataToMap(mainTable, "#", new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(sbbid))});
        } catch (Exception e) {
            return dataMap;
        }
        //子表
        DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
        QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, sbbid);
        if (entityList != null && !entityList.isEmpty()){
            for (DynamicObject dobj : entityList) {
                try {
                    String entityId = dobj.getString("entityid");
                    if (entityId.equals("tcvat_nsrxx")) continue;
                    Map<String, String> dMap = TemplateUtils.dataToMap(entityId, "#", new QFilter[]{sbbIdFilter});
                    dataMap.putAll(dMap);
                }catch (Exception ignore){
                }
            }
        }
        return dataMap;
    }

    /**
     * On the newer path getFormula fills both empty maps in place. Otherwise the two maps come
     * from the formula tables. The rewritten template object is serialized back to a JSON string
     * for the spread.
     */
    private String replaceKeyToValue(String templateJson, DynamicObject typeObject, Map<String, String> dataMap) {
        Map<String, FormulaVo> comboCells = new HashMap<>(8);
        Map<String, FormulaVo> f7Cells = new HashMap<>(8);
        if(NEW_VERSION_TEMPLATE_LIST.contains(typeObject.getString("number"))){
            getFormula(comboCells, f7Cells, dataMap);
        }else {
            comboCells = getComboCells(typeObject, dataMap);
            f7Cells = getF7Cells(typeObject, dataMap);
        }

        return JSONObject.toJSONString(replaceCellStyleAndValue(templateJson, dataMap, comboCells, f7Cells));
    }

    /**
     * The rule parameters combine the cached templateid, the sbbid and modelid show parameters,
     * the tax period bounds read from dataMap, and a fresh cacheId each call. The dynamic-row JSON
     * the service returns is parsed into models and passed to GET_CELLTYPE_FORMULAS. Cell type "5"
     * goes to f7Cells, "2", "3" and "4" go to comboCells, and other types are dropped. For
     * example, a formula with cell type "3" ends up in comboCells.
     */
    private void getFormula(Map<String, FormulaVo> comboCells, Map<String, FormulaVo> f7Cells, Map<String, String> dataMap) {
        long templateId = Long.parseLong(getPageCache().get("templateid"));
        String sbbid = (String)this.getView().getFormShowParameter().getCustomParam("sbbid");
        Long modelid = (Long)this.getView().getFormShowParameter().getCustomParam("modelid");
        Map<String, Object> ruleParamMap= new HashMap<>();
        ruleParamMap.put("sbbid", sbbid);
        ruleParamMap.put("skssqq", dataMap.get("tpo_declare_main_tsc#skssqq"));
        ruleParamMap.put("skssqz", dataMap.get("tpo_declare_main_tsc#skssqz"));
        ruleParamMap.put("modelId", modelid);
        ruleParamMap.put("templateId", templateId);
        ruleParamMap.put("cacheId", UUID.randomUUID());
        DynamicRowMSService dynamicRowService = new DynamicRowMSServiceImpl();
        String result = dynamicRowService.getDynamicRowList(templateId, ruleParamMap);
        Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, templateId, JsonUtil.fromJsonList(result, DynamicRowModel.class));
        // With no formulas both maps stay empty, so every cell later takes its plain data value.
        if (cellTypeFormulas == null) {
            return;
        }
        for (Map.Entry<String, FormulaVo> entry : cellTypeFormulas.entrySet()) {
            if ("5".equals(entry.getValue().getCellType())) {
                f7Cells.put(entry.getKey(), entry.getValue());
            }
            if (Arrays.asList("2", "3", "4").contains(entry.getValue().getCellType())) {
                comboCells.put(entry.getKey(), entry.getValue());
            }

        }
    }

    /**
     * allCells is built from the parsed sheet model, while the raw sheets are reparsed into an
     * insertion-ordered map so sheet order survives. replaceSheet edits each sheet map in place
     * before it is written back under "sheets".
     */
    private JSONObject replaceCellStyleAndValue(String templateJson, Map<String, String> dataMap,
                                                Map<String, FormulaVo> comboCells,
                                                Map<String, FormulaVo> f7Cells) {
        Map<String, String> allCells = getAllCells(SpreadUtils.getSheets(templateJson, null));
        JSONObject jsonObject = JSONObject.parseObject(templateJson);
        JSONObject sheets = jsonObject.getJSONObject("sheets");
        LinkedHashMap<String, LinkedHashMap> sheetMap = JSON.parseObject(sheets.toJSONString(),
                new TypeReference<LinkedHashMap<String, LinkedHashMap>>() {
                });
        replaceSheet(allCells, dataMap, sheetMap, comboCells, f7Cells);
        jsonObject.put("sheets", sheetMap);
        return jsonObject;
    }

    // 查询需要隐藏的sheet
    private List<String> getHideSheets() {
        Object templateType = this.getView().getFormShowParameter().getCustomParam("templateType");
        String sbbid = (String) this.getView().getFormShowParameter().getCustomParam("sbbid");
        String templateid = this.getPageCache().get("templateid");
        declareReportHideService = DeclareReportHideFactory.createHandler(String.valueOf(templateType));
        if (declareReportHideService != null) {
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setTemplateId(Long.valueOf(templateid));
            requestModel.setTemplateType(String.valueOf(templateType));
            requestModel.setId(Long.parseLong(sbbid));
            return declareReportHideService.hideSheets(requestModel);
        }
        return new ArrayList<>();
    }

    /**
     * Only keys containing '#' are collected, each mapped to itself, so the map acts as a set of
     * data keys found in the template.
     */
    private Map<String, String> getAllCells(List<Sheet> sheets) {
        Map<String, String> allCells = new HashMap<>();
        List<List<List<Cell>>> sheetList = sheets.stream().map(s -> s.getRowList()).collect(Collectors.toList());
        sheetList.forEach(s -> s.forEach(r -> r.forEach(c -> {
            if (StringUtils.isNotBlank(c.getCellKey()) && c.getCellKey().contains("#")) {
                allCells.put(c.getCellKey(), c.getCellKey());
            }
        })));
        return allCells;
    }

    private void replaceSheet(Map<String, String> allCells, Map<String, String> dataMap,
                              LinkedHashMap<String, LinkedHashMap> sheetMap,
                              Map<String, FormulaVo> comboCells,
                              Map<String, FormulaVo> f7Cells) {
        String templateType = (String)this.getView().getFormShowParameter().getCustomParam("templateType");
        // Data keys missing from the template are added so dynamic-row keys can still be matched.
        // Later code only reads the keys of this map.
        addDynToAllCells(allCells, dataMap);
        // The result maps each cell key that a dynamic-row setting matches to that setting. It is
        // empty when the parent cache holds no dynRowList.
        Map<String, DynamicRowModel> dynKeys = getDynKeysByDynRowList(allCells);
        // 循环sheets
        sheetMap.forEach((sheet, value) -> {
            JSONObject data = (JSONObject) value.get("data");
            JSONArray spans = (JSONArray) value.get("spans");
            JSONObject dataTableJson = data.getJSONObject("dataTable");
            // The keys are parsed as integers into a TreeMap, so rows are visited in ascending
            // numeric order. The offset logic below relies on that order; string keys would put
            // "10" before "2".
            TreeMap<Integer, JSONObject> dataTableMap = JSON.parseObject(dataTableJson.toJSONString(),
                    new TypeReference<TreeMap<Integer, JSONObject>>() {
                    });
            // 行号对应的动态行配置
            LinkedHashMap<Integer, DynamicRowModel> dataTableDynMap = new LinkedHashMap<>();
            //识别动态行
            dataTableMap.forEach((key, lineJson) -> {
                LinkedHashMap<String, JSONObject> lineMap = JSON.parseObject(lineJson.toJSONString(),
                        new TypeReference<LinkedHashMap<String, JSONObject>>() {
                        });
                lineMap.values().forEach(v -> {
                    String valueStr = v.getString("value");
                    if (StringUtils.isNotBlank(valueStr)) {
                        DynamicRowModel rowModel = dynKeys.get(valueStr);
                        if (rowModel != null) {
                            dataTableDynMap.put(key, rowModel);
                        } else {
                            if (valueStr.startsWith("${") && valueStr.endsWith("}") && dynKeys.containsKey(valueStr.substring(2, valueStr.length() - 1))) {
                                dataTableDynMap.put(key, dynKeys.get(valueStr.substring(2, valueStr.length() - 1)));
                            } else if (valueStr.startsWith("${") && valueStr.endsWith("}%") && dynKeys.containsKey(valueStr.substring(2, valueStr.length() - 2))) {
                                dataTableDynMap.put(key, dynKeys.get(valueStr.substring(2, valueStr.length() - 2)));
                            }
                        }
                    }
                });
            });
            //spans数据 与 row,rowSpan,columnSpan对应
            Map<String, List<JSONObject>> rowMap = getRowSpanMap(spans);
            Map<String, List<JSONObject>> newRowMap = new LinkedHashMap<>();
            TreeMap<String, JSONObject> newDataTableMap = new TreeMap<>();
            // Counts the extra rows inserted above the current row. It is an AtomicInteger only so
            // the lambda can change it.
            AtomicInteger offset = new AtomicInteger(0);
            //将旧单元格TO新单元格
            dataTableMap.forEach((k, v) -> {
                // Each template row k moves down by the rows inserted so far; row 5 with offset 2
                // is stored under "7".
                newDataTableMap.put(String.valueOf(k + offset.get()), v);
                newRowMap.put(String.valueOf(k + offset.get()), replaceDynSpans(rowMap.get(String.valueOf(k)), k, offset.get()));
                if (dataTableDynMap.containsKey(k)) {
                    DynamicRowModel dynLine = dataTableDynMap.get(k);
                    // 新旧版本动态行展开的最小行数不同：新版本有数据即展开，老版本多于一行才展开
                    List<Map<String, String>> rowList = dynLine.getRowList();
                    // With the old rule a single data row leaves the template row unexpanded. With
                    // the new rule one row is enough to expand.
                    if (!CollectionUtils.isEmpty(rowList) && rowList.size() > (NEW_VERSION_TEMPLATE_LIST.contains(templateType)? 0 : 1)) {
                        for (int i = 0; i < rowList.size(); i++) {
                            // When i is 0 this overwrites the entry just written at k+offset, so
                            // the template row is replaced by the first data row rather than kept.
                            newDataTableMap.put(String.valueOf(k + offset.get() + i), replaceDynCell(dynLine, v, i, comboCells, f7Cells));
                            newRowMap.put(String.valueOf(k + offset.get() + i), replaceDynSpans(rowMap.get(String.valueOf(k)), k, offset.get() + i));
                        }
                        // Three data rows at k=4 with offset 0 fill rows 4 to 6, and offset
                        // becomes 2, so template row 5 moves to 7.
                        offset.set(offset.get() + rowList.size() - 1);
                        // 更新行数内容，防止范围外被隐藏
                        if (value.get("rowCount") != null) {
                            // rowCount grows by the same amount so the added rows stay inside the
                            // sheet's visible range.
                            value.put("rowCount", Integer.parseInt(value.get("rowCount").toString()) + rowList.size() - 1);
                        }
                    }
                }
            });
            //替换值
            newDataTableMap.forEach((key, lineJson) -> {
                LinkedHashMap<String, JSONObject> lineMap = JSON.parseObject(lineJson.toJSONString(),
                        new TypeReference<LinkedHashMap<String, JSONObject>>() {
                        });
                lineMap.values().forEach(v -> {
                    // 锁定单元格
                    Object styleObj = v.get("style");
                    // Only object styles are locked; a style given as a string is left untouched.
                    if (styleObj instanceof JSONObject) {
                        JSONObject styleJson = (JSONObject) styleObj;
                        styleJson.put("locked", true);
                        v.put("style", styleJson);
                    }
                    String valueStr = v.getString("value");
                    if (StringUtils.isNotBlank(valueStr)) {
                        // A bare key, ${key} and ${key}% all resolve to the same data. The percent
                        // form adds "%" after the value, so data "13" displays as "13%".
                        if (allCells.containsKey(valueStr)) {
                            doAdaptSetCellValue(dataMap, comboCells, f7Cells, v, valueStr);
                        } else {
                            //${a$n#m:q} a不变q不变n，m变
                            if (valueStr.startsWith("${") && valueStr.endsWith("}") && allCells.containsKey(valueStr.substring(2, valueStr.length() - 1))) {
                                doAdaptSetCellValue(dataMap, comboCells, f7Cells, v, valueStr.substring(2, valueStr.length() - 1));
                            } else if (valueStr.startsWith("${") && valueStr.endsWith("}%") && allCells.containsKey(valueStr.substring(2, valueStr.length() - 2))) {
                                doAdaptSetCellValue(dataMap, comboCells, f7Cells, v, valueStr.substring(2, valueStr.length() - 2));
                                v.put("value", v.getString("value").concat("%"));
                            }
                        }
                    }

                });
                newDataTableMap.put(key, JSONObject.parseObject(JSONObject.toJSONString(lineMap)));
            });


            data.put("dataTable", newDataTableMap);
            // Spans are rebuilt from the shifted and duplicated groups gathered while rows were
            // moved.
            resetSpans(value, spans, newRowMap);
        });
    }

    /**
     * Does nothing for a sheet without spans. Otherwise the existing array is cleared and refilled
     * from newRowMap in row order, and groups missing for a row are skipped.
     */
    private void resetSpans(LinkedHashMap value, JSONArray spans, Map<String, List<JSONObject>> newRowMap) {
        if (spans == null) {
            return;
        }
        spans.clear();
        newRowMap.values().forEach(l -> {
            if (l != null) {
                spans.addAll(l);
            }
        });
        value.put("spans", spans);
    }

    /**
     * Groups span objects by their row value, kept in first-seen order. Grouping only happens when
     * the array holds at least two spans; otherwise the map is empty.
     */
    private Map<String, List<JSONObject>> getRowSpanMap(JSONArray spans) {
        Map<String, List<JSONObject>> rowMap = new LinkedHashMap<>();
        if (!CollectionUtils.isEmpty(spans) && spans.size() > 1) {
            for (int i = 0; i < spans.size(); i++) {
                JSONObject jsonObject = spans.getJSONObject(i);
                String row = jsonObject.getString("row");
                if (rowMap.containsKey(row)) {
                    List<JSONObject> jsonObjects = rowMap.get(row);
                    jsonObjects.add(jsonObject);
                    rowMap.put(row, jsonObjects);
                } else {
                    List<JSONObject> objects = new ArrayList<>();
                    objects.add(jsonObject);
                    rowMap.put(row, objects);
                }
            }
        }
        return rowMap;
    }

    /**
     * A null or empty list, or a zero offset, is returned unchanged. Otherwise the spans are
     * deep-copied through a JSON round trip, because the same template list is reused for every
     * expanded row, and each copy's row is set to origin plus offset. With origin 4 and offset 2,
     * each copy gets row 6.
     */
    private List<JSONObject> replaceDynSpans(List<JSONObject> jsonObjects, int origin, int offset) {
        if (CollectionUtils.isEmpty(jsonObjects) || offset == 0) {
            return jsonObjects;
        }
        List<JSONObject> result = JsonUtil.fromJsonList(JsonUtil.toJson(jsonObjects), JSONObject.class);
        result.forEach(j -> j.put("row", origin + offset));
        return result;
    }

    /**
     * A combo cell stores an option code, and the JSON option list in formulaName maps it to text;
     * with no match, a blank ComboBoxFormulaName supplies the text. An F7 cell takes its text from
     * a loaded record for "zzsyjskb", and from the key+"_text" entry otherwise. Any other key gets
     * its data value, or "" when the key is absent.
     */
    private void doAdaptSetCellValue(Map<String, String> dataMap, Map<String, FormulaVo> comboCells, Map<String, FormulaVo> f7Cells, JSONObject v, String valueStr) {
        if (comboCells.containsKey(valueStr) && comboCells.get(valueStr) != null) {
            String formulaName = comboCells.get(valueStr).getFormulaName();
            List<ComboBoxFormulaName> combos = JsonUtil.fromJsonList(formulaName, ComboBoxFormulaName.class);
            v.put("value", combos.stream().filter(c -> c.getVal().equals(dataMap.get(valueStr))).findFirst().orElseGet(ComboBoxFormulaName::new).getText());
            return;
        } else if(f7Cells.containsKey(valueStr)){
            if("zzsyjskb".equals(this.getView().getFormShowParameter().getCustomParam("templateType"))){
                String f7Value = getV1F7TextValue(dataMap, f7Cells, v, valueStr);
                // A null result leaves the value as getV1F7TextValue left it, which is blanked
                // when the id is empty or "0".
                if(f7Value == null) return;
                v.put("value", f7Value);
            } else {
                // 非v1模板直接读取数据中的 _text 字段
                v.put("value", dataMap.getOrDefault(valueStr + "_text", ""));
            }
        } else {
            v.put("value", dataMap.getOrDefault(valueStr, ""));
        }
    }

    /**
     * Blank or "0" ids blank the cell and return null. The entity to load is the val of the first
     * option in formulaName. When the options, that entity name or the record are missing, null is
     * returned and the cell is not changed. A loaded record shows as number|name, for example
     * "A01|Branch".
     */
    private String getV1F7TextValue(Map<String, String> dataMap, Map<String, FormulaVo> f7Cells, JSONObject v, String valueStr) {
        String f7Id = dataMap.get(valueStr);
        if(StringUtils.isBlank(f7Id) || "0".equals(f7Id)) {
            v.put("value", "");
            return null;
        }
        FormulaVo formulaVo = f7Cells.get(valueStr);
        String formulaName = formulaVo.getFormulaName();
        List<ComboBoxFormulaName> combos = JsonUtil.fromJsonList(formulaName, ComboBoxFormulaName.class);
        if(CollectionUtils.isEmpty(combos)) return null;
        String f7Meta = combos.get(0).getVal();
        if(StringUtils.isBlank(f7Meta)) return null;
        DynamicObject f7Obj = BusinessDataServiceHelper.loadSingle(f7Id, f7Meta);
        if(f7Obj == null) return null;
        return f7Obj.getString("number") + "|" + f7Obj.getString("name");
    }

    /**
     * Builds row i of a dynamic block from a copy of the template row. A value with three or more
     * '#' parts gets its middle part set to startRow+i, and any parts after the third are dropped.
     * With startRow 1 and i 2, "tbl#0#amt" becomes "tbl#3#amt". A wrapped value "${tbl#0#amt}"
     * keeps its ${ } because the braces stay in the outer parts. Combo and F7 formulas are copied
     * under the new key so doAdaptSetCellValue can find them.
     */
    private JSONObject replaceDynCell(DynamicRowModel model, JSONObject lineJson, int i,
                                      Map<String, FormulaVo> comboCells,
                                      Map<String, FormulaVo> f7Cells) {
        LinkedHashMap<String, JSONObject> lineMap = JSON.parseObject(lineJson.toJSONString(),
                new TypeReference<LinkedHashMap<String, JSONObject>>() {
                });
        lineMap.values().forEach(v -> {
            String valueStr = v.getString("value");
            if (StringUtils.isNotEmpty(valueStr)) {
                String[] split = valueStr.split("#");
                // 规则格式为 表#行#列，替换行索引
                if (split.length > 2) {
                    String newValueStr = split[0] + "#" + (i + model.getStartRow()) + "#" + split[2];
                    v.put("value", newValueStr);
                    // 修改下拉框字典key
                    if (comboCells.containsKey(valueStr)) {
                        comboCells.put(newValueStr, comboCells.get(valueStr));
                    } else {
                        //${a$n#m:q} a不变q不变n，m变
                        if (comboCells.containsKey(valueStr.substring(2, valueStr.length() - 1))) {
                            comboCells.put(newValueStr.substring(2, newValueStr.length() - 1), comboCells.get(valueStr.substring(2, valueStr.length() - 1)));
                        }
                    }
                    // 修改F7字典key
                    if (f7Cells.containsKey(valueStr)) {
                        f7Cells.put(newValueStr, f7Cells.get(valueStr));
                    } else {
                        //${a$n#m:q} a不变q不变n，m变
                        if (f7Cells.containsKey(valueStr.substring(2, valueStr.length() - 1))) {
                            f7Cells.put(newValueStr.substring(2, newValueStr.length() - 1), f7Cells.get(valueStr.substring(2, valueStr.length() - 1)));
                        }
                    }
                }
                // 规则格式为 表#列，插入行索引
                if (split.length == 2) {
                    String newValueStr = split[0] + "#" + (i + model.getStartRow()) + "#" + split[1];
                    v.put("value", newValueStr);
                }
            }
        });
        return JSONObject.parseObject(JSONObject.toJSONString(lineMap));
    }

    /**
     * Reads the dynamic-row settings that the parent view cached as a JSON list of maps. If they
     * are absent, no dynamic-row keys are found and no rows expand.
     */
    private Map<String, DynamicRowModel> getDynKeysByDynRowList(Map<String, String> allCells) {
        String dynRowStr = this.getView().getParentView().getPageCache().get("dynRowList");
        List<LinkedHashMap<String, Object>> dynRowList = new ArrayList<>();
        if (StringUtils.isNotBlank(dynRowStr)) {
            dynRowList = JsonUtil.fromJson(dynRowStr, List.class);
        }
        return getDynKeys(allCells, dynRowList);
    }

    /**
     * Existing template keys are kept. Only keys present in the data alone are added, with their
     * data value as the value.
     */
    private void addDynToAllCells(Map<String, String> allCells, Map<String, String> dataMap) {
        dataMap.forEach((k, v) -> {
            if (!allCells.containsKey(k)) {
                allCells.put(k, v);
            }
        });
    }

    /**
     * Each cell key is checked against all converted settings through DynamicRowService.matchDyn,
     * and only keys that match are kept.
     */
    private Map<String, DynamicRowModel> getDynKeys(Map<String, String> allCells, List<LinkedHashMap<String, Object>> dynRowList) {
        Map<String, DynamicRowModel> result = new HashMap<>();
        if (CollectionUtils.isEmpty(dynRowList)) {
            return result;
        }
        List<DynamicRowModel> collect = dynRowList.stream().map(this::convert).collect(Collectors.toList());
        // 按单元格key匹配动态行配置
        allCells.forEach((k, v) -> {
            DynamicRowModel dyn = DynamicRowService.matchDyn(collect, k);
            if (dyn != null) {
                result.put(k, dyn);
            }
        });
        return result;
    }

    /**
     * A map that cannot be converted is logged and replaced by an empty model, which is still
     * passed to matching.
     */
    private DynamicRowModel convert(LinkedHashMap<String, Object> d) {
        try {
            return (DynamicRowModel) BeanMapUtils.mapToBean(d, DynamicRowModel.class);
        } catch (Exception e) {
            LOGGER.error(e);
            return new DynamicRowModel();
        }
    }

    /**
     * Selects the type "3" formulas for this tax type and template whose cell type is "5". A null
     * or empty result becomes a new map, because replaceDynCell later adds keys to it.
     */
    private Map<String, FormulaVo> getF7Cells(DynamicObject typeObject, Map<String, String> dataMap) {
        QFilter q1 = new QFilter("taxtype", QCP.equals, typeObject.getString("number"));
        QFilter q2 = new QFilter("formulatype", QCP.equals, "3");
        QFilter q3 = new QFilter("templateid", QCP.equals, getPageCache().get("templateid"));
        QFilter q4 = new QFilter("celltype", QCP.equals, "5");
        Map<String, FormulaVo> formulaVoMap = getFormulaVoMap(typeObject, Arrays.asList(q1, q2, q3, q4));
        if (CollectionUtils.isEmpty(formulaVoMap)) {
            return new HashMap<>();
        }
        return formulaVoMap;
    }

    /**
     * The same query as getF7Cells, but for cell types "2", "3" and "4", which display through an
     * option list.
     */
    private Map<String, FormulaVo> getComboCells(DynamicObject typeObject, Map<String, String> dataMap) {
        QFilter q1 = new QFilter("taxtype", QCP.equals, typeObject.getString("number"));
        QFilter q2 = new QFilter("formulatype", QCP.equals, "3");
        QFilter q3 = new QFilter("templateid", QCP.equals, getPageCache().get("templateid"));
        QFilter q4 = new QFilter("celltype", QCP.in, Arrays.asList("2", "3", "4"));
        Map<String, FormulaVo> formulaVoMap = getFormulaVoMap(typeObject, Arrays.asList(q1, q2, q3, q4));
        if (CollectionUtils.isEmpty(formulaVoMap)) {
            return new HashMap<>();
        }
        return formulaVoMap;
    }

    /**
     * Type "zzsyjskb" reads formulas through the formula.db QueryFormulaService; all other types
     * use the refactor.formula.db one.
     */
    private Map<String, FormulaVo> getFormulaVoMap(DynamicObject typeObject, List<QFilter> filters) {
        if ("zzsyjskb".equals(typeObject.getString("number"))) {
            return QueryFormulaService.getFormulaVoMap(filters);
        } else {
            return kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService.getFormulaVoMap(filters);
        }
    }

}
