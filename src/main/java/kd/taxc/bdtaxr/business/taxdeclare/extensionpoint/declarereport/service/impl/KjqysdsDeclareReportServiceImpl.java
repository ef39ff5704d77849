/*
 * Finds the declaration main record, model id, bill number and grouping key for the model that
 * getModelNumber returns. getSbbId turns string parameters into an equality filter on org,
 * templatetype and the skssqq/skssqz period, then queries the main table that MultiTableEnum maps
 * to that model. getModleId maps the same model back to its numeric key in MODEL_MAP. Bill numbers
 * come from DeclareServiceHelper, and getUniKey joins the same four fields that getSbbId filters
 * on.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 扣缴企业所得税申报表创建获取申报id的方法实现类
 */
public class KjqysdsDeclareReportServiceImpl implements DeclareReportService {


    @Override
    public Long getSbbId(Map<String, String> params) {
        String datatype = params.get("datatype");
        // When datatype is "2" no query runs and null is returned, which is the same result as
        // when no record matches.
        if ("2".equals(datatype)) {
            return null;
        }
        // orgid must be numeric text, because Long.valueOf throws NumberFormatException on null or
        // non-numeric input before any query is built.
        Long orgId = Long.valueOf(params.get("orgid"));
        Date skssq = DateUtils.stringToDate(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate(params.get("skssqz"));
        QFilter defaultQfilter = new QFilter("org", "=", orgId)
                .and("templatetype", "=", params.get("templatetype"))
                .and("skssqq", "=", skssq)
                .and("skssqz", "=", skssz);
        MultiTableEnum modelNumber = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        // An unknown model, giving a null enum, and a query with no matching row both end in the
        // final null.
        if (modelNumber != null) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(modelNumber.getDeclareMainTable(), "id", new QFilter[]{defaultQfilter});
            if (dynamicObject != null) {
                return dynamicObject.getLong("id");
            }
        }
        return null;
    }

    @Override
    public Long getModleId() {
        Map<String, String> modelMap = MultiTableEnum.MODEL_MAP;
        // Returns the key of the first entry, in the map's iteration order, whose value equals the
        // model number ignoring case; the key must be numeric text, and 0 means no entry matched.
        for (Map.Entry<String, String> entry : modelMap.entrySet()) {
            if (getModelNumber().equalsIgnoreCase(entry.getValue())) {
                return Long.valueOf(entry.getKey());
            }
        }
        return 0L;
    }

    private String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        // Every argument is ignored, so the number depends only on the entity name given to the
        // helper.
        String sbbbillno = DeclareServiceHelper.generateSBBNo("tcnfep_kj_declare_main");
        return sbbbillno;
    }

    /**
     * 获取不同模板申报主表的查询条件扩展参数
     */
    @Override
    public QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams) {
        // A missing sbbid gives a filter on id 0; otherwise its text form is parsed as a long, so
        // a non-numeric value throws.
        return new QFilter("id", "=", extendParams.get("sbbid") != null ? Long.parseLong(extendParams.get("sbbid").toString()) : 0);
    }

    @Override
    public String getUniKey(Map<String, String> mainTableMap) {
        String orgId = mainTableMap.get("org");
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        // The key order is org_skssqq_skssqz_templatetype, and String.format writes a missing
        // value as the text "null", so org "100" with no templatetype gives a key ending in
        // "_null".
        return String.format("%s_%s_%s_%s", orgId, skssq, skssz, mainTableMap.get("templatetype"));
    }
}
