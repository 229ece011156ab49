/*
 * Wraps a time-zone-aware calendar with stepping, zone conversion and formatting inside a one-year
 * window whose bounds come from the application's current year. The navigation methods
 * (previous/next hour, day, month) go through the private add helpers, which compensate for
 * DST_OFFSET jumps and then clamp with checkLimits. The display methods turn a timestamp into a
 * local period (rubber, mean solar or plain clock time, chosen from MainPrefs), format it, and
 * store it in the static mCurrentPeriodLocal. dateTimeInLimits reads that field, so a format call
 * has to run first. getDstPeriod and addDstCheck pass results through the static isDstTransition
 * flag.
 */
package mingli.datetime;

import android.content.SharedPreferences;
import android.util.Pair;

import calvino.utils.TimeZoneFixed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import velsatro.app.Application;
import velsatro.utils.RubberTime;

import mingli.library.R;
import mingli.sync.preferences.MainPrefs;
import mingli.sync.record.Record;

public class DateTime extends SelectedTimeZoneCalendar {

  private static final long serialVersionUID = -5333722543292750607L;

  public final static long MILLIS_PER_HOUR  = 3600000L;
  public final static long MILLIS_PER_DAY   = 86400000L;
  /**
   * Window bounds computed once at class load, in GMT: the start is Jan 1 00:00 of the current
   * year. PERIOD_UPTO_DATE is Dec 31 23:00 and PERIOD_UPTO_DATE_LOCAL is Jan 1 00:00 of the next
   * year.
   */
  public final static DateTime PERIOD_FROM_DATE = getPeriodFromDate();
  public final static DateTime PERIOD_UPTO_DATE = getPeriodUptoDate(true);
  public final static DateTime PERIOD_UPTO_DATE_LOCAL = getPeriodUptoDate(false);
  /**
   * Last period built by toDateString or toTimeString; dateTimeInLimits measures its edges against
   * the window bounds.
   */
  private static Pair<DateTime, DateTime> mCurrentPeriodLocal;
  /**
   * Set by addDstCheck when its step crossed a DST_OFFSET change; getDstPeriod clears it before
   * searching and again after a hit.
   */
  private static boolean isDstTransition = false;
  /**
   * Indexed by HOUR_OF_DAY in factoryBaZi, so the resource needs an entry for each hour 0..23.
   */
  private static final int[] BAZI_HOURS = Application.context().getResources().getIntArray(R.array.bazi_hours);
  /**
   * Shared formatter whose zone is reassigned to the caller's zone right before each format call.
   */
  private static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("d MMMM", Locale.getDefault());

  /**
   * Bit values returned by dstChangeDay, where CHANGE is OR-ed with COME or GONE. Callers test a
   * flag by masking, e.g. CHANGE|COME = 10 and 10 & 2 == 2.
   */
  public enum DstChangeDay {

    EQUAL(1),
    COME(2),
    GONE(4),
    CHANGE(8);

    private int _value;

    DstChangeDay(int value) {
      _value = value;
    }

    public int getValue() {
      return _value;
    }
  };

  /**
   * Current time after limiting, with the hour replaced by the BAZI_HOURS entry for the current
   * hour and with minutes and seconds zeroed.
   */
  public static DateTime factoryBaZi() {
    DateTime timestamp = DateTime.factory(System.currentTimeMillis(), true);
    timestamp.set(DateTime.HOUR_OF_DAY, BAZI_HOURS[timestamp.get(DateTime.HOUR_OF_DAY)]);
    timestamp.set(DateTime.MINUTE, 0);
    timestamp.set(DateTime.SECOND, 0);
    return timestamp;
  }

  public static DateTime factory(long millis) {
    return factory(millis, true);
  }

  /**
   * checkLimits can hand back one of the shared bound constants instead of the new instance.
   */
  public static DateTime factory(long millis, boolean checkLimit) {
    DateTime timestamp = new DateTime(millis);
    return checkLimit ? timestamp.checkLimits() : timestamp;
  }

  /**
   * Starts at millis in the selected zone, then overwrites month, date and hour with those of the
   * same instant in the constructCurrentTimeZone zone. useDST adds one hour; year, minutes and
   * seconds keep their selected-zone values.
   */
  public static DateTime factory(long millis, boolean checkLimit, boolean useDST) {
    DateTime timestamp = new DateTime();
    timestamp.setSelectedTimeZone();
    timestamp.setTimeInMillis(millis);
    Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(millis);
    cal.setTimeZone(SelectedTimeZoneCalendar.constructCurrentTimeZone());
    timestamp.set(DateTime.MONTH, cal.get(DateTime.MONTH));
    timestamp.set(DateTime.DATE, cal.get(DateTime.DATE));
    timestamp.set(DateTime.HOUR_OF_DAY, (useDST ? 1 : 0) + cal.get(DateTime.HOUR_OF_DAY));
    return timestamp;
  }

