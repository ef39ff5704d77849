/*
 * Checks a batch of declaration bills before a submit or audit operation. For each bill with an
 * organization for which the license check returns false, it asks the risk data service for
 * results matching the bill's template type number and its skssqq to skssqz period. When any come
 * back, it records a localized message under the bill id. The result carries every collected
 * message and is marked successful only when none were found.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.RiskDataServiceImpl;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/** 风控校验：提交、审核时，有风控（tctrc）许可的组织若所属期存在未处理的风险，不允许操作 */
public class RiskControlUtils {
    /**
     * For any other operate key the loop is skipped, so the result is a success with an empty map.
     */
    private static final List<String> CHECK_OPS = Arrays.asList("submit", "audit");

    /** 结果 data 为 申报表 id -> 错误信息；无错误时 success */
    public static TaxResult<Map<String, String>> checkRiskControlResultForValidator(List<DynamicObject> declares, String operateKey,
            String entityName) {
        Map<String, String> errors = new HashMap<>(4);
        if (CHECK_OPS.contains(operateKey)) {
            for (DynamicObject declare : declares) {
                DynamicObject org = declare.getDynamicObject("org");
                // A null org, or a true license check, skips the bill without querying risk data.
                if (org == null || LicenseCheckServiceHelper.check(org.getLong("id"), null, "tctrc")) {
                    continue;
                }
                if (!new RiskDataServiceImpl().queryTctrcResultByTax(declare.getString("templatetype.number"),
                        declare.getDate("skssqq"), declare.getDate("skssqz")).isEmpty()) {
                    // The message puts the bill number and the raw operate key into the two
                    // placeholders.
                    errors.put(declare.getString("id"), String.format(ResManager.loadKDString("%1$s存在未处理的风险事项，不能%2$s。",
                            "RiskControlUtils_0", "taxc-bdtaxr-common"), declare.getString("billno"), operateKey));
                }
            }
        }
        TaxResult<Map<String, String>> result = new TaxResult<>();
        result.setSuccess(errors.isEmpty());
        result.setData(errors);
        return result;
    }
}
