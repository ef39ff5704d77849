/*
 * Drives the 3.0 declaration query list and checks the forms, files and records that its toolbar
 * and links produce. MAIN seeds declaration 11 of org 100 with one history version. LIST opens the
 * list on tpo_declare_main_tsc for query type dkdj. list() borrows MultiDeclarePluginTest's 3.0
 * template data so that a declared row can be shown.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class AbstractDeclareReportMultiQueryListPluginTest {
    static final String MAIN = "'tpo_declare_main_tsc':[{'id':11,'billno':'SB-1','billstatus':'C','declarestatus':'declared','paystatus':'unpaid',"
            + "'org':{'id':100,'name':'华东公司'},'templatetype':{'id':'whsyjsf','number':'whsyjsf'},'templateid':{'id':1},'skssqq':'2026-10-01',"
            + "'skssqz':'2026-10-31'}],'tpo_history_sbb':[{'id':21,'declareid':11}],";
    static final String LIST = "{'form':'tpo_declare_list','plugins':['host.forms.DeclareReportMultiQueryListPlugin'],'params':{'billFormId':"
            + "'tpo_declare_main_tsc','querytype':'dkdj','templatetypes':['whsyjsf']},'events':[";

    /** The 3.0 page's data with the declared row, its template (TSC001) made a whsyjsf one. */
    static Map<String, Object> list(String data, String events) {
        // Retypes the borrowed template from xfs to whsyjsf so it matches the list's
        // templatetypes; its cell keys keep the xfs prefix.
        String base = MultiDeclarePluginTest.DATA.replace("'type':{'id':'xfs','number':'xfs'}", "'type':{'id':'whsyjsf','number':'whsyjsf'}");
        // Keeps DATA only up to its steps, inserts the given records before tpo_model and appends
        // one list step. If the steps marker were missing, indexOf would return -1 and substring
        // would throw.
        return Scenarios.step(Scenarios.run(base.substring(0, base.indexOf("'steps':[")).replace("'tpo_model':", data + "'tpo_model':")
                + "'steps':[" + LIST + events + "]}]}"), 0);
    }

    /** A row's link shows the declared (read-only) page, new opens the type's 3.0 page, import, history and export. */
    @Test
    public void opensCreatesImportsExports() {
        Map<String, Object> s = list(MAIN, "{'hyperLink':'billno','row':0},{'operation':'new'},{'operation':'import'},{'select':[11]},"
                + "{'operation':'viewhistorysbb'},{'operation':'export'}");
        assertEquals("multi_declare_show", JSONPath.eval(s, "$.forms[0].formId"));
        assertTrue(((String) JSONPath.eval(s, "$.forms[0].params.declareRequestData")).contains("\"operation\":\"read\""));
        // The shown grid is built from the borrowed template, so its first value cell is xfs#xse.
        assertEquals("xfs#xse", JSONPath.eval(s, "$.forms[0].view.controls.customcontrolap.data.template[0].rowList[0][1].cellKey"));
        assertEquals("tcnfep_dkdj_decl_main_new", JSONPath.eval(s, "$.forms[1].formId"));
        assertEquals("bdtaxr_import_dialog_mult", JSONPath.eval(s, "$.forms[2].formId"));
        assertEquals("tpo_history_sbb_view", JSONPath.eval(s, "$.forms[3].formId"));
        String url = (String) JSONPath.eval(s, "$.urls[0]");
        // The export writes an xlsx file whose name ends with the org name and the period month,
        // and the file on disk must not be empty.
        assertTrue(url, url.endsWith("_华东公司2026-10.xlsx") && new File(url).length() > 0);
    }

    /** Offline pay of the selected declaration with its pay date (MQ told); tcvat defer pay lists the declaration's entries. */
    @Test
    public void paysAndAppliesDeferPay() {
        // Swaps the history key for a tcvat_nsrxx declaration 900 with entry 901, which moves the
        // history rows under the unused key 'x'.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{" + MAIN.replace("'tpo_history_sbb'",
                "'tcvat_nsrxx':[{'id':900,'billno':'SB-9','org':{'id':100,'name':'华东公司'},'type':'zzsybnsr','skssqq':'2026-10-01',"
                + "'skssqz':'2026-10-31','declarestatus':'declared','paystatus':'unpaid','entryentity':[{'id':901,'taxtypes':'zzs'}]}],'x'")
                + "'tpo_model':[{'id':7,'number':'TSC001'}]},'steps':[" + LIST + "{'select':[11]},{'operation':'pay'},{'closedCallBack':"
                + "'payDateConfirm','returnData':'2026-11-15','date':true}]},{'form':'tcvat_declare_list','plugins':["
                + "'host.forms.DeclareReportMultiQueryListPlugin'],'params':{'billFormId':'tcvat_nsrxx'},'events':[{'select':[900]},"
                + "{'operation':'applydeferpay'}]}]}");
        // The date returned by the payDateConfirm callback becomes paydate, the row turns paid and
        // a PAY event is sent to MQ.
        assertEquals("paid", JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].paystatus"));
        assertEquals("2026-11-15", String.valueOf(JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].paydate")).substring(0, 10));
        assertTrue(String.valueOf(JSONPath.eval(out, "$.mq[0].message")).contains("\"event\":\"PAY\""));
        assertEquals("bdtaxr_deferpay_dialog", JSONPath.eval(Scenarios.step(out, 1), "$.forms[0].formId"));
        // applydeferpay hands the dialog the entry ids of the selected tcvat declaration.
        assertEquals("[901]", String.valueOf(JSONPath.eval(Scenarios.step(out, 1), "$.forms[0].params.sbbEntryIds")));
    }
}
