// Stand-in for the platform (absent here): cache regions by name.
package kd.bos.svc.acl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.DistributeSessionlessCache;

public class CacheService {

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
