/*
 * Cancels the filing of selected tax declarations when the "cancelapply" operation runs inside its
 * transaction. It reloads the chosen declarations, runs each through an ordered chain of checks
 * and writes one message line for every declaration that fails. If any message exists, the whole
 * operation fails and nothing is saved. Otherwise the passing declarations go back to editing and
 * unpaid, the deferred-payment service is told, the records are saved, one queue event is sent per
 * record, matching prepayment bills are reset and a declaration-change event is fired.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 取消申报
 */
public class DeclareListUnapplyOp extends AbstractOperationServicePlugIn {

    /**
     * Ends each rejection message, so every failing declaration gets its own line in the combined
     * result.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        // Any other operation key leaves the data and the operation result untouched.
        if ("cancelapply".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Reloads every main field by the selected primary keys, so the checks and the save
            // below work on the stored values.
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, new QFilter[]{new QFilter("id", "in", pkIds)});
            // If no declaration matches the keys, nothing is checked or saved and the result keeps
            // its default.
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                    DynamicObject org1 = declare.getDynamicObject("org");
                    String type = declare.getString("type");
                    // The display name comes from the type-code map and fills the fourth
                    // placeholder of every rejection message.
                    String typeName = (String) TemplateTypeConstant.getNsrtypemap().get(type);
                    String declareType = declare.getString("declaretype");
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    String billStatus = declare.getString("billstatus");
                    String archivestatus = declare.getString("archivestatus");
                    // The checks are ordered: the first failed check records a message and skips
                    // the rest for this declaration. The bill must be in status "C" first, then
                    // not archived.
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("已审核的申报表才能取消申报: %1$s %2$s 至 %3$s %4$s不符合条件。", "DeclareListUnapplyOp_0", "taxc-bdtaxr", new Object[0]), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    } else if("filed".equals(archivestatus)){
                        message.append(String.format(ResManager.loadKDString("此申报表已经归档，请在会计电子档案里反归档后再取消申报: %1$s %2$s 至 %3$s %4$s不符合条件。", "DeclareListUnapplyOp_1", "taxc-bdtaxr", new Object[0]), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    } else {
                        boolean deferpayapply;
                        // For types containing "zzs" that have entry rows, deferral counts as
                        // applied if any row's deferpayapply1 flag is set; other declarations use
                        // the header flag.
                        if (type.contains("zzs") && declare.containsProperty("entryentity")) {
                            DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
                            deferpayapply = entryentity.stream().anyMatch(e -> e.getBoolean("deferpayapply1"));
                        } else {
                            deferpayapply = declare.getBoolean("deferpayapply");
                        }
                        // Because && binds tighter than ||, this rejects a declaration when its
                        // pay status is non-blank and not payfailed, unpaid or nopay, or when
                        // deferral was applied. For example, a blank pay status with deferral
                        // applied is still rejected.
                        if (!"payfailed".equals(declare.getString("paystatus")) && !"unpaid".equals(declare.getString("paystatus")) && !"nopay".equals(declare.getString("paystatus")) && !StringUtils.isBlank(declare.getString("paystatus")) || deferpayapply) {
                            message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败、无需缴款或未申请缓缴的数据可取消申报: %1$s %2$s 至 %3$s %4$s不符合条件。", "DeclareListUnapplyOp_2", "taxc-bdtaxr", new Object[0]), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                        } else if (!"declared".equals(declare.getString("declarestatus"))) {
                            message.append(String.format(ResManager.loadKDString("只有申报成功的数据可取消申报: %1$s %2$s 至 %3$s %4$s，不符合条件。", "DeclareListUnapplyOp_3", "taxc-bdtaxr", new Object[0]), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                        } else if (!"0".equals(declareType)) {
                            message.append(String.format(ResManager.loadKDString("申报方式为手工申报才能取消申报： %1$s %2$s 至 %3$s %4$s，不符合条件。", "DeclareListUnapplyOp_4", "taxc-bdtaxr", new Object[0]), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                        } else {
                            //判断是否已生成凭证或已缴款
                            QFilter voucherFilter = new QFilter("isvoucher", "=", "1").or(new QFilter("paystatus", "=", "1"));
                            // Pay records hold the declaration id as a string, so the long id is
                            // converted before matching.
                            QFilter sbbidfilter = new QFilter("sbbid", "=", String.valueOf(declare.getLong("id")));
                            // Both filters must hold: a pay record of this declaration that has a
                            // voucher or pay status "1" blocks cancellation.
                            boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{sbbidfilter, voucherFilter});
                            if (exists) {
                                message.append(String.format(ResManager.loadKDString("只有未生成凭证且未缴款的数据可进行取消申报操作: %1$s %2$s 至 %3$s %4$s不符合条件。", "DeclareListUnapplyOp_5", "taxc-bdtaxr", new Object[0]), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                            } else {
                                // Resets the declaration to an undeclared state: status back to
                                // editing, filing and payment dates cleared, declaration and
                                // payment methods emptied, and payer and declarer set to 0.
                                declare.set("declarestatus", "editing");
                                declare.set("paystatus", "unpaid");
                                declare.set("modifytime", new Date());
                                declare.set("modifier", RequestContext.get().getUserId());
                                declare.set("declaretype", "");
                                declare.set("paytype", "");
                                declare.set("sbrq", null);
                                declare.set("paydate", null);
                                declare.set("payer", 0L);
                                declare.set("declarer", 0L);
                                // The record is only queued here; it is saved later, and only if
                                // no other selected declaration fails.
                                modifyDynamicObjects.add(declare);
                                String billno = declare.getString("billno");
                                String nsrtype = declare.getString("type");
                                // trimToEmpty avoids a null type. Enterprise income tax types get
                                // a success dialog for their declare page inside the loop, before
                                // the all-or-nothing check below.
                                if (StringUtils.trimToEmpty(nsrtype).startsWith("qysds")) {
                                    OperatorDialogUtils.operateDialog("qysds", TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(), ResManager.loadKDString("取消申报", "DeclareListUnapplyOp_6", "taxc-bdtaxr", new Object[0]), String.format(ResManager.loadKDString("编码为%s的申报表取消申报成功", "DeclareListUnapplyOp_7", "taxc-bdtaxr", new Object[0]), billno));
                                }
                            }
                        }
                    }
                }
                String msg = message.toString();
                // All or nothing: a single rejection fails the whole operation. The return skips
                // every save and event, even for declarations that passed.
                if (StringUtils.isNotBlank(msg)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    // The collected text is stored on the result with display turned off.
                    operationResult.setShowMessage(false);
                    return;
                }
                if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    // Passes the declaration ids to the deferred-payment service before the
                    // declarations themselves are saved.
                    List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                    //刷新缓缴申请状态
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare", new Object[]{sbbIds});
                    // Saves all reset declarations in one call, after the deferred-payment service
                    // has been told.
                    SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                    // Sends one cancel-apply event per declaration, carrying its tax period start
                    // and end dates.
                    modifyDynamicObjects.forEach(nxxObj -> DeclareMQSender.sendTaxableListMQ(nxxObj, nxxObj.getDate("skssqq"), nxxObj.getDate("skssqz"), DeclareMQType.DECLARE.name(), DeclareMQEvent.CANCELAPPLY.name()));
                    // 反写预缴单的修改人，修改日期，申报日期，执行人，申报状态
                    doUpdateZzsPrePayBill(modifyDynamicObjects);
                    // 发申报表变更事件
                    DynamicObject[] saveObjects = modifyDynamicObjects.stream().toArray(size1 -> new DynamicObject[size1]);
                    // The operation enum is looked up from the same "cancelapply" key that this
                    // method handled.
                    DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey(operateKey));
                    operationResult.setSuccess(true);
                }
            }
        }
    }

    /**
     * Resets prepayment bills only for declarations of type "zzsyjskb". Each bill is looked up by
     * the declaration's own id, so a declaration with no bill of that id is simply passed over.
     */
    private void doUpdateZzsPrePayBill(List<DynamicObject> modifyDynamicObjects){
        List<DynamicObject> yjList = modifyDynamicObjects.stream().filter(m -> "zzsyjskb".equals(m.getString("type"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(yjList)) {
            DynamicObject[] yjObjs = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill", "id,declarer,sbrq,modifier,modifytime,declarestatus", new QFilter[]{new QFilter("id", "in", yjList.stream().map(y -> y.getLong("id")).collect(Collectors.toList()))});
            for (DynamicObject yjObj : yjObjs) {
                // Mirrors the reset done on the declaration: modifier and time updated, filing
                // date and declarer cleared, status back to editing.
                yjObj.set("modifytime", new Date());
                yjObj.set("modifier", RequestContext.get().getUserId());
                yjObj.set("sbrq", null);
                yjObj.set("declarer", 0L);
                yjObj.set("declarestatus", "editing");
            }
            // Saved in a call separate from the declarations, within the same operation
            // transaction.
            SaveServiceHelper.save(yjObjs);
        }
    }
}
