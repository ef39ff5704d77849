/*
 * Runs a data upgrade for one application's declaration templates and returns the collected log
 * text. The constructor resolves the template types from the app id. update() checks the id and
 * delegates to the inherited update(templateTypes, getRefresh(), appid). Any Throwable is caught
 * and written into the logs buffer and the logger rather than propagated, and the elapsed time is
 * appended in every case.
 */
package kd.taxc.bdtaxr.business.taxdeclare.update;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.taxc.bdtaxr.common.upgrade.UpdConstant;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 标准申报数据升级服务
 */
public class StandardDeclareDataUpdService extends AbstractDeclareDataUpdService {

    private static final Log LOGGER = LogFactory.getLog(StandardDeclareDataUpdService.class);

    private List<String> templateTypes;

    private String appid;

    public StandardDeclareDataUpdService(String appid) {
        //初始化，获取应用对应的模板类型
        this.appid = appid;
        // Resolved once here; setAppid does not refresh this list, so setTemplateTypes must be
        // called when the app changes.
        this.templateTypes = UpdConstant.getTemplateTypeByApp(appid);
    }

    public String update() {

        // An empty app id returns this message in place of the log text, and nothing is logged.
        if (StringUtil.isEmpty(appid)) {
            return "The appid is not exist";
        }

        long startTime = System.currentTimeMillis();

        addLog(INFO, "DATA UPGRADE START");

        try {

            update(templateTypes, getRefresh(), appid);

        } catch (Throwable t) {

            logs.append(ERROR_INFO);
            logs.append('\n');
            logs.append(StringUtil.getStackTraceMessage(t));
            getLogger().error(ERROR_INFO, t);
        }

        logs.append('\n');

        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%s ms", (System.currentTimeMillis() - startTime)));

        return logs.toString();
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public List<String> getTemplateTypes() {
        return templateTypes;
    }

    public void setTemplateTypes(List<String> templateTypes) {
        this.templateTypes = templateTypes;
    }

    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public String getAppid() {
        return appid;
    }
}
