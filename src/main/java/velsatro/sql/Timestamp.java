/*
 * Wraps a java.sql.Timestamp so callers work in epoch milliseconds and in calendar fields with
 * full years and 1-based months. Comparisons are exact to the millisecond, and text output uses
 * the SQL timestamp pattern.
 */
package velsatro.sql;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A thin wrapper class around the SQL <code>TIMESTAMP</code> type. Simplifies
 * conversion to and from <code>long</code> (milliseconds).
 */
public class Timestamp {

    private static final String FMT_SQL_TIMESTAMP = "yyyy-MM-dd HH:mm:ss";
    private SimpleDateFormat mDateFormat;

    private final java.sql.Timestamp mTimestamp;

    public Timestamp() {
        this(new GregorianCalendar().getTimeInMillis());
    }

    public Timestamp(int year, int month, int date, int hours, int minutes,
            int seconds) {
        // The fields are read in the default time zone, and month 1 becomes calendar month 0.
        this(new GregorianCalendar(year, month - 1, date, hours, minutes,
                seconds).getTimeInMillis());
    }

    public Timestamp(long time) {
        mTimestamp = new java.sql.Timestamp(time);
    }

    public int getYear() {
        return mTimestamp.getYear() + 1900;
    }

    public int getMonth() {
        return mTimestamp.getMonth() + 1;
    }

    /**
     * Returns the weekday, 0 for Sunday, the same as getDayOfWeek. getDate and getDayOfMonth give
     * the day of the month.
     */
    public int getDay() {
        return mTimestamp.getDay();
    }

    public int getDate() {
        return mTimestamp.getDate();
    }

    public int getHours() {
        return mTimestamp.getHours();
    }

    public int getMinutes() {
        return mTimestamp.getMinutes();
    }

    public int getSeconds() {
        return mTimestamp.getSeconds();
    }

    public long getTimeInMillis() {
        return mTimestamp.getTime();
    }

    public int getDayOfWeek() {
        return mTimestamp.getDay();
    }

    @SuppressWarnings("deprecation")
    public int getDayOfMonth() {
        // Gets the day of the month through Calendar in the default zone, which gives the same
        // value as getDate.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new java.util.Date(mTimestamp.getTime()));
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public boolean before(Timestamp ts) {
        return mTimestamp.getTime() < ts.getTimeInMillis();
    }

    public boolean beforeOrEquals(Timestamp ts) {
        // A null ts throws NullPointerException from before.
        return before(ts) || equals(ts);
    }

    public boolean after(Timestamp ts) {
        return ts.getTimeInMillis() < mTimestamp.getTime();
    }

    public boolean afterOrEquals(Timestamp ts) {
        return after(ts) || equals(ts);
    }

    public boolean equals(Timestamp ts) {

        // Starts true so that only the two mismatch cases below need to set it. Equal millisecond
        // values fall through unchanged.
        boolean result = true;

        if (ts == null && mTimestamp == null) {
            result = true;

        } else if (ts == null || mTimestamp == null) {
            result = false;

        } else if (mTimestamp.getTime() != ts.getTimeInMillis()) {
            result = false;
        }

        return result;
    }

    @Override
    public Object clone() {
        // Builds a new instance from the millisecond value instead of calling super.clone, so the
        // cached formatter is not shared.
        final Timestamp ts = new Timestamp(mTimestamp.getTime());
        return ts;
    }

    @Override
    public String toString() {
        // The formatter is created once per instance and then reused, with the default locale and
        // time zone.
        if (mDateFormat == null) {
            mDateFormat = new SimpleDateFormat(FMT_SQL_TIMESTAMP);
        }
        final String text = mDateFormat.format(new java.util.Date(mTimestamp
                .getTime()));
        return text;
    }

    public static Timestamp valueOf(String ts) {
        // Accepts yyyy-[m]m-[d]d hh:mm:ss[.f...] in the default time zone and throws
        // IllegalArgumentException for any other form.
        long millis = java.sql.Timestamp.valueOf(ts).getTime();
        return new Timestamp(millis);
    }

}
