/*
 * Starts background work in two ways. dispatch builds a realtime job for the current user and
 * language and runs it through the platform job form, whose closing calls back a named plugin of
 * the view. submitJob hands a declaration or payment job to the DeclareJobService of the tsate app
 * and returns its raw result.
 */
package kd.taxc.bdtaxr.common.utils.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.UUID;

/** 后台任务：实时任务派发；直连税局的申报/缴款任务提交给税局通（tsate） */
public class JobUtils {
    /**
     * 派发实时任务：交平台任务进度界面执行，任务结束后界面关闭，回调页面插件 pluginName（actionId，返回 {"taskinfo": 任务信息 JSON}）。
     */
    public static String dispatch(IFormView view, Map<String, Object> params, String taskName, String taskClassName,
            String actionId, String pluginName, String appId) {
        JobInfo jobInfo = new JobInfo();
        // Without an explicit app id the job runs under the service app of the page that opened
        // it.
        jobInfo.setAppId(appId != null ? appId : view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(taskName);
        // A fresh random id per call, so dispatching twice creates two separate jobs.
        jobInfo.setId(UUID.randomUUID());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setParams(params);
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(taskName);
        // If the view has no plugin proxy, or the proxy has no plugin of that name, the callback
        // is built with a null plugin.
        jobFormInfo.setCloseCallBack(new CloseCallBack(proxy == null ? null : proxy.getPlugin(pluginName), actionId));
        return JobForm.dispatch(jobFormInfo, view);
    }

    /** 直连税局申报/缴款任务（参数含 key、operationType、nsrsbh、申报记录 id） */
    public static Object submitJob(Map<String, Object> params) {
        // The whole params map goes to the service as its single argument.
        return DispatchServiceHelper.invokeBizService("taxc", "tsate", "DeclareJobService", "submitJob", params);
    }
}
