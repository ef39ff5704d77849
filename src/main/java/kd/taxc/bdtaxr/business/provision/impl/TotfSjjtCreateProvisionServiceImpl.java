/*
 * Same as the general provision creation, except that every parameter map also gets a
 * sourcedrafttype label loaded as a localized string through ResManager.
 */
package kd.taxc.bdtaxr.business.provision.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class TotfSjjtCreateProvisionServiceImpl extends GeneralCreateProvisionServiceImpl {

    @Override
    protected void setExtraParams(DynamicObject dynamicObject, Map<String, Object> map) {
        super.setExtraParams(dynamicObject, map);
        map.put("sourcedrafttype", ResManager.loadKDString("计提底稿查询", "TotfSjjtCreateProvisionServiceImpl_0", "taxc-bdtaxr", new Object[0]));
    }
}
