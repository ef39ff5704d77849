/*
 * Turns template page requests into calls on the formula engine. Each entry point copies request
 * fields and caller-supplied metadata into a FormulaCalVo, hands it to a FormulaServiceImpl and
 * returns that service's string map. cal serves page linkage and loading by merging parameters
 * with changed cells. initCal runs the request's formulas over its data map and pairs the result
 * with the service's error info. getDynRowData passes dynamic row models on as JSON.
 */
package kd.taxc.bdtaxr.business.formula;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl;
import kd.taxc.bdtaxr.business.template.impl.DynamicRowMSServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.request.FormulaRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.FormulaCalResult;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TemplateFormulaSerivce {

    private static Log logger = LogFactory.getLog(TemplateFormulaSerivce.class);

    /**
     * Each instance holds its own service, so the error info read in initCal comes from this
     * object's engine.
     */
    private FormulaServiceImpl formulaService = new FormulaServiceImpl();

    /**
     * Static, so every instance of this class shares one dynamic-row service.
     */
    private static DynamicRowMSServiceImpl dynamicRowMSServiceImpl = new DynamicRowMSServiceImpl();

    /**
     * cal:(页面联动/页面加载). <br/>
     */
    public Map<String, String> cal(FormulaRequestModel formulaRequestModel, Map<String, String> metaDataMap) {
        long time = System.currentTimeMillis();
        logger.info("页面刷新开始取数据时间:" + (System.currentTimeMillis() - time));
        FormulaCalVo formulaCalVo = new FormulaCalVo();
        formulaCalVo.setParamMap(formulaRequestModel.getParamMap());
        formulaCalVo.setBusinessParam(formulaRequestModel.getRuleParamMap());
        formulaCalVo.setCellKey(formulaRequestModel.getCellKey());
        formulaCalVo.setCellValue(formulaRequestModel.getCellValue());
        formulaCalVo.setTemplateId(formulaRequestModel.getTemplateId());
        formulaCalVo.setMetadataMap(metaDataMap);
        List<DynamicRowModel> list = formulaRequestModel.getDynRowList();
        // Parameter values are turned into text with String.valueOf. For example, {rate: 0.13}
        // becomes {rate: "0.13"}, and a null value becomes the text "null".
        Map<String, String> initDbMap = new HashMap<>();
        if(formulaRequestModel.getParamMap() != null) {
            formulaRequestModel.getParamMap().entrySet().stream().forEach(v ->
                initDbMap.put(v.getKey(), String.valueOf(v.getValue()))
            );
        }
        // Added after the parameters, so a changed cell wins over a parameter with the same key:
        // param a=1 with change a=2 leaves a="2".
        initDbMap.putAll(formulaRequestModel.getChangeMap());
        formulaCalVo.setDataMap(initDbMap);
        formulaCalVo.setDynRowList(list);
        Map<String, String> apiResult = formulaService.cal(formulaCalVo);
        logger.info("计算时间:" + (System.currentTimeMillis() - time));
        return apiResult;
    }

    public FormulaCalResult initCal(FormulaRequestModel formulaRequestModel, Map<String, String> metaDataMap, Map<String, EntityField> metaTypeMap) {
        FormulaCalVo formulaModel = new FormulaCalVo();
        formulaModel.setTemplateId(formulaRequestModel.getTemplateId());
        formulaModel.setParamMap(formulaRequestModel.getParamMap());
        formulaModel.setBusinessParam(formulaRequestModel.getRuleParamMap());
        formulaModel.setMetadataMap(metaDataMap);
        formulaModel.setMetaTypeMap(metaTypeMap);
        formulaModel.setDataMap(formulaRequestModel.getDataMap());
        formulaModel.setFormulas(formulaRequestModel.getFormulas());
        long t1 = System.currentTimeMillis();
        logger.info("开始调用公式服务计算----");
        Map<String, String> apiResult = formulaService.initCal(formulaModel);
        long t2 = System.currentTimeMillis();
        logger.info("调用公式服务计算耗时：{}", Long.valueOf(t2 - t1));
        // Error info is read only after initCal returns, so it reflects the run that just finished
        // on this instance's service.
        FormulaCalResult result = new FormulaCalResult(formulaService.getErrorInfo(), apiResult);
        return result;
    }

    /**
     * 获取动态行数据
     */
    public Map<String, Object> getDynRowData(List<DynamicRowModel> list) {
        // The list is serialized with fastjson, so the row service receives a JSON array string,
        // not the model objects.
        return dynamicRowMSServiceImpl.getDynRowData(JSONObject.toJSONString(list));
    }
}
