/*
 * Supplies the declaration-report hooks for the model MultiTableEnum.TSD001. getSbbId finds an
 * existing main-table record, getModleId maps the model to its id, and getBillNumber keeps a
 * caller-supplied bill number or generates one. Records are matched on org, template type and tax
 * period alone.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class VatRtaDeclareReportServiceImpl implements DeclareReportService {

    @Override
    public Long getSbbId(Map<String, String> params) {
        Long orgId = Long.valueOf(params.get("orgid"));
        // Period strings go through stringToDate2 rather than stringToDate, so they must be in the
        // form that parser reads.
        Date skssq = DateUtils.stringToDate2(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate2(params.get("skssqz"));
        QFilter defaultQfilter = new QFilter("org", QCP.equals, orgId)
                .and("templatetype", QCP.equals, params.get("templatetype"))
                .and("skssqq", QCP.equals, skssq)
                .and("skssqz", QCP.equals, skssz);
        // Returns null when TSD001 has no main-table mapping or no row matches all four
        // conditions.
        MultiTableEnum modelNumber = MultiTableEnum.getMultiTableByModelNumber(MultiTableEnum.TSD001.getModel());
        if (modelNumber != null){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(modelNumber.getDeclareMainTable(), "id", new QFilter[] {defaultQfilter});
            if (Objects.nonNull(dynamicObject)){
                return dynamicObject.getLong("id");
            }
        }
        return null;
    }

    @Override
    public Long getModleId() {
        Map<String, String> modelMap = MultiTableEnum.MODEL_MAP;
        for (Map.Entry<String, String > entry : modelMap.entrySet()){
            // The first MODEL_MAP entry whose value matches TSD001's model, ignoring case, gives
            // the id; 0 when none does.
            if (MultiTableEnum.TSD001.getModel().equalsIgnoreCase(entry.getValue())){
                return Long.valueOf(entry.getKey());
            }
        }
        return 0L;
    }

    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        // A non-blank billno is returned as is, so an existing number is kept; only a blank or
        // missing one leads to generating a number from a transient tcvat_rta_query object
        // carrying org and period.
        String number = businessParams.get("billno");
        if (StringUtils.isBlank(number)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_rta_query");
            dynamicObject.set("org", orgId);
            dynamicObject.set("skssqq", startDate);
            dynamicObject.set("skssqz", endDate);
            number = DeclareServiceHelper.generateSBBNo("tcvat_rta_query", dynamicObject, orgId);
        }
        return number;
    }
}
