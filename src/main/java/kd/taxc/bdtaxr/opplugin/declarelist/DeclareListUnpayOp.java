/*
 * Cancels the recorded payment on tax declaration records for the "cancelpay" operation. Inside
 * the operation transaction it reloads each selected record and runs it through a chain of checks.
 * A record that fails appends a localized reason to one shared message; a record that passes has
 * its payment fields cleared. A single failure fails the whole batch and nothing is saved. On
 * success it saves, notifies the deferred-payment service, resets linked prepayment bills and
 * fires a change event, and a second event fires after the transaction.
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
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
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @ClassName: DeclareListUnpayOp
 * @Description: 取消缴款 插件
*/
public class DeclareListUnpayOp extends AbstractOperationServicePlugIn {
    /**
     * Platform line separator, so the combined failure message shows one reason per line.
     */
    private final static String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Only "cancelpay" is handled here; any other operation key leaves the transaction
        // untouched by this method.
        String operateKey = args.getOperationKey();
        if ("cancelpay".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Records are reloaded from the database by the operation's primary keys with the
            // field list ENTITY_MAIN_ALL_FIELD_STRING, rather than read from the passed entities.
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx",
                    DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, new QFilter[]{new QFilter("id", "in", pkIds)});

            // A null or empty load sets no result and saves nothing.
            if (declares != null && declares.length > 0) {
                // Holds only records that passed every check below.
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String type = declare.getString("type");
                    // Display name used in messages; a type missing from the map prints as "null"
                    // through String.format.
                    String typeName = (String) TemplateTypeConstant.getNsrtypemap().get(type);
                    String payType = declare.getString("paytype");
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    String billStatus = declare.getString("billstatus");
                    String archivestatus = declare.getString("archivestatus");
                    // Checks run in a fixed order and only the first failing one reports for a
                    // record: billstatus "C", then paystatus "paid", then archivestatus not
                    // "filed", then no deferral applied, then paytype "0".
                    if (!"C".equals(billStatus)) {
                        message.append(
                                String.format(ResManager.loadKDString("已审核的缴款表才能取消缴款: %1$s %2$s 至 %3$s %4$s不符合条件",
                                        "DeclareListUnpayOp_0", "taxc-bdtaxr"),
                                        org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                    } else if (!"paid".equals(declare.getString("paystatus"))) {
                        message.append(
                                String.format(ResManager.loadKDString("只有缴款状态为缴款成功的数据可取消缴款: %1$s %2$s 至 %3$s %4$s不符合条件",
                                        "DeclareListUnpayOp_1", "taxc-bdtaxr"),
                                        org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                    } else if ("filed".equals(archivestatus)) {
                        //归档的申报表不允许取消缴款
                        message.append(
                                String.format(ResManager.loadKDString("此申报表已经归档，请在会计电子档案里反归档后再取消缴款: %1$s %2$s 至 %3$s %4$s不符合条件",
                                        "DeclareListUnpayOp_2", "taxc-bdtaxr"),
                                        org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                    } else {
                        boolean deferpayapply;
                        // For types containing "zzs" that carry an entryentity collection,
                        // deferral counts as applied if any row has deferpayapply1 set; for
                        // example, three rows with only the second flagged still block the record.
                        // Other types use the header flag deferpayapply.
                        if (type.contains("zzs")&&declare.containsProperty("entryentity")) {
                            DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
                            deferpayapply = entryentity.stream().anyMatch(e -> e.getBoolean("deferpayapply1"));
                        } else {
                            deferpayapply = declare.getBoolean("deferpayapply");
                        }
                        if (deferpayapply) {
                            message.append(
                                    String.format(ResManager.loadKDString("缴款记录已申请缓缴，请到缓缴申请查询界面操作: %1$s %2$s 至 %3$s %4$s不符合条件",
                                            "DeclareListUnpayOp_3", "taxc-bdtaxr"),
                                            org.getString("name"), skssqq, skssqz, typeName))
                                    .append(SEPARATOR);
                        } else if (!"0".equals(payType)) {
                            message.append(
                                    String.format(ResManager.loadKDString("只有缴款方式为手工缴款的数据可取消缴款: %1$s %2$s 至 %3$s %4$s不符合条件",
                                            "DeclareListUnpayOp_4", "taxc-bdtaxr"),
                                            org.getString("name"), skssqq, skssqz, typeName))
                                    .append(SEPARATOR);
                        } else {
                            // Resets payment state in memory only: paystatus "unpaid", paytype
                            // empty, paydate null, payer 0. Nothing is persisted until the batch
                            // save further down.
                            declare.set("paystatus", "unpaid");
                            declare.set("modifytime", new Date());
                            declare.set("modifier", RequestContext.get().getUserId());
                            declare.set("paytype", "");
                            declare.set("paydate", null);
                            declare.set("payer", 0L);
                            modifyDynamicObjects.add(declare);
                            //更新申报表 缴款情况 页面
                            String billno = declare.getString("billno");
                            String nsrtype = declare.getString("type");
                            // trimToEmpty keeps a null type from failing the prefix test; only
                            // types starting with "qysds" get the declare-page dialog update
                            // carrying the billno.
                            if (StringUtils.trimToEmpty(nsrtype).startsWith("qysds")) {
                                OperatorDialogUtils.operateDialog(
                                        "qysds",
                                        TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(),
                                        ResManager.loadKDString("取消缴款", "DeclareListUnpayOp_5", "taxc-bdtaxr"),
                                        String.format(ResManager.loadKDString("编码为%s的缴款表取消缴款成功", "DeclareListUnpayOp_6", "taxc-bdtaxr"),
                                                billno)
                                );
                            }
                        }
                    }

                }
                String msg = message.toString();
                // Any failure marks the whole operation failed and skips the save, so records that
                // passed in the same batch keep their payment data.
                if (StringUtils.isNotBlank(msg)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    operationResult.setShowMessage(false);
                } else if (CollectionUtils.isNotEmpty(modifyDynamicObjects)) {
                    // Ids are collected for the deferred-payment service call that follows the
                    // save.
                    List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                    SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelPay", new Object[]{sbbIds});
                    //预缴申报表取消缴款
                    doUpdateZzsPrePayBill(Arrays.asList(declares));
                    // 统一修改缴款状态后发送消息
                    DynamicObject[] saveObjects = modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]);
                    // The event type is looked up from the same operation key, "cancelpay".
                    DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey(operateKey));
                    operationResult.setSuccess(true);
                }
            }
        }
    }

