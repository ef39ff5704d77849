/*
 * Cancels the payment of declaration records for the "cancelpay" operation. The selected records
 * are reloaded from tpo_declare_main_tsc and each one is checked against three conditions in a
 * fixed order, with one message line added for each record that fails. If any record fails, the
 * whole operation is marked failed and nothing is written. Otherwise every record is reset to
 * unpaid and the cancelPay business service is called with their ids. The records are then saved,
 * and a message per record, a batch message and a change event follow, in that order.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.constant.TaxDeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class MultiDeclareListUnPayOp extends AbstractOperationServicePlugIn {

    /**
     * Written after each rejection line, so that every failing record shows as its own line in the
     * combined result message.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        String operateKey = args.getOperationKey();
        // Any other operation key falls through, and the operation result stays as the platform
        // set it.
        if ("cancelpay".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();
            // Only the primary keys of the selected rows are used; the records are reloaded with
            // MAIN_DECLARE_ALL_FIELDS so the org, template, period and status fields read below
            // are present.
            List<Object> pkIds = Arrays.stream(dataEntities)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            DynamicObject[] declares = BusinessDataServiceHelper
                    .load("tpo_declare_main_tsc", TaxDeclareConstant.MAIN_DECLARE_ALL_FIELDS, new QFilter[]{new QFilter("id", "in", pkIds)});
            // If no record matches the ids, the method returns without setting a result or
            // changing data.
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    DynamicObject templatetype = (DynamicObject) declare.get("templatetype");
                    String type = templatetype.getString("number");
                    // If the template number has no entry in the map, typeName is null and the
                    // message shows the text "null".
                    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                    String payType = declare.getString("paytype");
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    String billStatus = declare.getString("billstatus");
                    // The checks form an else-if chain, so each record gets at most one message,
                    // for the first check it fails. For example, a record with billstatus "A" and
                    // paystatus "unpaid" reports only the audit condition.
                    if(!"C".equals(billStatus)) {
                    	message.append(String.format(ResManager.loadKDString("已审核的缴款表才能取消缴款: %1$s %2$s 至 %3$s %4$s不符合条件",
                                "MultiDeclareListUnPayOp_0", "taxc-bdtaxr", new Object[0]),org.getString("name"),skssqq,skssqz,typeName)
                        ).append(SEPARATOR);
                    }else if(!"paid".equals(declare.getString("paystatus"))) {//缴款失败不能做
                        message.append(String.format(ResManager.loadKDString("只有缴款状态为缴款成功的数据可取消缴款: %1$s %2$s 至 %3$s %4$s不符合条件",
                                "MultiDeclareListUnPayOp_1", "taxc-bdtaxr", new Object[0]),org.getString("name"),skssqq,skssqz,typeName)
                        ).append(SEPARATOR);
                    } else if (!"0".equals(payType)) {
                        message.append(String.format(ResManager.loadKDString("只有缴款方式为手工缴款的数据可取消缴款: %1$s %2$s 至 %3$s %4$s不符合条件",
                                "MultiDeclareListUnPayOp_2", "taxc-bdtaxr", new Object[0]),org.getString("name"),skssqq,skssqz,typeName)
                        ).append(SEPARATOR);
                    }  else {
                        // The pay status, pay type, pay date and payer are all cleared together,
                        // so the record no longer carries details of the cancelled payment; the
                        // payer is reset to 0 rather than null.
                        declare.set("paystatus","unpaid");
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());
                        declare.set("paytype","");//缴款方式
                        declare.set("paydate",null);//缴款日期
                        declare.set("payer",0L);//缴款人
                        modifyDynamicObjects.add(declare);
                    }
                }
                // This is all or nothing: a single rejected record stops the batch before any save
                // or service call, even when other records passed.
                String msg = message.toString();
                if (StringUtils.isNotBlank(msg)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    operationResult.setShowMessage(false);//不需要弹窗提示
                    return;
                }
                // Once no message was built, every loaded record has been added, so this list
                // matches the loaded records.
                if(CollectionUtils.isNotEmpty(modifyDynamicObjects)){
                    List<Long> sbbIds = modifyDynamicObjects.stream().map(d->d.getLong("id")).collect(Collectors.toList());
                    // The remote cancellation runs before the save, so an exception here stops the
                    // save, the messages and the event below.
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                            "MultiDeclarePayApplyService", "cancelPay", new Object[]{sbbIds});
                    DynamicObject[] saveObjects = modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]);
                    SaveServiceHelper.save(saveObjects);
                    for (DynamicObject modifyob : modifyDynamicObjects) {
                        // paydate was already cleared on the entity, so the pay date sent in the
                        // message is read back from the pay record table by getPayDate.
                        DeclareMQSender.sendMQ(modifyob, getPayDate(modifyob), DeclareMQType.PAY.name(), operateKey);
                    }
                    MultiDeclareMQSender.sendMQ(saveObjects,operateKey);
                    DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey(operateKey));
                    // Success is set only on this path; the failure path sets it explicitly.
                    operationResult.setSuccess(true);
                }

            }
        }
    }


    /**
     * Looks up one bdtaxr_pay_record row whose sbbid equals the declaration id as a string, and
     * returns its paydate. It returns null when no row matches.
     */
    private static Date getPayDate(DynamicObject modifyob) {
        // 转缴款日期，查缴款记录
        DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_pay_record", "paydate",
                new QFilter[]{new QFilter("sbbid", "=", modifyob.getString("id"))});
        return null == obj ? null : obj.getDate("paydate");
    }
}
