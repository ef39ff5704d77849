/*
 * Empty abstract base that lets different card types share one list type.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

public abstract class BorderCardVo {


}
