// Stand-in for the platform (absent here): texts keyed by language code, read in the current language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().toString(), value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang().toString());
        if (v == null) {
            v = get(Lang.zh_CN.toString());
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.toString());
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
