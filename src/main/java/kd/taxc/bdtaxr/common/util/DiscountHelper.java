/*
 * Turns a deduction code's percentage into a relief rate, optionally halving the remainder for
 * small low-profit enterprises. It also scales small-enterprise relief by the months a change
 * record covers within the period.
 */
package kd.taxc.bdtaxr.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 减免税额：减免性质代码的减免比例（reductionrate，百分数），小型微利企业（六税两费）对其余部分再减半；
 * 组织变更记录只覆盖部分所属期时，小微减免按覆盖月数分摊。
 */
public class DiscountHelper {
    private static final BigDecimal HALF = new BigDecimal("0.5");

    public static BigDecimal calculateDiscountRate(DynamicObject deductionCode, String isXxwlqy) {
        BigDecimal rate = deductionCode == null ? BigDecimal.ZERO
                : deductionCode.getBigDecimal("reductionrate").divide(new BigDecimal(100), 6, RoundingMode.HALF_UP);
        if ("true".equalsIgnoreCase(isXxwlqy)) {
            // Half of what is left is added, so 0.5 becomes 0.75 and 0 becomes 0.5.
            rate = rate.add(BigDecimal.ONE.subtract(rate).multiply(HALF));
        }
        return rate;
    }

    /** 小微减免（reliefPolicyType=isxxwlqy）按变更记录有效期（effectdate~invaliddate）与所属期重叠的月数比例调整 */
    public static BigDecimal ajustJmse(String reliefPolicyType, DynamicObject changeRecord, Date skssqq, Date skssqz, BigDecimal jmse) {
        if (!"isxxwlqy".equals(reliefPolicyType) || changeRecord == null) {
            return jmse;
        }
        Date[] overlap = DateUtils.getIntersectionDate(skssqq, skssqz, changeRecord.getDate("effectdate"), changeRecord.getDate("invaliddate"));
        // No overlap with the period means no small-enterprise relief at all.
        if (overlap.length == 0) {
            return BigDecimal.ZERO;
        }
        int months = DateUtils.monthOfD1MinusD2(skssqz, skssqq) + 1;
        int covered = DateUtils.monthOfD1MinusD2(overlap[1], overlap[0]) + 1;
        // Relief is prorated by covered months over period months, at two decimals. For example,
        // 1200 over a 12-month period with 3 months covered gives 300.00.
        return jmse.multiply(new BigDecimal(covered)).divide(new BigDecimal(months), 2, RoundingMode.HALF_UP);
    }
}
