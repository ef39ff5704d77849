/*
 * Tests the data-change check list. The process operation opens a dialog whose returned status and
 * opinion are saved on selected to-do rows, with other rows reported. The cancel operation resets
 * processed rows to to-do. data() is shared with BussinessDataCheckPluginTest.
 */
package kd.taxc.bdtaxr.formplugin.monitor;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class BussinessDataCheckListPluginTest {
    /**
     * Dates are relative to today, so bills 701 and 702 stay inside the 3-day window of the check
     * sets and 703 stays outside it whenever the test runs.
     */
    static String data() {
        String y = LocalDate.now().minusDays(1).toString();
        // C1 and C3 are to-do under check set 50, and C3 already points to bill 701. C2 is done,
        // processed by user 7.
        return "{'user':{'id':7,'name':'u7','orgId':100},'data':{'bdtaxr_datachange_check':[{'id':1,'number':'C1','processstatus':'todo','checkset':50},"
                + "{'id':2,'number':'C2','processstatus':'done','opinion':'x','processcer':7},{'id':3,'number':'C3','processstatus':'todo','checkset':50,'dataid':701}],"
                + "'bdtaxr_data_checkset':[{'id':49,'number':'CS0','checkdata':'tcvat_bill','daterange':3,'operation':'audit','period':'day'},{'id':50,'number':'CS','checkdata':'tcvat_bill','daterange':3,'operation':'save','period':'day'}],"
                + "'tcvat_bill':[{'id':701,'billno':'B1','modifytime':'" + y + "'},{'id':702,'billno':'B2','modifytime':'" + y + "'},"
                + "{'id':703,'billno':'B3','modifytime':'" + LocalDate.now().minusDays(10) + "'}]},'steps':[";
    }

    /** List: the dialog's status/opinion is saved on the to-do rows, the others reported; cancel resets processed rows. */
    @Test
    public void processAndCancelSelected() {
        // The first process has no selection and must be refused. Rows 1 and 2 are then processed
        // with status done and opinion checked. Last, rows 2 and 3 are cancelled.
        Map<String, Object> out = Scenarios.run(data() + "{'form':'bdtaxr_datachange_check','plugins':['kd.taxc.bdtaxr.formplugin.monitor.BussinessDataCheckListPlugin'],'events':["
                + "{'operation':'process'},{'select':[1,2]},{'operation':'process'},{'closedCallBack':'process','returnData':\"{'status':'done','opinion':'checked'}\"},"
                + "{'select':[2,3]},{'operation':'cancel'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("至少选中一行记录", JSONPath.eval(s, "$.messages[0].text"));
        assertEquals("bdtaxr_process_dialogue", JSONPath.eval(s, "$.forms[0].formId"));
        // Two rows are selected: C1 succeeds and C2 fails because it is already done.
        assertEquals("共2条数据，处理成功1张，失败1张", JSONPath.eval(s, "$.forms[1].params.title"));
        assertEquals("[C2:数据已为已处理或无需处理状态]", JSONPath.eval(s, "$.forms[1].params.errorMsg").toString());
        // Cancelling C3 fails because it is still to-do, while C2 is reset.
        assertEquals("[C3:数据已为待处理状态]", JSONPath.eval(s, "$.forms[2].params.errorMsg").toString());
        Object c = JSONPath.eval(out, "$.store.bdtaxr_datachange_check");
        // The store holds the two records written. C1 keeps the dialog's result, and C2 is back to
        // to-do with its opinion cleared.
        assertEquals("done", JSONPath.eval(c, "$[0].processstatus"));
        assertEquals("checked", JSONPath.eval(c, "$[0].opinion"));
        assertEquals("todo", JSONPath.eval(c, "$[1].processstatus"));
        assertEquals(null, JSONPath.eval(c, "$[1].opinion"));
        assertEquals(2, JSONPath.eval(c, "$.size()"));
    }
}
