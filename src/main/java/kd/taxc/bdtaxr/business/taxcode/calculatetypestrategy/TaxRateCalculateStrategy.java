/*
 * Calculates the tax for one tax-rate row of a tax code over a filing period. calculateService
 * finds the window where the row's validity dates and the span from the installment start date to
 * the period end overlap. It prorates the original amount by the share of days in that window and
 * copies the dates, day counts and ratio into a new detail object. The row's rate-type number then
 * picks a constant of the nested enum, which turns the prorated base into sub-detail lines, and
 * the interval tax amounts of those lines are summed onto the detail. The enum constants keep no
 * per-call state, so each call works only on its arguments.
 */
package kd.taxc.bdtaxr.business.taxcode.calculatetypestrategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeSubDetailDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description: 税率行策略模式（继承抽象策略模式）
 */
public class TaxRateCalculateStrategy extends AbstractCalculateRowTypeStrategy {

    private static final Log logger = LogFactory.getLog(TaxRateCalculateStrategy.class);

    /**
     * Field keys read from the tax-rate row and its entry rows. The graded types read MINIMUMTAX
     * as each band's percentage rate, not as a minimum amount.
     */
    private static final String EXTENT = "extent";//区间
    private static final String EXTENTJSON_TAG = "extentjson_tag";//区间json
    private static final String MINIMUMTAX = "minimumtax";//最低税额
    private static final String TAXRATE = "taxrate";//税率
    private static final String TAXRATE_TYPE = "taxratetype";//税率类型
    /**
     * Field on the tax-rate row whose value "1" tells SLLX-03 to turn a percentage into a
     * fraction.
     */
    private static final String VALUETYPE = "valuetype";

    /**
     * Returns null when there is nothing to compute: no result row, no installment start date, or
     * no date overlap. Otherwise it returns a new detail object and leaves the input object
     * unchanged.
     */
    @Override
    public TaxcodeDetailDto calculateService(TaxcodeDetailDto taxcodeDetailDto, BigDecimal originalAmount, Date installmentStartDate, Date startDate, Date endDate) {
        // 初始化对象
        TaxcodeDetailDto detailDto = new TaxcodeDetailDto(taxcodeDetailDto.getTaxCodeId(), taxcodeDetailDto.getTaxCodeNumber(), taxcodeDetailDto.getTaxCodeName(), taxcodeDetailDto.getTaxcodeType(), taxcodeDetailDto.getResultSource(), taxcodeDetailDto.getResultId(), taxcodeDetailDto.getResultNumber(), taxcodeDetailDto.getResultName(), taxcodeDetailDto.getResultObject());
        // An empty or missing result row returns null right away, so callers must treat null as
        // "row does not apply".
        DynamicObject row = taxcodeDetailDto.getResultObject();
        if (ObjectUtils.isEmpty(row)) {
            return null;
        }
        Date activedate = row.getDate("activedate");
        Date expdate = row.getDate("expdate");
        // Without an installment start date there is no span to prorate over, so the row is
        // skipped.
        if (ObjectUtils.isEmpty(installmentStartDate)) {
            return null;
        }

        // dates[0] and dates[1] are used as the start and end of the window where the row applies.
        // A null array or a null end means no overlap, and null is returned.
        Date[] dates = DateUtils.getIntersectionDate(installmentStartDate, endDate, activedate, expdate);
        if (ObjectUtils.isEmpty(dates) || ObjectUtils.isNotEmpty(dates) && (null == dates[0] || null == dates[1])) {
            return null;
        }
        // Both day counts are inclusive, so a window that starts and ends on the same day counts
        // as 1. A window from day 1 to day 15 gives 14 + 1 = 15 days.
        int days = DateUtils.getDayDiff(dates[0], dates[1]) + 1;//税率行在申报期内的天数
        int totalDays = DateUtils.getDayDiff(installmentStartDate, endDate) + 1;//总天数
        // The stored proportion is rounded to 4 digits. The taxable base uses its own quotient
        // computed with a far larger scale argument, so the 4-digit rounding does not skew it. For
        // 10 of 30 days and 1000.00, the proportion is 0.3333, and the base is 333.33 rather than
        // 333.30.
        BigDecimal proportion = BigDecimalUtil.divideObject(new BigDecimal(days), new BigDecimal(totalDays), 4);//比例

        BigDecimal taxbaseAmount = originalAmount.multiply(BigDecimalUtil.divideObject(new BigDecimal(days), new BigDecimal(totalDays), 10000)).setScale(2, RoundingMode.HALF_UP);//计税金额

        // startDate and endDate get the row's own validity dates, while the interval fields get
        // the clipped window from the overlap.
        detailDto.setTotalDays(totalDays);
        detailDto.setDays(days);
        detailDto.setProportion(proportion);
        detailDto.setTaxbaseAmount(taxbaseAmount);
        detailDto.setStartDate(activedate);
        detailDto.setEndDate(expdate);
        detailDto.setIntervalStartdate(dates[0]);
        detailDto.setIntervalEnddate(dates[1]);
        detailDto.setTaxrateType(taxcodeDetailDto.getTaxrateType());
        // 根据计税类型计算对应金额
        DynamicObject taxratetypeObject = row.getDynamicObject(TAXRATE_TYPE);
        String taxRateType = taxratetypeObject.getString("number");
        // An unknown number gives a null enum. The detail is then returned with its dates and base
        // filled in, but with no lines added and no sum set.
        TaxRateTypeEnum taxRateTypeEnum = TaxRateTypeEnum.getEnumByTaxRateType(taxRateType);
        if (null != taxRateTypeEnum) {
            List<TaxcodeSubDetailDto> list = taxRateTypeEnum.calculateAmount(row, taxbaseAmount);
            detailDto.getTaxcodeSubDetailDtoList().addAll(list);
            // The lambda can only capture effectively final locals, so the AtomicReference serves
            // as a mutable holder for the running total. An empty list leaves the sum at zero.
            AtomicReference<BigDecimal> totalAmount = new AtomicReference<>(BigDecimal.ZERO);
            list.stream().forEach(o -> {
                totalAmount.set(totalAmount.get().add(o.getIntervalTaxAmount()));
            });
            detailDto.setSumIntervalAmount(totalAmount.get());
        }
        return detailDto;
    }

