package kd.taxc.bdtaxr.formplugin.formula.update.twotothree;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.business.template.update.UpdateToThreeService;

/**
 * 旧版模板升级3.0：按模板编码(逗号分隔)升级行列成员(updrowcol)、模板(updtemp)、公式(updformula)或清除升级数据(cleardata)，
 * 运行日志显示在 outprint。
 */
public class ToThreeUpdFormPlugin extends AbstractFormPlugin {
    private static final String TEMPLATENUM = "templatenum";
    private static final String OUTPRINT = "outprint";
    private static final String CLEARDATA = "cleardata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String templatenum = (String) this.getModel().getValue(TEMPLATENUM);
        UpdateToThreeService service = new UpdateToThreeService();
        if (CLEARDATA.equals(key)) {
            service.clearData(templatenum);
        } else {
            service.update(templatenum, key);
        }
        this.getModel().setValue(OUTPRINT, String.join("\n", service.getRunLogs()));
    }
}
