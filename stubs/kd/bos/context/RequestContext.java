// Stand-in for the platform (absent here): the current user, org, tenant and language (one shared context; user 1 by default).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * In this stub every thread and request shares this single context, while the platform keeps a
     * separate context for each request.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "1";
    private final String userName = "admin";
    private final long orgId = 1L;
    private final String accountId = "1";
    private final String tenantId = "default";
    private final String tenantCode = "default";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
