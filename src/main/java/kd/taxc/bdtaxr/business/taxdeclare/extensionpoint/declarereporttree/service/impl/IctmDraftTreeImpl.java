/*
 * Builds the report tree for a draft declaration from stored tab records. loadTree takes the draft
 * number from the request's business map. createLightTreeNode resolves that number to a draft id
 * and collects the ids of the tabs chosen for it. If none are found, it falls back to the ids of
 * every tab. It then reloads those tabs sorted by number, turns each into a TreeNode linked by
 * parent id, and builds the tree with TreeUtils.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class IctmDraftTreeImpl implements DeclareReportTreeService {
    @Override
    public Map<String, Object> loadTree(DeclareRequestModel requestModel, String selectNode, String sourceFrom) {

        // An empty string is kept when the business map is absent. The lookup below then filters
        // on billno = "" and simply finds whatever matches that.
        String draftNumber = "";
        if (requestModel.getBusinessMap() != null) {
            draftNumber = (String) requestModel.getBusinessMap().get("billno");
        }
        List<TreeNode> lightTreeNode = createLightTreeNode(draftNumber);


        Map<String, Object> data = new HashMap<>();
        data.put("treeData", lightTreeNode);


        return data;
    }


    public List<TreeNode> createLightTreeNode(String draftNumber) {
        // 根据申报草稿单和选中的几种申报
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("ictm_declare_query_list", "id", new QFilter[]{new QFilter("billno", "=", draftNumber)});

        DynamicObject[] tabs = null;
        if (dynamicObject != null) {
            long id = dynamicObject.getLong("id");
            tabs = BusinessDataServiceHelper.load("ictm_drawup_tab", "draftid,tab", new QFilter[]{new QFilter("draftid", "=", id)});
        }


        Set<Long> tabIds = null;
        // This covers both an unknown draft and a draft with no chosen tabs: every tab id is then
        // selected.
        if (tabs == null || tabs.length == 0) {
            // 没有选中申报类型
            DynamicObject[] tabNodes = BusinessDataServiceHelper.load("tpo_gljysb_tab", "id,number,name,parent", null, "number asc");
            tabIds = Arrays.stream(tabNodes).map(o -> o.getLong("id")).collect(Collectors.toSet());
        } else {
            // Each drawup row points at a tab record, and only its id is kept. The Set removes
            // duplicates when a tab is chosen twice.
            tabIds = Arrays.stream(tabs).map(o -> o.getDynamicObject("tab").getLong("id")).collect(Collectors.toSet());

        }


        // The tabs are queried again by id in both cases, so the fields and the "number asc" order
        // come from one query.
        DynamicObject[] tabNodes = BusinessDataServiceHelper.load("tpo_gljysb_tab", "id,number,name,parent", new QFilter[]{new QFilter("id", "in", tabIds)}, "number asc");

        List<TreeNode> nodeList = new ArrayList<>(16);
        for (int i = 0; i < tabNodes.length; i++) {
            TreeNode leftRoot = new TreeNode();

            String id = tabNodes[i].getString("id");
            String name = tabNodes[i].getString("name");
            String number = tabNodes[i].getString("name");
            // parent.id reads the id of the referenced parent tab, which links the nodes when the
            // tree is built.
            String parentid = tabNodes[i].getString("parent.id");

            leftRoot.setId(id);
            leftRoot.setText(name);
            leftRoot.setType(number);
            leftRoot.setParentid(parentid);

            nodeList.add(leftRoot);
        }
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);

        return treeNodes;
    }


}
