// Stand-in for the platform (absent here): the tenant of an id (its instance number is system property "instance.number" or the id).
package kd.bos.dc.utils;

import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    public static TenantInfo getTenantByid(String tenantId) {
        return new TenantInfo(System.getProperty("instance.number", tenantId));
    }
}
