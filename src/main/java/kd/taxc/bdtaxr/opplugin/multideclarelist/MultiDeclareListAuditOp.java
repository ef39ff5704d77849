/*
 * Adds the risk-control validator to the audit operation and, once the transaction ends,
 * broadcasts the audited records. The validator's field keys are added when properties are
 * prepared, so the fields it reads are loaded before it runs.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.opplugin.declare.DeclareRiskControlValidator;

public class MultiDeclareListAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without these keys the validator could read fields that the operation never loaded.
        e.getFieldKeys().addAll(DeclareRiskControlValidator.fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new DeclareRiskControlValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // When there are no entities, no message and no event is sent.
        if (EmptyCheckUtils.isNotEmpty(e.getDataEntities())) {
            DynamicObject[] updateList = e.getDataEntities();
            MultiDeclareMQSender.sendMQ(updateList,e.getOperationKey());
            // The batch message uses the actual operation key, but the change event is always sent
            // as AUDIT.
            DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(updateList, DeclareOperationEnum.AUDIT);
        }
    }

}
