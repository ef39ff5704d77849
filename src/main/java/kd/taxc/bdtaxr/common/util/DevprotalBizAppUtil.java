/*
 * Returns the trimmed app number, or bdtaxr when the number is null or blank.
 */
package kd.taxc.bdtaxr.common.util;

/** 业务应用：由表单所属应用编码取记录操作日志的税务云应用，未指定应用时归本应用 bdtaxr。 */
public class DevprotalBizAppUtil {
    public static String getTaxcAppByNumber(String appNumber) {
        return appNumber == null || appNumber.trim().isEmpty() ? "bdtaxr" : appNumber.trim();
    }
}
