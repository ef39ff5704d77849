/*
 * Keeps a field selection in step across three places: the checked nodes of a tree control, the
 * items of an F7 selected-list control, and a JSON list of node ids in the page cache under
 * "checkNodes". The cache is the state the calls share. initSelectedFields, onTreeNodeCheck and
 * onSelectedListRemoveClick each read the cached ids, update the controls, then write the
 * resulting ids back. addSelectedFields turns leaf nodes into list items with display text, and
 * removeSelectedFields drops cached ids that are no longer checked.
 */
package kd.taxc.bdtaxr.formplugin.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;

public class DynamicRowSelectedFieldsHelper {
	
	/**
	 * Page-cache key for the JSON array of selected leaf node ids.
	 */
	static final String CACHEKEY_CHECKNODES = "checkNodes";
	
	private final static String VALUE ="value";

	IFormView formView;
	TreeView treeView;
	F7SelectedList selectedList;
	TreeNode root = null;
	
	public DynamicRowSelectedFieldsHelper(IFormView formView, TreeView treeView, F7SelectedList selectedList, TreeNode root) {
		this.formView = formView;
		this.treeView = treeView;
		this.selectedList = selectedList;
		this.root = root;
		
	}
	
	public IFormView getFormView() {
		return formView;
	}
	
	public TreeView getTreeView() {
		return treeView;
	}
	
	public F7SelectedList getSelectedList() {
		return selectedList;
	}
	
	public TreeNode getRoot() {
		return root;
	}
	
	protected IPageCache getPageCache() {
		return (IPageCache) formView.getService(IPageCache.class);
	}
	
	/**
	 * 
	 * @return 页面缓存中已选字段的节点id
	 */
	@SuppressWarnings("unchecked")
	public List<String> getSelectedFields() {
		// A blank cache yields a new empty list, so callers can always mutate and re-save the
		// result.
		String cached = this.getPageCache().get(CACHEKEY_CHECKNODES);
		return StringUtils.isBlank(cached)? new ArrayList<String>(10):
			SerializationUtils.fromJsonString(cached, List.class);
	}
	
	public void initSelectedFields(List<String> fieldIds) {
		
		List<String> selectedIds = this.addSelectedFields(fieldIds);	//设置列表与list
		List<String> deletedNodesIds = new ArrayList<>(fieldIds);
		// What is left are requested ids that were not returned: ids missing from the tree,
		// non-leaf ids, the root id, or any id when cached ids exist but share none with the
		// request.
		deletedNodesIds.removeAll(selectedIds);
		if (!deletedNodesIds.isEmpty()) {
			getFormView().showTipNotification(String.format(ResManager.loadKDString("找不到字段：%s，请删除。", "DynamicRowSelectedFieldsHelper_0", "taxc-bdtaxr"), String.join(", ", deletedNodesIds)));
		}
		List<TreeNode> currNodes = new ArrayList<TreeNode>(10);
		for (String id : selectedIds) {
			currNodes.add(this.root.getTreeNode(id, 0 | 16));
		}
		if (!currNodes.isEmpty()) {
			getTreeView().checkNodes(currNodes);
		}
		// Writing the ids after the controls are set lets later check events compare against this
		// baseline.
		this.getPageCache().put(CACHEKEY_CHECKNODES, SerializationUtils.toJsonString(selectedIds));
	}
	
	public void onTreeNodeCheck(boolean check) {
		
		// The full set of checked ids after the event is passed, not just the toggled node.
		List<String> currNodes = this.getTreeView().getTreeState().getCheckedNodeIds();
		List<String> selectedIds = check ? 		this.addSelectedFields(currNodes) :
							this.removeSelectedFields(currNodes);
		this.getPageCache().put(CACHEKEY_CHECKNODES, SerializationUtils.toJsonString(selectedIds));
	}
	
	public void onSelectedListRemoveClick(F7SelectedListRemoveEvent e) {

		// This is a freshly deserialized list, so a change only takes effect once it is put back
		// into the cache below.
		List<String> selectedIds = this.getSelectedFields();
		// A non-null param removes one item by id; a null param clears every checked node and the
		// cached ids.
		if (e.getParam() != null) {
			this.getTreeView().uncheckNode(e.getParam().toString());
			selectedIds.remove(e.getParam().toString());
		} else {
			this.getTreeView().uncheckNodes(this.getTreeView().getTreeState().getCheckedNodeIds());
			selectedIds.clear();
		}
		this.getPageCache().put(CACHEKEY_CHECKNODES, SerializationUtils.toJsonString(selectedIds));
	}
	
