/*
 * Shows the final results of a tax code in a drill-down form, with a list box of results and a
 * bill list that displays the one selected result. afterCreateNewData loads the results keyed by
 * id, caches them as JSON in the page cache under data, fills the list box and selects the first
 * entry. A click on the list box stores the chosen id under activeItem, refilters and refreshes
 * the list, and shows that result's interval date. setFilter reads activeItem again whenever the
 * list builds its query. showDetailDialog, called from a declaration draft, opens the
 * bdtaxr_taxcodedetail_pop form as a modal.
 */
package kd.taxc.bdtaxr.formplugin.draft.drill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.taxcode.TaxCodeResultBussiness;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 最终结果下钻
 */
public class TaxcodeResultDrillPlugin extends AbstractFormPlugin implements ListboxClickListener {

    private static final String BDTAXR_TAXCODEDETAIL_POP = "bdtaxr_taxcodedetail_pop";
    private static final String LISTBOX = "listboxap";
    private static final String BILLLISTAP = "billlistap";
    private static final String INTERVAL_DATE = "intervaldate";
    private static final String DATA = "data";
    private static final String ACTIVE_ITEM = "activeItem";

    @Override
    public void registerListener(EventObject e) {
        // 列表控件与列表框监听注册
        BillList billList = this.getControl(BILLLISTAP);
        // setFilter and the list box listener both depend on the activeItem entry in the page
        // cache, which listboxClick writes.
        billList.addSetFilterListener(this::setFilter);
        billList.addCreateListColumnsListener(this::createListColumns);
        Listbox listbox = this.getControl(LISTBOX);
        listbox.addListboxClickListener(this);

    }

    public void createListColumns(BeforeCreateListColumnsArgs args) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Map<String, String>> taxcodeDetails = TaxCodeResultBussiness.queryTaxcodeResult(this.getView().getFormShowParameter().getCustomParams());
        // The results are cached because listboxClick later reads the interval date for the
        // clicked key back from this JSON.
        getPageCache().put(DATA, SerializationUtils.toJsonString(taxcodeDetails));
        // With no results, the list is filtered to id 0 so it shows no rows, and the list box
        // stays empty.
        if (ObjectUtils.isEmpty(taxcodeDetails)) {
            BillList billList = this.getView().getControl(BILLLISTAP);
            QFilter idQ = new QFilter("id", "=", 0L);
            billList.setFilter(idQ);
            billList.refresh();
            return;
        }
        initUpMenu(taxcodeDetails);
        // Only the first map entry is used: it is clicked in the list box and its interval date is
        // shown, then the loop breaks on the next pass.
        int i = 0;
        //选择第一行，加载数据
        for (Map.Entry<String, Map<String, String>> entry : taxcodeDetails.entrySet()) {
            if (i != 0) {
                break;
            }
            String firstItem = entry.getKey();
            Listbox listbox = this.getControl(LISTBOX);
            listbox.listboxClick(firstItem);
            setIntervaldateValue(entry.getValue().get(INTERVAL_DATE));
            i++;
        }
    }

    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // The parameters are assembled as in the fetch drill. The cell id's '#' is swapped for '_'
        // to look up an edited value in updata_cellid.
        String replaceCellId = cellid.replace("#", "_");
        IPageCache childPageCache = view.getPageCache();
        Map updateMap = (Map) TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        if (!CollectionUtils.isEmpty(updateMap) && updateMap.containsKey(replaceCellId)) {
            //说明修改过
            params.put("cellvalue", updateMap.get(replaceCellId).toString());
        }
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        DeclareRequestModel declareModel = (DeclareRequestModel) SerializationUtils.fromJsonString((String) viewParams.get("declareRequestData"), DeclareRequestModel.class);
        // Nothing opens unless there is a request model with both period ends and an org id.
        if (declareModel == null || declareModel.getSkssqq() == null || declareModel.getSkssqz() == null || declareModel.getOrgId() == null)
            return;
        customParams.put("org", declareModel.getOrgId());
        customParams.put("skssqq", declareModel.getSkssqq());
        customParams.put("skssqz", declareModel.getSkssqz());
        if (ObjectUtils.isNotEmpty(declareModel.getBusinessMap()))
            customParams.putAll(declareModel.getBusinessMap());
        if (ObjectUtils.isNotEmpty(declareModel.getExtendParams())) {
            customParams.putAll(declareModel.getExtendParams());
        }
        customParams.put("operation", params.getString("operation"));

        // Entries of params override the business and extend maps, and cellid and fromForm are set
        // last so they always win.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            customParams.put(entry.getKey(), entry.getValue());
        }
        customParams.put("cellid", cellid);
        customParams.put("fromForm", "bdtaxr_taxcodedetail_pop");
        FormShowParameter param = new FormShowParameter();
        param.setFormId(BDTAXR_TAXCODEDETAIL_POP);
        param.setCustomParams(customParams);
        if (customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }

    public void listboxClick(ListboxEvent listboxEvent) {
        // The item id is the result's map key and must parse as a long, because it becomes the id
        // filter.
        String key = listboxEvent.getItemId();
        //更新page缓存
        getPageCache().put(ACTIVE_ITEM, key);
        //更新数据
        QFilter idQ = new QFilter("id", "=", Long.valueOf(key));
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.setFilter(idQ);
        billList.refresh();
        // The cached JSON is read back into a map so the interval date for the clicked key can be
        // shown.
        Map<String, Map<String, String>> data = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(DATA), Map.class);
        setIntervaldateValue(data.get(key).get(INTERVAL_DATE));
    }

    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        String item = getPageCache().get(ACTIVE_ITEM);
        // Every list query is limited to the active item's id. Before any click the item is empty
        // and the filter falls back to id 0, the same id used for an empty result.
        QFilter idQ = new QFilter("id", "=", StringUtil.isNotEmpty(item) ? Long.parseLong(item) : 0L);
        qFilters.add(idQ);
    }

    private void initUpMenu(Map<String, Map<String, String>> taxcodeDetails) {
        Listbox listbox = this.getControl("listboxap");
        List<ListboxItem> itemTypeBoxList = new ArrayList<>(16);
        // Each result becomes a list box item whose id is the map key and whose text is its
        // resultname value, in the map's iteration order.
        for (Map.Entry<String, Map<String, String>> entry : taxcodeDetails.entrySet()) {
            Map<String, String> rowMap = entry.getValue();
            String name = rowMap.get("resultname");
            itemTypeBoxList.add(new ListboxItem(entry.getKey(), name));
        }
        listbox.addItems(itemTypeBoxList);
        listbox.addListboxClickListener(this);
    }

    private void setIntervaldateValue(String value) {
        Label labelap = this.getControl(INTERVAL_DATE);
        // Writes the interval date text onto the intervaldate label exactly as given.
        labelap.setText(value);
    }
}
