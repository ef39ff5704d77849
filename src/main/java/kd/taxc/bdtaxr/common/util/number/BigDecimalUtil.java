/*
 * Converts mixed operands to BigDecimal through toBigDecimal, then adds, subtracts, multiplies or
 * divides them, rounding half up wherever a scale is given.
 */
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** 金额运算：参数可为 BigDecimal、数值或数字文本，空值按 0；保留位数四舍五入 */
public class BigDecimalUtil {
    public static BigDecimal toBigDecimal(Object obj) {
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        // Thousands separators are removed, so "1,234.50" becomes 1234.50. Text that is still not
        // a number throws NumberFormatException.
        String s = obj.toString().trim().replace(",", "");
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b, int scale) {
        // Example: 1.005 minus 0 at scale 2 gives 1.01.
        return subtractObject(a, b).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    /** 除数为 0 时结果为 0 */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.signum() == 0) {
            // A zero divisor returns zero at the requested scale, for example 0.00 for scale 2,
            // instead of throwing ArithmeticException.
            return BigDecimal.ZERO.setScale(scale);
        }
        // Example: 10 / 3 at scale 2 gives 3.33.
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }
}
