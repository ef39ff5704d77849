package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/** Host stand-in (Kingdee Cosmic platform): gives the platform services by interface (the code-rule service). */
public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) new ICodeRuleService() {
                public String readNumber(String entityNumber, DynamicObject dataObject, String orgId) {
                    // This stub ignores dataObject and orgId, while the platform's code rules can
                    // depend on both.
                    return CodeRuleServiceHelper.readNumber(entityNumber);
                }

                public String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
                    return CodeRuleServiceHelper.getNumber(entityNumber, dataObject, orgId);
                }
            };
        }
        throw new KDBizException("service " + type.getName() + " is not available");
    }
}
