/*
 * Builds tax declaration fetch results from business rule access configurations and saves them.
 * businessHandler drives the flow: it asks the subclass's RuleAccessConfigService for the configs
 * that match each org chosen by handleSummaryTaxOrgList, and computes every org's amounts through
 * an AccessRuleAmountTask on the shared thread pool. It then folds the declaring org's results
 * into cell summaries linked to template report items and stores them through
 * RuleFetchServiceImpl. Each detail row's amount comes from a custom-source sum over the
 * declaration period, adjusted for absolute value, direction and VAT rate. The subclass's
 * saveOrDelDraftData runs only after a save that returns non-zero.
 */
package kd.taxc.bdtaxr.business.rule.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSourceFactory;
import kd.taxc.bdtaxr.business.rule.AccessRuleAmountTask;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.rule.util.RuleAccessUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 规则引擎业务类
 */
public abstract class AbstractRuleEngineService extends AbstractAccessConfigIdentify implements RuleEngineService {

    private static Log logger            = LogFactory.getLog(AbstractRuleEngineService.class);

    // 模板获取事件参数 - 自定义取数的申报属期起始时间
    protected static final String CUSTOMESOURCE_SKSSQQ = "customsource_skssqq";
    // 模板获取事件参数 - 自定义取数的申报属期截止时间
    protected static final String CUSTOMESOURCE_SKSSQZ = "customsource_skssqz";


    /**
     * @Description 调用对应业务规则配置接口
     */
    protected abstract RuleAccessConfigService registerRuleAccessConfigService();


