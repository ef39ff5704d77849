/*
 * Builds the task for an sdsjt_jt declaration whose businessMap carries three tree nodes, then
 * checks the treeData it returns. Nodes with parentid 0 become roots, and node 12 must appear
 * among the children of root 11. The selected value must be zc, the type of node 13.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree;

import static org.junit.Assert.assertEquals;
import static kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportCalculateFactoryTest.*;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The template type's tree hook builds the report navigation tree of the declaration task. */
public class DeclareReportTreeFactoryTest {
    @Test
    public void incomeTaxProvisionTreeNestsTheNodesAndSelectsTheTemporaryDifferenceNode() {
        // Node 13 is a second root; its type zc, not its id, is what the selected field must hold.
        String nodes = "[{'id':'11','text':'A','type':'a','parentid':'0'},{'id':'12','text':'B','type':'b','parentid':'11'},{'id':'13','text':'暂差永差管理','type':'zc','parentid':'0'}]";
        String request = request("sdsjt_jt", ",'businessMap':{'treeNodeList':" + JSON.toJSONString(JSON.parseArray(nodes).toJSONString()) + "}");
        JSONObject tree = json(task(grid("sdsjt_jt", "{" + sheet("S1", 0, "sjjs#1#je") + "}"), request, "selectNode", "x"), "treeData");
        assertEquals("zc", tree.getString("selected"));
        // Roots keep the input order, so root 11 comes before root 13.
        JSONObject root = tree.getJSONArray("treeData").getJSONObject(0);
        assertEquals("11", root.getString("id"));
        assertEquals("12", root.getJSONArray("children").getJSONObject(0).getString("id"));
    }
}
