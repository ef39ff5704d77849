/*
 * Opens the older declaration workspace three times: from the menu, from declaration 900 and from
 * a declaration 901 that has no record.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class AbstractDeclareReportPluginTest {
    static final String FORM = "{'form':'tcvat_declare','plugins':['host.forms.DeclareReportFormPlugin'],'params':{'templatetype':'zzsybnsr'";

    /** Older workspace: from the menu or a declaration's link the org check stops at the licence; a deleted declaration is told. */
    @Test
    public void workspaceStopsAtTheLicence() {
        // A tcvat_nsrxx record 900 is inserted before bos_org. FORM leaves params open, so each
        // step closes it, and the last two steps add sbbid first.
        Map<String, Object> out = Scenarios.run(AbstractDeclareReportPluginNewTest.DATA.replace("'bos_org':", "'tcvat_nsrxx':[{'id':900,"
                + "'org':{'id':100},'type':'zzsybnsr','skssqq':'2026-10-01','skssqz':'2026-10-31'}],'bos_org':") + FORM + "}}," + FORM
                + ",'sbbid':'900'}}," + FORM + ",'sbbid':'901'}}]}");
        for (int i = 0; i < 2; i++) {
            assertEquals(AbstractDeclareReportPluginNewTest.REFUSED, JSONPath.eval(Scenarios.step(out, i), "$.messages[0].text"));
            assertNull(Scenarios.step(out, i).get("forms"));
        }
        // No record 901 exists, so the deleted message is shown.
        assertEquals("申报数据已删除！", JSONPath.eval(Scenarios.step(out, 2), "$.messages[0].text"));
    }
}
