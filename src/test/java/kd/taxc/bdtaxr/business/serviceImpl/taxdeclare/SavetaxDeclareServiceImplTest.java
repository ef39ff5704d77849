/*
 * Checks the 3.0 saveTaxDeclareData path for model 7 and declaration 11. The first call writes
 * main-table fields and changed detail cells, and records a history row per edited cell. The
 * second call sends the same DTO with customEvent add and is refused, because declaration 11
 * already exists.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class SavetaxDeclareServiceImplTest {
    /** 3.0 save writes main fields and changed cells, with history; a second add is refused. */
    @Test
    public void savesMainFieldsChangedCellsAndHistory() {
        // Cell keys read row member, dynamic row index, column member. updateMap holds the edited
        // values, currMap the values before the edit, and remarkMap a remark per edited cell.
        // newMaps holds the values to save: keys on tpo_declare_main_tsc go to the main row, the
        // rest to detail cells.
        String dto = "{'modelId':7,'orgId':100,'skssqq':'2026-10-01','skssqz':'2026-10-31','sbbId':11,'templateType':'zzsybnsr','updateMap':{'zb#1#ynse':'50'},"
                + "'currMap':{'zb#1#ynse':'40','zb#1#xse':'300'},'remarkMap':{'zb#1#ynse':'补录'},'newMaps':{'tpo_declare_main_tsc#1#bqybtse':'50','zb#1#xse':'300'}";
        Map<String, Object> out = Scenarios.run("{'data':{'tpo_model':[{'id':7,'number':'TSC001','name':'m'}],'tpo_row_member':[{'id':71,'model':7,'number':'zb'}],"
                + "'tpo_col_member':[{'id':72,'model':7,'number':'ynse'},{'id':73,'model':7,'number':'xse'}],'tpo_declare_main_tsc':[{'id':11,'billno':'SB-1','org':{'id':100},"
                + "'templatetype':{'id':'zzsybnsr','number':'zzsybnsr'},'skssqq':'2026-10-01','skssqz':'2026-10-31','bqybtse':0}],"
                + "'tpo_declare_detail_tsc':[{'id':1,'entryid':11,'cellnumber':'zb#1#ynse','value':'40'},{'id':2,'entryid':11,'cellnumber':'zb#1#xse','value':'300'}]},'steps':["
                + "{'call':'kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.SavetaxDeclareServiceImpl','method':'saveTaxDeclareData','args':[" + dto + "}]},"
                + "{'call':'kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.SavetaxDeclareServiceImpl','method':'saveTaxDeclareData','args':[" + dto
                + ",'customEvent':'add','uniKey':'k'}]}]}");
        // The returned data holds the edited value 50 from updateMap.
        assertEquals("50", JSONPath.eval(out, "$.steps[0].data['zb#1#ynse']"));
        // bqybtse on main row 11 goes from 0 to 50, taken from newMaps.
        assertEquals("50", String.valueOf(JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].bqybtse")));
        Object rows = JSONPath.eval(out, "$.store.tpo_declare_detail_tsc");
        // Only changed detail rows show in the store: old row 1 for zb#1#ynse and its replacement.
        // The xse row, unchanged at 300, is not among them.
        assertEquals(2, ((java.util.List<?>) rows).size());
        assertEquals(true, JSONPath.eval(rows, "$[0].deleted"));
        Object cell = JSONPath.eval(rows, "$[1]");
        // In the new row, zb resolves to row member 71 and ynse to column member 72 of model 7.
        // The dynamic row zb#1 and the index 1 are both taken from the key.
        assertEquals("zb#1#ynse|50|11|71|72|zb#1|1", JSONPath.eval(cell, "$.cellnumber") + "|" + JSONPath.eval(cell, "$.value") + "|" + JSONPath.eval(cell, "$.entryid")
                + "|" + JSONPath.eval(cell, "$.row") + "|" + JSONPath.eval(cell, "$.column") + "|" + JSONPath.eval(cell, "$.dynrowno") + "|" + JSONPath.eval(cell, "$.index"));
        Object his = JSONPath.eval(out, "$.store.tctb_declare_his[0]");
        // The history row goes from the currMap value 40 to the updateMap value 50, with the
        // remark from remarkMap.
        assertEquals("zb#1#ynse|40|50|补录", JSONPath.eval(his, "$.cellid") + "|" + JSONPath.eval(his, "$.originalvalue") + "|"
                + JSONPath.eval(his, "$.targetvalue") + "|" + JSONPath.eval(his, "$.remark"));
        // The add event refuses to save when the main row already exists.
        assertEquals("新增操作时当前主表数据不为空！", JSONPath.eval(out, "$.steps[1].message"));
    }
}
