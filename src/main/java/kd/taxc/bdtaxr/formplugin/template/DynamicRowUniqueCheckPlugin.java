/*
 * Lets a user create or edit a uniqueness check rule for one dynamic row of a tax template. On new
 * data it reads templateId, dynrowno and an optional serialized rule from the show parameters. It
 * fills a tree with that row's columns and fills the dynrowrange multi-select with every dynamic
 * row key, then copies the rule's values into the form. Tree checks and selected-list removals are
 * passed to DynamicRowSelectedFieldsHelper, which is rebuilt on each call from the tree root kept
 * as JSON in the page cache. OK returns the rule to the parent only when at least one column is
 * selected, and the condition field opens a modal editor whose result comes back through
 * closedCallBack.
 */
package kd.taxc.bdtaxr.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.bdtaxr.business.template.DynamicRowBizBusiness;
import kd.taxc.bdtaxr.common.enums.DynamicRowCheckTypeEnum;

public class DynamicRowUniqueCheckPlugin extends AbstractFormPlugin implements
        TreeNodeCheckListener, F7SelectedListRemoveListener {
    /**
     * Serves as both the tree control key and the page cache key under which the serialized tree
     * root is stored.
     */
    private static final String FIELDTREE = "fieldtree";
    private static final String SELECTEDFIELDS = "selectedfields";

    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	init();  
    }
	/**
	 * 初始化
	 */
	protected void init(){
		// Both parameters are cast directly, so the caller must pass templateId as a Long and
		// dynrowno as a String.
		Long templateId = (Long) this.getView().getFormShowParameter().getCustomParam("templateId");
		String dynrowno = (String) this.getView().getFormShowParameter().getCustomParam("dynrowno");
		Map<String, List<DynamicObject>> reportItemMap= DynamicRowBizBusiness.getDynRowReportItems(templateId);
		// If dynrowno is not a key of the map, this passes null and initTree returns at once, so
		// no tree is built or cached.
		initTree(reportItemMap.get(dynrowno));
		
		initDynrowRange(reportItemMap);
		
		// Runs after initTree, so the helper used here is built from the root just cached.
		showCheck();
		
	}
	
	/**
	 * 显示规则数据
	 */
	protected void showCheck() {
		DynamicObject check = loadCheck();
		
		String checkFields = check.getString("colrange");
		
		if (StringUtils.isNotEmpty(checkFields)) {
			// colrange holds comma-separated column numbers, which are also the tree node ids; for
			// example "C1,C3" becomes ["C1","C3"].
			List<String> fields = Arrays.stream(checkFields.split(",")).collect(Collectors.toList());
			
			getSelectedHelper().initSelectedFields(fields);
		}
		
		String dynrowrangeStr = check.getString("dynrowrange");
		
		if (StringUtils.isNotEmpty(dynrowrangeStr)) {
			// Only set when non-empty, so the multi-select keeps its default when the rule has no
			// row range.
			getModel().setValue("dynrowrange",  dynrowrangeStr);
		}
		getModel().setValue("description", check.getString("description"));
		getModel().setValue("checklevel", check.getString("checklevel"));
		getModel().setValue("content", check.getString("content"));
		getModel().setValue("title", check.getString("title"));
		getModel().setValue("condition", check.getString("condition"));
	}
	
	/**
	 * 加载规则数据
	 */
	protected DynamicObject loadCheck() {
		// A rule parameter means an existing rule is being edited; without it a new rule is
		// created.
		String ruleStr = (String) this.getView().getFormShowParameter().getCustomParam("rule");
		if (StringUtils.isNotEmpty(ruleStr)) {
			// Only the first deserialized object is used as the rule.
			Object[] objects = DynamicObjectSerializeUtil.deserialize(ruleStr, DynamicRowBizBusiness.getCheckEntryEntityType());
			if (objects != null && objects.length > 0) {
				return (DynamicObject)objects[0];
			}
			return null;
		} 
		return getNewCheck();
	}
	
	/**
	 * 创建新规则
	 */
	protected DynamicObject getNewCheck() {
		// Title, content, condition and both ranges stay unset; the form supplies them when the
		// rule is returned.
		DynamicObject check = new DynamicObject(DynamicRowBizBusiness.getCheckEntryEntityType());
		check.set("description", ResManager.loadKDString("唯一性校验", "DynamicRowUniqueCheckPlugin_0", "taxc-bdtaxr"));
		check.set("checklevel", "A");
		check.set("checktype", DynamicRowCheckTypeEnum.UNIQUE.getId());
		check.set("entryenable", "1");
		return check;
	}
	
	/**
	 * 获取选择项
	 */
	protected DynamicObject getCheck() {
		// Reloads from the show parameter instead of reusing the object shown earlier, so fields
		// that are not on the form, such as checktype and entryenable, come from the original rule
		// or the new-rule defaults, and only the edited fields below are overwritten.
		DynamicObject check = loadCheck();
		List<String> selectedFields = getSelectedHelper().getSelectedFields();
		// Mirrors the split in showCheck; an empty list would give "", but returnData calls verify
		// first, so that case never reaches the parent.
		check.set("colrange", selectedFields.stream().collect(Collectors.joining(",")));
		
		check.set("dynrowrange",getModel().getValue("dynrowrange"));
		check.set("description", getModel().getValue("description"));
		check.set("checklevel", getModel().getValue("checklevel"));
		check.set("content", getModel().getValue("content"));
		check.set("title", getModel().getValue("title"));
		check.set("condition", getModel().getValue("condition"));
			
		return check;
	}
	
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        F7SelectedList selectedList = this.getView().getControl(SELECTEDFIELDS);
        // Both single removal and remove-all on the selected list are routed to this plugin.
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);
        
        TreeView treeView = (TreeView) this.getControl(FIELDTREE);
        treeView.addTreeNodeCheckListener(this);
        
        // Makes the condition field clickable, so its text is edited in a separate modal form.
        this.addClickListeners(new String[] {"btnok", "condition"});
    }
    
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        switch (key) {
        case "btnok":
        	returnData();
            break;
        case "condition":
        	showConditionForm();
        	break;
        default:
        	break;
            
        }
    }
    
    /**
     * 返回规则
     */
    protected void returnData() {
    	// The window closes and returns data only when verification passes; otherwise it stays
    	// open with the error shown.
    	if (verify()) {
    		DynamicObject check = getCheck();
    		this.getView().returnDataToParent(check);
    		this.getView().close();
    	}
    }
    
    /**
     * 显示条件表单
     */
    private void showConditionForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bdtaxr_dynrow_condition");
        showParameter.setCustomParam("condition", getModel().getValue("condition"));
        // The action id "editCondition" links this modal's close to the matching branch in
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "editCondition"));
        this.getView().showForm(showParameter);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    	super.closedCallBack(event);
    	if ("editCondition".equals(event.getActionId())) {
    		Object returnObj = event.getReturnData();
    		// A null return leaves the current condition unchanged.
    		if(returnObj != null) {
    			getModel().setValue("condition", returnObj.toString());
    			getView().updateView("condition");
    		}
    	} 
    }
    
    /**
     * Requires at least one selected column; otherwise it shows an error notification and returns
     * false.
     */
    protected boolean verify() {
    	List<String> selectedFields = getSelectedHelper().getSelectedFields();
    	if (selectedFields == null || selectedFields.size() == 0) {
    		getView().showErrorNotification(ResManager.loadKDString("请选择列维。", "DynamicRowUniqueCheckPlugin_1", "taxc-bdtaxr"));
    		return false;
    	}
    	return true;
    }

    public void treeNodeCheck(TreeNodeCheckEvent e) {
        this.getSelectedHelper().onTreeNodeCheck(e.getChecked());
    }

    public void RemoveClick(F7SelectedListRemoveEvent e) {
        this.getSelectedHelper().onSelectedListRemoveClick(e);
    }

    /**
     * A new helper is built on every call, so selection state lives only in the controls and the
     * page cache, not in this plugin.
     */
    private DynamicRowSelectedFieldsHelper getSelectedHelper() {
        TreeView treeView = this.getControl(FIELDTREE);
        F7SelectedList selectedList = getControl(SELECTEDFIELDS);
        TreeNode node = this.loadCacheTreeNode();
        // With no cached tree, for example when the row had no items, an empty root with the same
        // id "-1" as in initTree is used.
        if (node == null) {
            node = new TreeNode();
            node.setId("-1");
            node.setChildren(new ArrayList<TreeNode>(10));
        }
        // 为缓存中恢复的子节点设置父节点id
        Iterator iterator = node.getChildren().iterator();
        while (iterator.hasNext()) {
            TreeNode n = (TreeNode)iterator.next();
            n.setParentid(node.getId());
        }
        return new DynamicRowSelectedFieldsHelper(this.getView(), treeView, selectedList, node);
    }

    protected void cacheTreeNode(TreeNode root) {
        this.getPageCache().put(FIELDTREE, SerializationUtils.toJsonString(root));
    }

    protected TreeNode loadCacheTreeNode() {
        String json = this.getPageCache().get(FIELDTREE);
        // A missing or blank cache entry gives null, which getSelectedHelper replaces with an
        // empty root.
        return StringUtils.isBlank(json) ? null :(TreeNode)SerializationUtils.fromJsonString(json, TreeNode.class);
    }
    
    private void initTree(List<DynamicObject> dynamicObjects) {
    	
    	if (dynamicObjects == null || dynamicObjects.size() == 0) {
    		return;
    	}
    	// The root text comes from the row of the first item only.
    	DynamicObject rowObj = dynamicObjects.get(0).getDynamicObject("row");
    	TreeNode root = new TreeNode();
    	root.setId("-1");
    	root.setText(rowObj.getString("name"));
    	root.setChildren(new ArrayList<TreeNode>(10));
    	for (DynamicObject reportItem : dynamicObjects) {
    		DynamicObject columnObj = reportItem.getDynamicObject("col");
			TreeNode node;
			// Items without a column are skipped; the root is still added even if it ends up with
			// no children.
			if (columnObj != null) {
				node = new TreeNode();
				// The column number is the node id, and these ids are what get joined into
				// colrange.
				node.setId(columnObj.getString("number"));
				node.setText(columnObj.getString("name"));
				root.getChildren().add(node);
			}
		}
        TreeView tree = getControl(FIELDTREE);
        tree.addNode(root);
        tree.expand(root.getId());
        // Caching the root lets later tree and list events rebuild the helper from the same nodes.
        cacheTreeNode(root);
    }
    
    private void initDynrowRange(Map<String, List<DynamicObject>> reportItemMap) {
    	List<ComboItem> data = new ArrayList<>(10);
    	for (String key:reportItemMap.keySet()) {
    		// Each dynamic row key is both the label and the value; for example, key "R2" shows as
    		// "R2" and stores "R2", in the map's key iteration order.
    		data.add(new ComboItem(new LocaleString(key), String.valueOf(key)));
    	}
        MulComboEdit mulComboEdit = (MulComboEdit) this.getView().getControl("dynrowrange");
        mulComboEdit.setComboItems(data);
    }
}
