/*
 * Gathers the access configs that apply to one org by combining private configs with public
 * configs reached through matching sharing plans. The constructor sets the entity names and field
 * lists that the inherited helpers and these queries use. Private configs come first: they are
 * deduplicated by access project, and any sharing-plan rule whose access project already has a
 * private config is skipped. The remaining rule ids are then loaded as enabled public configs and
 * appended after the private ones.
 */
package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>
 *      集团草案申报规则业务模块
 */
public class ItpDraftDeclareBussinessImpl extends AbstractRuleAccessConfigService {
    private static Log logger = LogFactory.getLog(ItpDraftDeclareBussinessImpl.class);

    public ItpDraftDeclareBussinessImpl(){
        this.accessConfigEntityName = "itp_accessconfig";
        // Includes the entryentity child fields so each loaded config carries its entry rows, plus
        // accessproject, which is used as the dedupe key.
        this.accessConfigSelectFields ="number,name,status,creator,modifier,enable,createtime,modifytime"
                +",org,ruletype,taxationsys,accessproject,accounttype,ispreset,qslx,"
                +"entryentity.bizname,entryentity.table,entryentity.absolute,entryentity.datatype,"
                +"entryentity.datadirection,entryentity.filtercondition,entryentity.advancedconf,entryentity.conditionjson,"
                +"entryentity.advancedconfjson,entryentity.vatrate,entryentity.basedatatype,entryentity.amountfield"
                +",id,entryentity.id,entryentity.seq";
        this.sharingplanEntityName = "itp_income_shardingplan";
        // ruleentity.rule.accessproject is selected so sharing-plan rows can be compared with
        // private configs by access project without loading each rule.
        this.sharingplanSelectFields ="number,name,status,creator,modifier,enable,createtime,modifytime"
                +",taxationsys,ruleentity.rule,orgentity.org,id,ruleentity.id,ruleentity.seq,"
                +"orgentity.id,orgentity.seq,ruleentity.rule.accessproject";
    }


    @Override
    public List<DynamicObject> queryMatchAccessConfig(Long orgId,QFilter accessWhereFilter,QFilter sharingPlanWhereFilter){
        // 取唯一有效的自定义取数规则
        List<DynamicObject> privateAccessConfigList=queryPrivateAccessConfig(orgId,accessWhereFilter);
        // Deduplicates through the inherited distinctByKey, keyed by access project id, so that
        // project ids collected next drive the exclusion below.
        List<DynamicObject> noRepeatPrivateAccessConfigList=privateAccessConfigList.stream().filter(distinctByKey(row->row.getLong(accessConfig_ProjectId))).collect(Collectors.toList());
        List<Long> privateAccessProjectIds=noRepeatPrivateAccessConfigList.stream().map(row->row.getLong(accessConfig_ProjectId)).collect(Collectors.toList());
        // 查询分摊方案主表及规则子表，取匹配分摊方案的取数规则id
        List<DynamicObject> sharingPlanList=querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter);
        // Rows are flat plan entry rows, so one plan can yield many. Rows for projects already
        // covered privately are dropped, then rows are deduplicated by project and mapped to the
        // rule id, not the project id, because the load below filters on config id.
        List<Long> publicAccessProjectIds=sharingPlanList.stream().filter(row->!privateAccessProjectIds.contains(row.getLong(sharingPlan_Rule_AccessProject)))
                .filter(distinctByKey(row->row.getLong(sharingPlan_Rule_AccessProject))).map(o->o.getLong(sharingPlan_Rule)).collect(Collectors.toList());
        // 通过公有取数规则id获取最终的公有取数规则
        List<DynamicObject> publicAccessConfigList=new ArrayList<>();
        // Skips the load entirely when no sharing-plan rule survived, so the result is then only
        // the private list.
        if(ObjectUtils.isNotEmpty(publicAccessProjectIds)){
            QFilter accessIdQ=new QFilter("id","in",publicAccessProjectIds);
            // Restricting to public keeps a rule id that points at a private config from being
            // returned twice.
            QFilter publicFilter=new QFilter(accessConfig_RuleType,"=","public");
            List<QFilter> list=buildEnableQfilter(accessConfigEntityName);
            // Adds the parent's enable conditions to the id condition.
            list.stream().forEach(o->accessIdQ.and(o));
            DynamicObject[] collection=BusinessDataServiceHelper.load(accessConfigEntityName,accessConfigSelectFields,new QFilter[] {accessIdQ,publicFilter});
            if(ObjectUtils.isNotEmpty(collection)){
                Collections.addAll(publicAccessConfigList, collection);
            }
        }

        // Private configs are placed before public ones.
        List<DynamicObject> allAccessConfigList=new ArrayList<>();
        allAccessConfigList.addAll(noRepeatPrivateAccessConfigList);
        allAccessConfigList.addAll(publicAccessConfigList);
        return allAccessConfigList;
    }

    @Override
    public List<DynamicObject> queryPrivateAccessConfig(Long orgId,QFilter accessWhereFilter){
        // 取唯一有效的自定义取数规则
        List<DynamicObject> list=new ArrayList<>(16);
        QFilter privateFilter=new QFilter(accessConfig_RuleType,"=","private");
        buildEnableQfilter(accessConfigEntityName).forEach(o->privateFilter.and(o));
        // Combines the caller's filter with the private-type and enable conditions.
        DynamicObject[] privateAccessConfigList=BusinessDataServiceHelper.load(accessConfigEntityName,accessConfigSelectFields,new QFilter[] {accessWhereFilter,privateFilter});
        if(ObjectUtils.isNotEmpty(privateAccessConfigList)){
            Collections.addAll(list, privateAccessConfigList);
        }
        return list;
    }


    @Override
    public List<DynamicObject> querySharingPlanAccessConfig(Long orgId,QFilter sharingPlanWhereFilter){
        // 查询分摊方案主表及规则子表，取匹配分摊方案的取数规则id
        List<DynamicObject> list=new ArrayList<>();
        // Copies the enable filters into a new list before adding the caller's filter, so the list
        // returned by buildEnableQfilter is not altered.
        List<QFilter> filters=new ArrayList<>(buildEnableQfilter(sharingplanEntityName));
        filters.add(sharingPlanWhereFilter);
        DynamicObjectCollection sharingPlanList = QueryServiceHelper.query(sharingplanEntityName,sharingplanSelectFields,filters.toArray(new QFilter[0]));
        // An empty query result gives an empty list, not null.
        if(ObjectUtils.isEmpty(sharingPlanList)){
            return list;
        }
        sharingPlanList.stream().forEach(o->list.add(o));
        return list;

    }

}
