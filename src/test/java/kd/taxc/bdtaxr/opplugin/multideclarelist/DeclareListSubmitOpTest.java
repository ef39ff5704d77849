/*
 * Runs one scenario through DeclareListSubmitOp on two list entities and checks the main-table
 * records underneath. A submit moves draft D1 from A to B. An unaudit of D2 is refused because D2
 * has generatebusinessdoc set. An audit of S3 moves it to C and sends an MQ message that carries
 * an AUDIT event.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeclareListSubmitOpTest {
    /** 3.0: list ops forward to the main table of the list (its alias): draft submitted, unaudit refused when provisioned, declaration audited with MQ. */
    @Test
    public void listOpsRunOnTheMainTable() {
        // The same plug-in list is appended to each step, so every list operation goes through
        // DeclareListSubmitOp.
        String op = "'plugins':['" + DeclareListSubmitOp.class.getName() + "']";
        // These fields are shared by all three records: org 100 and a 2026-10-01 to 2026-12-31
        // period, which the refusal message renders as "2026-10".
        String t = "'org':{'id':100},'skssqq':'2026-10-01','skssqz':'2026-12-31','templatetype':{'id':6,'entity':'tpo_template_type'}";
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],'tpo_template_type':[{'id':6,'number':'sdsjt_jt','name':'计提'}],"
                + "'tpo_declare_main_tsd':[{'id':1,'billno':'D1','billstatus':'A'," + t + "},{'id':2,'billno':'D2','billstatus':'C','generatebusinessdoc':true," + t + "}],"
                + "'tpo_declare_main_tsc':[{'id':3,'billno':'S3','billstatus':'B','declarestatus':'editing'," + t + "}]},'steps':["
                + "{'operation':'submit','entity':'itp_draft_query_list','ids':[1]," + op + "},{'operation':'unaudit','entity':'itp_draft_query_list','ids':[2]," + op + "},"
                + "{'operation':'audit','entity':'tcct_xfsjfj_declare_query','ids':[3]," + op + "}]}");
        assertEquals("B", JSONPath.eval(out, "$.store.tpo_declare_main_tsd[0].billstatus"));
        // Step 1 is the unaudit of D2; its error names the org and the period.
        assertEquals("[“华东公司”组织“2026-10”属期:单据已生成计提单不能反审核。]", String.valueOf(Scenarios.step(out, 1).get("errors")));
        assertEquals(1, JSONPath.eval(out, "$.store.tpo_declare_main_tsd.size()"));
        assertEquals("C", JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].billstatus"));
        // The AUDIT event is matched as backslash-escaped text because it sits inside the
        // serialized message.
        assertEquals(true, String.valueOf(JSONPath.eval(out, "$.mq.message")).contains("\\\"event\\\":\\\"AUDIT\\\""));
    }
}
