/*
 * Finds declaration data for the refund model in the same way: getSbbId looks up the main record
 * id by org, templatetype and period, with no datatype shortcut, and getModleId maps the model
 * back to its MODEL_MAP key. getBillNumber asks the code rule service for a number on a
 * tcvat_tax_refund_apply object built from org and period. getDeclareMainQueryExtendFilter narrows
 * main-table queries by accountsettype, and getUniKey adds accountsettype to the key so records
 * that differ only in it stay apart.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 留抵退税申报表创建获取申报id的方法实现类
 */
public class LdtsDeclareReportServiceImpl implements DeclareReportService {

    @Override
    public Long getSbbId(Map<String, String> params) {
        // orgid must be numeric text; Long.valueOf throws on null or non-numeric input.
        Long orgId = Long.valueOf(params.get("orgid"));
        Date skssq = DateUtils.stringToDate(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate(params.get("skssqz"));
        QFilter defaultQfilter = new QFilter("org", "=", orgId)
                .and("templatetype", "=", params.get("templatetype"))
                .and("skssqq", "=", skssq)
                .and("skssqz", "=", skssz);
        // An unknown model or no matching row both return null.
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
            // The first entry in iteration order whose value matches ignoring case wins; 0 means
            // none matched.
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
    public String getBillNumber (Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
    	// readNumber is given an unsaved object carrying org and period so the code rule can use
    	// those fields; the object is not saved here.
    	ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_tax_refund_apply");
		dynamicObject.set("org", orgId);
		dynamicObject.set("skssqq", startDate);
		dynamicObject.set("skssqz", endDate);
		String number = codeRuleService.readNumber("tcvat_tax_refund_apply", dynamicObject, null);
		// If a bill already holds the read number, getNumber is called once and the number is read
		// again; that second value is returned without another existence check.
		boolean exists = QueryServiceHelper.exists("tcvat_tax_refund_apply", new QFilter[]{new QFilter("billno", "=", number)});
		if (exists) {
			codeRuleService.getNumber("tcvat_tax_refund_apply", dynamicObject, null);
			number = codeRuleService.readNumber("tcvat_tax_refund_apply", dynamicObject, null);
		}
    	return number;
    }

    /**
     * 获取不同模板申报主表的查询条件扩展参数
     */
    @Override
    public QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams) {
        // A null map yields a null filter rather than an empty one.
        if (extendParams == null) {
            return null;
        }
        // A missing accountsettype becomes "", so the filter then matches only rows whose
        // accountsettype is the empty string.
        String accountsettype = extendParams.get("accountsettype") == null ? "" : (String) extendParams.get("accountsettype");
        return new QFilter("accountsettype", "=", accountsettype);
    }

    @Override
    public String getUniKey(Map<String, String> mainTableMap) {
        String orgId = mainTableMap.get("org");
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        String zt = mainTableMap.get("accountsettype");
        // The key order is org_skssqq_skssqz_accountsettype_templatetype, with any missing value
        // written as "null".
        return String.format("%s_%s_%s_%s_%s", orgId, skssq, skssz, zt, mainTableMap.get("templatetype"));
    }
}
