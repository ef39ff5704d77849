/*
 * Runs the IDeclareReportSaveService extension after a declaration is saved, using the default
 * implementation when no plugin replaces it.
 */
package kd.taxc.bdtaxr.business.subplugin.declare;

import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.taxc.bdtaxr.extpoint.DefaultDeclareReportSaveService;
import kd.sdk.taxc.bdtaxr.extpoint.IDeclareReportSaveService;

/**
 * 申报表保存后的业务扩展：调用扩展点 IDeclareReportSaveService 的插件(无扩展时为缺省实现)保存业务单据。
 */
public class DeclareBizExtendHelper {
    private static final String EXT_POINT = "kd.sdk.taxc.bdtaxr.extpoint.IDeclareReportSaveService";

    public static void saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        // A new proxy is built on every call, with the default service as the fallback.
        PluginProxy<IDeclareReportSaveService> proxy = PluginProxy.create(new DefaultDeclareReportSaveService(),
                IDeclareReportSaveService.class, EXT_POINT, null);
        // The plugin's method returns nothing, so the lambda returns null only to satisfy the
        // callback type.
        proxy.callReplaceIfPresent(plugin -> {
            plugin.saveBusinessData(requestParams, resultData);
            return null;
        });
    }
}
