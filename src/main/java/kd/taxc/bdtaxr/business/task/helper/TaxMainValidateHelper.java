/*
 * Decides whether an organization's registration date leaves a period that needs a declaration,
 * comparing registertime with executeTime by month or by year.
 * buildResponseIfRegisterTimeAfterExecuteTime loads the org's main record and applies the monthly
 * rule, while registerTimeBeforeExecuteTime picks the rule from a tax category.
 */
package kd.taxc.bdtaxr.business.task.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.EngineResponse;

public class TaxMainValidateHelper {

    /**
     * Returns null both when the lookup fails and when registration is early enough, so callers
     * proceed on null.
     */
    public static EngineResponse buildResponseIfRegisterTimeAfterExecuteTime(Long orgId, Date executeTime) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if (result != null && result.isSuccess()) {
            DynamicObject data = result.getData();
            if (!registerTimeBeforeExecuteTimeAtMonth(data, executeTime))
                return EngineResponse.failByMsgCode(ResManager.loadKDString("该组织本月新注册登记，本月无需申报。", "TaxMainValidateHelper_0", "taxc-bdtaxr"), "");
        }
        return null;
    }

    public static boolean registerTimeBeforeExecuteTime(DynamicObject data, Date executeTime, String category) {
        if (category == null) {
            return true;
        }
        // "zzs" and "qysdsjb" use the monthly rule, "qysdsnb" the yearly one, and null or any
        // other category passes.
        switch (category) {
            case "zzs":
            case "qysdsjb":
                return registerTimeBeforeExecuteTimeAtMonth(data, executeTime);
            case "qysdsnb":
                return registerTimeBeforeExecuteTimeAtYear(data, executeTime);
            default:
                return true;
        }
    }

    public static boolean registerTimeBeforeExecuteTimeAtMonth(DynamicObject data, Date executeTime) {
        // Registration is moved to the first day of its month, so any executeTime inside the
        // registration month gives a non-positive difference and false.
        Date firstDayOfRegisterTime = DateUtils.getFirstDateOfMonth(data.getDate("registertime"));
        return DateUtils.monthOfD1MinusD2(executeTime, firstDayOfRegisterTime) > 0;
    }

    public static boolean registerTimeBeforeExecuteTimeAtYear(DynamicObject data, Date executeTime) {
        // Only calendar years are compared: registered in December and executed in January of the
        // next year gives 1, so true.
        return DateUtils.getYearOfDate(executeTime) - DateUtils.getYearOfDate(data.getDate("registertime")) > 0;
    }
}
