package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class ItpDeclareReportEditServiceImplTest {
    /** The paper's tax-loss check asks itp for the carry-forward years of the org's tax-loss setting in force. */
    @Test
    public void taxLossYearsComeFromItp() {
        // The setting runs from 2020 to 2029, so 2026-12-31 falls inside it and its 5 years are
        // returned.
        Map<String, Object> out = Scenarios.run("{'data':{'itp_taxloss_setting':[{'id':1,'org':{'id':100},'taxationsys':{'id':1},'startdate':'2020-01-01',"
                + "'enddate':'2029-12-31','years':5}]},'steps':[{'call':'" + ItpDeclareReportEditServiceImpl.class.getName() + "',"
                + "'method':'getItpTaxLossDraft','args':[100,1,'2026-12-31']}]}");
        assertEquals(5, JSONPath.eval(out, "$.steps[0]"));
    }
}
