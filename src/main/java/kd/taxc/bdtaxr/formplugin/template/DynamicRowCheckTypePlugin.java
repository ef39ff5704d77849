/*
 * Chooser that lists every DynamicRowCheckTypeEnum value as a grid row showing its id, name and
 * description. OK or a double-click on the grid returns the focused row's ruletype and name as a
 * map to the parent and closes. If no row is focused, OK does nothing and the page stays open.
 */
package kd.taxc.bdtaxr.formplugin.template;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.enums.DynamicRowCheckTypeEnum;

/**
 * 动态行 - 规则类型 插件
 */
public class DynamicRowCheckTypePlugin extends AbstractFormPlugin implements RowClickEventListener{

    public static final String ENTRY_ENTITY = "entryentity";  // 分录

    @Override
    public void initialize() {

        this.addClickListeners(new String[]{"btnok"}); // 确定按钮（单据头）

        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        grid.addRowClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject event) {
        IDataModel model = this.getModel();
        // row follows the index of the row just added, which relies on the grid starting empty;
        // for example the third enum value lands at index 2.
        int row = 0;
        for(DynamicRowCheckTypeEnum type : DynamicRowCheckTypeEnum.values()){
            model.batchCreateNewEntryRow(ENTRY_ENTITY, 1);
            model.setValue("ruletype", type.getId(), row);
            // Name and description are resolved to display text through loadKDString before being
            // stored.
            model.setValue("name", type.getName().loadKDString(), row);
            model.setValue("desc", type.getDesc().loadKDString(), row);
            row++;
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if(key.equalsIgnoreCase("btnok")){
            this.returnData();
        }
    }

    private void returnData(){
        AbstractGrid entryGrid = (AbstractGrid) this.getView().getControl(ENTRY_ENTITY);
        int rowKey = entryGrid.getEntryState().getFocusRow();
        // getFocusRow gives -1 when nothing is focused, which fails this check.
        if(rowKey >= 0){
            Map<String, Object> map = new HashMap<>();
            IDataModel model = this.getModel();
            map.put("ruletype", model.getValue("ruletype", rowKey));
            map.put("name", model.getValue("name", rowKey));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * A single click only moves focus; returning happens through OK or a double-click.
     */
    @Override
    public void entryRowClick(RowClickEvent event) {

    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only double-clicks coming from the type grid return a choice.
        if(ENTRY_ENTITY.equalsIgnoreCase(key)){
            this.returnData();
        }
    }
}
