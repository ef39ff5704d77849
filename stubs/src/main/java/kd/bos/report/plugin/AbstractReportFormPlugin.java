package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Host stand-in (Kingdee Cosmic platform): base of report form plug-ins: the report filter events, empty. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam queryParam) {
    }
}
