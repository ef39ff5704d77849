/*
 * Checks each selected tax working paper before accrual documents are generated from it, and adds
 * a fatal error to each paper that fails. A first pass collects tax type ids and primary keys. For
 * VAT papers opened from the two VAT query entities, it also fetches shared accrual rules and
 * groups them by org and template type. Next it queries which tax types have enabled accrual items
 * and reloads the papers from the database. A second pass rejects papers that were already
 * generated, are not in status "C", lack an enabled accrual item, are seasonal income-tax papers
 * with a branch lacking an accounting org, or are VAT papers with no rule.
 */
package kd.taxc.bdtaxr.validator.provision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleQueryDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionRuleDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CreateProvisionValidator extends AbstractValidator {

    /**
     * Accrual item entity, read both by the enabled-tax-type query and by the per-item existence
     * check.
     */
    private static final String ITP_PROVISTON_ITEM = "itp_proviston_item";

    @Override
    public void validate() {

        // Tax type ids of all papers, later used as the "in" filter for the accrual item queries.
        List<Long> taxtypeList = Arrays.stream(this.dataEntities)
                .map(d -> d.getDataEntity().getDynamicObject("taxtype").getLong("id"))
                .collect(Collectors.toList());
        // Primary keys of the papers, used to reload their stored status fields.
        HashSet<Object> pks = new HashSet<>();
        List<ProvisionRuleQueryDto> queryDtoList = new ArrayList<>(dataEntities.length);
        // Rule lists keyed "orgId_templateType". The map stays empty unless a VAT query paper is
        // seen, and then the lookup in the second pass gets null.
        Map<String, List<ProvisionRuleResultDto>> ruleMaps = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            taxtypeList.add(entity.getDynamicObject("taxtype").getLong("id"));
            pks.add(dataEntity.getBillPkId());
            // 增值税底稿查询入口：按组织和模板类型查询计提规则
            if (BaseTaxCategory.ZZS.longValue() == entity.getLong("taxtype.id") && ("tcvat_rta_query".equals(entityKey) || "tcvat_sjjt_draft_query".equals(entityKey))) {

                // Builds one query DTO per fixed tax type id, each with this paper's org, the
                // mainland taxation system and this paper's template type.
                List<Long> taxTypeIds = getTaxTypeIds();
                for (Long taxTypeId : taxTypeIds) {
                    ProvisionRuleQueryDto dto = new ProvisionRuleQueryDto();
                    dto.setOrgId(entity.getDynamicObject("org").getLong("id"));
                    dto.setTaxationsysId(TaxationSysEnum.CHAIN_MAINLAND.getId());
                    dto.setTaxtype(taxTypeId);
                    // An rta query paper holds the template type as a referenced object, whose
                    // number is used here. A draft query paper holds it as a plain string.
                    dto.setTemplateType("tcvat_rta_query".equals(entityKey) ? entity.getDynamicObject("templatetype").getString("number") : entity.getString("templatetype"));
                    queryDtoList.add(dto);
                }
                // queryDtoList keeps the DTOs added for earlier papers, so each call queries every
                // paper seen so far. ruleMaps is replaced by the latest non-empty result.
                TaxResult<List<ProvisionRuleResultDto>> provisionRules = ProvisionRuleDataServiceHelper.getProvisionRules(queryDtoList);
                List<ProvisionRuleResultDto> data = provisionRules.getData();
                if (CollectionUtils.isNotEmpty(data)) {
                    // A rule for org 100 and template "A" is stored under "100_A", the same key
                    // that is built in the second pass.
                    ruleMaps = data.stream().collect(Collectors.groupingBy(o -> o.getOrgId() + "_" + o.getTemplateType()));
                }
            }

        }
        // 计提事项
        QFilter qFilter = new QFilter("taxtype", "in", taxtypeList);
        QFilter qFilter1 = new QFilter("enable", "=", Boolean.TRUE);
        // Returns only enabled items whose tax type is among the papers' tax types. Their tax type
        // column gives the list checked for each paper.
        DynamicObjectCollection distinctTaxtype = QueryServiceHelper.query(ITP_PROVISTON_ITEM, "taxtype", new QFilter[]{qFilter, qFilter1});
        List<Long> enableTaxtypes = distinctTaxtype.stream().map(d -> d.getLong("taxtype")).collect(Collectors.toList());

        // 重新查询当前单据，比较id、计提单生成状态
        DynamicObject[] objects = BusinessDataServiceHelper.load(this.getEntityKey(), "id,generatebusinessdoc,billstatus", new QFilter[]{new QFilter("id", "in", pks.toArray())});

        // If an id repeats, the merge function keeps the first object.
        Map<Object, DynamicObject> dynamicObjectMap = Arrays.stream(objects).collect(Collectors.toMap(a -> a.get("id"), v -> v, (m, n) -> m));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // 优先使用数据库中的单据数据，查不到时使用当前单据
            DynamicObject dbData = dynamicObjectMap.getOrDefault(dataEntity.getBillPkId(), dataEntity.getDataEntity());

            // The checks run in order and stop at the first failure: already generated, then not
            // in status "C" (not audited, per the message), then the item checks and rule checks.
            if (dbData.getBoolean("generatebusinessdoc")) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("该底稿已生成计提单。",
                        "CreateProvisionValidator_0", "taxc-bdtaxr", new Object[]{}));
            } else if (!"C".equalsIgnoreCase(dbData.getString("billstatus"))) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("仅允许已审核的底稿生成计提单。",
                        "CreateProvisionValidator_2", "taxc-bdtaxr", new Object[]{}));
            } else {
                long taxtypeId = entity.getDynamicObject("taxtype").getLong("id");

                // Maps the tax type id to an accrual list entry. The result is null when no entry
                // matches, and the paper then goes to the generic enabled-tax-type check.
                AccrualListEnum accrualListEnum = AccrualListEnum.valueOfBaseTaxId(taxtypeId);

                // Entries of app "tcret" need an enabled item with that entry's own item number,
                // still filtered by the batch's tax types. Other papers only need some enabled
                // item for their tax type.
                if (accrualListEnum != null && "tcret".equals(accrualListEnum.getAppId())) {
                    QFilter q3 = new QFilter("number", "=", accrualListEnum.getProvistonItemNumber());
                    boolean exists = QueryServiceHelper.exists(ITP_PROVISTON_ITEM, new QFilter[]{qFilter, qFilter1, q3});
                    if (!exists) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("计提事项未启用。",
                                "CreateProvisionValidator_3", "taxc-bdtaxr", new Object[]{}));
                        // Skips the seasonal and rule checks for this paper, since it already has
                        // an error.
                        continue;
                    }
                } else {

                    if (!enableTaxtypes.contains(taxtypeId)) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("计提事项未启用。",
                                "CreateProvisionValidator_3", "taxc-bdtaxr", new Object[]{}));
                        continue;
                    }
                }


                //季节性核定政策
                if(BaseTaxCategory.QYSDS.longValue() == entity.getLong("taxtype.id")
                        && "tccit_sjjt_list".equals(entity.getDataEntityType().getName())){
                    //所属期间：季节性核定核算期间  sjjt的draftpurpose
                    DynamicObject seasonalPolicy = getSeasonalPolicy(entity.getDynamicObject("org").getLong("id"), entity.getDate("skssqq"), entity.getDate("skssqz"), "sjjt");
                    // A policy qualifies only when its declaretype is one of the three listed
                    // codes and its levytype is "czzs".
                    if(null != seasonalPolicy && (seasonalPolicy.getString("declaretype").equals("210") || seasonalPolicy.getString("declaretype").equals("220") || seasonalPolicy.getString("declaretype").equals("230")) && "czzs".equals(seasonalPolicy.getString("levytype"))){

                        // Loads the branch split rows of this paper, matched by its bill number.
                        DynamicObject[] branchOrgList = BusinessDataServiceHelper.load("tccit_seasonal_split_sjjt",
                                "branchorgid,branchybtse,org,draftnumber,skssqq,skssqz",
                                new QFilter[] {new QFilter("draftnumber", "in", entity.getString("billno"))});
                        for (DynamicObject dynamicObject : branchOrgList) {
                            // Each branch's tax org must map to a default accounting org. Every
                            // branch is checked, so a paper can get one error per unmapped branch,
                            // each naming that branch.
                            Long orgRelation = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(dynamicObject.getDynamicObject("branchorgid").getLong("id")).getData();
                            if (null == orgRelation){
                                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("【%s】计提核算组织不能为空。",
                                        "CreateProvisionValidator_5", "taxc-bdtaxr", new Object[]{}), dynamicObject.getDynamicObject("branchorgid").getString("name")));

                            }
                        }

                    }

                }else if ("tcvat_rta_query".equals(entityKey) || "tcvat_sjjt_draft_query".equals(entityKey)) {
                    // Uses the same template type rule as the first pass, so the key matches how
                    // ruleMaps was grouped.
                    String templateType = "tcvat_rta_query".equals(entityKey) ? entity.getDynamicObject("templatetype").getString("number") : entity.getString("templatetype");
                    String key = entity.getDynamicObject("org").getLong("id") + "_" + templateType;
                    List<ProvisionRuleResultDto> ruleResultDtoList = ruleMaps.get(key);
                    if (CollectionUtils.isNotEmpty(ruleResultDtoList)) {
                        // Flattens the rules of all matching results into a map by rule id,
                        // keeping the first of any duplicates. Any rule at all lets the paper
                        // pass.
                        Map<Long, DynamicObject> ruleIdMap = ruleResultDtoList.stream()
                                .map(ProvisionRuleResultDto::getRules)
                                .flatMap(Collection::stream)
                                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));

                        if (ruleIdMap.size() > 0) {
                            continue;
                        }
                    }
                    // Reached when the key has no result list, or the results hold no rules.
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织：“%1$s”无可用的计提规则，请前往“税务云>增值税>基础设置>共享计提规则”中配置。",
                            "CreateProvisionValidator_6", "taxc-bdtaxr", new Object[]{}), entity.getDynamicObject("org").getString("name")));

                }
            }
        }

    }

    /**
     * Fixed tax type ids; the first pass builds one VAT rule query DTO from each of them.
     */
    private List<Long> getTaxTypeIds() {
        return Arrays.asList(1L, 6L, 19L, 20L);
    }

    /**
     * Returns the seasonal policy row whose org and draft purpose match and whose start and end
     * dates equal the given period exactly, reading only declaretype and levytype. The caller
     * treats a null result as no policy.
     */
    public DynamicObject getSeasonalPolicy(Long orgid, Date startDate, Date endDate, String draftpurpose) {
        QFilter q3 = new QFilter("orgid", "=", orgid);
        QFilter q1 = new QFilter("startdate", "=", startDate);
        QFilter q2 = new QFilter("enddate", "=", endDate);
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", draftpurpose);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_seasonal_policy", "declaretype,levytype", new QFilter[]{q1, q2, q3, draftpurposeFilter});
        return dynamicObject;
    }

}
