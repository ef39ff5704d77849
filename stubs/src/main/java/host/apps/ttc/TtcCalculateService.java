package host.apps.ttc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.helper.ttc.TtcCalculateServiceHelper;

/**
 * Other-app stand-in (ttc, tax calculation): finds the enabled tax codes of the store (bd_taxcode) for the caller's
 * conditions: tax types, taxation system and tag when given; org, tax area group (addressTypeList), tax product,
 * aptitude and process (the keys of their maps) where the code names one, a code without one fits all. Their
 * result rows valid on the date, by code number.
 */
public class TtcCalculateService {
    public TaxResult<List<TaxcodeDetailDto>> callTaxCodeServiceByCondition(Long orgId, Long country, Long taxationsys,
            String ttctag, Date validDate, List<Long> taxTypeList, List<Map<Long, Long>> taxProductList,
            List<Map<Long, Long>> addressTypeList, List<Map<Long, Long>> taxAptitudeList, List<Map<Long, Long>> processList) {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and("taxtype", "in", taxTypeList);
        if (taxationsys != null && taxationsys != 0L) {
            filter = filter.and("taxationsys", "=", taxationsys);
        }
        if (ttctag != null && !ttctag.isEmpty()) {
            filter = filter.and("ttctag", "=", ttctag);
        }
        filter = filter.and(new QFilter("org", "=", orgId).or("org", "is null", null));
        filter = fits(filter, "taxareagroup", addressTypeList);
        filter = fits(filter, "taxproduct", taxProductList);
        filter = fits(filter, "aptitude", taxAptitudeList);
        filter = fits(filter, "process", processList);
        List<TaxcodeDetailDto> details = new ArrayList<>();
        for (DynamicObject code : BusinessDataServiceHelper.load(TtcCalculateServiceHelper.TAX_CODE,
                TtcCalculateServiceHelper.TAX_CODE_FIELDS, new QFilter[]{filter}, "number")) {
            details.addAll(TtcCalculateServiceHelper.toDetails(code, validDate));
        }
        return TaxResult.success(details);
    }

    /** The codes without the field, or whose field is one of the keys of the conditions. */
    private static QFilter fits(QFilter filter, String field, List<Map<Long, Long>> conditions) {
        Set<Long> keys = new HashSet<>();
        if (conditions != null) {
            conditions.forEach(m -> keys.addAll(m.keySet()));
        }
        QFilter none = new QFilter(field, "is null", null);
        return filter.and(keys.isEmpty() ? none : new QFilter(field, "in", new ArrayList<>(keys)).or(none));
    }
}
