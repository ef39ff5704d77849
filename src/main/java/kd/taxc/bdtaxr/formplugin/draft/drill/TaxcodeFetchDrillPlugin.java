/*
 * Shows the rate rows behind a tax code fetch rule in a drill-down form, and opens that form from
 * a declaration draft. showDetailDialog is called with the draft's view; it gathers org, period
 * and business parameters from the serialized declareRequestData plus the clicked cell's params,
 * then opens bdtaxr_rule_fetch_taxcode as a modal. Inside that form, preOpenForm and
 * afterCreateNewData both run doQueryTaxInfoObj on those custom parameters. The first sets the
 * caption. The second fills detailentryentity with a range and either a rate or a minimum tax for
 * each detail.
 */
package kd.taxc.bdtaxr.formplugin.draft.drill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.business.taxcode.TaxCodeResultBussiness;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 取数规则下钻
 */
public class TaxcodeFetchDrillPlugin extends AbstractFormPlugin {

    private static final String BDTAXR_RULE_FETCH_TAXCODE = "bdtaxr_rule_fetch_taxcode";
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject[] taxdetailObjs = doQueryTaxInfoObj(this.getView().getFormShowParameter().getCustomParams());
        if (ObjectUtils.isEmpty(taxdetailObjs)) {
            return;
        }
        // When flag is true, rows show taxrate; it is switched off for the one type id checked
        // below. The first detail alone decides the layout for all rows.
        boolean flag = true;
        if (!ObjectUtils.isEmpty(taxdetailObjs)) {
            if ("1652818532024594432".equals(taxdetailObjs[0].getString("taxcodetype.id"))) {
                //该税率类型隐藏税率，明细显示最低税
                this.getView().setVisible(false, "taxrate");
                flag = false;
            } else {
                //其它税率类型隐藏最低税
                this.getView().setVisible(false, "minimumtax");
            }
        }
        doDrawTaxFetchDetail(taxdetailObjs, flag);
    }

    private void doDrawTaxFetchDetail(DynamicObject[] taxdetailObjs, boolean flag) {
        // Existing detail rows are removed first, so each call rebuilds the list from
        // taxdetailObjs in order, one row per detail.
        this.getModel().deleteEntryData("detailentryentity");
        Arrays.asList(taxdetailObjs).forEach(d -> {
            int rowIndex = this.getModel().createNewEntryRow("detailentryentity");
            // The stored rate is treated as a percentage and divided by 100 to 6 decimals with
            // rounding mode 4 (half up). For example, 13 becomes 0.130000, and a missing rate
            // becomes 0.
            BigDecimal taxrate = d.get("taxrate") == null ? BigDecimal.ZERO : new BigDecimal(d.get("taxrate").toString()).divide(new BigDecimal("100"), 6, 4);
            this.getModel().setValue("range", d.get("range"), rowIndex);
            if (flag) {
                this.getModel().setValue("taxrate", taxrate, rowIndex);
            } else {
                // For minimum tax the same taxrate field is used without division, so 50 stays 50.
                BigDecimal minimumtax = d.get("taxrate") == null ? BigDecimal.ZERO : new BigDecimal(d.get("taxrate").toString());
                this.getModel().setValue("minimumtax", minimumtax, rowIndex);
            }

        });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Runs the same query as afterCreateNewData, because the caption has to be set on the show
        // parameter before the form opens.
        DynamicObject[] taxdetailObjs = doQueryTaxInfoObj(e.getFormShowParameter().getCustomParams());
        if (!ObjectUtils.isEmpty(taxdetailObjs)) {
            DynamicObject taxcodetype = taxdetailObjs[0].getDynamicObject("taxratetype");
            // For the checked type id the caption is the tax code type name. Otherwise it is the
            // name of taxratetype when that is present, and the default caption stays if neither
            // applies.
            if ("1652818532024594432".equals(taxdetailObjs[0].getString("taxcodetype.id"))) {
                e.getFormShowParameter().setCaption(taxdetailObjs[0].getString("taxcodetype.name"));
                return;
            }
            if (!ObjectUtils.isEmpty(taxcodetype))
                e.getFormShowParameter().setCaption(taxcodetype.getString("name"));
        }

    }

    private DynamicObject[] doQueryTaxInfoObj(Map<String, Object> customParams) {
        // templateId is cast to Long, and org, skssqq, skssqz, cellid and operation are read with
        // toString, so the custom parameters must contain all of them. The two period strings are
        // parsed to dates.
        DynamicObject[] taxdetailObjs = TaxCodeResultBussiness.getTaxDetails((Long) customParams.get("templateId"),
                Long.valueOf(customParams.get("org").toString()),
                DateUtils.stringToDate(customParams.get("skssqq").toString()),
                DateUtils.stringToDate(customParams.get("skssqz").toString()),
                customParams.get("taxationsys"), customParams.get("taxcategory"),
                customParams.get("taxareagroup"), customParams.get("cellid").toString(),
                customParams.get("draftpurpose"), customParams.get("operation").toString());
        return taxdetailObjs;
    }

    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // The cache key uses '_' in place of '#'. If the draft page cache holds an edited value
        // for this cell under updata_cellid, that value replaces cellvalue in params.
        String replaceCellId = cellid.replace("#", "_");
        IPageCache childPageCache = view.getPageCache();
        Map updateMap = (Map) TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        if (!CollectionUtils.isEmpty(updateMap) && updateMap.containsKey(replaceCellId)) {
            params.put("cellvalue", updateMap.get(replaceCellId).toString());
        }
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        DeclareRequestModel declareModel = (DeclareRequestModel) SerializationUtils.fromJsonString((String) viewParams.get("declareRequestData"), DeclareRequestModel.class);
        // Nothing opens unless there is a request model with both period ends and an org id.
        if (declareModel == null || declareModel.getSkssqq() == null || declareModel.getSkssqz() == null || declareModel.getOrgId() == null)
            return;
        // Later puts override earlier ones: the business map, then extend params, then operation,
        // then every entry of params. cellid and fromForm are written last, so they cannot be
        // overridden.
        customParams.put("org", declareModel.getOrgId());
        customParams.put("skssqq", declareModel.getSkssqq());
        customParams.put("skssqz", declareModel.getSkssqz());
        if (!ObjectUtils.isEmpty(declareModel.getBusinessMap()))
            customParams.putAll(declareModel.getBusinessMap());
        if (!ObjectUtils.isEmpty(declareModel.getExtendParams())) {
            customParams.putAll(declareModel.getExtendParams());
        }
        customParams.put("operation", params.getString("operation"));

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            customParams.put(entry.getKey(), entry.getValue());
        }
        customParams.put("cellid", cellid);
        customParams.put("fromForm", "bdtaxr_rule_fetch_taxcode");
        FormShowParameter param = new FormShowParameter();
        param.setFormId(BDTAXR_RULE_FETCH_TAXCODE);
        param.setCustomParams(customParams);
        if (customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback goes to the passed plugin under cell_click_popup, so the caller
        // handles the dialog's result.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }
}
