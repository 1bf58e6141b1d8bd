// Stand-in for the platform (absent here): a user's time zone (the machine's zone).
package kd.bos.service;

import java.util.TimeZone;

public class InteTimeZone {

    private final TimeZone timeZone;

    public InteTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public static InteTimeZone getUserTimeZone(long userId) {
        return new InteTimeZone(TimeZone.getDefault());
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
