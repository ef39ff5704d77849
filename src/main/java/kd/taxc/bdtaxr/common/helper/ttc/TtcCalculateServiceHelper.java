package kd.taxc.bdtaxr.common.helper.ttc;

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

/**
 * 计税服务找税码：税码（bd_taxcode：number、name、taxcodetype、taxationsys、taxtype、taxareagroup、ttctag、enable，
 * 结果分录 entryentity：resultsource 结果实体、resultid 结果 id、startdate、enddate）。
 */
public class TtcCalculateServiceHelper {
    public static final String TAX_CODE = "bd_taxcode";

    /**
     * 按条件找可用税码的结果明细（validDate 当日有效）：税收制度、税种（taxTypeList）、地址（addressTypeList 的键为税收辖区）、标签。
     * orgId、country 及税目、资质、环节条件本平台的税码不区分。
     */
    public static TaxResult<List<TaxcodeDetailDto>> callTaxCodeServiceByCondition(Long orgId, Long country, Long taxationsys,
            String ttctag, Date validDate, List<Long> taxTypeList, List<Map<Long, Long>> taxProductList,
            List<Map<Long, Long>> addressTypeList, List<Map<Long, Long>> taxAptitudeList, List<Map<Long, Long>> processList) {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and("taxtype", "in", taxTypeList);
        if (taxationsys != null && taxationsys != 0L) {
            filter = filter.and("taxationsys", "=", taxationsys);
        }
        if (ttctag != null && !ttctag.isEmpty()) {
            filter = filter.and("ttctag", "=", ttctag);
        }
        Set<Long> areas = new HashSet<>();
        if (addressTypeList != null) {
            addressTypeList.forEach(m -> areas.addAll(m.keySet()));
        }
        if (!areas.isEmpty()) {
            filter = filter.and(new QFilter("taxareagroup", "in", new ArrayList<>(areas)).or("taxareagroup", "is null", null));
        }
        List<TaxcodeDetailDto> details = new ArrayList<>();
        for (DynamicObject code : BusinessDataServiceHelper.load(TAX_CODE, "id", new QFilter[]{filter}, "number")) {
            details.addAll(toDetails(code, validDate));
        }
        return TaxResult.success(details);
    }

    /** 税码的结果明细；validDate 为空时取全部结果行 */
    public static List<TaxcodeDetailDto> toDetails(DynamicObject code, Date validDate) {
        List<TaxcodeDetailDto> details = new ArrayList<>();
        for (DynamicObject row : code.getDynamicObjectCollection("entryentity")) {
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            if (validDate != null && (start != null && start.after(validDate) || end != null && end.before(validDate))) {
                continue;
            }
            String source = row.getString("resultsource");
            long resultId = row.getLong("resultid");
            DynamicObject result = source == null || source.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(resultId, source);
            TaxcodeDetailDto dto = new TaxcodeDetailDto(code.getLong("id"), code.getString("number"), code.getString("name"),
                    code.getLong("taxcodetype.id"), source, resultId, result == null ? null : result.getString("number"),
                    result == null ? null : result.getString("name"), result);
            if (result != null && result.containsProperty("taxratetype")) {
                dto.setTaxrateType(result.getLong("taxratetype.id"));
            }
            dto.setStartDate(start);
            dto.setEndDate(end);
            details.add(dto);
        }
        return details;
    }
}
