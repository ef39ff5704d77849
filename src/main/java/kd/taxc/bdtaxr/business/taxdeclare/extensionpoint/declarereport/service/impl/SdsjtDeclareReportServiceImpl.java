/*
 * Supplies the declaration-report hooks for the TSD001 model. It finds an existing declaration
 * main record, resolves the model id, numbers new drafts through the code rule service, adds
 * formula parameters, and builds the extra query filter and the unique key. getSbbId,
 * getDeclareMainQueryExtendFilter and getUniKey all key records on org, tax system, account set
 * type, period bounds and template type. getSbbId and the extend filter also match the adjustment
 * flag, and add the adjust period only when isadjustperiod is "1". getFormmulaParams starts from
 * the interface's default map, overlays fixed entries, then picks two formulas from the business
 * type of two itp_fetchitem rows.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class SdsjtDeclareReportServiceImpl implements DeclareReportService {

    /**
     * Ids of the two fetch items whose formula depends on their business type; their digits also
     * serve as the formula map keys set for them below.
     */
    private static final Long GYXJZ_ID = 1544973716101142528L;
    private static final Long ZGYJJF_ID= 1544973716981946369L;

    @Override
    public Long getSbbId(Map<String, String> params) {
        // Long.valueOf throws NumberFormatException when "orgid" or "taxsystem" is missing or
        // non-numeric, so callers must supply both.
        Long orgId = Long.valueOf(params.get("orgid"));
        Long taxsystemId = Long.valueOf(params.get("taxsystem"));
        Date skssq = DateUtils.stringToDate(params.get("skssqq"));
        Date skssz = DateUtils.stringToDate(params.get("skssqz"));
        String accountsettype = params.get("accountsettype");

        QFilter defaultQfilter = new QFilter("org", QCP.equals, orgId)
                .and("templatetype", QCP.equals, params.get("templatetype"))
                .and("taxsystem", QCP.equals, taxsystemId)
                .and("accountsettype", QCP.equals, accountsettype)
                .and("skssqq", QCP.equals, skssq)
                .and("skssqz", QCP.equals, skssz)
                .and("isadjustperiod", QCP.equals, params.get("isadjustperiod"));

        // Adjustment-period records are told apart by adjustperiod, which is matched only when
        // isadjustperiod is the string "1".
        if ("1".equals(params.get("isadjustperiod"))){
            defaultQfilter.and("adjustperiod", QCP.equals, params.get("adjustperiod"));
        }
        // Returns null when the model has no MultiTableEnum entry or no main-table row meets every
        // condition.
        MultiTableEnum modelNumber = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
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
        // The first MODEL_MAP entry whose value equals the model number, ignoring case, yields its
        // key parsed as a Long; 0 means no entry matched.
        Map<String, String> modelMap = MultiTableEnum.MODEL_MAP;
        for (Map.Entry<String, String > entry : modelMap.entrySet()){
            if (this.getModelNumber().equalsIgnoreCase(entry.getValue())){
                return Long.valueOf(entry.getKey());
            }
        }
        return 0L;
    }

    private String getModelNumber(){
        return "TSD001";
    }

    @Override
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, String> businessParams) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // Transient itp_draft_query_list object carrying org and period so the code rule can build
        // the number from them; no org argument is passed to getNumber.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("itp_draft_query_list");
        dynamicObject.set("org",orgId);
        dynamicObject.set("skssqq",startDate);
        dynamicObject.set("skssqz",endDate);
        return codeRuleService.getNumber("itp_draft_query_list",dynamicObject,null);
    }

    @Override
    public  Map<String, String> getFormmulaParams(){
        // Fixed items are written first; the two type-dependent items below then add or overwrite
        // their keys.
        Map<String, String> formmulaParams = DeclareReportService.super.getFormmulaParams();
        formmulaParams.put("1544973714876405763","{Q[ywzdfjs_nstz#ywzdfjs_je]}");
        formmulaParams.put("1544973716989985792","{Q[ggxcfjs_nstz#je]}");
        formmulaParams.put("1544973714876405761","{Q[ghjf_sstz#ghje_je]}");
        formmulaParams.put("1544973714876056577","{Q[zgflf_sstz#zgflf_je]}");
        formmulaParams.put("1544973714876405762","{Q[bcylbx_sstz#bcylbx_je]}");
        formmulaParams.put("1544973714876056578","{Q[bcylbxx_sstz#bcylbxx_je]}");
        formmulaParams.put("1544973718390883330","{Q[dzzgzjf_sstz#dzzgzjf_je]}");

        // the formula of these two items depends on the business type of the fetch item
        QFilter fetchItemsFilter = new QFilter("id", "in", Arrays.asList(GYXJZ_ID, ZGYJJF_ID));
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem", "id,name,taxationsys,biztype.number as biztype", fetchItemsFilter.toArray());
        // The filter admits only the two ids, so the else branch handles the ZGYJJF_ID row. A
        // biztype other than YWLB0001 or YWLB0002, or an item missing from itp_fetchitem, leaves
        // that key as the default map had it.
        for(DynamicObject fetchItem : fetchItems){
            if(GYXJZ_ID == fetchItem.getLong("id")){
                if("YWLB0002".equalsIgnoreCase(fetchItem.getString("biztype"))){
                    formmulaParams.put("1544973716101142528","{Q[gyxjzzcxekcjs_bnnstzje#gyxjzzcxekcjs_je]}");
                }else if("YWLB0001".equalsIgnoreCase(fetchItem.getString("biztype"))){
                    // The YWLB0001 formula subtracts one cell from another, e.g. 500 and 120 give
                    // 380.
                    formmulaParams.put("1544973716101142528","{Q[gyxjzzcxekcjs_jzyhndkcehj#gyxjzzcxekcjs_je]}-{Q[gyxjzzcxekcjs_yqndjzkkcdjze#gyxjzzcxekcjs_je]}");
                }
            }else{
                if("YWLB0002".equalsIgnoreCase(fetchItem.getString("biztype"))){
                    formmulaParams.put("1544973716981946369","{Q[zgjyjfjs_nstz#zgjyjfjs_je]}");
                }else if("YWLB0001".equalsIgnoreCase(fetchItem.getString("biztype"))){
                    formmulaParams.put("1544973716981946369","{Q[zgjyjfjs_ljjzyhndkce#zgjyjfjs_je]}-{Q[zgjyjfjs_yqndjzkce#zgjyjfjs_je]}");
                }
            }
        }
        return formmulaParams;
    }

    @Override
    public QFilter getDeclareMainQueryExtendFilter(Map<String, Object> extendParams) {
        // Null params give null, meaning no extra filter; a missing taxsystem becomes 0 and a
        // missing accountsettype an empty string, so only records stored with those values match.
        if(extendParams == null){
            return null;
        }
        Long taxsystemId = extendParams.get("taxsystem") == null ? 0L : Long.parseLong((extendParams.get("taxsystem")).toString());
        String accountsettype = extendParams.get("accountsettype") == null ? "" : (String) extendParams.get("accountsettype");
        QFilter filter = new QFilter("taxsystem", "=", taxsystemId)
                .and("accountsettype", "=", accountsettype)
                .and("isadjustperiod", "=", extendParams.get("isadjustperiod"));

        if ("1".equals(extendParams.get("isadjustperiod"))){
            filter.and("adjustperiod", QCP.equals, extendParams.get("adjustperiod"));
        }
        return filter;
    }

    @Override
    public String getUniKey(Map<String, String> mainTableMap) {
        // Six values joined by underscores in fixed order; e.g. org 10, taxsystem 20,
        // accountsettype 3 and templatetype T give 10_20_<skssqq>_<skssqz>_3_T, and a missing key
        // appears as the text null.
        String orgId = mainTableMap.get("org");
        String taxsystem = mainTableMap.get("taxsystem");
        String skssq = mainTableMap.get("skssqq");
        String skssz = mainTableMap.get("skssqz");
        String zt = mainTableMap.get("accountsettype");
        return String.format("%s_%s_%s_%s_%s_%s", orgId, taxsystem, skssq, skssz, zt, mainTableMap.get("templatetype"));
    }
}
