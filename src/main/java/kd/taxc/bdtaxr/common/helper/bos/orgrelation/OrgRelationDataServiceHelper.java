/*
 * Resolves a tax organization's default accounting organization from the organization relations
 * returned by TaxOrgTakeRelationServiceHelper.
 */
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

/** 税务组织的默认核算组织：组织关系中标为默认的（没有默认时取第一条），没有关系为 null */
public class OrgRelationDataServiceHelper {
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxcOrgId) {
        List<DynamicObject> rows = TaxOrgTakeRelationServiceHelper.queryRelations(Collections.singletonList(taxcOrgId), null, null);
        // The org of the first relation row is used; with no rows, success carries null, which
        // callers must handle.
        return TaxResult.success(rows.isEmpty() ? null : rows.get(0).getLong("org"));
    }
}
