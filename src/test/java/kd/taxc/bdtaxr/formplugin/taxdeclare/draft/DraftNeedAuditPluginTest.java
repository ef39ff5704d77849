/*
 * Runs DraftQueryListPlugin together with DraftNeedAuditPlugin on a draft list where the app
 * parameter draftneedaudit is true for org 100. The draft and a tcvat_nsrxx declaration of that
 * org share type and period, and the declaration is still in status A. Submit is therefore
 * cancelled so the user is asked first, and the confirm runs it again.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.draft;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DraftNeedAuditPluginTest {
    /** With draftneedaudit on and a staged declaration, submit asks first and runs again after the confirm. */
    @Test
    public void confirmsSubmitWhenDeclarationStaged() {
        Map<String, Object> out = Scenarios.run("{'data':{'tcvat_query_ybnsr':[{'id':5,'billno':'DG5','templatetype':'draft_zzsybnsr','org':{'id':100},"
                + "'startdate':'2024-01-01','enddate':'2024-01-31','draftpurpose':'nssb','billstatus':'A','modifytime':'2024-02-01','ismodified':false}],"
                + "'bos_app_parameter':[{'id':1,'app':'tcvat','key':'draftneedaudit','org':100,'value':'true'}],'tcvat_nsrxx':[{'id':1,'type':'zzsybnsr',"
                + "'org':{'id':100},'skssqq':'2024-01-01','skssqz':'2024-01-31','billstatus':'A'}]},'steps':[{'form':'tcvat_draft_list','plugins':["
                + "'kd.taxc.bdtaxr.formplugin.taxdeclare.draft.DraftQueryListPlugin','kd.taxc.bdtaxr.formplugin.taxdeclare.draft.DraftNeedAuditPlugin'],"
                + "'params':{'billFormId':'tcvat_query_ybnsr'},'events':[{'select':[5]},{'operation':'submit'},{'confirm':'submit'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // The first operation is the cancelled submit. The second is the one run by the confirm,
        // which moves the draft from A to B.
        assertEquals(true, JSONPath.eval(s, "$.operations[0].cancelled"));
        assertEquals("DG5存在暂存的申报表，重新提交将同步刷新申报表\n", JSONPath.eval(s, "$.confirms[0].message"));
        assertEquals(true, JSONPath.eval(s, "$.operations[1].success"));
        assertEquals("B", JSONPath.eval(out, "$.store.tcvat_query_ybnsr[0].billstatus"));
    }
}
