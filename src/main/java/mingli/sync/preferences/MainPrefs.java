/*
 * Static accessors over one private shared-preferences file hold the time-calculation settings:
 * time mode, calendar system, location, time zone, daylight-saving flag and a few stored values.
 * The stored time mode drives most reads. In Beijing-time mode the zone is fixed to
 * BEIJING_TIMEZONE and the coordinate getters return null. The other modes read the stored zone
 * and coordinates. Each read goes through getPrefs, so values written under the same keys show up
 * on the next call, except the daylight-saving flag, which is cached in a static field after its
 * first read.
 */
package mingli.sync.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import calvino.utils.TimeZoneFixed;

import java.util.TimeZone;

import velsatro.app.Application;

import mingli.library.R;
import mingli.sync.record.Record;

public final class MainPrefs {

	private static final String PREFS_NAME = "MainPrefs.Main";

	public static final String KEY_MINGLI_ACCOUNT = "mingli_account";

	/**
	 * Resolved once at class load from string resources, so the application context must be
	 * available before this class is first used.
	 */
	public static final String AUTO = Application.context().getString(R.string.label_auto);

	public static final String BEIJING_TIMEZONE = "Asia/Harbin";
	
	/**
	 * Compared with a strict greater-than, so a latitude of exactly 67.0 is not over the limit.
	 */
	public static final double MAX_LATITUDE = 67.0;

	private MainPrefs() {}

	public static SharedPreferences getPrefs() {
		return getPrefs(Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPrefs(int mode) {
		return Application.context().getSharedPreferences(PREFS_NAME, mode);
	}

	public static final String KEY_TIMEZONE = "prefs_timezone";
	public static final String KEY_USE_DST = "prefs_use_dst";
	public static final String KEY_LONGITUDE = "prefs_longitude";
	public static final String KEY_LATITUDE = "prefs_latitude";
	public static final String KEY_CITY_NAME = "prefs_city_name";
	
	public static final String KEY_ORIGINAL_TIMEZONE = "prefs_original_timezone";
	public static final String KEY_TIME_MODE = "prefs_time_mode";
	/**
	 * A missing KEY_TIME_MODE reads as USE_BEIJING_TIME in each mode check below, so a fresh
	 * install is in Beijing-time mode.
	 */
	public static int USE_BEIJING_TIME = 0;
	public static int USE_MEAN_SOLAR_TIME = 1;
	public static int USE_RUBBER_TIME = 2;

	public static boolean isBeijingTimeMode() {
		
		int timeMode = getPrefs().getInt(KEY_TIME_MODE, USE_BEIJING_TIME);
		return (timeMode == USE_BEIJING_TIME);
	}

	public static boolean isMeanSolarTimeMode() {
		
		int timeMode = getPrefs().getInt(KEY_TIME_MODE, USE_BEIJING_TIME);
		return (timeMode == USE_MEAN_SOLAR_TIME);
	}
	
	public static boolean isRubberTimeMode() {
		
		int timeMode = getPrefs().getInt(KEY_TIME_MODE, USE_BEIJING_TIME);
		return (timeMode == USE_RUBBER_TIME);
	}
	
	public static final String KEY_SYSTEM = "prefs_system";
	public static int SYSTEM_ZHI_RUN = 0;
	public static int SYSTEM_CHAI_BU = 1;

	public static boolean isZhiRun() {
		return getPrefs().getInt(KEY_SYSTEM, SYSTEM_ZHI_RUN) == SYSTEM_ZHI_RUN;
	}
	
	/**
	 * Maps the stored mode to a TimeAdjustmentType ordinal. Mode 0 gives BEIJING_TIME, mode 1
	 * gives LOCAL_TIME, and any other stored value gives RUBBER_TIME, so SOLAR_TIME is never
	 * returned here.
	 */
	public static int getTimeAdjustmentType() {

		return (isBeijingTimeMode() == true ? Record.TimeAdjustmentType.BEIJING_TIME.ordinal() : 
				(isMeanSolarTimeMode() == true ? Record.TimeAdjustmentType.LOCAL_TIME.ordinal() : Record.TimeAdjustmentType.RUBBER_TIME.ordinal()));
	}
	
	public static boolean isOverMaxLatitude() {
		// Coordinates are stored as strings; a missing latitude reads as "0.0", which is not over
		// the limit.
		double latitude = Double.parseDouble(getPrefs().getString(KEY_LATITUDE, "0.0"));
		return (latitude > MAX_LATITUDE);
	}
	
	public static boolean isOverMaxLatitude(double latitude) {

		return (latitude > MAX_LATITUDE);
	}

	public static String getCityName() {
		 return getPrefs().getString(KEY_CITY_NAME, "");
	}
	
	public static Double getLatitude() {
		// Null means the coordinate does not apply in Beijing-time mode. It is also returned when
		// the key is missing or the stored text is not a number, such as "abc".
		if (isBeijingTimeMode()) return null;
		try {
			String latitude = getPrefs().getString(KEY_LATITUDE, null);
			return (latitude != null) ? Double.parseDouble(latitude) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double getLongitude() {
		if (isBeijingTimeMode()) return null;
		try {
			String longitude = getPrefs().getString(KEY_LONGITUDE, null);
			return longitude != null ? Double.parseDouble(longitude) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static TimeZoneFixed getTimeZoneFixed() {

		if (isBeijingTimeMode()) {
			return TimeZoneFixed.getTimeZone(BEIJING_TIMEZONE);
		}

		// Outside Beijing-time mode a missing zone falls back to the device's current zone ID.
		String timezone = getPrefs().getString(KEY_TIMEZONE, Time.getCurrentTimezone());
		return TimeZoneFixed.getTimeZone(timezone);
	}
	
	public static TimeZone getTimeZone() {

		if (isBeijingTimeMode()) {
			return TimeZone.getTimeZone(BEIJING_TIMEZONE);
		}

		String timezone = getPrefs().getString(KEY_TIMEZONE, Time.getCurrentTimezone());
		return TimeZone.getTimeZone(timezone);
	}
	
	public static final String KEY_CURRENT_TIMESTAMP = "current_timestamp";

	/**
	 * Lazy cache of KEY_USE_DST; null means not yet read, and the first getUseDST call loads it,
	 * defaulting to true.
	 */
	private static Boolean mUseDST = null;

	public static Boolean getUseDST() {

		if (mUseDST == null)
			mUseDST = getPrefs().getBoolean(KEY_USE_DST, true);

		return mUseDST;
	}

	/**
	 * Sets only the cached value and writes nothing to preferences, so after a process restart
	 * getUseDST reads the stored value again.
	 */
	public static void setUseDST(boolean value) {

		mUseDST = value;
	}
	
	private static final String KEY_UPDATE_DATE = "prefs_update_date";
	
	public static long getUpdateDate() {
		return getPrefs().getLong(KEY_UPDATE_DATE, 0);
	}

	public static void setUpdateDate(long time) {

		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putLong(KEY_UPDATE_DATE, time);
		// commit writes synchronously, so the value is stored when this returns.
		editor.commit();
	}
	
	private static final String KEY_WITH_CORRECTION = "prefs_with_correction";
	
	public static boolean getWithCorrection() {
		return getPrefs().getBoolean(KEY_WITH_CORRECTION, false);
	}

	public static void setWithCorrection(boolean withCorrection) {

		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(KEY_WITH_CORRECTION, withCorrection);
		editor.commit();
	}
}
