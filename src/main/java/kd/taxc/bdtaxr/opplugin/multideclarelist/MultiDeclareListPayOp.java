/*
 * Checks the "pay" operation and sets its result without changing or saving any record. Each
 * selected record is reloaded and must pass three checks in order: billstatus "C", declarestatus
 * declared, and a paystatus that is blank, unpaid or payfailed. Every record also goes to
 * OrgUtils.getfzybqyMessage, which is handed the fzybhzMessage buffer to write into. Status
 * failures take priority. The fzybhz text is reported only when no status check failed. Success is
 * set only when both buffers stay blank.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.constant.TaxDeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class MultiDeclareListPayOp extends AbstractOperationServicePlugIn {



    /**
     * Ends each per-record failure line in the combined message.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if ("pay".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            StringBuilder fzybhzMessage = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            DynamicObject[] declares = BusinessDataServiceHelper.load("tpo_declare_main_tsc", TaxDeclareConstant.MAIN_DECLARE_ALL_FIELDS, new QFilter[]{new QFilter("id", "in", pkIds)});
            // When no record matches, the method returns without setting any result.
            if (declares == null || declares.length <= 0) {
                return;
            }
            for (DynamicObject declare : declares) {
                DynamicObject org = declare.getDynamicObject("org");
                DynamicObject templatetype = (DynamicObject) declare.get("templatetype");
                String type = templatetype.getString("number");
                String typeName = (String) TemplateTypeConstant.getNsrtypemap().get(type);
                String payStatus = declare.getString("paystatus");
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                // This runs for every record before the status checks, so fzybhz text can build up
                // even for records that fail them, and it uses the default date format instead of
                // the display pattern.
                OrgUtils.getfzybqyMessage(type, org.getString("id"), DateUtils.format(declare.getDate("skssqq")), DateUtils.format(declare.getDate("skssqz")), fzybhzMessage);

                // The three checks exclude one another, so each record gets at most one message,
                // from the first check it fails.
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交缴款: %1$s %2$s 至 %3$s %4$s不符合条件",
                                    "MultiDeclareListPayOp_0", "taxc-bdtaxr",
                                    new Object[0]), org.getString("name"), skssqq, skssqz,
                            typeName)).append(SEPARATOR);
                } else if (!"declared"
                        .equals(declare.getString("declarestatus"))) {
                    // A record with billstatus "C" must also be declared, and any other
                    // declarestatus is rejected here.
                    message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功的数据可确认缴款: %1$s %2$s 至 %3$s %4$s不符合条件",
                                    "MultiDeclareListPayOp_1", "taxc-bdtaxr",
                                    new Object[0]), org.getString("name"), skssqq, skssqz,
                            typeName)).append(SEPARATOR);
                } else if (!"payfailed".equals(payStatus)
                        && !"unpaid".equals(payStatus)
                        && !StringUtils.isBlank(declare.getString("paystatus"))) {
                    message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败的数据可确认缴款: %1$s %2$s 至 %3$s %4$s不符合条件",
                                    "MultiDeclareListPayOp_2", "taxc-bdtaxr",
                                    new Object[0]), org.getString("name"), skssqq, skssqz,
                            typeName)).append(SEPARATOR);
                }
            }

            String msg = message.toString();
            if (StringUtils.isNotBlank(msg)) {
                this.operationResult.setSuccess(false);
                this.operationResult.setMessage(msg);
                this.operationResult.setShowMessage(false);
                return;
            }

            // The "fzybhz:" prefix is added to the text so the reported message starts with it,
            // and the text is shown only when there were no status failures.
            if (StringUtils.isNotBlank(fzybhzMessage.toString())) {
                this.operationResult.setSuccess(false);
                this.operationResult.setMessage(String.valueOf(fzybhzMessage.insert(0, "fzybhz:")));
                this.operationResult.setShowMessage(false);
                return;
            }
            // Success is set without changing any record.
            this.operationResult.setSuccess(true);
        }
    }

}
