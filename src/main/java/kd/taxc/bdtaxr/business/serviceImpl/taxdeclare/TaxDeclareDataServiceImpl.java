/*
 * Loads, recalculates and restores tax declaration form data for spreadsheet-style templates,
 * working on flat maps whose keys are "#"-separated strings with the table entity first and a row
 * number second. queryData reads the saved table rows for a declaration id and flattens them.
 * refreshData and calData build a formula request from rule parameters, dynamic-row models,
 * taxpayer base data and any copied previous data, then run the formula engine. They overlay the
 * base data on the result and fill type-formatted defaults for report cells that are still
 * missing. queryHistoryData and queryTaxBureauData read a stored JSON snapshot and regroup its
 * keys into the rows of each dynamic-row model.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.taxc.bdtaxr.business.formula.TemplateFormulaSerivce;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.business.template.DynamicRowMSService;
import kd.taxc.bdtaxr.business.template.impl.DynamicRowMSServiceImpl;
import kd.taxc.bdtaxr.common.db.MapToTableUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.request.FormulaRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.FormulaCalResult;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 申报表取数Service
 *
 */
public class TaxDeclareDataServiceImpl implements TaxDeclareDataService {
    private static Log LOGGER = LogFactory.getLog(TaxDeclareDataServiceImpl.class);

    /**
     * Static single instances shared by every call; all request data is kept in locals, so these
     * are the only state that the methods share.
     */
    private static DynamicRowMSService dynamicRowMSService = new DynamicRowMSServiceImpl();
    private static DeclareTemplateService declareTemplateService = new DeclareTemplateServiceImpl();

    /**
     * Tables whose numeric fields get the zero default in the deprecated default filler only when
     * the template lists a formula row for the cell's "table#row#" prefix; numeric fields of any
     * other table get zero unconditionally.
     */
    private final static Set<String> FORMULA_DEFAULT_VALUE_ENTITY = Sets.newHashSet("tctb_declare_entry","tccit_qysds_a107040","tccit_qysds_a105080","tccit_qysds_a107012_mx","tccit_qysds_a105070","tcvat_ybnsr_fb2");


    /**
     * Returns the saved data for a declaration without recalculating anything, together with the
     * metadata map, the dynamic rows rebuilt from the stored tables and the business parameters; a
     * null request or an unresolved template yields an empty response.
     */
    @Override
    public DeclareResponseModel queryData(DeclareRequestModel declareModel) {

        DeclareResponseModel responseModel = new DeclareResponseModel();

        if (null == declareModel) {
            return responseModel;
        }

        Long id = declareModel.getId();
        Map<String, String> data = new HashMap<>();

        // A template id in the request wins; otherwise it is looked up by template type,
        // organisation and tax period, and that lookup gives null when the period bounds or the
        // type are blank.
        Long templateId = declareModel.getTemplateId() != null ? declareModel.getTemplateId() : getTemplateId(declareModel);

        if (null == templateId) {
            return responseModel;
        }

        Map<String, String> metaMap = new HashMap<>();
        // The resolved id is written back before the business parameters are built, so the model
        // handed to buildBizParam carries it.
        declareModel.setTemplateId(templateId);

        // 获取模板映射字段
        metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);

        // The request's business map must not be null; only when it is empty is a fresh one built
        // by the init-param strategy for the template type.
        Map<String, String> businessMap = declareModel.getBusinessMap().size() == 0
                ? InitParamsService.getInitParams(declareModel.getTemplateType()).buildBizParam(declareModel) : declareModel.getBusinessMap();

        //加载已保存本来的数据
        Map<String, DynamicObjectCollection> map = YbnsrService.queryYbnsrTable(String.valueOf(declareModel.getId()), metaMap);
        //保存的数据的动态行模型
        List<DynamicRowModel> dynRowList = DynamicRowService.getInitedDynData(map, templateId);

        //转换数据格式
        data = MapToTableUtils.tableToMapNew(map, metaMap);

        // The id echoed back is the request's own id, which may be null here because, unlike the
        // recalculating methods, no id is generated.
        responseModel.setId(id);
        responseModel.setTemplateId(templateId);
        responseModel.setMetaDataMap(metaMap);
        responseModel.setData(data);
        responseModel.setDynRowList(dynRowList);
        responseModel.setParamMap(businessMap);//设置业务规则所需参数返回

