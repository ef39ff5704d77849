/*
 * Declares how tax declarations are saved. A declaration's cached state is built from JSON,
 * several string maps and the request/response models. Risk-indicator rows are saved per table key
 * and tab index, with deleted rows given separately. Declaration data can also be saved from a
 * DTO.
 */
package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;

public interface SavetaxDeclareService {
    /**
     * 保存申报缓存
     *
     * @param json
     * @param paraMeterMap
     * @return
     */
    Map<String, String> saveTaxDeclare(String json, Map<String, String> paraMeterMap, Map<String, String> qxMap_, Map<String, String> uiState, DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> retMap_);

    /**
     * 保存风险指标
     *
     * @param tableKey
     * @param tableRow
     * @param deletedRow
     * @param tabIndex
     * @return
     */
    boolean saveRiskItem(String tableKey, List<Map<String, String>> tableRow, List<Map<String, String>> deletedRow, int tabIndex);

    /**
     * Unlike saveRiskItem's boolean, this reports its outcome as a BaseResult.
     */
    BaseResult saveTaxDeclareData(TaxDeclareSaveDataDto taxDeclareSaveDataDto);
}
