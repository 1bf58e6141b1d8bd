// Stand-in for the platform (absent here): the user's date, time and number formats in the request language.
package kd.bos.servicehelper.inte;

import java.text.DateFormatSymbols;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.format.TimeFormatObject;

public class InteServiceHelper {

    public static FormatObject getUserFormat(long userId) {
        Locale locale = Locale.forLanguageTag(RequestContext.get().getLang().toString().replace('_', '-'));
        String[] amPm = DateFormatSymbols.getInstance(locale).getAmPmStrings();
        return new FormatObject(new NumberFormatObject(), new DateFormatObject("yyyy-MM-dd"),
            new TimeFormatObject("HH:mm:ss", locale, amPm[0], amPm[1]));
    }
}
