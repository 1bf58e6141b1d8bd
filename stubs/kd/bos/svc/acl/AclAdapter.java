// Stand-in for the platform (absent here): access to the service lookup and the cache service.
package kd.bos.svc.acl;

public class AclAdapter {

    private static final AclServiceLookup LOOKUP = new AclServiceLookup();
    private static final CacheService CACHE = new CacheService();

    public static AclServiceLookup getAclServiceLookup() {
        return LOOKUP;
    }

    public static CacheService getCacheService() {
        return CACHE;
    }
}
