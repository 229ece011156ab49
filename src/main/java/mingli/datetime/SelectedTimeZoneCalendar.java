/*
 * Extends GregorianCalendar so that its time zone comes from user preferences, and converts
 * between "yyyy-MM-dd HH:mm:ss" text and millisecond values. The constructors set an instant and a
 * zone: the selected zone, UTC, or the default. toString renders the wall-clock fields. The
 * comparison methods parse that text back as GMT, so calendars are compared by the time they
 * display rather than by their instant. getSelectedTimezone and constructCurrentTimeZone both cut
 * a TimeZoneFixed raw offset to whole hours and build a "GMT±h" zone.
 */
package mingli.datetime;

import calvino.utils.TimeZoneFixed;
import calvino.utils.TimeZonesRu;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import mingli.sync.preferences.MainPrefs;
import mingli.sync.shared.Const;

public class SelectedTimeZoneCalendar extends GregorianCalendar {

	private static final long serialVersionUID = 7991332656075625752L;

	public SelectedTimeZoneCalendar() {
	}
	
	/**
	 * Sets the zone first and the instant second, then overwrites YEAR through HOUR_OF_DAY from a
	 * fixed-offset calendar, while MINUTE and SECOND keep their values from the selected zone. For
	 * example, with a default raw offset of +3 h and DST in effect, an instant of 12:00 UTC gets
	 * HOUR_OF_DAY 16.
	 */
	public SelectedTimeZoneCalendar(long time) {
		super();
		setSelectedTimeZone();
		
		setTimeInMillis(time);
		
		// DST is tested on the selected zone, because a fixed "GMT±h" zone never observes daylight
		// time.
		boolean dst = getTimeZone().inDaylightTime(new Date(time));
		
		// Take the wall-clock fields from the fixed-offset zone, adding an hour while DST is in effect
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);
		cal.setTimeZone(constructCurrentTimeZone());
		
