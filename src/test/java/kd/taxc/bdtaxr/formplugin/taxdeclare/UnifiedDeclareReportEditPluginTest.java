package kd.taxc.bdtaxr.formplugin.taxdeclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class UnifiedDeclareReportEditPluginTest {
    /** The unified edit workspace stops at the licence refusal: no declaration page; a save then finds no org. */
    @Test
    public void workspaceStopsAtTheLicence() {
        // Opened with operation save; no tax organisation is chosen, which produces the second
        // message.
        Map<String, Object> s = AbstractDeclareReportPluginNewTest.open("tcvat_declare",
                "kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportEditPlugin", "{'operation':'save'}");
        assertEquals(AbstractDeclareReportPluginNewTest.REFUSED, JSONPath.eval(s, "$.messages[0].text"));
        assertEquals("请先选择“税务组织”。", JSONPath.eval(s, "$.messages[1].text"));
        // No form is opened after the refusal.
        assertNull(s.get("forms"));
    }
}
