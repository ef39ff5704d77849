/*
 * Derives late-payment figures for a payment record, namely days overdue and the late fee, and
 * writes them back only into fields the record has loaded. havePayRecord checks whether a
 * declaration already has any payment record.
 */
package kd.taxc.bdtaxr.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/** 缴款记录（bdtaxr_pay_record）：逾期天数、滞纳金（每日万分之五）、是否已有缴款记录 */
public class PayRecordUtils {
    private static final String DAILY_RATE = "0.0005";

    /** 逾期天数：未缴款（2）按今天，已缴款（1）按缴款日期，与缴款期限相比；无法计算为 null */
    public static Integer getDelayNum(DynamicObject payRecord) {
        Date deadline = payRecord.getDate("deadline");
        String paystatus = payRecord.getString("paystatus");
        if (deadline == null) {
            // With no deadline there is no overdue figure.
            return null;
        }
        if ("2".equals(paystatus)) {
            return DateUtils.getDayDiff(deadline, new Date());
        }
        Date paydate = payRecord.getDate("paydate");
        // Any status other than "1" or "2", or a paid record with no pay date, gives null.
        return "1".equals(paystatus) && paydate != null ? DateUtils.getDayDiff(deadline, paydate) : null;
    }

    /** 滞纳金 = 逾期天数 × 基数（未缴款取剩余金额 syqjje，已缴款取应缴金额 yjje）× 0.05% */
    public static BigDecimal getDelayMoney(DynamicObject payRecord, Integer delayNum) {
        Object base = "2".equals(payRecord.getString("paystatus")) ? payRecord.get("syqjje") : payRecord.get("yjje");
        // Multiplies days by the base at two decimals, then by the daily rate at two decimals. For
        // example, 10 days on 1000 gives 10000.00 and then 5.00.
        return BigDecimalUtil.multiplyObject(BigDecimalUtil.multiplyObject(delayNum, base, 2), DAILY_RATE, 2);
    }

    /** 写入是否逾期（isdelay）、逾期天数（delaynum）、滞纳金（gsznj）：记录载入了的字段（缴款服务按字段列表载入） */
    public static void setZnj(DynamicObject payRecord) {
        Integer delayNum = getDelayNum(payRecord);
        // A null or non-positive day count is not late, so delaynum and the fee are set to zero.
        boolean delay = delayNum != null && delayNum > 0;
        set(payRecord, "isdelay", delay ? "1" : "0");
        set(payRecord, "delaynum", delay ? delayNum : 0);
        set(payRecord, "gsznj", delay ? getDelayMoney(payRecord, delayNum) : BigDecimal.ZERO);
    }

    private static void set(DynamicObject payRecord, String field, Object value) {
        // Absent properties are skipped, so records loaded with a partial field list can be passed
        // in.
        if (payRecord.containsProperty(field)) {
            payRecord.set(field, value);
        }
    }

    /** 申报表已有缴款记录 */
    public static boolean havePayRecord(DynamicObject declare) {
        // Matches the declaration id, as text, against sbbid.
        return QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{new QFilter("sbbid", "=", declare.getString("id"))});
    }
}
