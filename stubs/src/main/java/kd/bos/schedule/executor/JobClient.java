package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import host.Registry;
import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

/** Host stand-in (Kingdee Cosmic platform): dispatches a job: runs its task class at once and keeps its TaskInfo. */
public class JobClient {
    private static final Map<String, TaskInfo> TASKS = new HashMap<>();

    public static String dispatch(JobInfo jobInfo) {
        String taskId = jobInfo.getId() != null ? jobInfo.getId() : UUID.randomUUID().toString();
        AbstractTask task = Registry.newInstance(jobInfo.getTaskClassname());
        TaskInfo info = task.getTaskInfo();
        info.setId(taskId);
        synchronized (TASKS) {
            TASKS.put(taskId, info);
        }
        try {
            task.execute(RequestContext.get(), jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams());
        } catch (RuntimeException e) {
            info.setFailure(true);
            info.setFailureReason(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        info.setTaskEnd(true);
        return taskId;
    }

    /** The state of a dispatched task; null when unknown. */
    public static TaskInfo task(String taskId) {
        synchronized (TASKS) {
            return TASKS.get(taskId);
        }
    }
}
