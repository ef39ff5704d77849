/*
 * Adds branch-level provisions on top of the general provision flow. After the inherited
 * createProvision runs, it matches the given bills' billno values against draftnumber in
 * tccit_seasonal_split_sjjt. It keeps only split rows whose branchorgid is reported as a taxpayer
 * and turns each kept row into a parameter map. All maps then go as one JSON string to the
 * createTaxprovision business service of the tctb app.
 */
package kd.taxc.bdtaxr.business.provision.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class QysdsjbCreateProvisionServiceImpl extends GeneralCreateProvisionServiceImpl {

    @Override
    public void createProvision(AccrualListEnum accrualListEnum, List<DynamicObject> dataEntities) {
        // The inherited provisions are created first; if that step throws, no branch provisions
        // are sent.
        super.createProvision(accrualListEnum, dataEntities);
        createBranchProvision(accrualListEnum,dataEntities);

    }

    public void createBranchProvision(AccrualListEnum accrualListEnum, List<DynamicObject> dataEntities) {
        // Each bill's billno is the key used to find its split rows by draftnumber.
        List<String> draftnumberList = dataEntities.stream().map(d -> d.getString("billno")).collect(Collectors.toList());
        DynamicObjectCollection branchOrgList = QueryServiceHelper.query("tccit_seasonal_split_sjjt", "sjybtsdse,branchorgid,draftnumber,skssqq,skssqz,type", new QFilter[]{new QFilter("draftnumber", "in", draftnumberList)});
        List<Long> branchOrgIdList = branchOrgList.stream().map(b -> b.getLong("branchorgid")).collect(Collectors.toList());
        // 查询所有的纳税人
        TaxResult<List<Long>> taxpayerResult = TaxcOrgDataServiceHelper.queryTaxcOrgIdsByOrgIdsAndIsTaxpayer(branchOrgIdList, 1L);
        // A null result ends the branch step silently, and provisions made by the inherited step
        // remain.
        if (taxpayerResult == null) {
            return;
        }
        List<Long> taxpayerList = taxpayerResult.getData();
        // 数据转换成计提参数
        ArrayList<Object> arrayList = new ArrayList<>();
        // The provision item is looked up once per batch; when it is absent, every map gets 0L as
        // provistonitem.
        Optional<DynamicObject> optional = this.getItem(accrualListEnum);
        for (DynamicObject branchObj : branchOrgList) {
            // Split rows for branches not in the taxpayer list produce no provision.
            if (!taxpayerList.contains(branchObj.getLong("branchorgid"))) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(16);
            map.put("total", branchObj.getBigDecimal("sjybtsdse"));
            String userId = RequestContext.get().getUserId();
            // taxtype, taxsystem and coins are the same fixed values for every branch entry.
            map.put("taxtype", 3L);
            map.put("taxsystem", 1);
            map.put("coins", 1);
            map.put("provistonitem", optional.isPresent() ? optional.get().get("id") : 0L);
            map.put("taxorg", branchObj.getLong("branchorgid"));
            // The default accounting org is fetched once per kept row; a null id is sent as 0L.
            Long orgRelation = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(branchObj.getLong("branchorgid")).getData();
            map.put("accountorg", null != orgRelation ? orgRelation : 0L);
            map.put("startdate", branchObj.getDate("skssqq"));
            map.put("enddate", branchObj.getDate("skssqz"));
            map.put("entitytype", accrualListEnum.getEntryentity());
            map.put("entitynumber", branchObj.getString("draftnumber"));
            map.put("creator", userId);
            map.put("modifier", userId);
            // The entry date defaults to the period end skssqz.
            Date entrydate = branchObj.getDate("skssqz");

            // CITRTA 类别的业务日期取所属期止下个月的最后一天
            if( "CITRTA".equals(accrualListEnum.getCategory()) ) {
                // For example, a period ending in mid-March moves one month to mid-April and then
                // to the last day of April.
                entrydate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(entrydate, 1));
            }
            map.put("entrydate", entrydate);
            arrayList.add(map);
        }
        // 调用计提服务生成计提数据

        if (CollectionUtils.isEmpty(arrayList)) {
            return;
        }
        // All entries go in a single call, serialized together as one JSON array argument.
        DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(arrayList)});
    }

}
