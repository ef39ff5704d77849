/*
 * Runs a background export of a tax declaration. It reads a JSON request model and a template flag
 * from the task parameters and has TaxDeclareReportServiceImpl render the template HTML. It then
 * returns that HTML, a success flag and the original parameters as the task's custom data.
 */
package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareReportServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.utils.json.JsonUtil;

public class DeclareExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(1, ResManager.loadKDString("数据处理中，请稍后。", "DeclareExportTask_0", "taxc-bdtaxr", new Object[0]), null);
        // The "requestModel" parameter must hold the model as a JSON string.
        DeclareRequestModel requestModel = JsonUtil.fromJson((String) map.get("requestModel"), DeclareRequestModel.class);
        // Unboxing means a missing "isNewTemplate" entry throws NullPointerException before any
        // export runs.
        boolean isNewTemplate = (Boolean) map.get("isNewTemplate");
        TaxDeclareReportService declareReportService = new TaxDeclareReportServiceImpl();
        String templateHtml = declareReportService.export(requestModel, isNewTemplate);
        // Reached only if export returns normally; an exception ends the task without reporting
        // 100% or any custom data.
        feedbackProgress(100, null, null);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("success","true");
        customMap.put("templateHtml",templateHtml);
        // Input parameters are copied last, so an input key named "success" or "templateHtml"
        // replaces the value set above.
        customMap.putAll(map);
        feedbackCustomdata(customMap);
    }
}
