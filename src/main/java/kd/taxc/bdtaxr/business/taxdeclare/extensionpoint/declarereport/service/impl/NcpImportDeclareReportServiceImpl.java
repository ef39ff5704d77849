/*
 * Finds declaration data for the model that getModelNumber returns. getSbbId turns orgid,
 * templatetype and the skssqq/skssqz strings into an equality filter and returns the id of the
 * matching main-table row, or null. getModleId maps the same model to its MODEL_MAP key.
 * getBillNumber gets a number from DeclareServiceHelper for tcvat_ncp_draft_main, and getUniKey
 * joins org, period and templatetype.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 农产品进项申报表创建获取申报id的方法实现类
 */
public class NcpImportDeclareReportServiceImpl implements DeclareReportService {


    @Override
    public Long getSbbId(Map<String, String> params) {
        // orgid must be numeric text, or Long.valueOf throws before the query is built.
        Long orgId = Long.valueOf(params.get("orgid"));
        Date skssq = DateUtils.stringToDate(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate(params.get("skssqz"));
        QFilter defaultQfilter = new QFilter("org", "=", orgId)
                .and("templatetype", "=", params.get("templatetype"))
                .and("skssqq", "=", skssq)
                .and("skssqz", "=", skssz);
        // An unknown model and a query with no matching row both end in null.
        MultiTableEnum modelNumber = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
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
        for (Map.Entry<String, String> entry : modelMap.entrySet()) {
            // The first entry in iteration order whose value matches ignoring case gives the key;
            // 0 means none matched.
            if (getModelNumber().equalsIgnoreCase(entry.getValue())) {
                return Long.valueOf(entry.getKey());
            }
        }
        return 0L;
    }

    private String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
		// The helper gets a fresh, unsaved tcvat_ncp_draft_main object with no fields set, plus
		// orgId; startDate, endDate and businessParams do not affect the number.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_ncp_draft_main");
		String number = DeclareServiceHelper.generateSBBNo("tcvat_ncp_draft_main", dynamicObject, orgId);
        return number;
    }

    @Override
    public String getUniKey(Map<String, String> mainTableMap) {
        String orgId = mainTableMap.get("org");
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        // The key order is org_skssqq_skssqz_templatetype, with any missing value written as
        // "null".
        return String.format("%s_%s_%s_%s", orgId, skssq, skssz, mainTableMap.get("templatetype"));
    }
}
