// Stand-in for the platform (absent here): languages from stored "inte_enabledlang" rows (number, name).
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class IInteServiceImpl implements IInteService {

    /** "rtl" for right-to-left scripts (Arabic, Hebrew, Persian, Urdu), else "ltr". */
    @Override
    public String queryDirectionByLang(String lang) {
        String code = lang == null ? "" : lang.toLowerCase(Locale.ROOT);
        for (String rtl : new String[] {"ar", "he", "iw", "fa", "ur"}) {
            if (code.equals(rtl) || code.startsWith(rtl + "_") || code.startsWith(rtl + "-")) {
                return "rtl";
            }
        }
        return "ltr";
    }

    /** The stored enabled languages; only the request language when none are stored. */
    @Override
    public List<EnabledLang> getLocalLangForPrint(String type) {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject row : DataStore.rows("inte_enabledlang")) {
            langs.add(new EnabledLang(row.getString("number"), row.getString("name")));
        }
        if (langs.isEmpty()) {
            String current = RequestContext.get().getLang().toString();
            langs.add(new EnabledLang(current, current));
        }
        return langs;
    }
}
