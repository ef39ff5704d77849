/*
 * Runs the unified declaration list with one Overseas_VAT declaration, follows the skssqq
 * hyperlink on row 0, then calls getOpenDeclareSsbListParameter directly. The hyperlink must open
 * gtcp_normal_declare with the declaration id, tax system and tax area group. Those values come
 * from the gtcp_normal_draft_list record that shares id 50. The direct call must return a show
 * parameter for the draft list form.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.Scenarios;
import kd.bos.form.FormShowParameter;

/** The template type's open service gives the page, list and parameters of a declaration. */
public class DeclareReportOpenFactoryTest {
    @SuppressWarnings("unchecked")
    @Test
    public void overseasDeclarationOpensItsDraftPageAndList() {
        // Both data records use id 50, which links the list row to the draft record it opens.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{"
                + "'tpo_declare_main_tsc':[{'id':50,'org':{'id':100},'templatetype':{'id':3,'number':'Overseas_VAT'},'skssqq':'2024-01-01','skssqz':'2024-03-31'}],"
                + "'gtcp_normal_draft_list':[{'id':50,'billno':'B1','org':{'id':100,'name':'HD'},'skssqq':'2024-01-01','skssqz':'2024-03-31',"
                + "'billstatus':'A','taxsystem':{'id':9},'taxtype':{'id':4},'taxareagroup':{'id':6}}]},'steps':["
                + "{'form':'bdtaxr_unideclare_list','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportQueryListPlugin'],"
                + "'params':{'billFormId':'tpo_declare_main_tsc'},'events':[{'hyperLink':'skssqq','row':0}]},"
                + "{'call':'kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness','method':'getOpenDeclareSsbListParameter','args':['Overseas_VAT',{}]}]}");
        Map<String, Object> form = ((List<Map<String, Object>>) Scenarios.step(out, 0).get("forms")).get(0);
        assertEquals("gtcp_normal_declare", form.get("formId"));
        Map<String, Object> params = (Map<String, Object>) form.get("params");
        // sbbid arrives as a string, while taxationsys and taxareagroup arrive as longs, 9 and 6
        // from the draft record.
        assertEquals("50", params.get("sbbid"));
        assertEquals(9L, params.get("taxationsys"));
        assertEquals(6L, params.get("taxareagroup"));
        // Step 1 is a method call, so its entry is the returned FormShowParameter itself rather
        // than a map of opened forms.
        assertEquals("gtcp_normal_draft_list", ((FormShowParameter) ((List<Object>) out.get("steps")).get(1)).getFormId());
    }
}
