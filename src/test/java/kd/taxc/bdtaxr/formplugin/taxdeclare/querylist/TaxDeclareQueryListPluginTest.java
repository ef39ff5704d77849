/*
 * Scripts the tax declaration list tcvat_nsrxx_list with TaxDeclareQueryListPlugin attached. The
 * list rows come from ROW through nsrxx, and run wraps them in a single step whose taxtype
 * parameter limits the list to the given types. Each test then sends a chain of selections,
 * hyperlinks, operations, confirms and dialog callbacks. The checks cover the forms, messages and
 * confirms the list opened, the records written to the store, and the jobs sent to MQ or
 * dispatched.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.querylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TaxDeclareQueryListPluginTest {
    /**
     * Plain %d and %s take the four arguments in order: id, type, declarestatus and bqybtse. %1$d
     * reuses the id in the bill number and the month. For example, format(ROW, 1, "zzsxgmnsr",
     * "declared", "123.45") gives SB1 for the period 2024-01-01 to 2024-01-28. The month has no
     * leading-zero logic, so ids must stay between 1 and 9.
     */
    static final String ROW = "{'id':%d,'billno':'SB%1$d','type':'%s','nsrsbh':'91310000X','org':{'id':100,'name':'华东公司'},'skssqq':'2024-0%1$d-01',"
            + "'skssqz':'2024-0%1$d-28','declarestatus':'%s','paystatus':'unpaid','billstatus':'C','bqybtse':%s,'declaretype':'0','templateid':'7'}";

    /**
     * types is a comma-separated list passed as the list's taxtype parameter, and events is pasted
     * as-is into the step's event array.
     */
    static Map<String, Object> run(String data, String types, String events) {
        return Scenarios.run("{'data':{" + data + "},'steps':[{'form':'tcvat_nsrxx_list','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.querylist."
                + "TaxDeclareQueryListPlugin'],'params':{'billFormId':'tcvat_nsrxx','taxtype':'" + types + "'},'events':[" + events + "]}]}");
    }

    /**
     * The rows are joined into the tcvat_nsrxx seed array.
     */
    static String nsrxx(String... rows) {
        return "'tcvat_nsrxx':[" + String.join(",", rows) + "]";
    }

    /** Export runs the export task and opens the Excel of the declaration filled from its template. */
    @Test
    public void exportsDeclarationToExcel() throws Exception {
        // Template 7 has one cell, A1 of S1, holding ${tcvat_nsrxx#1#bqybtse}. Exporting
        // declaration 1 should therefore write its bqybtse, 123.45, there.
        Map<String, Object> out = run(nsrxx(String.format(ROW, 1, "zzsxgmnsr", "declared", "123.45")) + ",'bdtaxr_template_main':[{'id':7,'number':'V7',"
                + "'type':{'id':'zzsxgmnsr','number':'zzsxgmnsr','maintable':'tcvat_nsrxx'},'startdate':'2020-01-01','enddate':'2099-12-31','content_tag':'"
                + "{\"sheets\":{\"S1\":{\"name\":\"S1\",\"index\":0,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"${tcvat_nsrxx#1#bqybtse}\"}}}}}}}'}]",
                "zzsxgmnsr", "{'select':[1]},{'operation':'export'}");
        String url = (String) JSONPath.eval(Scenarios.step(out, 0), "$.urls[0]");
        // The file name joins the type's name, the org name and the year and month of the period
        // start.
        assertTrue(url, url.endsWith("增值税小规模纳税人申报表_华东公司2024-01.xlsx"));
        try (Workbook wb = WorkbookFactory.create(new File(url))) {
            assertEquals("123.45", wb.getSheet("S1").getRow(0).getCell(0).getStringCellValue());
        }
        assertEquals("编号为SB1的申报表,引出成功。", JSONPath.eval(out, "$.store.bdtaxr_operate_log[0].opdescription"));
    }

    /** A row opens its declaration page; new opens an empty one; history and log open only for one row with history. */
    @Test
    public void opensDeclarationHistoryAndLog() {
        // Row 1 of the hyperlink is declaration 2 (dkdj), so forms[0] opens its page with sbbid 2,
        // and forms[1] is the new page for dkdj. Declaration 2 has no history row, so
        // viewhistorysbb only shows a message and opens no form. Declaration 1 has history row 5,
        // so forms[2] gets sbbid 1. viewlog then opens forms[3].
        Map<String, Object> s = Scenarios.step(run(nsrxx(String.format(ROW, 1, "zzsybnsr", "declared", "1"), String.format(ROW, 2, "dkdj", "editing", "1"))
                + ",'bdtaxr_history_sbb':[{'id':5,'sbbid':1}]", "dkdj,zzsybnsr", "{'hyperLink':'billno','row':1},{'operation':'new'},{'select':[2]},"
                + "{'operation':'viewhistorysbb'},{'select':[1]},{'operation':'viewhistorysbb'},{'operation':'viewlog'}"), 0);
        assertEquals("tcnfep_dkdj_declare_main", JSONPath.eval(s, "$.forms[0].formId"));
        assertEquals("2", JSONPath.eval(s, "$.forms[0].params.sbbid"));
        assertEquals("dkdj", JSONPath.eval(s, "$.forms[1].params.type"));
        assertEquals("此申报表无历史版本。", JSONPath.eval(s, "$.messages[0].text"));
        assertEquals(1L, JSONPath.eval(s, "$.forms[2].params.sbbid"));
        assertEquals("tsate_declare_record", JSONPath.eval(s, "$.forms[3].billFormId"));
        assertEquals("zzsybnsr", JSONPath.eval(s, "$.forms[3].params.types"));
    }

    /** Declared dkdj declarations open read-only on the declaration model (TSC001), each with its own stored cells. */
    @Test
    public void opensEachDeclaredDeclarationWithItsCells() {
        // Both rows link to template 8 on model TSC001. The detail rows store d#se as 880 for
        // entry 1 and 500 for entry 2, and each opened form must show only its own value.
        Map<String, Object> s = Scenarios.step(run(nsrxx(String.format(ROW, 1, "dkdj", "declared", "1"), String.format(ROW, 2, "dkdj", "declared", "1"))
                + ",'tpo_model':[{'id':7,'number':'TSC001'}],'tpo_template':[{'id':8,'number':'D1','model':{'id':7},'type':{'id':'dkdj','number':'dkdj'},"
                + "'startdate':'2020-01-01','content_tag':'{\"sheets\":{\"S1\":{\"name\":\"S1\",\"index\":0,\"data\":{\"dataTable\":{\"0\":{\"0\":"
                + "{\"value\":\"${d#se}\"}}}}}}}'}],'tpo_declare_main_tsc':[{'id':1,'org':{'id':100}},{'id':2,'org':{'id':100}}],"
                + "'tpo_declare_detail_tsc':[{'id':31,'entryid':1,'cellnumber':'d#se','value':'880'},{'id':41,'entryid':2,'cellnumber':'d#se','value':'500'}]",
                "dkdj", "{'hyperLink':'billno','row':0},{'hyperLink':'billno','row':1}"), 0);
        assertEquals("multi_declare_show", JSONPath.eval(s, "$.forms[1].formId"));
        assertEquals("880", JSONPath.eval(s, "$.forms[0].view.controls.customcontrolap.data.data['d#se'].v"));
        assertEquals("500", JSONPath.eval(s, "$.forms[1].view.controls.customcontrolap.data.data['d#se'].v"));
    }

    /** Invalidation asks for a reason; the reason dialog re-runs the operation, which keeps the history and cancels the declaration. */
    @Test
    public void invalidatesWithReason() {
        // The first invalid run is cancelled so it can ask for a reason. The confirm is answered,
        // and the reason form bdtaxr_declare_msg_input gets the text and OK, which runs the
        // operation again.
        Map<String, Object> out = run(nsrxx(String.format(ROW, 1, "zzsybnsr", "declared", "10")),
                "zzsybnsr", "{'select':[1]},{'operation':'invalid'},{'confirm':'invalid'},{'inForm':'bdtaxr_declare_msg_input','events':["
                        + "{'setValue':'msg','value':'填错了'},{'click':'btnok'}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // operations[0] is the cancelled first attempt, and operations[1] is the rerun after the
        // reason is entered.
        assertEquals(true, JSONPath.eval(s, "$.operations[0].cancelled"));
        assertEquals("操作不可撤销，如确认继续操作，请录入原因说明。", JSONPath.eval(s, "$.confirms[0].message"));
        assertEquals("invalid", JSONPath.eval(s, "$.forms[0].params.inputType"));
        assertEquals(true, JSONPath.eval(s, "$.operations[1].success"));
        assertEquals("填错了", JSONPath.eval(out, "$.store.bdtaxr_history_sbb[0].causedesc"));
        assertEquals("editing", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].declarestatus"));
        assertEquals("1", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].datatype"));
    }

    /** Declared by the op (audited only), a VAT branch after the confirm (no payment at or below 1), pay records made; payment with the confirmed date. */
    @Test
    public void declaresThenPays() {
        // Three editing VAT returns: id 1 with 10, id 2 with 0.5, and id 3 with 1. The replace
        // makes id 3 unaudited (billstatus A). The org group makes org 100 a VAT summary branch
        // from 2024-02-01. Events: apply 1; apply 2 and confirm; pay 1 with a date callback; apply
        // 3.
        Map<String, Object> out = run(nsrxx(String.format(ROW, 1, "zzsybnsr", "editing", "10"), String.format(ROW, 2, "zzsybnsr", "editing", "0.5"),
                String.format(ROW, 3, "zzsybnsr", "editing", "1").replace("'C'", "'A'"))
                + ",'tctb_org_group_latest':[{'id':3,'taxtype':'zzs','summaryway':'2','billstatus':'C','status':'2','effectdate':'2024-02-01',"
                + "'orgrow':[{'id':4,'orgid':100}]}]", "zzsybnsr", "{'select':[1]},{'operation':'apply'},{'select':[2]},{'operation':'apply'},"
                        + "{'confirm':'apply'},{'select':[1]},{'operation':'pay'},{'closedCallBack':'payDateConfirm','returnData':'2024-02-15','date':true},"
                        + "{'select':[3]},{'operation':'apply'}");
        assertEquals("bdtaxr_paydate_confirm", JSONPath.eval(Scenarios.step(out, 0), "$.forms[0].formId"));
        // The confirm quotes declaration 2's period, 2024-02-01 to 2024-02-28, which starts on the
        // group's effect date. Declaration 1's January period raised no such confirm.
        assertTrue(String.valueOf(JSONPath.eval(Scenarios.step(out, 0), "$.confirms[0].message")).startsWith("fzybhz:100 2024-02-01 至 2024-02-28 为增值税汇总纳税的分支机构"));
        // The last message is the refusal for declaration 3, which is not audited; its text names
        // the org and a date.
        assertTrue(String.valueOf(JSONPath.eval(Scenarios.step(out, 0), "$.messages[-1:][0].text")).startsWith("已审核的申报表才能提交申报: 华东公司 2024年03月01日"));
        assertEquals("declared", JSONPath.eval(out, "$.store.tcvat_nsrxx[1].declarestatus"));
        assertEquals("nopay", JSONPath.eval(out, "$.store.tcvat_nsrxx[1].paystatus"));
        assertEquals("paid", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].paystatus"));
        assertEquals("2024-02-15", String.valueOf(JSONPath.eval(out, "$.store.tcvat_nsrxx[0].paydate")));
        // Only the payment of declaration 1 creates a pay record.
        assertEquals(1, JSONPath.eval(out, "$.store.bdtaxr_pay_record.size()"));
        assertEquals("1", JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].paystatus"));
        assertTrue(String.valueOf(JSONPath.eval(out, "$.mq[1].message")).contains("\"event\":\"PAY\""));
    }

    /** Direct declaration only for audited, undeclared VAT returns; the job goes to the bureau service with a declare record. */
    @Test
    public void sendsDirectDeclarationAndPayment() {
        // Declarations 1 and 2 are sent together. Declaration 2 is already declared and is refused
        // by name, while declaration 1 starts and moves to declaring. fastpay is then sent for
        // declaration 2 alone.
        Map<String, Object> out = run(nsrxx(String.format(ROW, 1, "zzsybnsr", "editing", "10"), String.format(ROW, 2, "zzsybnsr", "declared", "5")), "zzsybnsr",
                "{'select':[1,2]},{'operation':'directdeclare'},{'confirm':'directdeclare'},{'select':[2]},{'operation':'fastpay'},{'confirm':'fastpay'}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertTrue((String) JSONPath.eval(s, "$.messages[0].text"), ((String) JSONPath.eval(s, "$.messages[0].text")).startsWith("只有申报状态未申报或申报失败状态可发送申报: 华东公司"));
        assertEquals("开始申报！", JSONPath.eval(s, "$.messages[1].text"));
        assertEquals("declaring", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].declarestatus"));
        assertEquals("paying", JSONPath.eval(out, "$.store.tcvat_nsrxx[1].paystatus"));
        assertEquals("declare", JSONPath.eval(out, "$.dispatched[0].args[0].operationType"));
        // The dispatched declare job carries the id of the declare record created for it.
        assertEquals(JSONPath.eval(out, "$.store.tsate_declare_record[0].id"), JSONPath.eval(out, "$.dispatched[0].args[0].id"));
        assertEquals("fastpay", JSONPath.eval(out, "$.dispatched[1].args[0].operationType"));
    }
}