  /**
   * Looks for the slot that spans the DST switch on the timestamp's day, but only if
   * getDstChangeHour finds a switch in the first 12 hours. It starts at 23:00 of the previous day
   * and walks up to 12 slots, converting each to mean solar time and stepping it with addDstCheck.
   * The first step that crosses a DST_OFFSET change is returned as (off, on); otherwise the result
   * is null.
   */
  public static Pair<DateTime, DateTime> getDstPeriod(DateTime timestamp) {
    isDstTransition = false;
    if (DateTime.getDstChangeHour(timestamp) != 0) {
      DateTime t = timestamp.clone();
      t.set(t.getYear(), t.getMonth(), t.getDate(), 0, 0, 0);
      t.add(DateTime.HOUR_OF_DAY, -1);
      for (int i = 0; i < 12; ++i) {
        int hour = t.get(DateTime.HOUR_OF_DAY);
        // Slot width is 2 hours for hours 1..22 and 1 hour at 0 and 23, so the walk goes 23→0,
        // 0→1, 1→3, 3→5 and so on.
        int hr = hour >= 1 && hour <= 22 ? 2 : 1;
        DateTime off = t.toMeanSolarTime();
        DateTime on = addDstCheck(off, DateTime.HOUR_OF_DAY, hr);
        if (DateTime.isDstTransition) {
          isDstTransition = false;
          return Pair.create(off, on);
        } else {
          t = DateTime.addBaZiHours(t, DateTime.HOUR_OF_DAY, hr, true, true);
        }
      }
    }
    return null;
  }

  private DateTime() { super(); }

  private DateTime(long millis) { super(millis); }

  public DateTime(long millis, boolean selectTimeZone) { super(millis, selectTimeZone); }

  public DateTime(int y, int m, int d, int hh, int mm, int ss) { super(y, m, d, hh, mm, ss); }

  /**
   * Copies field values, not the instant, and rebuilds them in the selected zone. If this calendar
   * uses another zone, the copy denotes a different instant.
   */
  public DateTime clone() {
    DateTime timestamp = new DateTime();
    timestamp.setSelectedTimeZone();
    timestamp.set(get(DateTime.YEAR), get(DateTime.MONTH), get(DateTime.DATE), get(DateTime.HOUR_OF_DAY), get(DateTime.MINUTE), get(DateTime.SECOND));
    timestamp.set(DateTime.MILLISECOND, get(DateTime.MILLISECOND));
    return timestamp;
  }

  public DateTime clone(boolean keepMillis) {
    DateTime timestamp = new DateTime();
    timestamp.setSelectedTimeZone(keepMillis);
    timestamp.setTimeInMillis(getTimeInMillis());
    return timestamp;
  }

  /**
   * Copies the instant, so the copy's field values follow the selected zone.
   */
  public DateTime cloneWithMillis() {
    DateTime timestamp = new DateTime();
    timestamp.setSelectedTimeZone();
    timestamp.setTimeInMillis(getTimeInMillis());
    return timestamp;
  }

  /**
   * Steps back one slot: 1 hour from hour 0 or 1, otherwise 2, e.g. 3→1, 1→0, 0→23. Returns null
   * when the clamped result equals this timestamp under Calendar.equals.
   */
  public DateTime getPrevHour() {
    int hour = getHours();
    int hr = hour < 2 || hour > 23 ? 1 : 2;
    DateTime timestamp = addBaZiHours(this, DateTime.HOUR, -hr, true, true);
    return timestamp.equals(this) ? null : timestamp;
  }

  public DateTime getNextHour() {
    int hour = getHours();
    // Mirror of getPrevHour: 2 hours forward from hours 1..22 and 1 hour from 0 or 23, e.g. 23→0,
    // 0→1, 1→3.
    int hr = hour >= 1 && hour <= 22 ? 2 : 1;
    DateTime timestamp = addBaZiHours(this, DateTime.HOUR, hr, true, true);
    return timestamp.equals(this) ? null : timestamp;
  }