    /**
     * One constant per rate-type code. Each constant turns a row and a prorated base into
     * sub-detail lines, and calculateService sums the interval tax amounts of those lines.
     */
    enum TaxRateTypeEnum {

        /**
         * Proportional rate: one line that taxes the whole base at the row's percentage.
         */
        SLLX_01("SLLX-01") {
            @Override
            public List<TaxcodeSubDetailDto> calculateAmount(DynamicObject taxRateRow, BigDecimal calculateAmount) {
                // 创建集合并添加子项
                List<TaxcodeSubDetailDto> taxcodeSubDetailDtoList = new ArrayList<>(8);
                // The rate is held as a percentage, for example 13 for 13%.
                BigDecimal intervalTaxRate = taxRateRow.getBigDecimal(TAXRATE);//税率
                String extent = ResManager.loadKDString("区间>0", "TaxRateCalculateStrategy_3",
                        "taxc-bdtaxr", new Object[0]);//区间
                // A fixed JSON filter string that goes with the localized label as the description
                // of the single open band.
                String extentJson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":0,\"Id\":\"40ANZWRN7DM6\"}],\"CompareType\":\"21\",\"Id\":\"40ANZWRN9HRG\",\"Logic\":\"0\",\"FieldName\":\"extent\"}]}";

                // The tax is base × 0.01 × rate, for example 500.00 × 0.01 × 13 = 65.00. The line
                // stores the rate as a fraction (0.13), while the tax is computed from the
                // percentage.
                BigDecimal intervalTaxAmount = BigDecimalUtil.multiplyObject(BigDecimalUtil.multiplyObject(calculateAmount, new BigDecimal("0.01"), 10), intervalTaxRate, 2);
                // 组装对象
                TaxcodeSubDetailDto taxcodeSubDetailDto = new TaxcodeSubDetailDto(extent, extentJson,
                        BigDecimalUtil.multiplyObject(intervalTaxRate, new BigDecimal("0.01"), 10),
                        calculateAmount, intervalTaxAmount);
                taxcodeSubDetailDtoList.add(taxcodeSubDetailDto);
                logger.info("比例税率的最终金额：", intervalTaxAmount);
                return taxcodeSubDetailDtoList;
            }
        },

