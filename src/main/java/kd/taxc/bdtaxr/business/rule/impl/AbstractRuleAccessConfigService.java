/*
 * Finds the rule configs that apply to an org by merging private configs owned by the org with
 * public configs reached through sharing plans that list the org. Private configs are loaded first
 * and deduplicated by fetch project. Sharing-plan rows are then queried; rows whose rule's project
 * already has a private config are dropped, and the rest are deduplicated by project. Their rule
 * ids are loaded as public configs. Each load and the sharing-plan query add enable, status or
 * billstatus conditions only for properties the entity defines.
 */
package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractRuleAccessConfigService extends AbstractAccessConfigIdentify implements RuleAccessConfigService {

    private static Log logger = LogFactory.getLog(AbstractRuleAccessConfigService.class);

    /***
     * 根据租户规则类型获取规则配置信息
     * @param orgId
     * @return
     */
    @Override
    public List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter) {
        // A project covered by a private config never takes a public one, and within each source
        // the first config per project wins, so load order decides which duplicate survives.
        long startTime = System.currentTimeMillis();
        //1.查询私有取数规则
        List<DynamicObject> privateAccessConfigList = queryPrivateAccessConfig(orgId, accessWhereFilter);

        //2.私有取数规则按取数方案去重
        List<DynamicObject> noRepeatPrivateAccessConfigList = privateAccessConfigList.stream().filter(distinctByKey(row -> row.getLong(accessConfig_ProjectId))).collect(Collectors.toList());

        //私有规则的取数方案id
        List<Long> privateAccessProjectIds = noRepeatPrivateAccessConfigList.stream().map(row -> row.getLong(accessConfig_ProjectId)).collect(Collectors.toList());

        // Sharing plans use only sharingPlanWhereFilter; accessWhereFilter applies to the private
        // configs alone and not to the public load below.
        List<DynamicObject> sharingPlanList = querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter);

        //3.查询公开取数规则
        List<Long> publicAccessProjectIds = sharingPlanList.stream()
                .filter(row -> !privateAccessProjectIds.contains(row.getLong(sharingPlan_Rule_AccessProject)))
                .filter(distinctByKey(row -> row.getLong(sharingPlan_Rule_AccessProject)))
                .map(o -> o.getLong(sharingPlan_Rule))
                .collect(Collectors.toList());
        // Stays empty when every shared project already has a private config.
        List<DynamicObject> publicAccessConfigList = new ArrayList<>();
        if(ObjectUtils.isNotEmpty(publicAccessProjectIds)){
            // The list holds rule ids taken from ruleentity.rule, so it is matched against the
            // config id.
            QFilter accessIdQ = new QFilter("id", "in", publicAccessProjectIds);
            // A rule reached through a sharing plan is kept only if its ruletype is public.
            QFilter publicFilter = new QFilter(accessConfig_RuleType, "=", "public");
            //启用、审核状态
            List<QFilter> list = this.buildEnableQfilter(accessConfigEntityName);
            list.stream().forEach(o->accessIdQ.and(o));
            DynamicObject[] collection = BusinessDataServiceHelper.load(accessConfigEntityName,  accessConfigSelectFields, new QFilter[]{accessIdQ, publicFilter});
            if (ObjectUtils.isNotEmpty(collection)) {
                Collections.addAll(publicAccessConfigList, collection);
            }
        }

        // Private configs come before public ones in the returned list.
        List<DynamicObject> allAccessConfigList = new ArrayList<>();
        allAccessConfigList.addAll(noRepeatPrivateAccessConfigList);
        allAccessConfigList.addAll(publicAccessConfigList);
        List<String> id = allAccessConfigList.stream().map(row -> row.getString("id")).collect(Collectors.toList());
        logger.info("queryMatchAccessConfig[time = {}ms,org = {},pkId = {}]", (System.currentTimeMillis() - startTime), orgId, StringUtil.join(id, ","));
        return allAccessConfigList;
    }

    /**
     * Loads configs owned by orgId with ruletype private, narrowed by accessWhereFilter when it is
     * non-empty and by the enable conditions of the config entity.
     */
    protected List<DynamicObject> queryPrivateAccessConfig(Long orgId, QFilter accessWhereFilter){
        long startTime = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(16);
        QFilter orgQ = new QFilter(accessConfig_Org, "=", orgId);
        if(ObjectUtils.isNotEmpty(accessWhereFilter)){
            orgQ.and(accessWhereFilter);
        }

        QFilter privateFilter = new QFilter(accessConfig_RuleType, "=", "private");
        List<QFilter> enableQList = this.buildEnableQfilter(accessConfigEntityName);
        enableQList.stream().forEach(o->orgQ.and(o));
        DynamicObject[] privateAccessConfigList = BusinessDataServiceHelper.load(accessConfigEntityName, accessConfigSelectFields, new QFilter[]{orgQ, privateFilter});
        if (ObjectUtils.isNotEmpty(privateAccessConfigList)) {
            Collections.addAll(list, privateAccessConfigList);
        }

        List<String> id = list.stream().map(row -> row.getString("id")).collect(Collectors.toList());
        logger.info("queryPrivateAccessConfig[time = {}ms,org = {},pkId = {}]", (System.currentTimeMillis() - startTime), orgId, StringUtil.join(id, ","));
        return list;
    }

    /**
     * Reads sharing plans that list orgId in their org entry, as query rows rather than full
     * loads; an empty read returns an empty list without logging.
     */
    protected List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter){
        long startTime = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>();
        QFilter orgQ = new QFilter(sharingPlan_Org, "=", orgId);
        if(ObjectUtils.isNotEmpty(sharingPlanWhereFilter)){
            orgQ.and(sharingPlanWhereFilter);
        }
        List<QFilter> enableQList = this.buildEnableQfilter(sharingplanEntityName);
        enableQList.stream().forEach(o->orgQ.and(o));
        DynamicObjectCollection sharingPlanList = QueryServiceHelper.query(sharingplanEntityName, sharingplanSelectFields, new QFilter[]{orgQ});
        if(ObjectUtils.isEmpty(sharingPlanList)){
            return list;
        }

        sharingPlanList.stream().forEach(o-> list.add((DynamicObject) o));
        List<String> id = list.stream().map(row -> row.getString("id")).collect(Collectors.toList());

        logger.info("querySharingPlanAccessConfig[time = {}ms,org = {},pkId = {}]", (System.currentTimeMillis() - startTime), orgId, StringUtil.join(id, ","));

        return list;
    }

    /**
     * Adds a condition only for those of enable, status and billstatus that the entity defines
     * with a non-blank alias: enable must be true and the other two must equal C. An entity with
     * none of them gets no extra restriction.
     */
    protected  List<QFilter> buildEnableQfilter(String entityNumber){
        List<QFilter> list = new ArrayList<>(2);
        MainEntityType mainEntityType= MetadataServiceHelper.getDataEntityType(entityNumber);
        IDataEntityProperty enableProperty = mainEntityType.findProperty("enable");
        IDataEntityProperty statusProperty = mainEntityType.findProperty("status");
        IDataEntityProperty billstatusProperty = mainEntityType.findProperty("billstatus");
        if(ObjectUtils.isNotEmpty(enableProperty) && StringUtil.isNotBlank(enableProperty.getAlias())){
            list.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        if(ObjectUtils.isNotEmpty(statusProperty) && StringUtil.isNotBlank(statusProperty.getAlias())){
            list.add(new QFilter("status", "=", "C"));
        }
        if(ObjectUtils.isNotEmpty(billstatusProperty) && StringUtil.isNotBlank(billstatusProperty.getAlias())){

            list.add(new QFilter("billstatus", "=", "C"));
        }
        return list;
    }

    /**
     * Each call returns a predicate with its own seen map that passes only the first element per
     * key; for keys 5, 5, 7 it passes the first 5 and the 7. The ConcurrentHashMap rejects a null
     * key with a NullPointerException.
     */
    protected <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {

        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

}
