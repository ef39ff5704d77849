/*
 * Maps each tax type on payment records to its lowercase code through getType, and gives no lookup
 * from a code back to a constant.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 办税日历税种类型（缴款记录上的税种编码）。
 */
public enum CalendarTaxType {
    ZZS("zzs"),
    FJSF("fjsf"),
    YHS("yhs"),
    FCS("fcs"),
    CZTDSYS("cztdsys"),
    HBS("hbs"),
    ZYS("zys"),
    CCS("ccs"),
    QS("qs"),
    CLGZS("clgzs"),
    GDZYS("gdzys"),
    TDZZS("tdzzs"),
    YYS("yys");

    /**
     * Set once at construction; each code is the constant's name in lower case, e.g. ZZS holds
     * "zzs".
     */
    private final String type;

    CalendarTaxType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