        /**
         * This type produces no lines, so the detail's sum comes out as zero.
         */
        SLLX_02("SLLX-02") {
            @Override
            public List<TaxcodeSubDetailDto> calculateAmount(DynamicObject taxRateRow, BigDecimal calculateAmount) {
                // 创建集合并添加子项
                List<TaxcodeSubDetailDto> taxcodeSubDetailDtoList = new ArrayList<>(8);

                return taxcodeSubDetailDtoList;
            }
        },

        /**
         * Single rate or ratio line: the row's rate is passed through, and is turned into a
         * fraction only when the value type asks for it.
         */
        SLLX_03("SLLX-03") {
            @Override
            public List<TaxcodeSubDetailDto> calculateAmount(DynamicObject taxRateRow, BigDecimal calculateAmount) {
                // 创建集合并添加子项
                List<TaxcodeSubDetailDto> taxcodeSubDetailDtoList = new ArrayList<>(8);
                BigDecimal intervalTaxRate = taxRateRow.getBigDecimal(TaxRateCalculateStrategy.TAXRATE);//税率
                String valuetype = taxRateRow.getString(VALUETYPE);//参数类型（比例、定额）
                // The comparison ignores case. With value type "1", a rate of 5 becomes 0.050000
                // (6 digits, rounded half up). Any other value type, including null, keeps the
                // rate as stored.
                if ("1".equalsIgnoreCase(valuetype)) {

                    intervalTaxRate = intervalTaxRate.divide(new BigDecimal("100"),6, RoundingMode.HALF_UP);
                }
                // 组装对象
                String extent = "";
                // The line gets an empty extent, the base amount in the third position, and the
                // rate in both the second and fourth positions.
                TaxcodeSubDetailDto taxcodeSubDetailDto = new TaxcodeSubDetailDto(extent, intervalTaxRate,
                        calculateAmount, intervalTaxRate);
                taxcodeSubDetailDtoList.add(taxcodeSubDetailDto);
                logger.info("减免率的最终金额：", intervalTaxRate);
                return taxcodeSubDetailDtoList;
            }
        },

