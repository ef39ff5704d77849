/*
 * Checks that status changes on a model-2 return in tcvat_nsrxx are mirrored into
 * t_tpo_declare_main_tsc, and that a DELETE fired for model 2 removes the mirrored row; after each
 * change the test reads the table with the same SQL query.
 */
package kd.taxc.bdtaxr.business.event;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeclareMainChangeEventServiceTest {
    /** Model-2 changes are mirrored into the model-3 main table (insert, then update) and a model-2 delete removes the mirror. */
    @Test
    public void mirrorsModel2ChangesIntoModel3() {
        String q = "{'sqlQuery':'select fid,fsourcebillid,fbillno,ftemplatetypeid,fdeclarestatus,fpaystatus from t_tpo_declare_main_tsc'}";
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
                + "'tcvat_nsrxx':[{'id':1,'billno':'SBB-1','org':{'id':100},'type':'yhs','skssqq':'2026-10-01','skssqz':'2026-12-31','billstatus':'C',"
                + "'declarestatus':'declared','paystatus':'paid','paytype':'0','declaretype':'0','deferpayapply':false}]},'steps':["
                + "{'operation':'cancelpay','entity':'tcvat_nsrxx','ids':[1]}," + q + ",{'operation':'cancelapply','entity':'tcvat_nsrxx','ids':[1]}," + q
                + ",{'call':'kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper','method':'fire','args':[[1],'DELETE','MODEL2']}," + q + "]}");
        List<?> steps = (List<?>) out.get("steps");
        // After cancelpay the mirror row exists, keyed by source bill 1, with pay status back to
        // unpaid.
        assertEquals("[{fid=1, fsourcebillid=1, fbillno=SBB-1, ftemplatetypeid=yhs, fdeclarestatus=declared, fpaystatus=unpaid}]", String.valueOf(steps.get(1)));
        // cancelapply updates the same row to editing rather than adding one.
        assertEquals("[\"editing\"]", String.valueOf(JSONPath.eval(out, "$.steps[3].fdeclarestatus")));
        // After the delete event the query returns no rows.
        assertEquals("[]", String.valueOf(steps.get(5)));
    }
}
