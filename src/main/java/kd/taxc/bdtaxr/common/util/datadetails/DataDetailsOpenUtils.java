/*
 * Opens the data details form in a new main tab. It packs the organization, period dates, data
 * source id, amount field name, filter and advanced condition JSON, and the caller's business
 * params into the form's parameters.
 */
package kd.taxc.bdtaxr.common.util.datadetails;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

/** 取数金额下钻：打开数据源明细页面（bdtaxr_datadetails），带组织、所属期、数据源、金额字段、过滤与高级条件 */
public class DataDetailsOpenUtils {
    public static final String DATA_DETAILS_FORM = "bdtaxr_datadetails";

    public static void openDataDetailsPage(Long baseTaxId, long orgId, Date skssqq, Date skssqz, Long datasourceId, String amountName,
            String conditionJson, String advancedConfJson, IFormView view, Map<String, Object> businessParams) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("basetaxid", baseTaxId);
        params.put("org", orgId);
        // Dates travel as yyyy-MM-dd text, and a null date puts null in the map.
        params.put("skssqq", DateUtils.format(skssqq));
        params.put("skssqz", DateUtils.format(skssqz));
        // String.valueOf turns a null data source id into the text "null".
        params.put("tableid", String.valueOf(datasourceId));
        params.put("amountname", amountName);
        params.put("conditionjson", conditionJson);
        params.put("advancedconfjson", advancedConfJson);
        // The caller's map is passed as one nested value under businessParams and is not merged
        // into the top level.
        params.put("businessParams", businessParams);
        PageShowCommon.showForm(ShowType.MainNewTabPage, DATA_DETAILS_FORM, view, params, null);
    }
}
