/*
 * Builds formula expressions for a form-entity template by picking one row node and one column
 * node from two trees and appending the resulting token to largetextfield. The entity dropdown is
 * filled from the entities that TemplateUtils returns for the templateType parameter. Row nodes
 * come from the entity's ewblxh combo items, and column nodes come from its other properties. A
 * page-cache flag stored under button_change records which tree control holds the rows, and the
 * swap button flips that flag. Submitting hands largetextfield back to the parent view and closes
 * the dialog.
 */
package kd.taxc.bdtaxr.formplugin.formula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class FormulaTempTipPlugin extends AbstractFormPlugin {
    /**
     * Combo property on the selected entity; each of its items becomes one row node.
     */
    private static final String EWBLXH = "ewblxh";
    /**
     * 实体下拉框
     */
    private static final String ENTITY_SELECT = "entity_select";
    /**
     * 行数据树
     */
    private static final String ROW_TREE = "rowtree";
    /**
     * 列数据树
     */
    private static final String COLUMN_TREE = "columntree";

    /**
     * Key of the swap button and also of the page-cache entry holding the tree orientation; TRUE
     * means rows sit in rowtree and columns in columntree, FALSE means they are swapped.
     */
    private static final String BUTTON_CHANGE = "button_change";




    /**
     * Property names never offered as column nodes.
     */
    private static final Set<String> BASE_FIELD_LAST=new HashSet<String>(){
        private static final long serialVersionUID = 1L;

        {
            add("id");
            add("ewblxh");
            add("ewblname");
            add("sbbid");
        }
    };
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] { BUTTON_CHANGE});
        this.addClickListeners(new String[] { "btn_cancel", "btn_submit","add","minu","miv","div","khz","khs","wh","mh",
                "formulaadd","buttonap","buttonap1","buttonap2","buttonap3","buttonap4","buttonap5","buttonap6","buttonap7","buttonap8","buttonap9"});
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // Helper fields are hidden on open.
        this.getView().setVisible(Boolean.FALSE,new String[]{"tablecontent","tableid","fieldid","filterjson","mainid","ischild","condition"});
        String entityId=(String) getView().getFormShowParameter().getCustomParam("entityid");
        if (entityId != null) {
            // The entity passed by the caller is preselected, so it remains selected even when the
            // table lookup returns no entries.
            this.getModel().setValue(ENTITY_SELECT,entityId);
        }
        String templateType = (String) getView().getFormShowParameter().getCustomParam("templateType");
        Map<String, String> tableMap = TemplateUtils.queryEntityByTypeId(templateType);

        Iterator<Map.Entry<String, String>> entries = tableMap.entrySet().iterator();
        int index = 0;
        List<ComboItem> combos = new ArrayList<>(tableMap.size());
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            ComboItem item = new ComboItem();
            item.setId(entry.getKey());
            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));
            combos.add(item);
            // The first entry becomes the selection, and a later entry equal to entityId overrides
            // it. For entries A and B with entityId B, the selection goes A then B; when entityId
            // is absent from the map, A replaces the value set earlier.
            if (index == 0) {
                this.getModel().setValue(ENTITY_SELECT, entry.getKey());
            }
            if(entry.getKey().equals(entityId)) {
                this.getModel().setValue(ENTITY_SELECT, entityId);
            }
            index++;
        }
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(ENTITY_SELECT);
        comboEdit.setComboItems(combos);
        // initTree reads the selected entity from the model, so the selection above must be made
        // first.
        TreeUtils.putCache(this.getPageCache(), BUTTON_CHANGE, Boolean.TRUE);

        initTree(Boolean.TRUE);
    }

    /**
     * 事件触发，切换按钮互换行列树；提交时将表达式返回主界面；添加公式时按选中的行列拼接表达式
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BUTTON_CHANGE.equals(key)) {
            this.changeClick();
        }
        if ("btn_submit".equals(key)) {
            Map<String, Object> returnData =new HashMap<>(1);
            returnData.put("largetextfield", this.getView().getModel().getValue("largetextfield")) ;
            this.getView().setReturnData(returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }else if("formulaadd".equals(key)) {
            String templateType = (String) getView().getFormShowParameter().getCustomParam("templateType");
            if(null!=templateType)
            {
                // When the flag is FALSE the rows live in columntree, so the row view is taken
                // from COLUMN_TREE; a missing flag is treated like TRUE.
                TreeView rowTreeView = (TreeView) this.getView().getControl(Boolean.FALSE.equals(TreeUtils.getCache(this.getPageCache(), BUTTON_CHANGE, Boolean.class)) ? COLUMN_TREE : ROW_TREE);
                TreeView columnTreeView = (TreeView) this.getView().getControl(Boolean.FALSE.equals(TreeUtils.getCache(this.getPageCache(), BUTTON_CHANGE, Boolean.class)) ? ROW_TREE : COLUMN_TREE);
                List<Map<String, Object>> rowListMap = rowTreeView.getTreeState().getSelectedNodes();
                List<Map<String, Object>> columnListMap = columnTreeView.getTreeState().getSelectedNodes();
                // Both trees need a selection; only the first selected node of each is used.
                if(rowListMap.size()>0&&columnListMap.size()>0) {
                    String row=(String) rowListMap.get(0).get("id");
                    String column=(String) columnListMap.get(0).get("id");
                    String formulatype = (String) getView().getFormShowParameter().getCustomParam("formulatype");
                    // Formula type "2" keeps the '#' separators. For row id "ent#3" and column
                    // "amount" this gives {F[{Q[ent#3#amount]}]}; otherwise every '#' in the row
                    // id becomes '_', giving {{ent_3_amount}}.
                    if(null!=formulatype&&formulatype.equals("2")) {
                        setValue("{F[{Q["+row+"#"+column+"]}]}");
                    }else {
                        setValue("{{"+row.replace('#','_')+'_'+column+"}}");
                    }

                }

            }
        }
    }
    /**
     * Appends to the existing text rather than replacing it, so repeated adds build one
     * expression.
     */
    private void setValue(String values) {
        this.getModel().setValue("largetextfield", this.getModel().getValue("largetextfield")+values);
    }
    /**
     * Stores the orientation flag, then rebuilds both trees from the entity metadata of the
     * current dropdown value.
     */
    private void initTree(Boolean showType) {
        TreeUtils.putCache(this.getPageCache(), BUTTON_CHANGE, showType);
        String entityId = (String) this.getView().getModel().getValue(ENTITY_SELECT);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        ComboProp ewblxhProp = (ComboProp) mainPros.get(EWBLXH);

        // 行根节点
        TreeNode rowRoot = new TreeNode();
        rowRoot.setId("ROOT");
        rowRoot.setText(ResManager.loadKDString("\u6839\u8282\u70b9", "FormulaTempTipPlugin_0", "taxc-bdtaxr"));
        rowRoot.setParentid("");
        List<TreeNode> ewblNodeList = new ArrayList<>();
        // When the ewblxh lookup yields null, the row tree holds only its root.
        if (ewblxhProp != null) {
            List<ValueMapItem> listItem = ewblxhProp.getComboItems();
            for (ValueMapItem item : listItem) {
                TreeNode node = new TreeNode();
                node.setParentid("");
                // The row id is entityId#itemValue; the click handler splices this id into the
                // expression.
                node.setId(entityId + "#" + item.getValue());
                node.setText(item.getName().getLocaleValue());
                ewblNodeList.add(node);
            }
        }
        rowRoot.addChildren(ewblNodeList);
        List<TreeNode> childListNode = new ArrayList<>();
        TreeNode columnRoot = new TreeNode();
        columnRoot.setId("ROOT");
        columnRoot.setText(ResManager.loadKDString("\u6839\u8282\u70b9", "FormulaTempTipPlugin_0", "taxc-bdtaxr"));
        columnRoot.setParentid("");

        // Column nodes skip the base fields and any property whose display name is null.
        for (IDataEntityProperty property : mainPros) {
            if(!BASE_FIELD_LAST.contains(property.getName())) {
                if(property.getDisplayName()==null) {
                    continue;
                }
                TreeNode propertyNode = new TreeNode();
                propertyNode.setId(property.getName());
                propertyNode.setParentid("");
                propertyNode.setText(property.getDisplayName().getLocaleValue());
                childListNode.add(propertyNode);
            }

        }
        columnRoot.addChildren(childListNode);
        // TRUE puts rows into rowtree and columns into columntree. In the else branch the variable
        // names are reversed: rowTreeView holds COLUMN_TREE and receives the row nodes.
        if (showType) {
            TreeView rowTreeView = (TreeView) this.getView().getControl(ROW_TREE);
            rowTreeView.deleteAllNodes();
            rowTreeView.addNode(rowRoot);
            TreeView columnTreeView = (TreeView) this.getView().getControl(COLUMN_TREE);
            columnTreeView.deleteAllNodes();
            columnTreeView.addNode(columnRoot);
            TreeUtils.expandAll(rowTreeView, rowRoot);
            TreeUtils.expandAll(columnTreeView, columnRoot);
        } else {
            TreeView rowTreeView = (TreeView) this.getView().getControl(COLUMN_TREE);
            rowTreeView.deleteAllNodes();
            rowTreeView.addNode(rowRoot);
            TreeUtils.expandAll(rowTreeView, rowRoot);
            TreeView columnTreeView = (TreeView) this.getView().getControl(ROW_TREE);
            columnTreeView.deleteAllNodes();
            columnTreeView.addNode(columnRoot);
            TreeUtils.expandAll(columnTreeView, columnRoot);
        }

    }
    /**
     * Flips the cached flag and rebuilds. afterCreateNewData seeds this flag, and the value is
     * unboxed here.
     */
    public void changeClick() {
        Boolean showType = (Boolean) TreeUtils.getCache(this.getPageCache(), BUTTON_CHANGE, Boolean.class);
        this.initTree(!showType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (ENTITY_SELECT.equals(name)) {
            String entityId = (String) this.getView().getModel().getValue(ENTITY_SELECT);
            // A new entity resets the trees to the unswapped orientation and remembers the entity
            // id in the page cache.
            if (StringUtils.isNotBlank(entityId)) {
            	TreeUtils.putCache(this.getPageCache(), BUTTON_CHANGE, Boolean.TRUE);
                initTree(Boolean.TRUE);
                TreeUtils.putCache(this.getPageCache(),ENTITY_SELECT, entityId);
            }
        }else if ("type".equals(name)) {
            String type = (String) this.getModel().getValue("type");
            // The value {S[values]} shows tablecontent and hides flexpanelap3; any other value
            // does the reverse.
            if("{S[values]}".equals(type)) {
                this.getView().setVisible(Boolean.TRUE,new String[]{"tablecontent"});
                this.getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap3"});
            }else  {
                this.getView().setVisible(Boolean.TRUE,new String[]{"flexpanelap3"});
                this.getView().setVisible(Boolean.FALSE,new String[]{"tablecontent"});
            }
        }
    }

}
