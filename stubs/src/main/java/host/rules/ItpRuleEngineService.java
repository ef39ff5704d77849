package host.rules;

import java.util.Collections;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleEngineService;
import kd.taxc.bdtaxr.business.rule.impl.ItpDraftDeclareBussinessImpl;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;

/**
 * Other-app stand-in (itp, group draft declarations): the rule-fetch engine of that app, on its access rules
 * (itp_accessconfig, through ItpDraftDeclareBussinessImpl). Its drafts live in that app, so the results are only
 * kept by the engine's own rule-fetch store.
 */
public class ItpRuleEngineService extends AbstractRuleEngineService {
    public ItpRuleEngineService() {
        this.accessConfigEntityName = "itp_accessconfig";
    }

    @Override
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        return new ItpDraftDeclareBussinessImpl();
    }

    @Override
    protected void saveOrDelDraftData(RuleFetchMainDto ruleFetchMainDto) {
        // the itp draft is saved by the itp app itself
    }

    /** The itp app's rule calculation: its one engine. */
    public static class Calculate extends AbstractRuleCalculateService {
        @Override
        protected List<RuleEngineService> registerRuleEngineService() {
            return Collections.singletonList(new ItpRuleEngineService());
        }
    }
}
