/*
 * Confirms declaration of tax returns in the apply operation. It reloads the selected returns and
 * checks every one before changing any, so one bad return fails the whole batch with a combined
 * message. Otherwise each return gets its pay status and is marked declared by the current user;
 * returns whose pay status is not nopay are passed to the deferred-pay service, and then all are
 * saved.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.querylist.TaxDeclareQueryListPlugin;

/**
 * 税费申报-确认申报（2.0）
 */
public class DeclareListApplyOp extends AbstractOperationServicePlugIn {
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if ("apply".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            StringBuilder fzybhzMessage = new StringBuilder();
            List<Object> pkIds = Arrays.stream(args.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Records are reloaded by primary key as tcvat_nsrxx with the full main field list; an
            // empty result ends the operation with nothing changed and no result set.
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING,
                    new QFilter[]{new QFilter("id", "in", pkIds)});
            if (declares == null || declares.length <= 0) {
                return;
            }
            for (DynamicObject declare : declares) {
                DynamicObject org = declare.getDynamicObject("org");
                String type = declare.getString("type");
                String typeName = (String) TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String declareStatus = declare.getString("declarestatus");
                // OrgUtils appends to fzybhzMessage per return; any text it adds fails the batch
                // below.
                OrgUtils.getfzybqyMessage(type, org.getString("id"), DateUtils.format(declare.getDate("skssqq")), DateUtils.format(declare.getDate("skssqz")), fzybhzMessage);
                // billstatus C is tested first and the declare status only for returns that pass
                // it, so each bad return adds at most one line.
                if (!"C".equals(declare.getString("billstatus"))) {
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报: %1$s %2$s 至 %3$s %4$s不符合条件", "DeclareListApplyOp_0", "taxc-bdtaxr", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                } else if (!"editing".equals(declareStatus) && !"declarefailed".equals(declareStatus)) {
                    message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可确认申报: %1$s %2$s 至 %3$s %4$s不符合条件", "DeclareListApplyOp_1", "taxc-bdtaxr", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                }
            }
            if (StringUtils.isNotBlank(message.toString()) || StringUtils.isNotBlank(fzybhzMessage.toString())) {
                this.operationResult.setSuccess(false);
                // Status messages win: when both texts exist only message is set, and fzybhz text
                // alone is sent with the prefix "fzybhz:".
                this.operationResult.setMessage(StringUtils.isNotBlank(message.toString()) ? message.toString() : fzybhzMessage.insert(0, "fzybhz:").toString());
                this.operationResult.setShowMessage(false);
                return;
            }
            for (DynamicObject declare : declares) {
                // Pay status is set before the filter below reads paystatus, so these two steps
                // must keep this order.
                TaxDeclareQueryListPlugin.setPayStatus(declare.getBigDecimal("bqybtse"), declare, billEntityType.getAppId());
                declare.set("declarestatus", "declared");
                declare.set("modifytime", new Date());
                declare.set("modifier", RequestContext.get().getUserId());
                declare.set("declaretype", "0");
                declare.set("sbrq", new Date());
                declare.set("declarer", RequestContext.get().getUserId());
            }
            // Only returns whose paystatus is not nopay are passed to the deferred-pay service.
            List<Long> sbbIds = Arrays.stream(declares).filter(d -> !"nopay".equals(d.getString("paystatus"))).map(d -> d.getLong("id")).collect(Collectors.toList());
            // The service is called before the save, so if it throws, the save below is not
            // reached.
            DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualDeclare", new Object[]{sbbIds});
            SaveServiceHelper.save(declares);
            // Success is set only on this path; the empty-load return leaves the result untouched.
            this.operationResult.setSuccess(true);
        }
    }
}
