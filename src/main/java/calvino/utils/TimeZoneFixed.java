package calvino.utils;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * A time zone whose rules are those of java.util.TimeZone, but for the Russian zones, which get
 * their standard offset and no daylight saving time (TimeZonesRu).
 */
public class TimeZoneFixed {

    private final TimeZone mTimeZone;

    private TimeZoneFixed(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    /**
     * @return the zone of that id; an unknown id gives GMT, as TimeZone.getTimeZone does.
     */
    public static TimeZoneFixed getTimeZone(String id) {
        if (TimeZonesRu.isRussianTimezone(id)) {
            return new TimeZoneFixed(new SimpleTimeZone(TimeZonesRu.getRawOffset(id), id));
        }
        return new TimeZoneFixed(TimeZone.getTimeZone(id));
    }

    public String getID() {
        return mTimeZone.getID();
    }

    public int getRawOffset() {
        return mTimeZone.getRawOffset();
    }

    public boolean inDaylightTime(Date date) {
        return mTimeZone.inDaylightTime(date);
    }

    /**
     * @return the offset from UTC at that instant, daylight saving time included.
     */
    public int getOffset(long date) {
        return mTimeZone.getOffset(date);
    }

    /**
     * @return the offset from UTC at that instant, with daylight saving time only if useDST.
     */
    public int getOffset(long date, boolean useDST) {
        return getOffset(date) - (useDST ? 0 : getDST(date, true));
    }

    /**
     * @return the daylight saving in effect at that instant if useDST, else 0.
     */
    public int getDST(long date, boolean useDST) {
        return useDST && mTimeZone.inDaylightTime(new Date(date)) ? mTimeZone.getDSTSavings() : 0;
    }
}
