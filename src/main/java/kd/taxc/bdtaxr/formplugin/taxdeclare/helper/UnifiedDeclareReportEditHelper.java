/*
 * Wraps a form view and forwards calls to the UnifiedDeclareReportEditPlugin registered on that
 * view. Other code can thus reuse its data loading, date validation, declaration operations, page
 * opening and main-record queries without holding the plugin. The plugin is looked up once, by
 * class name, through the view's FormViewPluginProxy in the constructor. Every later call goes to
 * that same instance.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportEditPlugin;

/**
 * @Description 申报表统一报表编辑页 helper
 */
public class UnifiedDeclareReportEditHelper {
    
    private UnifiedDeclareReportEditPlugin plugin;
    private IFormView view;

    public UnifiedDeclareReportEditHelper(IFormView view) {
        this.view = view;
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
        // The cast needs the view to carry this plugin under its class name. The helper is
        // therefore bound to views that register it.
        this.plugin = (UnifiedDeclareReportEditPlugin) pluginProxy.getPlugin(UnifiedDeclareReportEditPlugin.class.getName());
    }

    public void loadData(Long orgId, Date startDate, Date endDate, Boolean needMsg, boolean refresh) {
        plugin.loadData(orgId, startDate, endDate, needMsg, refresh);
    }

    public Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        return plugin.isValidDates(startDate, endDate, needMsg);
    }

    public void operationSbb(String operationType, boolean isRefresh, String customEvent) {
        plugin.operationSbb(operationType, isRefresh, customEvent);
    }

    public void openDeclarePage(String orgid, String skssqq, String skssqz, boolean refresh, String customEvent) {
        plugin.openDeclarePage(orgid, skssqq, skssqz, refresh, customEvent);
    }

    public DynamicObject getDeclareMain(String orgid, String skssqq, String skssqz) {
        return plugin.getDeclareMain(orgid, skssqq, skssqz);
    }

    public QFilter getDeclareMainQueryParams() {
        return plugin.getDeclareMainQueryParams();
    }

    /**
     * The embedded declaration page's view id is kept in this view's page cache under
     * "declarepageid". The child's own cache is returned, or null when no view with that id is
     * found.
     */
    public IPageCache getChildPageCache() {
        IFormView childPage = getView().getView(getPageCache().get("declarepageid"));
        if (childPage != null) {
            return childPage.getPageCache();
        }
        return null;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }
}
