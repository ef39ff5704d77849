/*
 * Tests the bill view of a data-change check. A to-do result can be processed once through the
 * dialog, and the re-check dialog's callback adds to-do results for changed bills not yet
 * referenced. The data comes from BussinessDataCheckListPluginTest.data().
 */
package kd.taxc.bdtaxr.formplugin.monitor;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class BussinessDataCheckPluginTest {
    /** Bill: a to-do result is processed once; the re-check adds to-do results for changed data not yet reported. */
    @Test
    public void processAndRecheck() {
        // Opens C1. It is processed with status no and opinion fine, then processed again
        // (refused). The re-check is opened, and its dialog closes with 'ok'.
        Map<String, Object> out = Scenarios.run(BussinessDataCheckListPluginTest.data() + "{'form':'bdtaxr_datachange_check','pk':1,"
                + "'plugins':['kd.taxc.bdtaxr.formplugin.monitor.BussinessDataCheckPlugin'],'events':[{'operation':'process'},"
                + "{'closedCallBack':'process','returnData':\"{'status':'no','opinion':'fine'}\"},{'operation':'process'},{'operation':'processcer'},"
                + "{'closedCallBack':'processcer','returnData':'ok'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("处理成功", JSONPath.eval(s, "$.messages[0].text"));
        // The second process meets C1 already in status no and is refused.
        assertEquals("数据已为已处理或无需处理状态", JSONPath.eval(s, "$.messages[1].text"));
        assertEquals("bdtaxr_procescer_dialogue", JSONPath.eval(s, "$.forms[1].formId"));
        Object c = JSONPath.eval(out, "$.store.bdtaxr_datachange_check");
        assertEquals("no", JSONPath.eval(c, "$[0].processstatus"));
        assertEquals("fine", JSONPath.eval(c, "$[0].opinion"));
        // Only bill 702 gets a new result: 701 is already the dataid of C3, and 703 was modified
        // ten days ago, beyond the daterange of 3.
        assertEquals(2, JSONPath.eval(c, "$.size()"));
        assertEquals(702L, JSONPath.eval(c, "$[1].dataid"));
        // The new result takes its number from the bill's billno.
        assertEquals("B2", JSONPath.eval(c, "$[1].number"));
        assertEquals("todo", JSONPath.eval(c, "$[1].processstatus"));
    }
}
