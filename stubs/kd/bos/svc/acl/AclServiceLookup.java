// Stand-in for the platform (absent here): which service apps are deployed (system property "deployed.appids", comma list).
package kd.bos.svc.acl;

import java.util.Arrays;

public class AclServiceLookup {

    public boolean hasDeployedAppId(String appId) {
        return Arrays.asList(System.getProperty("deployed.appids", "").split(",")).contains(appId);
    }
}
