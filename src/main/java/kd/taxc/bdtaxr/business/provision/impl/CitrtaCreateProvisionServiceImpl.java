/*
 * Provision service for income tax comparison drafts. It first runs the general flow for the
 * drafts themselves, taking the total from btse of the first entry row. It then creates extra
 * provisions for branch organisations. The branch step reads detail cells from
 * tpo_declare_detail_tsd for the drafts, matching one fixed row id and two column ids, and merges
 * cells that share a row and index into one branch record holding an org id and an amount. Only
 * branches reported as taxpayers become provision maps, which are sent in one dispatch call to the
 * tctb TaxprovisionService.
 */
package kd.taxc.bdtaxr.business.provision.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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

public class CitrtaCreateProvisionServiceImpl extends GeneralCreateProvisionServiceImpl
{
    /**
     * Fixed row and column ids of the detail cells to read. Cells in the FZJGMC_COLMEMBER column
     * hold branch org ids, and cells in the CYSE_COLMEMBER column hold the amount used as that
     * branch's total.
     */
    private static final Long ROWMEMBER = 1929212778455774208L;
    private static final Long FZJGMC_COLMEMBER = 1929214111548192768L;
    private static final Long CYSE_COLMEMBER = 1929214111590134784L;

    @Override
    public void createProvision(AccrualListEnum accrualListEnum, List<DynamicObject> dataEntities) {
        // Order matters: super flags and saves the drafts and dispatches their own provisions
        // before any branch provision is built.
        super.createProvision(accrualListEnum,dataEntities);

        //分支机构分摊税额计提
        createBranchProvision(accrualListEnum,dataEntities);
    }


    /**
     * Runs after the base fields are set, so these values replace them. total comes from btse of
     * the first entryentity row, or zero when there are no rows. When the record has no accountorg
     * property, or it is null, the default accounting org of the tax org is stored instead of the
     * base 0, and 0 is kept if no org is mapped.
     */
    @Override
    protected void setExtraParams(DynamicObject dynamicObject,Map<String,Object> map)
    {
        Object btse = BigDecimal.ZERO;
        // A null record returns before anything is written, leaving the base values in the map.
        if(dynamicObject == null){
            return;
        }
        if (!CollectionUtils.isEmpty(dynamicObject.getDynamicObjectCollection("entryentity")))
        {
            DynamicObject dynamicObjectApply = dynamicObject.getDynamicObjectCollection("entryentity").get(0);
            btse = dynamicObjectApply.get("btse");
        }

        map.put("total",btse);
        map.put("sourcedrafttype",ResManager.loadKDString("企业所得税比对底稿","CitrtaCreateProvisionServiceImpl_0","taxc-bdtaxr",new Object[0]));

        if(!dynamicObject.containsProperty("accountorg")||dynamicObject.get("accountorg") == null){
            DynamicObject org = ((DynamicObject) dynamicObject.get("org"));
            Long orgId = org.getLong("id");
            TaxResult<Long> result = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(orgId);
            Long orgRelation = result.getData();
            map.put("accountorg", null != orgRelation ? orgRelation : 0L);
        }
    }

