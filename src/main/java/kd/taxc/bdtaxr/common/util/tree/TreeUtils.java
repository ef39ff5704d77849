/*
 * Builds tree controls from flat node lists and keeps helper values in the page cache as JSON.
 * build links nodes into trees by parent id, adds the roots to the control and optionally expands
 * them. It then caches the roots under a fixed key. checkFirstNode reads that key back to focus
 * the first root, so it finds nothing unless build ran on the same page cache first.
 */
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

/** 树控件与页面缓存工具：缓存值以 JSON 存取；节点列表按 parentid 组树、展开、选中首节点 */
public class TreeUtils {
    /**
     * Cache key shared by build and checkFirstNode.
     */
    private static final String TREE_NODES = "treeutils_nodes";

    public static void putCache(IPageCache pageCache, String key, Object value) {
        // A null value is stored as null instead of being serialized.
        pageCache.put(key, value == null ? null : JsonUtil.toJson(value));
    }

    public static <T> T getCache(IPageCache pageCache, String key, Class<T> clazz) {
        String json = pageCache.get(key);
        // A missing or empty entry returns null without parsing.
        return json == null || json.isEmpty() ? null : JsonUtil.fromJson(json, clazz);
    }

    public static void removeCache(IPageCache pageCache, String key) {
        pageCache.remove(key);
    }

    /** 按 parentid 挂到父节点下，返回根节点（父节点不在列表中的节点） */
    public static List<TreeNode> buildWithChildren(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            byId.put(node.getId(), node);
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            // A node with no parent id, a parent id not in the list, or its own id as parent
            // becomes a root. Example: A (parent null), B (parent A), C (parent X) gives roots A
            // and C, with B under A.
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                // Children are appended one at a time, so siblings keep their order from the input
                // list.
                List<TreeNode> child = new ArrayList<>(1);
                child.add(node);
                parent.addChildren(child);
            }
        }
        return roots;
    }

    public static void expandAll(TreeView treeView, TreeNode node) {
        // Leaves are not expanded, and recursion stops there.
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return;
        }
        treeView.expand(node.getId());
        for (TreeNode child : node.getChildren()) {
            expandAll(treeView, child);
        }
    }

    /** 组树后加入树控件，根节点缓存到页面；expand 为 true 时全部展开 */
    public static void build(TreeView treeView, List<TreeNode> nodes, IPageCache pageCache, boolean expand) {
        List<TreeNode> roots = buildWithChildren(nodes);
        for (TreeNode root : roots) {
            treeView.addNode(root);
            if (expand) {
                expandAll(treeView, root);
            }
        }
        // Linking happened before serialization, so the cached roots carry their children.
        putCache(pageCache, TREE_NODES, roots);
    }

    /** 选中 build 缓存的第一个根节点 */
    public static void checkFirstNode(IPageCache pageCache, TreeView treeView) {
        String json = pageCache.get(TREE_NODES);
        List<TreeNode> roots = json == null ? null : JsonUtil.fromJsonList(json, TreeNode.class);
        if (roots != null && !roots.isEmpty()) {
            treeView.focusNode(roots.get(0));
        }
    }
}
