/*
 * Lets a user build a filter over a chosen entity in a filter grid, then sends the parent view the
 * serialized filter plus a readable description. afterBindData fills the grid's columns from the
 * data-source entries of the table, caches a map from field captions to display names in the page
 * cache, and restores any saved filter JSON. beforeF7Select narrows and preselects lookup choices
 * per row. On OK, getConfig calls setDefaultFilter, which adds default book-type and bill-status
 * rows for vouchers and balances and turns typed accounting-dimension text into gl_assist ids
 * before serializing. The typed dimension rows are kept in a static map keyed by entity plus
 * bizname, so every instance of the plugin shares them.
 */
package kd.taxc.bdtaxr.formplugin.rule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.bdtaxr.common.constant.InvoiceTypeEnum;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 新建取数过滤描述界面
 */
public class BillFilterOperPlugin extends AbstractFormPlugin implements BeforeFilterF7SelectListener {
    /**
     * 实体编码读取参数
     */
    public static final String BillFilter_entityNumber = "entityNumber";
    /**
     * 实体id读取参数
     */
    public static final String BillFilter_entityId = "entityId";
    /**
     * 过滤参数
     */
    public static final String CustParamKey_FilterJson = "filterJson";
    /**
     * 过滤条件标识
     */
    public static final String KEY_FILTERDESCRIPTION = "filterdescription";
    /**
     * 过滤条件
     */
    public static final String KEY_FILTER_VALUE = "filtervalue";
    /**
     * 取消按钮
     */
    private static final String KEY_BTNCANCEL = "btncancel";
    /**
     * 确定按钮
     */
    private static final String KEY_BTNOK = "btnok";
    /**
     * Key of the filter grid control that every step reads from or writes to.
     */
    private static final String Key_filtergridap = "filtergridap";
    /**
     * 发票类型
     */
    private static final String BD_INVOICETYPE = "bd_invoicetype";
    /**
     * Base entity id that beforeF7Select uses to spot an organization field on the lookup entity,
     * so it can limit that field to the orgid passed in.
     */
    private static final String BOS_ORG = "bos_org";

    /**
     * Lookup entities that addExtendFilter limits to the current organization, or for public rules
     * to its account table.
     */
    private static final Set<String> ref_entity_ids = new HashSet<String>() {{
        add("bd_accountview");
    }};

    //对有些实体需要根据票据类型单独过滤
    private String INVOICE_TYPE = "";
    //替换缓存key
    private static final String REPLACE_MAP_KEY = "replaceMap";
    //原始核算维度过滤条件
    private static Map<String/*entity+bizname*/, List<SimpleFilterRow>> origin_input_condition = new HashMap<>();

    /**
     * Compare codes that packageFilter converts, together with compareTypes_stay_same; a dimension
     * row with any other code is left as typed.
     */
    private static final Set<String> compareTypes_need_merge = new HashSet<String>() {{
        add("67");
        add("83");
        add("59");
        add("58");
        add("60");
        add("211");
    }};

    /**
     * The in and not-in codes, which getQcp maps to "=" without changing the row's compare type.
     */
    private static final Set<String> compareTypes_stay_same = new HashSet<String>() {{
        add("17");
        add("34");
    }};

    /**
     * Compare code to localized caption, each with a leading space. packageFilter joins these
     * captions with id lists to build description replacements, so they must match how the
     * description shows each operator.
     */
    private Map<String, String> compareTypes_and_cn_name = new HashMap<String, String>() {{
        put("17", ResManager.loadKDString(" 在……中", "BillFilterOperPlugin_0", "taxc-bdtaxr", new Object[0]));
        put("34", ResManager.loadKDString(" 不在……中", "BillFilterOperPlugin_1", "taxc-bdtaxr", new Object[0]));
        put("67", ResManager.loadKDString(" 等于", "BillFilterOperPlugin_2", "taxc-bdtaxr", new Object[0]));
        put("83", ResManager.loadKDString(" 不等于", "BillFilterOperPlugin_3", "taxc-bdtaxr", new Object[0]));
        put("59", ResManager.loadKDString(" 包含", "BillFilterOperPlugin_4", "taxc-bdtaxr", new Object[0]));
        put("58", ResManager.loadKDString(" 不包含", "BillFilterOperPlugin_5", "taxc-bdtaxr", new Object[0]));
        put("60", ResManager.loadKDString(" 以……开始", "BillFilterOperPlugin_6", "taxc-bdtaxr", new Object[0]));
        put("211", ResManager.loadKDString(" 以……结束", "BillFilterOperPlugin_7", "taxc-bdtaxr", new Object[0]));
    }};


