/*
 * Default provision flow. For each record it builds a request map holding tax type, orgs, period,
 * provision item, total and, when enabled, per-entry dimension details. It then flags the record
 * as having generated its business document, saves the records, and sends all maps as one JSON
 * list to the tctb TaxprovisionService createTaxprovision. getItem picks the enabled provision
 * item for the category's base tax. setExtraParams is the hook that subclasses override to change
 * the total and other fields after the common ones are set.
 */
package kd.taxc.bdtaxr.business.provision.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.provision.ICreateProvisionService;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @description: 通用方式生成计提及匹配计提项目
 */
public class GeneralCreateProvisionServiceImpl implements ICreateProvisionService {
    private static final String ITP_PROVISTON_ITEM = "itp_proviston_item";

    @Override
    public void createProvision(AccrualListEnum accrualListEnum, List<DynamicObject> dataEntities) {
        //调用接口生成计提数据
        ArrayList<Object> arrayList = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            // getItem runs its query once per record, although its result depends only on the
            // category.
            arrayList.add(createParams(accrualListEnum,dataEntity,getItem(accrualListEnum)));
            // The flag is set on the in-memory records here and persisted by the save right after
            // the loop, before the dispatch.
            dataEntity.set("generatebusinessdoc", true);
        }
        //修改是否生成业务档案标识
        SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));

        // All maps of the batch go in a single call, serialised as one JSON string.
        DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(arrayList)});
    }

    /**
     * Filters on the category's base tax id, on enable = true and, only when the category defines
     * one, on the item number. Among matches, a row with systemset true is preferred, otherwise
     * the first row. An empty Optional means no item, which callers turn into provistonitem 0.
     */
    public Optional<DynamicObject> getItem(AccrualListEnum accrualListEnum){
        QFilter q = new QFilter("taxtype", "=", accrualListEnum.getBaseTaxId());
        String provistonItemNumber = accrualListEnum.getProvistonItemNumber();
        // q2 stays null when the category has no item number and is still passed in the filter
        // array.
        QFilter q2 = null;
        if(EmptyCheckUtils.isNotEmpty(provistonItemNumber)) {
            q2 = new QFilter("number", "=", provistonItemNumber);
        }
        QFilter q3 = new QFilter("enable", "=", true);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ITP_PROVISTON_ITEM, "id,systemset", new QFilter[]{q,q2,q3});
        if(!CollectionUtils.isEmpty(dynamicObjects)) {
            return Optional.ofNullable(dynamicObjects.stream().filter(s -> s.getBoolean("systemset")).findFirst().orElseGet(() -> dynamicObjects.get(0)));
        }
        return Optional.empty();
    }

    /**
     * Builds one request map from a record: common fields first, then setExtraParams may override
     * or add fields, then dimension details.
     */
    private Map<String,Object> createParams(AccrualListEnum accrualListEnum, DynamicObject dynamicObject, Optional<DynamicObject> optional){
        Map<String, Object> map = new HashMap<>(16);
        //获取申报界面上的数据
        DynamicObject org = (DynamicObject) dynamicObject.get("org");
        DynamicObject accountorg = null;
        // accountorg is optional on the record; when it is absent or null the map gets 0.
        if(dynamicObject.containsProperty("accountorg")){
            accountorg = (DynamicObject) dynamicObject.get("accountorg");
        }
        String billno = (String) dynamicObject.get("billno");
        String userId = RequestContext.get().getUserId();
        map.put("taxtype", dynamicObject.getLong("taxtype.id"));
        map.put("taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
        map.put("coins", 1);
        map.put("provistonitem", optional.isPresent() ? optional.get().get("id") : 0L);
        map.put("taxorg", org.getLong("id"));
        map.put("accountorg", accountorg != null ? accountorg.getLong("id") : 0L);
        map.put("startdate", dynamicObject.get("skssqq"));
        map.put("enddate", dynamicObject.get("skssqz"));
        map.put("entitytype", accrualListEnum.getEntryentity());
        map.put("entitynumber", billno);
        map.put("creator", userId);
        map.put("modifier", userId);
        // Same entry-date rule as the branch provisions: CITRTA moves to the last day of the month
        // after skssqz, and other categories use skssqz itself.
        Date entrydate =dynamicObject.getDate("skssqz");
        if ("CITRTA".equals(accrualListEnum.getCategory())){
            entrydate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(entrydate, 1));
        }
        map.put("entrydate", entrydate);
        // Runs after the common fields, so a subclass value replaces them, such as the accountorg
        // lookup in the comparison-draft subclass.
        setExtraParams(dynamicObject,map);
        //增加维度计提逻辑
        DynamicObject dimensionResult = getDimensionData(org.getLong("id"), dynamicObject.getLong("taxtype.id"), dynamicObject.getDate("skssqq"), dynamicObject.getDate("skssqz"));
        boolean isDimension = dimensionResult != null && dimensionResult.getBoolean("ruleentity.rule.isdimprovision");
        // Both the category flag and the plan's rule flag must be true.
        if (accrualListEnum.isDimprovision()&&isDimension) {
            List<Map<String, Object>> details = new ArrayList<>();
            try {
                // The full record is reloaded from the category's entry entity to read its
                // entryentity rows. Any exception in this block leaves details out of the map,
                // while the rest of the request is still returned.
                DynamicObject object = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), accrualListEnum.getEntryentity());
                DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry:entryentity) {
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("taxitem", entry.get("taxitem"));
                    addDimensionData(detail, dimensionResult, entry);
                    // sjjt carries each entry's jtynse amount.
                    detail.put("sjjt", entry.getBigDecimal("jtynse"));
                    details.add(detail);
                }
                map.put("details", details);
            } catch (Exception e) {
            }
        }
        return map;
    }

    /**
     * Default extras: total from jtynsesum, and the China tax area group.
     */
    protected void setExtraParams(DynamicObject dynamicObject,Map<String,Object> map)
    {
        map.put("total", dynamicObject.get("jtynsesum"));
        map.put("taxarea", AccrualConstant.TAXAREAGROUP_CHINA);
    }

    //获取维度计提方案
    private DynamicObject getDimensionData(Long orgid, Long taxtypeId, Date skssqq, Date skssqz){
        // Only the first plan returned is used; an unsuccessful or empty result means no dimension
        // logic.
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgid), taxtypeId, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            return taxResult.getData().get(0);
        }
        return null;
    }

    //判断是否包含维度计提
    private void addDimensionData(Map<String, Object> detail, DynamicObject dimensionResult,DynamicObject entry){
        boolean isdimprovision = dimensionResult.getBoolean("ruleentity.rule.isdimprovision");
        String provisiondimension = dimensionResult.getString("ruleentity.rule.provisiondimension");
        if (isdimprovision && provisiondimension.contains("accountorg")) {
            detail.put("accountorg", entry.getLong("accorg.id"));
        }
        if (isdimprovision && provisiondimension.contains("businessdimension")) {
            detail.put("bizdimensiontype", entry.getString("bizdimensiontype.id"));
            detail.put("bizdimensionname", entry.getString("bizdimensionname"));
            detail.put("bizdimensionid", entry.get("bizdimensionid"));
        }
    }
}
