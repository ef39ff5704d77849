/*
 * Opens two tpo_declare_main_tsd records through the workflow plugin, one per step, and checks the
 * first form each opens. Draft 50, an Overseas_VAT draft with draftpurpose sjjt, must open
 * gtcp_accrual_declare_than with its tax area group. Draft 51, an sdsjt_jt draft, must open
 * itp_papers_edit with its account set type passed as zt_type.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.Scenarios;

/** From a workflow page, the template type's workflow service gives the declaration page and its parameters. */
public class DeclareReportWorkFlowFactoryTest {
    @SuppressWarnings("unchecked")
    @Test
    public void workflowOpensTheAccrualPageOfOverseasDraftsAndTheItpPaperOfProvisions() {
        // Each step opens the form on one pk, so step 0 covers draft 50 and step 1 covers draft
        // 51.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{'tpo_declare_main_tsd':["
                + "{'id':50,'billno':'D1','templatetype':{'id':3,'number':'Overseas_VAT'},'draftpurpose':'sjjt','taxsystem':{'id':9},'taxtype':{'id':4},'taxareagroup':{'id':6}},"
                + "{'id':51,'billno':'D2','templatetype':{'id':4,'number':'sdsjt_jt'},'taxsystem':{'id':9},'accountsettype':'jtzt','remarks':'r','isadjustperiod':false}]},"
                + "'steps':[{'form':'tpo_declare_main_tsd','pk':50,'plugins':['host.forms.DeclareWorkFlowPlugin']},"
                + "{'form':'tpo_declare_main_tsd','pk':51,'plugins':['host.forms.DeclareWorkFlowPlugin']}]}");
        Map<String, Object> overseas = ((List<Map<String, Object>>) Scenarios.step(out, 0).get("forms")).get(0);
        assertEquals("gtcp_accrual_declare_than", overseas.get("formId"));
        // Tax area group 6 from draft 50 arrives as a long.
        assertEquals(6L, ((Map<String, Object>) overseas.get("params")).get("taxareagroup"));
        Map<String, Object> itp = ((List<Map<String, Object>>) Scenarios.step(out, 1).get("forms")).get(0);
        assertEquals("itp_papers_edit", itp.get("formId"));
        assertEquals("jtzt", ((Map<String, Object>) itp.get("params")).get("zt_type"));
    }
}
