/*
 * Saves a template type record from the form and adds entity rows to it through a modal entity
 * picker. A click on the save item checks that the number is unique, loads the existing record or
 * creates a new one, copies the header fields and the entry rows onto it, saves it and closes the
 * view. A click on the add item opens the picker form with a close callback, and closedCallBack
 * appends one entry row for each item the picker returns. Rows have to be added this way before
 * saving, because save stops when the entry is empty.
 */
package kd.taxc.bdtaxr.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TemplateTypePlugin extends AbstractFormPlugin implements ICloseCallBack {


    @Override
    public void registerListener(EventObject e) {

        // Both toolbars are registered so that itemClick receives clicks from the main toolbar and
        // from the row toolbar.
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addItemClickListeners(new String[]{"rowtoolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("save".equals(key)) {
            // 校验模板类型编码不重复
            Object id = getModel().getValue("id");
            Object number = this.getModel().getValue("number");
            // The filter matches the number. When an id is present it also excludes that id, so
            // re-saving an existing record with its own number is not counted as a duplicate. For
            // example, record 5 with number T1 queries number = T1 and id != 5.
            QFilter qFilter = new QFilter("number", "=", number);
            if (id != null) {
                qFilter = qFilter.and(new QFilter("id", "!=", id));
            }
            DynamicObjectCollection dycs = QueryServiceHelper.query(this.getView().getEntityId(), "id,name", new QFilter[]{qFilter});
            // Any matching row stops the save before anything is written.
            if (dycs != null && (!dycs.isEmpty())) {
                this.getView().showErrorNotification(ResManager.loadKDString("模板类型编码不能重复", "TemplateTypePlugin_0", "taxc-bdtaxr", new Object[0]));
                return;
            }
            DynamicObject saveObj = null;
            // A non-blank id means the record is updated in place. Otherwise a new object is
            // created and its id is set to the number value.
            if (id != null && (!"".equals(id.toString().trim()))) {
                saveObj = BusinessDataServiceHelper.loadSingle(id, this.getView().getEntityId());
            } else {
                saveObj = BusinessDataServiceHelper.newDynamicObject(this.getView().getEntityId());
                saveObj.set("id", number);
            }
            saveObj.set("number", number);
            saveObj.set("name", getModel().getValue("name"));
            saveObj.set("maintable", getModel().getValue("maintable"));
            saveObj.set("uniquetype", getModel().getValue("uniquetype"));
            saveObj.set("taxtype", getModel().getValue("taxtype"));
            // 服务模板实体集合
            DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
            // This check runs after the header fields are copied but before the save, so an empty
            // entry leaves nothing persisted.
            if (entryEntities == null || entryEntities.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先添加实体。", "TemplateTypePlugin_1", "taxc-bdtaxr", new Object[0]));
                return;
            }
            saveObj.set("entryentity", entryEntities);
            SaveServiceHelper.save(new DynamicObject[]{saveObj});
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TemplateTypePlugin_2", "taxc-bdtaxr", new Object[0]));
            // Clears the model's changed flag before the view is closed.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
        if ("add".equals(key)) { // 添加实体
            //获取表单参数
            FormShowParameter formShowParameter = new FormShowParameter();
            //设置标识
            formShowParameter.setFormId("tpo_entity_tree");
            //打开在模态
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id equals the picker's form id, and closedCallBack dispatches on that
            // value.
            CloseCallBack closeCallBack = new CloseCallBack(this, "tpo_entity_tree");
            formShowParameter.setCloseCallBack(closeCallBack);
            getView().showForm(formShowParameter);
        }
        if ("del".equals(key)) {

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("tpo_entity_tree".equals(event.getActionId())) {
            // The picker's return data is read as a list of maps with "id" and "name" keys. Null
            // means nothing was returned, and no rows are added.
            List<Map<String, String>> list = (List<Map<String, String>>) event.getReturnData();
            if (list == null) {
                return;
            }
            for (Map<String, String> map : list) {
                // Each returned item becomes a new row with no check against existing rows, so
                // picking the same entity twice yields two rows.
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("entityid", map.get("id"), index);
                this.getModel().setValue("entityname", map.get("name"), index);

            }

        }
    }
}
