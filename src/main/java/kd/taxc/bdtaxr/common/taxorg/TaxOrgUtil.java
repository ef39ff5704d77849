/*
 * Reads a taxpayer field from a tax organization object. When the object's own value is null or
 * empty, it queries bastax_taxorg for a row whose id or org equals the object's primary key.
 */
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 税务组织（bastax_taxorg）的纳税人名称、纳税人识别号：引用对象上没有时按其 id（即组织 id）查税务组织 */
public class TaxOrgUtil {
    public static String getTaxpayer(DynamicObject taxOrg) {
        return get(taxOrg, "taxpayer");
    }

    public static String getUnifiedsocialcode(DynamicObject taxOrg) {
        return get(taxOrg, "unifiedsocialcode");
    }

    private static String get(DynamicObject taxOrg, String field) {
        if (taxOrg == null) {
            // A null organization gives null without querying.
            return null;
        }
        String value = taxOrg.getString(field);
        if (value == null || value.isEmpty()) {
            DynamicObject row = QueryServiceHelper.queryOne("bastax_taxorg", field, new QFilter[]{
                    new QFilter("id", "=", taxOrg.getPkValue()).or(new QFilter("org", "=", taxOrg.getPkValue()))});
            // When no row matches, the original null or empty value is returned.
            value = row == null ? value : row.getString(field);
        }
        return value;
    }
}
