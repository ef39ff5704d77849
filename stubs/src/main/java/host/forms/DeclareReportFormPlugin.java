package host.forms;

import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;

/**
 * Stand-in for another tax-cloud app's older declaration workspace (its concrete plug-in is not in this module): the
 * template type is the form's custom parameter "templatetype"; the period is the previous month.
 */
public class DeclareReportFormPlugin extends AbstractDeclareReportPlugin {
    @Override
    public String getTemplateType() {
        return (String) getView().getFormShowParameter().getCustomParam("templatetype");
    }

    @Override
    public boolean initModelValue(boolean refresh, String orgid) {
        Date start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
        getPageCache().put("skssqq", DateUtils.format(start));
        getPageCache().put("skssqz", DateUtils.format(DateUtils.getLastDateOfMonth(start)));
        return true;
    }
}