		set(Calendar.YEAR, cal.get(Calendar.YEAR));
		set(Calendar.MONTH, cal.get(Calendar.MONTH));
		set(Calendar.DATE, cal.get(Calendar.DATE));
		set(Calendar.HOUR_OF_DAY, (dst ? 1 : 0) + cal.get(Calendar.HOUR_OF_DAY));		
	}
	
	/**
	 * The instant is set before the zone, so switching to UTC keeps the instant and changes only
	 * the fields read back.
	 */
	public SelectedTimeZoneCalendar(long time, boolean useSelectedTimeZone) {
		super();
		
		setTimeInMillis(time);
		
		if (useSelectedTimeZone) {
			setSelectedTimeZone();
		} else {
			setTimeZone(TimeZone.getTimeZone("UTC"));
		}
	}
	
	public SelectedTimeZoneCalendar(int year, int month, int day, int hours,
			int minutes, int seconds) {
		super(year, month, day, hours, minutes, seconds);
	}

	public int getYear() {
		return get(YEAR);
	}
	
	public int getMonth() {
		return get(MONTH);
	}
	
	public int getDay() {
		return get(DAY_OF_MONTH);
	}
	
	public int getDate() {
		return get(DAY_OF_MONTH);
	}
	
	public int getHours() {
		return get(HOUR_OF_DAY);
	}
	
	public int getMinutes() {
		return get(MINUTE);
	}
	
	public int getSeconds() {
		return get(SECOND);
	}
	
	public int getDayOfWeek() {
		return get(DAY_OF_WEEK);
	}
	
	public int getDayOfMonth() {
		return get(DAY_OF_MONTH);
	}
	
	/**
	 * Compares wall-clock text read as GMT. Two calendars in different zones at the same instant
	 * can therefore compare unequal.
	 */
	public boolean before(DateTime ts) {
		return getTimeInMillisFromString() < ts.getTimeInMillisFromString();
	}

	public boolean beforeOrEquals(DateTime ts) {
		return before(ts) || equals(ts);
	}
	
	public boolean after(DateTime ts) {
		return ts.getTimeInMillisFromString() < getTimeInMillisFromString();
	}
	
	public boolean afterOrEquals(DateTime ts) {
		return after(ts) || equals(ts);
	}
	
	public boolean equals(DateTime ts) {
		return ts != null && getTimeInMillisFromString() == ts.getTimeInMillisFromString();
	}

	/**
	 * Compares only the year, month and day fields, whatever the time or zone.
	 */
	public boolean dateEquals(DateTime ts) {
		return ts != null && getYear() == ts.getYear() && getMonth() == ts.getMonth() && getDate() == ts.getDate();
	}
	
	/**
	 * Parses tsString in the default zone. One hour is added when TimeZonesRu recognises that zone
	 * and it is in daylight time at the given time. If parsing fails, the result is the current
	 * time plus the same offset.
	 */
	public static long timeValueOf(String tsString, long time) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		long dstOffset = 0;
		if(TimeZonesRu.isRussianTimezone(TimeZone.getDefault()) && TimeZone.getDefault().inDaylightTime(new java.util.Date(time))) {
			dstOffset = Const.MILLIS_PER_HOUR;
		}

		long t;
		try {
			t = sdf.parse(tsString).getTime() + dstOffset;
		} catch (ParseException e) {
			e.printStackTrace();
			t = System.currentTimeMillis() + dstOffset;
		}

		return t;
	}

	/**
	 * Parses toString back in this calendar's own zone, which yields the instant with milliseconds
	 * dropped. If parsing fails, the result is the current time.
	 */
	public long valueOfTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(getTimeZone());
		
		long t;
		try {
			t = sdf.parse(toString()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			t = System.currentTimeMillis();
		}
	
		return t;
	}
	
	public void setSelectedTimeZone() {
		super.setTimeZone(getSelectedTimezone());
	}
	
	/**
	 * When true, uses the whole-hour default-zone offset. When false, uses the zone taken from
	 * preferences.
	 */
	public void setSelectedTimeZone(boolean baziHours) {
		if (baziHours) {
			super.setTimeZone(constructCurrentTimeZone());
		} else {
			super.setTimeZone(getSelectedTimezone());
		}
	}
	
	
	@Override
	public String toString() {
		return String.format("%d-%02d-%02d %02d:%02d:%02d", getYear(), getMonth() + 1, getDayOfMonth(), getHours(), getMinutes(), getSeconds());
	}

	/**
	 * Builds a new instance from fields instead of Object.clone, copying the zone, the fields down
	 * to the second, and the milliseconds.
	 */
	public SelectedTimeZoneCalendar clone() {
		SelectedTimeZoneCalendar cal = new SelectedTimeZoneCalendar();
		cal.setTimeZone(getTimeZone());
		cal.set(get(YEAR), get(MONTH), get(DATE), get(HOUR_OF_DAY), get(MINUTE), get(SECOND));
		cal.set(MILLISECOND, get(MILLISECOND));
		return cal;
	}

	public static TimeZone constructCurrentTimeZone() {
		
		TimeZoneFixed timeZone = TimeZoneFixed.getTimeZone(TimeZone.getDefault().getID());
		
		// Integer division truncates toward zero, so +5:30 becomes "GMT+5" and -3 h becomes
		// "GMT-3", with the minus taken from the number. A zero offset gives "GMT0".
		long offset = timeZone.getRawOffset() / Const.MILLIS_PER_HOUR;
		String timeZoneId = String.format("GMT%s%s", offset > 0 ? "+" : "", offset);
		
		return TimeZone.getTimeZone(timeZoneId);
	}
	
	/**
	 * Reads the displayed fields as GMT. A calendar showing 03:00 in GMT+3 yields 03:00 UTC, three
	 * hours after its own instant. If parsing fails, falls back to getTimeInMillis.
	 */
	public long getTimeInMillisFromString() {
		
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		long t = getTimeInMillis();
		
		try {
			t = sdf.parse(toString()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return t;
	}
	
	/**
	 * Parses dateString as GMT. If parsing fails, the result is the current time.
	 */
	public static long getTimeInMillisFromString(String dateString) {
		
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		long t = System.currentTimeMillis();
		
		try {
			t = sdf.parse(dateString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return t;
	}

	protected static TimeZone getSelectedTimezone() {
		
		final TimeZone timeZone;
		
		// Uses a fixed whole-hour zone when the DST preference is off or the default zone is
		// Russian. Otherwise uses the stored TimeZone together with its DST rules.
		if (!MainPrefs.getUseDST() || TimeZonesRu.isRussianTimezone()) {
			final TimeZoneFixed tz = MainPrefs.getTimeZoneFixed();
			
			long offset = tz.getRawOffset() / Const.MILLIS_PER_HOUR;
			String timeZoneId = String.format("GMT%s%s", offset > 0 ? "+" : "", offset);

			timeZone = TimeZone.getTimeZone(timeZoneId);
		} else {
			timeZone = MainPrefs.getTimeZone();
		}
		
		return timeZone;
	}
	
}
