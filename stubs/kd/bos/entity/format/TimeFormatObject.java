// Stand-in for the platform (absent here): a user's time pattern, locale and AM/PM texts.
package kd.bos.entity.format;

import java.util.Locale;

public class TimeFormatObject {

    private final String timeFormat;
    private final Locale locale;
    private final String am;
    private final String pm;

    public TimeFormatObject(String timeFormat, Locale locale, String am, String pm) {
        this.timeFormat = timeFormat;
        this.locale = locale;
        this.am = am;
        this.pm = pm;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getAm() {
        return am;
    }

    public String getPm() {
        return pm;
    }
}
