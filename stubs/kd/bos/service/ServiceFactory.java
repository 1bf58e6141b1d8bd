// Stand-in for the platform (absent here): one cached instance per service type; an interface X is served by class XImpl.
package kd.bos.service;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, ServiceFactory::create));
    }

    private static Object create(Class<?> type) {
        try {
            Class<?> impl = type;
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                impl = Class.forName(type.getName() + "Impl");
            }
            return impl.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service for " + type.getName(), e);
        }
    }
}