	/**
	 * 通过 currNodeIds 更新 F7SelectedList 列表，并返回 F7SelectedList 内的节点id
	 * @param currNodeIds
	 * @return 已选叶子节点的id
	 */
	private List<String> addSelectedFields(List<String> currNodeIds) {
		
		List<String> selectedIds = new ArrayList<String>(10);
		List<String> histNodeIds = this.getSelectedFields();
		List<String> addList = new ArrayList<String>(10);
		addList.addAll(currNodeIds);
		selectedIds.addAll(histNodeIds);
		
		//判断树节点集合是否发生变化，处理节点类型，将叶子节点加入到List
		if (histNodeIds.isEmpty() || addList.removeAll(histNodeIds)) {
			// The rebuild result holds only leaves from currNodeIds, so cached ids that are now
			// absent drop out.
			selectedIds = new ArrayList<String>(10);
			List<Map<String, String>> list = new ArrayList<Map<String, String>>(10);
			for (String id : currNodeIds) {
				TreeNode node = this.root.getTreeNode(id, 0 | 16);
				if (node != null && (node.getChildren() == null || node.getChildren().isEmpty())) {		//叶子节点
					// The root is skipped even when it has no children.
					if (!node.getId().equals(root.getId())) {
						Map<String, String> map = new HashMap<String, String>(4);
						map.put(VALUE, node.getId());
						TreeNode parentNode = this.root.getTreeNode(node.getParentid(), 0 | 16);
						if (parentNode != null) {
							String parentText = parentNode.getText();
							// Fields under the header node show only their own text. Otherwise the
							// parent text is cut before its first "(" and joined with "·", so
							// "Entry(x)" and "Amount" give "Entry·Amount".
							if ("_headNode_".equalsIgnoreCase(parentNode.getId())
									&& ResManager.loadKDString("单据头", "DynamicRowSelectedFieldsHelper_1", "taxc-bdtaxr").equals(parentNode.getText())) {
								map.put("text", node.getText());
							} else if(parentText.indexOf("(") == -1) {
								map.put("text", parentText + "·" + node.getText());
							} else {
								parentText = parentText.substring(0, parentText.indexOf("("));
								map.put("text", parentText + "·" + node.getText());
							}
						} else {
							map.put("text", node.getText());
						}
						list.add(map);
						selectedIds.add(node.getId());
					} 
				} else if (node == null) { //树中找不到的节点，以id作为显示文本
					Map<String, String> map = new HashMap<String, String>(4);
					map.put(VALUE, id);
					map.put("text", id);
					list.add(map);
				}
			}
			if (!list.isEmpty()) {
				addSelectedListItems(list);
			}
		}
		
		return selectedIds;
	}
	
	private List<String> removeSelectedFields(List<String> currNodeIds) {
		
		List<String> histNodeIds = this.getSelectedFields();
		List<String> delList = new ArrayList<String>(10);
		//判断树节点集合是否发生变化，移除已取消勾选的节点
		delList.addAll(histNodeIds);
		// delList becomes the cached ids that are not checked now. For example, cached [a,b] with
		// checked [a] removes b from both the cache list and the list control.
		if (currNodeIds.isEmpty() || delList.removeAll(currNodeIds)) {
			for (int i = 0; i < delList.size(); i++) {
				TreeNode node = this.root.getTreeNode(delList.get(i), 0 | 16);
				// Ids that are not in the tree stay in the returned list.
				if (node != null) {
					histNodeIds.remove(node.getId());
					this.getSelectedList().removeItem(node.getId());
				}
			}
		}
		
		return histNodeIds;
	}
	
	/**
	 * Converts each map into a ValueTextItem and appends them all to the control in one call.
	 */
	private void addSelectedListItems(List<Map<String, String>> list) {
		
		List<ValueTextItem> listValue = new ArrayList<ValueTextItem>(10);
		for(Map<String, String> map : list) {
			listValue.add(new ValueTextItem(map.get(VALUE), map.get("text")));
		}
		this.getSelectedList().addItems(listValue);
	}
}
