/*
 * Cancels the declaration of records for the "cancelapply" operation. The selected records are
 * reloaded from tpo_declare_main_tsc and checked in a fixed order: audited bill status, an allowed
 * pay status, declared status, declare method "0", and no voucher-flagged pay record. Each failing
 * record adds one message line, and any failure fails the whole batch without writes. When all
 * records pass, each is reset to editing and unpaid, and the cancelDeclare service is called with
 * their ids. The records are then saved, one batch message is sent and a change event is fired.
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
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class MultiDeclareListUnapplyOp extends AbstractOperationServicePlugIn {

    /**
     * Separates the rejection lines so that each failing record appears on its own line in the
     * result message.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        String operateKey = args.getOperationKey();
        if ("cancelapply".equals(operateKey)) {
        	StringBuilder message = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();
            // Only the keys of the selected rows are used, and the records are reloaded with every
            // main declaration field before any check.
            List<Object> pkIds = Arrays.stream(dataEntities)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            DynamicObject[] declares = BusinessDataServiceHelper
                    .load("tpo_declare_main_tsc", TaxDeclareConstant.MAIN_DECLARE_ALL_FIELDS,
                            new QFilter[]{new QFilter("id", "in", pkIds)});
            // If nothing is found for the ids, the method returns without setting a result.
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                	DynamicObject org = declare.getDynamicObject("org");
                	DynamicObject templatetype = (DynamicObject) declare.get("templatetype");
                	String type = templatetype.getString("number");
                	// An unmapped template number gives a null typeName, which is shown as "null"
                	// in the message.
                	String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                	// declaremethod is read before the checks so the fourth check can test it,
                	// because the reset further down clears it.
                	String declareType = declare.getString("declaremethod");
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    String billStatus = declare.getString("billstatus");
                    // At most one message is added per record, for the first failed check. For
                    // example, an audited record with paystatus "paid" is reported only for its
                    // pay status, even if it is also not declared.
                    if(!"C".equals(billStatus)) {
                    	message.append(String.format(ResManager.loadKDString("已审核的申报表才能取消申报: %1$s %2$s 至 %3$s %4$s不符合条件",
                                "MultiDeclareListUnapplyOp_0", "taxc-bdtaxr", new Object[0]),org.getString("name"),skssqq,skssqz,typeName)
                        ).append(SEPARATOR);
                    }else if (!"payfailed".equals(declare.getString("paystatus"))
                            && !"unpaid".equals(declare.getString("paystatus"))
                            && !"nopay".equals(declare.getString("paystatus"))
                            && !StringUtils.isBlank(declare.getString("paystatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败、无需缴款或未申请缓缴的数据可取消申报: %1$s %2$s 至 %3$s %4$s不符合条件",
                                "MultiDeclareListUnapplyOp_1", "taxc-bdtaxr", new Object[0]),org.getString("name"),skssqq,skssqz,typeName)
                        ).append(SEPARATOR);
                    } else if (!"declared".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功可取消申报: %1$s %2$s 至 %3$s %4$s不符合条件",
                                "MultiDeclareListUnapplyOp_2", "taxc-bdtaxr", new Object[0]),org.getString("name"),skssqq,skssqz,typeName)
                        ).append(SEPARATOR);
                    } else if (!"0".equals(declareType)) {
                        message.append(String.format(ResManager.loadKDString("只有申报方式为手工申报可取消申报: %1$s %2$s 至 %3$s %4$s不符合条件",
                                "MultiDeclareListUnapplyOp_3", "taxc-bdtaxr", new Object[0]),org.getString("name"),skssqq,skssqz,typeName)
                        ).append(SEPARATOR);
                    } else {
                    	
                        // The pay record query runs only for records that passed every field
                        // check, so each surviving record costs one exists query.
                        QFilter voucherFilter = new QFilter("isvoucher", "=", "1");
                        // sbbid is compared as the string form of the numeric id, which matches
                        // how getPayDate in the pay-cancel plugin filters the same table.
                        QFilter sbbidfilter = new QFilter("sbbid", "=", String.valueOf(declare.getLong("id")));
                        boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{sbbidfilter,voucherFilter});//已生成凭证的不能取消申报
                        if(exists) {
                        	 message.append(String.format(ResManager.loadKDString("只有未生成凭证的数据可进行取消申报操作: %1$s %2$s 至 %3$s %4$s不符合条件",
                                     "MultiDeclareListUnapplyOp_4", "taxc-bdtaxr", new Object[0]),org.getString("name"),skssqq,skssqz,typeName)
                             ).append(SEPARATOR);
                        }else {
                        	// The declaration is returned to editing and unpaid, and the declare
                        	// and pay method, dates and people are cleared. The people fields are
                        	// set to 0 rather than null.
                        	declare.set("declarestatus", "editing");
                            declare.set("paystatus", "unpaid");
                            declare.set("modifytime", new Date());
                            declare.set("modifier", RequestContext.get().getUserId());
                            declare.set("declaremethod","");//申报方式
                            declare.set("paytype","");//缴款方式
                            declare.set("sbrq",null);//申报日期
                            declare.set("paydate",null);//缴款日期
                            declare.set("payer",0L);//缴款人
                            declare.set("declarer",0L);
                            modifyDynamicObjects.add(declare);
                        }
                    }
                }
                // Any message blocks the whole batch before any save or service call, so valid
                // records are not changed either.
                String msg = message.toString();
                if (StringUtils.isNotBlank(msg)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    // As in the pay-cancel plugin, the message is returned in the result without a
                    // popup.
                    operationResult.setShowMessage(false);
                    return ;
                }

                // With no messages, every loaded record is in this list, so the branch runs
                // whenever records were found.
                if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    List<Long> sbbIds = modifyDynamicObjects.stream().map(d->d.getLong("id")).collect(Collectors.toList());
                    // The remote cancelDeclare call runs before the save, so if it throws, nothing
                    // is saved and no message or event is sent.
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                            "MultiDeclarePayApplyService", "cancelDeclare", new Object[]{sbbIds});
                    DynamicObject[] saveObjects = modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]);
                    SaveServiceHelper.save(saveObjects);
                    // Only the batch message is sent here; there is no message per record.
                    MultiDeclareMQSender.sendMQ(saveObjects,operateKey);

                    DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey(operateKey));
                    // Success is set only after the save and the event; the rejection path sets
                    // failure itself.
                    operationResult.setSuccess(true);
                }

            }
        }
    }


}
