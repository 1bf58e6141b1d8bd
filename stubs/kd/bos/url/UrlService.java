// Stand-in for the platform (absent here): the server address (system property "domain.contextUrl").
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }
}