        return responseModel;
    }


    /**
     * Full recalculation: the dynamic rows are fetched from the rule service, formulas are loaded
     * for those rows, the engine computes every cell, and base data and defaults are layered on
     * top; the elapsed time is logged.
     */
    @Override
    public DeclareResponseModel refreshData(DeclareRequestModel declareModel, Map<String, EntityField> metaTypeMap) {
        long startTime = System.currentTimeMillis();

        DeclareResponseModel responseModel = new DeclareResponseModel();

        if (null == declareModel) {
            return responseModel;
        }

        // 待回显的申报表id
        Long id = declareModel.getId() != null ? declareModel.getId() : generateSBBId(null);
        // A new declaration id comes from the database sequence and is written back, so
        // createYbnsr and the "sbbid" rule parameter below use the same id.
        declareModel.setId(id);
        Map<String, String> data = new HashMap<>();

        // 如果模板id不存在直接将原始数据返回显示
        Long templateId = declareModel.getTemplateId();
        if (null == templateId) {
            return responseModel;
        }

        // The metadata map is taken from the request as is, rather than looked up from the
        // template as queryData does.
        Map<String, String> metaMap = declareModel.getMetaDataMap();
        // 1. 加载动态行
        List<DynamicRowModel> dynRowList = null;
        // 封装公式请求参数类的公用参数
        FormulaRequestModel formulaRequest = new FormulaRequestModel();
        formulaRequest.setTemplateId(templateId);

        Map<String, String> businessMap = declareModel.getBusinessMap().size() == 0
                ? InitParamsService.getInitParams(declareModel.getTemplateType()).buildBizParam(declareModel) : declareModel.getBusinessMap();

        Map<String, Object> paramMap = new HashMap<>();

        // Rule parameters are filled in a fixed order where later puts overwrite earlier keys:
        // orgId, then extend params, then the business map, then sbbid. For example, orgId 7 with
        // extend params {"orgId":5} ends as 5 unless the business map also holds orgId, and sbbid
        // always ends as the id resolved above.
        Map<String, Object> ruleParamMap = new HashMap<>();
        // 加上业务规则所需的基础参数
        ruleParamMap.put("orgId", declareModel.getOrgId());

        if(declareModel.getExtendParams() != null && declareModel.getExtendParams().size() > 0){
            ruleParamMap.putAll(declareModel.getExtendParams());
        }

        // paramMap receives only the business map, while the rule map also receives orgId, the
        // extend params and sbbid.
        if (businessMap != null) {
            paramMap.putAll(businessMap);
            ruleParamMap.putAll(businessMap);
        }
        ruleParamMap.put("sbbid", id); // 获取主键
        formulaRequest.setRuleParamMap(ruleParamMap);
        formulaRequest.setParamMap(paramMap);
        // 需要动态行模型List、 动态行数据map、动态行Set
        String result = dynamicRowMSService.getDynamicRowList(formulaRequest.getTemplateId(), formulaRequest.getRuleParamMap());
        // The rule service answers with a JSON string; it is parsed into models here, and the same
        // string is passed to getDynRowData so that its row values become formula parameters.
        dynRowList = JsonUtil.fromJsonList(result, DynamicRowModel.class);

        if (CollectionUtils.isNotEmpty(dynRowList)) {
            Map<String, Object> dynMap = dynamicRowMSService.getDynRowData(result);
            formulaRequest.getParamMap().putAll(dynMap);
        }

        //查询模板字段, 设置默认值 0.00
        List<Sheet> baseTemplate = declareModel.getBaseTemplate();
        // The sheets sent with the request are used when present; otherwise they are parsed from
        // the stored template content.
        if (CollectionUtils.isEmpty(baseTemplate)) {
            baseTemplate = getBaseTemplateByTemplateId(templateId);
        }
        // Every cell key of the template, with dynamic-row keys expanded to the actual row count,
        // is collected here and used later to fill defaults for cells the engine left empty.
        Map<String, String> reportItems = getAllReportItems(baseTemplate, dynRowList);
        // 该方法会因为动态行重新生成不带填写项到metaType,后续自动填入删除会删掉填写项字段，导致动态行字段未被填入
        metaTypeMap = TaxDeclarePluginService.expanFieldsTypeByDynRow(metaTypeMap, dynRowList);

        // 2. 加载公式
        FormulaCollectionVo allFormulas = CacheFormulaService.getAllFormulasVo(templateId, dynRowList);

        // 2.1 创建 data map 保存了申报主体的基础信息
        formulaRequest.setDynRowList(dynRowList);
        //存在修改申报第2次保存的时候，先重新生成一份自己的申报主体数据，不然配置修改规则每次都获取历史的个人独资、合伙企业
        DeclareService declareService = new DeclareService();
        // Taxpayer base data is rebuilt from the model on every call and becomes the engine's data
        // map, so base values that the engine reads are current ones.
        Map<String, String> nsrxxMap = new DeclareService().createYbnsr(declareModel, true);
        formulaRequest.setDataMap(nsrxxMap);
        // 2.2 取上一次申报表数据(不重新计算)
        Map<String, String> preDataMap = declareModel.getPreData();
        // Copied values from a previous declaration are merged into the data map, and the formulas
        // targeting those same keys are removed, so the engine keeps the copied values instead of
        // computing new ones.
        if (preDataMap != null && !preDataMap.isEmpty()) {
            formulaRequest.getDataMap().putAll(preDataMap);
            //copy则不重新计算相同字段
            allFormulas = removeFormulaByPreData(allFormulas, preDataMap);
        }
        formulaRequest.setFormulas(allFormulas);

        TemplateFormulaSerivce formulaSerivce = new TemplateFormulaSerivce();
        // 3. 引擎计算
        FormulaCalResult calResult = formulaSerivce.initCal(formulaRequest, metaMap, metaTypeMap);

        // removeInvalidKey prunes the calculated map using the metadata, the dynamic rows and the
        // declare service before it is merged.
        Map<String, String> calMap = calResult.getData();
        TaxDeclarePluginService.removeInvalidKey(metaMap, dynRowList, declareService, calMap);

        // The merge order decides conflicts: engine values first, then base data overwrites equal
        // keys, then defaults go only into keys still missing. If both maps hold "t#1#a", with 3
        // from the engine and 4 from the base data, the result is 4.
        data.putAll(calMap);
        data.putAll(nsrxxMap);
        addDefaultData(data, reportItems, metaTypeMap);

        LOGGER.info("重新计算取数data：{}，模板类型：{}", data, declareModel.getTemplateType());

        responseModel.setId(id);
        responseModel.setTemplateId(templateId);
        responseModel.setMetaDataMap(metaMap);
        responseModel.setData(data);
        responseModel.setErrorInfo(calResult.getErrorInfo());
        responseModel.setDynRowList(dynRowList);
        //设置业务规则所需参数返回
        Map<String, String> param = new HashMap<>();
        // Parameters are returned as strings; an entry whose value is null throws on toString, is
        // logged and is left out rather than failing the whole response.
        for(Map.Entry entry : paramMap.entrySet()){
            try{
                param.put(entry.getKey().toString(), entry.getValue().toString());
            }catch (Exception e){
                LOGGER.error("Illigal params:" + e);
            }
        }
        responseModel.setParamMap(param);

        long endTime = System.currentTimeMillis();
        LOGGER.info("refreshData cost:{}ms", endTime - startTime);
        return responseModel;
    }

    /**
     * Runs only the dynamic-row rule step with the same parameter order as refreshData and returns
     * its models, or an empty list when the template id is null.
     */
    @Override
    public List<DynamicRowModel> calDynRowData(DeclareRequestModel declareModel){
        // 加上业务规则所需的基础参数
        Map<String, Object> ruleParamMap = new HashMap<>();
        ruleParamMap.put("orgId", declareModel.getOrgId());

        if(declareModel.getExtendParams() != null && declareModel.getExtendParams().size() > 0){
            ruleParamMap.putAll(declareModel.getExtendParams());
        }

        Map<String, String> businessMap = declareModel.getBusinessMap().size() == 0
                ? InitParamsService.getInitParams(declareModel.getTemplateType()).buildBizParam(declareModel) : declareModel.getBusinessMap();
        if (businessMap != null) {
            ruleParamMap.putAll(businessMap);
        }
        // When the request has no id, a fresh sequence id is drawn and used as sbbid, but it is
        // not written back to the model.
        Long id = declareModel.getId() != null ? declareModel.getId() : generateSBBId(null);
        ruleParamMap.put("sbbid", id);
        Long templateId = declareModel.getTemplateId();
        if (null == templateId) {
            return new ArrayList<>(0);
        }
        String result = dynamicRowMSService.getDynamicRowList(templateId, ruleParamMap);
        List<DynamicRowModel> dynRowList = JsonUtil.fromJsonList(result, DynamicRowModel.class);
        return dynRowList;
    }

    /**
     * Same pipeline as refreshData, except the dynamic rows come from the caller, so edited row
     * counts are not replaced by the rule result; a null or empty list means no dynamic-row
     * parameters are added.
     */
    @Override
    public DeclareResponseModel calData(DeclareRequestModel declareModel, Map<String, EntityField> metaTypeMap, List<DynamicRowModel> dynRowList) {
        long startTime = System.currentTimeMillis();

        DeclareResponseModel responseModel = new DeclareResponseModel();

        if (null == declareModel) {
            return responseModel;
        }

        // 待回显的申报表id
        Long id = declareModel.getId() != null ? declareModel.getId() : generateSBBId(null);
        // The generated id is written back for the same reason as in refreshData.
        declareModel.setId(id);
        Map<String, String> data = new HashMap<>();

        // 如果模板id不存在直接将原始数据返回显示
        Long templateId = declareModel.getTemplateId();
        if (null == templateId) {
            return responseModel;
        }

        Map<String, String> metaMap = declareModel.getMetaDataMap();
        // 调用动态行后台接口
        // 封装公式请求参数类的公用参数
        FormulaRequestModel formulaRequest = new FormulaRequestModel();
        formulaRequest.setTemplateId(templateId);

        Map<String, String> businessMap = declareModel.getBusinessMap().size() == 0
                ? InitParamsService.getInitParams(declareModel.getTemplateType()).buildBizParam(declareModel) : declareModel.getBusinessMap();

        Map<String, Object> paramMap = new HashMap<>();

        Map<String, Object> ruleParamMap = new HashMap<>();
        // 加上业务规则所需的基础参数
        ruleParamMap.put("orgId", declareModel.getOrgId());

        if(declareModel.getExtendParams() != null && declareModel.getExtendParams().size() > 0){
            ruleParamMap.putAll(declareModel.getExtendParams());
        }

        if (businessMap != null) {
            paramMap.putAll(businessMap);
            ruleParamMap.putAll(businessMap);
        }
        ruleParamMap.put("sbbid", id); // 获取主键
        formulaRequest.setRuleParamMap(ruleParamMap);
        formulaRequest.setParamMap(paramMap);
        // 需要动态行模型List、 动态行数据map、动态行Set
        dynamicRowMSService.getDynamicRowList(formulaRequest.getTemplateId(), formulaRequest.getRuleParamMap());

        // The caller's models are serialised with fastjson because getDynRowData takes the same
        // JSON form that the rule service returns.
        if (CollectionUtils.isNotEmpty(dynRowList)) {
            Map<String, Object> dynMap = dynamicRowMSService.getDynRowData(JSONObject.toJSONString(dynRowList));
            formulaRequest.getParamMap().putAll(dynMap);
        }

        //查询模板字段, 设置默认值 0.00
        List<Sheet> baseTemplate = declareModel.getBaseTemplate();
        if (CollectionUtils.isEmpty(baseTemplate)) {
            baseTemplate = getBaseTemplateByTemplateId(templateId);
        }
        // Uses the caller's rows, so the expanded cell keys follow the row counts that the caller
        // supplied.
        Map<String, String> reportItems = getAllReportItems(baseTemplate, dynRowList);
        // 该方法会因为动态行重新生成不带填写项到metaType,后续自动填入删除会删掉填写项字段，导致动态行字段未被填入
        metaTypeMap = TaxDeclarePluginService.expanFieldsTypeByDynRow(metaTypeMap, dynRowList);

        // 2. 加载公式
        FormulaCollectionVo allFormulas = CacheFormulaService.getAllFormulasVo(templateId, dynRowList);

        // 2.1 创建 data map 保存了申报主体的基础信息
        formulaRequest.setDynRowList(dynRowList);
        //存在修改申报第2次保存的时候，先重新生成一份自己的申报主体数据，不然配置修改规则每次都获取历史的个人独资、合伙企业
        DeclareService declareService = new DeclareService();
        // Base data is rebuilt from the model, as in refreshData.
        Map<String, String> nsrxxMap = new DeclareService().createYbnsr(declareModel, true);
        formulaRequest.setDataMap(nsrxxMap);
        // 2.2 取上一次申报表数据(不重新计算)
        Map<String, String> preDataMap = declareModel.getPreData();
        // Copied previous values are merged and their formulas removed, as in refreshData.
        if (preDataMap != null && !preDataMap.isEmpty()) {
            formulaRequest.getDataMap().putAll(preDataMap);
            //copy则不重新计算相同字段
            allFormulas = removeFormulaByPreData(allFormulas, preDataMap);
        }
        formulaRequest.setFormulas(allFormulas);

        TemplateFormulaSerivce formulaSerivce = new TemplateFormulaSerivce();
        // 3. 引擎计算
        FormulaCalResult calResult = formulaSerivce.initCal(formulaRequest, metaMap, metaTypeMap);

        Map<String, String> calMap = calResult.getData();
        TaxDeclarePluginService.removeInvalidKey(metaMap, dynRowList, declareService, calMap);

        // Same conflict order as refreshData: base data overrides engine values, and defaults only
        // fill gaps.
        data.putAll(calMap);
        data.putAll(nsrxxMap);
        addDefaultData(data, reportItems, metaTypeMap);

        LOGGER.info("重新计算取数data：{}，模板类型：{}", data, declareModel.getTemplateType());

        responseModel.setId(id);
        responseModel.setTemplateId(templateId);
        responseModel.setMetaDataMap(metaMap);
        responseModel.setData(data);
        responseModel.setErrorInfo(calResult.getErrorInfo());
        responseModel.setDynRowList(dynRowList);
        //设置业务规则所需参数返回
        Map<String, String> param = new HashMap<>();
        // Parameters with null values are logged and dropped during string conversion.
        for(Map.Entry entry : paramMap.entrySet()){
            try{
                param.put(entry.getKey().toString(), entry.getValue().toString());
            }catch (Exception e){
                LOGGER.error("Illigal params:" + e);
            }
        }
        responseModel.setParamMap(param);

        long endTime = System.currentTimeMillis();
        LOGGER.info("refreshData cost:{}ms", endTime - startTime);
        return responseModel;
    }

    /**
     * Parses the "content_tag" field of the stored template into sheets; the template record must
     * exist, otherwise getString is called on null.
     */
    private List<Sheet> getBaseTemplateByTemplateId(Long templateId) {
        DynamicObject templateContentObj = TemplateUtils.getTemplateDynamicObjectById(templateId);
        String templateContent = templateContentObj.getString("content_tag");
        return SpreadUtils.getSheets(templateContent, null);
    }

    /**
     * Flattens the per-sheet cell maps into one key set; an empty or null template returns null,
     * which addDefaultData treats as nothing to fill. The initial capacity is only a sizing hint.
     */
    private Map<String, String> getAllReportItems(List<Sheet> baseTemplate, List<DynamicRowModel> dynRowModelList) {
        if (CollectionUtils.isEmpty(baseTemplate)) {
            return null;
        }
        Map<String, String> items = new HashMap<>(baseTemplate.size() * 20);
        Map<String, Map<String, String>> sheetCellMap = getReportItemsByTemplate(baseTemplate, dynRowModelList);
        for (Map<String, String> value : sheetCellMap.values()) {
            items.putAll(value);
        }

        return items;
    }

    /**
     * 获取模板定义的所有填写项
     */
    public Map<String, Map<String, String>> getReportItemsByTemplate(List<Sheet> baseTemplate, List<DynamicRowModel> dynRowModelList) {
        Map<String, Map<String, String>> sheetCellMap = new HashMap<>(baseTemplate.size());
        for (Sheet sheet : baseTemplate) {
            Map<String, String> cellsMap = new HashMap<>();
            List<List<Cell>> rowList = sheet.getRowList();
            if (CollectionUtils.isEmpty(rowList)) {
                continue;
            }
            for (int i = 0; i < rowList.size(); i++) {

                List<Cell> cellList = rowList.get(i);
                if (CollectionUtils.isEmpty(cellList)) {
                    continue;
                }

                // Per-row state: the first "#" key in a row decides whether the whole row is
                // dynamic and how many rows it expands to; later cells in the row reuse that
                // decision.
                int dynRowListSize = 0;
                boolean rowListMatch = false;
                boolean isDynamicRow = false;

                for (Cell cell : cellList) {
                    String cellKey = cell.getCellKey();
                    if (cellKey == null || !cellKey.contains("#")) {
                        continue;
                    }
                    // 当前行没有匹配过，第一次需要获取动态行长度
                    if (!rowListMatch) {
                        // 动态行根据当前行的key匹配dynRowList
                        DynamicRowModel model = CollectionUtils.isEmpty(dynRowModelList) ? null
                                : DynamicRowService.matchDyn(dynRowModelList, cellKey);
                        // matchDyn finds the dynamic-row model that this key belongs to; a null
                        // list or no match leaves the row static, so it yields just its own keys.
                        if (model != null) {
                            List<Map<String, String>> dynRowList = model.getRowList();
                            isDynamicRow = true;
                            dynRowListSize = CollectionUtils.isEmpty(dynRowList) ? 0 : dynRowList.size();
                        }
                    }
                    // 当前行已匹配过，直接进入下一次循环
                    rowListMatch = true;
                    // A dynamic row that currently has zero data rows contributes no keys at all,
                    // so its cells get no default values.
                    if (isDynamicRow && dynRowListSize == 0) {
                        continue;
                    }
                    // The template key stands for the first data row; keys for rows 2 through n
                    // are derived. With 3 rows this adds the key, getNewKey(key, 2) and
                    // getNewKey(key, 3).
                    cellsMap.put(cellKey, cellKey);
                    for (int j = 2; j <= dynRowListSize; j++) {
                        String newCellKey = DynamicRowService.getNewKey(cellKey, j);
                        cellsMap.put(newCellKey, newCellKey);
                    }
                }
            }
            // Sheets without rows get no entry, and a later sheet with the same id replaces an
            // earlier one.
            sheetCellMap.put(sheet.getId(), cellsMap);
        }
        return sheetCellMap;
    }

    /**
     * 移除上一次申报数据相关的公式
     */
    private FormulaCollectionVo removeFormulaByPreData(FormulaCollectionVo allFormulas, Map<String, String> preData) {
        // Returns the collection unchanged when there is nothing to drop; the check repeats the
        // callers' own guard.
        if (preData == null || preData.isEmpty()) {
            return allFormulas;
        }
        // Each preData key is removed in place from all four formula maps, so none of them can be
        // null. The setters then store the same map objects back.
        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        Map<String, String> ruleFormulasMap = allFormulas.getRformulas();
        Map<String, String> mFormulasMap = allFormulas.getMformulas();
        Map<String, Map<String, String>> qformulasMap = allFormulas.getQformulas();
        for (String key : preData.keySet()) {
            formulaVoMap.remove(key);
            ruleFormulasMap.remove(key);
            mFormulasMap.remove(key);
            qformulasMap.remove(key);
        }
        allFormulas.setFormulas(formulaVoMap);
        allFormulas.setRformulas(ruleFormulasMap);
        allFormulas.setMformulas(mFormulasMap);
        allFormulas.setQformulas(qformulasMap);
        return allFormulas;
    }

    @Override
    public DeclareResponseModel queryHistoryData(DeclareRequestModel declareModel, Map<String, Object> customParams) {
        return queryDeclareData(declareModel, customParams, "bdtaxr_history_sbb");
    }

    @Override
    public DeclareResponseModel queryTaxBureauData(DeclareRequestModel declareModel, Map<String, Object> customParams) {
        return queryDeclareData(declareModel, customParams, "bdtaxr_taxbureau_sbb");
    }

    /**
     * 查询已保存的申报数据
     */
    private DeclareResponseModel queryDeclareData(DeclareRequestModel declareModel, Map<String, Object> customParams, String entitySbb) {
        DeclareResponseModel responseModel = new DeclareResponseModel();
        // 申报表单数据id
        String sbbid = (String) customParams.get("sbbid");

        // Only the listed fields are loaded; the data comes from the JSON in "declaredata_tag" and
        // the template id from "templateid".
        DynamicObject historySbb = BusinessDataServiceHelper
                .loadSingle(entitySbb, "templateid,org,type,skssqq,skssqz,declaredata_tag",
                        new QFilter[] {new QFilter("id", "=", Long.parseLong(sbbid))});

        if (historySbb == null) {
            return responseModel;
        }

        // JSON values are turned into strings, for example the number 12.5 becomes "12.5", and
        // null values stay null under their keys.
        Map<String, Object> originalData =
                (Map<String, Object>) JsonUtil.fromJson(historySbb.getString("declaredata_tag"), Map.class);
        HashMap<String, String> data = new HashMap<>(originalData.size());
        originalData.forEach((k, v) -> {
            data.put(k, v != null ? v.toString() : null);
        });
        // The template id is taken from the stored record, not from the request, so the metadata
        // and dynamic rows match the snapshot.
        Long templateId = Long.valueOf(historySbb.getString("templateid"));
        Map<String, String> metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);

        Map<String, String> businessMap = declareModel.getBusinessMap().size() == 0
                ? InitParamsService.getInitParams(declareModel.getTemplateType()).buildBizParam(declareModel) : declareModel.getBusinessMap();

        // Dynamic-row definitions come from the template; their row lists are filled from the
        // snapshot data in setDynRowList.
        List<DynamicRowModel> dynRowList = DynamicRowService.getDynRowSetList(templateId);

        setDynRowList(dynRowList, data);
        // The response id is the stored record's id taken from sbbid.
        responseModel.setId(Long.valueOf(sbbid));
        responseModel.setTemplateId(templateId);
        responseModel.setMetaDataMap(metaMap);
        responseModel.setData(data);
        responseModel.setDynRowList(dynRowList);
        responseModel.setParamMap(businessMap);//设置业务规则所需参数返回

        return responseModel;
    }

    /**
     * Groups the data keys by the table before the first "#" and by the row number after it,
     * giving one row map per distinct "table#row". Each model then receives its table's list of
     * rows. Every key must contain "#", otherwise reading split[1] throws.
     */
    private void setDynRowList(List<DynamicRowModel> dynRowList, Map<String, String> data) {

        if (EmptyCheckUtils.isNotEmpty(dynRowList)) {
            // Models are indexed by the table part of their row number; two models on the same
            // table make toMap throw IllegalStateException.
            Map<String, DynamicRowModel> dynRowMap = dynRowList.stream().collect(Collectors.toMap(d -> d.getDynRowNo().split("#")[0], r -> r));
            Map<String, List<Map<String, String>>> dynRowListEntityMap = new HashMap<>();
            Map<String, Map<String, String>> rowDataMap = new HashMap<>();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                String[] split = entry.getKey().split("#");
                String entity = split[0];
                String ewblxh = split[1];
                // The list is created for each table seen, even if all its rows are dropped later,
                // so such a model gets an empty list instead of null.
                List<Map<String, String>> mapList = dynRowListEntityMap.computeIfAbsent(entity, t -> new ArrayList<>());
                // A null result from computeIfAbsent records nothing, so a dropped row is judged
                // again for each of its keys with the same outcome. For a model with start row 5,
                // the keys "t#3#a", "t#5#a", "t#5#b" and "t#6#a" give two rows: row 5 with two
                // keys and row 6. Row 3 is dropped.
                Map<String, String> rowMap = rowDataMap.computeIfAbsent(entity + "#" + ewblxh, t -> {
                    DynamicRowModel matchedModel = dynRowMap.get(entity);
                    if (matchedModel == null) {
                        Map<String, String> newRowMap = new HashMap<>();
                        mapList.add(newRowMap);
                        return newRowMap;
                    }
                    // 动态行挪出申报表后该行数据也要保留
                    try {
                        Long ewblxhInt = Long.parseLong(ewblxh);
                        // Rows below the model's start row belong to the static part of the table
                        // and are excluded from the dynamic row list; tables with no model keep
                        // every row.
                        if (ewblxhInt < matchedModel.getStartRow()) {
                            return null;
                        } else {
                            Map<String, String> newRowMap = new HashMap<>();
                            mapList.add(newRowMap);
                            return newRowMap;
                        }
                    } catch (Exception e) {
                        //ewblxh 不为Long可能是有数据的计算字段下不了柜 例如 tccit_qysds_sb_zzstb-avgnum
                        return null;
                    }
                });
                if (rowMap != null) {
                    rowMap.put(entry.getKey(), entry.getValue());
                }
            }
            // Models whose table has no key in the data are given a null row list.
            for (DynamicRowModel dynamicRowModel : dynRowList) {
                String dynRowNo = dynamicRowModel.getDynRowNo();
                dynamicRowModel.setRowList(dynRowListEntityMap.get(dynRowNo.split("#")[0]));
            }
        }
    }


    /**
     * Draws one id from the database sequence for the given entity, or from the "tcvat_nsrxx"
     * sequence when the name is blank; every caller in this class passes null.
     */
    public static Long generateSBBId(String entityName) {
        if(StringUtils.isNotBlank(entityName)){
            return DBServiceHelper.genLongIds(entityName, 1)[0];
        }
        return DBServiceHelper.genLongIds("tcvat_nsrxx", 1)[0];
    }


    /**
     * 返回当前申报表单当前期间所属的模板的ID
     * */
    private Long getTemplateId(DeclareRequestModel declareModel) {
        if (null != declareModel
                && !StringUtils.isBlank(declareModel.getSkssqq())
                && !StringUtils.isBlank(declareModel.getSkssqz())
                && !StringUtils.isBlank(declareModel.getTemplateType())) {
            // 组织
            return declareTemplateService.getTemplateId(declareModel.getTemplateType(),
                    String.valueOf(declareModel.getOrgId()), DateUtils.stringToDate(declareModel.getSkssqq(), "yyyy-MM-dd"),
                    DateUtils.stringToDate(declareModel.getSkssqz(), "yyyy-MM-dd"));

        }

        return null;
    }

    @Override
    public List<DynamicRowModel> getDynRowList(DeclareRequestModel declareModel) {
        Map<String, String> businessMap = declareModel.getBusinessMap();

        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> ruleParamMap = new HashMap<>();
        // 加上业务规则所需的基础参数
        ruleParamMap.put("orgId", declareModel.getOrgId());

        if(declareModel.getExtendParams() != null && declareModel.getExtendParams().size() > 0){
            ruleParamMap.putAll(declareModel.getExtendParams());
        }

        if (businessMap != null) {
            paramMap.putAll(businessMap);
            ruleParamMap.putAll(businessMap);
        }
        // maindataid must be numeric when present, since Long.valueOf throws otherwise.
        if (declareModel.getBusinessValue("maindataid") != null) {
            ruleParamMap.put("maindataid", Long.valueOf(declareModel.getBusinessValue("maindataid")));//业务单号，后续规则可根据单号获取对应的数据
        }
        ruleParamMap.put("sbbid", declareModel.getId());//获取主键
        ruleParamMap.put("skssqq", declareModel.getSkssqq());//获取征期起
        ruleParamMap.put("skssqz", declareModel.getSkssqz());//获取征期止
        ruleParamMap.put("operation", declareModel.getOperation());//规则是否在申报操作后触发
        ruleParamMap.put("modelId", declareModel.getModelId());//模型id，规则根据此参数决定如何从数据库获取数据，动态行计算并不传模型id,而是传templateId
        ruleParamMap.put("templateId", declareModel.getTemplateId());
        // A new random cache id on each call, so no two calls share a cache key.
        ruleParamMap.put("cacheId", UUID.randomUUID());//缓存id
        ruleParamMap.put("customEvent", declareModel.getCustomEvent());


        // 需要动态行模型List、 动态行数据map、动态行Set
        String result = dynamicRowMSService.getDynamicRowList(declareModel.getTemplateId(), ruleParamMap);
        return JsonUtil.fromJsonList(result, DynamicRowModel.class);
    }

    /**
     * For each report cell key that is missing or null in data and has a field type, it stores the
     * type's formatting of an empty string. Keys without a type stay absent, and existing values,
     * even empty strings, are kept.
     */
    private void addDefaultData(Map<String, String> data, Map<String, String> reportItemMap, Map<String, EntityField> metaTypeMap) {
        if (reportItemMap == null || reportItemMap.isEmpty()) {
            return;
        }
        for (String reportItemKey : reportItemMap.keySet()) {
            if (data.get(reportItemKey) == null && metaTypeMap != null && metaTypeMap.get(reportItemKey) != null) {
                EntityField entityField = metaTypeMap.get(reportItemKey);
                String value = DataFormatUtils.dataFormatByFieldType("", entityField);
                data.put(reportItemKey, value);
            }
        }
    }

    /**
     * 给数据填入默认值并格式化  --  0.00格式
     */
    @Deprecated
    private void addDefaultData(Map<String, String> data, Map<String, String> metaMap, List<DynamicRowModel> dynRowList, Long templateId) {
        Map<String, String> dynTableMap = new HashMap<>();
        if (dynRowList != null) {
            for (DynamicRowModel dynamicRowModel : dynRowList) {
                String dynRowNo = dynamicRowModel.getDynRowNo();
                String tableName = dynRowNo.split("#")[0];
                dynTableMap.put(tableName, tableName);
            }
        }

        // Field types come from all entities in the metadata map, and the template's formula rows
        // are grouped by table.
        Map<String, EntityField> entityFieldMap = TemplateUtils.getAllEntity(metaMap);
        Map<String, Set<String>> metadataRowList = TemplateFormulaServiceHelper.getMetadataRowList(templateId);
        // 防止引擎传的数据不全面
        entityFieldMap.entrySet().stream().forEach(v -> {
            String key = v.getKey();
            String[] split = key.split("#");
            String table = split[0];
            EntityField fieldType = v.getValue();
            // The type test is a substring check on "#Integer#Decimal#decimal", so the types
            // Integer, Decimal and decimal qualify, and the field type must not be null.
            if ("#Integer#Decimal#decimal".contains(fieldType.getFieldType()) && !data.containsKey(key) && !dynTableMap.containsKey(table)) {
                Set<String> formulaRows = metadataRowList.get(table);
                // "#Integer#Decimal#"这类型数据在填写项没有配置公式情况底下才需要默认填入“0.00”
                if(FORMULA_DEFAULT_VALUE_ENTITY.contains(table)){
                    // The prefix is "table#row#", for example "tcvat_ybnsr_fb2#3#" for the key
                    // "tcvat_ybnsr_fb2#3#x", and it is compared with the table's formula row set.
                    String prefix =  split[0] + "#" + split[1] + "#";
                    if(formulaRows != null && formulaRows.contains(prefix)){
                        data.put(key, TemplateUtils.dataFormatPreSave("0", fieldType));
                    }
                }else{
                    data.put(key, TemplateUtils.dataFormatPreSave("0", fieldType));
                }
            }
            // Text fields missing from data get the formatted empty string, with the same
            // dynamic-table exclusion.
            if ("text".equalsIgnoreCase(fieldType.getFieldType()) && !data.containsKey(key) && !dynTableMap.containsKey(table)) {
                data.put(key, TemplateUtils.dataFormatPreSave("", fieldType));
            }
        });
    }
}
