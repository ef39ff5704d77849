package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Host stand-in (Kingdee Cosmic platform): the code-rule service (see CodeRuleServiceHelper). */
public interface ICodeRuleService {
    /** The next number, without using it up. */
    String readNumber(String entityNumber, DynamicObject dataObject, String orgId);

    /** The next number, used up. */
    String getNumber(String entityNumber, DynamicObject dataObject, String orgId);
}
