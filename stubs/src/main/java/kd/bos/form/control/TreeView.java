package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

/** Host stand-in (Kingdee Cosmic platform): a tree: its nodes, checked and selected nodes. */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addNode(TreeNode node) {
        nodes.add(node);
        record("nodes", new ArrayList<>(nodes));
    }

    public void deleteAllNodes() {
        nodes.clear();
        record("nodes", new ArrayList<>(nodes));
    }

    public void expand(String nodeId) {
        record("expanded", nodeId);
    }

    /** Focuses (selects) a node. */
    public void focusNode(TreeNode node) {
        treeState.selectedNodes.clear();
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", node.getId());
        n.put("text", node.getText());
        n.put("parentid", node.getParentid());
        treeState.selectedNodes.add(n);
        record("focused", node.getId());
    }

    /** A user selects the node of an id (searched through all levels); it becomes the focused node. */
    public void selectNode(String nodeId) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                focusNode(found);
                return;
            }
        }
        throw new IllegalArgumentException("no node " + nodeId + " in tree " + getKey());
    }

    /** A user checks (or unchecks) a node: the checked ids change, then the check listeners are told. */
    public void check(String nodeId, boolean checked) {
        if (checked && !treeState.checkedNodeIds.contains(nodeId)) {
            treeState.checkedNodeIds.add(nodeId);
        } else if (!checked) {
            treeState.checkedNodeIds.remove(nodeId);
        }
        record("checked", new ArrayList<>(treeState.checkedNodeIds));
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, checked);
        for (TreeNodeCheckListener l : listeners(TreeNodeCheckListener.class)) {
            l.treeNodeCheck(evt);
        }
    }

    public void checkNodes(List<TreeNode> checked) {
        for (TreeNode n : checked) {
            if (n != null && !treeState.checkedNodeIds.contains(n.getId())) {
                treeState.checkedNodeIds.add(n.getId());
            }
        }
        record("checked", new ArrayList<>(treeState.checkedNodeIds));
    }

    public void uncheckNode(String nodeId) {
        treeState.checkedNodeIds.remove(nodeId);
        record("checked", new ArrayList<>(treeState.checkedNodeIds));
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.removeAll(new ArrayList<>(nodeIds));
        record("checked", new ArrayList<>(treeState.checkedNodeIds));
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        addListener(listener);
    }

    /** The checked node ids and the selected nodes of a tree. */
    public static class TreeState {
        private final List<String> checkedNodeIds = new ArrayList<>();
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }
    }
}
