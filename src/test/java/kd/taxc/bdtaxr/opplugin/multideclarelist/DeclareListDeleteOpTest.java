/*
 * Deletes two 3.0 declarations and checks which declarations, detail rows and rule-fetch rows end
 * up deleted. It also checks that the rectified one is refused and that 2.0 declare entries are
 * left alone.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeclareListDeleteOpTest {
    /** Deleting a 3.0 declaration deletes its detail and rule-fetch rows (not 2.0 declare entries); a rectified (gzsb) one is kept. */
    @Test
    public void deletesDeclarationWithDrillDataButNotRectified() {
        // Shared declaration fields: org 100, template type 5 and billstatus A.
        String t = "'org':{'id':100},'templatetype':{'id':5,'entity':'tpo_template_type'},'billstatus':'A'";
        // Declaration 1 is zcsb with template 40, and declaration 2 is gzsb in the next month.
        // Each has one detail row, one 2.0 declare entry, one rule-fetch main with the same
        // template, org and period, and one summary. Both are deleted in one operation.
        Map<String, Object> out = Scenarios.run("{'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
                + "'tpo_template_type':[{'id':5,'number':'xfsjfj','name':'消费税'}],'tpo_declare_main_tsc':[{'id':1,'billno':'S1'," + t
                + ",'templateid':{'id':40,'entity':'bdtaxr_template'},'skssqq':'2026-10-01','skssqz':'2026-10-31','versiontype':'zcsb'},"
                + "{'id':2,'billno':'S2'," + t + ",'skssqq':'2026-11-01','skssqz':'2026-11-30','versiontype':'gzsb'}],"
                + "'tpo_declare_detail_tsc':[{'id':11,'entryid':1},{'id':12,'entryid':2}],'tctb_declare_entry':[{'id':21,'sbbid':1},{'id':22,'sbbid':2}],"
                + "'bdtaxr_rule_fetch_main':[{'id':31,'templateid':40,'org':{'id':100},'skssqq':'2026-10-01','skssqz':'2026-10-31','datastatus':'0',"
                + "'taxsystem':1,'taxareagroup':1},{'id':32,'templateid':40,'org':{'id':100},'skssqq':'2026-11-01','skssqz':'2026-11-30','datastatus':'0',"
                + "'taxsystem':1,'taxareagroup':1}],'bdtaxr_rule_fetch_summary':[{'id':33,'rulefetchmainid':31},{'id':34,'rulefetchmainid':32}]},"
                + "'steps':[{'operation':'delete','entity':'tpo_declare_main_tsc','ids':[1,2]}]}");
        // There is one error, for the gzsb declaration 2.
        assertEquals("[更正申报的数据不允许删除。]", String.valueOf(Scenarios.step(out, 0).get("errors")));
        String[] entities = {"tpo_declare_main_tsc", "tpo_declare_detail_tsc", "bdtaxr_rule_fetch_main", "bdtaxr_rule_fetch_summary"};
        int[] ids = {1, 11, 31, 33};
        for (int i = 0; i < ids.length; i++) {
            // Each entity holds just one record, the one tied to declaration 1, marked deleted, so
            // 2, 12, 32 and 34 were not written.
            assertEquals(entities[i], "[{id=" + ids[i] + ", deleted=true}]", String.valueOf(JSONPath.eval(out, "$.store." + entities[i])));
        }
        // The 2.0 declare entries, 21 and 22, were never written to the store.
        assertEquals(null, JSONPath.eval(out, "$.store.tctb_declare_entry"));
    }
}
