/*
 * Saves a rule configuration object after filling the blank rule type and number. Values already
 * present are left untouched, and the single saved object is returned.
 */
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/** 取数规则配置（规则界面的数据）的保存：新规则按编码规则取编号，规则类型取界面参数 ruletype（缺省 private） */
public class RuleTemplateService {

    public static DynamicObject saveRule(DynamicObject ruleObject, Map<String, Object> customParams) {
        if (StringUtil.isBlank(ruleObject.getString("ruletype"))) {
            // customParams may be null; when it is, or when it has no ruletype, the type becomes
            // "private".
            Object ruletype = customParams == null ? null : customParams.get("ruletype");
            ruleObject.set("ruletype", ruletype == null ? "private" : String.valueOf(ruletype));
        }
        if (StringUtil.isBlank(ruleObject.getString("number"))) {
            DynamicObject org = ruleObject.getDynamicObject("org");
            // The number comes from the code rule of the object's own entity type, with the org id
            // as text, or null when the rule has no org.
            ruleObject.set("number", CodeRuleServiceHelper.getNumber(ruleObject.getDynamicObjectType().getName(), ruleObject,
                    org == null ? null : org.getString("id")));
        }
        // The save is done on a one-element array, and the first, and only, result is returned.
        return SaveServiceHelper.save(new DynamicObject[]{ruleObject})[0];
    }
}
