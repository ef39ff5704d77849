/*
 * Calls the tctrc RiskService.getRiskMetricsResult through the dispatch service with the template
 * type, period start and end, organization, draft purpose and declaration id. It returns the reply
 * as a list of string maps.
 */
package kd.taxc.bdtaxr.common.helper.tctrc;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** 风险指标结果：调税务风险（tctrc）的 RiskService.getRiskMetricsResult，调用失败时为失败结果 */
public class RiskResultHelper {
    @SuppressWarnings("unchecked")
    public static TaxResult<List<Map<String, String>>> getRiskMetricsResult(String templateType, String skssqq, String skssqz, Long orgId,
                                                                          String draftPurpose, String sbbid) {
        // Only KDException becomes a fail result carrying its message. Other exceptions, including
        // a ClassCastException when the reply is not a List, propagate to the caller.
        try {
            Object result = DispatchServiceHelper.invokeBizService("taxc", "tctrc", "RiskService", "getRiskMetricsResult",
                    templateType, skssqq, skssqz, orgId, draftPurpose, sbbid);
            return TaxResult.success((List<Map<String, String>>) result);
        } catch (KDException e) {
            return TaxResult.fail(e.getMessage());
        }
    }
}
