/*
 * Runs a dialog in which the user builds a filter as rows of an entry grid, each with brackets, a
 * data source, a field, a compare condition, a value and a logic connector. The caller passes an
 * "entityId" map of data source ids to names, and optionally a filterJson list of FilterDto rows
 * that afterCreateNewData restores. Clicking the value cell opens a modal list picker;
 * closedCallBack writes the picked display names into value and the picked keys into truevalue.
 * propertyChanged chains resets so that changing a data source, field or condition clears the
 * cells that depend on it. On OK the rows are checked, turned into FilterDto objects and returned
 * to the parent as JSON plus a readable description.
 */
package kd.taxc.bdtaxr.formplugin.rule.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.CommonConstant;
import kd.taxc.bdtaxr.common.refactor.rule.rulecal.filter.FilterDto;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * The grid's cell-click events and the field and condition F7 events are routed to this plugin,
 * and closedCallBack receives what was picked in the lists that cellClick opens.
 */
public class SelfDefineFilterOperPlugin extends AbstractFormPlugin implements CellClickListener, BeforeF7SelectListener, AfterF7SelectListener {
    private static final String FILTER_DESCRIPTION = "filterdescription";
    private static final String FILTER_VALUE = "filtervalue";
    /**
     * Custom parameter key for a JSON list of FilterDto rows; when it is present,
     * afterCreateNewData uses it to refill the grid.
     */
    private static final String JSON = "filterJson";
    private static final String OK = "ok";
    private static final String CANCEL = "cancel";
    /**
     * 字段*
     */
    private static final String FIELD = "field";
    /**
     * 数据源 *
     */
    private static final String TABLE = "table";
    /**
     * 具体的值 *
     */
    private static final String VALUE = "value";
    /**
     * 值 实载值 *
     */
    private static final String TRUE_VALUE = "truevalue";
    /**
     * =*
     */
    private static final String EQUAL_ID = "equalId";
    private static final String LOGIC = "logic";
    /**
     * 分录 *
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 左括号 *
     */
    private static final String LEFT_BRACKET = "leftbracket";
    /**
     * 右括号 *
     */
    private static final String RIGHT_BRACKET = "rightbracket";
    private static final String TABLEID = "tableid";
    private static final String BIZ_NAME = "bizname";
    private static final String ENTITY_NAME = "entityname";
    private static final String BIZ_SUBNAME = "bizsubname";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_SUB_NAME = "fieldsubname";
    /**
     * Prefix shared by SETTING_BASEDATA and SETTING_COMBO, so closedCallBack can recognise both
     * kinds of picker result with one startsWith test.
     */
    private static final String SETTING = "setting";
    /**
     * Page cache key holding the grid row of the last condition F7, written in beforeF7Select and
     * read in afterF7Select.
     */
    private static final String INDEX = "index";
    private static final String SERIAL = "serial";
    /**
     * Action ids are built as prefix + "#" + row, for example "settingBasedata#3"; closedCallBack
     * splits on "#" to get the row and tests for "Basedata" or "Combo" to decide what goes into
     * truevalue.
     */
    private static final String SETTING_BASEDATA = "settingBasedata";
    private static final String SETTING_COMBO = "settingCombo";

    /**
     * Localized "or" connector; getFilterDesc compares it with the end of the description.
     */
    private String getOrCn() {
        return ResManager.loadKDString("或者", "SelfDefineFilterOperPlugin_0", "taxc-bdtaxr", new Object[0]);
    }

