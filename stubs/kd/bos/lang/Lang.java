// Stand-in for the platform (absent here): language codes; the current one comes from the request context.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US, ar_SA;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public static Lang from(String code) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(code) || l.name().replace('_', '-').equalsIgnoreCase(code)) {
                return l;
            }
        }
        return zh_CN;
    }
}
