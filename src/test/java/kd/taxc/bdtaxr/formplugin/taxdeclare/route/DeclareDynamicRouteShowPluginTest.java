/*
 * Opens bdtaxr_route_show with DeclareDynamicRouteShowPlugin and clicks OK, expecting the step to
 * be cancelled with no form values.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import host.Scenarios;

public class DeclareDynamicRouteShowPluginTest {
    /** The dynamic-route detail page cancels its own opening, so it never shows. */
    @Test
    public void detailPageNeverOpens() {
        Map<String, Object> s = Scenarios.step(Scenarios.run("{'steps':[{'form':'bdtaxr_route_show','plugins':["
                + "'kd.taxc.bdtaxr.formplugin.taxdeclare.route.DeclareDynamicRouteShowPlugin'],'events':[{'click':'btnok'}]}]}"), 0);
        // cancelled is set, and there are no values, so the page never loaded its fields.
        assertEquals(Boolean.TRUE, s.get("cancelled"));
        assertNull(s.get("values"));
    }
}
