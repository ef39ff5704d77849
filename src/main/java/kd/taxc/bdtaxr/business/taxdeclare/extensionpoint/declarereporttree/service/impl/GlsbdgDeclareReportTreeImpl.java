/*
 * Serves a fixed, localized navigation tree for one declaration report, whatever request, selected
 * node or source is passed in. getAllTreeData lists 25 flat nodes linked only by parent id. Each
 * node is built by getTreeNode. loadTree hands that flat list to TreeUtils.buildWithChildren and
 * returns the result under "treeData", with a preselected value under "selected".
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

/**
 * Stateless; every call rebuilds the node list and re-reads the localized strings, so the tree
 * follows the current language.
 */
public class GlsbdgDeclareReportTreeImpl implements DeclareReportTreeService {
    @Override
    public Map<String, Object> loadTree(DeclareRequestModel requestModel, String selectNode, String sourceFrom) {

        // None of the three parameters is read, so every caller gets the same tree.
        List<TreeNode> allTreeData = getAllTreeData();
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(allTreeData);

        // Capacity 2 matches the two entries put below.
        Map<String, Object> data = new HashMap<>(2);
        data.put("treeData", treeNodes);
        // The selected value is the same localized label used as both text and type of root node
        // "1", so it points the view at that node.
        data.put("selected", ResManager.loadKDString("关联及非关联交易", "GlsbdgDeclareReportTreeImpl_1", "taxc-bdtaxr"));
        return data;
    }

