package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Host stand-in (Kingdee Cosmic platform): the job progress form. Shown over the parent view, it dispatches the job;
 * when the task ends it closes, giving the parent's close callback {"taskinfo": the task's state as JSON}.
 */
public class JobForm {
    public static final String FORM_ID = "bos_jobform";

    /** Runs the job under the progress form; gives the task id. */
    public static String dispatch(JobFormInfo info, IFormView parentView) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_ID);
        p.setCaption(info.getCaption());
        p.setCloseCallBack(info.getCloseCallBack());
        parentView.showForm(p);
        IFormView form = parentView.getView(p.getPageId());
        // The job runs to its end before dispatch returns here, unlike the platform, which
        // dispatches it in the background.
        String taskId = JobClient.dispatch(info.getJobInfo());
        Map<String, Object> returnData = new HashMap<>(2);
        returnData.put("taskinfo", SerializationUtils.toJsonString(ScheduleServiceHelper.queryTask(taskId)));
        form.returnDataToParent(returnData);
        form.close();
        return taskId;
    }
}
