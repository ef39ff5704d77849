/*
 * Declares the formula operations for tax declaration templates. Cell values are computed on page
 * load and again when a linked cell changes. Check formulas run either for page review or for
 * calls from the declaration service. Stored formulas and cell configuration can be read, or a
 * formula deleted, per template. Calculations return cell-keyed string maps, checks return one map
 * per result, and the query methods return serialized strings.
 */
package kd.taxc.bdtaxr.business.formula;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;

public interface FormulaService {

    /**
     * initCal:(页面初始化调用). <br/>
     */
    Map<String, String> initCal(FormulaCalVo formulaVo);

    /**
     * cal:(页面联动调用). <br/>
     */
    Map<String, String> cal(FormulaCalVo formulaVo);

    /**
     * 复核核对公式计算方法.(页面调用)
     *
     * @param formulaCalVoStr 序列化的 FormulaCalVo
     */
    List<Map<String, String>> checkFormula(String formulaCalVoStr);

    /**
     * checkFormula(申报服务调用).<br/>
     *
     * @param requestModelStr 序列化的 {@link DeclareRequestModel}
     */
    @Deprecated
    List<Map<String, String>> checkFormula(String requestModelStr, Map<String, String> dataResult, Map<String, String> businessDataResult);

    /**
     * checkFormulas(申报服务调用).<br/>
     */
    @Deprecated
    List<Map<String, String>> checkFormulas(DeclareRequestModel requestModel, Map<String, String> dataResult, Map<String, String> businessDataResult);

    /**
     * checkFormulasNew(申报服务调用).<br/>
     */
    List<Map<String, String>> checkFormulasNew(DeclareRequestModel requestModel, Map<String, String> dataResult, Map<String, String> businessDataResult, List<DynamicRowModel> dynRowList);

    /**
     * multiCheckFormulas(复核核对).<br/>
     */
    List<Map<String, String>> multiCheckFormulas(DeclareRequestModel requestModel, Map<String, String> dataMap, List<FormulaVo> formula);

    /**
     * getCellFormulas:(获取单元格公式，序列化为字符串). <br/>
     *
     * @param templeId
     */
    String getCellFormulas(Long templeId);

    /**
     * deleteFormulaByKeyAndType:(根据模板ID+公式标识删除公式). <br/>
     *
     * @return boolean
     */
    boolean deleteFormulaByKeyAndType(String formulaType, String formulaKey, Long templeId);

    /**
     * Returns stored formulas that match a formula key within a template, serialized as JSON. Here
     * the template id is a String, while getCellFormulas and deleteFormulaByKeyAndType take a
     * Long.
     */
    String queryDBFormulaByFormulaKey(String formulaType,  String formulaKey ,String templeId);

    /**
     * Returns cell configuration for a template, filtered by type and a start/end pair, serialized
     * as JSON. Start and end arrive as strings.
     */
    String queryDBCellConfig(String type, String startData, String endData, String templateid);
}
