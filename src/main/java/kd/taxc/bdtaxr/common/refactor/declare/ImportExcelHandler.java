/*
 * Excel import handler for declare reports, built on the default import service. It adds two
 * defaults: one collects main-record values from the parsed sheets, and the other refuses the
 * import when a matching report is already paid.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 2.0 申报表 Excel 引入的处理：校验与取数沿用 DeclareReportImportService，另加申报主表信息与缴款记录校验
 */
public interface ImportExcelHandler extends DeclareReportImportService {

    /** Excel 上申报主表(tcvat_nsrxx)各字段的值：字段 -> 值 */
    default Map<String, Object> parseDeclareMainInfos(Map<String, String> excelDataMap,
                                                      Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps) {
        // Each entry key locates its cell in excelDataMap. Only cells mapped to the tcvat_nsrxx
        // entity with non-blank text are kept, trimmed. If two cells map to the same field, the
        // one visited later overwrites the earlier one.
        Map<String, Object> infos = new HashMap<>(16);
        for (List<Map.Entry<String, EntityField>> cells : sheetsMaps.values()) {
            for (Map.Entry<String, EntityField> cell : cells) {
                String value = excelDataMap.get(cell.getKey());
                if ("tcvat_nsrxx".equals(cell.getValue().getEntityId()) && value != null && !value.trim().isEmpty()) {
                    infos.put(cell.getValue().getFieldId(), value.trim());
                }
            }
        }
        return infos;
    }

    /** 所属期已有已缴款的申报表时不能引入 */
    default void checkPayRecord(String orgId, Date startDate, Date endDate, String templateType) {
        List<String> ids = new ArrayList<>();
        // Reports must match the org, the type and both period dates exactly; orgId must be
        // numeric text, otherwise Long.valueOf throws.
        for (DynamicObject row : QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{
                new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("type", "=", templateType),
                new QFilter("skssqq", "=", startDate), new QFilter("skssqz", "=", endDate)})) {
            ids.add(row.getString("id"));
        }
        // The pay-record lookup runs only when at least one report id was found; a record for any
        // of those ids with paystatus 1 raises the error.
        if (!ids.isEmpty() && QueryServiceHelper.exists("bdtaxr_pay_record",
                new QFilter[]{new QFilter("sbbid", "in", ids), new QFilter("paystatus", "=", "1")})) {
            throw new KDBizException(ResManager.loadKDString("该所属期的申报表已缴款，不能引入。", "ImportExcelHandler_0", "taxc-bdtaxr"));
        }
    }
}
