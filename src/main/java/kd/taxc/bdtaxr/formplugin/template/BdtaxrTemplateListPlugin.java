/*
 * List plugin for tax templates. The delete button removes the selected templates, their formula
 * records and the matching bdtaxr_template_main rows. The disable and enable buttons rewrite the
 * enable field of the selected records. Both paths take primary keys from the selected rows of
 * billlistap, act through service helpers, then notify the user and refresh the list. An empty
 * selection stops with a message before any data is read or changed.
 */
package kd.taxc.bdtaxr.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BdtaxrTemplateListPlugin extends AbstractListPlugin {
    private static final String ID = "id";
    private static final String DELETE_KEY = "tbldel";
    private static String FIELD_TYPE = "type";
    private static String PARAM_TAXTYPE = "taxtype";
    private static final String FORMULA_ENTITY_NAME = "bdtaxr_formula_edit";
    private static final String TEMPLATEID = "templateid";
    private static final boolean INTERNATIONAL_TAX_POC_FLAG = true;
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void initialize() {
        //列表过滤控件
        FilterContainer filterContainer = (FilterContainer) this.getView().getControl("filtercontainerap");
        // The registered handler has an empty body, so the filter container keeps its default
        // setup.
        filterContainer.addFilterContainerInitListener(evt -> {
            this.filterContainerInit(evt);
        });
    }

    private void filterContainerInit(FilterContainerInitEvent args) {
    }

    @Override
    public void packageData(PackageDataEvent e) {


    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        // Deletion runs in a fixed order: first the list's own entity, then the formula records
        // pointing at those templates, then bdtaxr_template_main rows with the same ids.
        if (StringUtils.equals(evt.getItemKey(), DELETE_KEY)) {
            BillList billlist = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的数据", "BdtaxrTemplateListPlugin_0", "taxc-bdtaxr", new Object[0]));
                return;
            }
            // Each selected row contributes its primary key, so the ids list follows the selection
            // order.
            List<Object> ids = list.stream().map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(ids)){
                DeleteServiceHelper.delete(billlist.getEntityType().getName(), new QFilter[]{new QFilter(ID, "in", ids)});
                // The formula entity's templateid is matched as text, so each key is converted
                // first; for example key 123 is compared as "123".
                Object obj = ids.stream().map(Object::toString).collect(Collectors.toList());
                DeleteServiceHelper.delete(FORMULA_ENTITY_NAME, new QFilter[]{new QFilter(TEMPLATEID, "in", obj)});
                // The same key values are reused here, so a bdtaxr_template_main row is removed
                // only if its id equals a selected template's id.
                DeleteServiceHelper.delete("bdtaxr_template_main", new QFilter[]{new QFilter(ID, "in", ids)});
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",  "BdtaxrTemplateListPlugin_1", "taxc-bdtaxr", new Object[0]));
                // The refresh drops the deleted rows from the grid.
                billlist.refresh();
            }

        } else if ("tbldisable".equalsIgnoreCase(evt.getItemKey())){
            //弃用
            ableSetting("0");
        } else if ("tblenable".equalsIgnoreCase(evt.getItemKey())){
            //启用
            ableSetting("1");
        }
    }

    /**
     * Sets enable to status on every selected record, where "0" comes from the disable button and
     * "1" from the enable button. It loads only the id and enable fields for the selected keys,
     * changes them in memory and writes them back with SaveServiceHelper.update. If none of the
     * keys still exists, it returns without any message.
     */
    private void ableSetting(String status) {
        BillList billlist = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list != null && !list.isEmpty()) {
            List<Object> ids = new ArrayList<>();
            for (ListSelectedRow lsr : list) {
                ids.add(lsr.getPrimaryKeyValue());
            }

            QFilter codeFilter = new QFilter(ID, "in", ids);
            // Only id and enable are loaded, and these objects are what update writes back.
            DynamicObject[] elements = BusinessDataServiceHelper.load(billlist.getEntityType().getName(), "id,enable", new QFilter[]{codeFilter});
            if (elements == null  || elements.length == 0) {
                return;
            }
            for (DynamicObject dynamicObject : elements) {
                dynamicObject.set("enable", status);
            }
            SaveServiceHelper.update(elements);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功！", "BdtaxrTemplateListPlugin_3", "taxc-bdtaxr", new Object[0]));
            billlist.refresh();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择数据", "BdtaxrTemplateListPlugin_2", "taxc-bdtaxr", new Object[0]));
        }
    }
}
