/*
 * Tests the newjtd and deletejtd operations on VAT drafts, first through the tcvat_rta_query list
 * and then on the draft entity itself. An audited draft covered by a share-plan rule gets a
 * status-A provision bill, and its generatebusinessdoc flag is set. deletejtd marks that bill
 * deleted and clears the flag. An unaudited draft, or one that already has a bill, is refused with
 * an error.
 */
package kd.taxc.bdtaxr.opplugin.provision;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class CreateProvisionBillOpTest {
    /**
     * Share plan 91 links org 100 to rule 81 of tax type 1. Draft 2 is audited (C) for September
     * 2026 with 66 due. Draft 3 is only submitted (B), for August.
     */
    static final String DATA = "'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
            + "'itp_proviston_item':[{'id':62,'number':'JTSX-0002','name':'增值税计提','enable':true,'taxtype':1}],"
            + "'itp_proviston_plan':[{'id':81,'number':'R1','name':'规则','enable':true,'taxtype':{'id':1},'taxsystem':{'id':1}}],"
            + "'tctb_provision_shareplan':[{'id':91,'number':'P1','name':'方案','orgentity':[{'id':92,'org':{'id':100}}],"
            + "'ruleentity':[{'id':93,'rule':{'id':81,'entity':'itp_proviston_plan'}}]}],'tpo_template_type':[{'id':7,'number':'VAT_RTA','name':'增值税计提'}],"
            + "'tpo_declare_main_tsd':[{'id':2,'billno':'DG2','org':{'id':100},'taxtype':{'id':1},'templatetype':{'id':7,'entity':'tpo_template_type'},"
            + "'skssqq':'2026-09-01','skssqz':'2026-09-30','billstatus':'C','generatebusinessdoc':false,'bqybtse':66},"
            + "{'id':3,'billno':'DG3','org':{'id':100},'taxtype':{'id':1},'templatetype':{'id':7,'entity':'tpo_template_type'},"
            + "'skssqq':'2026-08-01','skssqz':'2026-08-31','billstatus':'B','generatebusinessdoc':false}]},";

    /**
     * Each scenario starts with newjtd over both drafts on the VAT list; callers append more steps
     * and close the JSON with "]}".
     */
    static final String RUN = "{'user':{'id':1,'name':'u','orgId':100}," + DATA
            + "'steps':[{'operation':'newjtd','entity':'tcvat_rta_query','ids':[2,3]}";

    /** Audited VAT drafts with a provision rule get a status-A provision bill (draft flagged); deleting removes it and resets the flag. */
    @Test
    public void createsAndDeletesProvisionBill() {
        Map<String, Object> out = Scenarios.run(RUN + "]}");
        // Draft 3's status B breaks the audited-only rule, so step 0 reports one error while draft
        // 2 still gets its bill.
        assertEquals("[仅允许已审核的底稿生成计提单。]", String.valueOf(Scenarios.step(out, 0).get("errors")));
        // The bill copies draft 2's billno into entitynumber and its bqybtse of 66 into total, and
        // names the draft entity as entitytype.
        assertEquals("A|DG2|66|tpo_declare_main_tsd|增值税计提", JSONPath.eval(out, "$.store.itp_proviston_taxes[0].billstatus") + "|"
                + JSONPath.eval(out, "$.store.itp_proviston_taxes[0].entitynumber") + "|" + JSONPath.eval(out, "$.store.itp_proviston_taxes[0].total")
                + "|" + JSONPath.eval(out, "$.store.itp_proviston_taxes[0].entitytype") + "|" + JSONPath.eval(out, "$.store.itp_proviston_taxes[0].sourcedrafttype"));
        assertEquals(true, JSONPath.eval(out, "$.store.tpo_declare_main_tsd[0].generatebusinessdoc"));
        // Deleting over both drafts reports an error for draft 3, which never got a bill, and
        // removes draft 2's bill.
        out = Scenarios.run(RUN + ",{'operation':'deletejtd','entity':'tcvat_rta_query','ids':[2,3]}]}");
        assertEquals("[当前数据未生成计提单。]", String.valueOf(Scenarios.step(out, 1).get("errors")));
        // The bill stays in the store, flagged deleted.
        assertEquals(true, JSONPath.eval(out, "$.store.itp_proviston_taxes[0].deleted"));
        assertEquals(false, JSONPath.eval(out, "$.store.tpo_declare_main_tsd[0].generatebusinessdoc"));
        // the same on the 3.0 draft itself (bills made the general way, under the draft's template type)
        out = Scenarios.run(RUN.replace("tcvat_rta_query','ids':[2,3]", "tpo_declare_main_tsd','ids':[2]")
                + ",{'operation':'deletejtd','entity':'tpo_declare_main_tsd','ids':[2]}]}");
        // Here both steps run on tpo_declare_main_tsd for draft 2 alone.
        assertEquals(true, JSONPath.eval(out, "$.store.itp_proviston_taxes[0].deleted"));
    }

    /** On the 3.0 draft, newjtd refuses an unaudited draft and one that already has its provision bill. */
    @Test
    public void draftNewjtdRefusesUnauditedAndGenerated() {
        // Both newjtd steps run on the draft entity: the first over drafts 2 and 3, the second
        // again over draft 2.
        Map<String, Object> out = Scenarios.run(RUN.replace("tcvat_rta_query", "tpo_declare_main_tsd")
                + ",{'operation':'newjtd','entity':'tpo_declare_main_tsd','ids':[2]}]}");
        // Step 0 refuses draft 3. Step 1 refuses draft 2, because step 0 already gave it a bill.
        // The store ends with one bill.
        assertEquals("[仅允许已审核的底稿生成计提单。]|[该底稿已生成计提单。]|1", Scenarios.step(out, 0).get("errors") + "|"
                + Scenarios.step(out, 1).get("errors") + "|" + JSONPath.eval(out, "$.store.itp_proviston_taxes.size()"));
    }
}
