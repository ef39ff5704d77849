/*
 * Maps a tax code row type to its calculation strategy by scanning the enum, falling back to the
 * tax rate strategy when nothing matches.
 */
package kd.taxc.bdtaxr.business.taxcode.calculatetypestrategy;

/**
 * @Description: 税码计算类型策略工厂类
 */
public class CalculateTypeStrategyFactory {

    /**
     * 税码行策略枚举
     */
    enum TaxcodeRowTypeStrategyEnum {

        /**
         * Each constant holds one strategy instance built when the enum loads, and every lookup
         * shares it.
         */
        RATEROW("bd_taxrate", new TaxRateCalculateStrategy())// 税率行

        ;
        private String taxCodeRowType;
        private AbstractCalculateRowTypeStrategy taxCodeRowTypeStrategy;

        TaxcodeRowTypeStrategyEnum(String taxCodeRowType, AbstractCalculateRowTypeStrategy taxCodeRowTypeStrategy) {
            this.taxCodeRowType = taxCodeRowType;
            this.taxCodeRowTypeStrategy = taxCodeRowTypeStrategy;
        }

        public AbstractCalculateRowTypeStrategy getTaxCodeRowTypeStrategy() {
            return taxCodeRowTypeStrategy;
        }
    }

    /**
     * 通过行来源获取策略处理实体
     */
    public static AbstractCalculateRowTypeStrategy getTaxCodeRowTypeStrategyByType(String taxCodeRowType) {
        for (TaxcodeRowTypeStrategyEnum value : TaxcodeRowTypeStrategyEnum.values()) {
            // Calling equals on the stored key means a null argument matches nothing instead of
            // throwing.
            if (value.taxCodeRowType.equals(taxCodeRowType)) {
                return value.taxCodeRowTypeStrategy;
            }
        }
        // Unknown or null types, e.g. "abc", get the RATEROW strategy rather than null.
        return TaxcodeRowTypeStrategyEnum.RATEROW.getTaxCodeRowTypeStrategy();
    }

}
