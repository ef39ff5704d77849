/*
 * Checks the tax-code call service that formula cells use. The service finds the tax code matching
 * the cell's org, taxation system and tax type, and reads the rate behind it. It taxes the amount
 * passed as the cell's plugin parameter and saves the result as a temporary tax-code result of the
 * report. Each test seeds bd_taxcode and bd_taxrate through Scenarios.run, then calls the service
 * directly through callFcs. The computed sum comes back in the formula context under the cell key
 * with _sumAmount appended.
 */
package kd.taxc.bdtaxr.business.taxcode.callservice;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;


import host.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeResultDto;
import kd.taxc.bdtaxr.common.refactor.formula.context.SimpleFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public class AbstractCallServiceTest {
    /**
     * A formula cell finds its tax code through ttc (not another org's, nor one that needs an aptitude), taxes its amount at the rate
     * for the rate's days and keeps the result.
     */
    @Test
    public void matchesTaxCodeAndTaxesTheAmount() {
        // Template of a tax code: id, number, name, then an extra fragment placed before
        // entryentity. Each code points to rate 2.
        String code = "{'id':%d,'number':'%s','name':'%s','enable':true,'taxtype':{'id':9},'taxationsys':{'id':1},%s'entryentity':[{'resultsource':'bd_taxrate','resultid':2}]}";
        // Only TC01 fits: TC00 belongs to org 200, TC001 needs aptitude 6, and TC02 has tax type 8
        // instead of 9.
        Scenarios.run("{'data':{'bd_taxcode':[" + String.format(code, 1, "TC01", "房产税", "") + "," + String.format(code, 4, "TC00", "他组织", "'org':{'id':200},")
                + "," + String.format(code, 5, "TC001", "资质", "'aptitude':{'id':6},") + ",{'id':3,'number':'TC02','name':'他税','enable':true,'taxtype':{'id':8},'entryentity':[]}],"
                + "'bd_taxrate':[{'id':2,'number':'R12','name':'1.2%','activedate':'2026-01-01','expdate':'2026-06-30','taxrate':1.2,'taxratetype':{'id':4,'number':'SLLX-01'}}]}}");
        SimpleFormulaContext context = new SimpleFormulaContext(new HashMap<>());
        // The factory still returns a service for an unknown name, and that service is what the
        // test uses.
        AbstractCallService service = CallServiceFactory.getCallService("nosuch");
        TaxcodeResultDto dto = callFcs(service, context);
        assertEquals("房产税|TC01", service.getResultValue(dto));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bdtaxr_taxcode_result", "id,datastatus,draftid,entryentity",
            new QFilter[]{new QFilter("reportkey", "=", "zb#1#fcs")});
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        // The rate is active for 181 of the year's 365 days. The base is 10000 × 181 / 365 =
        // 4958.904, kept as 4958.90. The tax is 4958.90 × 1.2% = 59.5068, rounded to 59.51.
        assertEquals("181|365|4958.90|59.51", row.get("days") + "|" + row.get("totaldays") + "|" + row.get("taxbaseamount") + "|" + row.get("sumintervalamount"));
        assertEquals(0, new BigDecimal("59.51").compareTo((BigDecimal) context.getParam().get("zb#1#fcs_sumAmount")));
        // The result is saved as temporary (datastatus 0), with draftid taken from reportId 500.
        assertEquals("0|500", saved.getString("datastatus") + "|" + saved.get("draftid"));
    }

    /** A progressive rate whose interval has a decimal and a whole-number bound taxes the amount inside both bounds. */
    @Test
    public void progressiveRateReadsBothBoundsOfTheInterval() {
        // A rate of type SLLX-04 whose interval 0.5至3000 has a decimal lower bound and a
        // whole-number upper bound.
        Scenarios.run("{'data':{'bd_taxcode':[{'id':1,'number':'TC01','name':'房产税','enable':true,'taxtype':{'id':9},'taxationsys':{'id':1},"
                + "'entryentity':[{'resultsource':'bd_taxrate','resultid':2}]}],'bd_taxrate':[{'id':2,'number':'R3','name':'3%','activedate':'2026-01-01',"
                + "'expdate':'2026-12-31','taxratetype':{'id':4,'number':'SLLX-04'},'entryentity':[{'extent':'0.5至3000','minimumtax':3}]}]}}");
        SimpleFormulaContext context = new SimpleFormulaContext(new HashMap<>());
        callFcs(CallServiceFactory.getCallService("nosuch"), context);
        // The part of 10000 inside the bounds is 3000 − 0.5 = 2999.5. Taxed at 3%, that gives
        // 89.985, rounded to 89.99.
        assertEquals(0, new BigDecimal("89.99").compareTo((BigDecimal) context.getParam().get("zb#1#fcs_sumAmount")));
    }

    /** Calls the service for cell zb#1#fcs of org 100 (房产税, 2026, amount 10000). */
    private static TaxcodeResultDto callFcs(AbstractCallService service, SimpleFormulaContext context) {
        Map<String, Object> param = new HashMap<>();
        // Key, value pairs. codePluginParam_zb#1#fcs_0 holds the amount 10000 for the cell.
        String[] kv = {"orgid", "100", "taxationsys", "1", "taxtype", "9", "taxareagroup", "1", "skssqq", "2026-01-01", "skssqz", "2026-12-31",
            "draftpurpose", "nssb", "codePluginParam_zb#1#fcs_0", "10000"};
        // The step of 2 reads each key with the value that follows it.
        for (int i = 0; i < kv.length; i += 2) {
            param.put(kv[i], kv[i + 1]);
        }
        // templateId and reportId go in as Long; reportId is the value later stored as the
        // result's draftid.
        param.put("templateId", 31L);
        param.put("reportId", 500L);
        FormulaVo cell = new FormulaVo();
        cell.setFormulaKey("zb#1#fcs");
        return service.callService(context, param, cell);
    }
}
