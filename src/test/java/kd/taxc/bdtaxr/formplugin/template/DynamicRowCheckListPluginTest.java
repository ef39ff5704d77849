/*
 * Tests the dynamic-row check list bdtaxr_dynrow_check for template 10000000021 and dynamic row
 * r5#5. Both tests share DATA, which leaves the step's params object open. Each test closes it,
 * either directly or after adding a checkEntry. The rule dialogs bdtaxr_dynrow_unique and
 * bdtaxr_dynrow_condition are scripted through nested inForm events. Their results come back as
 * the list's returnData.
 */
package kd.taxc.bdtaxr.formplugin.template;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DynamicRowCheckListPluginTest {
    /**
     * The template's items are 301 at (r5, c1), 302 at (r5, c2) and 303 at (r9, c1). The meta
     * declares row and col as base data so their numbers and names can be read.
     */
    static final String DATA = "{'meta':{'tpo_report_item':{'fields':{'row':{'type':'basedata','entity':'tpo_report_row'},'col':{'type':'basedata','entity':'tpo_report_col'}}}},"
            + "'data':{'bdtaxr_template_dynrow':[{'id':61,'template_id':10000000021,'dynrow_no':'r5#5','enable':'1'}],'tpo_template':[{'id':10000000021,"
            + "'entryentity':[{'id':1,'reportitem':{'id':301}},{'id':2,'reportitem':{'id':302}},{'id':3,'reportitem':{'id':303}}]}],"
            + "'tpo_report_row':[{'id':401,'number':'r5','name':'Row 5'},{'id':402,'number':'r9','name':'Row 9'}],'tpo_report_col':[{'id':501,'number':'c1','name':'Name'},"
            + "{'id':502,'number':'c2','name':'Spec'}],'tpo_report_item':[{'id':301,'row':{'id':401},'col':{'id':501}},{'id':302,'row':{'id':401},'col':{'id':502}},"
            + "{'id':303,'row':{'id':402},'col':{'id':501}}]},'steps':[{'form':'bdtaxr_dynrow_check','plugins':['kd.taxc.bdtaxr.formplugin.template.DynamicRowCheckListPlugin'],"
            + "'params':{'templateId':10000000021,'dynrowno':'r5#5'";

    /** A unique check is set up (columns picked in the tree, condition in its dialog) and returned with the list's rules. */
    @Test
    public void addsUniqueCheckRule() {
        // Edit with nothing selected is refused. New opens the unique dialog, where OK without
        // columns is refused. c1 and c2 are checked and then c2 is unchecked, leaving colrange c1.
        // The condition dialog sets c1 != 0. After OK, row 0 is disabled and the list returns.
        Map<String, Object> s = Scenarios.step(Scenarios.run(DATA + "},'events':[{'itemClick':'btnedit'},{'itemClick':'btnnew'},{'inForm':'bdtaxr_dynrow_unique','events':["
                + "{'click':'btnok'},{'treeCheck':'fieldtree','node':'c1'},{'treeCheck':'fieldtree','node':'c2'},{'treeCheck':'fieldtree','node':'c2','checked':false},"
                + "{'click':'condition'},{'inForm':'bdtaxr_dynrow_condition','events':[{'setValue':'condition','value':'c1 != 0'},{'click':'btnok'}]},"
                + "{'setValue':'description','value':'Unique goods'},{'click':'btnok'}]},{'select':[0],'entry':'entryentity'},{'setValue':'enable','value':false,'row':0},"
                + "{'click':'btnok'}]}]}"), 0);
        assertEquals("请选择要执行的数据。", JSONPath.eval(s, "$.messages[0].text"));
        Object unique = JSONPath.eval(s, "$.forms[0].view");
        assertEquals("请选择列维。", JSONPath.eval(unique, "$.messages[0].text"));
        // Only c1 and c2 appear, because item 303 is in row r9, not the dynamic row's r5.
        assertEquals("[\"c1\",\"c2\"]", JSONPath.eval(unique, "$.controls.fieldtree.nodes[0].children[*].id").toString());
        assertEquals("[r5#5=r5#5]", JSONPath.eval(unique, "$.controls.dynrowrange.comboItems").toString());
        Object rule = JSONPath.eval(s, "$.returnData[0]");
        assertEquals("unique|c1|c1 != 0|Unique goods|false|1", JSONPath.eval(rule, "$.checktype") + "|" + JSONPath.eval(rule, "$.colrange") + "|"
                + JSONPath.eval(rule, "$.condition") + "|" + JSONPath.eval(rule, "$.description") + "|" + JSONPath.eval(rule, "$.entryenable") + "|" + JSONPath.eval(rule, "$.seq"));
    }

    /** A given rule is shown in the list and in its edit dialog (columns selected); the type dialog returns the chosen type. */
    @Test
    public void editsRuleAndPicksType() {
        // checkEntry is passed as a JSON string holding one unique rule on c2. A second step opens
        // bdtaxr_dynrow_checktype on its own.
        Map<String, Object> out = Scenarios.run(DATA + ",'checkEntry':\"[{'checktype':'unique','colrange':'c2','description':'Old','checklevel':'B','entryenable':true}]\"},"
                + "'events':[{'select':[0],'entry':'entryentity'},{'itemClick':'btnedit'},{'inForm':'bdtaxr_dynrow_unique','events':[{'setValue':'description','value':'New'},"
                + "{'click':'btnok'}]},{'click':'btnok'}]},{'form':'bdtaxr_dynrow_checktype','events':[{'select':[0],'entry':'entryentity'},{'click':'btnok'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // The label joins the row name and the column name of item 302, Row 5 and Spec.
        assertEquals("[{\"text\":\"Row 5·Spec\",\"value\":\"c2\"}]", com.alibaba.fastjson.JSON.toJSONString(JSONPath.eval(s, "$.forms[0].view.controls.selectedfields.items")));
        assertEquals("New|B|c2|true", JSONPath.eval(s, "$.returnData[0].description") + "|" + JSONPath.eval(s, "$.returnData[0].checklevel") + "|"
                + JSONPath.eval(s, "$.returnData[0].colrange") + "|" + JSONPath.eval(s, "$.returnData[0].entryenable"));
        Map<String, Object> type = Scenarios.step(out, 1);
        assertEquals("unique|唯一性校验", JSONPath.eval(type, "$.returnData.ruletype") + "|" + JSONPath.eval(type, "$.returnData.name"));
    }
}
