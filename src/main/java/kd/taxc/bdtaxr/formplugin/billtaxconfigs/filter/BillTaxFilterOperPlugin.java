/*
 * Drives a modal editor for bill filter conditions, where each grid row holds a left bracket,
 * field, comparison, value, right bracket and logic word. Before the form opens, it refreshes the
 * stored field list of the bill named in the custom params. It then rebuilds the rows from the
 * JSON list passed in. Clicking a value cell opens a lookup, combo or date picker chosen by the
 * field's property type. The picker's close callback uses an action id of the form "kind#row" to
 * write display text into value and the stored value into truevalue. On OK the rows are checked
 * and returned to the caller as JSON plus a readable description.
 */
package kd.taxc.bdtaxr.formplugin.billtaxconfigs.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.CommonConstant;
import kd.taxc.bdtaxr.common.util.FilterFields.FilterFieldsUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.vo.BillTaxFilterVo;
import kd.taxc.bdtaxr.common.vo.FieldsColumnVo;
import kd.taxc.bdtaxr.formplugin.billconfigs.BillFieldBean;
import kd.taxc.bdtaxr.formplugin.billconfigs.BillFieldsListPlugin;

/**
 * Acts as its own cell-click and F7-select listener, so registerListener must attach it to the
 * grid and both lookup fields before those events reach it.
 */
