package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;

/** Host stand-in (Kingdee Cosmic platform): the state of a task that JobClient ran. */
public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        return JobClient.task(taskId);
    }
}
