/*
 * Checks that queryTctrcResultMapList returns only open risk-handling rows for org 100, a
 * declaration type and a period. Four rows are seeded, all sharing one period and one risk. Row 2,
 * with status 1 and deal result 1, is left out. Row 4, of org 200, is left out. Rows 1 and 3 are
 * returned. A type code that matches no template type returns a message instead of rows.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class RiskDataServiceImplTest {
    /** Open risk results of the org and period for the declaration type are listed; handled ones and others not. */
    @Test
    public void listsOpenRisksOfTheOrgAndPeriod() {
        // Shared fields of every seeded row. The risk is marked for display (issbshow 1) and tied
        // to template type 10, the type numbered zzsybnsr.
        String row = "'startdate':'2026-10-01','enddate':'2026-10-31','rlevel':{'id':2,'entity':'tctrc_level'},'risk':{'id':7,'entity':'tctrc_risk','name':'税负率','issbshow':'1','sbbtype':[{'fbasedataid':'10'}]}";
        String c = "{'call':'kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.RiskDataServiceImpl','method':'queryTctrcResultMapList','args':[100,";
        Map<String, Object> out = Scenarios.run("{'data':{'tpo_template_type':[{'id':10,'number':'zzsybnsr','name':'增值税'}],'tctrc_handle_list':["
                + "{'id':1,'riskdesc':'进项税额偏高','status':'0','runorg':{'id':100}," + row + "},{'id':2,'riskdesc':'已处理','status':'1','dealresult':'1','runorg':{'id':100}," + row + "},"
                + "{'id':3,'riskdesc':'处理中','status':'1','dealresult':'3','runorg':{'id':100}," + row + "},{'id':4,'riskdesc':'他组织','status':'0','runorg':{'id':200}," + row + "}]},"
                + "'steps':[" + c + "'zzsybnsr','2026-10-01','2026-10-31']}," + c + "'nosuch','2026-10-01','2026-10-31']}]}");
        // Row 3 is kept even though its status is 1, because its deal result is 3 rather than 1.
        assertEquals("[\"1\",\"3\"]", String.valueOf(JSONPath.eval(out, "$.steps[0].id")));
        // The result carries the risk's name with a suffix, and the row's own riskdesc as its
        // description.
        assertEquals("税负率异常|进项税额偏高", JSONPath.eval(out, "$.steps[0][0].tctrcriskname") + "|" + JSONPath.eval(out, "$.steps[0][0].tctrcriskdesc"));
        // The code nosuch matches no tpo_template_type row, so the step result is the not-found
        // message naming tctb_template_type.
        assertEquals("根据编码nosuch查询tctb_template_type未查询到记录", JSONPath.eval(out, "$.steps[1].message"));
    }
}