  public DateTime getPrevDay() {
    // On a 23- or 25-hour day a day step can shift the hour of day, so filterLimits accepts the
    // result anyway. On other days it rejects a result whose hour changed.
    boolean isDstChangeDay = ((DateTime.dstChangeDay(this) & DstChangeDay.CHANGE.getValue()) == DstChangeDay.CHANGE.getValue());
    DateTime timestamp = add(this, DateTime.DAY_OF_YEAR, -1);
    return timestamp.equals(this) ? null : this.filterLimits(timestamp, isDstChangeDay);
  }

  public DateTime getNextDay() {
    boolean isDstChangeDay = ((DateTime.dstChangeDay(this) & DstChangeDay.CHANGE.getValue()) == DstChangeDay.CHANGE.getValue());
    DateTime timestamp = add(this, DateTime.DAY_OF_YEAR, +1);
    return timestamp.equals(this) ? null : this.filterLimits(timestamp, isDstChangeDay);
  }

  public DateTime getPrevMonth() {
    return getPrevMonth(true);
  }

  public DateTime getPrevMonth(boolean useLimits) {
    boolean isDstChangeDay = ((DateTime.dstChangeDay(this) & DstChangeDay.CHANGE.getValue()) == DstChangeDay.CHANGE.getValue());
    DateTime timestamp = add(this, DateTime.MONTH, -1, useLimits);
    return timestamp.equals(this) ? null : this.filterLimits(timestamp, isDstChangeDay);
  }

  public DateTime getNextMonth() {
    boolean isDstChangeDay = ((DateTime.dstChangeDay(this) & DstChangeDay.CHANGE.getValue()) == DstChangeDay.CHANGE.getValue());
    DateTime timestamp = add(this, DateTime.MONTH, +1);
    return timestamp.equals(this) ? null : this.filterLimits(timestamp, isDstChangeDay);
  }

