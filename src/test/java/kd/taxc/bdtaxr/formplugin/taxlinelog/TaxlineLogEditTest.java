/*
 * Checks TaxlineLogEdit's filtering of the detail list and TaxlineLogOp's effect on an audit
 * operation of tctb_taxline_log record 1.
 */
package kd.taxc.bdtaxr.formplugin.taxlinelog;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TaxlineLogEditTest {
    /** The log's detail list shows only its own rows; with TaxlineLogOp an operation runs without validators. */
    @Test
    public void detailListFilteredAndValidatorsRemoved() {
        String audit = "{'operation':'audit','entity':'tctb_taxline_log','ids':[1],'plugins':[";
        // The same audit request is closed twice. The first time it has an empty plugin list (step
        // 1), which fails. The second time it has TaxlineLogOp (step 2), which succeeds and moves
        // billstatus from A to C. Entries 11 and 13 point to log 1 and entry 12 points to log 2,
        // so only 11 and 13 may show.
        Map<String, Object> out = Scenarios.run("{'meta':{'tctb_taxline_log':{'basedata':true}},'data':{'tctb_taxline_log':[{'id':1,'number':'L1','name':'Log 1','billstatus':'A'}],"
                + "'tctb_taxline_logentry':[{'id':11,'taxlinelog':{'id':1}},{'id':12,'taxlinelog':{'id':2}},{'id':13,'taxlinelog':{'id':1}}]},"
                + "'steps':[{'form':'tctb_taxline_log','pk':1,'plugins':['kd.taxc.bdtaxr.formplugin.taxlinelog.TaxlineLogEdit'],'lists':{'billlistap':'tctb_taxline_logentry'}},"
                + audit + "]}," + audit + "'kd.taxc.bdtaxr.formplugin.taxlinelog.TaxlineLogOp']}]}");
        assertEquals("[11,13]", JSONPath.eval(Scenarios.step(out, 0), "$.controls.billlistap.rows[*].id").toString());
        assertEquals(Boolean.FALSE, Scenarios.step(out, 1).get("success"));
        assertEquals(Boolean.TRUE, Scenarios.step(out, 2).get("success"));
        assertEquals("C", JSONPath.eval(out, "$.store.tctb_taxline_log[0].billstatus"));
    }
}
