package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import host.Registry;
import host.Trace;
import kd.bos.exception.KDBizException;

/**
 * Host stand-in (Kingdee Cosmic platform): micro-service calls. App "bdtaxr" goes to this module's class registered
 * as service.bdtaxr.&lt;service&gt;; other apps go (recorded by host.Trace) to their stand-in host.apps.&lt;app&gt;.&lt;Service&gt;.
 */
public class DispatchServiceHelper {
    /**
     * cloudId is ignored in this stub; the platform uses it with appId to find the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        Object[] args = paras == null ? new Object[0] : paras;
        String className;
        if ("bdtaxr".equals(appId)) {
            List<String> names = Registry.classes("service.bdtaxr." + serviceName);
            if (names.isEmpty()) {
                throw notAvailable(appId, serviceName);
            }
            className = names.get(0);
        } else {
            Trace.dispatched(appId, serviceName, methodName, args);
            className = "host.apps." + appId + "." + Character.toUpperCase(serviceName.charAt(0))
                    + serviceName.substring(1);
        }
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw notAvailable(appId, serviceName);
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && fits(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null
                            : Registry.newInstance(className), args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(
                            String.valueOf(cause));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("service " + appId + "." + serviceName + " has no method " + methodName + " for "
                + args.length + " arguments");
    }

    private static KDBizException notAvailable(String appId, String serviceName) {
        return new KDBizException("service " + appId + "." + serviceName + " is not available");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] != null ? !t.isInstance(args[i]) : types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }
}
