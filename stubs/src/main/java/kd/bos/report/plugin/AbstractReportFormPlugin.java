package kd.bos.report.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Host stand-in (Kingdee Cosmic platform): base of report form plug-ins: the report filter and query events, empty. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam queryParam) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