public class BillTaxFilterOperPlugin extends AbstractFormPlugin
		implements CellClickListener, BeforeF7SelectListener {

	private static final String BTNOK = "btnok";
	private static final String BTCANCEL = "btncancel";
	
	/**
	 * Keys of the entry grid and its columns; truevalue holds the stored value behind the text
	 * shown in value, and fieldtype the simple class name of the field's property type.
	 */
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String LEFT_BRACKET = "leftbracket";
	private static final String FIELD = "field";
	private static final String CONDITION = "condition";
	private static final String VALUE = "value";
	private static final String TRUEVALUE = "truevalue";
	private static final String RIGHT_BRACKET = "rightbracket";
	private static final String LOGIC = "logic";
	private static final String FIELDS_TYPE = "fieldtype";
	
	/**
	 * Page cache key under which getEqualId keeps the id of the "=" comparison type as a string.
	 */
	private static final String EQUAL_ID = "equalId";

	/**
	 * Custom parameter keys shared with the caller: billNumber names the bill whose fields are
	 * offered, callconditionjson carries the rows in and out, and callcondition carries the
	 * readable description out.
	 */
	public static final String BILLNUMBER = "billNumber";
	public static final String CALLCONDITION = "callcondition";
	public static final String CALLCONDITIONJSON = "callconditionjson";
	public static final String FILTERCOLUNMS = "filterColunms";
	/**
	 * Custom parameter that, when it is Boolean true, limits the field lookup to the bill's
	 * top-level properties.
	 */
	public static final String DISPLAY_HEADER = "display_header";

	/**
	 * Localized logic words, used by getFilterDesc to strip a trailing connector from the
	 * description.
	 */
	private String getOrCn() {
		return ResManager.loadKDString("或者", "BillTaxFilterOperPlugin_0", "taxc-bdtaxr", new Object[0]);
	}

	private String getAndCn() {
		return ResManager.loadKDString("并且", "BillTaxFilterOperPlugin_1", "taxc-bdtaxr", new Object[0]);
	}

	/**
	 * Action id prefixes for picker callbacks; settingBasedata and settingCombo both start with
	 * "setting", while dateSetting does not, so closedCallBack must test the "setting" prefix
	 * first and the date prefix in its else branch.
	 */
	private static final String SETTING = "setting";
	private static final String SETTING_BASEDATA = "settingBasedata";
	private static final String SETTING_COMBO = "settingCombo";
	private static final String DATE_SETTING = "dateSetting";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Depth passed to BillFieldsListPlugin when it checks and rebuilds the bill's field list.
		int totalLevel = 2;
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		String billNumber = (String) showParameter.getCustomParams().get(BILLNUMBER);
		BillFieldsListPlugin billFieldsListPlugin = new BillFieldsListPlugin();
		// An empty bill number cancels opening with a message, because every field lookup and the
		// filter-column map are keyed by it.
		if(StringUtils.isEmpty(billNumber)){
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("请匹配单据编码。", "BillTaxFilterOperPlugin_2", "taxc-bdtaxr", new Object[0]));
		}
		// Rebuilds and saves the field list only when BillFieldsListPlugin reports it out of date,
		// so the field lookup sees current fields.
		if(StringUtils.isNotBlank(billNumber) && billFieldsListPlugin.isUpdateFields(billNumber, totalLevel)) {
			List<BillFieldBean> billFieldList = billFieldsListPlugin.getEntityAllFields(billNumber, totalLevel, 1, null);
			billFieldsListPlugin.updateFieldProperty(billNumber, billFieldList);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BTNOK, BTCANCEL });

		EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
		grid.addCellClickListener(this);

		BasedataEdit field = (BasedataEdit) this.getControl(FIELD);
		field.addBeforeF7SelectListener(this);

		BasedataEdit conditionfield = (BasedataEdit) this.getControl(CONDITION);
		conditionfield.addBeforeF7SelectListener(this);

	}

	/**
	 * Fills one grid row per BillTaxFilterVo in the incoming JSON, reusing existing rows and
	 * appending new ones as needed; with no JSON the grid keeps its default rows.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 初始化控制根据callCondition进行初始化
		String json = (String) this.getView().getFormShowParameter().getCustomParams().get(CALLCONDITIONJSON);
		if (StringUtils.isEmpty(json)) {
			return;
		}
		List<BillTaxFilterVo> dtos = JsonUtil.fromJsonList(json, BillTaxFilterVo.class);

		DynamicObjectType dynamicObjectType = (DynamicObjectType) this.getModel().getEntryEntity(ENTRY_ENTITY)
				.getDynamicObjectType();
		for (int i = 0; i < dtos.size(); i++) {

			if (this.getModel().getEntryRowCount(ENTRY_ENTITY) <= i) {
				getModel().createNewEntryRow(ENTRY_ENTITY);
			}

			DynamicObject dyo = getModel().getEntryRowEntity(ENTRY_ENTITY, i);

			BillTaxFilterVo dto = dtos.get(i);

			// Bracket, field and condition are written directly and then through setValue, which
			// fires propertyChanged; that handler resets value and truevalue, so those two are
			// written afterwards with setValueFast to survive.
			dynamicObjectType.getProperty(LEFT_BRACKET).setValueFast(dyo, dto.getLeftBracket());
			dynamicObjectType.getProperty(FIELD).setValueFast(dyo, dto.getField());
			dynamicObjectType.getProperty(CONDITION).setValueFast(dyo, dto.getConditon());
			this.getModel().setValue(LEFT_BRACKET, dto.getLeftBracket(), i);
			this.getModel().setValue(FIELD, dto.getField(), i);
			this.getModel().setValue(CONDITION, dto.getConditon(), i);
			// A null-check comparison takes no operand, so the value cell of that row is disabled.
			if ("is null".equals(dto.getConditonNumber()) || "is not null".equals(dto.getConditonNumber())) {
				this.getView().setEnable(Boolean.FALSE, i, new String[]{VALUE});
			}

			dynamicObjectType.getProperty(VALUE).setValueFast(dyo, dto.getValueCn());
			// The stored value list is joined with CommonConstant.COMMA back into one string;
			// buildFilterDto splits it on the same separator.
			dynamicObjectType.getProperty(TRUEVALUE)
					.setValueFast(dyo, String.join(CommonConstant.COMMA + "", dto.getValue()));
			dynamicObjectType.getProperty(RIGHT_BRACKET).setValueFast(dyo, dto.getRightBracket());
			dynamicObjectType.getProperty(LOGIC).setValueFast(dyo, dto.getLogic());
			dynamicObjectType.getProperty(FIELDS_TYPE).setValueFast(dyo, dto.getFieldType());
		}
		// setValueFast bypasses the view, so the grid is refreshed once after all rows are filled.
		this.getView().updateView(ENTRY_ENTITY);
	}

	/**
	 * Acts only on the value column: it looks up the row's field in the bill's filter columns and
	 * opens the picker matching that field's property type. The row index goes into the action id,
	 * e.g. "settingBasedata#3", so the callback knows which row to fill.
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		Map<String, FieldsColumnVo> filterColumns = getFilterColumns();
		String key = cellClickEvent.getFieldKey();
		int index = cellClickEvent.getRow();
		if (!StringUtils.equalsIgnoreCase(key, VALUE)) {
			return;
		}

		Object field = getModel().getEntryRowEntity(ENTRY_ENTITY, index).get(FIELD);

		// A row without a field has no type to pick a value for, so the user is told to choose a
		// field first.
		if (ObjectUtils.isEmpty(field)) {
			this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择字段。", "BillTaxFilterOperPlugin_3", "taxc-bdtaxr", new Object[0]));
			return;
		}
		String fieldNumber = ((DynamicObject) field).getString("number");
		String fieldName = ((DynamicObject) field).getString("name");
		Object value = getModel().getEntryRowEntity(ENTRY_ENTITY, index).get(VALUE);
		FieldsColumnVo fieldsColumnVo = filterColumns.get(fieldNumber);
		// A field saved earlier but no longer among the filter columns cannot be resolved, so the
		// user is asked to configure it again.
		if (ObjectUtils.isEmpty(fieldsColumnVo)) {
			this.getView().showTipNotification(
                    String.format(ResManager.loadKDString(
                            "字段%s已发生改变或被删除，请重新配置。", "BillTaxFilterOperPlugin_4", "taxc-bdtaxr", new Object[0]), fieldName));
			return;
		}

		IDataEntityProperty fieldProperty = fieldsColumnVo.getFieldEntityProperty();

		if (fieldProperty instanceof BasedataProp) {
			openSettingPage(SETTING_BASEDATA + "#" + index, ((BasedataProp) fieldProperty).getBaseEntityId(), false,
					null);
		} else if (fieldProperty instanceof ComboProp) {
			// Combo values are copied into the assist table first, because the combo picker lists
			// that table.
			this.insertValue2AssistTable((ComboProp) fieldProperty);
			openSettingPage(SETTING_COMBO + "#" + index, "bdtaxr_combo_assist", false, null);
		} else if (fieldProperty instanceof DateTimeProp) {
			openDateSetting(DATE_SETTING + "#" + index, "bdtaxr_date_assist", value);
		} else if(fieldProperty instanceof AdminDivisionProp) {
			// Administrative-division fields use the base entity id held on FieldsColumnVo rather
			// than one read from the property.
			openSettingPage(SETTING_BASEDATA + "#" + index, fieldsColumnVo.getBaseEntityId(), false,
					null);
		}else if(fieldProperty instanceof BooleanProp) {
			// Boolean fields reuse the combo picker with a built yes/no list stored as "1" and
			// "0".
			this.insertValue2AssistTable((createComboProp()));
			openSettingPage(SETTING_COMBO + "#" + index, "bdtaxr_combo_assist", false, null);
		}
		
		// The property type name is recorded even when no picker branch matched.
		if (null != fieldProperty.getPropertyType()) {
			getModel().setValue(FIELDS_TYPE, fieldProperty.getPropertyType().getSimpleName(), index);
		}
	}

	/**
	 * A double click behaves exactly like a single click.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		cellClick(cellClickEvent);
	}

	/**
	 * Only the first change in the change set is used for the row index. Changing the field resets
	 * the condition to "=", re-enables and clears the value. Changing the condition clears the
	 * value. Typing a value copies it into truevalue as well.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		int index = e.getChangeSet()[0].getRowIndex();

		if (StringUtils.equalsIgnoreCase(propertyName, FIELD)) {
			this.getModel().setValue(CONDITION, getEqualId(), index);
			this.getView().setEnable(Boolean.TRUE, index, new String[]{VALUE});
			this.getModel().setValue(VALUE, null, index);
			this.getModel().setValue(TRUEVALUE, null, index);
		} else if (StringUtils.equalsIgnoreCase(propertyName, CONDITION)) {
			this.getModel().setValue(VALUE, null, index);
			this.getModel().setValue(TRUEVALUE, null, index);
		} else if (StringUtils.equalsIgnoreCase(propertyName, VALUE)) {
			getModel().setValue(TRUEVALUE, e.getChangeSet()[0].getNewValue(), index);
		}
	}

	/**
	 * Builds an in-memory combo with two items, yes stored as "1" and no stored as "0", for
	 * boolean fields.
	 */
	private ComboProp createComboProp() {
		ComboProp comboProp = new ComboProp();
		List<ValueMapItem> comboItems = new ArrayList<>();
		ValueMapItem itemOne = new ValueMapItem();
		itemOne.setName(new LocaleString(ResManager.loadKDString("是", "BillTaxFilterOperPlugin_5", "taxc-bdtaxr", new Object[0])));
		itemOne.setValue("1");
		ValueMapItem itemTwo = new ValueMapItem();
		itemTwo.setName(new LocaleString(ResManager.loadKDString("否", "BillTaxFilterOperPlugin_6", "taxc-bdtaxr", new Object[0])));
		itemTwo.setValue("0");
		comboItems.add(itemOne);
		comboItems.add(itemTwo);
		comboProp.setComboItems(comboItems);
		return comboProp;
	}
	
	/**
	 * Looks up the comparison type whose number is "=" once per page and caches its id; returns
	 * null if no such record exists, which leaves the condition empty.
	 */
	private Long getEqualId() {
		String id = getPageCache().get(EQUAL_ID);
		if(StringUtils.isEmpty(id)) {
			DynamicObject dyo = QueryServiceHelper.queryOne("bdtaxr_comparetype", "id", new QFilter[] { new QFilter("number", "=", "=") });
			if(null != dyo) {
				getPageCache().put(EQUAL_ID, String.valueOf(dyo.getLong("id")));
				return dyo.getLong("id");
			}else {
				return null;
			}
		}else {
			return Long.parseLong(id);
		}
	}

	/**
	 * For picker callbacks, the row index is parsed from the text after "#". Each selected row
	 * overwrites value and truevalue, so with the single-select pickers opened here one row fills
	 * the cell. The display text falls back to the primary key when the name is empty. Base data
	 * stores the primary key in truevalue, and combo stores the number, which
	 * insertValue2AssistTable set to the combo item value. The date picker returns a map whose
	 * "datetime" entry is formatted with DateUtils and used for both columns.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if (actionId.startsWith(SETTING)) {
			ListSelectedRowCollection collection = (ListSelectedRowCollection) evt.getReturnData();
			// An empty or null selection, such as a cancelled picker, leaves the row unchanged.
			if (null == collection || collection.size() == 0) {
				return;
			}
			String[] subs = evt.getActionId().split("#");
			int index = Integer.parseInt(subs[1]);
			for (int i = 0; i < collection.size(); i++) {
				String value = "";
				String trueValue = "";
				String pkId = String.valueOf(collection.get(i).getPrimaryKeyValue());
				getModel().setValue(VALUE, value + collection.get(i).getName(), index);
				if(StringUtils.isEmpty(collection.get(i).getName())){
					getModel().setValue(VALUE, value + pkId, index);
				}
				if(actionId.contains("Basedata")) {
					getModel().setValue(TRUEVALUE, trueValue + pkId, index);
				} else if(actionId.contains("Combo")) {
					getModel().setValue(TRUEVALUE, trueValue + collection.get(i).getNumber(), index);
				}
			}
		} else if (actionId.startsWith(DATE_SETTING)) {
			String[] subs = evt.getActionId().split("#");
			int index = Integer.parseInt(subs[1]);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) evt.getReturnData();
			if (!ObjectUtils.isEmpty(map)) {
				String date = DateUtils.format((Date) map.get("datetime"));
				getModel().setValue(VALUE, date, index);
				getModel().setValue(TRUEVALUE, date, index);
			}
		}
	}

	/**
	 * OK returns the rows to the parent only when checkBeforeReturn finds no incomplete row;
	 * otherwise the form stays open with the warning shown.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTNOK.equalsIgnoreCase(key)) {
			if (this.checkBeforeReturn()) {
				return;
			}
			Map<String, Object> ret = getConfig();
			this.getView().returnDataToParent(ret);
			this.getView().close();
		}
	}

	/**
	 * For the field lookup, passes the bill number on and filters the list to that bill's fields.
	 * It also drops entries whose number ends in ".number" or ".name".
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		if (StringUtils.equalsIgnoreCase(key, FIELD)) {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter numberFilter = new QFilter("billnumber", "=", getEntityNumber());
			formShowParameter.setCustomParam("billNumber", getEntityNumber());
			numberFilter.and("number", "not like", "%.number").and("number", "not like", "%.name");
			// 仅显示表头字段时，限定为单据头属性
			if(this.getView().getFormShowParameter().getCustomParam(DISPLAY_HEADER) instanceof Boolean && (Boolean) this.getView().getFormShowParameter().getCustomParam(DISPLAY_HEADER)) {
				// Adds a second filter keeping only the bill's top-level property names.
				formShowParameter.getListFilterParameter().getQFilters().add(addHeaderQFilter(getEntityNumber()));
			}
			formShowParameter.getListFilterParameter().getQFilters().add(numberFilter);
		}
	}

	/**
	 * 将Combo类型字段插入辅助表，便于弹出界面可以查询该字段值
	 * @param current
	 */
	private void insertValue2AssistTable(ComboProp current) {
		// Deletes the assist table's rows before saving the current combo's items, so the picker
		// lists only this field's values. Items with an empty name are skipped; each saved row
		// keeps the item's display name as name and its stored value as number.
		DeleteServiceHelper.delete("bdtaxr_combo_assist", null);
		List<DynamicObject> dyos = new ArrayList<>(10);
		for (ValueMapItem item : current.getComboItems()) {
			if (item.getName().isEmpty()) {
				continue;
			}
			DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("bdtaxr_combo_assist");
			dyo.set("name", item.getName());
			dyo.set("number", item.getValue());
			dyos.add(dyo);
		}
		SaveServiceHelper.save(dyos.toArray(new DynamicObject[dyos.size()]));
	}

	/**
	 * Opens the entity's F7 list form as a 960x580 modal lookup whose selection comes back through
	 * closedCallBack under the given action id. It stops with an error when the entity has no list
	 * form config or its type has no alias.
	 */
	private void openSettingPage(String actionId, String entityName, boolean isMultiSelect,
                                 ListFilterParameter listFilterParameter) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(entityName);
		FormConfig formConfig = FormMetadataCache.getListFormConfig(entityName);
		if (ObjectUtils.isEmpty(formConfig)) {
			this.getView().showErrorNotification(ResManager.loadKDString(
                    "打开异常。", "BillTaxFilterOperPlugin_7", "taxc-bdtaxr", new Object[0]));
			return;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		if (ObjectUtils.isEmpty(entityType.getAlias())) {
			this.getView().showErrorNotification(ResManager.loadKDString(
                    "已选择基础资料类型的表不存在，请检查。", "BillTaxFilterOperPlugin_8", "taxc-bdtaxr", new Object[0]));
			return;
		}
		parameter.setFormId(formConfig.getF7ListFormId());
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		parameter.getOpenStyle().setInlineStyleCss(css);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setShowTitle(false);
		parameter.setMultiSelect(isMultiSelect);
		parameter.setLookUp(true);
		parameter.setCustomParam("selectaction", "doOpenParent");
		parameter.setCustomParam("modeltype", "BaseFormModel");
		parameter.setCustomParam("isShowAllNoOrg", "true");
		parameter.setListFilterParameter(listFilterParameter);
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	/**
	 * Opens the date assist form modally, seeding it with the cell's current value under
	 * "datetime", the same key closedCallBack reads back.
	 */
	private void openDateSetting(String actionId, String entityName, Object date) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(entityName);
		parameter.setCaption(ResManager.loadKDString(
                "请选择日期", "BillTaxFilterOperPlugin_9", "taxc-bdtaxr", new Object[0]));
		parameter.setCustomParam("datetime", date);
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		parameter.setCloseCallBack(closeCallBack);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	private String getEntityNumber() {
		return (String) this.getView().getFormShowParameter().getCustomParam(BILLNUMBER);
	}

	/**
	 * Filter columns of the current bill keyed by field number, as matched in cellClick.
	 */
	private Map<String, FieldsColumnVo> getFilterColumns() {
		return FilterFieldsUtil.getFilterColumns(getEntityNumber());
	}

	/**
	 * 校验表数据
	 * @return
	 */
	private boolean checkBeforeReturn() {
		int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
		for (int i = 0; i < rowCount; i++) {
			if (null == getModel().getValue(FIELD, i) || null == getModel().getValue(CONDITION, i) 
					|| checkValue((DynamicObject) getModel().getValue(CONDITION, i), (String) getModel().getValue(VALUE, i))) {
				this.getView().showTipNotification(
                        String.format(ResManager.loadKDString(
                                "第%s行有必填内容未设置。", "BillTaxFilterOperPlugin_10", "taxc-bdtaxr", new Object[0]), (i + 1)));
				return true;
			}
		}
		return false;
	}

	/**
	 * 比较值，如果条件是IS NULL或是IS NOT NULL,那么就不需要校验值
	 * @param condition
	 * @param value
	 * @return
	 */
	private boolean checkValue(DynamicObject condition, String value) {
		String conditionNumber = condition.getString("number");
		if ("is null".equals(conditionNumber) || "is not null".equals(conditionNumber)) {
			return false;
		}
		return StringUtils.isEmpty(value);
	}

	/**
	 * 构造页面数据DTO
	 * 
	 * @return
	 */
	private List<BillTaxFilterVo> buildFilterDto() {
		int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
		List<BillTaxFilterVo> filterDtos = new ArrayList<>(10);
		for (int i = 0; i < rowCount; i++) {
			BillTaxFilterVo dto = new BillTaxFilterVo();
			dto.setLeftBracket((String) getModel().getValue(LEFT_BRACKET, i));
			DynamicObject condition = (DynamicObject) getModel().getValue(CONDITION, i);
			dto.setConditon(condition.getLong("id"));
			dto.setConditonCn(condition.getString("name"));
			dto.setConditonNumber(condition.getString("number"));
			DynamicObject field = (DynamicObject) getModel().getValue(FIELD, i);
			dto.setField(field.getLong("id"));
			dto.setFieldCn(field.getString("name"));
			dto.setFieldNumber(field.getString("number"));
			dto.setRightBracket((String) getModel().getValue(RIGHT_BRACKET, i));
			dto.setLogic((String) getModel().getValue(LOGIC, i));
			String truevalue = (String) getModel().getValue(TRUEVALUE, i);
			List<String> filterValues = new ArrayList<>(Arrays.asList((truevalue == null ? "" : truevalue).split(CommonConstant.COMMA + "")));
			if (filterValues.size() == 1 && StringUtils.isEmpty(filterValues.get(0))) {
				filterValues.add(0, (String) getModel().getValue(VALUE, i));
			}
			dto.setValue(filterValues);
			dto.setValueCn((String) getModel().getValue(VALUE, i));
			dto.setFieldType((String) getModel().getValue(FIELDS_TYPE, i));
			filterDtos.add(dto);
		}
		return filterDtos;
	}

	/**
	 * 回传当前页面的配置
	 * 
	 * @return
	 */
	private Map<String, Object> getConfig() {
		Map<String, Object> data = new HashMap<>();
		List<BillTaxFilterVo> dto = buildFilterDto();
		if (dto == null || dto.size() == 0) {
			return data;
		}
		data.put(CALLCONDITIONJSON, JsonUtil.toJson(dto));
		data.put(CALLCONDITION, getFilterDesc(dto));
		return data;
	}

	/**
	 * Joins each row's Chinese text with spaces and trims the result. A trailing logic word is
	 * then cut by two characters, the length of 并且 and 或者. For example "A 等于 1 并且" becomes "A 等于 1
	 * ", keeping the space before the word.
	 */
	private String getFilterDesc(List<BillTaxFilterVo> dtos) {
		StringBuilder sb = new StringBuilder();
		for (BillTaxFilterVo dto : dtos) {
			sb.append(dto.toCnString()).append(' ');
		}
		String desc = sb.toString().trim();
		if (desc.endsWith(getAndCn()) || desc.endsWith(getOrCn())) {
			desc = desc.substring(0, desc.length() - 2);
		}
		return desc;
	}

	/**
	 * Collects the names of the bill entity's direct properties and filters field numbers to that
	 * set, which keeps nested entry fields out of the lookup.
	 */
	private QFilter addHeaderQFilter(String entityNumber){
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		DataEntityPropertyCollection collection = mainEntityType.getProperties();
		List<String> list = collection.stream().map(o->o.getName()).collect(Collectors.toList());
		QFilter qFilter = new QFilter("number","in",list.toArray());
		return qFilter;
	}
}