  /**
   * Uses a default-zone Calendar, not the selected zone; both results keep this instant's time of
   * day.
   */
  public Pair<DateTime, DateTime> getFirstAndLastDayOfMonth() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(getTimeInMillis()));
    calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
    DateTime firstDayOfMonth = new DateTime(calendar.getTime().getTime());
    calendar.set(java.util.Calendar.DAY_OF_MONTH, calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
    DateTime lastDayOfMonth = new DateTime(calendar.getTime().getTime());
    return Pair.create(firstDayOfMonth, lastDayOfMonth);
  }

  /**
   * Removes the Asia/Harbin raw offset and adds the device default zone's offset at the shifted
   * instant, using the DST setting from MainPrefs. In Beijing time mode it returns a field copy
   * instead.
   */
  public DateTime toDefaultTZ() {
    DateTime timestamp;
    if (!MainPrefs.isBeijingTimeMode()) {
      long millis = getTimeInMillis();
      TimeZoneFixed tz_bj = TimeZoneFixed.getTimeZone("Asia/Harbin");
      millis -= tz_bj.getRawOffset();
      TimeZoneFixed tz_current = TimeZoneFixed.getTimeZone(TimeZone.getDefault().getID());
      millis += tz_current.getOffset(millis, MainPrefs.getUseDST());
      timestamp = new DateTime(millis, true);
    } else {
      timestamp = clone();
    }
    return timestamp;
  }

  public DateTime toSelectedTZ() {
    DateTime timestamp;
    if (!MainPrefs.isBeijingTimeMode()) {
      // Only the Asia/Harbin raw offset is removed; no target-zone offset is added.
      long millis = getTimeInMillis();
      TimeZoneFixed tz_bj = TimeZoneFixed.getTimeZone("Asia/Harbin");
      millis -= tz_bj.getRawOffset();
      timestamp = new DateTime(millis, true);
    } else {
      timestamp = clone();
    }
    return timestamp;
  }

  public DateTime toBeijingTZ() {
    DateTime timestamp;
    if (!MainPrefs.isBeijingTimeMode()) {
      SharedPreferences prefs = MainPrefs.getPrefs();
      long millis = getTimeInMillis();
      TimeZoneFixed tz_current = TimeZoneFixed.getTimeZone(prefs.getString("prefs_timezone", TimeZone.getDefault().getID()));
      // Inverse of toDefaultTZ: subtracts the offset of the preferred zone (the device zone if
      // none is saved), then adds the Asia/Harbin raw offset. factory clamps the result to the
      // window.
      millis -= tz_current.getOffset(millis, prefs.getBoolean("prefs_use_dst", false));
      TimeZoneFixed tz_bj = TimeZoneFixed.getTimeZone("Asia/Harbin");
      timestamp = factory(millis + tz_bj.getRawOffset());
    } else {
      timestamp = clone();
    }
    return timestamp;
  }

  public DateTime toLocalTime() {
    return toLocalTimePeriod().first;
  }

  /**
   * Returns the local (start, end) of the current slot, using the same 2-or-1-hour width as
   * getNextHour. Rubber mode below the maximum latitude uses slot indices hour1 and hour1+hr.
   * Rubber mode above it, and mean solar mode, shift by toMeanSolarTime. Any other mode keeps
   * clock time. In the last two cases the end is start plus hr without clamping.
   */
  public Pair<DateTime, DateTime> toLocalTimePeriod() {
    int hour1 = getHours();
    int hr = hour1 >= 1 && hour1 <= 22 ? 2 : 1;
    Pair<DateTime, DateTime> period;
    if (MainPrefs.isRubberTimeMode() && !MainPrefs.isOverMaxLatitude()) {
      period = toRubberTime(hour1, hour1 + hr);
    } else if ((MainPrefs.isRubberTimeMode() && MainPrefs.isOverMaxLatitude()) || MainPrefs.isMeanSolarTimeMode()) {
      DateTime timestamp1 = toMeanSolarTime();
      DateTime timestamp2 = add(timestamp1, DateTime.HOUR, hr, false);
      period = Pair.create(timestamp1, timestamp2);
    } else {
      DateTime timestamp1 = clone();
      DateTime timestamp2 = add(timestamp1, DateTime.HOUR, hr, false);
      period = Pair.create(timestamp1, timestamp2);
    }
    return period;
  }

  public String toDateString() {
    Pair<DateTime, DateTime> period = toLocalTimePeriod();
    DateTime timestamp1 = period.first;
    DateTime timestamp2 = period.second;

    // The date text uses this calendar's zone, but hours and minutes come from the period's own
    // calendars.
    mDateFormatter.setTimeZone(getTimeZone());
    String dateString = String.format(Locale.US, "%s, %02d:%02d \u2014 %02d:%02d", mDateFormatter.format(new Date(timestamp1.getTimeInMillis())), timestamp1.getHours(), timestamp1.getMinutes(), timestamp2.getHours(), timestamp2.getMinutes());
    // Persists the displayed period's end under current_timestamp and keeps the period for
    // dateTimeInLimits.
    saveCurrentTimestamp(timestamp2);
    mCurrentPeriodLocal = period;
    return dateString;
  }

  public String toDayMonthString() {
    mDateFormatter.setTimeZone(getTimeZone());
    String dayMonthString = String.format("%s", mDateFormatter.format(new Date(getTimeInMillis())));
    return dayMonthString;
  }

  public String toTimeString() {
    Pair<DateTime, DateTime> period = toLocalTimePeriod();
    DateTime timestamp1 = period.first;
    DateTime timestamp2 = period.second;

    String timeString = String.format(Locale.US, "%02d:%02d \u2014 %02d:%02d", timestamp1.get(DateTime.HOUR_OF_DAY), timestamp1.get(DateTime.MINUTE), timestamp2.get(DateTime.HOUR_OF_DAY), timestamp2.get(DateTime.MINUTE));
    // Stores the period like toDateString but does not persist a timestamp.
    mCurrentPeriodLocal = period;
    return timeString;
  }

  /**
   * Classifies the day by adding 24 hours to its midnight. Landing at 01:00 means a 23-hour day
   * (CHANGE|COME); landing at 23:00 means a 25-hour day (CHANGE|GONE). With DST disabled in
   * MainPrefs the result is EQUAL.
   */
  public static int dstChangeDay(DateTime timestamp) {
    int dst = MainPrefs.getUseDST() ? 0 : DstChangeDay.EQUAL.getValue();
    if (MainPrefs.getUseDST()) {
      DateTime t = timestamp.clone();
      t.set(t.getYear(), t.getMonth(), t.getDate(), 0, 0, 0);
      t.add(DateTime.HOUR_OF_DAY, 24);
      if (t.getHours() == 1) {
        dst = DstChangeDay.CHANGE.getValue() | DstChangeDay.COME.getValue();
      } else if (t.getHours() == 23) {
        dst = DstChangeDay.CHANGE.getValue() | DstChangeDay.GONE.getValue();
      } else {
        dst = DstChangeDay.EQUAL.getValue();
      }
    }
    return dst;
  }

  public static String calToString(Calendar cal) {
    return String.format(Locale.US, "%d-%02d-%02d %02d:%02d:%02d", cal.get(DateTime.YEAR), cal.get(DateTime.MONTH) + 1, cal.get(DateTime.DATE), cal.get(DateTime.HOUR_OF_DAY), cal.get(DateTime.MINUTE), cal.get(DateTime.SECOND));
  }

  /**
   * Allows a slide only if the stored period edge is at least one unit of the selected button away
   * from the window bound: one hour, one day, or 31 days. A right slide checks the start against
   * PERIOD_FROM_DATE and a left slide checks the end against PERIOD_UPTO_DATE_LOCAL. Any other
   * direction leaves diff at 0, so the answer is false. HOUR wins if several bits are set.
   */
  public static boolean dateTimeInLimits(int calendarButtonsState, Application.SlideViewDirection slideViewDirection) {
    boolean applicable = true;
    long diff = 0;
    if (slideViewDirection == Application.SlideViewDirection.SLIDE_RIGHT) {
      diff = Math.abs(mCurrentPeriodLocal.first.getTimeInMillisFromString() - PERIOD_FROM_DATE.getTimeInMillisFromString());
    } else if (slideViewDirection == Application.SlideViewDirection.SLIDE_LEFT) {
      diff = Math.abs(mCurrentPeriodLocal.second.getTimeInMillisFromString() - PERIOD_UPTO_DATE_LOCAL.getTimeInMillisFromString());
    }
    if ((Record.CalendarButtonsState.HOUR.value() & calendarButtonsState) == Record.CalendarButtonsState.HOUR.value()) {
      applicable = diff >= DateTime.MILLIS_PER_HOUR;
    } else if ((Record.CalendarButtonsState.DAY.value() & calendarButtonsState) == Record.CalendarButtonsState.DAY.value()) {
      applicable = diff >= DateTime.MILLIS_PER_DAY;
    } else if ((Record.CalendarButtonsState.MONTH.value() & calendarButtonsState) == Record.CalendarButtonsState.MONTH.value()) {
      applicable = diff >= DateTime.MILLIS_PER_DAY*31;
    } else {
      applicable = false;
    }
    return applicable;
  }

  /**
   * Returns shared bound instances rather than copies. A time after PERIOD_UPTO_DATE_LOCAL maps to
   * PERIOD_UPTO_DATE, Dec 31 23:00.
   */
  public DateTime checkLimits() {
    DateTime timestamp = this;
    if (this.before(PERIOD_FROM_DATE)) {
      timestamp = PERIOD_FROM_DATE;
    } else if (this.after(PERIOD_UPTO_DATE_LOCAL)) {
      timestamp = PERIOD_UPTO_DATE;
    }
    return timestamp;
  }

  /**
   * private static functions
   */
  private static DateTime add(DateTime ts, int what, int addVal) { return add(ts, what, addVal, true); }

  /**
   * Steps a copy of ts by addVal units of what. On a GONE day whose step matches the cached DST
   * period, it first moves back one hour. That move is kept only if the hour of day is unchanged,
   * i.e. when inside the repeated hour.
   */
  private static DateTime add(DateTime ts, int what, int addVal, boolean useLimits) {
    DateTime timestamp = ts.cloneWithMillis();
    int hourBefore = timestamp.get(DateTime.HOUR_OF_DAY);
    if (addVal > 0 && (DateTime.dstChangeDay(ts) & DstChangeDay.GONE.getValue()) == DstChangeDay.GONE.getValue() && isDstChangePeriod(ts, addVal)) {
      timestamp.add(DateTime.HOUR_OF_DAY, -1);
      int hourNow = timestamp.get(DateTime.HOUR_OF_DAY);
      if (hourNow != hourBefore) {
        timestamp.add(DateTime.HOUR_OF_DAY, 1);
      }
    }
    int dstBefore = timestamp.get(DateTime.DST_OFFSET);
    timestamp.add(what, addVal);
    int dstNow = timestamp.get(DateTime.DST_OFFSET);
    boolean isRussianTimeZone = (MainPrefs.getTimeZone().inDaylightTime(new Date(ts.getTimeInMillis())) != MainPrefs.getTimeZoneFixed().inDaylightTime(new Date(ts.getTimeInMillis())));
    // When DST is off in MainPrefs, or MainPrefs' two zones disagree about DST at ts, an hour step
    // that crosses a DST_OFFSET change is corrected by one hour so the wall clock moves by exactly
    // addVal. Day and month steps are left alone.
    if ((!MainPrefs.getUseDST() | isRussianTimeZone) && what != DateTime.DAY_OF_YEAR && what != DateTime.MONTH) {
      if (dstBefore < dstNow) {
        timestamp.add(DateTime.HOUR_OF_DAY, -1);
      } else if (dstBefore > dstNow) {
        timestamp.add(DateTime.HOUR_OF_DAY, +1);
      }
    }
    return useLimits ? timestamp.checkLimits() : timestamp;
  }

  /**
   * Same repeated-hour pre-step as add, but applied on every GONE day and without clamping. A DST
   * crossing is reported through isDstTransition instead of being corrected.
   */
  private static DateTime addDstCheck(DateTime ts, int what, int addVal) {
    DateTime timestamp = ts.cloneWithMillis();
    int hourBefore = timestamp.get(DateTime.HOUR_OF_DAY);
    if (addVal > 0 && (DateTime.dstChangeDay(ts) & DstChangeDay.GONE.getValue()) == DstChangeDay.GONE.getValue()) {
      timestamp.add(DateTime.HOUR_OF_DAY, -1);
      int hourNow = timestamp.get(DateTime.HOUR_OF_DAY);
      if (hourNow != hourBefore) {
        timestamp.add(DateTime.HOUR_OF_DAY, 1);
      }
    }
    int dstBefore = timestamp.get(DateTime.DST_OFFSET);
    timestamp.add(what, addVal);
    int dstNow = timestamp.get(DateTime.DST_OFFSET);
    isDstTransition = (dstBefore != dstNow);
    return timestamp;
  }

  /**
   * Steps a field copy of ts by addVal. If the hour of day did not change, which happens when
   * landing in a repeated hour, it steps again. The result is clamped at the end.
   */
  private static DateTime addBaZiHours(DateTime ts, int what, int addVal, boolean useLimits, boolean baziHint) {
    DateTime timestamp = ts.clone();
    int hourBefore = timestamp.get(DateTime.HOUR_OF_DAY);
    int dstBefore = timestamp.get(DateTime.DST_OFFSET);
    timestamp.add(what, addVal);
    int dstNow = timestamp.get(DateTime.DST_OFFSET);
    int hourNow = timestamp.get(DateTime.HOUR_OF_DAY);

    // skip 2:00 hour (check hour_of_day instead of daylight_saving_time)
    if (hourBefore == hourNow) {
      timestamp.add(what, addVal);
      dstNow = timestamp.get(DateTime.DST_OFFSET);
    }

    // Only hour steps that changed the hour are corrected. On a COME day a forward step is pulled
    // back an hour; on a GONE day it is pushed forward one; backward steps get the opposite sign.
    if (dstBefore != dstNow && hourBefore != hourNow && (what != DateTime.DAY_OF_YEAR && what != DateTime.MONTH)) {
      if ((DateTime.dstChangeDay(ts) & DstChangeDay.COME.getValue()) == DstChangeDay.COME.getValue()) {
        timestamp.add(DateTime.HOUR_OF_DAY, addVal > 0 ? -1 : 1);
      } else if ((DateTime.dstChangeDay(ts) & DstChangeDay.GONE.getValue()) == DstChangeDay.GONE.getValue()) {
        timestamp.add(DateTime.HOUR_OF_DAY, addVal > 0 ? 1 : -1);
      }
    }

    // bazi correction
    if (addVal > 0) {
      // Probes one more hour and keeps it only when the hour of day stays the same, which moves
      // from the first to the second pass of a repeated hour.
      hourBefore = timestamp.get(DateTime.HOUR_OF_DAY);
      timestamp.add(DateTime.HOUR_OF_DAY, 1);
      hourNow = timestamp.get(DateTime.HOUR_OF_DAY);
      if (hourBefore != hourNow) {
        timestamp.add(DateTime.HOUR_OF_DAY, -1);
      }
    }
    return timestamp.checkLimits();
  }

  private DateTime filterLimits(DateTime timestamp, boolean isDstChangeDay) {
    // Accepts the candidate on a DST change day, or when its hour of day matches this one;
    // otherwise returns null.
    return isDstChangeDay || timestamp.getHours() == this.getHours() ? timestamp : null;
  }

  private void saveCurrentTimestamp(DateTime timestamp) {
    SharedPreferences preferences = MainPrefs.getPrefs();
    SharedPreferences.Editor editor = preferences.edit();
    // apply() writes asynchronously, so an immediate read of the file may still see the old value.
    editor.putLong("current_timestamp", timestamp.getTimeInMillis());
    editor.apply();
  }

  /**
   * True when stepping firstDate by addVal hours, with the same repeated-hour pre-step as add,
   * reproduces exactly the DST period cached by the application. The step is in hours whatever
   * field the caller is adding.
   */
  private static boolean isDstChangePeriod(DateTime firstDate, int addVal) {
    boolean is_dst_change_period = false;
    Pair<DateTime, DateTime> dstPeriod = Application.instance().getDstPeriod();
    if (dstPeriod != null) {
      DateTime secondDate = firstDate.cloneWithMillis();
      int hourBefore = secondDate.get(DateTime.HOUR_OF_DAY);
      if (addVal > 0 && (DateTime.dstChangeDay(secondDate) & DstChangeDay.GONE.getValue()) == DstChangeDay.GONE.getValue()) {
        secondDate.add(DateTime.HOUR_OF_DAY, -1);
        int hourNow =secondDate.get(DateTime.HOUR_OF_DAY);
        if (hourNow != hourBefore) {
          secondDate.add(DateTime.HOUR_OF_DAY, 1);
        }
      }
      secondDate.add(DateTime.HOUR_OF_DAY, addVal);
      is_dst_change_period = dstPeriod.first.equals(firstDate) && dstPeriod.second.equals(secondDate);
    }
    return is_dst_change_period;
  }

  /**
   * Returns the 1-based hour after local midnight at which DST_OFFSET first changes, or 0 if it
   * stays the same for 12 hours. For example, with a switch at 02:00, step 1 (00→01) shows no
   * change and step 2 (01→03) does, giving 2.
   */
  private static int getDstChangeHour(DateTime t) {
    DateTime time = t.clone();
    time.set(DateTime.HOUR_OF_DAY, 0);
    time.set(DateTime.MINUTE, 0);
    time.set(DateTime.SECOND, 0);
    time.set(DateTime.MILLISECOND, 0);
    for (int i = 1; i <= 12; ++i) {
      int dstBefore = time.get(DateTime.DST_OFFSET);
      time.add(DateTime.HOUR_OF_DAY, 1);
      int dstNow = time.get(DateTime.DST_OFFSET);
      if (dstBefore != dstNow) {
        return i;
      }
    }
    return 0;
  }

  private DateTime toMeanSolarTime() {
    SharedPreferences preferences = MainPrefs.getPrefs();
    String longitudeStr = preferences.getString("prefs_longitude", null);
    String timezoneStr = preferences.getString("prefs_timezone", TimeZone.getDefault().getID());
    if (longitudeStr == null) {
      timezoneStr = "Asia/Harbin";
      longitudeStr = "120.0";
    }
    TimeZoneFixed tz = TimeZoneFixed.getTimeZone(timezoneStr);
    long timezone = tz.getOffset(getTimeInMillis(), preferences.getBoolean("prefs_use_dst", false));
    int hour1 = getHours();
    // delta is the zone offset in minutes minus 4 minutes per degree of longitude. With no saved
    // longitude, Asia/Harbin and 120° are used, so an 8-hour offset gives 480 - 480 = 0.
    float delta = timezone/3600000.0f*60.0f - Float.valueOf(longitudeStr)*4.0f; // difference from mean solar time value, minutes
    DateTime timestamp = clone();
    if (hour1 != timestamp.get(DateTime.HOUR_OF_DAY)) {
      timestamp.set(DateTime.HOUR_OF_DAY, hour1);
    }
    // Example: UTC+3 at 37.6° gives delta = 180 - 150.4 = 29.6, so floor(29.6/60) adds 0 hours and
    // the truncation adds 29 minutes.
    timestamp.set(DateTime.HOUR_OF_DAY, timestamp.getHours() + (int)Math.floor(delta/60));
    timestamp.set(DateTime.MINUTE, timestamp.getMinutes() + (int)(delta - Math.floor(delta/60)*60));
    return timestamp;
  }

  /**
   * Rubber time
   */
  private Pair<DateTime, DateTime> toRubberTime(int hour1, int hour2) {
    // Slot indices are hour+1 and must lie in 0..47, covering this day and the next, with the end
    // after the start; otherwise the result is null.
    if (hour1 + 1 < 0 || hour1 + 1 > 47 || hour2 + 1 < 0 || hour2 + 1 > 47 || hour2 + 1 <= hour1 + 1) {
      return null;
    }
    Double latitude = MainPrefs.getLatitude();
    Double longitude = MainPrefs.getLongitude();
    TimeZoneFixed timeZone = MainPrefs.getTimeZoneFixed();
    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    // set day of the date
    calendar.set(getYear(), getMonth(), getDate());

    long[] datePeriods = RubberTime.calculateHours(latitude, longitude, calendar.getTimeInMillis(), timeZone.getRawOffset(), true);
    ArrayList<Long[]> datePair = convertArray(datePeriods);
    // check if period spans onto another day
    if (hour1 + 1 > 23 || hour2 + 1 > 23) {
      long[] datePeriodsNextDay = RubberTime.calculateHours(latitude.doubleValue(), longitude.doubleValue(), calendar.getTimeInMillis() + MILLIS_PER_DAY, timeZone.getRawOffset(), true);
      datePair.addAll(convertArray(datePeriodsNextDay));
    }
    // zeroing time for correct calculation
    calendar.set(DateTime.HOUR_OF_DAY, 0);
    calendar.set(DateTime.MINUTE, 0);
    calendar.set(DateTime.SECOND, 0);
    calendar.set(DateTime.MILLISECOND, 0);
    // offset1 rebases entries on the device default zone and supplies the returned instants.
    // offset2 uses the preferred zone's raw offset and is used only for the DST lookup.
    long offset1 = calendar.getTimeInMillis() - TimeZone.getDefault().getRawOffset();
    long offset2 = calendar.getTimeInMillis() - MainPrefs.getTimeZoneFixed().getRawOffset();
    long prevHour = 0;
    // A first entry at or after noon is treated as falling on the previous day, so both bases move
    // back one day.
    if (datePair.get(0)[0] >= MILLIS_PER_HOUR*12) {
      offset1 -= MILLIS_PER_DAY;
      offset2 -= MILLIS_PER_DAY;
    }
    int len = datePair.size();
    // Entries are rebased in place as [instant, dst]. A value smaller than the previous one is
    // treated as a midnight wrap and both bases advance a day. Entries past hour2+1 keep their raw
    // values.
    for (int i = 0; i < len; ++i) {
      if (i > hour2 + 1) {
        break;
      }
      long hour = datePair.get(i)[0];
      if (i != 0 && prevHour > hour) {
        offset1 += MILLIS_PER_DAY;
        offset2 += MILLIS_PER_DAY;
      }
      Long isDst = (long)(MainPrefs.getTimeZoneFixed().getDST(offset2 + hour, MainPrefs.getUseDST()));
      datePair.set(i, new Long[]{offset1 + hour, isDst});
      prevHour = hour;
    }
    // A nonzero DST flag makes factory add one hour to the slot's start or end.
    DateTime timestamp1 = DateTime.factory(datePair.get(hour1 + 1)[0], false, datePair.get(hour1 + 1)[1] != 0);
    DateTime timestamp2 = DateTime.factory(datePair.get(hour2 + 1)[0], false, datePair.get(hour2 + 1)[1] != 0);
    return Pair.create(timestamp1, timestamp2);
  }

  private static ArrayList<Long[]> convertArray(long datePeriods[]) {
    ArrayList<Long[]> result = new ArrayList<>(datePeriods.length);
    for (long datePeriod : datePeriods) {
      // Second element is a placeholder DST flag that the loop in toRubberTime overwrites.
      result.add(new Long[]{datePeriod, 0L});
    }
    return result;
  }


  /**
   * Jan 1 00:00:00 GMT of the application's current year, kept in a GMT calendar.
   */
  private static DateTime getPeriodFromDate() {
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    cal.set(Application.instance().getCurrentYear(), 0, 1, 0, 0, 0);
    DateTime fromDate = new DateTime();
    fromDate.setTimeZone(TimeZone.getTimeZone("GMT"));
    fromDate.setTimeInMillis(cal.getTimeInMillis());
    return fromDate;
  }

  private static DateTime getPeriodUptoDate(boolean checkLimits) {
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    // checkLimits selects Dec 31 23:00 GMT; otherwise the bound is Jan 1 00:00 GMT of the next
    // year.
    if (checkLimits) {
      cal.set(Application.instance().getCurrentYear(), 11, 31, 23, 0, 0);
    } else {
      cal.set(Application.instance().getCurrentYear() + 1, 0, 1, 0, 0, 0);
    }
    DateTime uptoDate = new DateTime();
    uptoDate.setTimeZone(TimeZone.getTimeZone("GMT"));
    uptoDate.setTimeInMillis(cal.getTimeInMillis());

    return uptoDate;
  }
}
