/*
 * Writes operation log records, saving one record immediately per call. Each record carries the
 * business object, operation name and description, organization, current user and current time. It
 * also carries either a tax type or a business app that tells where it belongs.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志：记录用户对申报表/底稿等业务对象做的操作（操作名称、描述、业务对象、组织、用户、时间）。
 */
public class OperatorDialogUtils {
    public static final String LOG_ENTITY = "bdtaxr_operate_log";

    /** 按税种/模板类型（zzs、qysds、模板类型编码…）记录 */
    public static void operateDialog(String taxType, String entityNumber, String operateName, String operateDescription) {
        // Defaults the organization to the current request's org.
        operateDialog(taxType, entityNumber, operateName, operateDescription, RequestContext.get().getOrgId());
    }

    public static void operateDialog(String taxType, String entityNumber, String operateName, String operateDescription, long orgId) {
        DynamicObject log = newLog(entityNumber, operateName, operateDescription, orgId);
        log.set("taxtype", taxType);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** 按业务应用记录 */
    public static void operateDialogByAppid(String appId, String entityNumber, String operateName, String operateDescription) {
        // Sets bizapp instead of taxtype, and the organization is always the current request's.
        DynamicObject log = newLog(entityNumber, operateName, operateDescription, RequestContext.get().getOrgId());
        log.set("bizapp", appId);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static DynamicObject newLog(String entityNumber, String operateName, String operateDescription, long orgId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("bizobj", entityNumber);
        log.set("opname", operateName);
        log.set("opdescription", operateDescription);
        log.set("org", orgId);
        log.set("user", RequestContext.get().getCurrUserId());
        // The time is the server clock at the moment the record is built.
        log.set("time", new Date());
        return log;
    }
}
