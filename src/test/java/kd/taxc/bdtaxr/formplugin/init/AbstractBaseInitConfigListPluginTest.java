/*
 * Drives the tam_base_init bill and list plugins, and one submit helper, through Scenarios,
 * checking opened forms, messages, cancelled operations and the store. data() builds the records
 * with three inputs: the bdaudittype parameter and the bill statuses of the org-mapping and
 * param-apply sub-bills, so each test chooses which check fails. Org 100 (HD) sits under root org
 * 1. Init bill 1 has its tax-main task unfinished (istaxmaincomplete 0), bill 2 has every task
 * complete, and all sub-bills belong to org 100.
 */
package kd.taxc.bdtaxr.formplugin.init;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class AbstractBaseInitConfigListPluginTest {
    /**
     * Opening of a list-form step; tests append events and the closing brackets.
     */
    static final String LIST = "{'form':'tam_base_init','plugins':['kd.taxc.bdtaxr.formplugin.init.AbstractBaseInitConfigListPlugin'],'events':[";

    /**
     * audit is "2" for package approval and "1" for separate approval; mapping and param are the
     * sub-bills' billstatus values, such as "A" or "C".
     */
    static String data(String audit, String mapping, String param) {
        return "{'meta':{'tam_base_init_org_mapping':{'name':'Org mapping'},'tam_base_init_org_param':{'name':'Tax params'}},"
                + "'data':{'bos_org':[{'id':1,'number':'ROOT','name':'Group'},{'id':100,'number':'HD','name':'East','parent':{'id':1}}],"
                + "'bos_app_parameter':[{'id':5,'app':'tctb','key':'bdaudittype','org':1,'value':'" + audit + "'}],"
                + "'tam_base_init':[{'id':1,'billno':'INIT-1','billstatus':'A','org':{'id':100},'isorgcomplete':'1','istaxmaincomplete':'0','createtime':'2024-01-01'},"
                + "{'id':2,'billno':'INIT-2','billstatus':'A','org':{'id':100},'isorgcomplete':'1','istaxmaincomplete':'1','createtime':'2024-02-01'}],"
                + "'tctb_tax_main':[{'id':11,'orgid':100,'billstatus':'A','number':'TM1'}],'tctb_org_mapping':[{'id':21,'org':{'id':100},'status':'A','billstatus':'"
                + mapping + "','number':'M1'}],'tctb_param_apply':[{'id':31,'org':{'id':100},'billstatus':'" + param + "','billno':'P1'}]},'steps':[";
    }

    /** The bill opens the initialization guide of its org on load; the list's hyperlink opens it too. */
    @Test
    public void opensGuide() {
        // Step 0 opens bill 1 with the bill plugin; step 1 opens the list and clicks the billno
        // hyperlink on row 1.
        Map<String, Object> out = Scenarios.run(data("2", "A", "A") + "{'form':'tam_base_init','pk':1,'plugins':['kd.taxc.bdtaxr.formplugin.init.AbstractBaseInitConfigBillPlugin']},"
                + LIST + "{'hyperLink':'billno','row':1}]}]}");
        assertEquals("tam_base_init_guide", JSONPath.eval(Scenarios.step(out, 0), "$.forms[0].formId"));
        assertEquals(100L, JSONPath.eval(Scenarios.step(out, 0), "$.forms[0].params.org"));
        Map<String, Object> list = Scenarios.step(out, 1);
        // List row 0 holds bill 2, so the hyperlink on row 1 opens bill 1.
        assertEquals(2L, JSONPath.eval(list, "$.controls.billlistap.rows[0].id"));
        assertEquals(1L, JSONPath.eval(list, "$.forms[0].params.id"));
        assertEquals("[A, B]", JSONPath.eval(list, "$.controls.filtercontainerap.defaultValues.billstatus").toString());
    }

    /** Package submit submits the sub-bills and the bill; unfinished tasks, non-draft sub-bills or a failed sub-submit stop it (rolled back). */
    @Test
    public void packageSubmit() {
        // Bill 1 is submitted first and refused for its unfinished task; bill 2 is submitted next
        // and succeeds.
        Map<String, Object> out = Scenarios.run(data("2", "A", "A") + LIST + "{'select':[1]},{'operation':'submit'},{'select':[2]},{'operation':'submit'}]}]}");
        assertEquals("税务组织【HD】-初始化配置任务【纳税主体信息】未完成，请完成后提交单据。\r\n", JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
        // Only one init bill was written, bill 2, now "B", together with its three sub-bills.
        assertEquals("[\"B\"]", JSONPath.eval(out, "$.store.tam_base_init[*].billstatus").toString());
        assertEquals("B", JSONPath.eval(out, "$.store.tctb_tax_main[0].billstatus"));
        assertEquals("B", JSONPath.eval(out, "$.store.tctb_org_mapping[0].billstatus"));
        assertEquals("B", JSONPath.eval(out, "$.store.tctb_param_apply[0].billstatus"));
        // With the org mapping in "C" its submit fails, and the tax main submitted alongside it is
        // back to "A" with no init bill written.
        out = Scenarios.run(data("2", "C", "A") + LIST + "{'select':[2]},{'operation':'submit'}]}]}");
        assertEquals("Org mapping数据校验发现错误。\n21: the bill status C does not allow submit.", JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
        assertEquals("A", JSONPath.eval(out, "$.store.tctb_tax_main[0].billstatus"));
        assertEquals(null, JSONPath.eval(out, "$.store.tam_base_init"));
        // A param-apply bill not in "A" is refused before anything is submitted, so the store
        // stays empty.
        out = Scenarios.run(data("2", "A", "C") + LIST + "{'select':[2]},{'operation':'submit'}]}]}");
        assertEquals("税务组织【HD】-Tax params【INIT-2】非暂存状态，只有暂存的数据才允许提交。", JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
        assertEquals("{}", out.get("store").toString());
    }

    /** A batch operation of the sub-bills stops at the first failed one and gives its failure. */
    @Test
    public void batchSubBillOperationStopsAtFailure() {
        Map<String, Object> out = Scenarios.run(data("2", "C", "A")
                + "{'call':'kd.taxc.bdtaxr.formplugin.init.helper.BaseInitConfigSubmitHelper','method':'batchOperateSubBillsByOrgs','args':[[100],'submit']}]}");
        // The mapping in "C" fails the batch, and the param-apply bill is not written.
        assertEquals(false, JSONPath.eval(out, "$.steps[0].success"));
        assertEquals(null, JSONPath.eval(out, "$.store.tctb_param_apply"));
    }

    /** With separate approval (parameter not "2") package submit, unsubmit and audit are refused. */
    @Test
    public void separateApprovalRefusesPackageOps() {
        // With the parameter "1" all three operations are tried on bill 2.
        Map<String, Object> out = Scenarios.run(data("1", "A", "A") + LIST + "{'select':[2]},{'operation':'submit'},{'operation':'unsubmit'},{'operation':'audit'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("[true,true,true]", JSONPath.eval(s, "$.operations[*].cancelled").toString());
        // The third message is read here.
        assertEquals("参数“基础资料审批方式”值为“单独审批”，不允许在税务工作台打包审批，可前往“系统服务云-配置工具-参数配置-系统参数”确认。", JSONPath.eval(s, "$.messages[2].text"));
        assertEquals("{}", out.get("store").toString());
    }
}
