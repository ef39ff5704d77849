/*
 * Pairs the error info and data of one formula calculation, fixed by the constructor; both maps
 * are stored by reference and never copied.
 */
package kd.taxc.bdtaxr.common.declare.model.result;

import java.util.Map;

public class FormulaCalResult {
    private Map<String, String> errorInfo;
    private Map<String, String> data;

    public FormulaCalResult(Map<String, String> errorInfo, Map<String, String> data) {
        this.errorInfo = errorInfo;
        this.data = data;
    }

    public Map<String, String> getErrorInfo() { return errorInfo; }
    public Map<String, String> getData() { return data; }
}
