/*
 * Defines per-template-type hooks for declare reports and drafts. Implementations must supply the
 * existing report id, the model id and the bill number, and may override the three defaults for
 * formula parameters, an extra main-table filter and the lock key.
 */
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 3.0 申报表/底稿按模板类型的扩展：已有申报表 id、模型 id、单据编号、公式参数、主表附加查询条件、新增锁的唯一键。
 */
public interface DeclareReportService {

    /** 组织(orgid)、所属期(skssqq/skssqz)、模板类型(templatetype)等条件下已有申报表的 id，无则 null */
    Long getSbbId(Map<String, String> params);

    Long getModleId();

    String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams);

    /** 公式计算的附加参数（新的可写 Map，实现类在其上追加） */
    default Map<String, String> getFormmulaParams() {
        return new HashMap<>();
    }

    /** 申报主表查询的附加条件，无则 null */
    default QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams) {
        return null;
    }

    /** 组织_所属期起_所属期止_模板类型 */
    default String getUniKey(Map<String, String> mainTableMap) {
        // Missing keys print as null; a map holding only org 100 gives "100_null_null_null".
        return String.format("%s_%s_%s_%s", mainTableMap.get("org"), mainTableMap.get("skssqq"),
                mainTableMap.get("skssqz"), mainTableMap.get("templatetype"));
    }
}
