// Stand-in for the platform's remote service dispatch: calls the outside-system stand-in registered in dispatch-services.properties (the real platform is not here).
package kd.bos.servicehelper;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Looks up the class name in a properties resource that is loaded once and cached (if the resource
 * is absent, every key is unknown), creates a new instance on each call and invokes a public
 * method with a matching name and argument count. Runtime exceptions thrown inside that method
 * pass through unchanged; other failures are wrapped in KDException.
 */
public class DispatchServiceHelper {

    private static Properties services;

    // Looks up "cloudId.appId.serviceName", creates that class and calls its public method with as many parameters.
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "." + appId + "." + serviceName;
        String className = services().getProperty(key);
        if (className == null) {
            throw new KDException(new ErrorCode("dispatch", "unknown service " + key));
        }
        int count = params == null ? 0 : params.length;
        try {
            Class<?> type = Class.forName(className.trim());
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                    return m.invoke(type.newInstance(), params);
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDException(e.getCause(), new ErrorCode("dispatch", key + "." + methodName + " failed"));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("dispatch", "cannot call " + key + "." + methodName));
        }
        throw new KDException(new ErrorCode("dispatch", "unknown method " + key + "." + methodName));
    }

    private static synchronized Properties services() {
        if (services == null) {
            Properties p = new Properties();
            try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/dispatch-services.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            services = p;
        }
        return services;
    }
}
