/*
 * Loads a multi-table tax declaration into one flat map of cell values, recalculates it through
 * the formula engine, and formats, unformats and checks cell values by field type. queryData reads
 * the main record and its detail cells, and groups cells that carry a dynamic row number onto the
 * template's dynamic-row settings. refreshData gathers parameters from the request, from the
 * extension handler for the template type and from the declaration main info, then runs a full
 * calculation. changeData reruns only the cells linked to the changed ones. getFieldsTypeToShow
 * builds a cell-key-to-field-type map, caches it and keys the cache to the template's modify time.
 * getAllFieldsType widens that map for each dynamic row, and the format and check methods read the
 * widened map.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.domain.MultiEntityField;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;

@Deprecated
public class MultiDataService {

    private static Log logger = LogFactory.getLog(MultiDataService.class);
    /**
     * Cache key pattern used by getAllFieldTypeToShow; model id 5 gives "fieldType_5".
     */
    private final static String MODEL_FIELD_TYPE = "fieldType_%s";
    /**
     * Cache key of model id, template id and template modify time in milliseconds, e.g.
     * "fieldType_5_7_123". A change to the template changes the key, so a stale cached map is no
     * longer found.
     */
    private final static String TEMPLATE_FIELD_TYPE = "fieldType_%s_%s_%s";
    /**
     * Two fixed decimals with no grouping, used when a decimal field has no format of its own;
     * 1234.5 is shown as "1234.50".
     */
    public final static String DEFAULT_DECIMAL_FORMAT = "#####0.00";
    /**
     * Integer pattern without grouping, used by dataFormat for integer fields.
     */
    public final static String DECIMAL_INIT_FORMAT = "#####0";
    //显示千分位的整数格式
    public static final String MICROMETER_DECIMAL_INIT_FORMAT = "###,##0";
    /**
     * This is a public, mutable static list, so any caller that adds to it changes it for every
     * other user.
     */
    public final static ArrayList<String> DECLARE_MAIN_FIELDS = Lists.newArrayList("skssqq","skssqz","nsrsbh","nsrmc");

    /**
     * 多表单数据加载
     * @param declareModel
     * @return
     */
    public static DeclareResponseModel queryData(DeclareRequestModel declareModel) {
        // On a null request, a missing template id or a missing main record, the caller gets an
        // empty response rather than null.
        DeclareResponseModel responseModel = new DeclareResponseModel();
        if(null==declareModel) return responseModel;
        Long id = declareModel.getId();
        Map<String, String> data = new HashMap<>(16);
        Long templateId = declareModel.getTemplateId();

        if(null==templateId) return responseModel;

        // 根据模板获取动态行设置
        List<DynamicRowModel> dynamicRowModelList = DynamicRowService.getDynRowSetList(templateId);

        declareModel.setTemplateId(templateId);

        // The same id filters the main table by id and the detail table by entryid, because detail
        // rows point back to the main record through entryid.
        Long fid = declareModel.getId();
        QFilter mianqFilter = new QFilter("id", "=", fid);
        QFilter qFilter = new QFilter("entryid", "=", fid); // 单据分录就是fid
        Long modelId = declareModel.getModelId();
        // The model id picks the main and detail table names, so queryData, refreshData and the
        // field-type methods must agree on the model.
        DeclareTable declareTable = MultiTableEnum.getDeclareTable(modelId);
        String mainTable = declareTable.getMainTable();
        String detailTable = declareTable.getDetalTable();

        // 把主表字段存入到data当中
        String queryFieds = MetadataUtil.getAllFieldToQuery(mainTable);
        // Every metadata field of the main table is read, and each is stored as "table#field"; for
        // main table T and field nsrsbh the key is "T#nsrsbh".
        DynamicObject mainObj = QueryServiceHelper.queryOne(mainTable, queryFieds, new QFilter[]{mianqFilter});
        if (mainObj == null) {
            return responseModel;
        }
        for (String field : queryFieds.split(",")) {
            data.put(mainTable + "#" + field, mainObj.getString(field));
        }

        // A failure to load org info is only logged, so the declaration still loads without those
        // keys. Org keys are added after the main fields and overwrite any main field with the
        // same key.
        try {
            long orgId = mainObj.getLong("org");
            data.putAll(YbnsrService.getOrgInfoById(orgId, mainTable));
        } catch (Exception e) {
            logger.error(e);
        }

        // Rows come back sorted by index, so when two rows share a cellnumber, the higher index
        // wins in data.
        DynamicObjectCollection temp = QueryServiceHelper.query(detailTable, "cellnumber, dynrowno, index, value, valuetype", new QFilter[]{qFilter}, "index");
        Map<String, List<Map<String, String>>> dyMap = new HashMap<>();
        List<Map<String, String>> rowList = new ArrayList<Map<String, String>>();
        // Every cell goes into the flat data map. Only cells with a dynamic row number are also
        // grouped into row maps under dyMap.
        for (DynamicObject d : temp) {
            String cellKey = d.getString("cellnumber");
            String cellValue = d.getString("value");
            data.put(cellKey, cellValue);
            String dynrowno = d.getString("dynrowno");
            if (StringUtils.isNotEmpty(dynrowno)) {
                // Each dynamic row number keeps its own list of row maps, and each map holds the
                // cells of one row.
                rowList = dyMap.get(dynrowno);
                if (rowList == null) {
                    rowList = new ArrayList<Map<String, String>>();
                }

                // A cell joins an existing row map when some key in that map matches its first two
                // '#' parts. Otherwise it starts a new map. With "t#r1#a" already present,
                // "t#r1#b" joins that map and "t#r2#a" starts a new one. The cellKey needs at
                // least two '#' parts. The break only leaves the inner loop, so the cell is put
                // into every matching map.
                boolean find = false;
                for (Map<String, String> m : rowList) {
                    for (Map.Entry<String, String> entry : m.entrySet()) {
                        if (entry.getKey().split("#")[0].equals(cellKey.split("#")[0])
                                && entry.getKey().split("#")[1].equals(cellKey.split("#")[1])) {
                            m.put(cellKey, cellValue);
                            find = true;
                            break;
                        }
                    }
                }

                if (!find) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put(cellKey, cellValue);
                    rowList.add(map);
                }

                // The put is needed when the list was newly made; for an existing list it puts the
                // same object back.
                dyMap.put(dynrowno, rowList);
            }
        }

        // Row lists are matched to the template's dynamic-row settings by dynRowNo. Settings with
        // no saved cells get a null row list.
        for (DynamicRowModel dyn : dynamicRowModelList) {
            dyn.setRowList(dyMap.get(dyn.getDynRowNo()));
        }

        // 初始化申报值
        responseModel.setId(id);
        responseModel.setTemplateId(templateId);
        responseModel.setData(data);
        responseModel.setDynRowList(dynamicRowModelList);
        // The request's business map is returned unchanged as the response parameter map.
        responseModel.setParamMap(declareModel.getBusinessMap());

        return responseModel;
    }

    /**
     * 重算赋值
     *
     * @param declareModel
     * @param formulas
     * @return
     */
    public static DeclareResponseModel refreshData(DeclareRequestModel declareModel, FormulaCollectionVo formulas, List<DynamicRowModel> dynRowList, Map<String, EntityField> typeMap) {
        // A null request gives an empty response. The caller must pass a non-null formulas object,
        // because its maps are read without a check.
        DeclareResponseModel responseModel = new DeclareResponseModel();
        if(null==declareModel) return responseModel;
        Long id = declareModel.getId();
        Map<String, String> data = new HashMap<>();
        Long templateId = declareModel.getTemplateId();
        //读取元数据信息
        Map<String, String> metaMap = declareModel.getMetaDataMap();
        //获取业务集合参数
        Map<String, String> businessMap = declareModel.getBusinessMap();
        //构造公式求解值
        Map<String, Object> paramMap = new HashMap<>();
        // There are two maps. paramMap feeds formula values: business entries, handler parameters,
        // main info and dynamic-row data. ruleParamMap carries context: org, extension parameters,
        // business entries, tax period, ids and cacheId.
        Map<String, Object> ruleParamMap = new HashMap<>();
        ruleParamMap.put("orgId", declareModel.getOrgId());
        // Extension parameters are put before the business map, so a business entry with the same
        // key replaces them.
        if (declareModel.getExtendParams() != null && declareModel.getExtendParams().size() > 0) {
            ruleParamMap.putAll(declareModel.getExtendParams());
        }
        //判断参数是否为空
        if (businessMap != null) {
            paramMap.putAll(businessMap);
            ruleParamMap.putAll(businessMap);
        }
        // 加载个性公式参数(声明需要的)
        DeclareReportService declareReportService = DeclareReportFactory.createHandler(declareModel.getTemplateType());
        // The factory may return no handler for a template type, and then no extra formula
        // parameters are added.
        if(declareReportService!=null){
            paramMap.putAll(declareReportService.getFormmulaParams());
        }
        // maindataid must be numeric text, because Long.valueOf throws NumberFormatException on
        // anything else.
        if (declareModel.getBusinessValue("maindataid") != null) {
            ruleParamMap.put("maindataid", Long.valueOf(declareModel.getBusinessValue("maindataid")));
        }
        ruleParamMap.put("skssqq", declareModel.getSkssqq());
        ruleParamMap.put("skssqz", declareModel.getSkssqz());
        ruleParamMap.put("operation", declareModel.getOperation());
        ruleParamMap.put("modelId", declareModel.getModelId());
        ruleParamMap.put("templateId", declareModel.getTemplateId());
        // Each call puts a fresh random cacheId, so two recalculations never share that value.
        ruleParamMap.put("cacheId", UUID.randomUUID());
        new DeclareService();
        //加载声明主表需要的参数
        Map<String, String> nsrxxMap = YbnsrService.createMutiCnDeclareMain(
                declareModel.getModelId(),
                String.valueOf(declareModel.getId()),
                declareModel.getBillNo(),
                declareModel.getTemplateType(),
                String.valueOf(declareModel.getOrgId()),
                declareModel.getSkssqq(),
                declareModel.getSkssqz(),
                true,
                declareModel.getExtendParams(),
                declareModel.getTemplateId());

        //加载模板支持的计算公式
        FormulaCalVo formulaModel = new FormulaCalVo(paramMap, ruleParamMap, nsrxxMap, metaMap, templateId, dynRowList);
        formulaModel.setMetaTypeMap(typeMap);
        // Main info entries are merged into the formula parameters after the business and handler
        // entries, so they win on equal keys.
        formulaModel.getParamMap().putAll(nsrxxMap);

        // 如果行存在动态，则解析动态行公式
        if (CollectionUtils.isNotEmpty(dynRowList)) {
            // Values of the dynamic rows are flattened into formula parameters only when rows
            // exist.
            Map<String, Object> dynMap = DynamicRowService.getDynRowData(dynRowList);
            formulaModel.getParamMap().putAll(dynMap);
        }

        long t1 = System.currentTimeMillis();
        logger.info("开始调用公式服务计算----");
        // A ConcurrentHashMap rejects null keys and values, so anything the engine puts here must
        // be non-null.
        Map<String, String> dataMap = new ConcurrentHashMap<>();
        // 调用插件服务，传参公式参数模型
        CalFormulaContext calFormulaContext = new CalFormulaContext();
        // The engine gets the parameter model, the output map and three formula maps from the
        // collection, and returns the calculated cell values.
        Map<String, String> calMap = calFormulaContext.initCal(
                formulaModel,
                dataMap,
                formulas.getFormulas(),
                formulas.getRformulas(),
                formulas.getMformulas());
        long t2 = System.currentTimeMillis();
        logger.info("调用公式服务计算耗时：{}", (t2 - t1));
        // Main info is put after the calculated values, so on a shared key the main info value is
        // what the response holds.
        data.putAll(calMap);
        data.putAll(nsrxxMap);

        // 初始化申报值
        responseModel.setId(id);
        responseModel.setTemplateId(templateId);
        responseModel.setData(data);
        // The dynamic rows passed in are returned as given, not reloaded.
        responseModel.setDynRowList(dynRowList);
        return responseModel;
    }

    /**
     * 变更数据进行级联重算
     */
    public static Map<String, String> changeData(DeclareResponseModel responseModel, DeclareRequestModel requestModel, Map<String, String> variableKeys, Map<String, String> currentMap, Map<String, EntityField> typeMap) {
        // This initial empty map is replaced by the linkage result.
        Map<String, String> resultMap = new HashMap<>();
        logger.info("开始进行calExec计算(含级联).....");
        long time = System.currentTimeMillis();
        // Business entries go in first and current cell values second, so a current value
        // overrides a business entry with the same key.
        Map<String, String> dataMap = new HashedMap();
        //获取业务集合参数
        if (requestModel.getBusinessMap() != null) {
            dataMap.putAll(requestModel.getBusinessMap());
        }
        dataMap.putAll(currentMap);

        FormulaCalVo formulaCalVo = new FormulaCalVo();
        // This is a copy of dataMap at this point. The seqno and rownumber cells added below reach
        // dataMap but not paramMap.
        Map<String, Object> dataMapObj = new HashedMap(dataMap);
        formulaCalVo.setParamMap(dataMapObj);
        formulaCalVo.setDataMap(dataMap);
        // 加载个性公式参数(声明需要的)
        DeclareReportService declareReportService = DeclareReportFactory.createHandler(requestModel.getTemplateType());
        if(declareReportService!=null){
            // Handler parameters go into the parameter map only, not into dataMap.
            formulaCalVo.getParamMap().putAll(declareReportService.getFormmulaParams());
        }
        // The response must already carry all formulas, as loaded by an earlier step, since
        // getAllFormulas is used without a null check.
        FormulaCollectionVo allFormulas = responseModel.getAllFormulas();
        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        Map<String, Map<String, String>> qformulaMap = allFormulas.getQformulas();
        Map<String, String> cformulasMap = allFormulas.getCformulas();
        Map<String, String> rformulaMap = allFormulas.getRformulas();

        //把序号格子(rownumber/seqno)的数据添加到dataMap中
        Iterator iterator = cformulasMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry map = (Map.Entry) iterator.next();
            if (map.getKey().toString().endsWith("rownumber") || map.getKey().toString().endsWith("seqno")) {
                dataMap.put(map.getKey().toString(), map.getValue().toString());
            }
        }
        formulaCalVo.setMetaTypeMap(typeMap);
        CalFormulaContext calFormulaContext = new CalFormulaContext();
        // The linkage run starts from the changed keys in variableKeys and recalculates the cells
        // that depend on them. It returns only that result, not the whole dataMap.
        resultMap = calFormulaContext.linkageCal(variableKeys, dataMap, formulaCalVo, formulaVoMap, rformulaMap);
        logger.info("结束calExec计算时间:" + (System.currentTimeMillis() - time));
        return resultMap;
    }

    @SuppressWarnings("unused")
    private void addDefaultData(Map<String, String> data, Map<String, String> metaMap, List<DynamicRowModel> dynRowList, Long templateId) {
        // Collects the table part (before the first '#') of each dynamic row number, so tables
        // with dynamic rows get no zero defaults.
        Map<String, String> dynTableMap = new HashMap<>();
        if (dynRowList != null) {
            for (DynamicRowModel dynamicRowModel : dynRowList) {
                String dynRowNo = dynamicRowModel.getDynRowNo();
                String tableName = dynRowNo.split("#")[0];
                dynTableMap.put(tableName, tableName);
            }
        }

        Map<String, EntityField> entityFieldMap = TemplateUtils.getAllEntity(metaMap);
        // For each table, this gives the set of "table#row#" prefixes that carry formulas.
        Map<String, Set<String>> metadataRowList = TemplateFormulaServiceHelper.getMetadataRowList(templateId);
        entityFieldMap.entrySet().stream().forEach(v -> {
            String key = v.getKey();
            String[] split = key.split("#");
            String tableName = split[0];
            EntityField fieldType = v.getValue();
            // A zero is filled in only for Decimal fields that have no value yet and whose table
            // has no dynamic rows.
            if ("Decimal".equals(fieldType.getFieldType()) && !data.containsKey(key) && !dynTableMap.containsKey(tableName)) {
                Set<String> formulaRows = metadataRowList.get(tableName);
                // For tctb_declare_entry, only rows listed in the formula prefixes get a zero,
                // e.g. "tctb_declare_entry#5#amount" only if "tctb_declare_entry#5#" is listed;
                // other tables get zeros for every such field. The table must be present in
                // metadataRowList, or contains is called on null.
                if ("tctb_declare_entry".equals(tableName)) {
                    String prefix = split[0] + "#" + split[1] + "#";
                    if (formulaRows.contains(prefix)) {
                        // The zero goes through dataFormatPreSave, so it is stored in the field's
                        // save format rather than as a raw "0".
                        data.put(key, TemplateUtils.dataFormatPreSave("0", fieldType));
                    }
                } else {
                    data.put(key, TemplateUtils.dataFormatPreSave("0", fieldType));
                }
            }
        });
    }

    /**
     * 模型默认值与控制计算是否进行格式化
     *
     * @param modeId
     * @return
     */
    public static Map<String, MultiEntityField> getAllFieldTypeToShow(Long modeId) {
        String cacheKey = String.format(MODEL_FIELD_TYPE, modeId);
        Map<String, MultiEntityField> result = null;
        if (result != null) {
            // 如果是批量调用,这里可以只加载使用到的字段,不必全字段加载
            return result;
        }
        QFilter qFilter = new QFilter("model", "=", modeId);
        // Loads the model's column members and keys each by number, with name, data type, default,
        // format and maximum length.
        DynamicObject[] fieldTypes = BusinessDataServiceHelper.load("tpo_col_member", "number,name, datatype, defaultvalue, format, minlength, maxlength", qFilter.toArray());
        // An empty or null load returns a new empty map and caches nothing.
        if (fieldTypes == null || fieldTypes.length == 0) {
            return new HashMap<>(1);
        }
        result = new HashMap<>(fieldTypes.length);
        for (DynamicObject b : fieldTypes) {
            MultiEntityField entityField = new MultiEntityField();
            entityField.setFieldName(b.getString("name"));
            entityField.setFieldType(b.getString("datatype"));
            entityField.setDefaultValue(b.getString("defaultvalue"));
            entityField.setFormat(b.getString("format"));
            entityField.setMaxLength(b.getInt("maxlength"));
            result.put(b.getString("number"), entityField);
        }
        if (result != null) {
            // The built map is stored under the per-model key.
            CacheUtils.put(cacheKey, result);
        }
        return result;
    }

    /**
     * 获取模型下列数据的字段类型信息
     *
     * @param modelId
     * @param templateId
     * @return
     */
    public static Map<String, EntityField> getFieldsTypeToShow(Long modelId, Long templateId) {
        QFilter templateFilter = new QFilter("id", "=", templateId);
        // The template must exist, because obj is read without a null check. A null modify time
        // leaves the last key part empty, e.g. "fieldType_5_7_".
        DynamicObject obj = QueryServiceHelper.queryOne("tpo_template", "modifytime", new QFilter[]{templateFilter});
        String cacheKey = String.format(TEMPLATE_FIELD_TYPE, modelId, templateId, obj.get("modifytime") == null ? "" : ((Date) obj.get("modifytime")).getTime());
        Map<String, EntityField> result = (Map<String, EntityField>) CacheUtils.get(cacheKey);
        if (result != null) {
            // 如果是批量调用,这里可以只加载使用到的字段,不必全字段加载
            return result;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Column members give the type facts per column number; they are later spread to every
        // cell of that column.
        DynamicObject[] fieldTypes = BusinessDataServiceHelper.load("tpo_col_member", "number, datatype, defaultvalue, format, minlength, maxlength", qFilter.toArray());
        if (fieldTypes == null) {
            return new HashMap<>(0);
        }
        Map<String, EntityField> colEntityFields = new HashMap<>(fieldTypes.length);
        for (DynamicObject b : fieldTypes) {
            // Members with a blank number are skipped, since they could not be matched to a cell
            // key.
            if (StringUtil.isBlank(b.getString("number"))) {
                continue;
            }
            EntityField entityField = new EntityField();
            entityField.setFieldType(b.getString("datatype"));
            entityField.setDefaultValue(b.getString("defaultvalue"));
            entityField.setFormatStr(b.getString("format"));
            entityField.setMaxLength(b.getInt("maxlength"));
            colEntityFields.put(b.getString("number"), entityField);
        }

        if (fieldTypes == null || fieldTypes.length == 0) {
            return new HashMap<>(1);
        }

        // Report item keys are cell keys. The last '#' part is taken as the column number, so
        // "t#r3#amount" uses the "amount" member.
        Map<String, DynamicObject> reportItems = MultiDiTemplateHelper.getReportItemsByTemplate(templateId.toString());
        result = new HashMap<>(reportItems.size());
        for (String cellKey : reportItems.keySet()) {
            if(!cellKey.contains("#")){
                continue; // 不含#的项不进行处理
            }
            String[] keys = cellKey.split("#");
            String key = keys[keys.length - 1];
            // Cells whose column has no member are left out of the result.
            EntityField e = colEntityFields.get(key);
            if (e == null) {
                continue;
            }
            // One EntityField object is shared by every cell of the same column, so its fieldId
            // holds the last cell set here.
            e.setFieldId(cellKey);
            result.put(cellKey, e);
        }
        if (result != null) {
            // The built map is cached under the key that includes the template modify time.
            CacheUtils.put(cacheKey, result);
        }
        return result;
    }

    public static Map<String, EntityField> getAllFieldsType(Map<String, EntityField> typeMap,
                                                            List<DynamicRowModel> dynList) {
        // 不处理为空的情况
        if (typeMap == null) {
            // A null type map becomes a new empty map. Callers that need the widened entries must
            // use the returned map.
            return new HashMap<>(0);
        }
        // With no dynamic rows or no types, there is nothing to widen, and the same map is
        // returned.
        if (dynList == null || dynList.size() == 0 || typeMap.isEmpty()) {
            return typeMap;
        }

        Map<String, EntityField> addedMetaTypeMap = new HashMap<>();
        DynamicRowModel dyn;
        // Raw entries are used because values may arrive as other shapes, such as JSON objects.
        // These are rebuilt into EntityField through a fastjson round trip and written back in
        // place.
        for (Map.Entry entry : typeMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String key = entry.getKey().toString();
            if (!(entry.getValue() instanceof EntityField)) {
                entry.setValue(JSONObject.parseObject(JSON.toJSONString(entry.getValue()), EntityField.class));
            }

            // 当存在动态行时,key加行序进行标识
            dyn = DynamicRowService.matchDyn(dynList, key);
            if (dyn == null || dyn.getRowList() == null || dyn.getRowList().size() <= 1) {
                continue;
            }
            // A dynamic row with 3 rows adds keys built from the base key with row numbers 1, 2
            // and 3, and all of them point to the same EntityField.
            for (int i = 0; i < dyn.getRowList().size(); i++) {
                String newKey = DynamicRowService.getNewKey(key, i + 1);
                addedMetaTypeMap.put(newKey, (EntityField) entry.getValue());
            }
        }
        if (addedMetaTypeMap != null) {
            // New keys are gathered first and added after the loop, because adding to typeMap
            // while iterating its entries would throw ConcurrentModificationException.
            typeMap.putAll(addedMetaTypeMap);
        }
        return typeMap;

    }

    /**
     * 根据模型id获取行列信息
     *
     * @param modeId
     * @param entry
     * @return
     */
    public static Map<String, Long> getRowColMember(Long modeId, String entry) {
        // Only tpo_row_member and tpo_col_member are accepted; any other entry name, or a null
        // model, gives null. A null entry name throws here.
        if (modeId == null || (!entry.equals("tpo_row_member") && !entry.equals("tpo_col_member"))) {
            return null;
        }
        QFilter qFilter = new QFilter("model", "=", modeId);
        DynamicObject[] cols = BusinessDataServiceHelper.load(entry, "number, id", qFilter.toArray());
        Map<String, Long> result = new HashMap<>();
        // Maps member number to id, skipping empty numbers; when two members share a number, the
        // later one loaded wins.
        for (DynamicObject b : cols) {
            if (StringUtils.isEmpty(b.getString("number"))) {
                continue;
            }
            result.put(b.getString("number"), b.getLong("id"));
        }
        return result;
    }

    /**
     * 将值按照类型进行格式化并显示
     *
     * @param srcMap
     * @return
     */
    public static Map<String, String> changeToShow(Map<String, String> srcMap, Map<String, FormulaVo> celltypeFormulas, Map<String, EntityField> typeMap) {
        // 不处理为空的情况
        if (srcMap == null) {
            // A null source gives null, and without types the source comes back untouched.
            return null;
        }
        if (typeMap == null) {
            return srcMap;
        }
        // Each value is rewritten in the caller's own map, and that same map is returned.
        for (Map.Entry<String, String> entry : srcMap.entrySet()) {
            String key = entry.getKey();
            if (StringUtil.isEmpty(key)) {
                continue;
            }
            //其它类型的格式化,不用编辑与保存区别对待
            String value = dataFormat(entry.getValue(),
                    JSONObject.parseObject(JSON.toJSONString(typeMap.get(key)), EntityField.class));
            srcMap.put(entry.getKey(), value);
        }
        return srcMap;
    }

    /**
     * 将值按照类型进行格式化并保存
     *
     * @param srcMap
     * @param typeMap
     * @return
     */
    public static Map<String, String> changeToSave(Map<String, String> srcMap, Map<String, FormulaVo> celltypeFormulas, Map<String, EntityField> typeMap) {
        // 不处理为空的情况
        if (srcMap == null) {
            // Same null rules as changeToShow: null in gives null, and no types gives the source
            // unchanged.
            return null;
        }
        if (typeMap == null) {
            return srcMap;
        }
        for (Map.Entry<String, String> entry : srcMap.entrySet()) {
            String key = entry.getKey();
            if (StringUtil.isEmpty(key)) {
                continue;
            }
            //其它类型的格式化,不用编辑与保存区别对待
            String value = saveDataFormat(entry.getValue(),
                    JSONObject.parseObject(JSON.toJSONString(typeMap.get(key)), EntityField.class));
            srcMap.put(entry.getKey(), value);
        }
        return srcMap;
    }

    /**
     * 将值按照类型进行格式化
     *
     * @param dataObj
     * @return
     */
    public static String saveDataFormat(Object dataObj, EntityField fieldType) {
        // A null value stays null, whatever the type.
        if (dataObj == null) {
            return null;
        }

        // 如果并未取到字段类型值，则按原值进行展示
        if (fieldType != null) {
            // 字段类型为小数decimal
            if ("decimal".equalsIgnoreCase(fieldType.getFieldType())) {
                try {
                    return dataObj.toString().replace(",", "");
                } catch (Exception e) {
                    // 非数字将原值返回,避免影响其它加载
                    return dataObj.toString();
                }
            }

            // 存在日期且时分秒
            if (dataObj instanceof Date && "time".equalsIgnoreCase(fieldType.getFieldType())) {
                String format = fieldType.getFormatStr();
                if (StringUtil.isBlank(format)) {
                    format = "yyyy-MM-dd HH:mm:ss";
                }
                return DateUtils.format((Date) dataObj, format);
            }

            // 存在日期且年月日
            if (dataObj instanceof Date && "date".equalsIgnoreCase(fieldType.getFieldType())) {
                String format = fieldType.getFormatStr();
                if (StringUtil.isBlank(format)) {
                    format = "yyyy-MM-dd";
                }
                return DateUtils.format((Date) dataObj, format);
            }

            // Integers only lose their grouping commas, e.g. "1,234" becomes "1234".
            if ("integer".equalsIgnoreCase(fieldType.getFieldType())) {
                return dataObj.toString().replace(",", "");
            }
        }

        return dataObj.toString();
    }

    /**
     * 将值按照类型进行格式化
     *
     * @param dataObj
     * @return
     */
    public static String dataFormat(Object dataObj, EntityField fieldType) {
        if (dataObj == null) {
            return null;
        }

        // 如果并未取到字段类型值，则按原值进行展示
        if (fieldType != null) {
            // 字段类型为小数decimal
            if ("decimal".equalsIgnoreCase(fieldType.getFieldType())) {
                try {
                    // The text must parse as a BigDecimal. Text with commas, such as "1,234", or
                    // non-numeric text fails and the original is returned.
                    BigDecimal bd = new BigDecimal(dataObj.toString());

                    String format = fieldType.getFormatStr();
                    if (StringUtil.isBlank(format)) {
                        format = DEFAULT_DECIMAL_FORMAT;
                    }
                    DecimalFormat decimalFormat = new DecimalFormat(format);
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    // HALF_UP rounding with the default pattern turns "2.345" into "2.35" and "7"
                    // into "7.00".
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    // 非数字将原值返回,避免影响其它加载
                    return dataObj.toString();
                }
            }

            // 存在日期且时分秒
            if (dataObj instanceof Date && "time".equalsIgnoreCase(fieldType.getFieldType())) {
                String format = fieldType.getFormatStr();
                if (StringUtil.isBlank(format)) {
                    format = "yyyy-MM-dd HH:mm:ss";
                }
                return DateUtils.format((Date) dataObj, format);
            }

            // 存在日期且年月日
            if (dataObj instanceof Date && "date".equalsIgnoreCase(fieldType.getFieldType())) {
                String format = fieldType.getFormatStr();
                if (StringUtil.isBlank(format)) {
                    format = "yyyy-MM-dd";
                }
                return DateUtils.format((Date) dataObj, format);
            }

            // Date text is parsed and written again in the field's format. On a parse failure the
            // error is logged and the original text is kept.
            if (dataObj instanceof String && "date".equalsIgnoreCase(fieldType.getFieldType())) {
                String format = fieldType.getFormatStr();
                if (StringUtil.isBlank(format)) {
                    format = "yyyy-MM-dd";
                }
                try {
                    dataObj = DateUtils.format(DateUtils.stringToDate(dataObj.toString()), format);
                } catch (Exception e) {
                    logger.error("{}format illigal! {}", dataObj, e);
                }
            } else if ("integer".equalsIgnoreCase(fieldType.getFieldType())) {
                // Integers use the ungrouped pattern "#####0" here, unlike
                // dataFormatByDefaultValue, which groups thousands.
                return DataFormatUtils.formatInteger(dataObj, DECIMAL_INIT_FORMAT);
            }
        }

        // Any other type, an unknown type or no type at all gives the value's plain text.
        return dataObj.toString();
    }

    /**
     * 默认值格式化
     *
     * @param dataObj
     * @return
     */
    public static String dataFormatByDefaultValue(Object dataObj, EntityField fieldType) {
        // Null is returned only when both are null. A null value with a known type can still
        // produce a typed default below.
        if (dataObj == null && fieldType == null) {
            return null;
        }

        // 如果并未取到字段类型值，则按原值进行展示
        if (fieldType != null && fieldType.getFieldType() != null) {
            // 字段类型为小数decimal
            String fieldTypeStr = fieldType.getFieldType().trim();
            if ("decimal".equalsIgnoreCase(fieldTypeStr)) {
                // A missing decimal becomes zero, so with the default pattern it is shown as
                // "0.00".
                if (dataObj == null) {
                    dataObj = BigDecimal.ZERO;
                }
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());

                    String format = fieldType.getFormatStr();
                    if (StringUtil.isBlank(format)) {
                        format = DEFAULT_DECIMAL_FORMAT;
                    }
                    DecimalFormat decimalFormat = new DecimalFormat(format);
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    // 非数字将原值返回,避免影响其它加载
                    return dataObj.toString();
                }
            }

            // 存在日期且时分秒
            if (dataObj instanceof Date && "time".equalsIgnoreCase(fieldTypeStr)) {
                String format = fieldType.getFormatStr();
                if (StringUtil.isBlank(format)) {
                    format = "yyyy-MM-dd HH:mm:ss";
                }
                return DateUtils.format((Date) dataObj, format);
            }

            // 存在日期且年月日
            if (dataObj instanceof Date && "date".equalsIgnoreCase(fieldTypeStr)) {
                String format = fieldType.getFormatStr();
                if (StringUtil.isBlank(format)) {
                    format = "yyyy-MM-dd";
                }
                return DateUtils.format((Date) dataObj, format);
            }

            if (dataObj instanceof String && "date".equalsIgnoreCase(fieldTypeStr)) {
                String format = fieldType.getFormatStr();
                if (StringUtil.isBlank(format)) {
                    format = "yyyy-MM-dd";
                }
                try {
                    dataObj = DateUtils.format(DateUtils.stringToDate(dataObj.toString()), format);
                } catch (Exception e) {
                    logger.error("{}format illigal! {}", dataObj, e);
                }
            } else if ("integer".equalsIgnoreCase(fieldTypeStr) || "long".equalsIgnoreCase(fieldTypeStr)) {
                if (dataObj == null) {
                    return "0";
                }
                return DataFormatUtils.formatInteger(dataObj, MICROMETER_DECIMAL_INIT_FORMAT);
            } else if ("string".equalsIgnoreCase(fieldTypeStr)) {
                // A missing string value is shown as an empty string instead of null.
                if (dataObj == null) {
                    return "";
                }
            }
        }
        // Other types keep a null value as null.
        return dataObj == null ? null : dataObj.toString();
    }

    /**
     * 校验数据是否有效
     *
     * @param argsMap
     * @return
     */
    public static String checkData(Map<String, Object> argsMap, Map<String, FormulaVo> celltypeFormulas, Map<String, EntityField> typeMap) {
        // An empty message means the value passed. Any other text is the error to show.
        String msg = "";//返回的为空，表示校验通过
        if (argsMap == null) {
            return msg;
        }

        String cell = (String) argsMap.get("cellKey");
        String[] array = null;
        if (null != cell) {
            array = cell.split("#");
        }
        // Only cell keys with exactly three '#' parts are checked, e.g. "t#r1#name". Others pass
        // without checks, and typeMap must be non-null once this branch is taken.
        if (null != array && array.length == 3) {
            String matedata = array[0];
            String key = array[2];
            // A type that is not an EntityField, such as a JSON object, is converted through
            // fastjson before use.
            EntityField entityField = typeMap.get(cell) instanceof EntityField ? typeMap.get(cell) :
                    JSONObject.parseObject(JSON.toJSONString(typeMap.get(cell)), EntityField.class);
            if (entityField != null) {
                String fieldType = entityField.getFieldType();
                // Type names are compared with exact case here ("Text", "Date"), unlike the
                // formatters, which ignore case. Text is checked only when a positive maximum
                // length is set.
                if ("Text".equals(fieldType)&&entityField.getMaxLength() > 0) {
                    msg = checkLength(argsMap, entityField);
                } else if ("Date".equals(fieldType)) {
                    msg = checkDateFormat(argsMap);
                }
            }
        }
        return msg;
    }

    private static String checkLength(Map<String, Object> argsMap, EntityField entityField) {
        // The value must be non-null String text. Length counts UTF-16 chars, so a maximum of 10
        // rejects 12 chars.
        String value = (String) argsMap.get("value");
        int maxLength = entityField.getMaxLength();
        int currentLength = value.length();
        if (currentLength > maxLength) {
            // The message names the field by the "key" argument and gives the maximum length.
            String msg= String.format(ResManager.loadKDString("“%1$s”不得超过%2$s字符", "MultiDataService_0", "taxc-bdtaxr", new Object[0]), argsMap.get("key"), maxLength);
            return msg;
        }
        return "";
    }

    private static String checkDateFormat(Map<String, Object> argsMap) {
        String value = (String) argsMap.get("value");
        // An empty value passes, since an empty date is allowed.
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        // The pattern is chosen by whether the text contains '-'. SimpleDateFormat is lenient by
        // default and parse reads only a leading prefix, so rolled-over parts and trailing text
        // still pass.
        SimpleDateFormat barDf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat chinessDf = new SimpleDateFormat(DateUtils.YYYYMMDD_CHINESE);
        try {
            if (value.contains("-")) {
                Date parse = barDf.parse(value);
            } else {
                Date parse = chinessDf.parse(value);
            }

        } catch (ParseException e) {
            String msg=String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:yyyy-MM-dd", "MultiDataService_1", "taxc-bdtaxr", new Object[0]), value);
            return msg;
        }
        return "";
    }
}