    private List<TreeNode> getAllTreeData() {
        // Capacity 25 equals the number of nodes added below: 21 under the "1" branch and four
        // more roots.
        List<TreeNode> allData = new ArrayList<>(25);
        // An empty parentid marks a root; nodes "1", "2", "3", "4" and "5" are the five roots. Ids
        // encode the path with dots, so "1.1.1" names "1.1" as its parent. Each child must name an
        // id that exists in this list.
        allData.add(getTreeNode("1", ResManager.loadKDString("关联及非关联交易", "GlsbdgDeclareReportTreeImpl_1", "taxc-bdtaxr"), ResManager.loadKDString("关联及非关联交易", "GlsbdgDeclareReportTreeImpl_1", "taxc-bdtaxr"), ""));
        allData.add(getTreeNode("1.1", ResManager.loadKDString("有形资产所有权交易", "GlsbdgDeclareReportTreeImpl_2", "taxc-bdtaxr"), ResManager.loadKDString("有形资产所有权交易", "GlsbdgDeclareReportTreeImpl_2", "taxc-bdtaxr"), "1"));
        // Leaf nodes show a short direction label as text, while their type repeats the parent's
        // label with that direction in parentheses, so every leaf type is distinct. Two leaves can
        // share text and the resource key that loads it, as "1.1.1" and "1.2.1" do.
        allData.add(getTreeNode("1.1.1", ResManager.loadKDString("出让", "GlsbdgDeclareReportTreeImpl_3", "taxc-bdtaxr"), ResManager.loadKDString("有形资产所有权交易（出让）", "GlsbdgDeclareReportTreeImpl_4", "taxc-bdtaxr"), "1.1"));
        allData.add(getTreeNode("1.1.2", ResManager.loadKDString("受让", "GlsbdgDeclareReportTreeImpl_5", "taxc-bdtaxr"), ResManager.loadKDString("有形资产所有权交易（受让）", "GlsbdgDeclareReportTreeImpl_6", "taxc-bdtaxr"), "1.1"));
        allData.add(getTreeNode("1.2", ResManager.loadKDString("无形资产所有权交易", "GlsbdgDeclareReportTreeImpl_7", "taxc-bdtaxr"), ResManager.loadKDString("无形资产所有权交易", "GlsbdgDeclareReportTreeImpl_7", "taxc-bdtaxr"), "1"));
        allData.add(getTreeNode("1.2.1", ResManager.loadKDString("出让", "GlsbdgDeclareReportTreeImpl_3", "taxc-bdtaxr"), ResManager.loadKDString("无形资产所有权交易（出让）", "GlsbdgDeclareReportTreeImpl_8", "taxc-bdtaxr"), "1.2"));
        allData.add(getTreeNode("1.2.2", ResManager.loadKDString("受让", "GlsbdgDeclareReportTreeImpl_5", "taxc-bdtaxr"), ResManager.loadKDString("无形资产所有权交易（受让）", "GlsbdgDeclareReportTreeImpl_9", "taxc-bdtaxr"), "1.2"));
        allData.add(getTreeNode("1.3", ResManager.loadKDString("有形资产使用权交易", "GlsbdgDeclareReportTreeImpl_10", "taxc-bdtaxr"), ResManager.loadKDString("有形资产使用权交易", "GlsbdgDeclareReportTreeImpl_10", "taxc-bdtaxr"), "1"));
        allData.add(getTreeNode("1.3.1", ResManager.loadKDString("出让", "GlsbdgDeclareReportTreeImpl_3", "taxc-bdtaxr"), ResManager.loadKDString("有形资产使用权交易（出让）", "GlsbdgDeclareReportTreeImpl_11", "taxc-bdtaxr"), "1.3"));
        allData.add(getTreeNode("1.3.2", ResManager.loadKDString("受让", "GlsbdgDeclareReportTreeImpl_5", "taxc-bdtaxr"), ResManager.loadKDString("有形资产使用权交易（受让）", "GlsbdgDeclareReportTreeImpl_28", "taxc-bdtaxr"), "1.3"));
        allData.add(getTreeNode("1.4", ResManager.loadKDString("无形资产使用权交易", "GlsbdgDeclareReportTreeImpl_12", "taxc-bdtaxr"), ResManager.loadKDString("无形资产使用权交易", "GlsbdgDeclareReportTreeImpl_12", "taxc-bdtaxr"), "1"));
        allData.add(getTreeNode("1.4.1", ResManager.loadKDString("出让", "GlsbdgDeclareReportTreeImpl_3", "taxc-bdtaxr"), ResManager.loadKDString("无形资产使用权交易（出让）", "GlsbdgDeclareReportTreeImpl_13", "taxc-bdtaxr"), "1.4"));
        allData.add(getTreeNode("1.4.2", ResManager.loadKDString("受让", "GlsbdgDeclareReportTreeImpl_5", "taxc-bdtaxr"), ResManager.loadKDString("无形资产使用权交易（受让）", "GlsbdgDeclareReportTreeImpl_14", "taxc-bdtaxr"), "1.4"));
        allData.add(getTreeNode("1.5", ResManager.loadKDString("金融资产交易", "GlsbdgDeclareReportTreeImpl_15", "taxc-bdtaxr"), ResManager.loadKDString("金融资产交易", "GlsbdgDeclareReportTreeImpl_15", "taxc-bdtaxr"), "1"));
        allData.add(getTreeNode("1.5.1", ResManager.loadKDString("出让", "GlsbdgDeclareReportTreeImpl_3", "taxc-bdtaxr"), ResManager.loadKDString("金融资产交易（出让）", "GlsbdgDeclareReportTreeImpl_16", "taxc-bdtaxr"), "1.5"));
        allData.add(getTreeNode("1.5.2", ResManager.loadKDString("受让", "GlsbdgDeclareReportTreeImpl_5", "taxc-bdtaxr"), ResManager.loadKDString("金融资产交易（受让）", "GlsbdgDeclareReportTreeImpl_17", "taxc-bdtaxr"), "1.5"));
        allData.add(getTreeNode("1.6", ResManager.loadKDString("劳务交易", "GlsbdgDeclareReportTreeImpl_18", "taxc-bdtaxr"), ResManager.loadKDString("劳务交易", "GlsbdgDeclareReportTreeImpl_18", "taxc-bdtaxr"), "1"));
        allData.add(getTreeNode("1.6.1", ResManager.loadKDString("收入", "GlsbdgDeclareReportTreeImpl_19", "taxc-bdtaxr"), ResManager.loadKDString("劳务交易（收入）", "GlsbdgDeclareReportTreeImpl_20", "taxc-bdtaxr"), "1.6"));
        allData.add(getTreeNode("1.6.2", ResManager.loadKDString("支出", "GlsbdgDeclareReportTreeImpl_21", "taxc-bdtaxr"), ResManager.loadKDString("劳务交易（支出）", "GlsbdgDeclareReportTreeImpl_22", "taxc-bdtaxr"), "1.6"));
        // "1.7" and "1.8" hang directly under "1" and have no children, unlike "1.1" through
        // "1.6", which have two each.
        allData.add(getTreeNode("1.7", ResManager.loadKDString("关联资金融通收入", "GlsbdgDeclareReportTreeImpl_23", "taxc-bdtaxr"), ResManager.loadKDString("关联资金融通收入", "GlsbdgDeclareReportTreeImpl_23", "taxc-bdtaxr"), "1"));
        allData.add(getTreeNode("1.8", ResManager.loadKDString("关联资金融通支出", "GlsbdgDeclareReportTreeImpl_24", "taxc-bdtaxr"), ResManager.loadKDString("关联资金融通支出", "GlsbdgDeclareReportTreeImpl_24", "taxc-bdtaxr"), "1"));
        // From here on the nodes are roots without children, and each uses one label for both text
        // and type.
        allData.add(getTreeNode("2", ResManager.loadKDString("对外支付情况", "GlsbdgDeclareReportTreeImpl_25", "taxc-bdtaxr"), ResManager.loadKDString("对外支付情况", "GlsbdgDeclareReportTreeImpl_25", "taxc-bdtaxr"), ""));
        allData.add(getTreeNode("3", ResManager.loadKDString("权益性投资情况", "GlsbdgDeclareReportTreeImpl_26", "taxc-bdtaxr"), ResManager.loadKDString("权益性投资情况", "GlsbdgDeclareReportTreeImpl_26", "taxc-bdtaxr"), ""));
        allData.add(getTreeNode("4", ResManager.loadKDString("财务状况分析（个别报表）", "GlsbdgDeclareReportTreeImpl_27", "taxc-bdtaxr"), ResManager.loadKDString("财务状况分析（个别报表）", "GlsbdgDeclareReportTreeImpl_27", "taxc-bdtaxr"), ""));
        allData.add(getTreeNode("5", ResManager.loadKDString("财务状况分析（合并报表）", "GlsbdgDeclareReportTreeImpl_29", "taxc-bdtaxr"), ResManager.loadKDString("财务状况分析（合并报表）", "GlsbdgDeclareReportTreeImpl_29", "taxc-bdtaxr"), ""));
        return allData;
    }


    /**
     * Copies the four values into a new TreeNode unchanged. type is the string the view can match
     * against, for example the "selected" value set in loadTree.
     */
    private TreeNode getTreeNode(String id, String name, String type, String parentid) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(id);
        treeNode.setText(name);
        treeNode.setType(type);
        treeNode.setParentid(parentid);
        return treeNode;
    }
}
