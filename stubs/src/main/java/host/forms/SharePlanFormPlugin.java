package host.forms;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;

/**
 * Stand-in for another tax-cloud app's share-plan form (its concrete plug-in is not in this module): the plan entity
 * is the form's custom parameter "shareplanentity"; plans are all records of that entity.
 */
public class SharePlanFormPlugin extends AbstractSharePlanFormPlugin {
    @Override
    protected DynamicObject[] loadPlanDatas() {
        return BusinessDataServiceHelper.load(getSharePlanEntityName(), null, null);
    }

    @Override
    protected DynamicObject loadPlanData(Long planId) {
        return BusinessDataServiceHelper.loadSingle(planId, getSharePlanEntityName());
    }

    @Override
    protected String getSharePlanEntityName() {
        return (String) getView().getFormShowParameter().getCustomParam("shareplanentity");
    }
}
