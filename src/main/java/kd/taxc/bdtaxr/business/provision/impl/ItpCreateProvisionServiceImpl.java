/*
 * Generates provisions by running the newjtd operation on the category's entry entity for the
 * given records, instead of building request maps.
 */
package kd.taxc.bdtaxr.business.provision.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.business.provision.ICreateProvisionService;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;

/**
 * @description: 通过执行newjtd操作生成计提
 */
public class ItpCreateProvisionServiceImpl implements ICreateProvisionService {
    @Override
    public void createProvision(AccrualListEnum accrualListEnum, List<DynamicObject> dataEntities) {

        // Only the primary keys of the records are passed to the operation.
        List<Object> collect = dataEntities.stream().map(d -> d.getPkValue()).collect(Collectors.toList());

        OperateOption createOption = OperateOption.create();
        // Runs with default options; the operation result is not checked.
        OperationServiceHelper.executeOperate("newjtd",accrualListEnum.getEntryentity(),collect.toArray(),createOption);
    }
}
