/*
 * Wraps a java.sql.Date and converts between epoch milliseconds and calendar fields that use a
 * full year and a 1-based month. The deprecated getters it wraps use a 0-based month and a year
 * counted from 1900.
 */
package velsatro.sql;

import java.util.GregorianCalendar;

/**
 * A thin wrapper class around the SQL <code>DATE</code> type. Simplifies
 * conversion to and from <code>long</code> (milliseconds).
 */
public class Date {

    private final java.sql.Date mDate;

    public Date() {
        this(new GregorianCalendar().getTimeInMillis());
    }

    public Date(int year, int month, int date) {
        // The result is midnight in the default time zone, and month 1 maps to calendar month 0.
        this(new GregorianCalendar(year, month - 1, date, 0, 0, 0).getTimeInMillis());
    }

    public Date(long milliseconds) {
        mDate = new java.sql.Date(milliseconds);
    }

    public int getYear() {
        return mDate.getYear() + 1900;
    }

    public int getMonth() {
        return mDate.getMonth() + 1;
    }

    public int getDate() {
        return mDate.getDate();
    }

    public long getTimeInMillis() {
        return mDate.getTime();
    }

    /**
     * Returns 0 for Sunday through 6 for Saturday.
     */
    public int getDayOfWeek() {
        return mDate.getDay();
    }

    public boolean before(Date date) {
        return mDate.getTime() < date.getTimeInMillis();
    }

    public boolean after(Date date) {
        return date.getTimeInMillis() < mDate.getTime();
    }

    public boolean equals(Date date) {
        // Compares only year, month and day by rebuilding both sides at midnight, so two values on
        // the same day at different times are equal.
        return (date == null && mDate == null) ? true
                : (date != null && mDate != null)
                        ? new java.sql.Date(mDate.getYear(), mDate.getMonth(), mDate.getDate())
                                .equals(new java.sql.Date(date.getYear() - 1900, date.getMonth() - 1,
                                        date.getDate()))
                        : false;
    }

    @Override
    public String toString() {
        return mDate.toString();
    }

    public static Date valueOf(String d) {
        long millis = java.sql.Date.valueOf(d).getTime();
        return new Date(millis);
    }

}