    /**
     * 等于
     */
    private static final String EQUEAL = "67";
    /**
     * 不等于
     */
    private static final String NOT_EQUEAL = "83";
    /**
     * 在……中
     */
    private static final String IN = "17";
    /**
     * 不在……中
     */
    private static final String NOT_IN = "34";
    /**
     * 以……开始
     */
    private static final String START_WITH = "60";
    /**
     * 以……结束
     */
    private static final String END_WITH = "211";
    /**
     * 包含
     */
    private static final String CONTAIN = "59";
    /**
     * 不包含
     */
    private static final String NOT_CONTAIN = "58";
    /**
     * 关系 %
     */
    private static final String PERCENT = "%";
    /**
     * 判断数字的正则
     */
    private static final String IS_DIGIT = "[0-9]+";

    /**
     * 凭证
     */
    private static final String GL_VOUCHER = "gl_voucher";
    /**
     * 科目余额表
     */
    private static final String GL_BALANCE = "gl_balance";
    /**
     * 账簿类型
     */
    private static final String ACCOUNT_TYPE = "bd_accountbookstype";
    /**
     * 账簿类型默认值
     */
    private static final String BOOK_TYPE_DEFAULT_VALUE = "1";
    /**
     * 单据状态默认值
     */
    private static final String STATUS_DEFAULT_VALUE = "C";

