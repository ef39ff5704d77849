package kd.taxc.bdtaxr.formplugin.taxdeclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class AbstractDeclareReportMultiPluginTest {
    /** The 3.0 workspace stops at the licence refusal: no declaration page; operations then find no org; cancel closes. */
    @Test
    public void workspaceStopsAtTheLicence() {
        // Submit comes after the licence refusal and finds no org.
        Map<String, Object> s = AbstractDeclareReportPluginNewTest.open("tcvat_declare", "host.forms.DeclareReportMultiFormPlugin",
                "{'operation':'submit'},{'itemClick':'cancel'}");
        assertEquals(AbstractDeclareReportPluginNewTest.REFUSED, JSONPath.eval(s, "$.messages[0].text"));
        assertEquals("请先选择“税务组织”。", JSONPath.eval(s, "$.messages[1].text"));
        assertNull(s.get("forms"));
        assertEquals(Boolean.TRUE, s.get("closed"));
    }

    /** Tcct opens without the org check; the org then set is refused (no xfs card) and cleared once, not reset without end. */
    @Test
    public void tcctWorkspaceClearsTheRefusedOrg() {
        // No events are sent, so these messages come from opening alone. The tax main in DATA
        // enables only zzs. Exactly one message shows the org was cleared once.
        Map<String, Object> s = AbstractDeclareReportPluginNewTest.open("tcct_declare", "host.forms.DeclareReportMultiFormPlugin", "");
        assertEquals("[\"当前组织的纳税主体信息未启用xfs税种卡片。\"]", String.valueOf(JSONPath.eval(s, "$.messages.text")));
        assertNull(JSONPath.eval(s, "$.values.org"));
    }
}
