// Stand-in for the platform (absent here): returns the given Chinese text, formatted with its arguments.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }

    /**
     * In this stub the language and resource id are ignored and the text comes back as given,
     * unlike the platform, which looks up the resource's text.
     */
    public static String loadKDString(Lang lang, String text, String resourceId, String project) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        LocaleString ls = new LocaleString();
        ls.put(Lang.zh_CN.toString(), text);
        return ls;
    }
}
