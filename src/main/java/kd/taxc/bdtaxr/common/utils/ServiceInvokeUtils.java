/*
 * Calls a named method of a business service in the tcret app of taxc, passing the arguments
 * through and returning the raw result.
 */
package kd.taxc.bdtaxr.common.utils;

import kd.bos.servicehelper.DispatchServiceHelper;

/** 调用税务云其他应用的微服务 */
public class ServiceInvokeUtils {
    public static Object invokeTaxcTcretService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("taxc", "tcret", serviceName, methodName, args);
    }
}
