/*
 * Gathers the string keys, font and time-zone names, integer icon IDs, millisecond spans and small
 * int codes that the rest of the program reads as shared values. Every member is a public static
 * final primitive or String with a literal initializer, so the compiler copies each value into the
 * classes that use it, and those classes must be recompiled before a changed value takes effect.
 * The class holds no state and no methods.
 */
package mingli.sync.shared;

public class Const {
	
	// Application
	public static final String RECORD_TYPE = "notes";

	// Font
	public static final String MINGLI_FONT_NAME = "mingli_ru_icon";
	
    // Labels
	public static final int CLOCK_ICON_SYMBOL_ID 				= 0x0422;
	public static final int BUTTON_RECORD_EDIT_SYMBOL_ID 		= 0x1e36;
	public static final int BUTTON_RECORD_CREATE_SYMBOL_ID 		= 0x1e06;
	public static final int HELP_ICON_SYMBOL_ID 				= 0x1ea7;
	public static final int ABOUT_ICON_SYMBOL_ID 				= 0x1ea8;
	public static final int PREFS_ICON_SYMBOL_ID 				= 0x1e44;
	public static final int RECORDS_ICON_SYMBOL_ID 				= 0x03a0;
	public static final int RECORD_DELETE_SYMBOL_ID 			= 0x03c2;
	
	//Fonts
	public static final String MOVEO_SANS_COND_ITALIC = "moveo_sans_cond_italic";
	public static final String MOVEO_SANS_COND_MEDIUM = "moveo_sans_cond_medium";
	public static final String MOVEO_SANS_COND_SEMIBOLD = "moveo_sans_cond_semibold";	
	
	//Sync
	public static final String KEY_SYNC_APP_ID 		= "app_id";
	public static final String KEY_SYNC_DEVICE_ID 	= "device_id";
	public static final String KEY_SYNC_DEVICE_NAME = "device_name";
	public static final String KEY_SYNC_OS 			= "os";
	public static final String KEY_SYNC_OS_VERSION 	= "os_version";
	public static final String KEY_SYNC_SYNC_ID 	= "sync_id";
	public static final String KEY_SYNC_YEARS 		= "years";
	public static final String KEY_SYNC_SYSTEM_LANG = "system_lang";
	public static final String KEY_SYNC_EMAIL 		= "email";
	
	public static final String OS_NAME 				= "android";
	
	//Records
	public static final String KEY_RECORD_REMOTE_ID 		= "id";
	public static final String KEY_RECORD_LOCAL_ID 			= "local_id";
	public static final String KEY_RECORD_LOCAL_STATUS 		= "local_status";
	public static final String KEY_RECORD_UPDATE_TIME 		= "update_time";
	public static final String KEY_RECORD_CREATED 			= "created";
	
	public static final String KEY_RECORD_NAME 				= "name";
	public static final String KEY_RECORD_EVENT_ID 			= "event_id";
	public static final String KEY_RECORD_ADJUSTMENT_TYPE 	= "adjustment_type";
	public static final String KEY_RECORD_SCHEDULE_NOTIFICATION = "schedule_notification";
	public static final String KEY_RECORD_SECONDS_NOTIFY_BEFORE = "seconds_notify_before";
	
	public static final String KEY_RECORD_LATITUDE 			= "latitude";
	public static final String KEY_RECORD_LONGITUDE 		= "longitude";
	public static final String KEY_RECORD_TIMEZONE_NAME 	= "timezone_name";
	public static final String KEY_RECORD_TIMEZONE_OFFSET 	= "timezone_offset";
	public static final String KEY_RECORD_LOCATION_NAME 	= "location_name";
	
	public static final String KEY_RECORD_BAZI_HOUR_DATE = "bazi_hour_date";
	
	public static final String KEY_RECORD_COMMENT 			= "comment";
	public static final String KEY_RECORD_IS_DELETED 		= "is_deleted";
	public static final String KEY_RECORD_INFO_STRING 		= "info_string";
	public static final String KEY_RECORD_PILLAR_INFO 		= "pillar_info";
	
	public static final String KEY_RECORD_BUTTONS_STATE		= "buttons_state";	
	
	//Timezones
	public static final String BEIJING_TIMEZONE_NAME = "Asia/Harbin";
	/**
	 * 60 × 60 × 1000 = 3,600,000 ms; declared long so expressions such as hours × MILLIS_PER_HOUR
	 * are evaluated in long arithmetic.
	 */
	public static final long MILLIS_PER_HOUR 					= 3600000;
	/**
	 * 24 × 3,600,000 = 86,400,000 ms; as a long, a product like 30 × MILLIS_PER_DAY =
	 * 2,592,000,000 does not overflow, though it exceeds the int maximum of 2,147,483,647.
	 */
	public static final long MILLIS_PER_DAY 					= 86400000;
	
	public static final int KEY_RECORD_STATUS_SYNCRONIZED = 0;
	public static final int KEY_RECORD_STATUS_CREATED = 1;	
	
	public static final int KEY_RECORD_IS_DELETED_NO = 0;
	public static final int KEY_RECORD_IS_DELETED_YES = 1;
}
