package host.forms;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.DeclareReportWorkFlowFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

/**
 * Stand-in for another tax-cloud app's workflow approval page (its plug-in is not in this module): once the bill is
 * loaded it opens the declaration page that DeclareReportWorkFlowFactory gives for the bill's template type.
 */
public class DeclareWorkFlowPlugin extends AbstractBillPlugIn {
    @Override
    public void afterLoadData(EventObject e) {
        DeclareReportWorkFlowService service = DeclareReportWorkFlowFactory.createHandler(
                getModel().getDataEntity().getString("templatetype.number"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(service.getDeclareFormId(getModel()));
        parameter.setCustomParams(service.getExtendParams(getModel()));
        getView().showForm(parameter);
    }
}
