/*
 * Models one stored chart record and moves it between three forms: a JSONObject read in, an
 * Android Parcel in both directions, and ordered maps of column names to text for inserting or
 * updating a row. Pillar entries travel as PillarInfo's joined text in JSON and the maps, and as a
 * typed list in parcels. The buttons state is a bit set of CalendarButtonsState values. It decides
 * whether the stored hour is shifted by the preferred zone's current offset and whether the record
 * is pro-only. The parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package mingli.sync.record;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import mingli.datetime.DateTime;
import mingli.sync.preferences.MainPrefs;
import mingli.sync.shared.Const;

import org.json.JSONException;
import org.json.JSONObject;

public class Record implements Parcelable {

	private int localId;
	private int remoteId;
	/**
	 * New records start with the created local status.
	 */
	private int localStatus = Const.KEY_RECORD_STATUS_CREATED;
	private long updateTime;
	private long created;
	private int isDeleted;
	/**
	 * Spans are lost when the name is written out, since the parcel and both argument maps store
	 * only name.toString().
	 */
	private SpannableString name = new SpannableString("");
	private String comment = "";
	private long baziHourDate;
	private long adjustedHourDate;
	private int buttonsState;
	private int adjustmentType; // Record.TimeAdjustmentType
	private String locationName = "";
	private String timeZoneName = "";
	private double latitude;
	private double longitude;
	private double timeZoneOffset;
	/**
	 * Null until set or loaded from JSON or a parcel; both argument builders need it non-null,
	 * because the joiner calls size() on it.
	 */
	private ArrayList<PillarInfo> pillarsInfo;
	private String infoString = "";
	private int scheduleNotification; // bool
	private int secondsNotifyBefore;
	private String eventId = "";

	/**
	 * Each constant is a single bit, so states combine with bitwise OR; for example HOUR | MONTH
	 * is 1 | 4 = 5.
	 */
	public enum CalendarButtonsState {
		NONE(0),
		HOUR(1 << 0),
		DAY(1 << 1),
		MONTH(1 << 2),
		YEAR(1 << 3),
		TONG_SHU(1 << 4),
		QI_MEN(1 << 5);

		private int mValue;

		CalendarButtonsState(int value) {
			this.mValue = value;
		}

		public int value() {
			return this.mValue;
		}

	}

	public enum RecordAction {
		CREATE,
		EDIT,
		OPEN,
		DELETE,
	}
	
	public Record() {}

	/**
	 * adjusted_hour_date is not read, so adjustedHourDate stays 0. On a missing or mistyped key
	 * the JSONException is printed, and that field and all later ones keep their defaults, leaving
	 * a partly filled record.
	 */
	public Record(JSONObject json) {

		try {
			
			localId = json.getInt("local_id");
			remoteId = json.getInt("id");
			localStatus = json.getInt("local_status");
			updateTime = json.getLong("update_time");
			created = json.getLong("created");
			isDeleted = json.getInt("is_deleted");
			name = new SpannableString(json.getString("name"));
			comment = json.getString("comment");
			baziHourDate = json.getLong("bazi_hour_date");
			buttonsState = json.getInt("buttons_state");
			adjustmentType = json.getInt("adjustment_type");
			locationName = json.getString("location_name");
			timeZoneName = json.getString("timezone_name");
			latitude = json.getDouble("latitude");
			longitude = json.getDouble("longitude");
			timeZoneOffset = json.getDouble("timezone_offset");
			pillarsInfo = PillarInfo.pillarsInfoStringToArray(json.getString("pillar_info"));
			infoString = json.getString("info_string");
			scheduleNotification = json.getInt("schedule_notification");
			secondsNotifyBefore = json.getInt("seconds_notify_before");
			eventId = json.getString("event_id");	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parcel values are read by position, not by name, so this order must mirror writeToParcel
	 * exactly. The list is created before readTypedList fills it.
	 */
	private Record(Parcel in) {
		
		localId = in.readInt();
		remoteId = in.readInt();
		localStatus = in.readInt();
		updateTime = in.readLong();
		created = in.readLong();
		isDeleted = in.readInt();
		name = new SpannableString(in.readString());
		comment = in.readString();
		baziHourDate = in.readLong();
		adjustedHourDate = in.readLong();
		buttonsState = in.readInt();
		adjustmentType = in.readInt();
		locationName = in.readString();
		timeZoneName = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		timeZoneOffset = in.readDouble();
		pillarsInfo = new ArrayList<>();
		in.readTypedList(pillarsInfo, PillarInfo.CREATOR);
		infoString = in.readString();
		scheduleNotification = in.readInt();
		secondsNotifyBefore = in.readInt();
		eventId = in.readString();
	}
	
	/**
	 * Stored in adjustmentType by ordinal, as MainPrefs.getTimeAdjustmentType returns it, so
	 * reordering these constants changes the meaning of saved values.
	 */
	public enum TimeAdjustmentType {

		BEIJING_TIME,
		LOCAL_TIME,
		SOLAR_TIME,
		RUBBER_TIME,
	}

	/**
	 * Without the HOUR bit the stored seconds are returned unchanged. With it, the value goes
	 * through DateTime, gains the whole hours of the preferred zone's offset at the present
	 * moment, and is read back as UTC seconds.
	 */
	public long adjustBaziHourDate() {
		
		long baziHourDate;
		
		if ((getButtonsState() & CalendarButtonsState.HOUR.value()) != CalendarButtonsState.HOUR.value())
			baziHourDate = getBaziHourDate();
		else { 
			// Shift the stored hour by the current whole-hour time zone offset and express it in UTC
			DateTime dateTime = new DateTime(getBaziHourDate() * 1000, false);
			dateTime = dateTime.toLocalTime();

			// Integer division drops partial hours, so an offset of 19,800,000 ms (5.5 hours)
			// gives 5. The offset is taken for the current instant, not the record's date, and in
			// Beijing-time mode the zone is the fixed BEIJING_TIMEZONE.
			int tzOffset = (int) (MainPrefs.getTimeZoneFixed().getOffset(new Date().getTime()) / DateTime.MILLIS_PER_HOUR);
			dateTime.add(Calendar.HOUR_OF_DAY, tzOffset);
			dateTime.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Dividing by 1000 drops any leftover milliseconds.
			baziHourDate = dateTime.getTimeInMillis() / 1000;
		}
		
		return baziHourDate;
	}
	
	/**
	 * True when any of the QI_MEN, MONTH or YEAR bits is set, whatever the other bits are. A state
	 * of 5 (HOUR | MONTH) is pro-only, while 17 (HOUR | TONG_SHU) is not.
	 */
	public boolean isProOnly() {
		
		return ((getButtonsState() & CalendarButtonsState.QI_MEN.value()) == CalendarButtonsState.QI_MEN.value() ||
				(getButtonsState() & CalendarButtonsState.MONTH.value()) == CalendarButtonsState.MONTH.value() ||
				(getButtonsState() & CalendarButtonsState.YEAR.value()) == CalendarButtonsState.YEAR.value());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(localId);
		dest.writeInt(remoteId);
		dest.writeInt(localStatus);
		dest.writeLong(updateTime);
		dest.writeLong(created);
		dest.writeInt(isDeleted);
		dest.writeString(name.toString());
		dest.writeString(comment);
		dest.writeLong(baziHourDate);
		dest.writeLong(adjustedHourDate);
		dest.writeInt(buttonsState);
		dest.writeInt(adjustmentType);
		dest.writeString(locationName);
		dest.writeString(timeZoneName);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(timeZoneOffset);
		// Each PillarInfo is written through its own writeToParcel, matching the readTypedList
		// call with PillarInfo.CREATOR on the read side.
		dest.writeTypedList(pillarsInfo);
		dest.writeString(infoString);
		dest.writeInt(scheduleNotification);
		dest.writeInt(secondsNotifyBefore);
		dest.writeString(eventId);
	}
	
	public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
		
		public Record createFromParcel(Parcel in) {
			return new Record(in);
		}

		public Record[] newArray(int size) {
			return new Record[size];
		}
	};
	
	/**
	 * Column values for a new row, in a fixed insertion order kept by the LinkedHashMap. created
	 * and update_time both take the current time in whole seconds instead of the record's own
	 * fields. local_id and is_deleted are not included.
	 */
	public LinkedHashMap<String, String> getInsertArguments() {

		// Milliseconds divided by 1000 with truncation, so 5,999 ms becomes 5.
		long timeStamp = new Date().getTime() / 1000;
		LinkedHashMap<String, String> arguments = new LinkedHashMap<>();
		
		arguments.put("local_status", String.valueOf(getLocalStatus()));
		arguments.put("id", String.valueOf(getRemoteId()));
		arguments.put("created", String.valueOf(timeStamp));
		arguments.put("update_time", String.valueOf(timeStamp));
		arguments.put("name", getName().toString());
		arguments.put("comment", getComment());
		arguments.put("bazi_hour_date", String.valueOf(getBaziHourDate()));
		arguments.put("buttons_state", String.valueOf(getButtonsState()));
		arguments.put("adjustment_type", String.valueOf(getAdjustmentType()));
		arguments.put("location_name", getLocationName());
		arguments.put("timezone_name", getTimeZoneName());
		arguments.put("latitude", String.valueOf(getLatitude()));
		arguments.put("longitude", String.valueOf(getLongitude()));
		arguments.put("timezone_offset", String.valueOf(getTimeZoneOffset()));
		arguments.put("schedule_notification", String.valueOf(getScheduleNotification()));
		arguments.put("seconds_notify_before", String.valueOf(getSecondsNotifyBefore()));
		arguments.put("event_id", getEventId());
		arguments.put("info_string", getInfoString());
		arguments.put("pillar_info", PillarInfo.pillarInfoArrayToInfoString(getPillarsInfo()));
		
		return arguments;
	}
	
	/**
	 * Column values for an existing row. update_time is reset to the current time in seconds,
	 * created and id are not sent, and local_id is the only identifier included.
	 */
	public LinkedHashMap<String, String> getUpdateArguments() {
		
		LinkedHashMap<String, String> arguments = new LinkedHashMap<>(); 

		arguments.put("local_status", String.valueOf(getLocalStatus()));
		arguments.put("update_time", String.valueOf(new Date().getTime() / 1000));
		arguments.put("name", getName().toString());
		arguments.put("comment", getComment());
		arguments.put("is_deleted", String.valueOf(getIsDeleted()));
		arguments.put("bazi_hour_date", String.valueOf(getBaziHourDate()));
		arguments.put("buttons_state", String.valueOf(getButtonsState()));
		arguments.put("adjustment_type", String.valueOf(getAdjustmentType()));
		arguments.put("location_name", getLocationName());
		arguments.put("timezone_name", getTimeZoneName());
		arguments.put("latitude", String.valueOf(getLatitude()));
		arguments.put("longitude", String.valueOf(getLongitude()));
		arguments.put("timezone_offset", String.valueOf(getTimeZoneOffset()));
		arguments.put("schedule_notification", String.valueOf(getScheduleNotification()));
		arguments.put("seconds_notify_before", String.valueOf(getSecondsNotifyBefore()));
		arguments.put("event_id", getEventId());
		arguments.put("info_string", getInfoString());
		arguments.put("pillar_info", PillarInfo.pillarInfoArrayToInfoString(getPillarsInfo()));
		arguments.put("local_id", String.valueOf(getLocalId()));

		return arguments;
	}
	
	public int getLocalId() {
		return localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	public int getLocalStatus() {
		return localStatus;
	}

	public void setLocalStatus(int localStatus) {
		this.localStatus = localStatus;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public int getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(int isDeleted) {
		this.isDeleted = isDeleted;
	}

	public int getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}

	public SpannableString getName() {
		return name;
	}

	public void setName(SpannableString name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public long getBaziHourDate() {
		return baziHourDate;
	}

	public void setBaziHourDate(long baziHourDate) {
		this.baziHourDate = baziHourDate;
	}

	public long getAdjustedHourDate() {
		return adjustedHourDate;
	}

	public void setAdjustedHourDate(long adjustedHourDate) {
		this.adjustedHourDate = adjustedHourDate;
	}

	public int getButtonsState() {
		return buttonsState;
	}

	public void setButtonsState(int buttonsState) {
		this.buttonsState = buttonsState;
	}

	public int getAdjustmentType() {
		return adjustmentType;
	}

	public void setAdjustmentType(int adjustmentType) {
		this.adjustmentType = adjustmentType;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getTimeZoneName() {
		return timeZoneName;
	}

	public void setTimeZoneName(String timeZoneName) {
		this.timeZoneName = timeZoneName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public void setTimeZoneOffset(double timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public ArrayList<PillarInfo> getPillarsInfo() {
		return pillarsInfo;
	}

	public void setPillarsInfo(ArrayList<PillarInfo> pillarsInfo) {
		this.pillarsInfo = pillarsInfo;
	}

	public String getInfoString() {
		return infoString;
	}

	public void setInfoString(String infoString) {
		this.infoString = infoString;
	}

	public int getScheduleNotification() {
		return scheduleNotification;
	}

	public void setScheduleNotification(int scheduleNotification) {
		this.scheduleNotification = scheduleNotification;
	}

	public int getSecondsNotifyBefore() {
		return secondsNotifyBefore;
	}

	public void setSecondsNotifyBefore(int secondsNotifyBefore) {
		this.secondsNotifyBefore = secondsNotifyBefore;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
}
