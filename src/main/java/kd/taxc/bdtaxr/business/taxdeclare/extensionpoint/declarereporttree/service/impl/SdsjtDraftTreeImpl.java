/*
 * Rebuilds a report tree from a JSON node list that the caller supplies in the request's business
 * map under "treeNodeList". createLightTreeNode parses that JSON, copies each entry's id, text,
 * type and parentid into a TreeNode, and builds the tree with TreeUtils. loadTree puts the result
 * under "treeData" and may add a "selected" value found by matching node text.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

import org.apache.commons.lang3.ObjectUtils;

public class SdsjtDraftTreeImpl  implements DeclareReportTreeService {
    @Override
    public Map<String, Object> loadTree(DeclareRequestModel requestModel, String selectNode, String sourceFrom) {

        Map<String, Object> data = new HashMap<>();
        if(ObjectUtils.isNotEmpty(requestModel.getBusinessMap().containsKey("treeNodeList"))){
            List<TreeNode> lightTreeNode = createLightTreeNode(requestModel);
            data.put("treeData", lightTreeNode);

            // The localized label is the default selection. If a node in the returned list has the
            // same text, ignoring case, that node's type replaces it. The loop stops at the first
            // match.
            String selectNumber = ResManager.loadKDString("暂差永差管理", "SdsjtDraftTreeImpl_0", "taxc-bdtaxr");
            for (TreeNode treenode:lightTreeNode) {
                if(treenode.getText().equalsIgnoreCase(selectNumber)){
                    selectNumber = treenode.getType();
                    break;
                }
            }
            // The content of selectNode is not used; it only decides whether "selected" is
            // returned at all.
            if(StringUtils.isNotEmpty(selectNode)){
                data.put("selected" , selectNumber);
            }
            return data;
        }

        return data;
    }


    public List<TreeNode> createLightTreeNode(DeclareRequestModel requestModel) {
        // The key must exist and its value must be non-empty. Otherwise the method returns an
        // empty list, and loadTree then stores an empty tree.
        if(requestModel.getBusinessMap().containsKey("treeNodeList") && !ObjectUtils.isEmpty(requestModel.getBusinessMap().get("treeNodeList"))){

            // The value must be a JSON string holding an array of objects. Each entry is read as a
            // String-to-String map, and a missing field gives a null on the node.
            List<Map<String,String>> tabNaodeList = SerializationUtils.fromJsonString((String) requestModel.getBusinessMap().get("treeNodeList"), List.class);

            List<TreeNode> nodeList = new ArrayList<>(12);
            for (int i = 0; i < tabNaodeList.size(); i++) {
                TreeNode node = new TreeNode();

                String id = tabNaodeList.get(i).get("id");
                String name = tabNaodeList.get(i).get("text");
                String number = tabNaodeList.get(i).get("type");
                String parentid = tabNaodeList.get(i).get("parentid");

                node.setId(id);
                node.setText(name);
                node.setType(number);
                node.setParentid(parentid);

                nodeList.add(node);
            }
            List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);

            return treeNodes;
        }

        return new ArrayList<>();
    }

}
