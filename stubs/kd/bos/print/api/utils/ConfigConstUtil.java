// Stand-in for the platform (absent here): print switches read from system properties ("print.tenantversion", "print.dingtalk"), off by default.
package kd.bos.print.api.utils;

public class ConfigConstUtil {

    /** True when the tenant was created at the given platform version or later. */
    public static boolean isNewTenantOfVersion(int version) {
        return Integer.getInteger("print.tenantversion", 0) >= version;
    }

    public static boolean printWithDingTalk() {
        return Boolean.getBoolean("print.dingtalk");
    }
}