        /**
         * Excess progressive: each entry row is a band that taxes only the part of the base
         * falling inside it, and every row yields a line. With base 8000, band "0–3000" at 3 gives
         * 3000 and 90.00, and band "3000–12000" at 10 gives 5000 and 500.00, so the total is
         * 590.00.
         */
        SLLX_04("SLLX-04") {
            @Override
            public List<TaxcodeSubDetailDto> calculateAmount(DynamicObject taxRateRow, BigDecimal calculateAmount) {
                // 获取明细行
                DynamicObjectCollection detailRows = taxRateRow.getDynamicObjectCollection("entryentity");
                // 获取返回值
                List<TaxcodeSubDetailDto> taxcodeSubDetailDtoList = new ArrayList<>(8);
                // 处理逻辑
                if (null != detailRows && detailRows.size() > 0) {
                    for (DynamicObject detailRow : detailRows) {

                        String extent = detailRow.getString(TaxRateCalculateStrategy.EXTENT);
                        String extentjson = detailRow.getString(TaxRateCalculateStrategy.EXTENTJSON_TAG);
                        // 税率
                        BigDecimal intervalTaxRate = detailRow.getBigDecimal(TaxRateCalculateStrategy.MINIMUMTAX);

                        List<String> list = new ArrayList<>(16);
                        //区间是具体数值类型，提取字符串中的数值（可能包含小数）,\\d匹配0-9范围的数值，{+}表示至少要匹配一次
                        Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
                        Matcher matcher = pattern.matcher(extent.trim());
                        while (matcher.find()) {
                            list.add(matcher.group());
                        }

                        // A numeric sort puts the smaller bound first whatever order the label
                        // writes them in. A string sort would place "3000" before "500".
                        Collections.sort(list, new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                return ((new BigDecimal(o1)).compareTo(new BigDecimal(o2)));
                            }
                        });

                        // 区间金额，中间表使用两位小数
                        BigDecimal intervalAmount = BigDecimal.ZERO;
                        //括号内数值的个数
                        if (list.size() == 1) {
                            // 单边区间（大于或小于某个金额）
                            BigDecimal amount = new BigDecimal(list.get(0));
                            // The threshold is matched against the localized word for "greater
                            // than", and this check comes first. Above the threshold only the
                            // excess is taxed: with threshold 12000 and base 15000, the amount is
                            // 3000, and with base 8000 it is zero.
                            if (extent.contains(ResManager.loadKDString("大于", "TaxRateCalculateStrategy_0",
                                    "taxc-bdtaxr", new Object[0]))) {
                                if (calculateAmount.compareTo(amount) > 0) {
                                    intervalAmount = BigDecimalUtil.subtractObject(calculateAmount, amount, 2);
                                } else {
                                    intervalAmount = BigDecimal.ZERO;
                                }
                            } else if (extent.contains(ResManager.loadKDString("小于", "TaxRateCalculateStrategy_1",
                                    "taxc-bdtaxr", new Object[0]))) {
                                // A less-than band is capped at its threshold: with threshold
                                // 3000, a base of 8000 gives 3000 and a base of 2000 gives 2000. A
                                // one-number label with neither word leaves the amount at zero.
                                if (calculateAmount.compareTo(amount) > 0) {
                                    intervalAmount = amount;
                                } else {
                                    intervalAmount = BigDecimalUtil.subtractObject(calculateAmount, BigDecimal.ZERO, 2);
                                }
                            }
                        } else {
                            // With two or more numbers, only the smallest two are used. A label
                            // with no number at all reaches list.get(1) and throws
                            // IndexOutOfBoundsException, so every label needs at least one number.
                            BigDecimal max = new BigDecimal(list.get(1));
                            BigDecimal min = new BigDecimal(list.get(0));
                            // Below the band the amount is zero, above it the full width is used,
                            // and inside it only the part over the lower bound counts. For
                            // example, "3000–12000" with base 8000 gives 5000.
                            if (calculateAmount.compareTo(min) < 0) {
                                intervalAmount = BigDecimal.ZERO;
                            } else if (calculateAmount.compareTo(max) > 0) {
                                intervalAmount = BigDecimalUtil.subtractObject(max, min, 2);
                            } else {
                                intervalAmount = BigDecimalUtil.subtractObject(calculateAmount, min, 2);
                            }
                        }

                        // 区间税额 = 区间金额 × 税率 / 100，保留2位小数
                        BigDecimal intervalTaxAmount = BigDecimalUtil.divideObject(BigDecimalUtil.multiplyObject(intervalAmount, intervalTaxRate, 4), 100, 2);
                        // The line stores the rate as a fraction (10 becomes 0.1), while the tax
                        // above divides by 100 itself.
                        TaxcodeSubDetailDto taxcodeSubDetailDto = new TaxcodeSubDetailDto(extent, extentjson,
                                BigDecimalUtil.multiplyObject(intervalTaxRate, new BigDecimal("0.01"), 10),
                                intervalAmount, intervalTaxAmount);
                        taxcodeSubDetailDtoList.add(taxcodeSubDetailDto);

                    }
                    // The whole list is serialized for the log, but only when entry rows exist.
                    logger.info("超额累进税率的最终金额：" + SerializationUtils.toJsonString(taxcodeSubDetailDtoList));
                }
                return taxcodeSubDetailDtoList;
            }
        },

        /**
         * Full progressive: the first band that contains the base applies its rate to the whole
         * base. Every row still yields a line, with zero amounts when it does not match.
         */
        SLLX_05("SLLX-05") {
            @Override
            public List<TaxcodeSubDetailDto> calculateAmount(DynamicObject taxRateRow, BigDecimal calculateAmount) {
                // 获取明细行
                DynamicObjectCollection detailRows = taxRateRow.getDynamicObjectCollection("entryentity");
                // 获取返回值
                List<TaxcodeSubDetailDto> taxcodeSubDetailDtoList = new ArrayList<>(8);
                // 全额累进的最终税率
                BigDecimal lastTaxRate = BigDecimal.ZERO;
                // 处理逻辑
                if (null != detailRows && detailRows.size() > 0) {
                    // Once a band has matched, later rows skip matching, so the first match in row
                    // order wins. With bands "0–5000" and "5000–10000", a base of exactly 5000 is
                    // taxed by whichever row comes first.
                    boolean interruptFlag = false;
                    for (DynamicObject detailRow : detailRows) {
                        // 区间金额，中间表使用两位小数
                        BigDecimal intervalAmount = BigDecimal.ZERO;
                        // 区间税额，中间表使用两位小数
                        BigDecimal intervalTaxAmount = BigDecimal.ZERO;
                        String extent = detailRow.getString(TaxRateCalculateStrategy.EXTENT);
                        String extentjson = detailRow.getString(TaxRateCalculateStrategy.EXTENTJSON_TAG);
                        // 税率
                        BigDecimal intervalTaxRate = detailRow.getBigDecimal(TaxRateCalculateStrategy.MINIMUMTAX);
                        List<String> list = new ArrayList<>(16);
                        //区间是具体数值类型，提取字符串中的数值（可能包含小数）,\\d匹配0-9范围的数值，{+}表示至少要匹配一次
                        Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
                        Matcher matcher = pattern.matcher(extent.trim());
                        while (matcher.find()) {
                            list.add(matcher.group());
                        }
                        Collections.sort(list, new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                return (new BigDecimal(o1).compareTo(new BigDecimal(o2)));
                            }
                        });
                        if (!interruptFlag) {
                            if (list.size() == 1) {
                                BigDecimal amount = new BigDecimal(list.get(0));

                                // A greater-than band matches strictly above the threshold. If its
                                // label also contains the word for "equal", it also matches at
                                // exactly the threshold.
                                if (extent.contains(ResManager.loadKDString("大于", "TaxRateCalculateStrategy_0",
                                        "taxc-bdtaxr", new Object[0]))) {
                                    if (calculateAmount.compareTo(amount) > 0) {
                                        lastTaxRate = detailRow.getBigDecimal(TaxRateCalculateStrategy.MINIMUMTAX);
                                        // A zero-rate band records a zero amount. The tax is base
                                        // × 0.01 × rate, for example 8000 × 0.01 × 10 = 800.00.
                                        intervalAmount = lastTaxRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : calculateAmount;
                                        intervalTaxAmount = BigDecimalUtil.multiplyObject(BigDecimalUtil.multiplyObject(calculateAmount, new BigDecimal("0.01"), 10), lastTaxRate, 2);
                                        interruptFlag = true;
                                    }
                                    if (extent.contains(ResManager.loadKDString("等于", "TaxRateCalculateStrategy_2", "taxc-bdtaxr", new Object[0])) && calculateAmount.compareTo(amount) == 0) {
                                        lastTaxRate = detailRow.getBigDecimal(TaxRateCalculateStrategy.MINIMUMTAX);
                                        intervalAmount = lastTaxRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : calculateAmount;
                                        intervalTaxAmount = BigDecimalUtil.multiplyObject(BigDecimalUtil.multiplyObject(calculateAmount, new BigDecimal("0.01"), 10), lastTaxRate, 2);
                                        interruptFlag = true;
                                    }
                                } else if (extent.contains(ResManager.loadKDString("小于", "TaxRateCalculateStrategy_1", "taxc-bdtaxr", new Object[0]))) {
                                    if (calculateAmount.compareTo(amount) < 0) {
                                        lastTaxRate = detailRow.getBigDecimal(TaxRateCalculateStrategy.MINIMUMTAX);
                                        intervalAmount = lastTaxRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : calculateAmount;
                                        intervalTaxAmount = BigDecimalUtil.multiplyObject(BigDecimalUtil.multiplyObject(calculateAmount, new BigDecimal("0.01"), 10), lastTaxRate, 2);
                                        interruptFlag = true;
                                    }
                                    if (extent.contains(ResManager.loadKDString("等于", "TaxRateCalculateStrategy_2", "taxc-bdtaxr", new Object[0])) && calculateAmount.compareTo(amount) == 0) {
                                        lastTaxRate = detailRow.getBigDecimal(TaxRateCalculateStrategy.MINIMUMTAX);
                                        intervalAmount = lastTaxRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : calculateAmount;
                                        intervalTaxAmount = BigDecimalUtil.multiplyObject(BigDecimalUtil.multiplyObject(calculateAmount, new BigDecimal("0.01"), 10), lastTaxRate, 2);
                                        interruptFlag = true;
                                    }
                                } else if (extent.contains(ResManager.loadKDString("等于", "TaxRateCalculateStrategy_2", "taxc-bdtaxr", new Object[0]))) {
                                    if (calculateAmount.compareTo(amount) == 0) {
                                        lastTaxRate = detailRow.getBigDecimal(TaxRateCalculateStrategy.MINIMUMTAX);
                                        intervalAmount = lastTaxRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : calculateAmount;
                                        intervalTaxAmount = BigDecimalUtil.multiplyObject(BigDecimalUtil.multiplyObject(calculateAmount, new BigDecimal("0.01"), 10), lastTaxRate, 2);
                                        interruptFlag = true;
                                    }
                                }
                            } else {
                                // Two-number bands include both ends. As in SLLX-04, a label with
                                // no number throws at list.get(1).
                                BigDecimal max = new BigDecimal(list.get(1));
                                BigDecimal min = new BigDecimal(list.get(0));
                                if (calculateAmount.compareTo(min) >= 0 && calculateAmount.compareTo(max) <= 0) {
                                    lastTaxRate = detailRow.getBigDecimal(TaxRateCalculateStrategy.MINIMUMTAX);

                                    interruptFlag = true;
                                    intervalAmount = lastTaxRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : calculateAmount;
                                    intervalTaxAmount = BigDecimalUtil.multiplyObject(BigDecimalUtil.multiplyObject(calculateAmount, new BigDecimal("0.01"), 10), lastTaxRate, 2);
                                }
                            }
                        }
                        // A row that does not match still adds a line with its own rate as a
                        // fraction and zero for both amounts.
                        TaxcodeSubDetailDto taxcodeSubDetailDto = new TaxcodeSubDetailDto(extent, extentjson,
                                BigDecimalUtil.multiplyObject(intervalTaxRate, new BigDecimal("0.01"), 10),
                                intervalAmount, intervalTaxAmount);
                        taxcodeSubDetailDtoList.add(taxcodeSubDetailDto);
                    }

                    // lastTaxRate is used only for these log lines. The tax itself is already in
                    // the matching line.
                    logger.info("全额累进税率:", lastTaxRate.toString());
                    logger.info("全额累进金额:", calculateAmount.toString());
                    logger.info("全额累进税率算出的最终金额：", taxcodeSubDetailDtoList.toString());
                }
                return taxcodeSubDetailDtoList;
            }
        };

        /**
         * The code that is compared with the number of the row's rate type.
         */
        private String taxRateType;

        /**
         * Takes the tax-rate row and the prorated base, and returns the lines whose interval tax
         * amounts the caller adds up. The list may be empty.
         */
        public abstract List<TaxcodeSubDetailDto> calculateAmount(DynamicObject taxRateRow, BigDecimal calculateAmount);

        TaxRateTypeEnum(String taxRateType) {
            this.taxRateType = taxRateType;
        }

        public String getTaxRateType() {
            return taxRateType;
        }

        /**
         * A linear scan with exact, case-sensitive matching. A null or unknown code returns null,
         * and calculateService then skips the rate calculation.
         */
        public static TaxRateTypeEnum getEnumByTaxRateType(String taxRateType) {
            for (TaxRateTypeEnum taxRateTypeEnum : TaxRateTypeEnum.values()) {
                if (taxRateTypeEnum.getTaxRateType().equals(taxRateType)) {
                    return taxRateTypeEnum;
                }
            }
            return null;
        }

    }

}
