/*
 * Tests DraftQueryListPlugin on tcvat_draft_list, with draft rows built from the DRAFT format. run
 * adds org 100 with an enabled tax main record and wraps the given params and events in one list
 * step. The cases cover the forms opened by new, a billno hyperlink and createsbb, the MQ message
 * sent on audit, CIT drafts, and the list and delete of provision bills.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DraftQueryListPluginTest {
    /**
     * The format arguments are id, templatetype, draftpurpose and riskcontent; %1$d reuses the id
     * for the billno, so id 5 gives billno DG5.
     */
    static final String DRAFT = "{'id':%d,'billno':'DG%1$d','templatetype':'%s','org':{'id':100,'name':'华东公司'},'taxsystem':{'id':1},'startdate':'2024-01-01',"
            + "'enddate':'2024-01-31','skssqq':'2024-01-01','skssqz':'2024-01-31','draftpurpose':'%s','billstatus':'B','modifytime':'2024-02-01',"
            + "'ismodified':false,'riskcontent':'%s'}";

    /**
     * data is inserted before bos_org without a trailing comma, so it must be one or more
     * comma-separated entity entries; params and events are likewise bare comma-separated lists.
     */
    static Map<String, Object> run(String data, String params, String events) {
        return Scenarios.run("{'data':{" + data + ",'bos_org':[{'id':100,'name':'华东公司'}],'tctb_tax_main':[{'id':50,'orgid':{'id':100},'taxorg':{'id':100},"
                + "'status':'C','enable':'1'}]},'steps':[{'form':'tcvat_draft_list','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.draft.DraftQueryListPlugin'],"
                + "'params':{" + params + "},'events':[" + events + "]}]}");
    }

    /** New opens the draft page of the list's type, a row its draft, createsbb the declaration page; audit sends the draft MQ. */
    @Test
    public void opensDraftsAndDeclarationAndSendsMq() {
        String d = String.format(DRAFT, 5, "draft_zzsybnsr", "nssb", "normal");
        // The same draft sits in the list entity and in tctb_draft_main. Events: tblnew, the
        // billno hyperlink on row 0, createsbb on 5, and audit on 5.
        Map<String, Object> out = run("'tcvat_query_ybnsr':[" + d + "],'tctb_draft_main':[" + d + "]", "'billFormId':'tcvat_query_ybnsr','draftpurpose':'nssb'",
                "{'operation':'tblnew'},{'hyperLink':'billno','row':0},{'select':[5]},{'operation':'createsbb'},{'select':[5]},{'operation':'audit'}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // The list shows the display name of templatetype rather than its code draft_zzsybnsr.
        assertEquals("增值税一般纳税人底稿", JSONPath.eval(s, "$.controls.billlistap.rows[0].templatetype"));
        assertEquals("tcvat_draft_page", JSONPath.eval(s, "$.forms[0].formId"));
        assertEquals("tcvat_draft_page", JSONPath.eval(s, "$.forms[1].formId"));
        // forms[0] comes from tblnew, forms[1] from the hyperlink and carries the row's skssqz,
        // and forms[2] comes from createsbb with refresh set.
        assertEquals("2024-01-31", JSONPath.eval(s, "$.forms[1].params.skssqz"));
        assertEquals("true", JSONPath.eval(s, "$.forms[2].params.refresh"));
        assertEquals("C", JSONPath.eval(out, "$.store.tcvat_query_ybnsr[0].billstatus"));
        String mq = (String) JSONPath.eval(out, "$.mq[0].message");
        assertTrue(mq, mq.contains("\"event\":\"AUDIT\"") && mq.contains("\"billno\":\"DG5\""));
        // Audit moves the draft from B to C and sends one message, naming the draft, to this
        // queue.
        assertEquals("kd.taxc.bdtaxr.draft", JSONPath.eval(out, "$.mq[0].queue"));
    }

    /**
     * The CIT drafts open tccit_draft_page; createsbb opens the CIT declaration page tccit_declare, which the host runs as the 2.0
     * declaration workspace stand-in (its check of the org's tax main speaks).
     */
    @Test
    public void opensCitDraftAndDeclarationPages() {
        String d = String.format(DRAFT, 5, "draft_qysdsnb", "nssb", "normal");
        // With appid tccit and the CIT list entity, tblnew and createsbb are expected to open CIT
        // pages.
        Map<String, Object> s = Scenarios.step(run("'tccit_year_dg_bill':[" + d + "],'tctb_draft_main':[" + d + "]", "'billFormId':'tccit_year_dg_bill',"
                + "'appid':'tccit','templatetype':'draft_qysdsnb'", "{'operation':'tblnew'},{'select':[5]},{'operation':'createsbb'}"), 0);
        assertEquals("tccit_draft_page", JSONPath.eval(s, "$.forms[0].formId"));
        assertEquals("tccit_declare", JSONPath.eval(s, "$.forms[1].formId"));
        // The tax main record set up by run carries no tax-type card, and the first message of the
        // opened declaration page is read from its view.
        assertEquals("当前组织的纳税主体信息未启用qysds税种卡片。", JSONPath.eval(s, "$.forms[1].view.messages[0].text"));
    }

    /** Provision bills of a draft are shown as a list, deleted with a log entry; checkjtd takes one row only. */
    @Test
    public void viewsAndDeletesProvisionBills() {
        String d = String.format(DRAFT, 6, "draft_zzsybnsr_sjjt", "sjjt", "normal");
        // Two provision drafts, 6 and 7. Events: checkjtd with both selected, checkjtd on 6, then
        // deletejtd on 6.
        Map<String, Object> out = run("'tcvat_sjjt_draft_query':[" + d + "," + String.format(DRAFT, 7, "draft_zzsybnsr_sjjt", "sjjt", "normal") + "]",
                "'billFormId':'tcvat_sjjt_draft_query','draftpurpose':'sjjt'", "{'select':[6,7]},{'operation':'checkjtd'},{'select':[6]},{'operation':'checkjtd'},{'select':[6]},{'operation':'deletejtd'}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // The two-row checkjtd gives the select-one message and opens no form, so forms[0] is the
        // provision-bill list of draft DG6.
        assertEquals("请选择一条数据。", JSONPath.eval(s, "$.messages[0].text"));
        assertEquals("itp_proviston_taxes", JSONPath.eval(s, "$.forms[0].billFormId"));
        assertEquals("DG6", JSONPath.eval(s, "$.forms[0].params.entitynumber"));
        assertEquals("删除计提单成功。", JSONPath.eval(s, "$.messages[1].text"));
        // The delete also writes a bdtaxr_operate_log entry that carries the draft's billno.
        assertEquals("编码: DG6删除计提单成功。", JSONPath.eval(out, "$.store.bdtaxr_operate_log[0].opdescription"));
    }
}
