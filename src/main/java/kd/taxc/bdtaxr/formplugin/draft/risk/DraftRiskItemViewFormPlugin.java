/*
 * Fills a risk-item view from the bdtaxr_draft_risk rows whose draftid and drafttable match the
 * form's custom parameters. Rows are grouped by itemtype: type "1" goes to grid entryentity and
 * tab page tabpageap, and type "2" goes to entryentity1 and tabpageap1. updateEntity appends the
 * rows, writes the row count into the tab caption, and disables a tab page that has no rows.
 * Finally one tab page is chosen to open first.
 */
package kd.taxc.bdtaxr.formplugin.draft.risk;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class DraftRiskItemViewFormPlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both parameters are cast to String, so the caller must pass them as strings; draftid
        // must also parse as a long, or Long.valueOf throws.
        String draftid = (String) this.getView().getFormShowParameter().getCustomParam("draftid");
        String drafttable = (String) this.getView().getFormShowParameter().getCustomParam("drafttable");
        // With an empty draftid nothing is queried, and the grids, captions and active tab keep
        // their defaults.
        if (StringUtil.isNotEmpty(draftid)) {
            Long sbbid = Long.valueOf(draftid);
            QFilter qFilter = new QFilter("draftid", "=", sbbid).and("drafttable", "=", drafttable);
            DynamicObjectCollection items = QueryServiceHelper.query("bdtaxr_draft_risk", "draftid,drafttable,id,sbbid,itemtype,riskdesc,riskresolveid,itemname", qFilter.toArray());
            // The itemtype value is the grouping key; a row whose itemtype reads as null would
            // make groupingBy throw.
            Map<String, List<DynamicObject>> groupByMap = items.stream().collect(Collectors.groupingBy(a -> a.getString("itemtype")));
            // 1\u7533\u62A5\u4E8B\u9879\u63D0\u793A   2\u7533\u62A5\u4E8B\u9879\u98CE\u63A7\u63D0\u793A
            List<DynamicObject> declareItem = groupByMap.get("1");
            // The suffix selects the grid, its field keys and the tab page: "" addresses name and
            // tabpageap, and "1" addresses name1 and tabpageap1.
            updateEntity(declareItem, "");
            List<DynamicObject> riskItem = groupByMap.get("2");
            updateEntity(riskItem, "1");
            Tab tab = this.getView().getControl("tabap");
            // Example: 0 type "1" rows and 3 type "2" rows open tabpageap1; 2 and 3 rows open
            // tabpageap, as do 0 and 0.
            if (riskItem != null && riskItem.size() > 0 && (declareItem == null || declareItem.size() == 0)) {
                tab.activeTab("tabpageap1");
            } else {
                tab.activeTab("tabpageap");
            }
        }
    }

    private void updateEntity(List<DynamicObject> dynamicObjects, String suffix) {
        int row = 0;
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            // Rows are added between beginInit and endInit, and updateView then refreshes the grid
            // so the new rows are displayed.
            getModel().beginInit();
            String entityKey = ENTRYENTITY + suffix;
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityKey);
            for (DynamicObject object : dynamicObjects) {
                DynamicObject dynamicObject = entryEntity.addNew();
                dynamicObject.set("name" + suffix, object.get("itemname"));
                dynamicObject.set("riskdesc" + suffix, object.get("riskdesc"));
            }
            getModel().endInit();
            this.getView().updateView(entityKey);
            row = dynamicObjects.size();
        }
        TabPage tabpageap = this.getControl("tabpageap" + suffix);
        // Suffix "1" takes resource key _0 and any other suffix takes _1; %d becomes the row
        // count, so 3 rows yield "(3)".
        String format = "1".equals(suffix) ?
                ResManager.loadKDString("\u98CE\u63A7\u4E8B\u9879\u98CE\u9669\u63D0\u793A(%d)", "DraftRiskItemViewFormPlugin_0", "taxc-bdtaxr") :
                ResManager.loadKDString("\u7533\u62A5\u4E8B\u9879\u98CE\u9669\u63D0\u793A(%d)", "DraftRiskItemViewFormPlugin_1", "taxc-bdtaxr");
        tabpageap.setText(new LocaleString(String.format(format, row)));
        // A tab page with zero rows is disabled but still shows its caption with (0).
        getView().setEnable(row > 0, "tabpageap" + suffix);
    }
}
