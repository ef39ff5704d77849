/*
 * Supports tax-code lookup. callTaxCodeServiceByCondition forwards every condition to the ttc
 * TtcCalculateService and returns its reply as a TaxResult. toDetails turns a loaded tax code's
 * entryentity rows into TaxcodeDetailDto objects, skipping rows outside the valid date. It loads
 * each row's result object from the entity named in resultsource.
 */
package kd.taxc.bdtaxr.common.helper.ttc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;

/**
 * 计税服务找税码（交计税服务 ttc）；税码（bd_taxcode：number、name、taxcodetype，
 * 结果分录 entryentity：resultsource 结果实体、resultid 结果 id、startdate、enddate）的结果明细。
 */
public class TtcCalculateServiceHelper {
    public static final String TAX_CODE = "bd_taxcode";
    /** toDetails 读取的税码字段 */
    public static final String TAX_CODE_FIELDS = "id,number,name,taxcodetype,entryentity";

    /**
     * 调用计税服务（ttc）按条件找可用税码的结果明细（validDate 当日有效）：组织、国家、税收制度、标签、税种、税目、地址、资质、环节。
     */
    @SuppressWarnings("unchecked")
    public static TaxResult<List<TaxcodeDetailDto>> callTaxCodeServiceByCondition(Long orgId, Long country, Long taxationsys,
            String ttctag, Date validDate, List<Long> taxTypeList, List<Map<Long, Long>> taxProductList,
            List<Map<Long, Long>> addressTypeList, List<Map<Long, Long>> taxAptitudeList, List<Map<Long, Long>> processList) {
        // No exception is caught here. A reply that is not a TaxResult throws ClassCastException
        // at this cast.
        return (TaxResult<List<TaxcodeDetailDto>>) DispatchServiceHelper.invokeBizService("taxc", "ttc", "TtcCalculateService",
                "callTaxCodeServiceByCondition", orgId, country, taxationsys, ttctag, validDate, taxTypeList, taxProductList,
                addressTypeList, taxAptitudeList, processList);
    }

    /** 税码的结果明细；validDate 为空时取全部结果行 */
    public static List<TaxcodeDetailDto> toDetails(DynamicObject code, Date validDate) {
        List<TaxcodeDetailDto> details = new ArrayList<>();
        for (DynamicObject row : code.getDynamicObjectCollection("entryentity")) {
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            // && binds tighter than ||, so with a date a row is dropped only when it starts after
            // validDate or ends before it. Null bounds are open, and a start or end equal to
            // validDate is kept. Example: start on the 10th and validDate the 5th means the row is
            // skipped.
            if (validDate != null && (start != null && start.after(validDate) || end != null && end.before(validDate))) {
                continue;
            }
            String source = row.getString("resultsource");
            long resultId = row.getLong("resultid");
            // A null or empty source skips the load, leaving the result, its number and its name
            // null. A non-empty source loads resultId from that entity.
            DynamicObject result = source == null || source.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(resultId, source);
            TaxcodeDetailDto dto = new TaxcodeDetailDto(code.getLong("id"), code.getString("number"), code.getString("name"),
                    code.getLong("taxcodetype.id"), source, resultId, result == null ? null : result.getString("number"),
                    result == null ? null : result.getString("name"), result);
            // The rate type is set only when the result entity has a taxratetype field; otherwise
            // the DTO keeps its default.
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
