// Stand-in for the platform (absent here): tenant settings, read from Java system properties.
package kd.bos.session;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