    /**
     * Registers the OK and cancel buttons for click and this plugin as the grid's lookup listener;
     * without the second call beforeF7Select would never run.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(KEY_BTNCANCEL, KEY_BTNOK);
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        filterGrid.addBeforeF7SelectListener(this);
    }

    /**
     * Runs before a lookup opens on a grid row: swaps the lookup entity for public rules, limits
     * choices by invoice type and organization, then preselects the values already chosen on that
     * row.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        // Rule type comes from the custom params; "public" changes both the account lookup entity
        // here and the account filter in addExtendFilter.
        Object ruletype = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        // Recomputed on every lookup from the entity number; a non-blank result is read as
        // comma-separated invoice type numbers.
        INVOICE_TYPE = InvoiceTypeEnum.getEnumByEntityId((String) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber));

        // For public rules the tdm_account lookup is served from tdm_account_summary instead.
        if ("public".equals(ruletype) && "tdm_account".equals(evt.getRefEntityId())) {

            evt.setRefEntityId("tdm_account_summary");
        }
        // 按实体对应的票据类型限制可选的发票类型
        if (BD_INVOICETYPE.equals(evt.getRefEntityId()) && StringUtil.isNotBlank(INVOICE_TYPE)) {
            // E.g. an INVOICE_TYPE of "a,b" limits the lookup to invoice types numbered a or b.
            QFilter q = new QFilter("number", "in",Arrays.asList(INVOICE_TYPE.split(",")));
            evt.addCustomQFilter(q);
        }

        // 按组织限制可选数据
        addExtendFilter(evt, ruletype);


        // Reads the grid's current rows so the lookup can match the row being edited.
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filteList = filterCondition.getFilterRow();

        // A row index past the end of the list means an earlier row has no data yet, so the user
        // is told which row and the lookup is cancelled.
        int rowIndex = evt.getRowIndex();
        if (rowIndex <= filteList.size()) {
            // 获取当前F7 所在行的 过滤字段
            SimpleFilterRow simpleFilterRow = null;
            // When the index equals the list size, get throws and the method returns, so the
            // lookup opens with its filters but no preselection.
            try {
                simpleFilterRow = filteList.get(rowIndex);
            } catch (Exception e) {
                return;
            }


            // 回显当前行已选的值
            List<FilterValue> value = simpleFilterRow.getValue();
            // Matches lookup rows whose key property is among this row's current values, so those
            // rows show as selected.
            QFilter q1 = new QFilter(evt.getRefPropKey(), "in", value.stream().map(FilterValue::getValue).collect(Collectors.toList()));
            QFilter q2 = null;

            // Scans the lookup entity's basedata fields and stops at the first that points to
            // bos_org (when an orgid is given) or to the invoice type (when INVOICE_TYPE is set);
            // if none matches, q2 stays null.
            String refEntityId = evt.getRefEntityId();
            EntityInfo entityById = MetadataUtil.getEntityById(refEntityId);
            List<EntityField> fieldList = entityById.getFieldList();
            for (EntityField entityField : fieldList) {
                String fieldType = entityField.getFieldType();
                if (!"Basedata".equals(fieldType)) {
                    continue;
                }
                // An organization field with no orgid parameter is skipped, and the scan goes on
                // to later fields.
                if (BOS_ORG.equals(entityField.getBaseEntityId())) {
                    Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
                    if (orgid == null) {
                        continue;
                    }
                    q2 = new QFilter(entityField.getFieldId(), "=", orgid);
                    break;
                } else if (BD_INVOICETYPE.equals(entityField.getBaseEntityId()) && StringUtil.isNotBlank(INVOICE_TYPE)) {
                    // Invoice type fields are matched through their number, using the same
                    // comma-split list as the lookup filter above.
                    q2 = new QFilter(entityField.getFieldId() + ".number", "in", Arrays.asList(INVOICE_TYPE.split(",")));
                    break;
                }
            }
            // Only ids are needed, since they feed setSelectedIds.
            DynamicObjectCollection ids = QueryServiceHelper.query(refEntityId, "id", new QFilter[]{q1, q2});
            evt.setSelectedIds(ids.stream().map(e -> e.get("id")).toArray());
            return;
        } else {
            // Row numbers shown to the user start at one, so index 2 is reported as row 3.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行之前存在配置行未配置数据的情况，请先配置好。", "BillFilterOperPlugin_8", "taxc-bdtaxr", new Object[0]), rowIndex + 1));
            evt.setCancel(true);
        }

    }

    /**
     * 按当前组织限制可选数据
     *
     * @param evt
     * @param ruletype
     */
    private void addExtendFilter(BeforeFilterF7SelectEvent evt, Object ruletype) {

        // 看对象是否在查询限制选择自身组织中 如果是 添加选择组织过滤条件
        if (ref_entity_ids.contains(evt.getRefEntityId())) {
            // orgid must be a numeric string here; it builds the base-data visibility filter of
            // bd_accountview for that organization.
            QFilter userQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("orgid")));
            // 公共规则按科目表过滤
            if ("public".equals(ruletype)) {
                // Public rules take the account table of one visible account and filter by that
                // table; if no account is visible, no filter is added.
                DynamicObject dyo = QueryServiceHelper.queryOne("bd_accountview", "accounttable", new QFilter[]{userQfilter});
                if (null == dyo) {
                    return;
                }
                evt.getCustomQFilters().add(new QFilter("accounttable", "=", dyo.getLong("accounttable")));
            } else {
                // 外部传入当前组织 只查询当前组织的数据
                evt.getCustomQFilters().add(userQfilter);
            }
        }

    }


    /**
     * Fills the grid once data is bound: columns first, then any saved filter. setDataFilter
     * relies on the columns that initFilterCondition sets.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The entity number drives the grid's entity, its columns and the invoice type limits;
        // with a blank number the grid stays as loaded.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber);
        // 有些实体需要根据票据使用的类型单独进行过滤
        INVOICE_TYPE = InvoiceTypeEnum.getEnumByEntityId(entityNumber);

        // The entity id must be passed as a Long, since it is cast directly and used as the
        // tableid of the data-source query.
        Long entityid = (Long) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityId);
        // 初始化的时候，就先把grid填充进去
        if (!StringUtils.isBlank(entityNumber)) {
            // Clears the rows and sets the columns before the saved filter is applied, so restored
            // rows meet the right column set.
            this.initFilterCondition(entityid, entityNumber);
            String filterJson = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_FilterJson);
            if (!StringUtils.isBlank(filterJson)) {
                this.setDataFilter(filterJson, entityNumber);
            }
        }

    }

    /**
     * Builds the grid's column list from the entity's filter columns, keeps only the fields listed
     * in this table's data-source entries with wherestate "1", renames their captions, and caches
     * old-to-new captions for the description text.
     */
    private void initFilterCondition(Long entityid, String entityNumber) {
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

        FilterCondition fc = filterGridState.getFilterCondition();
        // Starts from an empty row list so rows from an earlier load do not remain.
        fc.getFilterRow().clear();
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

        // For gl_balance, each listed field gets an alias before the filter columns are read.
        if (GL_BALANCE.equals(entityNumber)) {
            ((MainOrgProp) entityType.getFields().get("org")).setAlias("forgid");
            ((BasedataProp) entityType.getFields().get("booktype")).setAlias("fbooktypeid");
            ((BasedataProp) entityType.getFields().get("period")).setAlias("FPERIODID");
            ((BasedataProp) entityType.getFields().get("endperiod")).setAlias("FENDPERIODID");
            ((BasedataProp) entityType.getFields().get("accounttable")).setAlias("faccounttableid");
            ((BasedataProp) entityType.getFields().get("account")).setAlias("FACCOUNTID");
            ((FlexProp) entityType.getFields().get("assgrp")).setAlias("fassgrpid");
            ((CurrencyProp) entityType.getFields().get("currency")).setAlias("FCURRENCYID");
            ((UnitProp) entityType.getFields().get("measureunit")).setAlias("FMEASUREUNITID");
        }

        // Each column map carries at least type, fieldName and fieldCaption, which the loop below
        // reads and rewrites.
        List<Map<String, Object>> list = entityTypeUtil.getFilterColumns(entityType);

        //给实体的过滤字段添加显示名称
        QFilter tableid = new QFilter("tableid", "=", entityid);
        QFilter wherestate = new QFilter("wherestate", "=", "1");
        // Each entry gives a field name the rule may filter on and its business display name.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bdtaxr_datasource_entry", "fieldname,bizsubname", new QFilter[]{tableid, wherestate});
        List<Map<String, Object>> filterColumns = new ArrayList<>();

        Map<String, String> replaceMap = new HashMap<>();
        // Every column is checked against every entry, so a column that matches two entries is
        // added twice.
        for (Map<String, Object> filterColumn : list) {
            String type = (String) filterColumn.get("type");
            String fieldName = (String) filterColumn.get("fieldName");
            for (DynamicObject dynamicObject : dynamicObjects) {
                String bizsubname = dynamicObject.getString("bizsubname");
                if ("basedata".equals(type)) {
                    // A basedata column matches on its whole name or on the part before the first
                    // dot; e.g. "booktype.number" matches an entry named "booktype".
                    if (fieldName.equals(dynamicObject.getString("fieldname")) || fieldName.split("\\.")[0].equals(dynamicObject.getString("fieldname"))) {
                        String oldCaption = (String) filterColumn.get("fieldCaption");
                        // The basedata caption loses its dots, e.g. "A.B" becomes "AB", and the
                        // pair is kept so the same text can be swapped in the built description.
                        String newCaption = oldCaption.replace(".", "");
                        replaceMap.put(oldCaption, newCaption);
                        // For gl_voucher, a caption starting with the three-character entry prefix
                        // has that prefix dropped; the replace map still holds the dot-free form
                        // with the prefix.
                        if (entityNumber.equals(GL_VOUCHER) && newCaption.startsWith(ResManager.loadKDString("分录体", "BillFilterOperPlugin_9", "taxc-bdtaxr", new Object[0]))) {
                            newCaption = newCaption.substring(3);
                        }
                        filterColumn.put("fieldCaption", newCaption);
                        filterColumns.add(filterColumn);
                    }
                } else {
                    if (fieldName.equals(dynamicObject.getString("fieldname"))) {
                        // Other columns take the business display name as caption, and the map
                        // swaps the field's caption for it in the description.
                        replaceMap.put((String) filterColumn.get("fieldCaption"), bizsubname);
                        filterColumn.put("fieldCaption", bizsubname);
                        filterColumns.add(filterColumn);
                    }
                }
            }

        }

        // Stored as JSON so getConfig and packageFilter can read and extend it later in the same
        // page.
        this.getPageCache().put(REPLACE_MAP_KEY, JSON.toJSONString(replaceMap));

        filterGrid.setFilterColumns(filterColumns);

        filterGrid.setEntityNumber(entityNumber);
        // Sets the cleared condition as the grid value, then refreshes the control so the new
        // columns show.
        filterGrid.SetValue(fc);
        this.getView().updateView(Key_filtergridap);
    }

    /**
     * Rebuilds a FilterCondition from saved JSON and puts it in the grid after restoring the
     * original dimension rows.
     */
    private void setDataFilter(String dataFilter, String entityNumber) {
        Map<String, Object> filterConditionMap = (Map) SerializationUtils.fromJsonString(dataFilter, Map.class);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        // The serializer is given both the condition and row types so the nested row list can be
        // deserialized.
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        // 用缓存的原始条件还原核算维度过滤行
        updateAssgrpToOrigin(filterCondition, entityNumber);

        filterGrid.SetValue(filterCondition);
    }

    /**
     * 用缓存的原始条件还原核算维度过滤行的值和比较符
     *
     * @param filterCondition
     * @param entityNumber
     */
    private void updateAssgrpToOrigin(FilterCondition filterCondition, String entityNumber) {
        // The cache key is the entity parameter joined to the bizname parameter, the same key
        // setDefaultFilter writes.
        String bizName = (String) getView().getFormShowParameter().getCustomParam("bizname");
        // 获取来源
        String entity = (String) getView().getFormShowParameter().getCustomParam("entity");
        List<SimpleFilterRow> orginRows = origin_input_condition.get(entity + bizName);
        if (null == orginRows) {
            return;
        }
        // Cached rows are matched to assgrp rows by order; e.g. three assgrp rows with two cached
        // rows leave the third row as saved.
        Iterator<SimpleFilterRow> iterator = orginRows.iterator();
        for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
            if ("assgrp".equals(filterRow.getFieldName()) && iterator.hasNext()) {
                SimpleFilterRow orgin = iterator.next();
                filterRow.setValue(orgin.getValue());
                filterRow.setCompareType(orgin.getCompareType());
            }
        }

    }

    /**
     * OK returns the filter to the parent and closes; cancel closes without returning data.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_BTNOK.equalsIgnoreCase(key)) {
            returnDataToParent();
        } else if (KEY_BTNCANCEL.equalsIgnoreCase(key)) {
            this.getView().close();
        }
    }

    /**
     * getConfig runs before close because it reads the grid and page cache of this view.
     */
    private void returnDataToParent() {
        Map<String, Object> ret = getConfig();
        this.getView().returnDataToParent(ret);
        this.getView().close();
    }

    /**
     * Returns the serialized filter under filtervalue and its readable text under
     * filterdescription; both are empty strings when the grid has no rows.
     */
    private Map<String, Object> getConfig() {
        List<String> errors = new ArrayList<>();
        Map<String, Object> data = new HashMap<>();
        data.put(KEY_FILTER_VALUE, "");
        data.put(KEY_FILTERDESCRIPTION, "");
        // 返回序列化后的过滤条件, 还有过滤条件描述
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filteList = filterCondition.getFilterRow();

        // May add default rows and rewrite dimension rows, so it runs before serialization; only
        // the first error is shown, on the parent view, and the return still goes ahead.
        setDefaultFilter(filterGrid, filteList, errors);
        if (errors.size() != 0) {
            this.getView().getParentView().showTipNotification(errors.get(0));
        }

        if (filteList != null && !filteList.isEmpty()) {
            // Serializes the whole condition, default rows included, to a JSON map and then a
            // string; setDataFilter reads this JSON back.
            String modelType = "DynamicFormModel";
            DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
            DcJsonSerializer ser = new DcJsonSerializer(binder);
            binder.setWriteInheritFlag(true);
            Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
            String filterJson = SerializationUtils.toJsonString(filterConditionMap);

            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            // Builds the filter text from the entity type and condition; it uses field captions,
            // which the replace map then rewrites.
            FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
            filterBuilder.setUserService(new UserService());
            filterBuilder.setTimeService(new TimeService());
            filterBuilder.buildFilter(false);// 不需要替换真正的值
            String filter = filterBuilder.getFilterObject().getFilter();
            // 将字段名称替换显示名称
            String replaceMapStr = this.getPageCache().get(REPLACE_MAP_KEY);
            if (StringUtils.isNotBlank(replaceMapStr)) {
                // Duplicate keys keep the first value.
                Map<String, String> replaceMap = (Map) JSON.parseObject(replaceMapStr).entrySet()
                        .stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue(), (v1, v2) -> v1));
                List<Map.Entry<String, String>> entryList = new ArrayList<>(replaceMap.entrySet());
                // Longest keys go first so a caption that contains a shorter one is swapped whole;
                // e.g. with keys "AB" and "A", "AB" is replaced before "A" can break it up.
                entryList.sort((e1, e2) -> e2.getKey().length() - e1.getKey().length());
                for (Map.Entry<String, String> entry : entryList) {
                    filter = filter.replace(entry.getKey(), entry.getValue());
                }
            }
            // Removed once used, so the next load of the page builds a fresh map.
            getPageCache().remove(REPLACE_MAP_KEY);
            data.put(KEY_FILTER_VALUE, filterJson);
            data.put(KEY_FILTERDESCRIPTION, filter);
        }
        return data;
    }

    /**
     * 为所有隐藏字段设置默认值
     *
     * @param filterGrid
     * @param filteList
     */
    private void setDefaultFilter(FilterGrid filterGrid, List<SimpleFilterRow> filteList, List<String> errors) {
        // 仅用于 凭证 科目余额表
        if (GL_VOUCHER.equals(filterGrid.getEntityNumber()) || GL_BALANCE.equals(filterGrid.getEntityNumber())) {

            boolean isSetBookType = false;
            boolean isSetBillStatus = false;
            // Drops this key's cached rows first, so getOrDefault starts a new list and the cache
            // holds only this submission's dimension rows, in grid order.
            origin_input_condition.remove((String) getView().getFormShowParameter().getCustomParam("entity") + (String) getView().getFormShowParameter().getCustomParam("bizname"));
            for (SimpleFilterRow filterRow : filteList) {
                // Rows with no field name are skipped and count as neither book type nor bill
                // status.
                if (null == filterRow.getFieldName()) {
                    continue;
                }
                // Any field starting with booktype, e.g. booktype.number, counts as a user-set
                // book type.
                if (filterRow.getFieldName().startsWith("booktype")) {
                    isSetBookType = true;
                } else if (GL_VOUCHER.equals(filterGrid.getEntityNumber()) && filterRow.getFieldName().startsWith("billstatus")) {
                    isSetBillStatus = true;
                } else if ((GL_BALANCE.equals(filterGrid.getEntityNumber()) || GL_VOUCHER.equals(filterGrid.getEntityNumber())) && filterRow.getFieldName().equals("assgrp")) {
                    String entity = (String) getView().getFormShowParameter().getCustomParam("entity");
                    String bizName = (String) getView().getFormShowParameter().getCustomParam("bizname");
                    // The copy is taken before packageFilter runs, so it keeps the typed text and
                    // the compare type that getQcp may change to IN.
                    origin_input_condition.put(entity + bizName, getOrDefault(filterRow, entity + bizName));

                    // 处理核算维度过滤
                    packageFilter(filterRow, errors);
                }
            }
            // The default book-type row compares booktype.number with code EQUEAL against the main
            // book type; if no main book type exists the value is null.
            if (!isSetBookType) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(getMainBookId());
                filteList.add(new SimpleFilterRow("", EQUEAL, "booktype.number", "", "0", Collections.singletonList(filterValue)));
            }
            // 单据状态是已审核
            if (!isSetBillStatus && GL_VOUCHER.equals(filterGrid.getEntityNumber())) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(STATUS_DEFAULT_VALUE);
                // The default bill-status row uses compare code "105" with value "C" on
                // billstatus.
                filteList.add(new SimpleFilterRow("", "105", "billstatus", "", "0", Collections.singletonList(filterValue)));
            }
        }
    }

    /**
     * 获取主账簿
     */
    private String getMainBookId() {
        // Picks one account book type whose accounttype is "1" and returns its number, or null
        // when none exists.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ACCOUNT_TYPE, "number", new QFilter[]{new QFilter("accounttype", "=", "1")});
        return null == dynamicObject ? null : dynamicObject.getString("number");
    }

    /**
     * 把当前行追加到已缓存的原始条件中
     *
     * @param bizName
     * @return
     */
    private List<SimpleFilterRow> getOrDefault(SimpleFilterRow filterRow, String bizName) {
        // Appends to the list already cached under the key, or to a new list; the caller puts the
        // result back under the same key.
        List<SimpleFilterRow> temp = origin_input_condition.get(bizName);
        if (null == temp) {
            temp = new ArrayList<>();
        }
        temp.add(getOriginFilterRow(filterRow));
        return temp;
    }

    /**
     * 复制过滤行的比较符和值
     *
     * @param filterRow
     * @return
     */
    private SimpleFilterRow getOriginFilterRow(SimpleFilterRow filterRow) {
        // Only the compare type and value list are copied; the field name stays unset, and
        // updateAssgrpToOrigin matches rows by order, not by name.
        SimpleFilterRow originFilterRow = new SimpleFilterRow();
        originFilterRow.setCompareType(filterRow.getCompareType());
        originFilterRow.setValue(filterRow.getValue());
        return originFilterRow;
    }

    /**
     * 转换核算维度为assvals的查询条件
     *
     * @param filterRow
     * @param errors
     */
    private void packageFilter(SimpleFilterRow filterRow, List<String> errors) {
        // Turns each "dimension:detail" value of an assgrp row into gl_assist ids, sets them as
        // the row's values, and records a description replacement; on bad or unmatched input it
        // empties the row and adds an error.
        String compareType = filterRow.getCompareType();
        // Codes outside both sets leave the row exactly as typed.
        if (!compareTypes_need_merge.contains(compareType) && !compareTypes_stay_same.contains(compareType)) {
            return;
        }
        List<FilterValue> content = filterRow.getValue();
        List<FilterValue> cache = new ArrayList<>();
        Map<String, Long> queryJson = new LinkedHashMap<>();
        List<String> oldCaptionList = new ArrayList<>();
        StringBuilder values = new StringBuilder();
        for (FilterValue filter : content) {
            String value = (String) filter.getValue();
            // Collects the typed values, each followed by ';', for the readable description.
            values.append(value).append(';');
            if (value.contains(":")) {
                String[] assgrpAndDetail = value.split(":");
                // Exactly one colon is required, as in "物料:打印机"; "a:b:c" splits into three parts
                // and is rejected.
                if (assgrpAndDetail.length == 2) {
                    String assgrpName = assgrpAndDetail[0];
                    String detailName = assgrpAndDetail[1];
                    // 查询映射的辅助项目是否存在
                    DynamicObject assgrp = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield,valuesource,disprops", new QFilter[]{new QFilter("name", "=", assgrpName)});
                    if (null == assgrp) {
                        filterRow.setValue(cache);
                        errors.add(ResManager.loadKDString("输入的核算维度冒号左侧条件无匹配值，核算维度过滤条件已置空.", "BillFilterOperPlugin_10", "taxc-bdtaxr", new Object[0]));
                        return;
                    }
                    DynamicObjectCollection detail = null;
                    // Builds the detail query from the type's display property; without settings
                    // it matches on fullname.
                    QFilter qFilter = getFilterByDisplayproperty(assgrp.getString("disprops"), detailName);
                    try {
                        detail = QueryServiceHelper.query(assgrp.getString("valuesource"), "id", new QFilter[]{qFilter});
                        // 按显示属性查不到时 改用名称或长编码再查一次
                        if (null == detail || detail.size() == 0) {
                            if (qFilter.getProperty().equals("fullname")) {
                                qFilter = new QFilter("name", "=", detailName);
                                detail = QueryServiceHelper.query(assgrp.getString("valuesource"), "id", new QFilter[]{qFilter});
                            } else if (qFilter.getProperty().equals("longnumber")) {
                                String[] subs = detailName.split(",");
                                // 形如“长编码,名称”时只按长编码部分查询
                                if (subs.length == 2) {
                                    qFilter = new QFilter("longnumber", "=", subs[0]);
                                    detail = QueryServiceHelper.query(assgrp.getString("valuesource"), "id", new QFilter[]{qFilter});
                                }
                            }

                        }
                    } catch (Throwable e) {
                        // If the query throws, it retries on name for fullname, or on number with
                        // the part before the comma for a two-part longnumber value; any other
                        // case empties the row and stops.
                        if (qFilter.getProperty().equals("fullname")) {
                            qFilter = new QFilter("name", "=", detailName);
                            detail = QueryServiceHelper.query(assgrp.getString("valuesource"), "id", new QFilter[]{qFilter});
                        } else if (qFilter.getProperty().equals("longnumber") && detailName.split(",").length == 2) {
                            qFilter = new QFilter("number", "=", detailName.split(",")[0]);
                            detail = QueryServiceHelper.query(assgrp.getString("valuesource"), "id", new QFilter[]{qFilter});
                        } else {
                            filterRow.setValue(cache);
                            errors.add(ResManager.loadKDString("输入的核算维度冒号左侧条件无匹配值，核算维度过滤条件已置空.", "BillFilterOperPlugin_10", "taxc-bdtaxr", new Object[0]));
                            return;
                        }
                    }

                    // No matching detail empties the row and reports that the right side of the
                    // colon matched nothing.
                    if (null == detail || detail.size() == 0) {
                        filterRow.setValue(cache);
                        errors.add(ResManager.loadKDString("输入的核算维度冒号右侧条件无匹配值，核算维度过滤条件已置空.", "BillFilterOperPlugin_11", "taxc-bdtaxr", new Object[0]));
                        return;
                    }
                    // Also sets the row's compare type to IN for the like codes, so the ids found
                    // below are matched by membership.
                    String Qcp = getQcp(filterRow, compareType);
                    qFilter = null;
                    // Each matching detail gives one JSON text holding the flex field and its id;
                    // the texts are joined by OR on assvals, and the map is cleared so each text
                    // holds one pair.
                    for (DynamicObject dynamicObject : detail) {
                        queryJson.put(assgrp.getString("flexfield"), dynamicObject.getLong("id"));
                        String tempJson = packageQueryJson(queryJson, compareType);
                        if (null == qFilter) {
                            qFilter = new QFilter("assvals", Qcp, tempJson);
                        } else {
                            qFilter.or(new QFilter("assvals", Qcp, tempJson));
                        }
                        queryJson.clear();
                    }
                    // Assist rows whose assvals match become the new values; a value with no match
                    // is skipped without an error.
                    DynamicObjectCollection assgrpAssists = QueryServiceHelper.query("gl_assist", "id", new QFilter[]{qFilter});
                    if (null == assgrpAssists || assgrpAssists.size() == 0) {
                        continue;
                    }
                    for (DynamicObject assgrpAssist : assgrpAssists) {
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue(String.valueOf(assgrpAssist.getLong("id")));
                        oldCaptionList.add(String.valueOf(assgrpAssist.getLong("id")));
                        cache.add(filterValue);
                    }

                } else {
                    filterRow.setValue(cache);
                    errors.add(ResManager.loadKDString("输入的核算维度条件格式不正确，核算维度过滤条件已置空，正确格式如:物料:打印机.", "BillFilterOperPlugin_12", "taxc-bdtaxr", new Object[0]));
                    return;
                }
            } else if (value.matches(IS_DIGIT)) {
                return;
            } else {
                filterRow.setValue(cache);
                errors.add(ResManager.loadKDString("输入的核算维度条件格式不正确，核算维度过滤条件已置空，正确格式如:物料:打印机.", "BillFilterOperPlugin_12", "taxc-bdtaxr", new Object[0]));

                return;
            }
        }

        // 根据转换结果赋值
        if (cache.size() != 0) {
            filterRow.setValue(cache);
            // List toString gives "[101, 102]"; the brackets are cut and ", " becomes ";" to match
            // the key format.
            String oldCaption = oldCaptionList.toString();
            String replaceMapStr = this.getPageCache().get(REPLACE_MAP_KEY);
            Map<String, String> replaceMap;
            if (StringUtils.isNotBlank(replaceMapStr)) {
                replaceMap = (Map) JSON.parseObject(replaceMapStr).entrySet()
                        .stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue(), (v1, v2) -> v1));
            } else {
                replaceMap = new HashMap<>();
            }
            replaceMap.put(compareTypes_and_cn_name.get(filterRow.getCompareType()) + ' ' + oldCaption.substring(1, oldCaption.length() - 1).replace(", ", ";"), compareTypes_and_cn_name.get(compareType) + ' ' + values.toString().substring(0, values.length() - 1));
            // Saved back so getConfig swaps the id list in the description for the typed text.
            this.getPageCache().put(REPLACE_MAP_KEY, JSON.toJSONString(replaceMap));
        } else {
            filterRow.setValue(cache);
            errors.add(ResManager.loadKDString("输入的核算维度条件无匹配值，核算维度过滤条件已置空.", "BillFilterOperPlugin_13", "taxc-bdtaxr", new Object[0]));

        }

    }

    /**
     * 根据核算维度的显示属性生成明细查询条件
     *
     * @param displayproperty
     * @param value
     * @return
     */
    private QFilter getFilterByDisplayproperty(String displayproperty, String value) {
        // Starts from a fullname match, which is also the result for empty or missing display
        // settings and unknown dispprop codes.
        QFilter qFilter = new QFilter("fullname", "=", value);
        if (StringUtil.isEmpty(displayproperty)) {
            return qFilter;
        }
        Map<String, Object> map = (Map) SerializationUtils.fromJsonString(displayproperty, Map.class);

        // Reads disp.dispprop from the display-settings JSON: "1" matches the whole value on
        // longnumber, "2" on fullname, and "3" matches the part before the comma of an "a,b" value
        // on longnumber.
        if (null != map && null != map.get("disp") && null != ((Map<String, Object>) map.get("disp")).get("dispprop")) {
            String disprop = (String) ((Map<String, Object>) map.get("disp")).get("dispprop");
            switch (disprop) {
                case "1":
                    qFilter = new QFilter("longnumber", "=", value);
                    break;
                case "2":
                    qFilter = new QFilter("fullname", "=", value);
                    break;
                case "3":
                    String[] subs = value.split(",");
                    // For "3" with no comma or more than one, the fullname filter stays.
                    if (subs.length == 2) {
                        qFilter = new QFilter("longnumber", "=", subs[0]);
                    }
                    break;
                default:
                    break;
            }
            return qFilter;
        }
        return qFilter;
    }

    /**
     * 按操作符包装查询用的json
     *
     * @param map
     * @return
     */
    private String packageQueryJson(Map<String, Long> map, String compareType) {
        // Turns the map into a like pattern by code; for a JSON text {"k":7}, start-with gives
        // {"k":7%, end-with gives %"k":7}, contain and not-contain give %"k":7%, and other codes
        // return the whole text.
        String json = JsonUtil.toJson(map);
        if (START_WITH.equals(compareType)) {
            json = json.substring(0, json.length() - 1);
            return json + PERCENT;
        } else if (END_WITH.equals(compareType)) {
            json = json.substring(1);
            return PERCENT + json;
        } else if (CONTAIN.equals(compareType) || NOT_CONTAIN.equals(compareType)) {
            json = json.substring(1, json.length() - 1);
            return PERCENT + json + PERCENT;
        } else {
            return JsonUtil.toJson(map);
        }

    }

    /**
     * 比较符处理 模糊匹配时把过滤行比较符改为“在……中”
     *
     * @param filterRow
     * @param compareType
     * @return
     */
    private String getQcp(SimpleFilterRow filterRow, String compareType) {
        // Maps the row's code to the operator used on assvals; packageFilter only passes codes
        // from the two sets, and each has a case here. Not-equal and not-in return "=" and keep
        // their code on the row, so the negation applies to the ids found.
        switch (compareType) {
            case EQUEAL:
                return "=";
            case NOT_EQUEAL:
                return "=";
            case IN:
                return "=";
            case NOT_IN:
                return "=";
            case CONTAIN:
                filterRow.setCompareType(IN);
                return "like";
            case NOT_CONTAIN:
                filterRow.setCompareType(IN);
                return "not like";
            case START_WITH:
                filterRow.setCompareType(IN);
                return "like";
            case END_WITH:
                filterRow.setCompareType(IN);
                return "like";
            default:
                return null;
        }
    }

}
