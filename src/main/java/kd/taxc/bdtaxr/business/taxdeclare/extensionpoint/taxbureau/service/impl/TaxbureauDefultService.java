/*
 * Default declaration service used by the factory for unmapped type ids. compare delegates
 * entirely to CompareUtils with the template id. convert first deletes, for each entity named in
 * metaMap except tcvat_nsrxx, the rows whose sbbid equals the nsrxx id, then saves newdata through
 * DataSaveService.mapToTable.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service.TaxbureauDeclareService;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.util.CompareUtils;

public class TaxbureauDefultService implements TaxbureauDeclareService {

    @Override
    public boolean compare(Long templateId, Map<String, String> data1, Map<String, String> data2) {
        boolean isSame = CompareUtils.compare(templateId, data1, data2);
        return isSame;
    }

    @Override
    public void convert(Map<String, String> newdata, Map<String, String> metaMap, DynamicObject nsrxx) {

        for (Map.Entry<String, String> entry : metaMap.entrySet()) {
            // The tcvat_nsrxx entity is not deleted here.
            if ("tcvat_nsrxx".equals(entry.getKey())) {
                continue;
            }
            QFilter qFilter;
            // The sbbid filter value is passed as a long for entities listed in
            // LONG_SBBID_ENTITIES and as a string for all others.
            if (DeclareConstant.LONG_SBBID_ENTITIES.contains(entry.getKey())) {
                qFilter = new QFilter("sbbid", "=", nsrxx.getLong("id"));
            } else {
                qFilter = new QFilter("sbbid", "=", nsrxx.getString("id"));
            }
            DeleteServiceHelper.delete(entry.getKey(), new QFilter[]{qFilter});
        }
        // Saving runs only after the deletion loop has finished for every entity.
        DataSaveService.mapToTable("tcvat_nsrxx", newdata, new HashMap<>(), metaMap);
    }
}
