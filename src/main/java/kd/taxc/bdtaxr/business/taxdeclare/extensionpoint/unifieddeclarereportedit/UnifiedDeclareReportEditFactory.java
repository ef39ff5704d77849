/*
 * Selects the edit-page service for a unified tax declaration form. The form ID of the view's show
 * parameter is looked up in a static table of implementation class names. An unknown ID gets the
 * default service; a known one is created by name. Either way the view is set before the service
 * is returned, because every view-reading hook depends on it.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl.DefaultUnifiedDeclareReportEditService;

public class UnifiedDeclareReportEditFactory {

    /**
     * Maps a form ID to a fully qualified class name. The class must implement
     * UnifiedDeclareReportEditService, or the cast in getInstance fails. It is filled once in the
     * static block and only read afterwards.
     */
    private static Map<String, String> handlerMap = new HashMap<>();

    static {
        handlerMap.put("itp_papers_edit", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl.ItpDeclareReportEditServiceImpl");
    }

    public static UnifiedDeclareReportEditService getInstance(IFormView view){
        String billFormId = view.getFormShowParameter().getFormId();
        UnifiedDeclareReportEditService editService = null;
        String className = handlerMap.get(billFormId);
        if (className == null) {
            editService = new DefaultUnifiedDeclareReportEditService();
            editService.setView(view); //默认服务需要给form赋值
            return editService;
        }
        // Creates the instance reflectively from the class name, so the mapped class needs a
        // constructor TypesContainer can invoke.
        editService = (UnifiedDeclareReportEditService) TypesContainer.createInstance(className);
        editService.setView(view); //服务需要给form赋值
        return editService;
    }
}
