/*
 * Thin wrappers over YbnsrService for finding a 2.0 declaration main table by organization,
 * template type and period or by id, plus a builder for the audit fields written when a main table
 * is saved.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** 2.0 申报主表查询（见 YbnsrService）与主表的制单信息 */
public class YbnsrServiceHelper {
    public static DynamicObject queryYbnsrWithEx(String orgId, String templateType, String skssqq, String skssqz, Map<String, Object> extendParams) {
        return YbnsrService.queryYbnsr(orgId, templateType, skssqq, skssqz, extendParams);
    }

    public static DynamicObject queryYbnsrWithId(String sbbid) {
        return YbnsrService.queryYbnsr(sbbid);
    }

    /** 主表#修改人、修改时间（isNew 时另有创建人、创建时间）：当前用户、当前时间 */
    public static Map<String, String> getAdditionalInfo(String mainTable, boolean isNew) {
        Map<String, String> info = new HashMap<>(8);
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        // One timestamp is taken and reused, so modify and create times in the same call are
        // identical.
        String now = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        // Keys are prefixed with the main table name and "#", for example "t#modifier" for table
        // t.
        info.put(mainTable + "#modifier", user);
        info.put(mainTable + "#modifytime", now);
        // Creator fields are added only for a new record, so updates leave the original creator
        // and creation time untouched.
        if (isNew) {
            info.put(mainTable + "#creator", user);
            info.put(mainTable + "#createtime", now);
        }
        return info;
    }
}
