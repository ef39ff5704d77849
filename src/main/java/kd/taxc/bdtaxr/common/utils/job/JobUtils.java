package kd.taxc.bdtaxr.common.utils.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.taxc.bdtaxr.common.util.UUID;

/** 后台任务：实时任务派发；直连税局的申报/缴款任务提交给税局通（tsate） */
public class JobUtils {
    /**
     * 派发实时任务；任务结束后按任务进度界面关闭的方式回调页面插件 pluginName（actionId，返回 {"taskinfo": 任务信息 JSON}）。
     */
    public static String dispatch(IFormView view, Map<String, Object> params, String taskName, String taskClassName,
            String actionId, String pluginName, String appId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId != null ? appId : view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(taskName);
        jobInfo.setId(UUID.randomUUID());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setParams(params);
        String taskId = JobClient.dispatch(jobInfo);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        IFormPlugin plugin = proxy == null ? null : proxy.getPlugin(pluginName);
        if (plugin != null && taskInfo != null && taskInfo.isTaskEnd()) {
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            plugin.closedCallBack(new ClosedCallBackEvent(view, actionId, returnData));
        }
        return taskId;
    }

    /** 直连税局申报/缴款任务（参数含 key、operationType、nsrsbh、申报记录 id） */
    public static Object submitJob(Map<String, Object> params) {
        return DispatchServiceHelper.invokeBizService("taxc", "tsate", "DeclareJobService", "submitJob", params);
    }
}
