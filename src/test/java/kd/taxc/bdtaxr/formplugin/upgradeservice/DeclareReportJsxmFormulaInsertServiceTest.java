/*
 * Seeds SQL rows, runs the formula upgrade service and checks the formula and dynamic-row tables
 * with three queries. The results are read by step index: index 0 is the upgrade and indexes 1 to
 * 3 are the queries.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.Scenarios;

public class DeclareReportJsxmFormulaInsertServiceTest {
    /** The 26 VAT templates' reduction formulas (21 each) and dyn-row plug-ins replace the old ones; other templates' formulas stay. */
    @Test
    public void replacesReductionFormulas() {
        // Two formulas share one key. Fid 1 belongs to the long template id and holds 'old', and
        // fid 2 belongs to template 999 and holds 'keep'. Dynrow row 7 is the one pre-existing
        // plug-in row.
        Map<String, Object> out = Scenarios.run("{'sql':['INSERT INTO t_bdtaxr_formula (fid,fformulakey,fformulatype,ftemplateid,fformula) VALUES "
                + "(1,\\'tcvat_ybnsr_jsxm#1#qcye\\',\\'1\\',\\'1388990221600714752\\',\\'old\\'),(2,\\'tcvat_ybnsr_jsxm#1#qcye\\',\\'1\\',\\'999\\',\\'keep\\')',"
                + "'INSERT INTO t_bdtaxr_template_dynrow (fid,ftemplate_id,fdynrow_no) VALUES (7,1,\\'tcvat_ybnsr_jsxm#2\\')'],'steps':["
                + "{'upgrade':'kd.taxc.bdtaxr.formplugin.upgradeservice.DeclareReportJsxmFormulaInsertService'},"
                + "{'sqlQuery':'select count(*) n, count(distinct ftemplateid) t, max(case when fid<10 then fformula end) f from t_bdtaxr_formula'},"
                + "{'sqlQuery':'select fformula from t_bdtaxr_formula where ftemplateid=\\'1388990221600714752\\' and fformulakey=\\'tcvat_ybnsr_jsxm#1#qcye\\''},"
                + "{'sqlQuery':'select count(*) n, min(fpluginpath) p, min(fid) i from t_bdtaxr_template_dynrow'}]}");
        List<?> steps = (List<?>) out.get("steps");
        // 26 templates times 21 formulas gives 546, plus the surviving template-999 row gives 547.
        // There are 27 distinct templates. The largest formula among fid under 10 is 'keep', so
        // fid 1 was removed.
        assertEquals("[{n=547, t=27, f=keep}]", String.valueOf(steps.get(1)));
        // The replaced formula for that key now sums a cell of row #2.
        assertEquals("[{fformula=sum ({P[tcvat_ybnsr_jsxm#2#qcye]})}]", String.valueOf(steps.get(2)));
        // 26 rows share one plug-in path, and the smallest fid of 1000001 shows that seeded row 7
        // is gone.
        assertEquals("[{n=26, p=kd.taxc.tcvat.business.dynamicrow.declare.TcvatJmxmFetchDataPlugin, i=1000001}]", String.valueOf(steps.get(3)));
    }
}
