/*
 * Its single constant holds the code as the text "200", so success checks are string equality, not
 * numeric comparison.
 */
package kd.taxc.bdtaxr.common.errorcode;

/**
 * 税务云服务返回码（TaxResult.getCode() 与之比较）。
 */
public enum TaxcErrorCode {
    TAXC_SUCCESS_CODE("200");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
