/*
 * Checks which compare service TaxbureauDeclareFactory.getInstance gives for a template type, and
 * how the default service compares cell values. FR0009 must give TaxbureauDefultService and FR0002
 * must give TcvvtFinanceDeclareCompareAndConvertServiceImpl. compare then runs twice on template
 * 10 with the same first map. Amount 100 against 100.00 counts as equal because je is a decimal
 * field. x against y in text field mc counts as different.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import host.Scenarios;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service.impl.TaxbureauDefultService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service.impl.TcvvtFinanceDeclareCompareAndConvertServiceImpl;

/** The bureau compare service of a type compares the template's cells, amounts by value. */
public class TaxbureauDeclareFactoryTest {
    private static final String PKG = "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.";

    @SuppressWarnings("unchecked")
    @Test
    public void defaultCompareTakesEqualAmountsAsSameAndOtherTextAsDifferent() {
        // Escaped twice, for Java and for the double-quoted string it fills in the scenario JSON.
        // Row 0 holds cells je and mc of tbl_a row 1.
        String content = "{\\\"sheets\\\":{\\\"S1\\\":{\\\"name\\\":\\\"S1\\\",\\\"data\\\":{\\\"dataTable\\\":{\\\"0\\\":{"
                + "\\\"0\\\":{\\\"value\\\":\\\"${tbl_a#1#je}\\\"},\\\"1\\\":{\\\"value\\\":\\\"${tbl_a#1#mc}\\\"}}}}}}}";
        // Left open so that each use appends its second map and closes both args and step.
        String compare = "{'call':'" + PKG + "service.impl.TaxbureauDefultService','method':'compare','args':[10,{'tbl_a#1#je':'100','tbl_a#1#mc':'x'},";
        // The meta block types the tbl_a fields: je as decimal, mc as text, ewblxh as a combo.
        // Template type FR0009 links tbl_a through its entry.
        List<Object> steps = (List<Object>) Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},"
                + "'meta':{'tbl_a':{'fields':{'je':'decimal','mc':'text','ewblxh':{'type':'combo','items':{'1':'1'}}}}},'data':{"
                + "'bdtaxr_template_main':[{'id':10,'number':'T1','type':{'id':5,'number':'FR0009'},'content_tag':\"" + content + "\"}],"
                + "'bdtaxr_template_type':[{'id':5,'number':'FR0009','entryentity':[{'id':31,'entityid':'tbl_a'}]}]},'steps':["
                + "{'call':'" + PKG + "TaxbureauDeclareFactory','method':'getInstance','args':['FR0009']},"
                + "{'call':'" + PKG + "TaxbureauDeclareFactory','method':'getInstance','args':['FR0002']},"
                + compare + "{'tbl_a#1#je':'100.00','tbl_a#1#mc':'x'}]}," + compare + "{'tbl_a#1#je':'100','tbl_a#1#mc':'y'}]}]}").get("steps");
        assertTrue(steps.get(0) instanceof TaxbureauDefultService);
        assertTrue(steps.get(1) instanceof TcvvtFinanceDeclareCompareAndConvertServiceImpl);
        // Step 2 compares equal amounts of different scale with equal text; step 3 compares equal
        // amounts with different text.
        assertEquals(true, steps.get(2));
        assertEquals(false, steps.get(3));
    }
}
