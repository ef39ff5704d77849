/*
 * Opens itp_papers_edit with UnifiedDeclareReportEditPlugin for org 100, whose itp_jtplan row has
 * zttype bdzt and period year, then checks the page's values and messages. zt_type must come from
 * the plan, and the period must run from the first to the last day of the current year. The page
 * must then show an error beginning "No licence for itp" and open no form.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Year;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.Scenarios;

/** The ITP paper edit page takes its period from the provision plan; opening the paper stops at the licence. */
public class UnifiedDeclareReportEditFactoryTest {
    @SuppressWarnings("unchecked")
    @Test
    public void itpPaperPeriodComesFromTheYearlyPlanThenTheLicenceRefuses() {
        Map<String, Object> step = Scenarios.step(Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{"
                + "'bos_org':[{'id':100,'name':'HD','number':'01'}],'bd_taxationsys':[{'id':1,'number':'CN'}],"
                + "'tctb_tax_main':[{'id':1,'orgid':{'id':100},'status':'C','enable':'1','categoryentryentity':[{'id':11,'taxtype':'qysds','enable':'1'}]}],"
                + "'itp_jtplan':[{'id':1,'org':{'id':100},'taxationsys':{'id':1},'taxtype':{'id':3},'zttype':'bdzt','period':'year'}]},"
                + "'steps':[{'form':'itp_papers_edit','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportEditPlugin']}]}"), 0);
        Map<String, Object> values = (Map<String, Object>) step.get("values");
        assertEquals("bdzt", values.get("zt_type"));
        // The expected period is built from Year.now(), so it follows the clock and holds in any
        // year.
        assertEquals(Year.now() + "-01-01", values.get("skssqq"));
        assertEquals(Year.now() + "-12-31", values.get("skssqz"));
        Map<String, Object> message = ((List<Map<String, Object>>) step.get("messages")).get(0);
        assertEquals("error", message.get("type"));
        assertEquals(true, String.valueOf(message.get("text")).startsWith("No licence for itp"));
        // A null forms entry shows that the licence error stopped the paper from opening.
        assertNull(step.get("forms"));
    }
}
