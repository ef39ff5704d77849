/*
 * Loads parameter-apply records (tctb_param_apply) whose org is in the given ids, reading only id,
 * org and billstatus, and returns them in a success result.
 */
package kd.taxc.bdtaxr.common.helper.tctb.taxcparamapply;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** 税务参数配置申请（申报级次，tctb_param_apply，org 为税务组织） */
public class TaxcParamApplyDataServiceHelper {
    public static final String PARAM_APPLY = "tctb_param_apply";

    public static TaxResult<List<DynamicObject>> getTaxcParamApplyByOrgIds(List<Long> orgIds) {
        // The list from Arrays.asList has a fixed size, so callers cannot add or remove elements.
        return TaxResult.success(Arrays.asList(BusinessDataServiceHelper.load(PARAM_APPLY, "id,org,billstatus",
                new QFilter[]{new QFilter("org", "in", orgIds)})));
    }
}
