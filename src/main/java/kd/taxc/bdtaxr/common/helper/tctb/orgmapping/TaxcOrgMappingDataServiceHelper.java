/*
 * Loads organization mappings for a list of tax organizations.
 */
package kd.taxc.bdtaxr.common.helper.tctb.orgmapping;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** 组织映射关系（tctb_org_mapping，org 为税务组织） */
public class TaxcOrgMappingDataServiceHelper {
    public static final String ORG_MAPPING = "tctb_org_mapping";

    public static TaxResult<List<DynamicObject>> getOrgMappingByOrgIds(List<Long> orgIds) {
        // The loaded array is wrapped with Arrays.asList, so the returned list has a fixed size
        // and cannot grow or shrink.
        return TaxResult.success(Arrays.asList(BusinessDataServiceHelper.load(ORG_MAPPING, "id,org,status,number",
                new QFilter[]{new QFilter("org", "in", orgIds)})));
    }
}
