/*
 * Names the units used on cards: a percent sign, and yuan scale factors from 1 up to 100000000,
 * kept as strings.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.enums;

public enum BoaderCardUnitEnum {
    PERCENT("%"),
    YUAN("1"),
    HUNDRED_YUAN("100"),
    THOUSAND_YUAN("1000"),
    TEN_THOUSAND_YUAN("10000"),
    HUNDRED_MILLION_YUAN("100000000");

    private final String unit;

    BoaderCardUnitEnum(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }
}
