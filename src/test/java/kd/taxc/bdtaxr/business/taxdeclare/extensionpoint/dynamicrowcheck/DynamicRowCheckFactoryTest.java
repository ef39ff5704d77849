/*
 * Calls calCheckFormulas directly with one unique rule on column c1 of dynamic row row#1, over
 * three rows valued A, A and B. It expects a single result that names the repeated rows and
 * renders the rule's content template.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.dynamicrowcheck;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.Scenarios;

/** A dynamic-row check rule of type "unique" reports the rows whose checked columns repeat. */
public class DynamicRowCheckFactoryTest {
    @SuppressWarnings("unchecked")
    @Test
    public void uniqueCheckReportsTheRowsWithTheSameValue() {
        // The template loops over errorInfos, keyed by the repeated value, so only A yields text
        // ("值A重复"); B occurs once and is not reported.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'steps':[{'call':"
                + "'kd.taxc.bdtaxr.business.template.DynamicRowBizBusiness','method':'calCheckFormulas','args':[{"
                + "'requestModel':{'templateId':10,'templateType':'x'},'data':{'row#1#c1':'A','row#2#c1':'A','row#3#c1':'B'},"
                + "'formulas':{'row#1':[{'dynrowNo':'row#1','columnRange':'c1','checkType':'unique','title':'T','content':'#foreach($e in $errorInfos.entrySet())值$e.key重复#end'}]},"
                + "'dynRowList':[{'dynRowNo':'row#1','rowList':[{'row#1#c1':'A'},{'row#2#c1':'A'},{'row#3#c1':'B'}]}]}]}]}");
        List<Map<String, String>> result = (List<Map<String, String>>) ((List<Object>) out.get("steps")).get(0);
        assertEquals(1, result.size());
        // Repeated rows are joined by commas in row order.
        assertEquals("row#1,row#2", result.get(0).get("rowitems"));
        assertEquals("值A重复", result.get(0).get("content"));
    }
}
