// Stand-in for the platform (absent here): a user's number, date and time formats.
package kd.bos.entity.format;

public class FormatObject {

    private final NumberFormatObject numberFormat;
    private final DateFormatObject dateFormat;
    private final TimeFormatObject timeFormat;

    public FormatObject(NumberFormatObject numberFormat, DateFormatObject dateFormat, TimeFormatObject timeFormat) {
        this.numberFormat = numberFormat;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    public NumberFormatObject getNumberFormat() {
        return numberFormat;
    }

    public DateFormatObject getDateFormat() {
        return dateFormat;
    }

    public TimeFormatObject getTimeFormat() {
        return timeFormat;
    }
}
