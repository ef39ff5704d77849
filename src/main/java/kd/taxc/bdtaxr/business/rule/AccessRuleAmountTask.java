/*
 * Pool task that computes rule-config amounts for one tax org in chunks. getValue splits the
 * config list into sublists of at most batchSize. executor takes one such sublist and calls
 * accessSingleRuleConfigAmount for each config with the same taxOrgId and engineParamDto. It
 * returns the non-empty result maps in input order and logs the count and elapsed time.
 */
package kd.taxc.bdtaxr.business.rule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleEngineService;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.threadpools.Task;

import org.apache.commons.lang3.ObjectUtils;

public class AccessRuleAmountTask extends Task {

    private static Log logger = LogFactory.getLog(AccessRuleAmountTask.class);
    private AbstractRuleEngineService ruleEngineService;
    private Long taxOrgId;
    private RuleEngineParamDto engineParamDto;
    /**
     * Chunk size; for example, 20 configs give chunks of 8, 8 and 4.
     */
    private int batchSize = 8;
    private List<DynamicObject> accessConfigList = new ArrayList<>();

    public AccessRuleAmountTask(AbstractRuleEngineService ruleEngineService, Long taxOrgId, RuleEngineParamDto engineParamDto, List<DynamicObject> accessConfigList) {
        this.ruleEngineService = ruleEngineService;
        this.taxOrgId = taxOrgId;
        this.engineParamDto = engineParamDto;
        this.accessConfigList = accessConfigList;
    }

    public List<List<DynamicObject>> getValue() {
        // Guava's partition returns views of accessConfigList, so the chunks reflect later changes
        // to that list.
        List<List<DynamicObject>> result = Lists.partition(this.accessConfigList, this.batchSize);
        return result;
    }

    public Object executor(Object accessConfigListObject) {
        List<Map<String, List<RuleAccessDetailDto>>> accessConfigResultList = new ArrayList<>();
        // Any argument that is not a List yields an empty result without logging.
        if (accessConfigListObject instanceof List) {
            List<DynamicObject> accessConfigList = (List<DynamicObject>) accessConfigListObject;
            Long startDate = System.currentTimeMillis();
            logger.info("{}执行取数规则的条数:{}", this.getClass().getName(), accessConfigList.size());
            logger.info("{}执行取数规则的开始时间:{}", this.getClass().getName(), System.currentTimeMillis());
            for (DynamicObject accessConfig : accessConfigList) {
                Map<String, List<RuleAccessDetailDto>> singleResutMap = ruleEngineService.accessSingleRuleConfigAmount(this.taxOrgId, this.engineParamDto, accessConfig);
                // Null or empty maps are dropped, so the result can be shorter than the chunk.
                if (ObjectUtils.isNotEmpty(singleResutMap)) {
                    accessConfigResultList.add(singleResutMap);
                }
            }
            logger.info("{}执行取数规则的结束时间:{}", this.getClass().getName(), System.currentTimeMillis());
            logger.info("{}执行取数规则的总耗时:{}ms,总条数{}", this.getClass().getName(), (System.currentTimeMillis() - startDate), accessConfigList.size());
        }
        return accessConfigResultList;
    }
}
