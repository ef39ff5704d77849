/*
 * Base service that only stores the form view, so subclasses can reach the page model through
 * getView. Every other hook keeps the interface default.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;

public class DefaultUnifiedDeclareReportEditService implements UnifiedDeclareReportEditService {

    /**
     * Stays null until the factory calls setView.
     */
    private IFormView view = null;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return this.view;
    }
}
