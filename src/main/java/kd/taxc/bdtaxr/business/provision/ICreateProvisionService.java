/*
 * Contract for turning the records of one accrual category into provision data; each
 * implementation receives a whole category group at once.
 */
package kd.taxc.bdtaxr.business.provision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;

public interface ICreateProvisionService {

    void createProvision(AccrualListEnum accrualListEnum, List<DynamicObject> dataEntities);
}
