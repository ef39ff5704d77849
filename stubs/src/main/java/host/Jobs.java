package host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/** Host stand-in (Kingdee Cosmic platform): runs a task class or an upgrade service for the runner. */
public final class Jobs {
    private Jobs() {
    }

    /** Dispatches a realtime job of the task class; gives what the task left: progress, message, data, failure. */
    public static Map<String, Object> runTask(String className, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setId(java.util.UUID.randomUUID().toString());
        job.setJobType(JobType.REALTIME);
        job.setTaskClassname(className);
        job.setParams(params);
        TaskInfo info = JobClient.task(JobClient.dispatch(job));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("taskId", info.getId());
        out.put("progress", info.getProgress());
        out.put("desc", info.getDesc());
        out.put("data", info.getData() == null ? null : JSON.parse(info.getData()));
        out.put("failure", info.isFailure());
        out.put("failureReason", info.getFailureReason());
        return out;
    }

    /** Runs an upgrade service's beforeExecuteSqlWithResult; gives success, log and errorInfo. */
    public static Map<String, Object> runUpgrade(String className) {
        IUpgradeService service = Registry.newInstance(className);
        // This stub calls the service with fixed arguments, where the platform's upgrade passes
        // the values of each run.
        UpgradeResult r = service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", r.isSuccess());
        out.put("log", r.getLog());
        out.put("errorInfo", r.getErrorInfo());
        return out;
    }
}
