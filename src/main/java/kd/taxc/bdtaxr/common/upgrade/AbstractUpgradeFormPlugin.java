/*
 * Base for upgrade services. Subclasses supply the service and the logger, record progress through
 * addLog into an in-memory log kept per instance, and write data in chunks of 1000, either as
 * batched SQL on the taxc route or as saves. currentData holds whatever the subclass sets before a
 * step that may fail.
 */
package kd.taxc.bdtaxr.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/** 升级服务的公共部分：运行日志、当前处理的数据、异常堆栈文本、分批执行 SQL（税务云库 taxc）与分批保存 */
public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {
    protected static final String INFO = "INFO";
    protected static final String ERROR = "ERROR";
    protected static final String SUCCESS_INFO = "upgrade success";
    protected static final String ERROR_INFO = "upgrade failed";
    private static final int BATCH = 1000;

    /** 运行日志，作为升级结果的日志返回 */
    protected StringBuilder logs = new StringBuilder();
    /** 出错时正在处理的数据 */
    protected String currentData = "";

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    /** 记一行运行日志（级别 INFO/ERROR），同时写入日志 */
    protected void addLog(String level, String message) {
        // Every line is kept in logs whatever its level. Only ERROR goes to the error log; any
        // other level is logged as info.
        logs.append('[').append(level).append("] ").append(message).append('\n');
        if (ERROR.equals(level)) {
            getLogger().error(message);
        } else {
            getLogger().info(message);
        }
    }

    /**
     * Returns the full stack trace text, nested causes included, so it can be put into the logs.
     */
    protected String getStackTraceMessage(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    protected Boolean metaIsExist(String entityNumber) {
        return MetadataUtil.metaIsExist(entityNumber);
    }

    protected void splitExecuteBatch(String sql, List<Object[]> params) {
        // Each chunk is a separate executeBatch call, so 2500 rows run as 0–1000, 1000–2000 and
        // 2000–2500. An empty list issues no call.
        for (int i = 0; i < params.size(); i += BATCH) {
            DB.executeBatch(DBRoute.of("taxc"), sql, params.subList(i, Math.min(i + BATCH, params.size())));
        }
    }

    protected void splitSave(List<DynamicObject> objects) {
        // Same chunking as splitExecuteBatch, with one save call per chunk of up to 1000 objects.
        for (int i = 0; i < objects.size(); i += BATCH) {
            SaveServiceHelper.save(objects.subList(i, Math.min(i + BATCH, objects.size())).toArray(new DynamicObject[0]));
        }
    }
}
