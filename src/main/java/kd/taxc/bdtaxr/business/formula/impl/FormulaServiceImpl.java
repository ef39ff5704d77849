/*
 * Runs tax-template formulas for page loads, field-change cascades and declaration checks, and
 * reads or deletes stored formula and cell settings. Calculation entry points check their input,
 * build a data map, take formulas from the request or from CacheFormulaService, and pass them to a
 * new CalFormulaContext. Check entry points resolve check formulas and pass them to
 * CheckFormulaContext, or CheckFormulaContent in one overload. The rest wrap QueryFormulaService
 * or CacheFormulaService and serialize the result to JSON. The only state is errorInfo, which
 * initialization runs keep adding to on the same instance.
 */
package kd.taxc.bdtaxr.business.formula.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.formula.context.CheckFormulaContent;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.context.CheckFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.CellFormatModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;

public class FormulaServiceImpl implements FormulaService {

    /**
     * The log category is the FormulaService interface, not this implementation class.
     */
    private static Log logger = LogFactory.getLog(FormulaService.class);
    private static final String CACHE_INIT_CAL = "cache_init_cal";
    // 执行错误信息
    private Map<String, String> errorInfo = new HashMap<>(256);
    
	/**
	 * Returns the live errorInfo map rather than a copy, so callers see messages from every
	 * earlier initialization run on this instance.
	 */
	public Map<String, String> getErrorInfo() {
		return errorInfo;
	}

	@Override
    public Map<String, String> initCal(FormulaCalVo formulaCalVo) {
        logger.info("开始进行initCal计算.....jsonStr=" + JSONObject.toJSONString(formulaCalVo));
        Map<String, String> resultMap = new HashMap<>();
        long time = System.currentTimeMillis() ;
        if (null == formulaCalVo || StringUtils.isBlank(formulaCalVo.getTemplateId()))
            return resultMap;
        // The empty resultMap is passed as the source map, so the Q-formula filter in initCalExec
        // finds nothing to copy and only the request's own data reaches the calculation.
        resultMap = initCalExec(formulaCalVo, resultMap);
        logger.info("结束initCal计算时间:"+(System.currentTimeMillis()-time));
        return resultMap;
    }

    /**
     * The source map supplies only cells that have Q formulas; the request's data map is added
     * after them, so its values win on shared keys.
     */
    private Map<String, String> initCalExec(FormulaCalVo formulaCalVo, Map<String, String> map) {
        logger.info("开始进行initCalExec计算.....");
        Map<String, String> resultMap = new HashMap<>();
        long time = System.currentTimeMillis() ;
        if (null == formulaCalVo || StringUtils.isBlank(formulaCalVo.getTemplateId()))
            return resultMap;

        FormulaCollectionVo formulaVo = formulaCalVo.getFormulas();
        // Formulas already in the request are used as they are; otherwise the full set for the
        // template and its dynamic rows is loaded from the cache service.
        if(formulaVo == null){
            formulaVo = CacheFormulaService.getAllFormulasVo(formulaCalVo.getTemplateId(), formulaCalVo.getDynRowList());
        }

        CalFormulaContext calFormulaContext = new CalFormulaContext();

        //初始化的计算和页面加载映射的计算
        Map<String, FormulaVo> formulaVoMap = formulaVo.getFormulas();
        Map<String, String> ruleFormulasMap = formulaVo.getRformulas();
        Map<String, String> mFormulasMap = formulaVo.getMformulas();

        Map<String, String> dataMap = new HashMap<>();

        // A null source map skips the filter; an empty one adds no entries.
        if(map != null){
            Map<String, Map<String, String>> qformulasMap = formulaVo.getQformulas();

            // 只保留带有Q公式的单元格数据
            Iterator<Map.Entry<String,String>> it = map.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String,String> entry=it.next();
                if(qformulasMap.containsKey(entry.getKey())){
                    dataMap.put(entry.getKey(),entry.getValue());
                }
            }
        }

