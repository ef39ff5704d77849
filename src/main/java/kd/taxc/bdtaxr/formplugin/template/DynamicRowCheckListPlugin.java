/*
 * Modal page that edits the ordered list of dynamic-row check rules. The caller passes the
 * existing rules serialized in the checkEntry custom parameter, and each rule becomes a grid row
 * holding its enable flag, its description and the rule itself re-serialized. New opens a type
 * chooser, or goes straight to a type's setting form when only one type exists. Edit and
 * double-click open the setting form for the focused row's check type. closedCallBack writes the
 * returned rule into a new row or the focused row. OK rebuilds the rule objects from the rows and
 * returns them to the parent.
 */
package kd.taxc.bdtaxr.formplugin.template;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.bdtaxr.business.template.DynamicRowBizBusiness;
import kd.taxc.bdtaxr.common.enums.DynamicRowCheckTypeEnum;

/**
 * 动态行 - 检查分录 列表插件
 */
public class DynamicRowCheckListPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Key of the grid that holds one check rule per row.
     */
    public static final String ENTRYENTITY = "entryentity";  // 分录

    @Override
    public void initialize() {
        super.initialize();

        // Only btnok gets a click listener, and toolbar buttons arrive through itemClick.
        this.addClickListeners(new String[]{"btnok"}); // 确定按钮（单据头）
        this.addItemClickListeners(new String[]{"advcontoolbarap"}); // 工具栏
        AbstractGrid grid = this.getControl(ENTRYENTITY);
        // Registering this plugin lets a double-click on a row open the edit form.
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();

        // The checkEntry string must be serialized against the check entry entity type; a blank or
        // absent value leaves the grid empty.
        String checkEntryStr = (String) this.getView().getFormShowParameter().getCustomParam("checkEntry");
        if (StringUtils.isNotBlank(checkEntryStr)) {
            Object[] objects = DynamicObjectSerializeUtil.deserialize(checkEntryStr, DynamicRowBizBusiness.getCheckEntryEntityType());
            if (objects != null && objects.length > 0) {
                List<DynamicObject> checkEntry = Arrays.stream(objects).map(v -> (DynamicObject) v).collect(Collectors.toList());
                for (DynamicObject entry : checkEntry) {
                    // One row is created per deserialized rule, in the order they were passed.
                    int rowIndex = model.createNewEntryRow(ENTRYENTITY);
                    model.setValue("enable", entry.getBoolean("entryenable"), rowIndex);
                    model.setValue("description", entry.get("description"), rowIndex);
                    // Each row stores its rule as a one-element serialized array, the same format
                    // returnData and getRuleObject read back at index 0.
                    model.setValue("rule", DynamicObjectSerializeUtil.serialize(new Object[]{entry}, entry.getDynamicObjectType()), rowIndex);
                }
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // btnok is the only control whose clicks are registered here.
        if(key.equals("btnok")){
            this.returnData();
        }
    }

    /**
     * 仅仅返回 检查规则 分录。当前页面 编号，类型，描述 只用于视觉展示
     */
    private void returnData(){
        // The returned collection is built fresh from the grid on every OK.
        DynamicObjectCollection checkEntry = new DynamicObjectCollection();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObject entry = null;
        int size = entryEntity.size();
        for(int i = 0; i < size; i++){
            entry  = entryEntity.get(i);
            // A row whose rule string yields no object is skipped, so fewer rules than rows can be
            // returned.
            Object[] ruleObjs = DynamicObjectSerializeUtil.deserialize((String) entry.get("rule"), DynamicRowBizBusiness.getCheckEntryEntityType());
            if(ruleObjs != null && ruleObjs.length > 0){
                DynamicObject rule = (DynamicObject)ruleObjs[0];
                // The grid's enable checkbox overrides the entryenable stored inside the
                // serialized rule, because users toggle it in the grid.
                rule.set("entryenable", entry.get("enable"));
                // seq is renumbered from the grid order starting at 1, so the third row gets seq 3
                // whatever seq the rule carried before.
                rule.set("seq", i + 1);
                checkEntry.add(rule);
            }
        }
        // The parent receives the collection through its close callback, then this page closes.
        this.getView().returnDataToParent(checkEntry);
        this.getView().close();

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if(key.equals("btnnew")){
            this.selectCheckType();
        }else if(key.equals("btnedit")){
            this.editCheckRule();
        }else if(key.equals("btndel")){
            this.deleteCheckRule();
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent event) {
        this.editCheckRule();
    }

    // 选择 动态行检查-规则类型
    private void selectCheckType(){
        // With a single check type the chooser is skipped and that type's setting form opens
        // directly. Otherwise bdtaxr_dynrow_checktype is shown, and its returned map is handled
        // under the selectCheckType action.
        if(DynamicRowCheckTypeEnum.values().length == 1){
            this.addCheckRule(DynamicRowCheckTypeEnum.values()[0]);
        }else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("bdtaxr_dynrow_checktype");
            // Copying this page's custom parameters passes the caller's context on to the opened
            // form.
            showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectCheckType"));
            this.getView().showForm(showParameter);
        }
    }

    // 新增 动态行检查-动态行检查-规则
    private void addCheckRule(DynamicRowCheckTypeEnum checkType) {
        // checkType is null when getEnum finds no match for the chosen rule type, and then nothing
        // opens.
        if(checkType == null)
            return;

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Each check type names its own setting form.
        showParameter.setFormId(checkType.getSettingFormId());
        showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        // The addCheckRule action routes the returned rule into a new grid row.
        showParameter.setCloseCallBack(new CloseCallBack(this, "addCheckRule"));
        this.getView().showForm(showParameter);
    }

    // 编辑 动态行检查-动态行检查-规则
    private void editCheckRule() {
        AbstractGrid grid = this.getView().getControl(ENTRYENTITY);
        // The focus row index is -1 when no row is focused.
        int rowIndex = grid.getEntryState().getFocusRow();
        if(rowIndex == -1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DynamicRowCheckListPlugin_0", "taxc-bdtaxr", new Object[0]));
        }else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if(rowIndex > -1){
                String ruleStr = (String) this.getModel().getValue("rule", rowIndex);
                // The rule's checktype picks the setting form to open. If the rule string cannot
                // be read or the type is unknown, nothing opens and no message is shown.
                DynamicObject rule = this.getRuleObject(ruleStr);
                if(rule != null){
                    String checkType = rule.getString("checktype");
                    DynamicRowCheckTypeEnum checkTypeEnum = DynamicRowCheckTypeEnum.getEnum(checkType);
                    if(checkTypeEnum != null){
                        showParameter.setFormId(checkTypeEnum.getSettingFormId());
                        showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
                        // The current serialized rule is passed under the rule key for the setting
                        // form to read.
                        showParameter.setCustomParam("rule", ruleStr);
                        // The editCheckRule action writes the result back into the row focused at
                        // callback time.
                        showParameter.setCloseCallBack(new CloseCallBack(this, "editCheckRule"));
                        this.getView().showForm(showParameter);
                    }
                }

            }else{
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DynamicRowCheckListPlugin_0", "taxc-bdtaxr", new Object[0]));
            }
        }
    }

    /**
     * Returns the first deserialized object or null, matching the one-element array each row
     * stores.
     */
    private DynamicObject getRuleObject(String ruleStr) {
        Object[] ruleObjs = DynamicObjectSerializeUtil.deserialize(ruleStr, DynamicRowBizBusiness.getCheckEntryEntityType());
        if(ruleObjs != null && ruleObjs.length > 0){
            return (DynamicObject)ruleObjs[0];
        }
        return null;
    }

    // 删除 动态行检查-动态行检查-规则
    private void deleteCheckRule(){
        AbstractGrid grid = this.getView().getControl(ENTRYENTITY);
        int rowKey = grid.getEntryState().getFocusRow();
        int count = this.getModel().getEntryRowCount(ENTRYENTITY);
        // Both an unfocused grid and an empty grid give the same tip instead of deleting anything.
        if(rowKey < 0 || count <= 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DynamicRowCheckListPlugin_0", "taxc-bdtaxr", new Object[0]));
        }else {
            // The focused row index is the row deleted.
            this.getModel().deleteEntryRow(ENTRYENTITY, rowKey);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if("selectCheckType".equals(event.getActionId())){ // 选择 动态行检查-规则类型
            Object returnObj = event.getReturnData();
            if(returnObj != null){
                // Only ruletype is read from the returned map; it is resolved to a check type and
                // opens that type's setting form.
                Map<String, Object> map = (Map<String, Object>)returnObj;
                String ruleType = (String)map.get("ruletype");
                DynamicRowCheckTypeEnum checkType = DynamicRowCheckTypeEnum.getEnum(ruleType);
                this.addCheckRule(checkType);
            }
        }else if("addCheckRule".equals(event.getActionId())){ // 增加 动态行检查-规则
            Object returnObj = event.getReturnData();
            if(returnObj != null){
                // The setting form is expected to return the rule itself as a DynamicObject.
                DynamicObject entry = (DynamicObject)returnObj;
                IDataModel model = this.getModel();
                int rowIndex = model.createNewEntryRow(ENTRYENTITY);
                setEntryValue(entry, rowIndex);
            }
        }else if("editCheckRule".equals(event.getActionId())){ // 编辑 动态行检查-规则
            Object returnObj = event.getReturnData();
            if(returnObj != null){
                DynamicObject entry = (DynamicObject)returnObj;
                AbstractGrid grid = this.getView().getControl(ENTRYENTITY);
                // The edited rule replaces the contents of the currently focused row.
                int rowIndex = grid.getEntryState().getFocusRow();
                setEntryValue(entry, rowIndex);
            }
        }
    }

    /**
     * Writes only the description and the serialized rule into the row, and leaves the grid's
     * enable column untouched.
     */
    private void setEntryValue(DynamicObject entry, int rowIndex){
        IDataModel model = this.getModel();
        // 动态行检查-检查规则-描述
        model.setValue("description", entry.get("description"), rowIndex);
        // 动态行检查-检查规则-规则
        model.setValue("rule", DynamicObjectSerializeUtil.serialize(new Object[]{entry}, entry.getDynamicObjectType()), rowIndex);
    }


}
