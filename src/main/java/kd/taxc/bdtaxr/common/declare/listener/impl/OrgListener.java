/*
 * Listener for the org control. On an org change it caches the selected id under "orgid" in the
 * page cache and passes the same id to handler.beforeOpenInnerPage. Validation fails with a tip
 * while no org is chosen, and checkOrg hands the org check to OrgCheckUtil.
 */
package kd.taxc.bdtaxr.common.declare.listener.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;

/** 申报组织（org）控件：变更后重新打开申报表，未选组织时输入无效 */
public class OrgListener implements IControlListener {
    private static final String ORG = "org";

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        // Returns early for any other property, so only org changes trigger a reload.
        if (!ORG.equals(args.getProperty().getName())) {
            return;
        }
        DynamicObject org = (DynamicObject) model.getValue(ORG);
        // Clearing the org leaves the previous "orgid" in the page cache and does not reopen the
        // inner page.
        if (org != null) {
            pageCache.put("orgid", org.getString("id"));
            handler.beforeOpenInnerPage(org.getString("id"));
        }
    }

    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        if (model.getValue(ORG) == null) {
            view.showTipNotification(ResManager.loadKDString("请选择申报组织。", "OrgListener_0", "taxc-bdtaxr-common", new Object[0]));
            return false;
        }
        return true;
    }

    /** 组织不可申报时为 true（已在页面提示） */
    public boolean checkOrg(IFormView view, IPageCache pageCache, IDataModel model, Long orgId, String appId, String categoryType) {
        // The result is whatever OrgCheckUtil.check returns; orgId is passed as its decimal
        // string, and pageCache and model are not consulted.
        return OrgCheckUtil.check(view, String.valueOf(orgId), appId, categoryType);
    }
}
