package kd.bos.servicehelper.workflow;

import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;

/** Host stand-in (Kingdee Cosmic platform): workflow; this host runs no workflow, so no bill is in a process. */
public class WorkflowServiceHelper {
    public static void viewFlowchart(String pageId, Object businessKey, OpenStyle openStyle) {
        // This stub always throws, unlike the platform, which shows the bill's flowchart.
        throw new KDBizException("bill " + businessKey + " is not in a workflow process");
    }
}
