/*
 * Handles the "apply" (confirm declaration) operation on declaration records, and rejects the
 * whole batch if any selected record is not eligible. It reloads the selected records from
 * tpo_declare_main_tsc and checks each one's billstatus and declarestatus, adding one text line
 * for every record that fails. If any record fails, the operation is marked failed with those
 * lines and nothing is saved. Otherwise every record is marked declared and stamped with the
 * current user and time. For the totf and tcnfep apps the ids also go to a manual-declare business
 * service. The records are then saved, after which pay messages, a batch message and a change
 * event are sent.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.math.BigDecimal;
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

public class MultiDeclareListApplyOp extends AbstractOperationServicePlugIn {

    /**
     * Ends each per-record failure line so that several rejected records show as separate lines in
     * one message.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if ("apply".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            StringBuilder fzybhzMessage = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();
            // The keys are used to reload the records with every field in MAIN_DECLARE_ALL_FIELDS,
            // instead of relying on the fields the operation itself loaded.
            List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            DynamicObject[] declares = BusinessDataServiceHelper.load("tpo_declare_main_tsc", TaxDeclareConstant.MAIN_DECLARE_ALL_FIELDS, new QFilter[]{new QFilter("id", "in", pkIds)});
            // When no record matches, the method returns without setting any result on
            // operationResult.
            if (declares == null || declares.length <= 0) {
                return;
            }
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
            // The loop keeps going after a failure, so the final message names every ineligible
            // record and not just the first.
            for (DynamicObject declare : declares) {
                DynamicObject org = declare.getDynamicObject("org");
                DynamicObject templatetype = (DynamicObject) declare.get("templatetype");
                String type = templatetype.getString("number");
                String typeName = (String) TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                // A record must have billstatus "C" before any other check runs, and it is
                // rejected with this message otherwise.
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报: %1$s %2$s 至 %3$s %4$s不符合条件",
                                    "MultiDeclareListApplyOp_0", "taxc-bdtaxr",
                                    new Object[0]), org.getString("name"), skssqq, skssqz,
                            typeName)).append(SEPARATOR);
                } else if ("editing".equals(declare.getString("declarestatus")) ||
                        "declarefailed".equals(declare.getString("declarestatus"))) {
                    // Only records in editing or declarefailed state are changed, and the changes
                    // are made in memory only until the save further down.
                    BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
                    // A zero or negative amount due (for example 0 or -5) sets paystatus to nopay,
                    // while a positive one such as 120 leaves paystatus as it was loaded.
                    if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
                        declare.set("paystatus", "nopay");
                    }
                    declare.set("declarestatus",
                            "declared");
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    declare.set("declaremethod", "0");
                    declare.set("sbrq", new Date());
                    declare.set("declarer", RequestContext.get().getUserId());
                    modifyDynamicObjects.add(declare);
                } else {
                    message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可确认申报: %1$s %2$s 至 %3$s %4$s不符合条件",
                                    "MultiDeclareListApplyOp_1", "taxc-bdtaxr",
                                    new Object[0]), org.getString("name"), skssqq, skssqz,
                            typeName)).append(SEPARATOR);
                }
            }
            String msg = message.toString();
            // A single rejected record stops the batch here before any save, so edits already made
            // in memory to earlier eligible records are discarded.
            if (StringUtils.isNotBlank(message.toString())) {
                this.operationResult.setSuccess(false);
                this.operationResult.setMessage(msg);
                this.operationResult.setShowMessage(false);
                return;
            }
            if (StringUtils.isNotBlank(fzybhzMessage.toString())) {
                this.operationResult.setSuccess(false);
                this.operationResult.setMessage(String.valueOf(fzybhzMessage.insert(0, "fzybhz:")));
                this.operationResult.setShowMessage(false);
                return;
            }
            // The app id of the bill entity decides whether the manual-declare service is called.
            String appId = billEntityType.getAppId();
            if(!CollectionUtils.isEmpty(modifyDynamicObjects)){
                List<Long> sbbIds = modifyDynamicObjects.stream().map(d->d.getLong("id")).collect(Collectors.toList());
                if("totf".equals(appId) || "tcnfep".equals(appId)){
                    // This call runs before the save, so the service receives the ids while the
                    // new declared status exists only in memory.
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "MultiDeclarePayApplyService", "manualDeclare", new Object[]{sbbIds});
                }

                DynamicObject[] saveObjects = modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]);
                // The save comes first so that the messages sent below describe data that is
                // already stored.
                SaveServiceHelper.save(saveObjects);
                for(DynamicObject modifyob : modifyDynamicObjects){
                    // Each record costs one pay-record query in getPayDate, and the pay date is
                    // null when there is no pay record.
                    DeclareMQSender.sendMQ(modifyob,getPayDate(modifyob), DeclareMQType.PAY.name(),operateKey);
                }

                // After the per-record pay messages, one batch message and one change event cover
                // all the saved records, using the enum that matches the operation key.
                MultiDeclareMQSender.sendMQ(saveObjects,operateKey);
                DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey(operateKey));
                this.operationResult.setSuccess(true);
            }

        }
    }
    private static Date getPayDate(DynamicObject modifyob) {
        // Looks up the pay record whose sbbid equals the declaration id (passed as a string) and
        // returns its paydate, or null when none is found.
        DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_pay_record","paydate", new QFilter[]{new QFilter("sbbid", "=", modifyob.getString("id"))});
        return null == obj ? null : obj.getDate("paydate");
    }
}
