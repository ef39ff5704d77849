package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface RiskDataService {
    /**
     * 获取风险数据
     *
     * @param orgId
     * @param taxType
     * @param shssqlx
     * @param shssrq
     * @return
     */
    @Deprecated
    List<Map<String, String>> queryTctrcResultMapList(Long orgId, String taxType, String shssqlx, String shssrq);

    /**
     * 获取风险数据
     *
     * @param requestModel
     * @return
     */
    List<Map<String, String>> queryTctrcResult(DeclareRequestModel requestModel);

    /**
     * 获取该税种风险数据
     *
     * @param taxType
     * @param skssqs
     * @param skssqz
     * @return
     */
    List<Map<String, String>> queryTctrcResultByTax(String taxType, Date skssqs, Date skssqz);
}
