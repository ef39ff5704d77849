/*
 * Lists ids of valid taxation systems sorted by number, where valid means no expiry date or an
 * expiry date not yet passed.
 */
package kd.taxc.bdtaxr.common.helper.bd.taxationsys;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** 有效的税收制度（bd_taxationsys：失效日期 expdate 为空或未到） */
public class TaxAtionsysDataServiceHelper {
    public static TaxResult<List<Long>> queryValidTaxationsys() {
        // The expiry date is compared with the current time, so a system expiring earlier today is
        // excluded.
        QFilter valid = new QFilter("expdate", "is null", null).or("expdate", ">=", new Date());
        return TaxResult.success(QueryServiceHelper.query("bd_taxationsys", "id", new QFilter[]{valid}, "number").stream()
                .map(d -> d.getLong("id")).collect(Collectors.toList()));
    }
}