    /**
     * 分支机构分摊税额计提
     */
    public void createBranchProvision(AccrualListEnum accrualListEnum,List<DynamicObject> dataEntities){
        //查询分支机构
        List<Long> draftIds = dataEntities.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        // Cells for all drafts are fetched in one query; entryid links each cell back to its draft
        // id.
        QFilter draftFilter = new QFilter("entryid", "in", draftIds);
        QFilter rowFilter = new QFilter("row", "=", ROWMEMBER);
        QFilter colFilter = new QFilter("column", "in", Arrays.asList(FZJGMC_COLMEMBER,CYSE_COLMEMBER));
        DynamicObjectCollection branchOrgList = QueryServiceHelper.query("tpo_declare_detail_tsd", "value,entryid,index,row,column", new QFilter[]{draftFilter, rowFilter, colFilter});
        List<Map<String,Object>> branchList = new ArrayList<>(16);
        List<Long> branchOrgIdList = new ArrayList<>(16);
        if(!CollectionUtils.isEmpty(branchOrgList)){
            for(DynamicObject obj:branchOrgList){
                // Every branch-name cell value is collected as a candidate org id for the taxpayer
                // check below.
                if(obj.getLong("column")==FZJGMC_COLMEMBER){
                    branchOrgIdList.add((obj.getLong("value")));
                }
                Long rowId = obj.getLong("row");
                String index = obj.getString("index");
                Long colId = obj.getLong("column");
                String value = obj.getString("value");
                //table行索引对应字段信息
                Map<String, Object> map = branchList.stream().filter(e -> e.get("rowId").equals(rowId)&&index.equals(e.get("index"))).findFirst().orElse(null);
                if(map==null){
                    map = new HashMap<>(16);
                    map.put("rowId",rowId);
                    map.put("index",index);
                    branchList.add(map);
                }
                // draftId is taken from the cell's entryid and rewritten by each cell merged into
                // the map.
                map.put("draftId",(obj.getLong("entryid")));
                if(FZJGMC_COLMEMBER.equals(colId)){
                    map.put("org",value);
                }
                if(CYSE_COLMEMBER.equals(colId)){
                    map.put("cyse",value);
                }
            }
        }

        //查询属于纳税人的组织
        TaxResult<List<Long>> taxpayerResult = TaxcOrgDataServiceHelper.queryTaxcOrgIdsByOrgIdsAndIsTaxpayer(branchOrgIdList, 1L);
        // A null result stops the branch step entirely; an empty taxpayer list filters out every
        // branch below.
        if(taxpayerResult == null){
            return;
        }
        List<Long> taxpayerList = taxpayerResult.getData();

        ArrayList<Object> arrayList = new ArrayList<>();
        // The provision item is looked up once for the category and reused for every branch.
        Optional<DynamicObject> optional = getItem(accrualListEnum);
        for(Map<String,Object> branchObj:branchList){
            // Lines with no branch-name cell, or whose org is not a taxpayer, produce no
            // provision.
            if(branchObj.get("org")==null||!taxpayerList.contains(Long.parseLong(String.valueOf(branchObj.get("org"))))){
                continue;
            }
            Long orgId = Long.parseLong(String.valueOf(branchObj.get("org")));
            Map<String, Object> map = new HashMap<>(16);
            // total keeps the raw string of the amount cell, or null when that line had no amount
            // cell.
            map.put("total", branchObj.get("cyse"));
            String userId = RequestContext.get().getUserId();
            // taxtype, taxsystem and coins are fixed here rather than read from the draft.
            map.put("taxtype", 3L);
            map.put("taxsystem", 1);
            map.put("coins",1);
            map.put("provistonitem", optional.isPresent() ?  optional.get().get("id") : 0L);
            // Checked after the map is partly filled; a skipped map is simply discarded.
            if(branchObj.get("draftId")==null){
                continue;
            }
            Long draftId = Long.valueOf(String.valueOf(branchObj.get("draftId")));
            // Dates and bill number come from the matching input record; a line whose draft is not
            // in this batch is skipped.
            DynamicObject draftObj = dataEntities.stream().filter(e->e.getLong("id")==draftId).findFirst().orElse(null);
            if(draftObj==null){
                continue;
            }
            map.put("taxorg", orgId);
            // The accounting org is the default one for the branch org, or 0 when none is mapped.
            TaxResult<Long> result = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(orgId);
            Long orgRelation = result.getData();
            map.put("accountorg", null != orgRelation ? orgRelation : 0L);
            map.put("startdate", draftObj.getDate("skssqq"));
            map.put("enddate", draftObj.getDate("skssqz"));
            map.put("entitytype", accrualListEnum.getEntryentity());
            map.put("sourcedrafttype",ResManager.loadKDString("企业所得税比对底稿","CitrtaCreateProvisionServiceImpl_0","taxc-bdtaxr",new Object[0]));
            String draftNumber = draftObj.getString("billno");
            map.put("entitynumber", draftNumber);
            map.put("creator", userId);
            map.put("modifier", userId);
            Date entrydate = draftObj.getDate("skssqz");
            // For the CITRTA category the entry date moves to the last day of the month after the
            // period end, e.g. a period ending in March is entered on the last day of April.
            if ("CITRTA".equals(accrualListEnum.getCategory())){
                entrydate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(entrydate, 1));
            }
            map.put("entrydate", entrydate);
            arrayList.add(map);
        }
        // No dispatch happens when no branch qualified.
        if(CollectionUtils.isEmpty(arrayList)){
            return;
        }
         // Unlike the base flow, the drafts are not saved again here.
         DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(arrayList)});
    }
}
