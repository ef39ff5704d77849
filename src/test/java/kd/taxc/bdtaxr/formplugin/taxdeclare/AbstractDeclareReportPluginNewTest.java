package kd.taxc.bdtaxr.formplugin.taxdeclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class AbstractDeclareReportPluginNewTest {
    /**
     * Every licence check fails, so no workspace gets past its org check.
     */
    static final String REFUSED = "No licence for tcvat: the licence service of this host refuses every check.";
    /** The user's org 100 has an approved tax main with VAT enabled. */
    static final String DATA = "{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_org':[{'id':100,'name':'华东公司','number':'HD'}],"
            + "'tctb_tax_main':[{'id':1,'orgid':{'id':100,'name':'华东公司'},'status':'C','enable':'1','categoryentryentity':[{'id':2,'taxtype':'zzs',"
            + "'enable':'1'}],'taxorg':{'id':5,'org':{'id':100,'name':'华东公司'}}}]},'steps':[";

    /**
     * Opens one workspace with template type zzsybnsr; the events are spliced in as given.
     */
    static Map<String, Object> open(String form, String plugin, String events) {
        return Scenarios.step(Scenarios.run(DATA + "{'form':'" + form + "','plugins':['" + plugin + "'],'params':{'templatetype':'zzsybnsr'},"
                + "'events':[" + events + "]}]}"), 0);
    }

    /**
     * The 2.0 workspace takes the user's org and the last month, then the org check stops at the licence
     * refusal: no declaration page opens, an org change is refused too; operations (toolbar ones too) then find no org; cancel just closes.
     */
    @Test
    public void workspaceStopsAtTheLicence() {
        // Refusal at opening and again on the org change; submit and recalc then find no org.
        Map<String, Object> s = open("tcvat_declare", "host.forms.DeclareReportFormPluginNew",
                "{'setValue':'org','value':100},{'operation':'submit'},{'operation':'recalc'},{'itemClick':'cancel'}");
        assertEquals(REFUSED, JSONPath.eval(s, "$.messages[0].text"));
        assertEquals(REFUSED, JSONPath.eval(s, "$.messages[1].text"));
        assertEquals("请先选择“税务组织”。", JSONPath.eval(s, "$.messages[3].text"));
        assertEquals("请先选择“税务组织”。", JSONPath.eval(s, "$.messages[4].text"));
        assertNull(s.get("forms"));
        // The refused org is not kept.
        assertNull(JSONPath.eval(s, "$.values.org"));
        assertEquals(Boolean.TRUE, s.get("closed"));
        // Renaming the key removes all tax mains, so no tax org is available on opening.
        s = Scenarios.step(Scenarios.run(DATA.replace("tctb_tax_main", "none")
                + "{'form':'tcvat_declare','plugins':['host.forms.DeclareReportFormPluginNew']}]}"), 0);
        assertEquals("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员！", JSONPath.eval(s, "$.messages[0].text"));
    }
}
