package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

/** Host stand-in (Kingdee Cosmic platform): a task class; its feedback goes into its TaskInfo. */
public abstract class AbstractTask {
    private final TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        if (desc != null) {
            taskInfo.setDesc(desc);
        }
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(JSON.toJSONString(customData));
    }
}
