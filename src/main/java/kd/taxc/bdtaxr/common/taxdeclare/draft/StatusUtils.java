/*
 * Finds and deletes the drafts of one org for a given draft type, skssqq and skssqz range and
 * draft purpose. All three methods build the same five-part filter. deleteDraftByTemplateType
 * reuses it on the TSD001 draft tables and swaps in their date columns.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/** 申报底稿（tctb_draft_main：org、templatetype 底稿类型、startdate/enddate、draftpurpose 底稿用途、billno、billstatus）的查询与删除 */
public class StatusUtils {
    public static final String DRAFT_MAIN = "tctb_draft_main";

    /**
     * The positions are fixed: 0 templatetype, 1 org, 2 startdate, 3 enddate, 4 draftpurpose, and
     * deleteDraftByTemplateType replaces entries by these indexes. orgId must be numeric or
     * Long.valueOf throws, and the dates are parsed with DateUtils.stringToDate.
     */
    private static QFilter[] filters(String draftType, String orgId, String skssqq, String skssqz, String draftpurpose) {
        return new QFilter[]{new QFilter("templatetype", "=", draftType), new QFilter("org", "=", Long.valueOf(orgId)),
                new QFilter("startdate", "=", DateUtils.stringToDate(skssqq)), new QFilter("enddate", "=", DateUtils.stringToDate(skssqz)),
                new QFilter("draftpurpose", "=", draftpurpose)};
    }

    /** 组织该所属期该用途的底稿，无（或无底稿类型）为 null */
    public static DynamicObject queryOne(String draftType, String orgId, String skssqq, String skssqz, String draftpurpose) {
        // A blank type or org returns null before any parsing or query, so a blank org never
        // reaches Long.valueOf.
        if (StringUtil.isBlank(draftType) || StringUtil.isBlank(orgId)) {
            return null;
        }
        return QueryServiceHelper.queryOne(DRAFT_MAIN, "id,billno,billstatus,templatetype,draftpurpose,startdate,enddate,org",
                filters(draftType, orgId, skssqq, skssqz, draftpurpose));
    }

    public static void delete(String draftType, String orgId, String skssqq, String skssqz, String draftpurpose) {
        // A blank type or org deletes nothing; otherwise every draft matching all five conditions
        // is removed.
        if (StringUtil.isNotBlank(draftType) && StringUtil.isNotBlank(orgId)) {
            DeleteServiceHelper.delete(DRAFT_MAIN, filters(draftType, orgId, skssqq, skssqz, draftpurpose));
        }
    }

    /** 删除底稿模型（TSD001）中该模板底稿类型的底稿数据：主表及按 entryid 关联的明细 */
    public static void deleteDraftByTemplateType(TemplateEnum templateEnum, String orgId, String skssqq, String skssqz, String draftpurpose) {
        String draftType = templateEnum.getDraftType();
        if (StringUtil.isBlank(draftType) || StringUtil.isBlank(orgId)) {
            return;
        }
        QFilter[] filters = filters(draftType, orgId, skssqq, skssqz, draftpurpose);
        filters[0] = new QFilter("templatetype", "=", draftType);
        // The TSD001 main table keys the range by skssqq and skssqz rather than startdate and
        // enddate; the org and draftpurpose conditions stay as built.
        filters[2] = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
        filters[3] = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareMainTable(), "id", filters)) {
            ids.add(row.getLong("id"));
        }
        if (!ids.isEmpty()) {
            // The details go first, matched by entryid against the main ids, then the main rows.
            // When no main rows are found, nothing is deleted.
            DeleteServiceHelper.delete(MultiTableEnum.TSD001.getDeclareDetailTabled(), new QFilter[]{new QFilter("entryid", "in", ids)});
            DeleteServiceHelper.delete(MultiTableEnum.TSD001.getDeclareMainTable(), new QFilter[]{new QFilter("id", "in", ids)});
        }
    }
}
