/*
 * Handles the "rectify" operation. It reads the reason from the msgInput option variable and first
 * checks whether pay records exist. It then passes the first selected record to
 * MultiDeclareBizBusiness.doRectify and picks the result message based on that check. A
 * KDBizException becomes a failed result with its text. After the transaction, a change event is
 * fired for the operation's entities.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;

public class MultiDeclareListRectifyOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(MultiDeclareListRectifyOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();

        if("rectify".equals(operateKey)){
            // The reason stays empty when the front end did not send msgInput.
            String causedesc = "";
            //获取前端表单的msgInput字段的值（更正原因的内容）
            if (this.getOption().containsVariable("msgInput")) {
                causedesc = this.getOption().getVariableValue("msgInput");
            }

            if(args.getDataEntities().length >0 ){
                try{
                    //判断是否存在缴款记录，用于提示是否同步删除
                    boolean exists = MultiDeclareBizBusiness.isExistsPayRecord(args);
                    MultiDeclareBizBusiness.doRectify(args.getDataEntities()[0], causedesc, this.billEntityType.getName());
                    // When pay records existed, the message tells the user that unpaid tax payment
                    // slips without vouchers were deleted along with the rectify.
                    if (exists) {
                        this.operationResult.setMessage(ResManager.loadKDString("操作成功，“未缴款”且“未生成凭证”的税金缴纳单也已同步删除。",
                                "MultiDeclareListRectifyOp_0", "taxc-bdtaxr",
                                new Object[0]));
                    } else {
                        // On this path only the message is set and the success flag is left as it
                        // was.
                        this.operationResult.setMessage(ResManager.loadKDString("操作成功。",
                                "MultiDeclareListRectifyOp_1", "taxc-bdtaxr",
                                new Object[0]));
                    }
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
        // This runs for any operation key, and the enum is looked up from that key.
        DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(dataEntities, DeclareOperationEnum.getEnumByKey(e.getOperationKey()));
    }


}
