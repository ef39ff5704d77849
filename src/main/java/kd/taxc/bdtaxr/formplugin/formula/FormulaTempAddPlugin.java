package kd.taxc.bdtaxr.formplugin.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

import org.apache.commons.lang.StringUtils;

public class FormulaTempAddPlugin extends AbstractFormPlugin {
	private static final String EWBLXH = "ewblxh";// 二维表类型号
	private static final String ENTITY_SELECT = "entity_select";
	private static final String ROW_TREE = "rowtree";
	private static final String COLUMN_TREE = "columntree";
	private static final String BUTTON_CHANGE = "button_change";
	private static final String TYPE="type";
	private static final String SEPARATOR = "#";
	private static final String NAME_SEPARATOR = "\u0001";
	private static final String FORMULAR_NAME = "formularName";
	private static final String FORMULAR_COUNT = "formularCount";
	private static final String FORMULAR_NAME_FIELD = "largetextfield1";
	private static final String FORMULAR_FIELD = "largetextfield";
	private static final Set<String> BASE_FIELD_LAST = new HashSet<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("id");
			add(EWBLXH);
			add("ewblname");
			add("sbbid");
		}
	};
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { BUTTON_CHANGE});
    	addClickListeners(new String[]{"btn_cancel","btn_submit","add","minu","miv","div","khz","khs","wh","mh","formulaadd","buttonap","buttonap1","buttonap2","buttonap3","buttonap4","buttonap5","buttonap6","buttonap7","buttonap8","buttonap9","formulaadd1"});
	}
	@Override
	public void afterCreateNewData(EventObject e) {
    	getView().setVisible(Boolean.FALSE, new String[]{"tablecontent","tableid","fieldid","filterjson","mainid","ischild","condition","flexpanelap1"});
    	String entityId = (String) getView().getFormShowParameter().getCustomParam("entityid");
		if (entityId != null) {
			this.getModel().setValue(ENTITY_SELECT, entityId);
		}
		String templateType = (String) getView().getFormShowParameter().getCustomParam("templateType");
		Map<String, String> tableMap = TemplateUtils.queryEntityByTypeId(templateType);
		Iterator<Map.Entry<String, String>> it =  tableMap.entrySet().iterator();
		int index = 0;
		List<ComboItem> l =new ArrayList<ComboItem>(tableMap.size());
		while(it.hasNext()){
			Map.Entry<String, String> kv = it.next();
			ComboItem item = new ComboItem();
			item.setId(kv.getKey());
			item.setValue(kv.getKey());
			item.setCaption(new LocaleString(kv.getValue()));
			l.add(item);
			if (index == 0) {
				this.getModel().setValue(ENTITY_SELECT, kv.getKey());
			}
			if(kv.getKey().equals(entityId)){
				this.getModel().setValue(ENTITY_SELECT, entityId);
			}
			index++;
		}
		ComboEdit comboEdit = (ComboEdit) this.getView().getControl(ENTITY_SELECT);
		comboEdit.setComboItems(l);
		TreeUtils.putCache(getPageCache(), BUTTON_CHANGE, Boolean.TRUE);
		initTree(Boolean.TRUE);
		initFZTree();
	
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		String formula =(String) getView().getModel().getValue(TYPE);
		int index = FormulaEditHelper.getCursorIndex(getView(),key, FORMULAR_FIELD);
        switch (key){
        case BUTTON_CHANGE:
			changeClick();
        	 break;
            case "btn_submit":  
                Map<String,Object> returnData = new HashMap<String,Object>();
                returnData.put(FORMULAR_FIELD, getView().getModel().getValue(FORMULAR_FIELD));
                returnData.put(FORMULAR_NAME_FIELD, getView().getModel().getValue(FORMULAR_NAME_FIELD));
                this.getView().setReturnData(returnData);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            case "add":
            	setValue("+",index);
            	setValueName("+",index);
                break;
            case "minu":
            	setValue("-",index);
            	setValueName("-",index);
                break;
            case "miv":
            	setValue("*",index);
            	setValueName("*",index);
                break;
            case "div":
            	setValue("/",index);
            	setValueName("/",index);
                break;
            case "khz":
            	setValue("(",index);
            	setValueName("(",index);
                break;
            case "khs":
            	setValue(")",index);
            	setValueName(")",index);
                break;
            case "wh":
            	setValue("if",index);
            	setValueName("if",index);
                break;
            case "mh":
            	setValue(",",index);
            	setValueName(",",index);
                break;
            case "buttonap":
            	setValue(">",index);
            	setValueName(">",index);
                break;
            case "buttonap1":
            	setValue(">=",index);
            	setValueName(">=",index);
                break;
            case "buttonap2":
            	setValue("<",index);
            	setValueName("<",index);
                break;
            case "buttonap3":
            	setValue("<=",index);
            	setValueName("<=",index);
                break;
            case "buttonap4":
            	setValue("=",index);
            	setValueName("=",index);
                break;
            case "buttonap5":
            	setValue("!=",index);
            	setValueName("!=",index);
            	break;
            case "buttonap6":
            	setValue("||",index);
            	setValueName("||",index);
            	break;
            case "buttonap7":
            	setValue("&&",index);
            	setValueName("&&",index);
                break;
            case "formulaadd":
            	if(formula.contains("Q")) {
            		
            		 TreeView rowTreeView = (TreeView) getView().getControl(Boolean.FALSE.equals(TreeUtils.getCache(getPageCache(), BUTTON_CHANGE, Boolean.class)) ? COLUMN_TREE : ROW_TREE);
            		 TreeView columnTreeView = (TreeView) getView().getControl(Boolean.FALSE.equals(TreeUtils.getCache(getPageCache(), BUTTON_CHANGE, Boolean.class)) ? ROW_TREE : COLUMN_TREE);	
            		    List<Map<String, Object>> rowListMap = rowTreeView.getTreeState().getSelectedNodes();
            		    List<Map<String, Object>> columnListMap = columnTreeView.getTreeState().getSelectedNodes();
            		    if (rowListMap.size() > 0 && columnListMap.size() > 0) {
            		        String row = (String) rowListMap.get(0).get("id");
            		        String column = (String) columnListMap.get(0).get("id");
            		        String rowText = (String) rowListMap.get(0).get("text");
            		        String columnText = (String) columnListMap.get(0).get("text");
            		        setValue(formula.replace("values", row + SEPARATOR + column),index);
    			        	setValueName(formula.replace("values", rowText + SEPARATOR + columnText),index);
            		    }	     
            	}
			     break;
            case "formulaadd1":
            		
           		 TreeView rowTreeView = (TreeView) getView().getControl("rowtree1");	
           		    List<Map<String, Object>> rowListMap = rowTreeView.getTreeState().getSelectedNodes();
           		    if (rowListMap.size() > 0 ) {
           		    
           		        String row = (String) rowListMap.get(0).get("id");
           		        String rowText = (String) rowListMap.get(0).get("text");
           		        setValue(formula.replace("values", row),index);
   			        	setValueName(formula.replace("values",rowText),index);
           		    }
			     break;
            	case "buttonap8":
    				FormShowParameter parameter = new FormShowParameter();
    				parameter.setFormId("tpo_table_show");
    				Map<String, Object> customParams = new HashMap<>(4);
    				parameter.setCustomParams(customParams);
    				StyleCss sc = new StyleCss();
    				sc.setHeight("580px");
    				sc.setWidth("960px");
    				parameter.getOpenStyle().setInlineStyleCss(sc);
    				parameter.getOpenStyle().setShowType(ShowType.Modal);
    				parameter.setCloseCallBack(new CloseCallBack(this, "save"));
    				getView().showForm(parameter);
				     break;
            	case "buttonap9":

            			String sql= getWhere();
            			setValue(formula.replace("values", sql),index);
            			this.getModel().setValue("mainid", "" );
            			this.getModel().setValue("tableid", "");
            			this.getModel().setValue("ischild","");
            			this.getModel().setValue("condition","");
                		this.getModel().setValue("fieldid", "" );
                		
                		Label label = (Label) getControl("buttonap8");             		
                		label.setText("");
                		// 清空成员变化
   					 List<ComboItem> l =new ArrayList<ComboItem>();
   					 ComboEdit comboEdit = (ComboEdit) this.getView().getControl("combofield1");
   					comboEdit.setComboItems(l);
   					this.getModel().getEntryEntity("entryentity").clear();
   					
   	
                    break;
            	default:
            		break;
        }


	}
	
	  /**
     * 关闭弹窗回调方法
     * 
     * @param closedCallBackEvent 关闭弹窗事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        if(closedCallBackEvent.getActionId().equals("save")){

            Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
        	setValue(map);
        }
    }
	
	private void setValue(Map<String, String> map) {
		
		if (null != map) {
			setColun(map);
			QFilter q1 = new QFilter("id","=",Long.parseLong(String.valueOf(map.get("tableid"))));
			QFilter q2 = new QFilter("entryentity.wherestate","=","1");
			QFilter[] filters = {q1,q2};
			DynamicObjectCollection collection = QueryServiceHelper.query(
					"tctb_custom_datasource",
					"id,bizname,name,subname,ischild,entryentity.id,entryentity.fieldname,entryentity.fieldsubname,entryentity.bizsubname",
					 filters);
			if (null != collection && collection.size()>0) {
				setComboItem(collection);
				
			}
		}
	}
	private void setColun(Map<String, String> map) {
		QFilter q1 = new QFilter("entryentity.id","=",Long.parseLong(String.valueOf(map.get("fieldid"))));
		QFilter[] filters = {q1};
		DynamicObjectCollection collection = QueryServiceHelper.query(
				"tctb_custom_datasource",
				"id,bizname,name,subname,ischild,condition,entryentity.id,entryentity.fieldname,entryentity.bizsubname",
				 filters);
		if (null != collection&& collection.size()>0) {
			DynamicObject d =(DynamicObject) collection.get(0);
    		String bizname = d.getString("bizname");
    		String name = d.getString("name");           		
    		String fieldname = d.getString("entryentity.fieldname");
    		String entryentity_bizsubname =d.getString("entryentity.bizsubname");
    		Label label = (Label) getControl("buttonap8");
    		
    		label.setText(bizname+"."+entryentity_bizsubname);
    		String subname = d.getString("subname");
    		String ischild = d.getString("ischild");
    		String condition = d.getString("condition");
            this.getModel().setValue("mainid", name);
    		this.getModel().setValue("tableid", subname ); //获取要操作的表单实体
    		this.getModel().setValue("ischild", ischild ); 
    		this.getModel().setValue("condition", condition ); 
    		this.getModel().setValue("fieldid", fieldname ); //最外层的实体字段
		}
	
	}
	private void setComboItem(DynamicObjectCollection collection) {
		 List<ComboItem> l =new ArrayList<ComboItem>();
		for (DynamicObject row : collection) {
			ComboItem item = new ComboItem();
			item.setId(row.getString("entryentity.fieldname"));
			item.setValue(row.getString("entryentity.fieldname"));
			item.setCaption(new LocaleString(row.getString("entryentity.bizsubname")));
			l.add(item);
		}
		ComboEdit comboEdit = (ComboEdit) this.getView().getControl("combofield1");
		comboEdit.setComboItems(l);
	}

	private String getWhere() {
		StringBuilder sb = new StringBuilder();
			String ischild = (String) this.getModel().getValue("ischild" );
     	    MainEntityType mainEntityType =null;
    	    if (ischild.equals("true")) {
 
        	    mainEntityType  = EntityMetadataCache.getDataEntityType((String) this.getModel().getValue("mainid" ));
    	    }else{

        	    mainEntityType  = EntityMetadataCache.getDataEntityType((String) this.getModel().getValue("tableid" ));
    	    }

    	    Map<String, EntityType> entityMap = mainEntityType.getAllEntities();
			String pk = "";
			String suPk = "";
			String fileName = (String) this.getModel().getValue("fieldid" );
			String tableid = (String) this.getModel().getValue("tableid" );
			String subTable = "";
			String fileNameStr = "";
			String mainTable ="";
    		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
			StringBuffer where = new StringBuffer();
			for (Map.Entry<String, EntityType> entry : entityMap.entrySet()) {
				EntityType entityType = entry.getValue();
				DataEntityPropertyCollection pros = entityType.getProperties();
				if (mainEntityType.getAlias().equals(entityType.getAlias())) {
					mainTable = entityType.getAlias();
					pk = entityType.getPrimaryKey().getAlias();
				}else{
					if (tableid.equals(entityType.getName())) {
						subTable = entityType.getAlias();
						suPk=entityType.getPrimaryKey().getAlias();
					}
				}
				for (IDataEntityProperty property : pros) {
					if(property.getDisplayName()!=null&&StringUtils.isNotEmpty(property.getAlias())){
						if (property.getName().equals(fileName)) {
							fileNameStr = " " + entityType.getAlias() + "." + property.getAlias() + " ";
						}
   				    for (int i = 0; i < entryRowCount; i++) {

   		   					String fieldName = (String) this.getModel().getValue("combofield1",i); //字段的名称
   		   					if (property.getName().equals(fieldName ) ) {
     	   						Object prefix= this.getModel().getValue("combofield",i);
     	   		    			Object operator =  this.getModel().getValue("combofield2",i);
     	   		    			Object text =  this.getModel().getValue("textfield",i);
     	   		    			Object suffix = this.getModel().getValue("combofield3",i);
     	   		    			Object connector =   this.getModel().getValue("combofield4",i);
     	   		    			if(null!=prefix)
     	   		    			{where.append(prefix);}
     	   		    			where.append(entityType.getAlias()).append('.').append(property.getAlias() );
      	   		    			if(null!= operator) {where.append(operator);}
     	   		    			if(null!= text) {where.append(text);}
     	   		    			if(null!= suffix) {where.append(suffix);}
     	   		    			if(null!= connector) {where.append(connector);}
     	   		    			where.append(' ');
   										}
   									}

    					
						}
						 
					}
					
				}
			if (ischild.equals("true")) {
				return sb.append("select ").append(fileNameStr).append(" from ").append(mainTable).append(", ").append(subTable).append(" where ")
						.append(mainTable).append('.').append(pk).append(" = ").append(subTable).append('.').append(suPk)
						.append(" and ").append(where).toString();	
			}else{
				return sb.append("select ").append(fileNameStr).append(" from ").append(mainTable).append(" where ")
						.append(where).toString();
				
			}
			

	}

	/**
	 * 设置公式，在指定位置增加新的公式内容
	 *
	 * @param values 要增加的公式
	 * @param index  要增加的位置
	 */
	private void setValue(String values, int index) {
		String currentFormular = (String) this.getModel().getValue(FORMULAR_FIELD);
		StringBuilder sb = new StringBuilder();
		sb.append(currentFormular);
		sb.insert(index, values);
		this.getModel().setValue(FORMULAR_FIELD, sb.toString());
		FormulaEditHelper.setCursorIndex(getView(), FORMULAR_FIELD, index + values.length());
	}

	/**
	 * 设置公式名称，在指定位置增加新的公式名称内容
	 *
	 * @param name  要增加的公式名称
	 * @param index 要增加的位置
	 */
	private void setValueName(String name, int index) {
		String formularName = getPageCache().get(FORMULAR_NAME);
		String formularCount = getPageCache().get(FORMULAR_COUNT);
		String currentFormular = (String) this.getModel().getValue(FORMULAR_FIELD);
		// 按照公式中替换的名称，拆分出每个公式名称
		List<String> names = new ArrayList<>();
		List<String> values = new ArrayList<>();
		if (null != formularName && null != formularCount) {
			names.addAll(Arrays.asList(formularName.split(NAME_SEPARATOR, -1)));
			values.addAll(Arrays.asList(formularCount.split(NAME_SEPARATOR, -1)));
			// 公式变化了，本次的改变就不记录了，只有按顺序的添加才记录
			if (!String.join("", names).equals(this.getModel().getValue(FORMULAR_NAME_FIELD))
					|| names.size() != values.size()) {
				return;
			}
		}
		String oldFormular = String.join("", values);
		int len = currentFormular == null ? -1 : currentFormular.length() - oldFormular.length();
		if (len < 0 || index + len > currentFormular.length()
				|| !oldFormular.equals(currentFormular.substring(0, index) + currentFormular.substring(index + len))) {
			return;
		}
		int tokenIndex = 0;
		int pos = 0;
		while (pos < index && tokenIndex < values.size()) {
			pos += values.get(tokenIndex++).length();
		}
		if (pos != index) {
			return;
		}
		values.add(tokenIndex, currentFormular.substring(index, index + len));
		names.add(tokenIndex, name);
		getPageCache().put(FORMULAR_NAME, String.join(NAME_SEPARATOR, names));
		getPageCache().put(FORMULAR_COUNT, String.join(NAME_SEPARATOR, values));
		this.getModel().setValue(FORMULAR_NAME_FIELD, String.join("", names));
		int nameIndex = 0;
		for (int i = 0; i <= tokenIndex; i++) {
			nameIndex += names.get(i).length();
		}
		FormulaEditHelper.setCursorIndex(getView(), FORMULAR_NAME_FIELD, nameIndex);
	}
	
	private void initTree(Boolean showType) {
		TreeUtils.putCache(getPageCache(), BUTTON_CHANGE, showType);
		String entityId = (String) getView().getModel().getValue(ENTITY_SELECT);
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
		ComboProp ewblxhProp = (ComboProp) mainPros.get(EWBLXH);
		TreeNode rowRoot = new TreeNode();
		rowRoot.setId("ROOT");
		rowRoot.setText(ResManager.loadKDString("根节点", "FormulaTempAddPlugin_0", "taxc-bdtaxr", new Object[0]));
		rowRoot.setParentid("");
		List<TreeNode> ewblNodeList = new ArrayList<TreeNode>();
		if (ewblxhProp != null) {
			List<ValueMapItem> listItem = ewblxhProp.getComboItems();
			for (ValueMapItem item : listItem) {
				TreeNode node = new TreeNode();
				node.setParentid("");
				node.setId(entityId + "#" + item.getValue());
				node.setText(item.getName().getLocaleValue());
				ewblNodeList.add(node);
			}
		}
		rowRoot.addChildren(ewblNodeList);
		List<TreeNode> childListNode = new ArrayList<TreeNode>();
		TreeNode columnRoot = new TreeNode();
		columnRoot.setId("ROOT");
		columnRoot.setText(ResManager.loadKDString("根节点", "FormulaTempAddPlugin_0", "taxc-bdtaxr", new Object[0]));
		columnRoot.setParentid("");
		for (IDataEntityProperty property : mainPros) {
			if (!BASE_FIELD_LAST.contains(property.getName()) && property.getDisplayName() != null) {
				TreeNode columnNode = new TreeNode();
				columnNode.setId(property.getName());
				columnNode.setParentid("");
				columnNode.setText(property.getDisplayName().getLocaleValue());
				childListNode.add(columnNode);
			}
		}
		columnRoot.addChildren(childListNode);
		if (showType) {
			TreeView rowTreeView = (TreeView) getView().getControl("rowtree");
			rowTreeView.deleteAllNodes();
			rowTreeView.addNode(rowRoot);
			TreeView columnTreeView = (TreeView) getView().getControl("columntree");
			columnTreeView.deleteAllNodes();
			columnTreeView.addNode(columnRoot);
			TreeUtils.expandAll(rowTreeView, rowRoot);
			TreeUtils.expandAll(columnTreeView, columnRoot);
		} else {
			TreeView rowTreeView = (TreeView) getView().getControl(COLUMN_TREE);
			rowTreeView.deleteAllNodes();
			rowTreeView.addNode(rowRoot);
			TreeUtils.expandAll(rowTreeView, rowRoot);
			TreeView columnTreeView = (TreeView) getView().getControl("rowtree");
			columnTreeView.deleteAllNodes();
			columnTreeView.addNode(columnRoot);
			TreeUtils.expandAll(columnTreeView, columnRoot);
		}
	}

	private void changeClick() {
		Boolean showType = (Boolean) TreeUtils.getCache(getPageCache(), BUTTON_CHANGE, Boolean.class);
		if (null != showType) {
			this.initTree(!showType);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (ENTITY_SELECT.equals(name)) {
			TreeUtils.putCache(getPageCache(), BUTTON_CHANGE, Boolean.TRUE);
			this.initTree(Boolean.TRUE);
			String entityId = (String) getView().getModel().getValue(ENTITY_SELECT);
			TreeUtils.putCache(getPageCache(), ENTITY_SELECT, entityId);
		}else if (TYPE.equals(name)) {
			
			String type =(String) this.getModel().getValue(TYPE);
			if("{S[values]}".equals(type)) {
				this.getView().setVisible(Boolean.TRUE, new String[]{"tablecontent"});
				this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3","flexpanelap1"});
			}else if("{Q[values]}".equals(type)) {
				this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap3"});
				this.getView().setVisible(Boolean.FALSE, new String[]{"tablecontent","flexpanelap1"});
			}else if("{C[values]}".equals(type)) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3","tablecontent","flexpanelap1"});
			}else if("{P[values]}".equals(type)) {
				this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});
				this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3","tablecontent"});
			}
			
			
		}
		
		
		
	}
	private void initFZTree() {
		List<TreeNode> nodeList = new ArrayList<>();
		String taxtype = (String) getView().getFormShowParameter().getCustomParam("templateType");
		String type = "0";
		if(null !=taxtype) {
			if(taxtype.startsWith("zzs")) {
				type = "1";
			}else if (taxtype.startsWith("qysds")) {
				type = "2";
			}else if (taxtype.equals("yhs")) {
				type = "3";
			}else if (taxtype.equals("fjsf")) {
				type = "4";
			}
		}
	
		
		QFilter[] filters = new QFilter[]{new QFilter("taxtype", "=",type)};
		DynamicObjectCollection collection = QueryServiceHelper.query("tpo_tcvat_assist_trees",
				"id,name", filters);
		for (DynamicObject v : collection) {
			TreeNode node = new TreeNode();
			node.setId(v.getString("id"));
			node.setText(v.getString("name"));
			node.setParentid("0");
			nodeList.add(node);
		}
		DynamicObjectCollection assist = QueryServiceHelper.query("tpo_tcvat_assist",
				"number,name,group", filters);
		if(assist==null || assist.isEmpty()) {
			return;
		}else {
			TreeView treeView = (TreeView) getView().getControl("rowtree1");
			treeView.deleteAllNodes();
			for (DynamicObject entry : assist) {
					String id =entry.getString("number");
					String name =entry.getString("name");
					String parentid =entry.getString("group");

					TreeNode node = new TreeNode();
					node.setId(id);
					node.setText(name);
					node.setParentid(parentid);
					nodeList.add(node);
			}
			TreeUtils.build(treeView, nodeList, getPageCache(), true);
			TreeUtils.checkFirstNode(getPageCache(), treeView);
			
			
		}
			}

}