        // putAll runs after the filter, so request values replace filtered values that have the
        // same key.
        if (formulaCalVo.getDataMap() != null) {
            dataMap.putAll(formulaCalVo.getDataMap());
        }
        resultMap = calFormulaContext.initCal(formulaCalVo, dataMap, formulaVoMap, ruleFormulasMap, mFormulasMap);
        // Messages are merged into the shared errorInfo, so entries from earlier runs stay unless
        // a later run reports the same key.
        errorInfo.putAll(calFormulaContext.getErrorInfo());
        logger.info("结束initCalExec计算时间:"+(System.currentTimeMillis()-time));
        return resultMap;
    }


    /**
     * cal:(页面联动调用). <br/>
     */
    @Override
    public Map<String, String> cal(FormulaCalVo formulaCalVo) {
        logger.info("开始进行cal计算(含级联).....");
        long time = System.currentTimeMillis();
        Map<String, String> resultMap = new HashMap<>();
        if (null == formulaCalVo || (StringUtils.isBlank(formulaCalVo.getCellKey()) && CollectionUtils.isEmpty(formulaCalVo.getCellKeyList()))
                || StringUtils.isBlank(formulaCalVo.getTemplateId()))
            return resultMap;

        // Results are copied into a new map, so the caller does not hold the map made by calExec.
        Map<String, String> map = calExec(formulaCalVo);
        resultMap.putAll(map);
        logger.info("结束cal计算时间:"+(System.currentTimeMillis()-time));
        return resultMap;
    }

    /**
     * The all-formula result is read by four fixed keys: "all" for formula objects, "Q" and "C"
     * for nested maps, and "R" for a flat map, so the casts must match what the cache service
     * stores under each key.
     */
    private Map<String, String> calExec(FormulaCalVo formulaCalVo) {
        logger.info("开始进行calExec计算(含级联).....");
        long time = System.currentTimeMillis();
        Map<String, String> resultMap = new HashMap<>();
        Map<String, String> dataMap =  new HashedMap();
        if (formulaCalVo.getDataMap()!=null) {
          dataMap.putAll(formulaCalVo.getDataMap());
        }

        long time1 = System.currentTimeMillis() ;
        
        Map<String,Object> allFormulas =  null;
        // With request formulas, their DB calculation formulas are passed to the cache service
        // together with the template id and dynamic rows.
        if (formulaCalVo.getFormulas() == null){
            allFormulas = CacheFormulaService.getAllFormulas(formulaCalVo.getTemplateId(), formulaCalVo.getDynRowList());
        }else{
            allFormulas = CacheFormulaService.getAllFormulas(formulaCalVo.getTemplateId(), formulaCalVo.getDynRowList(), formulaCalVo.getFormulas().getDbCalFormulas());
        }
        
        
        logger.info("logflag 获取并解析所有公式时间:{}ms",(System.currentTimeMillis()-time1));
        
        Map<String, FormulaVo> formulaVoMap = (Map<String, FormulaVo>) allFormulas.get("all");
        Map<String, Map<String, String>> qformulasMap = (Map<String, Map<String, String>>) allFormulas.get("Q");
        Map<String, Map<String, String>> cformulasMap = (Map<String, Map<String, String>>) allFormulas.get("C");
        Map<String, String> rformulaMap = (Map<String, String>) allFormulas.get("R");

        List<String> cellKeyList = formulaCalVo.getCellKeyList();
        // When the list is empty, cal has already checked that the single cell key is not blank,
        // so the one-item fallback list is never built from a blank key.
        if (CollectionUtils.isEmpty(cellKeyList)) {
            cellKeyList = new ArrayList<>();
            cellKeyList.add(formulaCalVo.getCellKey());
        }
        
        //增加序号的
        Iterator iterator = cformulasMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry map = (Map.Entry)iterator.next();
            if (!map.getKey().toString().endsWith("rownumber") && !map.getKey().toString().endsWith("seqno")) {
                continue;
            }
            // The value stored is the string form of the C-formula entry's value, not a number
            // worked out from it.
            dataMap.put(map.getKey().toString(), map.getValue().toString());
        }
        long time2 = System.currentTimeMillis() ;
        CalFormulaContext calFormulaContext = new CalFormulaContext();
        //公式计算
        resultMap = calFormulaContext.cal(dataMap, formulaCalVo, formulaVoMap, qformulasMap, rformulaMap,
                cellKeyList.toArray(new String[cellKeyList.size()]));
        logger.info("logflag 公式计算时间:"+(System.currentTimeMillis()-time2));
        logger.info("logflag 结束calExec计算时间:"+(System.currentTimeMillis()-time));
        return resultMap;
    }



    /**
     * checkFormula(页面调用). <br/>
     */
    @Override
    public List<Map<String, String>> checkFormula(String formulaCalVoStr) {
        // A blank string returns an empty list before any JSON parsing.
        if (StringUtils.isBlank(formulaCalVoStr))
            return new ArrayList<>();
        FormulaCalVo formulaCalVo = (FormulaCalVo) JsonUtil.fromJson(formulaCalVoStr, FormulaCalVo.class);
        //公式入参数据
        Map<String, String> dataMap = CacheUtils.getDataResult(formulaCalVo.getTemplateId());

        //需要封装入参的数据
        List<FormulaVo> formulaVoList = CacheFormulaService.queryCheckFormulas(formulaCalVo.getTemplateId());
        return  new CheckFormulaContext().cal(dataMap, formulaCalVo.getParamMap(), formulaVoList);
    }

    /**
     * checkFormula(申报调用).<br/>
     */
    @Override
    public List<Map<String, String>> checkFormula(String requestModelStr, Map<String, String> dataResult, Map<String, String> businessDataResult) {
        // Parses the declaration model from JSON and passes the check formulas found for it to
        // CheckFormulaContent, not the CheckFormulaContext used by the other check methods.
        return new CheckFormulaContent().cal(dataResult, businessDataResult, CacheFormulaService.queryCheckFormulas((DeclareRequestModel) JsonUtil.fromJson(requestModelStr, DeclareRequestModel.class)));
    }

    /**
     * checkFormulas(申报服务调用).<br/>
     */
    @Override
    public List<Map<String, String>> checkFormulas(DeclareRequestModel requestModel, Map<String, String> dataResult, Map<String, String> businessDataResult) {
        long time = System.currentTimeMillis() ;
        // The check formulas are looked up from the declaration model; unlike checkFormulasNew, no
        // dynamic rows or field types are passed.
        List<Map<String, String>> list = new CheckFormulaContext().cal(dataResult, businessDataResult, CacheFormulaService.queryCheckFormulas(requestModel));
        logger.info("风险计算时间:"+(System.currentTimeMillis()-time)  );
        return list;
    }


    /**
     * checkFormulasNew(申报服务调用).<br/>
     */
    @Override
    public List<Map<String, String>> checkFormulasNew(DeclareRequestModel requestModel, Map<String, String> dataResult, Map<String, String> businessDataResult, List<DynamicRowModel> dynamicRowList) {
        long time = System.currentTimeMillis() ;
        // Field types come from the request's metadata and are passed to the check context with
        // the check formulas for the model and its dynamic rows.
        Map<String, EntityField> typeMap = TaxDeclarePluginService.getAllFieldTypeToShow(requestModel.getMetaDataMap());
        // 为动态行追加的行补充字段类型
        Map<String, EntityField> addedMetaTypeMap = new HashMap<>();
        // New keys go into a separate map and are merged after the loop, so typeMap does not
        // change while its entries are iterated.
        for (Map.Entry entry : typeMap.entrySet()) {
            String key = entry.getKey().toString();
            DynamicRowModel dyn = DynamicRowService.matchDyn(dynamicRowList, key);
            // A key matched to a dynamic row with three rows gets copies for rows 2 and 3, since i
            // runs 1 and 2 and getNewKey receives i + 1; rows of size one get nothing.
            if (dyn != null && dyn.getRowList() != null && dyn.getRowList().size() > 1){
                for (int i = 1; i < dyn.getRowList().size(); i++){
                    String newKey = DynamicRowService.getNewKey(key, i + 1);
                    addedMetaTypeMap.put(newKey, (EntityField) entry.getValue());
                }
            }
        }
        if(!addedMetaTypeMap.isEmpty()){
            typeMap.putAll(addedMetaTypeMap);
        }
        List<Map<String, String>> list = new CheckFormulaContext().cal(dataResult, businessDataResult, CacheFormulaService.queryCheckFormulas(requestModel, dynamicRowList), typeMap);
        logger.info("logflag 校验公式计算时间:{}ms",(System.currentTimeMillis()-time)  );
        return list;
    }

    /**
     * multiCheckFormulas(复核核对).<br/>
     */
    @Override
    public List<Map<String, String>> multiCheckFormulas(DeclareRequestModel requestModel, Map<String, String> dataMap, List<FormulaVo> formula) {
        long time = System.currentTimeMillis() ;
        // The caller supplies the formulas, and the business map comes from the request model, so
        // no cache lookup happens here.
        List<Map<String, String>> list = new CheckFormulaContext().cal(dataMap, requestModel.getBusinessMap(), formula);
        logger.info("风险计算时间:{}ms", System.currentTimeMillis()-time);
        return list;
    }
    
    /**
     * @see CacheFormulaService#getCellFormulas
     * 
     * @param templateId
     * @return 序列化的结果
     */
    @Override
	public String getCellFormulas(Long templateId) {
		// The cache service's formula map for the template is returned as a JSON string.
		Map<String, FormulaVo> result = CacheFormulaService.getCellFormulas(templateId);
		return JsonUtil.toJson(result);
	}

    /**
     * @see QueryFormulaService#deleteFormulaByKeyAndType
     * @param formulaType
     * @param formulaKey
     * @param templateId
     */
    @Override
    public boolean deleteFormulaByKeyAndType(String formulaType, String formulaKey, Long templateId){
        // An empty type or key, or a null template id, returns false without calling the delete
        // query.
        if (StringUtil.isEmpty(formulaType) || StringUtil.isEmpty(formulaKey) || templateId == null){
            return false;
        }
         return QueryFormulaService.deleteFormulaByKeyAndType(formulaType, formulaKey, templateId);
    }


    /**
     * Builds a format model per field from the template metadata; fields whose EntityField is
     * empty get no entry, so the result may be smaller than its initial capacity.
     */
    private Map<String, CellFormatModel> getAllCellFormat(Map<String, String> metadataMap){
        Map<String, EntityField> entityFieldMap = TemplateUtils.getAllEntity(metadataMap);
        Map<String, CellFormatModel> allCellFormat = new HashMap<>(entityFieldMap.size());
        entityFieldMap.entrySet().stream().forEach(v -> {
            CellFormatModel formatModel = new CellFormatModel();
            if(EmptyCheckUtils.isNotEmpty(v.getValue())){
                formatModel.setFieldType(v.getValue().getFieldType());
                formatModel.setMaxLength(v.getValue().getMaxLength());
                formatModel.setPrecision(v.getValue().getPrecision());
                formatModel.setScale(v.getValue().getScale());
                allCellFormat.put(v.getKey(), formatModel);
            }
        });
        return allCellFormat;
    }

    /**
     * @see QueryFormulaService#queryDBFormulaByFormulaKey
     * @param formulaKey
     * @param templeId
     */
    @Override
    public String queryDBFormulaByFormulaKey(String formulaType,  String formulaKey ,String templeId){
        //查询公式
        List<FormulaVo> formulaVoList = QueryFormulaService.queryDBFormulaByFormulaKey("1", formulaKey ,templeId);
        List<FormulaVo> result = new ArrayList<>(4);
        // Each stored formula is copied field by field into a new FormulaVo, so the JSON holds
        // only these nine properties.
        for (FormulaVo formulaVo1Src : formulaVoList){
            FormulaVo formulaVo = new FormulaVo();
            formulaVo.setCellType(formulaVo1Src.getCellType());
            formulaVo.setFormula(formulaVo1Src.getFormula());
            formulaVo.setContent(formulaVo1Src.getContent());
            formulaVo.setDescribe(formulaVo1Src.getDescribe());
            formulaVo.setFormulaName(formulaVo1Src.getFormulaName());
            formulaVo.setFormulaKey(formulaVo1Src.getFormulaKey());
            formulaVo.setTitle(formulaVo1Src.getTitle());
            formulaVo.setName(formulaVo1Src.getName());
            formulaVo.setFormulaType(formulaVo1Src.getFormulaType());
            result.add(formulaVo);
        }
        return  JSONObject.toJSONString(result);
    }


    @Override
    public String queryDBCellConfig(String type, String startData, String endData, String templateid){
        // The range and type arguments are passed through unchanged, and the query result is
        // serialized with JsonUtil.
        List<FormulaVo> result = QueryFormulaService.queryDBCellConfig(type, startData, endData, templateid);
        return JsonUtil.toJson(result);
    }
}
