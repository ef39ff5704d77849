/*
 * Deletes two discount-tree records and checks that only the one referenced as a Basedata cell
 * value survives.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class BaseDataDeleteCheckReferenceOpTest {
    /** Base data picked into a Basedata cell of a draft/report is not deleted; unreferenced base data is. */
    @Test
    public void refusesReferencedBaseData() {
        // Detail row 11 refers to 501 with valuetype Basedata. Row 12 holds '502' but as a
        // Decimal, which does not count as a reference.
        Map<String, Object> out = Scenarios.run("{'data':{'tpo_discount_tree':[{'id':501,'number':'YH01','name':'免税'},{'id':502,'number':'YH02','name':'减半'}],"
                + "'tpo_declare_detail_tsd':[{'id':11,'entryid':1,'valuetype':'Basedata','value':'501'},{'id':12,'entryid':1,'valuetype':'Decimal','value':'502'}]},"
                + "'steps':[{'operation':'delete','entity':'tpo_discount_tree','ids':[501,502]}]}");
        assertEquals("[申报底稿或报表的基础资料引用了此数据，不能被删除。]", String.valueOf(Scenarios.step(out, 0).get("errors")));
        // Only 502 is written to the store, as the deleted record, while 501 stays untouched.
        assertEquals("[502]", String.valueOf(JSONPath.eval(out, "$.store.tpo_discount_tree.id")));
    }
}