    /**
     * @param engineParamDto
     * @return kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto
     * @Description 处理器
     */
    @Override
    public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
        // 组织汇总指定方式处理过程
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), engineParamDto.getSkssqq(), engineParamDto.getSkssqz(),
                engineParamDto.getTemplateId(),engineParamDto.getDraftPurpose());
        // 1.获取组织可取数的业务规则
        Map<Long, List<DynamicObject>> orgMatchAccessConfigMap = getAllOrgMatchAccessConfigMap(engineParamDto);
        // 2.根据业务规则获取组织取数结果
        ruleFetchMainDto = handleBuildRuleFetchMainDto(engineParamDto, getAllOrgAccessAmount(engineParamDto, orgMatchAccessConfigMap));
        ruleFetchMainDto.setTaxsystem(engineParamDto.getTaxationSys());//附加计税体系
        ruleFetchMainDto.setTaxareagroup(engineParamDto.getTaxareagroup());//附加地区分组
        /* 处理编辑公式自定义取数相关事件 */
        if(EmptyCheckUtils.isNotEmpty(engineParamDto.getExtendParams())){
            // A missing customEvent key becomes an empty string, which never equals the re-fetch
            // key checked in callRuleFetchService, so no merge with stored history happens.
            ruleFetchMainDto.setCustomEvent(engineParamDto.getExtendParams().getOrDefault("customEvent","").toString());
        }
        // 5.调用pe取数服务
        if (0L == callRuleFetchService(ruleFetchMainDto)) {
            // 6.存在取数失败，则填充必要数据返回
            RuleFetchMainDto fetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), engineParamDto.getSkssqq(), engineParamDto.getSkssqz(),
                    engineParamDto.getTemplateId(),engineParamDto.getDraftPurpose());
            // On a zero save result the computed cell summaries are discarded, and the caller gets
            // a bare header carrying only org, period, template, purpose, tax system and area
            // group; saveOrDelDraftData is skipped.
            fetchMainDto.setTaxsystem(engineParamDto.getTaxationSys());//附加计税体系
            fetchMainDto.setTaxareagroup(engineParamDto.getTaxareagroup());//附加地区分组
            return fetchMainDto;
        }
        // 7.保存或删除草稿
        saveOrDelDraftData(ruleFetchMainDto);
        // 8.返回取数结果
        return ruleFetchMainDto;
    }


    /**
     * @param ruleEngineParamDto
     * @return List<RuleEngineParamDto>
     * @Description 处理需要汇总的组织 默认取模板适用组织，不汇总。由具体实现类灵活控制自己的汇总规则
     */
    protected List<RuleEngineParamDto> handleSummaryTaxOrgList(RuleEngineParamDto ruleEngineParamDto){
        // Each returned dto becomes one org key in getAllOrgMatchAccessConfigMap, so an override
        // returning several dtos makes the engine fetch for several orgs.
        return Collections.singletonList(ruleEngineParamDto);
    }


    /**
     * @Description 处理取数主业务对象
     */
    protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto,
                                                           List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {

        // 处理同【数据分录】
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), engineParamDto.getSkssqq(), engineParamDto.getSkssqz(),
                engineParamDto.getTemplateId(),engineParamDto.getDraftPurpose());
        //收集取数详情dto的业务规则id
        Set<String> accessProjectIdList = new HashSet<>();
        // Scans every result map that holds the declaring org and every entry key under it, not
        // only entryentity, and collects the project id of each detail row's config. For example,
        // two configs with project ids A and B yield the set {A, B}, which limits the report item
        // lookup.
        allOrgAccessResult.stream()
                .filter(orgMap -> orgMap.containsKey(engineParamDto.getTaxOrgId()))
                .forEach(orgMap -> orgMap.get(engineParamDto.getTaxOrgId()).stream().forEach(
                        entryMap -> entryMap.entrySet().stream()
                                .forEach(entry -> entry.getValue().stream().forEach(
                                        detailDto -> accessProjectIdList
                                                .add(detailDto.getAccessConfigObject().getString(accessConfig_ProjectId)))))
                );

        //取数包含的业务规则id和对应报表项map
        Map<String, String> rowColumnAccessProjectMap = this.getReportItemAccessProjectMap(engineParamDto,
                accessProjectIdList);
        //报表项汇总当前组织取数结果
        Map<Long, List<Map<String, List<RuleAccessDetailDto>>>> calculateOrgAccessResult =
                allOrgAccessResult.stream().filter(o -> o.containsKey(engineParamDto.getTaxOrgId())).findFirst()
                        .orElseGet(() -> new HashMap<>());
        // Only the first map that holds the declaring org id is used, and getAllOrgAccessAmount
        // builds one single-key map per org, so this loop handles the declaring org alone; results
        // of other summarised orgs are not added here.
        for (Map.Entry<Long, List<Map<String, List<RuleAccessDetailDto>>>> singleOrgAccessResult : calculateOrgAccessResult.entrySet()) {
            //当前组织匹配到的业务规则的取数结果
            List<Map<String, List<RuleAccessDetailDto>>> allAccessConfigResultList = singleOrgAccessResult.getValue();
            // 解析当前业务规则取数结果
            for (Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap : allAccessConfigResultList) {
                // Each config's result map yields at most one cell summary, taken from its
                // entryentity key (compared case-insensitively); other keys are ignored.
                singleAccessConfigResultMap.entrySet().stream()
                        .filter(entry -> StringUtil.equalsIgnoreCase(entry.getKey(), entryentity))
                        .forEach(entry -> {

                            // 单业务规则配置下，所有取数结果dto
                            List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();

                            // 单业务规则，对应多行取数明细
                            List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>(accessDetailDtoList.size());
                            // 单业务规则配置下，取数总值
                            BigDecimal sumFetchAmount = BigDecimal.ZERO;
                            // 单业务规则配置下，原始取数总值
                            BigDecimal sumOriginAmount = BigDecimal.ZERO;
                            // 单业务规则配置
                            DynamicObject accessConfigObject = null;

                            // Sums both amounts over all rows of one config. For example, rows
                            // fetching 100 and -30 give sumFetchAmount 70, which becomes both the
                            // card total and the cell total.
                            for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {

                                // 单业务规则配置下
                                if (ObjectUtils.isEmpty(accessConfigObject)) {
                                    // Every dto in one list is built from the same config by
                                    // handleBuildRuleAccessDetailDto, so the first non-empty
                                    // config stands for the whole list.
                                    accessConfigObject = accessDetailDto.getAccessConfigObject();
                                }

                                // 单业务规则，取数结果dto分录
                                RuleFetchDetailDto fetchDetailDto = new RuleFetchDetailDto(accessDetailDto.getSkssqq(), accessDetailDto.getSkssqz(),
                                        accessDetailDto.getBizName(), accessDetailDto.getDataSource(), accessDetailDto.getAmountField(),
                                        accessDetailDto.getFetchType(), accessDetailDto.getFetchDirection(), accessDetailDto.getFetchAmount(),
                                        accessDetailDto.getOriginAmount(), accessDetailDto.getAbsolute(), accessDetailDto.getFilterCondition());
                                //设置条件页签参数值
                                fetchDetailDto.setConditionJson(accessDetailDto.getConditionJson());
                                fetchDetailDto.setAdvancedconfjson(accessDetailDto.getAdvancedConfJson());
                                ruleFetchDetailDtoList.add(fetchDetailDto);

                                // 单业务规则配置下，累加取数值
                                sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());

                                // 单业务规则配置下，累加原始取数值
                                sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());

                            }

                            // 单业务规则配置下，业务规则id
                            String ruleId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("id") : "";
                            // 单业务规则配置下，业务规则名称
                            String ruleName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("name") : "";
                            //取数规则id
                            String projectId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectId) : "";

                            // 单业务规则对应取数主信息行卡片dto
                            RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId, ruleName, engineParamDto.getTaxOrgId(), sumFetchAmount);
                            // The card's name and title are both the rule name, and it lists every
                            // detail row of the config in input order.
                            cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);

                            // 单业务规则对应单元格汇总信息dto
                            RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(accessConfigEntityName, ruleId,
                                    projectId,rowColumnAccessProjectMap.get(projectId), sumFetchAmount, sumOriginAmount);
                            // Each cell holds exactly one card; with an empty detail list the cell
                            // gets blank rule and project ids and zero sums.
                            cellSummaryDto.getRuleFetchCardList().add(cardDto);

                            // The report item comes from rowColumnAccessProjectMap by project id
                            // and is null when the project has no matching template rule.
                            ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);

                        });
            }
        }
        return ruleFetchMainDto;
    }


    /**
     * @Description 单组织，单业务规则取数，构建取数明细dto
     */
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto,
                                                                                    DynamicObject accessConfig) {

        // Builds one RuleAccessDetailDto per row of the config's entryentity collection, all
        // stored under the single entryentity key; an empty collection gives an empty list under
        // that key.
        Date skssqq = engineParamDto.getSkssqq();
        Date skssqz = engineParamDto.getSkssqz();
        Map<String, List<RuleAccessDetailDto>> map = new HashMap<>(1);
        DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(entryentity);
        List<RuleAccessDetailDto> list = new ArrayList<>(8);
        String amountFieldEntity = "";
        String amountFieldNum = "";
        // Both property lookups run once per config instead of per row. When the config entity has
        // no VAT rate property, every dto gets a null rate and convertFetchAmount skips the rate
        // step.
        IDataEntityProperty vatRateProperty = MetadataServiceHelper.getDataEntityType(accessConfigEntityName).findProperty(vatrate);
        IDataEntityProperty baseDataTypeProperty = MetadataServiceHelper.getDataEntityType(accessConfigEntityName).findProperty("basedatatype");
        // The presence of a basedatatype property on the config entity decides how each row's
        // amount field resolves to an entity name and a field name.
        Boolean isContainBasedatatype = false;
        //取基础资料时 有些没有这个字段。需要判断处理
        if(null != baseDataTypeProperty){
            isContainBasedatatype = true;
        }
        // amountFieldEntity and amountFieldNum are declared outside the loop, but every branch
        // below assigns both, so no row inherits the previous row's values.
        for (DynamicObject row : collection) {
            String bizName = row.getString(bizname);
            // Rows keep this default source type unless their basedatatype names another entity.
            String baseDataType = "tctb_datasource_entry";
            if(isContainBasedatatype){
                if(StringUtil.equalsIgnoreCase(row.getString("basedatatype"), "tctb_datasource_entry")){
                    // For datasource-entry rows, the referenced amount field entry is loaded from
                    // cache by its id to read its sub-entity name and field name.
                    DynamicObject amountObject = BusinessDataServiceHelper.loadSingleFromCache(row.getDynamicObject(amountfield).get("id"), "tctb_datasource_entry",
                            "fieldsubname,fieldname");
                    amountFieldEntity = amountObject.getString("fieldsubname");
                    amountFieldNum = amountObject.getString("fieldname");
                } else {
                    // For other base data types, the type itself is the entity name and the
                    // referenced object's id string is the field number; the type is also passed
                    // on as baseDataType.
                    amountFieldEntity = row.getString("basedatatype");
                    amountFieldNum = row.getDynamicObject(amountfield).getString("id");
                    baseDataType = row.getString("basedatatype");
                }

            } else {
                // Config entities without basedatatype read both names straight from the
                // referenced amount field object.
                amountFieldEntity = row.getDynamicObject(amountfield).getString("fieldsubname");
                amountFieldNum = row.getDynamicObject(amountfield).getString("fieldname");
            }
            // The amount field and ftable references must be set on every row, since their ids are
            // read without null checks.
            Long amountFieldId = row.getDynamicObject(amountfield).getLong("id");

            String dataDirection = row.getString(datadirection);
            String absoluteB = row.getString(absolute);
            String filterCondition = row.getString(filtercondition);
            String dataType = row.getString(datatype);
            Long dataSourceId = row.getDynamicObject(ftable).getLong("id");
            String advancedConf =  row.getString(advancedconf);
            //获取条件配置参数值
            String conditionJsonS =  row.getString(conditionjson);
            //获取高级配置参数值
            String advancedConfJson = row.getString(advancedconfjson);
            //获取税率
            BigDecimal vatRate = null != vatRateProperty ? row.getBigDecimal(vatrate) : null;
            // 单组织，单取数单元格下，初始化取数明细dto
            RuleAccessDetailDto detailDto = new RuleAccessDetailDto(accessConfig, orgId, skssqq, skssqz, bizName,dataSourceId,
                    amountFieldId, dataDirection, absoluteB, filterCondition, dataType, advancedConf,
                    conditionJsonS,advancedConfJson, amountFieldEntity,amountFieldNum,vatRate,baseDataType);
            list.add(detailDto);
        }
        // The map always holds exactly this one key, which accessSingleRuleConfigAmount iterates.
        map.put(entryentity, list);
        return map;
    }


    /**
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param detailRowDto
     * @return java.util.List<java.lang.Long>
     * @Description
     * 组织关系表，关联【取数组织】
     */
    protected List<Long> handleOrgListByRelation(Long orgId, Date skssqq, Date skssqz,
                                                 RuleAccessDetailDto detailRowDto) {

        // Uses the detail row's data source id as the custom datasource table id when resolving
        // related orgs for this single org.
        List<Long> orgList = this.getOrgListByRelation(Collections.singletonList(orgId), skssqq, skssqz, detailRowDto.getDataSource());
        return orgList;
    }


    /**
     * @param ruleAccessDetailDto
     * @return kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto
     * @Description 处理转换取数金额
     */
    protected RuleAccessDetailDto handleDataSourceAmount(RuleAccessDetailDto ruleAccessDetailDto) {
        // The default keeps amounts unchanged. accessSingleRuleConfigAmount ignores the return
        // value and keeps the original dto, so an override must change the passed dto in place.
        return ruleAccessDetailDto;
    }


    /**
     * @param ruleFetchMainDto
     * @return void
     * @Description 保存或删除草稿, 实现下将组织取数结果进行落库
     */
    protected abstract void saveOrDelDraftData(RuleFetchMainDto ruleFetchMainDto);


    /**
     * @param engineParamDto
     * @return java.util.Map<java.lang.Long, java.util.List < kd.bos.dataentity.entity.DynamicObject>>
     * @Description 获取所有组织，可获取的业务规则, 可处理汇总多个组织
     */
    protected Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {

        // 1.构建需要处理的组织集合, 由业务类具体实现是否需要汇总或者单个组织
        List<RuleEngineParamDto> summaryTaxOrgList = this.handleSummaryTaxOrgList(engineParamDto);

        // 2.组织与匹配业务规则的映射
        Map<Long, List<DynamicObject>> orgMatchAccessConfigMap = new HashMap<>(8);

        // 3.获取所有组织匹配的业务规则
        for (RuleEngineParamDto paramDto : summaryTaxOrgList) {
            // Keyed by org id, so a repeated org in the summary list replaces the earlier config
            // list. The subclass's config service is requested again for each org.
            orgMatchAccessConfigMap.put(paramDto.getTaxOrgId(),
                    this.registerRuleAccessConfigService().queryMatchAccessConfig(paramDto.getTaxOrgId(), paramDto.getAccessWhereFilter(),
                            paramDto.getSharingPlanWhereFilter()));
        }
        return orgMatchAccessConfigMap;
    }


    /**
     * @param engineParamDto
     * @param orgMatchAccessConfigMap
     * @return java.util.List<java.util.Map < java.lang.Long, java.util.List < java.util.Map < java.lang.String, java.util.List < kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto>>>>>
     * @Description 获取所有组织取数结果
     */
    protected List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> getAllOrgAccessAmount(RuleEngineParamDto engineParamDto,
                                                                                                  Map<Long, List<DynamicObject>> orgMatchAccessConfigMap) {
        // Start time used for the total elapsed milliseconds logged at the end.
        long startDate = System.currentTimeMillis();
        logger.info("{}\u6267\u884cgetAllOrgAccessAmount\u5f00\u59cb\u65f6\u95f4:{}", this.getClass().getName(), System.currentTimeMillis());
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgResultList = new ArrayList<>(16);

        // 同步组织获取业务规则下的取数值
        for (Map.Entry<Long, List<DynamicObject>> orgMatchAccessConfig : orgMatchAccessConfigMap.entrySet()) {

            // 单组织下业务规则取数结果
            Map<Long, List<Map<String, List<RuleAccessDetailDto>>>> singleOrgResultMap = new HashMap<>();
            // 组织id
            Long taxOrgId = orgMatchAccessConfig.getKey();
            // 当前组织可取数业务规则集合
            List<DynamicObject> accessConfigList = orgMatchAccessConfig.getValue();
            //当前组织取数详情集合
            List<Map<String, List<RuleAccessDetailDto>>> singleOrgAccessConfigResultList = new ArrayList<>();
            // The task receives this service, the org, the shared parameters and that org's
            // matching configs.
            AccessRuleAmountTask accessRuleAmountTask = new AccessRuleAmountTask(this,taxOrgId,engineParamDto,accessConfigList);
            // The submit call returns futures whose List results are appended in order; a non-list
            // or empty result adds nothing.
            List<Future<Object>> submitReturnFuture = ThreadPoolsService.getInstance().submitReturnFuture(accessRuleAmountTask);
            try {
                for (Future<Object> future : submitReturnFuture) {
                    // get blocks, so orgs are processed one after another even though a single
                    // org's work runs on the pool.
                    Object object = future.get();
                    if (object instanceof List && ObjectUtils.isNotEmpty(object)) {
                        singleOrgAccessConfigResultList.addAll((List) object);
                    }
                }
            } catch (Exception e) {
                // Any failure, including an interrupt or a task exception, is logged, restores the
                // thread's interrupt flag when interrupted, and stops the whole fetch by
                // rethrowing as IllegalStateException.
                logger.error("{}\u83b7\u53d6\u53d6\u6570\u7ed3\u679c\u5f02\u5e38:{}", this.getClass().getName(), e.getMessage());
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException(e);
            }
            // Each org gets its own single-entry map in the list, in the iteration order of the
            // config map.
            singleOrgResultMap.put(taxOrgId, singleOrgAccessConfigResultList);
            allOrgResultList.add(singleOrgResultMap);
        }
        logger.info("{}\u6267\u884cgetAllOrgAccessAmount\u7ed3\u675f\u65f6\u95f4:{}", this.getClass().getName(), System.currentTimeMillis());
        // The count logged is the number of configs matched for the declaring org, or "0" when
        // that org has no entry.
        logger.info("{}\u6267\u884cgetAllOrgAccessAmount\u603b\u8017\u65f6:{}ms,\u603b\u6761\u6570{}", this.getClass().getName(), System.currentTimeMillis() - startDate,
                orgMatchAccessConfigMap.get(engineParamDto.getTaxOrgId()) != null ? orgMatchAccessConfigMap.get(engineParamDto.getTaxOrgId()).size() :
                        "0");
        return allOrgResultList;
    }


    /**
     * @param engineParamDto
     * @param accessProjectIdList
     * @return java.util.Map<java.lang.String, java.lang.String>
     * @Description 取数规则id， 报表项
     */
    protected Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto engineParamDto, Set<String> accessProjectIdList) {
        // Maps a config's project id, matched against tpo_rule_fetch names, to the number of the
        // template report item whose formula references that rule.
        Map<String, String> projectIdReportItemMap = new HashMap<>();
        // An empty project id set returns an empty map without querying.
        if (ObjectUtils.isNotEmpty(accessProjectIdList)) {
            QFilter  templateIdQ = new QFilter("template", "=", engineParamDto.getTemplateId());
            DynamicObjectCollection col = QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem.number,formula", new QFilter[] {templateIdQ});
            // Template rows with a blank report item are left out of this map; when two rows share
            // a formula id, the later row's report item wins.
            Map<String, String> formulaReportItemMap = col.stream().filter(row -> StringUtil.isNotBlank(row.getString("reportitem.number"))).collect(
                    Collectors.toMap(a -> a.getString("formula"), b -> b.getString("reportitem.number"), (m, n) -> n));
            // This list still includes formula ids from rows with blank report items, so matching
            // names can map to null below.
            List<Long> formulaList = col.stream().map(o -> o.getLong("formula")).collect(Collectors.toList());
            QFilter idQ = new QFilter("id", "in", formulaList);
            QFilter dataTypeQ = new QFilter("datatype", "=", "number");
            // Limits the rule fetch rows to the template's formulas that are numeric, begin with
            // "{P[" and whose name is one of the collected project ids.
            QFilter formulaQ = new QFilter("formula", "like", "{P[%");
            QFilter nameQ = new QFilter("name", "in", accessProjectIdList);
            DynamicObjectCollection ruleFetchCol =
                    QueryServiceHelper.query("tpo_rule_fetch", "id,name", new QFilter[] {idQ, formulaQ, dataTypeQ, nameQ});
            // The value is looked up by the rule fetch row's id as a string, the same form used
            // for the formula keys above.
            ruleFetchCol.stream().forEach(row -> {
                        String s =
                                projectIdReportItemMap.put(row.getString("name"), formulaReportItemMap.get(row.getString("id")));
                    }

            );

        }
        return projectIdReportItemMap;
    }


    /**
     * @param ruleFetchMainDto
     * @return java.lang.Long
     * @Description 保存取数结果, 公共类，方便取数实现类进行调用
     */
    protected long callRuleFetchService(RuleFetchMainDto ruleFetchMainDto) {
        // Returns 0 when any exception occurs, otherwise the value of saveFetchResult;
        // businessHandler treats 0 as a failed fetch.
        long startTime = System.currentTimeMillis();
        RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
        long result = 0;
        RuleFetchMainDto finalRuleFetchMainDto = ruleFetchMainDto;
        try{
            logger.info("callRuleFetchService > begin[time = {}ms,org = {}]", System.currentTimeMillis() - startTime,
                    ruleFetchMainDto.getOrgId());
            // For the re-fetch event, previously stored data for this main dto is queried and
            // merged with the new results, and the merged object is what gets saved.
            if(DeclareConstant.REGETDATA_KEY.equals(ruleFetchMainDto.getCustomEvent())){//若需要补齐自定义取数的以前历史数据，则合并数据保存
                logger.info("callRuleFetchService > regetdata begin");
                RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMainDto);
                finalRuleFetchMainDto = ruleFetchService.mergeData(ruleFetchMainDto, queryAllMainDataFromDb);
            }
            // Only the local reference points to the merged object; the caller's dto, later passed
            // to saveOrDelDraftData, is the one it built.
            result = ruleFetchService.saveFetchResult(finalRuleFetchMainDto, true);
            logger.info("callRuleFetchService > end [time = {}ms,org = {}]", System.currentTimeMillis() - startTime,
                    ruleFetchMainDto.getOrgId());
        } catch (Exception e){
            logger.error("callRuleFetchService={}",e.getMessage());
        }
        return result;
    }


    /**
     * @param orgList
     * @param skssqq
     * @param skssqz
     * @param tableId
     * @return
     * java.util.List<java.lang.Long>
     * @Description 组织关系表, 关联取数组织
     */
    protected List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, Long tableId) {
        // Loads the custom datasource to get its entity name, and the org relation map of the
        // given orgs for the period.
        DynamicObject dataSourceObject = BusinessDataServiceHelper.loadSingleFromCache(tableId, "tctb_custom_datasource");
        String entryName = dataSourceObject.getString("entityname");
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        Map<String, String> fieldMap = RuleAccessUtil.getTableFields(tableId);
        // 自定义表中配置了组织关系 or 根据实体配置的关系组织
        String org = fieldMap.get("orgstate");
        // Without an orgstate field on the table, the input org list comes back unchanged.
        if (null != org) {
            String entityKey = entryName;
            String orgFieldName = org;
            // A dotted value splits into an entity key and a field name, so "a.b" gives entity key
            // "a" and field "b"; without a dot the datasource entity and the whole value are used.
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            orgList = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orgList, entryName, entityKey, orgFieldName);
        }
        return orgList;
    }
    /**
     * @description: 取数规则各自取取数项目
     *
     * @param: orgId
     * @param: engineParamDto
     * @param: accessConfig
     * @return: {@link Map }<{@link String },{@link List }<{@link RuleAccessDetailDto }>>
     */
    public Map<String, List<RuleAccessDetailDto>> accessSingleRuleConfigAmount(Long orgId, RuleEngineParamDto engineParamDto,
                                                                               DynamicObject accessConfig) {
        // Computes every detail row of one config for one org. Rows with no source amount are
        // dropped, and keys with no surviving rows are omitted, so the result can be an empty map.
        long startTime = System.currentTimeMillis();
        Map<String, List<RuleAccessDetailDto>> resultMap = new HashMap<>(1);

        // 1.填充取数明细dto数据，多个数据源同一个取数项目下，data structure：key -> List<dto>
        Map<String, List<RuleAccessDetailDto>> entryEntityMap = this.handleBuildRuleAccessDetailDto(orgId, engineParamDto, accessConfig);
        for (Map.Entry<String, List<RuleAccessDetailDto>> row : entryEntityMap.entrySet()) {
            List<RuleAccessDetailDto> detailRowDtoList = row.getValue();
            String entryEntityKey = row.getKey();

            List<RuleAccessDetailDto> list = new ArrayList<>();

            for (RuleAccessDetailDto ruleAccessDetailDto : detailRowDtoList) {

                // Returns the same dto with its amounts filled in, or null when the source gives
                // no value.
                RuleAccessDetailDto detailDto = calculateDataSourceAmount(orgId, engineParamDto, ruleAccessDetailDto);
                if (ObjectUtils.isNotEmpty(detailDto)) {
                    // 处理转换金额
                    handleDataSourceAmount(detailDto);
                    list.add(detailDto);
                }

            }

            if (ObjectUtils.isNotEmpty(list)) {
                resultMap.put(entryEntityKey, list);
            }
        }
        logger.info("accessSingleRuleConfigAmount[time = {}ms,org = {}]", System.currentTimeMillis() - startTime, orgId);
        return resultMap;
    }

    /**
     * Fills the given dto in place: first the raw source sum, then the converted fetch amount.
     */
    protected RuleAccessDetailDto calculateDataSourceAmount(Long orgId, RuleEngineParamDto engineParamDto, RuleAccessDetailDto detailRowDto) {
        //单取数项目下，取数数据源主键id
        Long dataSourceId = detailRowDto.getDataSource();
        // Element 0 is the period start and element 1 the period end, as passed to the sum query.
        Date[] datePair=this.timeConversionBeforeCustomSourceQuery(engineParamDto, detailRowDto);
        // 获取业务数据源转换前原始值
        BigDecimal originAmount = CustomSourceFactory.getInstance().queryBizDataRetSum(engineParamDto.getTaxOrgId(), datePair[0], datePair[1],
                dataSourceId, detailRowDto.getAmountFieldNum(),detailRowDto.getAmountFieldEntity(), detailRowDto.getConditionJson(),detailRowDto.getAdvancedConfJson(),
                engineParamDto.getTaxType());
        // 校验数值
        if (ObjectUtils.isEmpty(originAmount)) {
            // 无有效取数数据
            return null;
        }
        // 按绝对值、取数方向及税率转换取数金额
        BigDecimal fetchAmount = convertFetchAmount(originAmount, detailRowDto);
        // 返回金额转换dto
        detailRowDto.setOriginAmount(originAmount);
        detailRowDto.setFetchAmount(fetchAmount);
        return detailRowDto;
    }

    /**
     * Custom-source dates from the extend params override the declaration period, each bound
     * separately. The extend params map is read without a null check, so it must be present here.
     */
    protected Date[] timeConversionBeforeCustomSourceQuery(RuleEngineParamDto engineParamDto, RuleAccessDetailDto detailRowDto) {
        //自定义取数的申报属期起始时间
        Date customsourceSkssqq  = (Date) engineParamDto.getExtendParams().get(CUSTOMESOURCE_SKSSQQ);
        if(customsourceSkssqq == null) {
            customsourceSkssqq = engineParamDto.getSkssqq();
        }
        //自定义取数的申报属期截止时间
        Date customsourceSkssqz  = (Date) engineParamDto.getExtendParams().get(CUSTOMESOURCE_SKSSQZ);
        if(customsourceSkssqz == null) {
            customsourceSkssqz = engineParamDto.getSkssqz();
        }
        return new Date[]{customsourceSkssqq,customsourceSkssqz};
    }

    /**
     * Applies, in order, the absolute value, the direction sign, then an optional VAT rate
     * conversion. For example, an origin of -113 with absolute "true" becomes 113, and a direction
     * other than "positive" makes it -113.
     */
    protected BigDecimal convertFetchAmount(BigDecimal originAmount, RuleAccessDetailDto detailRowDto) {
        BigDecimal resultAmount = BigDecimal.ZERO;

        String absolute = detailRowDto.getAbsolute();

        // Only the string "true", ignoring case, takes the absolute value; any other value,
        // including null, keeps the sign.
        BigDecimal numAfterPositive = StringUtil.equalsIgnoreCase(absolute, "true") ? originAmount.abs() : originAmount;
        String dataDirection = detailRowDto.getFetchDirection();
        BigDecimal reverse = new BigDecimal(-1);
        // Any direction other than "positive", including null, negates the amount.
        resultAmount = StringUtil.equalsIgnoreCase("positive", dataDirection) ? numAfterPositive : numAfterPositive.multiply(reverse);

        String datatypeS = detailRowDto.getFetchType();
        BigDecimal vatRate = detailRowDto.getVatRate();
        // With no fetch type, no rate, or an unlisted type, the signed amount is returned at its
        // original scale.
        if(StringUtil.isNotEmpty(datatypeS) && null != vatRate){
            if(DataType.JSFLQS.getCode().equals(datatypeS)){
                // Divides by one plus the rate: 113 at rate 0.13 gives 113 / 1.13 = 100.00.
                resultAmount = resultAmount.divide(BigDecimal.ONE.add(vatRate), 2, RoundingMode.HALF_UP);
            }else if(DataType.CYSLDSQS.getCode().equals(datatypeS)){
                // A zero rate skips division and keeps the signed amount; otherwise 13 at 0.13
                // gives 100.00.
                if (vatRate.compareTo(BigDecimal.ZERO) != 0) {
                    resultAmount = resultAmount.divide(vatRate, 2, RoundingMode.HALF_UP);
                }
            }else if(DataType.SEHSHSJ.getCode().equals(datatypeS)){
                // Divides by the rate, rounding to 2 places, then multiplies by one plus the rate:
                // 13 at 0.13 gives 100.00 × 1.13 = 113.0000, so the scale grows past 2.
                if(vatRate.compareTo(BigDecimal.ZERO) != 0){
                    resultAmount = resultAmount.divide(vatRate, 2, RoundingMode.HALF_UP).multiply(BigDecimal.ONE.add(vatRate));
                }
            }else if(DataType.HSJHSSE.getCode().equals(datatypeS)){
                // equals compares scale, so a zero rate such as 0.00 passes this test; the result
                // is then 0.00 rather than the unchanged amount.
                if(!vatRate.equals(BigDecimal.ZERO)){
                    BigDecimal numerator = resultAmount.multiply(vatRate);
                    BigDecimal denominator = vatRate.add(new BigDecimal(1));
                    // Amount times rate over one plus rate: 113 × 0.13 = 14.69, and 14.69 / 1.13 =
                    // 13.00.
                    resultAmount = numerator.divide(denominator, 2, RoundingMode.HALF_UP);
                }
            }else if(DataType.BHSJHSSE.getCode().equals(datatypeS)){
                if(!vatRate.equals(BigDecimal.ZERO)){
                    // Amount times rate, rounded half-up to 2 places: 100 at 0.13 gives 13.00.
                    resultAmount = resultAmount.multiply(vatRate).setScale(2, RoundingMode.HALF_UP);
                }
            }
        }

        return resultAmount;
    }
}
