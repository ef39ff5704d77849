package kd.taxc.bdtaxr.formplugin.formula.update.twotothree;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 旧版模板升级3.0 的页面插件；升级服务 UpdateToThreeService 以它的名义记日志。
 */
public class ToThreeUpdFormPlugin extends AbstractFormPlugin {
}
