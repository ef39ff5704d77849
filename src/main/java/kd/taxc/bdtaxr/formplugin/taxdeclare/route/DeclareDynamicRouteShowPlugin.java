/*
 * Cancels every open of the form it is attached to in preOpenForm, so the page is never displayed
 * through it. registerListener adds nothing beyond the superclass.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.route;

import java.util.EventObject;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 动态申报路由的详情页面
 */
public class DeclareDynamicRouteShowPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.setCancel(true);

    }
}
