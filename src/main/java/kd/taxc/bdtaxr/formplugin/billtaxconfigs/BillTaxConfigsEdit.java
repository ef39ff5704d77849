/*
 * Drives the edit form for a tax-basis data-fetch configuration: it narrows F7 lookups, opens
 * modal condition-setting pages, and keeps dependent fields consistent when their source changes.
 * Lookups on element fields are limited to the bill picked as their source, and lookups on entry
 * rows are limited to the header country and the row's source group. Changing the country or the
 * calling bill asks for confirmation before dependent data is cleared, with the page cache
 * carrying the old value and a skip flag between propertyChanged, showConfirmTips and
 * confirmCallBack. The specific-product tab is shown or hidden from a dated, enabled country
 * record whenever the data is bound or the country changes.
 */
package kd.taxc.bdtaxr.formplugin.billtaxconfigs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.formplugin.billtaxconfigs.enums.BillTaxConfigsConfirmEnum;
import kd.taxc.bdtaxr.formplugin.billtaxconfigs.enums.BillTaxConfigsSettingEnum;

/**
* 计税依据取数配置-编辑页面插件类
*/
public class BillTaxConfigsEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener
        , TabSelectListener {

    private static final String CALLBILL = "callbill";
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String CALLCONDITION_ENTITY = "callcondition_entity";
    private static final String CALLCONDITION_SETTTING = "callcondition_settting";
    private static final String CONDITION = "condition";
    private static final String PRODUCT_FIELD = "productfield";
    private static final String ADDRESS_FIELD = "addressfield";
    private static final String SPECIFIC_FIELD = "specificfield";
    private static final String PRODUCT_SOURCE = "productsource";
    private static final String ADDRESS_SOURCE = "addresssource";
    private static final String SPECIFIC_SOURCE = "specificsource";
    private static final String BASTAX_DRC_COUNTRY = "bastax_drccountry";
    /**
     * Field keys whose F7 list is bound to a source bill; beforeF7Select uses membership here to
     * pick the bill-number filter path before any other branch.
     */
    public static final List<String> FIELD = Collections.unmodifiableList(
            Arrays.asList(PRODUCT_FIELD, ADDRESS_FIELD, SPECIFIC_FIELD));
    private static final String TABAP = "tabap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit productfieldEdit = this.getControl(PRODUCT_FIELD);
        productfieldEdit.addBeforeF7SelectListener(this);
        productfieldEdit.addAfterF7SelectListener(this);
        BasedataEdit bill = this.getControl(CALLBILL);
        bill.addBeforeF7SelectListener(this);
        BasedataEdit addressfieldEdit = this.getControl(ADDRESS_FIELD);
        addressfieldEdit.addBeforeF7SelectListener(this);
        addressfieldEdit.addAfterF7SelectListener(this);
        BasedataEdit specificfieldEdit = this.getControl(SPECIFIC_FIELD);
        specificfieldEdit.addBeforeF7SelectListener(this);
        specificfieldEdit.addAfterF7SelectListener(this);
        BasedataEdit productEdit = this.getControl("product");
        productEdit.addBeforeF7SelectListener(this);
        BasedataEdit partyEdit = this.getControl("party");
        partyEdit.addBeforeF7SelectListener(this);
        BasedataEdit processEdit = this.getControl("process");
        processEdit.addBeforeF7SelectListener(this);
        BasedataEdit valuerulesEdit = this.getControl("valuerules");
        valuerulesEdit.addBeforeF7SelectListener(this);
        BasedataEdit specificproductEdit = this.getControl("specificproduct");
        specificproductEdit.addBeforeF7SelectListener(this);
        Tab tab = (Tab)this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before data reaches the controls, so the single call-condition row and the specific
        // tab visibility are already right when the page first renders.
        super.beforeBindData(e);
        this.createCallconditionEntity();
        this.showSpecificProduct();
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Picks one of three filter strategies: element fields filter by their source bill,
        // callbill and setting-enum keys filter by their own rules, and product, valuerules and
        // specificproduct filter by the header country alone.
        String key = evt.getProperty().getName();
        if (FIELD.contains(key)) {
            // Starts from the product source and is replaced only for the address or specific
            // field, so productfield keeps the product-source default.
            DynamicObject billObject = (DynamicObject)this.getModel().getValue(PRODUCT_SOURCE);
            if (StringUtils.equalsIgnoreCase(evt.getProperty().getName(), ADDRESS_FIELD)) {
                billObject = (DynamicObject) this.getModel().getValue(ADDRESS_SOURCE);
            } else if (StringUtils.equalsIgnoreCase(evt.getProperty().getName(), SPECIFIC_FIELD)){
                billObject = (DynamicObject) this.getModel().getValue(SPECIFIC_SOURCE);
            }
            // With no source bill chosen the lookup is cancelled and a tip asks for the source
            // first, because the field list cannot be narrowed without a bill number.
            if (billObject != null) {
                String billNumber = billObject.getString("number");
                ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("业务要素字段", "BillTaxConfigsEdit_0", "taxc-bdtaxr"));
                // The bill number goes both to the list form as a custom parameter and into a
                // billnumber filter, so the list shows only fields of that bill.
                formShowParameter.setCustomParam("billNumber", billNumber);
                QFilter billNumberQ = new QFilter("billnumber", "=", billNumber);
                formShowParameter.getListFilterParameter().getQFilters().add(billNumberQ);
                // The address field further keeps only fields whose referenced entity is a country
                // or an administrative division.
                if (StringUtils.equalsIgnoreCase(evt.getProperty().getName(), ADDRESS_FIELD)) {
                    QFilter refentitykeyFilter = new QFilter("refentitykey", "in", new String []{"bd_country", "bd_admindivision"});
                    formShowParameter.getListFilterParameter().getQFilters().add(refentitykeyFilter);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务要素来源！", "BillTaxConfigsEdit_1", "taxc-bdtaxr"));
                evt.setCancel(true);
            }
        } else if (!StringUtils.equalsIgnoreCase(key, "product") && !StringUtils.equalsIgnoreCase(key, "valuerules") && !StringUtils.equalsIgnoreCase(key, "specificproduct") ) {
                // Entry-row lookups read the source on the grid's focused row; an empty source
                // cancels the lookup with the enum's message, since the list is filtered by that
                // source's group.
                if (BillTaxConfigsSettingEnum.getOperateKeylist().contains(key)) {
                    BillTaxConfigsSettingEnum settingEnum = BillTaxConfigsSettingEnum.getEnumByOperateKey(key);
                    EntryGrid entryentity = (EntryGrid)this.getControl(settingEnum.getEntity());
                    int focusRow = entryentity.getEntryState().getFocusRow();
                    DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(settingEnum.getSource(), focusRow);
                    if (ObjectUtils.isEmpty(dynamicObject)) {
                        this.getView().showTipNotification(settingEnum.getShowConfirm());
                        evt.setCancel(true);
                        return;
                    }

                    // The list is limited to records of the header country whose group equals the
                    // focused row's source id; both conditions are joined with and into one
                    // filter.
                    Object type = dynamicObject.get("id");
                    QFilter groupFilter = new QFilter("group", "=", type);
                    Long country = ((DynamicObject)this.getModel().getValue("country")).getLong("id");
                    QFilter filter = new QFilter("country", "=", country);
                    ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
                    formShowParameter.getListFilterParameter().getQFilters().add(filter.and(groupFilter));
                    // Uses the generic list F7 form and pre-selects the row's current value, or
                    // nothing when the cell is empty.
                    formShowParameter.setFormId("bos_listf7");
                    DynamicObject object = (DynamicObject)this.getModel().getValue(settingEnum.getOperateKey(), focusRow);
                    Long selectRow = ObjectUtils.isEmpty(object) ? null : object.getLong("id");
                    formShowParameter.setSelectedRow(selectRow);
                } else if ("callbill".equals(key)) {
                    // Only bills registered as enabled in the bill interface entity may be picked
                    // as the calling bill; their numbers build an in-filter on the list.
                    DynamicObject[] collection = BusinessDataServiceHelper.load("bastax_bill_interface", "bill", new QFilter[]{new QFilter("enable", "=", "1")});
                    List<String> billNumbers = new ArrayList(16);

                    for (DynamicObject dyo : collection) {
                        billNumbers.add(String.valueOf(dyo.getDynamicObject("bill").get("number")));
                    }

                    ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", billNumbers));
                }
            } else {
                // Product, valuerules and specificproduct lists only need the header country's id
                // as filter.
                Long countryId = ((DynamicObject)this.getModel().getValue("country")).getLong("id");
                QFilter filter = new QFilter("country", "=", countryId);
                ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
            }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // When the event comes from the callbill field, the filter grid is rebound to the chosen
        // bill's id as entity number and refreshed, so later condition editing shows that bill's
        // fields.
        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
        Object object = afterF7SelectEvent.getSource();
        if (object instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) object;
            if (StringUtils.equalsIgnoreCase(basedataEdit.getFieldKey(), CALLBILL)) {
                DynamicObject callBill =  ((DynamicObject) this.getModel().getValue(CALLBILL));
                String entityNumber = callBill.getString("id");
                filterGrid.setEntityNumber(entityNumber);
                getView().updateView(FILTERGRIDAP);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Confirm-enum keys go through the confirmation flow with the previous value from the
        // first change-set row. Every other branch clears values that were derived from a source
        // which has just changed, since they would no longer match the new source.
        String fieldKey = e.getProperty().getName();
        if (BillTaxConfigsConfirmEnum.getKeys().contains(fieldKey)) {
            DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
            this.showConfirmTips(fieldKey, oldValue);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.BEFOREF7_ELEMENT.getSource())) {
            // Resetting a row's source clears that row's looked-up value, which was filtered by
            // the old source's group.
            this.getModel().setValue(BillTaxConfigsSettingEnum.BEFOREF7_ELEMENT.getOperateKey(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.BEFOREF7_PARTY.getSource())) {
            this.getModel().setValue(BillTaxConfigsSettingEnum.BEFOREF7_PARTY.getOperateKey(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.PRODUCT.getSource())) {
            // A new product source invalidates both the chosen product field and the stored
            // condition text and JSON, since all were built from the old bill's fields.
            this.getModel().setValue(PRODUCT_FIELD, null);
            this.getModel().setValue(BillTaxConfigsSettingEnum.PRODUCT.getCondition(), null);
            this.getModel().setValue(BillTaxConfigsSettingEnum.PRODUCT.getConditionjson(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.PARTY.getSource())) {
            this.getModel().setValue(BillTaxConfigsSettingEnum.PARTY.getCondition(), null);
            this.getModel().setValue(BillTaxConfigsSettingEnum.PARTY.getConditionjson(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.ELEMENT.getSource())) {
            this.getModel().setValue(BillTaxConfigsSettingEnum.ELEMENT.getCondition(), null);
            this.getModel().setValue(BillTaxConfigsSettingEnum.ELEMENT.getConditionjson(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsSettingEnum.SPECIFIC.getSource())) {
            this.getModel().setValue(SPECIFIC_FIELD, null);
            this.getModel().setValue(BillTaxConfigsSettingEnum.SPECIFIC.getCondition(), null);
            this.getModel().setValue(BillTaxConfigsSettingEnum.SPECIFIC.getConditionjson(), null);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, ADDRESS_SOURCE)) {
            this.getModel().setValue(ADDRESS_FIELD, null);
        }
    }

    /**
     * @description 生成调用条件分录行根据调用条件字段值赋值
     */
    private void createCallconditionEntity() {
        // Rebuilds the call-condition entry as exactly one row at index 0; confirmCallBack and
        // closedCallBack write the condition column at row 0 and rely on this.
        this.getModel().deleteEntryData("callcondition_entity");
        int rowIndex = this.getModel().createNewEntryRow("callcondition_entity");
        this.getModel().setValue("condition", this.getModel().getValue("callcondition"), rowIndex);
    }

    /**
     * @description 修改字段值后提示
     */
    private void showConfirmTips(String fieldKey, DynamicObject oldValue) {
        // Uses the change flag in the page cache to tell a user edit from the code's own restore.
        // A user edit stores the old id (or an empty string when there was none) under the field
        // key and may ask for confirmation. A restore arrives with the flag at "true", so it only
        // resets the flag to "false" and shows nothing, which stops the restore from prompting
        // again.
        if (BillTaxConfigsConfirmEnum.getKeys().contains(fieldKey)) {
            BillTaxConfigsConfirmEnum confirmEnum = BillTaxConfigsConfirmEnum.getEnumByKey(fieldKey);
            if (!"true".equals(this.getPageCache().get(confirmEnum.getChange()))) {
                this.getPageCache().put(fieldKey, ObjectUtils.isEmpty(oldValue) ? "" : oldValue.getString("id"));
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                // A country change needs confirmation only when any of the five country-bound
                // entries has rows; with all empty the change is accepted and only the specific
                // tab visibility is recomputed.
                if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsConfirmEnum.COUNTRY.getKey())) {
                    DynamicObjectCollection productrows = this.getModel().getEntryEntity("product_entity");
                    DynamicObjectCollection addressrows = this.getModel().getEntryEntity("address_entity");
                    DynamicObjectCollection partyrows = this.getModel().getEntryEntity("party_entity");
                    DynamicObjectCollection elementrows = this.getModel().getEntryEntity("element_entity");
                    DynamicObjectCollection specificrows = this.getModel().getEntryEntity("specific_entity");
                    if ((!ObjectUtils.isEmpty(productrows) && productrows.size() > 0)
                            || (!ObjectUtils.isEmpty(partyrows) && partyrows.size() > 0)
                            || (!ObjectUtils.isEmpty(addressrows) && addressrows.size() > 0)
                            || (!ObjectUtils.isEmpty(elementrows) && elementrows.size() > 0)
                            || (!ObjectUtils.isEmpty(specificrows) && specificrows.size() > 0)) {
                        this.getView().showConfirm(confirmEnum.getShowConfirm(), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    } else {
                        this.showSpecificProduct();
                    }
                } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsConfirmEnum.CALLBILL.getKey())) {
                    Object callcondition = this.getModel().getValue("callconditionjson");
                    if (!ObjectUtils.isEmpty(callcondition)) {
                        this.getView().showConfirm(confirmEnum.getShowConfirm(), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    }
                }
            } else {
                this.getPageCache().put(confirmEnum.getChange(), "false");
            }

        }
    }

    /**
     * @description 提示消息回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is the field key passed to ConfirmCallBackListener, which ties the
        // answer back to the confirm enum.
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if (BillTaxConfigsConfirmEnum.getKeys().contains(fieldKey)) {
            BillTaxConfigsConfirmEnum billTaxConfigsEnum = BillTaxConfigsConfirmEnum.getEnumByKey(fieldKey);
            // On Yes the flag stays "false" and the data that depended on the old value is
            // cleared: all five entries for country, or the header call condition, its JSON and
            // row 0's condition for callbill.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put(billTaxConfigsEnum.getChange(), "false");
                if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsConfirmEnum.COUNTRY.getKey())) {
                    this.getModel().deleteEntryData("product_entity");
                    this.getModel().deleteEntryData("address_entity");
                    this.getModel().deleteEntryData("party_entity");
                    this.getModel().deleteEntryData("element_entity");
                    this.getModel().deleteEntryData("specific_entity");
                } else if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsConfirmEnum.CALLBILL.getKey())) {
                    this.getModel().setValue("callcondition", null);
                    this.getModel().setValue("callconditionjson", null);
                    this.getModel().setValue("condition", null,0);
                }
            } else {
                // On cancel the flag is set to "true" before the old value is written back, so the
                // propertyChanged that the restore triggers is passed through by showConfirmTips
                // without a second prompt. Example: country A to B, cancel, setValue restores A's
                // id, flag turns back to "false".
                this.getPageCache().put(billTaxConfigsEnum.getChange(), "true");
                this.getModel().setValue(fieldKey, this.getPageCache().get(fieldKey));
            }
            // Country visibility is recomputed after both answers, since either the new country
            // stands or the old one is back.
            if (StringUtils.equalsIgnoreCase(fieldKey, BillTaxConfigsConfirmEnum.COUNTRY.getKey())) {
                this.showSpecificProduct();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Setting buttons are plain operations: each one opens the condition page for its entry,
        // and a focused row without a source cancels the operation with the enum's message.
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing)args.getSource()).getOperateKey();
            if (BillTaxConfigsSettingEnum.getOperateKeylist().contains(operateKey)) {
                BillTaxConfigsSettingEnum settingEnum = BillTaxConfigsSettingEnum.getEnumByOperateKey(operateKey);
                EntryGrid entryentity = (EntryGrid)this.getControl(settingEnum.getEntity());
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject source = (DynamicObject)this.getModel().getValue(settingEnum.getSource(), focusRow);
                if (ObjectUtils.isEmpty(source)) {
                    this.getView().showTipNotification(settingEnum.getShowConfirm());
                    args.setCancel(true);
                    return;
                }
                // The source's id serves as the entity number whose fields the condition page
                // offers.
                String entityNumber = source.getString("id");
                this.openSettingPage(focusRow, entityNumber, settingEnum.getEntity(), settingEnum.getConditionjson(), settingEnum.getOperateKey());
            } else if (StringUtils.equalsIgnoreCase(operateKey, CALLCONDITION_SETTTING)) {//点击按钮打开新的页面设置计税依据调用字段条件
                // The header call-condition button needs a calling bill; its id and the current
                // condition JSON seed the page.
                Object callbill = this.getModel().getValue("callbill");
                Object  conditionjson = this.getModel().getValue("callconditionjson");
                if (ObjectUtils.isEmpty(callbill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择调用单据", "BillTaxConfigsEdit_2", "taxc-bdtaxr"));
                    args.setCancel(true);
                    return;
                }
                String entityNumber = ((DynamicObject)callbill).getString("id");
                this.openCallSettingPage(entityNumber, conditionjson, CALLCONDITION_SETTTING);
            }
        } else if (!(args.getSource() instanceof Save) && args.getSource() instanceof NewEntry) {
            String operateKey = ((NewEntry)args.getSource()).getOperateKey();
            if (ObjectUtils.isEmpty(this.getModel().getValue("country")) && (
                    StringUtils.equalsIgnoreCase("newentry_product", operateKey) ||
                            StringUtils.equalsIgnoreCase("newentry_party", operateKey) ||
                            StringUtils.equalsIgnoreCase("newentry_element", operateKey) ||
                            StringUtils.equalsIgnoreCase("newentry_specific", operateKey) )){
                this.getView().showTipNotification(ResManager.loadKDString("请先填写基本信息区域的国家或地区。", "BillTaxConfigsEdit_3", "taxc-bdtaxr"));
                args.setCancel(true);
                return;
            }
        }

    }
    /**
     * @description 保存后刷新计税依据调用条件字段区域
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Saving refreshes the model, so the one-row call-condition entry is rebuilt from the
        // saved value; the data-changed flag is then reset because that rebuild alone would mark
        // the page as modified.
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            this.createCallconditionEntity();
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * @description 配置条件回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id is the operate key given to CloseCallBack, which selects the entry or the
        // header that receives the returned conditions. A null return data means the page closed
        // without a result and nothing is written.
        String key = evt.getActionId();
        if (BillTaxConfigsSettingEnum.getOperateKeylist().contains(key)) {
            BillTaxConfigsSettingEnum settingEnum = BillTaxConfigsSettingEnum.getEnumByOperateKey(key);
            Map<String, Object> filterData = (Map)evt.getReturnData();
            if (filterData != null) {
                // Writes to the entity's current row, and expects it to still be the row that was
                // focused when the page was opened.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(settingEnum.getEntity());
                this.getModel().setValue(settingEnum.getCondition(), filterData.get("callcondition"), currentRowIndex);
                this.getModel().setValue(settingEnum.getConditionjson(), filterData.get("callconditionjson"), currentRowIndex);
            }
        } else if (StringUtils.equalsIgnoreCase(key, CALLCONDITION_SETTTING)) {
            Map<String, Object> filterData = (Map)evt.getReturnData();
            if (filterData != null) {
                // The header condition is also copied to row 0 of the call-condition entry so the
                // displayed row matches the header.
                this.getModel().setValue("callcondition", filterData.get("callcondition"));
                this.getModel().setValue("callconditionjson", filterData.get("callconditionjson"));
                this.getModel().setValue(CONDITION, filterData.get("callcondition"), 0);
            }
        }
    }


    /**
     * Returns filter fields of the entity whose full field name appears in the comma list, or an
     * empty list when the list is empty. Names are matched exactly without trimming: with "a,b" a
     * field named "a" is kept, but with "a, b" a field named "b" is not.
     */
    private List<FilterField> getBillFilterFields(String entityNumber, String billfieldnumber) {
        List<FilterField> list = new ArrayList();
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(mainType);
        if (!ObjectUtils.isEmpty(billfieldnumber)) {
                String [] numbers = billfieldnumber.split(",");
                List<String> fieldNumbers = Arrays.asList(numbers);
                list = filterFields.stream().filter(filterField -> fieldNumbers.contains(filterField.getFullFieldName())).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * @description 打开设置页面
     */
    protected void openSettingPage(int rowIndex, String entityNumber, String entityfield, String conditionjson, String actionId) {
        // Seeds the modal condition page with the bill id and the row's stored condition JSON; the
        // header display option is on only for the specific setting.
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_billtax_filter");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCaption(ResManager.loadKDString("转换条件配置", "BillTaxConfigsEdit_4", "taxc-bdtaxr"));
        formshowParameter.setCustomParam("billNumber", entityNumber);
        formshowParameter.setCustomParam("callconditionjson" , selectedRow.get(conditionjson));
        if (StringUtils.equalsIgnoreCase(actionId , BillTaxConfigsSettingEnum.SPECIFIC.getOperateKey())){
            formshowParameter.setCustomParam("display_header" , Boolean.TRUE);
        }else {
            formshowParameter.setCustomParam("display_header" , Boolean.FALSE);
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }

    /**
     * @description 打开调用条件设置页面
     */
    private void openCallSettingPage(String entityNumber, Object conditionjson, String actionId) {
        // Same modal condition page as openSettingPage, but always with the header shown and with
        // the caller's condition JSON instead of an entry row's.
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_billtax_filter");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCaption(ResManager.loadKDString("过滤条件配置", "BillTaxConfigsEdit_5", "taxc-bdtaxr"));
        formshowParameter.setCustomParam("display_header" , Boolean.TRUE);
        formshowParameter.setCustomParam("billNumber", entityNumber);
        formshowParameter.setCustomParam("callconditionjson" , conditionjson);
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }

    private List<String> getFilterColunms(String entityNumber) {
        // Reads the comma-separated field list configured for the bill entity and splits it; with
        // no configuration the result is an empty list.
        List<String> list = new ArrayList(10);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bdtaxr_bill_configs", "billfieldnumber", new QFilter[]{new QFilter("billentity", "=", entityNumber)});
        if (!ObjectUtils.isEmpty(dynamicObject)) {
            String  billfieldnumber = dynamicObject.getString("billfieldnumber");
            list = Stream.of(billfieldnumber.split(",")).collect(Collectors.toList());
        }
        return list;
    }

    private void showSpecificProduct(){
        // Keeps the specific tab only if the country has an audited, enabled record whose start
        // date has passed and whose end date is empty or not yet reached. An empty country puts a
        // null value into the country filter.
        Object country = this.getModel().getValue("country");
        QFilter countryFilter = new QFilter("country", "=", ObjectUtils.isEmpty(country)?null:((DynamicObject)country).get("id"));
        QFilter startDate = new QFilter("startdate", "<=", new Date());
        QFilter endDate = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", new Date()));
        QFilter STATUS = new QFilter("status", "=", "C");
        QFilter ENABLE = new QFilter("enable", "=", "1");
        if (QueryServiceHelper.exists(BASTAX_DRC_COUNTRY, new QFilter[]{STATUS, ENABLE, startDate, endDate, countryFilter})) {
            this.getView().setVisible(true, new String[]{"specific_tab"});
        } else {
            // Hiding the tab also deletes its rows and switches to the first tab page, so no
            // hidden data is saved and no hidden tab stays active.
            this.getView().setVisible(false, new String[]{"specific_tab"});
            this.getModel().deleteEntryData("specific_entity");
            Tab tab = this.getControl(TABAP);
            tab.activeTab("tabpageap");
        }
    }
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }
}
