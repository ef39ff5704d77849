/*
 * Checks how batch task generation picks its orgs and skips new registrations. getOrgList is
 * called three times: with a tax label plus chosen orgs, with chosen orgs only, and with neither.
 * TaxMainValidateHelper then checks, against an execution date, whether an org registered in that
 * date's month.
 */
package kd.taxc.bdtaxr.business.task.helper;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class BatchGenerateTaskOrgQueryHelperTest {
    /** Batch tasks take the orgs of a tax label (plus those chosen), else those chosen, else all taxpayers; a new registration skips this month. */
    @Test
    public void selectsOrgsAndSkipsNewRegistration() {
        String h = "{'call':'kd.taxc.bdtaxr.business.task.helper.";
        // Tax-main fields shared by both orgs.
        String m = "'status':'C','enable':'1','taxationsys':1";
        // Org 100 carries label 8800000000001, is a taxpayer, and registered in the execution
        // month. Org 101 carries another label, registered years earlier, and is not a taxpayer.
        Map<String, Object> out = Scenarios.run("{'data':{'tctb_tax_main':[{'id':1,'orgid':{'id':100,'entity':'bos_org'},'taxorg':{'id':100,'entity':'bos_org'},"
                + "'orgattr':8800000000001,'registertime':'2026-09-03'," + m + "},{'id':2,'orgid':{'id':101,'entity':'bos_org'},'taxorg':{'id':101,'entity':'bos_org'},"
                + "'orgattr':8800000000002,'registertime':'2020-01-01'," + m + "}],'bos_org':[{'id':100,'number':'A','name':'A','istaxpayer':true},"
                + "{'id':101,'number':'B','name':'B','istaxpayer':false}]},'steps':["
                + h + "BatchGenerateTaskOrgQueryHelper','method':'getOrgList','args':[{'taxlabel':'{\\\"id\\\":8800000000001}','orgList':'300,301'}]},"
                + h + "BatchGenerateTaskOrgQueryHelper','method':'getOrgList','args':[{'orgList':'300'}]},"
                + h + "BatchGenerateTaskOrgQueryHelper','method':'getOrgList','args':[{}]},"
                + h + "TaxMainValidateHelper','method':'buildResponseIfRegisterTimeAfterExecuteTime','args':[100,'2026-09-20']},"
                + h + "TaxMainValidateHelper','method':'buildResponseIfRegisterTimeAfterExecuteTime','args':[101,'2026-09-20']}]}");
        // The label gives org 100, followed by the chosen 300 and 301. Chosen orgs alone give
        // [300]. With neither, only taxpayer org 100 is returned, because 101 is not a taxpayer.
        assertEquals("[[100, 300, 301], [300], [100]]", String.valueOf(((List<?>) out.get("steps")).subList(0, 3)));
        // Org 100 registered earlier in the same month as the execution date, so it gets the
        // no-declaration-this-month message.
        assertEquals("该组织本月新注册登记，本月无需申报。", JSONPath.eval(out, "$.steps[3].message"));
        // Org 101 registered in an earlier year, so there is no response.
        assertEquals(null, JSONPath.eval(out, "$.steps[4]"));
    }
}
