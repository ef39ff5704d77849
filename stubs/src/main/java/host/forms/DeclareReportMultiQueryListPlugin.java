package host.forms;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

/**
 * Stand-in for another tax-cloud app's 3.0 declaration list (its concrete plug-in is not in this module): the listed
 * template types are the form's custom parameter "templatetypes", the model "modelnumber" (default TSC001).
 */
public class DeclareReportMultiQueryListPlugin extends AbstractDeclareReportMultiQueryListPlugin {
    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }

    @Override
    public String getModelNumber() {
        Object number = getView().getFormShowParameter().getCustomParam("modelnumber");
        return number == null ? DEFAULT_MODEL_NUMBER : number.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<String> getTemplateTypeList() {
        return (List<String>) getView().getFormShowParameter().getCustomParam("templatetypes");
    }
}
