/*
 * Creates provisions by passing the ids of the given entities to ProvisionOpHelper's zzs
 * generation request, then flags the ones that succeeded. The helper's result is split by a
 * Boolean key. The ids under TRUE are loaded as tpo_declare_main_tsd records, get
 * generatebusinessdoc set to true and are saved together. Ids under any other key are left
 * untouched.
 */
package kd.taxc.bdtaxr.business.provision.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.provision.ICreateProvisionService;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.ProvisionOpHelper;

public class ZssCreateProvisionServiceImpl implements ICreateProvisionService {
    @Override
    public void createProvision(AccrualListEnum accrualListEnum, List<DynamicObject> dataEntities) {
        List<Long> idList = dataEntities.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        Map<Boolean, Map<Long, String>> result = ProvisionOpHelper.requestZzsGenerateProvisionBillService(idList);
        Map<Long, String> longStringMap = result.get(Boolean.TRUE);
        // A missing TRUE entry means nothing succeeded, so nothing is loaded or saved.
        if (longStringMap != null) {
            //tpo_declare_main_tsd
            Set<Long> successIds = longStringMap.keySet();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(successIds.toArray(), MetadataServiceHelper.getDataEntityType("tpo_declare_main_tsd"));
            Arrays.stream(dynamicObjects).forEach(row -> {
                row.set("generatebusinessdoc", true);
            });
            SaveServiceHelper.save(dynamicObjects);
        }
    }
}
