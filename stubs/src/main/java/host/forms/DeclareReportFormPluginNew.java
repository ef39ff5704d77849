package host.forms;

import java.util.Date;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPluginNew;

/**
 * Stand-in for another tax-cloud app's 2.0 declaration workspace (its concrete plug-in is not in this module): the
 * template type is the form's custom parameter "templatetype"; the period is the previous month.
 */
public class DeclareReportFormPluginNew extends AbstractDeclareReportPluginNew {
    @Override
    public void init() {
    }

    @Override
    public String getTaxType() {
        return getTemplateType();
    }

    @Override
    public String getTemplateType() {
        return (String) getView().getFormShowParameter().getCustomParam("templatetype");
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String callBackName) {
    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Date start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
        Date end = DateUtils.getLastDateOfMonth(start);
        model.getDataEntity().set("skssqq", start);
        model.getDataEntity().set("skssqz", end);
        pageCache.put("skssqq", DateUtils.format(start));
        pageCache.put("skssqz", DateUtils.format(end));
    }
}
