/*
 * Runs declaration service calls as steps through Scenarios.run over a JSON data set, then reads
 * step results and stored records with JSONPath. DATA defines template type qtsf on tcvat_nsrxx,
 * template T1 valid 2020-01-01 to 2099-12-31 with a two-row sheet bound to xse and bqynse, and
 * formulas xse = 100, bqynse = xse * 0.13 and the check bqynse > 20 ("税额偏低"). Each test appends
 * tables to DATA and lists calls as steps; results are indexed by step position, and "store" holds
 * what the run wrote.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TaxDeclareDataServiceImplTest {
    /** A 2.0 template (type qtsf on tcvat_nsrxx): xse = 100, bqynse = xse * 0.13, check: bqynse > 20. */
    public static final String DATA = "'data':{'bdtaxr_template_type':[{'id':10,'number':'qtsf','maintable':'tcvat_nsrxx','entryentity':[{'id':11,'entityid':'tcvat_nsrxx'}]}],"
            + "'bdtaxr_template_main':[{'id':1,'number':'T1','name':'模板','startdate':'2020-01-01','enddate':'2099-12-31','type':{'id':10,'number':'qtsf','entity':'bdtaxr_template_type'},"
            + "'content_tag':'{\"sheets\":{\"S1\":{\"name\":\"S1\",\"index\":0,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"销售额\"},\"1\":{\"value\":\"${tcvat_nsrxx#1#xse}\"}},"
            + "\"1\":{\"0\":{\"value\":\"税额\"},\"1\":{\"value\":\"${tcvat_nsrxx#1#bqynse}\"}}}}}}}'}],"
            + "'bdtaxr_formula_edit':[{'id':31,'templateid':'1','formulatype':'1','formulakey':'tcvat_nsrxx#1#xse','formula':'100'},"
            + "{'id':32,'templateid':'1','formulatype':'1','formulakey':'tcvat_nsrxx#1#bqynse','formula':'{Q[tcvat_nsrxx#1#xse]}*0.13'},"
            + "{'id':33,'templateid':'1','formulatype':'2','formulakey':'c1','formula':'{Q[tcvat_nsrxx#1#bqynse]}>20','content':'税额偏低'}]";
    /**
     * Request fields for org 100, type qtsf and the January 2026 period; used in the build
     * requests and inside MODEL.
     */
    public static final String REQ = "\"orgId\":100,\"templateType\":\"qtsf\",\"skssqq\":\"2026-01-01\",\"skssqz\":\"2026-01-31\"";
    /**
     * Opening of a step that calls a class in this package; tests append the class name, method
     * and args.
     */
    static final String C = "{'call':'kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.";
    /**
     * Declaration model for bill 500 on template 1, left without its closing brace so callers can
     * append fields before "}".
     */
    static final String MODEL = "{" + REQ + ",'templateId':1,'id':500,'billNo':'B500','metaDataMap':{'tcvat_nsrxx':'tcvat_nsrxx'}";

    /**
     * data must start with a comma (or be empty) because it is appended after DATA inside the same
     * data object.
     */
    static Map<String, Object> run(String data, String steps) {
        return Scenarios.run("{" + DATA + data + "},'steps':[" + steps + "]}");
    }

    /** The request gets the period's template, an id and bill number; the layout and the saved data load. */
    @Test
    public void buildsRequestAndLoadsLayoutAndData() {
        // Step 0 builds the request, step 1 loads the template layout and step 2 queries stored
        // row 500, whose xse is 200.
        Map<String, Object> out = run(",'tcvat_nsrxx':[{'id':500,'billno':'B500','ewblxh':'1','xse':'200','templateid':1,'type':'qtsf'}]",
                C + "DeclareRequestServiceImpl','method':'build','args':['{" + REQ + "}']},"
                + C + "DeclareTemplateServiceImpl','method':'getTemplate','args':[{'responseModel':{'templateId':1,'dynRowList':[]}}]},"
                + C + "TaxDeclareDataServiceImpl','method':'queryData','args':[" + MODEL + "}]}");
        // Template 1 is chosen because the 2026 period lies inside its validity dates.
        assertEquals("1|T1|{tcvat_nsrxx=tcvat_nsrxx}", JSONPath.eval(out, "$.steps[0].templateId") + "|" + JSONPath.eval(out, "$.steps[0].templateNumber")
                + "|" + JSONPath.eval(out, "$.steps[0].metaDataMap"));
        // Only the bill number prefix, the upper-cased main table name, is checked.
        assertEquals(true, String.valueOf(JSONPath.eval(out, "$.steps[0].billNo")).startsWith("TCVAT_NSRXX-"));
        // rowList[1][1] is the second row's second cell, the one holding the bqynse placeholder.
        assertEquals("模板|tcvat_nsrxx#1#bqynse", JSONPath.eval(out, "$.steps[1].templateName") + "|" + JSONPath.eval(out, "$.steps[1].template[0].rowList[1][1].cellKey"));
        // The query returns the stored 200 as text, not the formula value 100.
        assertEquals("200", JSONPath.eval(out, "$.steps[2].data['tcvat_nsrxx#1#xse']"));
    }

    /** Recalculating a saved declaration computes the cells anew, keeps the failed check as a risk and saves; 2.0 and 3.0 checks. */
    @Test
    public void recalculatesChecksAndSaves() {
        // Row 500 is stored with xse 300 and bqynse 39; the 3.0 rule checks zb#1#ynse <= zb#1#xse.
        Map<String, Object> out = run(",'tcvat_nsrxx':[{'id':500,'billno':'B500','org':{'id':100},'type':'qtsf','skssqq':'2026-01-01',"
                + "'skssqz':'2026-01-31','templateid':'1','declarestatus':'editing','xse':300,'bqynse':39}],'tpo_template_rule_check':[{'id':1,'template':31,'reportitem':{'id':5,'number':'zb#1#ynse','entity':'tpo_reportitem'},"
                + "'formula':{'id':6,'entity':'tpo_formula','formula':'{Q[zb#1#ynse]}<={Q[zb#1#xse]}','content':'税额不得大于销售额'}}]",
                C + "TaxDeclareReportServiceImpl','method':'recalDeclare','args':['{" + REQ + "}']},"
                + "{'call':'kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl','method':'checkFormulasNew','args':[" + MODEL
                + "},{'tcvat_nsrxx#1#bqynse':'26'},{},[]]},{'call':'kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService','method':'doCheckFormula',"
                + "'args':[{'templateId':31,'businessMap':{}},{'dynRowList':[]},null,{'zb#1#ynse':'50','zb#1#xse':'10'},null]}");
        Object saved = JSONPath.eval(out, "$.store.tcvat_nsrxx[0]");
        // Recalculation replaces 300 and 39 with 100 and 100 * 0.13 = 13; because 13 > 20 fails,
        // the row gets riskcontent "risk" and stays in editing.
        assertEquals("100|13|risk|editing", JSONPath.eval(saved, "$.xse") + "|" + JSONPath.eval(saved, "$.bqynse") + "|"
                + JSONPath.eval(saved, "$.riskcontent") + "|" + JSONPath.eval(saved, "$.declarestatus"));
        assertEquals("税额偏低", JSONPath.eval(out, "$.store.bdtaxr_draft_risk[0].riskdesc"));
        assertEquals(JSONPath.eval(saved, "$.id"), JSONPath.eval(out, "$.store.bdtaxr_draft_risk[0].sbbid"));
        // checkFormulasNew was given bqynse 26, and 26 > 20 holds, so no failure comes back.
        assertEquals("[]", String.valueOf(JSONPath.eval(out, "$.steps[1]")));
        // ynse 50 against xse 10 breaks the 3.0 rule, which reports its text and the cell to jump
        // to.
        assertEquals("税额不得大于销售额|zb#1#ynse", JSONPath.eval(out, "$.steps[2][0].content") + "|" + JSONPath.eval(out, "$.steps[2][0].jump"));
    }

    /** The formula service's initial calculation (a micro-service of other apps) works without data and with an empty cell. */
    @Test
    public void initialCalculationTakesMissingOrEmptyData() {
        // The first call has no dataMap; the second passes a cell key mapped to null.
        Map<String, Object> out = run("", "{'call':'kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl','method':'initCal','args':[{'templateId':'1'}]},"
                + "{'call':'kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl','method':'initCal','args':[{'templateId':'1','dataMap':{'tcvat_nsrxx#1#zsl':null}}]}");
        // With no data the formulas give xse 100 and bqynse 100 * 0.13 = 13.
        assertEquals("100|13", JSONPath.eval(out, "$.steps[0]['tcvat_nsrxx#1#xse']") + "|" + JSONPath.eval(out, "$.steps[0]['tcvat_nsrxx#1#bqynse']"));
        assertEquals("13", JSONPath.eval(out, "$.steps[1]['tcvat_nsrxx#1#bqynse']"));
    }

    /** Editing a cell recalculates the cells that depend on it (direct and through the request's formulas, one with the editor's if). */
    @Test
    public void cellEditRecalculatesDependentCells() {
        // cal gets xse 200, so 200 * 0.13 = 26; changeData edits xse from 100 to 300 with the
        // model's own if-formula, so 300 > 0 gives 300 * 0.13 = 39.
        Map<String, Object> out = run("", "{'call':'kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl','method':'cal','args':[{'templateId':'1',"
                + "'cellKeyList':['tcvat_nsrxx#1#xse'],'cellValue':'200','dataMap':{'tcvat_nsrxx#1#xse':'200'}}]},"
                + C + "ChangeDataServiceImpl','method':'changeData','args':[{'templateId':1,'metaDataMap':{'tcvat_nsrxx':'tcvat_nsrxx'},'dynRowList':[]},"
                + MODEL + ",'businessMap':{},'formulas':{'dbCalFormulas':{'tcvat_nsrxx#1#bqynse':{'formulaKey':'tcvat_nsrxx#1#bqynse',"
                + "'formula':'if({Q[tcvat_nsrxx#1#xse]}>0,{Q[tcvat_nsrxx#1#xse]}*0.13,0)','formulaType':'1'}}}},'300',{},{'tcvat_nsrxx#1#xse':'100'},null,['tcvat_nsrxx#1#xse']]}");
        assertEquals("26", JSONPath.eval(out, "$.steps[0]['tcvat_nsrxx#1#bqynse']"));
        assertEquals("39", JSONPath.eval(out, "$.steps[1]['tcvat_nsrxx#1#bqynse']"));
    }

    /** Saving keeps the new values and a history row per edited cell; check results are kept as risks. */
    @Test
    public void savesWithCellHistoryAndRiskItems() {
        // saveTaxDeclare gets new xse 200, old xse 100 and a remark per cell, plus data holding a
        // key (x#1#y) whose entity is not in metaDataMap; saveRiskItem then stores one check
        // result.
        Map<String, Object> out = run("", C + "SavetaxDeclareServiceImpl','method':'saveTaxDeclare','args':['500',{'tcvat_nsrxx#1#xse':'200'},"
                + "{'tcvat_nsrxx#1#xse':'100'},{'tcvat_nsrxx#1#xse':'按发票调整'}," + MODEL + ",'refresh':false},{'id':500,'templateId':1,"
                + "'metaDataMap':{'tcvat_nsrxx':'tcvat_nsrxx'},'data':{}},{'tcvat_nsrxx#1#ewblxh':'1','tcvat_nsrxx#1#xse':'200','tcvat_nsrxx#1#bqynse':'26','x#1#y':'9'}]},"
                + C + "SavetaxDeclareServiceImpl','method':'saveRiskItem','args':['500',[{'content':'税额偏低'}],[],2]}");
        Object saved = JSONPath.eval(out, "$.store.tcvat_nsrxx[0]");
        // id, bill number and type come from the model, and the edit sets ismodified to 1.
        assertEquals("500|200|26|B500|1|qtsf", JSONPath.eval(saved, "$.id") + "|" + JSONPath.eval(saved, "$.xse") + "|" + JSONPath.eval(saved, "$.bqynse")
                + "|" + JSONPath.eval(saved, "$.billno") + "|" + JSONPath.eval(saved, "$.ismodified") + "|" + JSONPath.eval(saved, "$.type"));
        Object his = JSONPath.eval(out, "$.store.tctb_declare_his[0]");
        // The history row records the declaration, the cell, the old and new values and the
        // remark.
        assertEquals("500|tcvat_nsrxx#1#xse|100|200|按发票调整", JSONPath.eval(his, "$.sbbid") + "|" + JSONPath.eval(his, "$.cellid") + "|"
                + JSONPath.eval(his, "$.originalvalue") + "|" + JSONPath.eval(his, "$.targetvalue") + "|" + JSONPath.eval(his, "$.remark"));
        assertEquals("risk", JSONPath.eval(saved, "$.riskcontent"));
        assertEquals("税额偏低", JSONPath.eval(out, "$.store.bdtaxr_draft_risk[0].riskdesc"));
    }

    /** A sub-table amount that is not a number fails the save; the saved declaration and its sub-table rows stay as they were. */
    @Test
    public void failedSaveKeepsSavedDeclarationAndSubTable() {
        // The metadata map lists the sub-table, so its key in the data is saved too.
        String meta = "'metaDataMap':{'tcvat_nsrxx':'tcvat_nsrxx','tcvat_ybnsr_jsxm':'tcvat_ybnsr_jsxm'}";
        // Sub-table row 8 already holds amount 9.5, and the new data sets its amount to "x".
        Map<String, Object> out = run(",'tcvat_nsrxx':[{'id':500,'billno':'B500','ewblxh':'1','xse':100,'templateid':1,'type':'qtsf'}],"
                + "'tcvat_ybnsr_jsxm':[{'id':8,'sbbid':'500','ewblxh':'2','amount':9.5}]",
                C + "SavetaxDeclareServiceImpl','method':'saveTaxDeclare','args':['500',null,null,null," + MODEL + ",'refresh':false},"
                + "{'id':500,'templateId':1," + meta + ",'data':{}},{'tcvat_nsrxx#1#ewblxh':'1','tcvat_nsrxx#1#xse':'200','tcvat_ybnsr_jsxm#2#amount':'x'}]}");
        // "x" as an amount ends the step with NumberFormatException.
        assertEquals(NumberFormatException.class.getName(), JSONPath.eval(out, "$.steps[0].error"));
        // The store stays empty: no write from the failed save remains, so row 500 and row 8 keep
        // their stored values.
        assertEquals("{}", String.valueOf(out.get("store")));
    }
}
