/*
 * Finds the tax main record whose organization's unified social credit code equals nsrsbh, and
 * returns the requested attribute of its registered address region. Returns "" when no record
 * matches.
 */
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 纳税人公共信息：按纳税人识别号取纳税主体注册地行政区划的属性（如 number 行政区划代码） */
public class CommonInfoUtil {
    public static String getAreaInfo(String nsrsbh, String field) {
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "registeraddress." + field + " as area",
                new QFilter[]{new QFilter("taxorg.unifiedsocialcode", "=", nsrsbh)});
        return taxMain == null ? "" : taxMain.getString("area");
    }
}
