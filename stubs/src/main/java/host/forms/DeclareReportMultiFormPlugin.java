package host.forms;

import java.util.Date;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;

/**
 * Stand-in for another tax-cloud app's 3.0 declaration workspace (its concrete plug-in is not in this module): the
 * template type is the form's custom parameter "templatetype", the model "modelnumber" (default TSC001); the period
 * is the previous month.
 */
public class DeclareReportMultiFormPlugin extends AbstractDeclareReportMultiPlugin {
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
    public void clientCallBackMethod(Map<String, String> dataMap, String callbackName) {
    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgid, Map<String, Object> customParams) {
        Date start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
        model.getDataEntity().set("skssqq", start);
        model.getDataEntity().set("skssqz", DateUtils.getLastDateOfMonth(start));
        pageCache.put("skssqq", DateUtils.format(start));
        pageCache.put("skssqz", DateUtils.format(DateUtils.getLastDateOfMonth(start)));
    }

    @Override
    protected String getModelNumber() {
        Object number = getView().getFormShowParameter().getCustomParam("modelnumber");
        return number == null ? DEFAULT_MODEL_NUMBER : number.toString();
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        return requestModel;
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return customParams;
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        return null;
    }
}
