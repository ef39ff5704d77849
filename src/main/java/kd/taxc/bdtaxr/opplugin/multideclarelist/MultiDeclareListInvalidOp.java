/*
 * Handles the "invalid" operation. It reads the reason text from the msgInput option variable and
 * passes the first selected record, the reason and the bill entity name to
 * MultiDeclareBizBusiness.doInvalid. A KDBizException becomes a failed result that carries the
 * exception text. After the transaction, a change event is fired for the operation's entities.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;

public class MultiDeclareListInvalidOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(MultiDeclareListInvalidOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();

        if("invalid".equals(operateKey)){
            // The reason stays empty when the front end did not send msgInput.
            String causedesc = "";
            //获取前端表单的msgInput字段的值（作废原因的内容）
            if (this.getOption().containsVariable("msgInput")) {
                causedesc = this.getOption().getVariableValue("msgInput");
            }

            // Only the first record of the selection reaches doInvalid, and any further records
            // are not passed.
            if(args.getDataEntities().length >0 ){
                try{
                    MultiDeclareBizBusiness.doInvalid(args.getDataEntities()[0], causedesc, this.billEntityType.getName());
                }catch (KDBizException e){
                    this.operationResult.setSuccess(false);
                    this.operationResult.setMessage(e.getMessage());
                    this.operationResult.setShowMessage(false);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // This runs for whatever operation key the plugin is bound to, and the enum is looked up
        // from that key.
        DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(dataEntities, DeclareOperationEnum.getEnumByKey(e.getOperationKey()));
    }


}
