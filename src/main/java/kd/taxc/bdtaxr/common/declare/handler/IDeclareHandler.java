/*
 * Declares one hook, called with the organization id as text, before the inner page opens.
 */
package kd.taxc.bdtaxr.common.declare.handler;

/** 申报表外层页面：页面控件监听器变更组织后由它校验组织并重新打开申报表 */
public interface IDeclareHandler {

    void beforeOpenInnerPage(String orgid);
}
