/*
 * Checks MultiDeclareBizBusiness on 3.0 declarations: the invalid and rectify operations, which
 * both snapshot a declaration into tpo_history_sbb before resetting it, and the form parameters
 * built for opening a declaration, its list or a history version. All tests start from DATA;
 * operations on ineligible records return a message and leave them unwritten.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class MultiDeclareBizBusinessTest {
    /**
     * Common fields without a closing brace; each row appends its id and statuses.
     */
    static final String MAIN = "{'org':{'id':100,'name':'华东公司'},'templatetype':{'id':'zzsybnsr','number':'zzsybnsr'},"
            + "'skssqq':'2026-10-01','skssqz':'2026-10-31','declaremethod':'0','datatype':'0'";
    /**
     * Rows: 11 declared, version zcsb, payer 5, with one detail cell A1 = 5 and two pay records;
     * 12 declared with version gzsb; 13 still editing.
     */
    static final String DATA = "'data':{'tpo_model':[{'id':7,'number':'TSC001','name':'m'}],'tpo_declare_main_tsc':["
            + MAIN + ",'id':11,'billno':'SB-1','billstatus':'C','declarestatus':'declared','paystatus':'unpaid','versiontype':'zcsb','payer':5},"
            + MAIN + ",'id':12,'billno':'SB-2','billstatus':'C','declarestatus':'declared','paystatus':'unpaid','versiontype':'gzsb'},"
            + MAIN + ",'id':13,'billno':'SB-3','billstatus':'C','declarestatus':'editing','paystatus':'unpaid'}],"
            + "'tpo_declare_detail_tsc':[{'id':111,'entryid':11,'cellnumber':'A1','value':'5'}],'bdtaxr_pay_record':[{'id':1,'sbbid':'11','isvoucher':'0','paystatus':'2'},{'id':2,'sbbid':'11','isvoucher':'0','paystatus':'1'}]}";

    static Map<String, Object> run(String steps) {
        return Scenarios.run("{" + DATA + ",'steps':[" + steps + "]}");
    }

    /** Invalidating keeps a history copy, marks the declaration voided and cancels it back to editing. */
    @Test
    public void invalidKeepsHistoryAndCancelsTheDeclaration() {
        Map<String, Object> out = run("{'operation':'invalid','entity':'tpo_declare_main_tsc','ids':[11],'option':{'msgInput':'填错'}},"
                + "{'operation':'invalid','entity':'tpo_declare_main_tsc','ids':[12]},{'operation':'invalid','entity':'tpo_declare_main_tsc','ids':[13]}");
        assertEquals(true, Scenarios.step(out, 0).get("success"));
        // The history copy keeps the pre-change status declared, the reason from msgInput and the
        // detail cells.
        Object his = JSONPath.eval(out, "$.store.tpo_history_sbb[0]");
        assertEquals(11L, ((Number) JSONPath.eval(his, "$.declareid")).longValue());
        assertEquals("填错", JSONPath.eval(his, "$.causedesc"));
        assertEquals("declared", JSONPath.eval(his, "$.declarestatus"));
        assertEquals("5", JSONPath.eval(his, "$.entryentity[0].value"));
        Object main = JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0]");
        // Row 11 keeps its version, datatype goes from 0 to 1, declare status back to editing and
        // bill status to A.
        assertEquals("zcsb|1|editing|A", JSONPath.eval(main, "$.versiontype") + "|" + JSONPath.eval(main, "$.datatype") + "|"
                + JSONPath.eval(main, "$.declarestatus") + "|" + JSONPath.eval(main, "$.billstatus"));
        assertTrue(String.valueOf(JSONPath.eval(out, "$.mq[0].message")).contains("\"event\":\"CANCELAPPLY\""));
        // Row 12 is refused because its version is gzsb.
        assertEquals("版本类型为“更正申报”的数据不支持“作废申报”。", Scenarios.step(out, 1).get("message"));
        // Row 13 is refused because it is not declared.
        assertEquals("只有“申报成功”的数据，才能作废申报。", Scenarios.step(out, 2).get("message"));
        // Only row 11 was written to the store.
        assertEquals(1, ((java.util.List<?>) JSONPath.eval(out, "$.store.tpo_declare_main_tsc")).size());
    }

    /** Rectifying keeps a history copy, reopens the declaration as gzsb and deletes its unpaid pay records. */
    @Test
    public void rectifyReopensAndDeletesUnpaidPayRecords() {
        Map<String, Object> out = run("{'operation':'rectify','entity':'tpo_declare_main_tsc','ids':[11],'option':{'msgInput':'改'}},"
                + "{'operation':'rectify','entity':'tpo_declare_main_tsc','ids':[13]}");
        assertEquals(true, Scenarios.step(out, 0).get("success"));
        assertEquals("改", JSONPath.eval(out, "$.store.tpo_history_sbb[0].causedesc"));
        Object main = JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0]");
        // Rectifying switches the version to gzsb, resets declare and pay status and clears payer
        // 5 to 0.
        assertEquals("gzsb|editing|unpaid|0|A", JSONPath.eval(main, "$.versiontype") + "|" + JSONPath.eval(main, "$.declarestatus") + "|"
                + JSONPath.eval(main, "$.paystatus") + "|" + JSONPath.eval(main, "$.payer") + "|" + JSONPath.eval(main, "$.billstatus"));
        // Only pay record 1 (paystatus '2') is removed; record 2 (paystatus '1') is untouched.
        assertEquals("[{\"id\":1,\"deleted\":true}]", com.alibaba.fastjson.JSON.toJSONString(JSONPath.eval(out, "$.store.bdtaxr_pay_record")));
        assertEquals("只有“申报成功”的数据，才能更正申报。", Scenarios.step(out, 1).get("message"));
    }

    /** Show parameters of a declared 3.0 declaration, its list and a history version. */
    @Test
    public void openParametersFollowTheModelVersion() {
        String c = "{'call':'kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness','method':";
        // Inserts an update setting for tcvat and history row 21 ahead of tpo_model.
        Map<String, Object> out = Scenarios.run("{" + DATA.replace("'tpo_model'", "'tpo_sbmodel_update_conf':[{'id':1,'taxappid':'tcvat','isupdated':true}],"
                + "'tpo_history_sbb':[" + MAIN + ",'id':21,'billno':'SB-1','declarestatus':'declared'}],'tpo_model'") + ",'steps':["
                + c + "'getOpenDeclareSsbShowParameter','args':['zzsybnsr',11,null,{}]}," + c + "'getOpenDeclareSsbListParameter','args':['zzsybnsr',{}]},"
                + c + "'getOpenHistorySsbShowParameter','args':[7,21]}," + c + "'getOpenDeclareSsbShowParameter','args':['zzsybnsr',99,null,{}]}]}");
        assertEquals("multi_declare_show", JSONPath.eval(out, "$.steps[0].formId"));
        assertEquals("增值税一般纳税人申报表（已申报数据）", JSONPath.eval(out, "$.steps[0].caption"));
        // The request data carries the id of the single tpo_model row, 7.
        assertTrue(String.valueOf(JSONPath.eval(out, "$.steps[0].customParams.declareRequestData")).contains("\"modelId\":7"));
        assertEquals("tcvat_zzs_declare_list", JSONPath.eval(out, "$.steps[1].formId"));
        assertTrue(String.valueOf(JSONPath.eval(out, "$.steps[2].customParams.declareRequestData")).contains("\"dataSource\":\"history\""));
        // Id 99 matches no declaration, so the call returns a message.
        assertEquals("申报数据已不存在。", Scenarios.step(out, 3).get("message"));
    }
}
