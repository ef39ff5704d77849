package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardVo;

public interface DeclareReportCalculateService {

    /**
     * 申报模型计算结束
     *
     * @param declareModel 计算前参数，基础清洗后
     * @param data         计算结果，基础清洗后
     * @param dynRowList   二次计算时，传入的行数据模型，一次计算为空
     * @param typeMap      字段类型
     * @return
     */

    default DeclareResponseModel afterCalculate(DeclareRequestModel declareModel, DeclareResponseModel data, List<DynamicRowModel> dynRowList, Map<String, EntityField> typeMap) {
        return data;
    }

    /**
     * 模型计算结束
     *
     * @param showData 原始数据
     * @return
     */
    default Map<String, String> afterCalculate(Map<String, String> showData) {
        return showData;
    }

    /**
     * 基础清洗、勾稽前，自定义调整生成最终数据
     *
     * @param requestModel
     * @param responseModel
     * @param currentMap
     * @return
     */
    default Map<String, String> customAdjustAndCascade(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> currentMap) {
        return currentMap;
    }

    /**
     * 报表填报界面表样多行加计效果
     *
     * @param requestModel
     * @param responseModel
     * @param currentMap
     * @return
     */
    default List<BorderCardVo> getDeclareTaxDataBoard(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> currentMap) {
        return null;
    }

    /**
     * 逻辑运算前处理
     *
     * @param requestModel
     * @param context
     * @param data
     * @param formulaCalVo
     * @param formulas
     * @param variableKeys
     */
    default void beforeCalFormula(DeclareRequestModel requestModel, CalFormulaContext context, Map<String, String> data, FormulaCalVo formulaCalVo,
                                  FormulaCollectionVo formulas, Map<String, String> variableKeys) {
    }

    /**
     * 逻辑运算后处理
     *
     * @param requestModel
     * @param context
     * @param data
     * @param formulaCalVo
     * @param formulas
     * @param variableKeys
     */
    default void afterCalFormula(DeclareRequestModel requestModel, CalFormulaContext context, Map<String, String> data, FormulaCalVo formulaCalVo,
                                 FormulaCollectionVo formulas, Map<String, String> variableKeys) {
    }

    /**
     * 获取本次变动因子
     *
     * @param responseModel
     * @param changeCellMap
     * @return
     */
    default Map<String, String> getVariableKeys(DeclareResponseModel responseModel, Map<String, String> changeCellMap) {
        Map<String, Map<String, String>> vriableKeysCollectionMap = responseModel.getVariableKeys();
        Map<String, String> varibleKeyList = new HashMap<>(1);
        for (Map.Entry<String, String> argsMap : changeCellMap.entrySet()) {
            String cellId = argsMap.getKey().toString();
            if (vriableKeysCollectionMap.get(cellId) != null) {
                varibleKeyList.putAll(vriableKeysCollectionMap.get(cellId));
            }
        }
        return varibleKeyList;
    }

}