    //预缴申报表取消缴款
    private void doUpdateZzsPrePayBill(List<DynamicObject> modifyDynamicObjects) {
        // Only records of type "zzsyjskb" are considered. Prepayment bills are loaded whose id
        // equals the declaration's id, so a declaration with no such bill is simply skipped.
        List<DynamicObject> yjList = modifyDynamicObjects.stream().filter(m -> "zzsyjskb".equals(m.getString("type"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(yjList)) {
            DynamicObject[] yjObjs = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill",
                    "id,paystatus,payer,paydate,modifier,modifytime", new QFilter[]{new QFilter("id", "in", yjList.stream().map(y -> y.getLong("id")).collect(Collectors.toList()))});
            for (DynamicObject yjObj : yjObjs) {
                // The prepayment bill marks unpaid with the code "0", unlike "unpaid" on the
                // declaration, and clears payer to null rather than 0L.
                yjObj.set("paystatus", "0");
                yjObj.set("payer", null);
                yjObj.set("modifytime", new Date());
                yjObj.set("paydate", null);
                yjObj.set("modifier", RequestContext.get().getUserId());
            }
            SaveServiceHelper.save(yjObjs);
        }
    }

    private static Date getPayDate(DynamicObject modifyob) {
        DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_pay_record", "paydate", new QFilter[]{new QFilter("sbbid", "=", modifyob.getString("id"))});
        return null == obj ? null : obj.getDate("paydate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The base handling runs first. The event then fires with all operation entities for
        // whatever operation key this plugin is bound to, not only "cancelpay".
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 操作后发送消息
        DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(dataEntities, DeclareOperationEnum.getEnumByKey(e.getOperationKey()));
    }
}
