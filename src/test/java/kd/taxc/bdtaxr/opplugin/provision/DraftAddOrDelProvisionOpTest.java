/*
 * Runs newjtd and then deletejtd on two draft lists. Draft 1 is handled through tccit_sjjt_list
 * and draft 2 through tcvat_sjjt_draft_query. The test checks the dispatched creation calls, that
 * both bills end marked deleted, and that draft 1's flag and document number are reset.
 */
package kd.taxc.bdtaxr.opplugin.provision;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DraftAddOrDelProvisionOpTest {
    /** On the sjjt draft lists, newjtd makes the bills (tccit via JTSX-0001, tcvat by rule), deletejtd deletes both again. */
    @Test
    public void createsAndDeletesBillsOfBothDraftLists() {
        // Draft 1's template type is a bare string and its 88 due sits in an entry row. Draft 2
        // has a VAT sjjt template and 66 due on its header. Item JTSX-0001 has taxtype 3 and item
        // JTSX-0002 has taxtype 1.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
                + "'itp_proviston_item':[{'id':61,'number':'JTSX-0001','name':'所得税计提','enable':true,'taxtype':3},"
                + "{'id':62,'number':'JTSX-0002','name':'增值税计提','enable':true,'taxtype':1}],'tpo_declare_main_tsd':["
                + "{'id':1,'billno':'DG1','org':{'id':100},'templatetype':'draft_qysdsjb_sjjt','skssqq':'2026-07-01','skssqz':'2026-09-30','billstatus':'C',"
                + "'businessdocno':'','generatebusinessdoc':false,'entryentity':[{'id':11,'bqybtse':88}]},{'id':2,'billno':'DG2','org':{'id':100},"
                + "'templatetype':'draft_zzsybnsr_sjjt','skssqq':'2026-09-01','skssqz':'2026-09-30','billstatus':'C','generatebusinessdoc':false,'bqybtse':66}]},"
                + "'steps':[{'operation':'newjtd','entity':'tccit_sjjt_list','ids':[1]},{'operation':'newjtd','entity':'tcvat_sjjt_draft_query','ids':[2]},"
                + "{'operation':'deletejtd','entity':'tccit_sjjt_list','ids':[1]},{'operation':'deletejtd','entity':'tcvat_sjjt_draft_query','ids':[2]}]}");
        // The first dispatched call carries entitytype tccit_sjjt_list for draft 1. The second
        // call, for draft 2, carries the draft entity.
        assertEquals(true, String.valueOf(JSONPath.eval(out, "$.dispatched[0].args[0]")).contains("\"entitytype\":\"tccit_sjjt_list\""));
        assertEquals(true, String.valueOf(JSONPath.eval(out, "$.dispatched[1].args[0]")).contains("\"entitytype\":\"tpo_declare_main_tsd\""));
        // The two bills, ids 1000001 and 1000002, remain in the store as records that hold only
        // their id and deleted true.
        assertEquals("[{id=1000001, deleted=true}, {id=1000002, deleted=true}]", String.valueOf(JSONPath.eval(out, "$.store.itp_proviston_taxes")));
        // After deletejtd, draft 1's generatebusinessdoc is false and its businessdocno is empty.
        assertEquals("false|", JSONPath.eval(out, "$.store.tpo_declare_main_tsd[id=1][0].generatebusinessdoc") + "|"
                + JSONPath.eval(out, "$.store.tpo_declare_main_tsd[id=1][0].businessdocno"));
    }
}
