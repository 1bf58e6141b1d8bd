// Stand-in for the platform (absent here): per-user settings by key, kept in memory.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {

    private static final Map<Long, Map<String, String>> SETTINGS = new ConcurrentHashMap<>();

    /** The stored text, or null when the user has none under the key. */
    public static String getSetting(long userId, String key) {
        Map<String, String> own = SETTINGS.get(userId);
        return own == null ? null : own.get(key);
    }

    public static void setSetting(long userId, String key, String value) {
        Map<String, String> own = SETTINGS.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
        if (value == null) {
            own.remove(key);
        } else {
            own.put(key, value);
        }
    }

    /** Stand-in only: forgets every user's settings (the host loads its own). */
    public static void clear() {
        SETTINGS.clear();
    }

    public static void clearSetting(long userId, String key) {
        Map<String, String> own = SETTINGS.get(userId);
        if (own != null) {
            own.remove(key);
        }
    }
}