    private String getAndCn() {
        return ResManager.loadKDString("并且", "SelfDefineFilterOperPlugin_1", "taxc-bdtaxr", new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{OK, CANCEL});
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        grid.addCellClickListener(this);
        // The field F7 gets a before-listener so that only fields of the row's data source are
        // listed; the condition F7 gets both listeners, to filter compare types and then lock or
        // unlock the value cell.
        BasedataEdit amountfield = (BasedataEdit) getControl(FIELD);
        amountfield.addBeforeF7SelectListener(this);
        BasedataEdit conditionfield = (BasedataEdit) getControl("condition");
        conditionfield.addBeforeF7SelectListener(this);
        conditionfield.addAfterF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Map of data source id strings to names; its keys are parsed with Long.valueOf, so each
        // key must be a numeric string.
        Map<String, String> tableId2Name = (Map<String, String>) this.getView().getFormShowParameter().getCustomParams().get("entityId");
        if (tableId2Name != null && tableId2Name.size() != 0) {
            BasedataEdit basedataEdit = (BasedataEdit) getControl(TABLE);

            List<Long> collect = tableId2Name.keySet().stream().map(Long::valueOf).collect(Collectors.toList());
            // Limits the data source F7 to the ids the caller passed.
            basedataEdit.setQFilter(new QFilter("id", "in", collect));

            new ArrayList<>();
            // Presets row 0 to the map's first key; which key comes first depends on the map's
            // iteration order.
            getModel().setValue(TABLE, tableId2Name.keySet().iterator().next(), 0);
        }

        String json = (String) this.getView().getFormShowParameter().getCustomParams().get(JSON);
        if (StringUtil.isEmpty(json))
            return;
        List<FilterDto> dtos = JsonUtil.fromJsonList(json, FilterDto.class);
        // beginInit/endInit keep the restore from firing propertyChanged, which would otherwise
        // clear the field, condition and value just set on each row; updateView then redraws the
        // grid.
        getModel().beginInit();
        for (int i = 0; i < dtos.size(); i++) {
            // Creates a row only when the grid has fewer than i+1 rows, so rows that already exist
            // are reused.
            if (getModel().getEntryRowCount(ENTRY_ENTITY) <= i) {
                getModel().createNewEntryRow(ENTRY_ENTITY);
            }
            FilterDto dto = dtos.get(i);
            getModel().setValue(LEFT_BRACKET, dto.getLeftBracket(), i);
            getModel().setValue(TABLE, dto.getDataSource(), i);
            getModel().setValue(FIELD, dto.getField(), i);
            getModel().setValue("condition", dto.getConditon(), i);
            // The null tests take no value, so the value cell is locked, following the same rule
            // as afterF7Select.
            if ("is null".equals(dto.getConditonNumber()) || "is not null".equals(dto.getConditonNumber())) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{VALUE});
            }
            getModel().setValue(VALUE, dto.getValueCn(), i);
            // Joins the stored key list with commas, for example ["11","12"] becomes "11,12";
            // buildFilterDto splits it back on return.
            getModel().setValue(TRUE_VALUE, String.join(CommonConstant.COMMA + "", dto.getValue()), i);
            getModel().setValue(RIGHT_BRACKET, dto.getRightBracket(), i);
            getModel().setValue(LOGIC, dto.getLogic(), i);
        }
        getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Only the value column opens a picker; cellDoubleClick routes here as well.
        if (cellClickEvent.getFieldKey().equals(VALUE)) {
            IDataEntityProperty current = getCurrentEntityProp(cellClickEvent.getRow());
            DynamicObject condition = (DynamicObject) getModel().getValue("condition");

            if (null == condition) {
                return;
            }

            String qCp = condition.getString("number");
            if ("is null".endsWith(qCp) || "is not null".endsWith(qCp)) {
                return;
            }
            // "in" and "not in" open a multi-select list; every other condition allows a single
            // pick.
            boolean isMultiSelect = false;
            if ("in".equals(qCp) || "not in".equals(qCp)) {
                isMultiSelect = true;
            }
            int index = cellClickEvent.getRow();
            // A subquery picks a rule set; the action id uses the basedata prefix, so the rule
            // set's primary key becomes the true value.
            if ("subquery".equals(qCp)) {
                openSettingPage(SETTING_BASEDATA + "#" + index, "bdtaxr_rule_set", isMultiSelect, null);
                return;
            }
            // For a join the user picks a field from another data source: the row's own data
            // source is removed from the candidate ids, and datasource entries are filtered by the
            // remaining table ids.
            if ("left join".equals(qCp) || "inner join".equals(qCp)) {
                Map<String, String> tableId2Name = (Map<String, String>) this.getView().getFormShowParameter().getCustomParams().get("entityId");
                if (tableId2Name == null)
                    return;


                DynamicObject dataSource = (DynamicObject) getModel().getValue(TABLE);
                if (null != dataSource) {
                    tableId2Name.remove(dataSource.getString("id"));
                }
                List<Long> tableids = tableId2Name.keySet().stream().map(Long::valueOf).collect(Collectors.toList());
                QFilter idFliter = new QFilter(TABLEID, "in", tableids);
                ListFilterParameter parameter = new ListFilterParameter(Arrays.asList(idFliter), null);
                openSettingPage(SETTING_BASEDATA + "#" + index, "bdtaxr_datasource_entry", false, parameter);
                return;
            }
            // Otherwise the picker depends on the field's metadata type: basedata lists its own
            // entity, and combo copies its items into the assist entity and lists those. Other
            // types open nothing, so the value is typed into the cell.
            if (current instanceof BasedataProp) {
                BasedataProp property = (BasedataProp) current;
                openSettingPage(SETTING_BASEDATA + "#" + index, property.getBaseEntityId(), isMultiSelect, null);
            } else if (current instanceof ComboProp) {
                ComboProp property = (ComboProp) current;
                insertValue2AssistTable(property);
                openSettingPage(SETTING_COMBO + "#" + index, "bdtaxr_combo_assist", isMultiSelect, null);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only OK is handled; when validation fails the dialog stays open.
        if (OK.equalsIgnoreCase(key)) {
            if (checkBeforeReturn()) {
                return;
            }
            // The map holds filtervalue and filterdescription, or is empty when the grid has no
            // rows.
            Map<String, Object> ret = getConfig();
            this.getView().returnDataToParent(ret);
            this.getView().close();
        }
    }

    private Map<String, Object> getConfig() {
        Map<String, Object> data = new HashMap();
        List<FilterDto> dto = buildFilterDto();

        if (dto == null || dto.size() == 0) {
            return data;
        }

        data.put(FILTER_VALUE, JsonUtil.toJson(dto));
        data.put(FILTER_DESCRIPTION, this.getFilterDesc(dto));
        return data;
    }

    /**
     * Builds one FilterDto per grid row, in row order. It reads condition, data source and field
     * without null checks; checkBeforeReturn has already rejected rows that lack them when this is
     * reached from OK.
     */
    private List<FilterDto> buildFilterDto() {
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        List<FilterDto> filterDtos = new ArrayList<FilterDto>(10);
        for (int i = 0; i < rowCount; i++) {
            FilterDto dto = new FilterDto();
            dto.setLeftBracket((String) getModel().getValue(LEFT_BRACKET, i));

            DynamicObject condition = (DynamicObject) getModel().getValue("condition", i);
            dto.setConditon(condition.getLong("id"));
            dto.setConditonCn(condition.getString("name"));
            dto.setConditonNumber(condition.getString("number"));

            DynamicObject dataSource = (DynamicObject) getModel().getValue(TABLE, i);
            dto.setDataSource(dataSource.getLong("id"));
            dto.setDataSourceCn(dataSource.getString(BIZ_NAME));
            dto.setDataSourceNumber(dataSource.getString(ENTITY_NAME));

            DynamicObject field = (DynamicObject) getModel().getValue(FIELD, i);
            //如果字段来自本表字段,则传递数字为字段；反之则传递为  子表字段
            if (StringUtils.equals(dataSource.getString(ENTITY_NAME), field.getString(FIELD_SUB_NAME))) {
                dto.setFieldNumber(field.getString(FIELD_NAME));
            } else {
                // For example, with fieldsubname "t_sub" and fieldname "amount" the field number
                // becomes "t_sub.amount".
                dto.setFieldNumber(field.getString(FIELD_SUB_NAME) + "." + field.getString(FIELD_NAME));
            }
            dto.setField(field.getLong("id"));
            dto.setFieldCn(field.getString(BIZ_SUBNAME));
            dto.setRightBracket((String) getModel().getValue(RIGHT_BRACKET, i));
            dto.setLogic((String) getModel().getValue(LOGIC, i));
            String truevalue = (String) getModel().getValue(TRUE_VALUE, i);
            // A null truevalue is treated as empty before it is split on commas.
            List<String> filterValues = new ArrayList<String>(Arrays.asList((truevalue == null ? "" : truevalue).split(CommonConstant.COMMA + "")));
            // An empty truevalue splits to [""], so the displayed text is inserted in front of it;
            // typed text "abc" gives ["abc", ""].
            if (filterValues.size() == 1 && StringUtil.isEmpty(filterValues.get(0))) {
                filterValues.add(0, (String) getModel().getValue(VALUE, i));
            }
            dto.setValue(filterValues);
            dto.setValueCn((String) getModel().getValue(VALUE, i));
            filterDtos.add(dto);
        }
        return filterDtos;
    }

    /**
     * 返回中文描述
     */
    private String getFilterDesc(List<FilterDto> dtos) {
        // Joins each row's toCnString with spaces; the last row's connector is then trimmed off.
        StringBuilder sb = new StringBuilder();
        for (FilterDto dto : dtos) {
            sb.append(dto.toCnString()).append(" ");
        }
        //去除末尾多余的“并且”/“或者”
        String desc = sb.toString().trim();
        // Cuts two characters, which is the length of both default connector texts.
        if (desc.endsWith(getAndCn()) || desc.endsWith(getOrCn())) {
            desc = desc.substring(0, desc.length() - 2);
        }
        return desc;
    }

    /**
     * Resolves the metadata property behind the selected field. With no data source it clears the
     * row's condition, shows a tip and returns null; with no field it returns null. A dotted field
     * name keeps only the part before the first dot, for example "org.name" becomes "org", so the
     * lookup uses the top-level property.
     */
    private IDataEntityProperty getCurrentEntityProp(int row) {
        DynamicObject table = (DynamicObject) getModel().getValue(TABLE);
        if (null == table) {
            getModel().setValue("condition", null, row);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "SelfDefineFilterOperPlugin_2", "taxc-bdtaxr", new Object[0]));
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(table.getString(ENTITY_NAME));
        Map<String, IDataEntityProperty> entityTypeMap = entityType.getAllFields();
        DynamicObject field = (DynamicObject) getModel().getValue(FIELD);
        if (null == field)
            return null;
        String name = field.getString(FIELD_NAME);
        if (name.contains(".")) {
            name = name.split("\\.")[0];
        }
        return entityTypeMap.get(name);
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Every new filter row gets the first data source from the caller's map, as row 0 does in
        // afterCreateNewData.
        if (e.getEntryProp().getName().equals(ENTRY_ENTITY)) {
            Map<Long, String> tableId2Name = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParams().get("entityId");
            if (tableId2Name == null || tableId2Name.size() == 0)
                return;
            // Treats the last row as the one just added.
            int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY) - 1;
            getModel().setValue(TABLE, tableId2Name.keySet().iterator().next(), rowCount);

        }
    }

    /**
     * Deletes every record of the assist entity (the filter is null), then saves one record per
     * combo item that has a non-empty name. The item value is saved as number, and closedCallBack
     * reads it back as the true value.
     */
    private void insertValue2AssistTable(ComboProp current) {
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
     * Does nothing for an empty entity name. Otherwise it shows the list in the bos_listf7 form as
     * a modal, with a close callback carrying actionId so the result can be traced back to its
     * row; listFilterParameter may be null.
     */
    private void openSettingPage(String actionId, String entityName, boolean isMultiSelect, ListFilterParameter listFilterParameter) {
        if (StringUtil.isEmpty(entityName))
            return;

        ListShowParameter parameter = ShowFormHelper.createShowListForm(entityName, isMultiSelect);
        parameter.setFormId("bos_listf7");
        // 设置回调插件和回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setListFilterParameter(listFilterParameter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 弹出对话框
        this.getView().showForm(parameter);
    }


    /**
     * When the picker closes with nothing selected, the row is left unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        ListSelectedRowCollection collection = (ListSelectedRowCollection) evt.getReturnData();
        if (null == collection || collection.size() == 0)
        //dont select any
        {
            return;
        }
        if (actionId.startsWith(SETTING)) {
            String[] subs = evt.getActionId().split("#");
            // The row index is the part after "#" in the action id.
            int index = Integer.parseInt(subs[1]);
            //reset the value
            for (int i = 0; i < collection.size(); i++) {
                String pkId = String.valueOf(collection.get(i).getPrimaryKeyValue());
                // Each picked key is loaded as a datasource entry to find its tableid, which
                // getIniteValue uses to prefix join values with the table name.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, "bdtaxr_datasource_entry");
                String value = "";
                String trueValue = "";
                DynamicObject condition = (DynamicObject) getModel().getValue("condition");
                DynamicObject table = (DynamicObject) getModel().getValue(TABLE);
                // Returns the data source name plus "." for join conditions and an empty string
                // for all others.
                value = getIniteValue(condition, table, obj == null ? null : obj.getLong(TABLEID));

                // From the second pick on, the text and keys build on what the previous pass
                // wrote, adding a comma: picks A (11) and B (12) give value "A,B" and truevalue
                // "11,12".
                if (i != 0) {
                    //已经设置了值，设置后续的值多选
                    value = String.valueOf(getModel().getValue(VALUE, index)) + CommonConstant.COMMA;
                    trueValue = String.valueOf(getModel().getValue(TRUE_VALUE, index)) + CommonConstant.COMMA;

                }
                getModel().setValue(VALUE, value + collection.get(i).getName(), index);
                // A pick with no name shows its primary key instead.
                if (StringUtil.isEmpty(collection.get(i).getName())) {
                    getModel().setValue(VALUE, value + pkId, index);
                }

                // Set after VALUE because propertyChanged copies each new VALUE into TRUE_VALUE;
                // writing it last keeps the key rather than the display text. Basedata picks store
                // the primary key, and combo picks store the number, which is the combo value.
                if (actionId.contains("Basedata")) {
                    getModel().setValue(TRUE_VALUE, trueValue + pkId, index);
                } else if (actionId.contains("Combo")) {
                    getModel().setValue(TRUE_VALUE, trueValue + collection.get(i).getNumber(), index);
                }
            }
        }
    }

    /**
     * Returns "" when there is no condition; for joins it looks up the name of the picked entry's
     * table in the caller's map.
     */
    private String getIniteValue(DynamicObject condition, DynamicObject table, Long tableId) {
        String value = "";
        if (null == condition) {
            return value;
        }
        Map<Long, String> tableId2Name = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParams().get("entityId");

        String qCp = condition.getString("number");
        if ("left join".equals(qCp) || "inner join".equals(qCp)) {
            value = tableId2Name.get(String.valueOf(tableId)) + ".";
        }
        return value;
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        cellClick(cellClickEvent);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Lists only datasource entries whose tableid is the current data source; with no data
        // source the F7 is cancelled and a tip is shown.
        if (evt.getProperty().getName().equals(FIELD)) {
            DynamicObject table = (DynamicObject) getModel().getValue(TABLE);
            if (table == null)
            //if the info page not set the data source
            {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "SelfDefineFilterOperPlugin_2", "taxc-bdtaxr", new Object[0]));
                return;
            }
            QFilter tableid = new QFilter(TABLEID, "=", table.getLong("id"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(tableid);

        } else if (evt.getProperty().getName().equals("condition")) {
            // Offers only the compare types that suit the field's type, sorted by serial, and
            // caches the row for afterF7Select.
            QFilter conditionFilter = this.getConditionFilterByFieldType(evt.getRow());
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(conditionFilter);
            formShowParameter.getListFilterParameter().setOrderBy(SERIAL);
            this.getPageCache().put(INDEX, String.valueOf(evt.getRow()));
        }

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        // Runs after a condition is picked: the value cell of the cached row is locked for the
        // null tests and unlocked for every other condition. Nothing happens if no condition is
        // set or no row was cached.
        DynamicObject conditon = (DynamicObject) getModel().getValue("condition");
        if (null == conditon)
            return;
        String qcp = conditon.getString("number");
        if (StringUtil.isEmpty(this.getPageCache().get(INDEX)))
            return;
        int index = Integer.parseInt(this.getPageCache().get(INDEX));
        if ("is null".equals(qcp) || "is not null".equals(qcp)) {
            this.getView().setEnable(Boolean.FALSE, index, new String[]{VALUE});
            return;
        }

        this.getView().setEnable(Boolean.TRUE, index, new String[]{VALUE});
    }

    /**
     * Returns the filter on compare type numbers for a row. With no resolvable property, an "id"
     * field allows only join and subquery, and any other field gets an "in" filter with a null
     * list. Text and combo fields allow equality, set, null and string matching; decimal and date
     * fields swap string matching for ordering operators; basedata fields allow equality, set,
     * null and contain. Other property types return null. When the caller passed more than one
     * data source, join conditions are OR-ed into any non-null filter.
     */
    private QFilter getConditionFilterByFieldType(int row) {
        IDataEntityProperty current = getCurrentEntityProp(row);
        if (null == current) {
            DynamicObject field = (DynamicObject) getModel().getValue(FIELD, row);
            String name = field == null ? null : field.getString(FIELD_NAME);
            if (StringUtils.equals("id", name)) {
                return new QFilter("number", "in", Arrays.asList("left join", "inner join", "subquery"));
            } else {
                return new QFilter("number", "in", null);
            }
        }
        QFilter conditionFilter = null;
        if (current instanceof TextProp || current instanceof ComboProp) {
            conditionFilter = new QFilter("number", "in", Arrays.asList("=", "!=", "in", "not in", "is null", "is not null", "contain", "not contain", "start with", "end with", "subquery"));
        } else if (current instanceof DecimalProp || current instanceof DateTimeProp) {
            conditionFilter = new QFilter("number", "in", Arrays.asList("=", "!=", ">", ">=", "<", "<=", "in", "not in", "is null", "is not null", "subquery"));
        } else if (current instanceof BasedataProp) {
            conditionFilter = new QFilter("number", "in", Arrays.asList("=", "!=", "in", "not in", "is null", "is not null", "contain", "not contain", "subquery"));
        }

        Map<Long, String> tableId2Name = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParams().get("entityId");
        if (null != tableId2Name && tableId2Name.size() > 1 && conditionFilter != null) {
            conditionFilter = conditionFilter.or(new QFilter("number", "in", Arrays.asList("left join", "inner join")));
        }
        return conditionFilter;
    }

    /**
     * Returns true when no row other than the given one uses a left or inner join.
     */
    private boolean notJoinCondition(int row) {
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            if (i != row) {
                DynamicObject condition = (DynamicObject) getModel().getValue("condition", i);
                if (null != condition && ("left join".equals(condition.getString("number")) || "inner join".equals(condition.getString("number")))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Uses the row of the first change. The resets cascade: a new data source clears the field,
     * and that field change sets the condition to "=" and unlocks and clears the value; the
     * condition change then clears the value again. Typed values are mirrored into truevalue,
     * which closedCallBack overwrites with keys.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        int index = e.getChangeSet()[0].getRowIndex();
        if (FIELD.equals(propertyName)) {
            getModel().setValue("condition", getEqualId(), index);
            getView().setEnable(Boolean.TRUE, index, new String[]{VALUE}); // 字段重新选择时，Value变为可输入
            getModel().setValue(VALUE, null, index);
            getModel().setValue(TRUE_VALUE, null, index);
        } else if (TABLE.equals(propertyName)) {
            getModel().setValue(FIELD, null, index);  // 数据源重新选择时，字段清空
        } else if ("condition".equals(propertyName)) {
            getModel().setValue(VALUE, null, index);  // 判断符变化时，Value清空
            getModel().setValue(TRUE_VALUE, null, index);  // 判断符变化时，Value清空
        } else if (VALUE.equals(propertyName)) {
            getModel().setValue(TRUE_VALUE, e.getChangeSet()[0].getNewValue(), index); //Value变化时，TrueValue同步变化
        }
    }

    /**
     * Returns the id of the "=" compare type, querying it once and then caching it as a string in
     * the page cache; returns null when no such record exists.
     */
    private Long getEqualId() {
        String id = this.getPageCache().get(EQUAL_ID);
        if (StringUtil.isEmpty(id)) {
            DynamicObject dyo = QueryServiceHelper.queryOne("bdtaxr_comparetype", "id", new QFilter[]{new QFilter("number", "=", "=")});
            if (null != dyo) {
                this.getPageCache().put(EQUAL_ID, String.valueOf(dyo.getLong("id")));
                return dyo.getLong("id");
            }
        } else {
            return Long.parseLong(id);
        }
        return null;
    }

    /**
     * 返回前校验
     */
    public boolean checkBeforeReturn() {
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            if (null == getModel().getValue(TABLE, i) || null == getModel().getValue(FIELD, i)
                    || null == getModel().getValue("condition", i)) {
                int value = i + 1;
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s", "SelfDefineFilterOperPlugin_3", "taxc-bdtaxr", new Object[0]), (value)));
                return true;
            }

            if (checkValue((DynamicObject) getModel().getValue("condition", i), (String) getModel().getValue(VALUE, i))) {
                int value = i + 1;
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s", "SelfDefineFilterOperPlugin_3", "taxc-bdtaxr", new Object[0]), (value)));
                return true;
            }
        }
        return false;
    }

    /**
     * The null tests need no value; every other condition needs a non-empty value.
     */
    private boolean checkValue(DynamicObject condition, String value) {
        String qCp = condition.getString("number");
        if ("is null".equals(qCp) || "is not null".equals(qCp)) {
            return false;
        }
        return StringUtil.isEmpty(value);
    }
}
