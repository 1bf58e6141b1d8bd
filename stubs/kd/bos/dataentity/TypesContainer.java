// Stand-in for the platform (absent here): loads a class by its name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) {
        return TYPES.computeIfAbsent(className, n -> {
            try {
                return Class.forName(n);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("class not found: " + n, e);
            }
        });
    }
}
