// Stand-in for the platform (absent here): a user's date pattern.
package kd.bos.entity.format;

public class DateFormatObject {

    private final String dateFormat;

    public DateFormatObject(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }
}
