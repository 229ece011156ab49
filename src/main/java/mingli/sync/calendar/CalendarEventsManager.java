/*
 * Mirrors sync records into the device calendar provider by inserting, updating and deleting
 * events, each with one alert reminder, and reads a record's reminder offset back. Event rows are
 * built by createEventContentValues from the record's start time, name and comment, and reminder
 * rows are linked to them by event id. Each public operation reports to the optional listener when
 * it finishes. The async variants run the same work on a new plain thread, so their callbacks
 * arrive on that thread rather than the UI thread.
 */
package mingli.sync.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.TimeZone;

import mingli.library.R;
import mingli.sync.preferences.MainPrefs;
import mingli.sync.record.Record;
import mingli.sync.shared.Const;

public class CalendarEventsManager {

	/**
	 * Callbacks fire on whatever thread ran the operation, which is a worker thread for the async
	 * methods.
	 */
	public interface CalendarEventsManagerListener {
		void onEventDidDelete(Record record, boolean isSuccessful, boolean isBatchMode);
		void onEventDidUpdate();
		void onEventDidAdd(String eventId);
		void onEventsDidDelete();
		void onEventOperationDidFail(String error);
	}
	
	/**
	 * Every event is inserted into the provider calendar with this row id; no lookup of available
	 * calendars is made.
	 */
	private static final int CALENDAR_ID = 1;
	
	private final Context mContext;
	private CalendarEventsManagerListener mListener;
	
	public CalendarEventsManager(Context context) {
		mContext = context;
	}
	
	public void setCalendarEventsManagerListener(CalendarEventsManagerListener listener) {
		mListener = listener;
	}
	
	/** Returns the reminder offset in seconds, -1 if the event has no reminder, null if the event is not found */
	public Integer fetchReminder(Record record) {
		Integer reminder = null;
		
		// An empty event id skips both queries, so the result stays null.
		if (record.getEventId().length() != 0) {
			Cursor cur = null;
	        ContentResolver cr = mContext.getContentResolver();
	        
			String[] eventProjection = new String[] {
	                CalendarContract.Events._ID
	        };
			
			String selection = CalendarContract.Events._ID + " = ?";
	        String[] selectionArgs = new String[] {record.getEventId()};
			
	        // This first query only checks that the event row exists; its cursor is closed before
	        // the variable is reused for the reminder query.
	        cur = cr.query(CalendarContract.Events.CONTENT_URI, eventProjection, selection, selectionArgs, null);
			
			if (cur != null && cur.getCount() != 0) {
				cur.close();
				String[] projection = new String[] {CalendarContract.Reminders.MINUTES};
				String reminderSelection = CalendarContract.Reminders.EVENT_ID + " = ?";
				// The reminder query reuses selectionArgs, so it matches on the same event id.
				// Only the first reminder row is read, and minutes become seconds: for example, 15
				// minutes gives 900.
				cur = cr.query(CalendarContract.Reminders.CONTENT_URI, projection, reminderSelection, selectionArgs, null);
				if (cur != null && cur.moveToFirst())
					reminder = cur.getInt(0) * 60;
				else
					reminder = -1;
				if (cur != null)
					cur.close();
			} else if (cur != null)
				cur.close();
		}
		
		return reminder;
	}
	
	public String addEvent(Record record) {
		ContentResolver cr = mContext.getContentResolver();
		ContentValues values = createEventContentValues(record);
		
		// On success the provider returns a URI whose last path segment is the new event row id,
		// for example ".../events/42" gives "42".
		Uri uri = cr.insert(Events.CONTENT_URI, values);
		// A calendar that refuses the event leaves the record without one.
		String eventID = uri != null ? uri.getLastPathSegment() : "";
		
		// A reminder is added only after a successful insert. The listener is still told, with an
		// empty id, when the insert fails.
		if (uri != null)
			addReminder(eventID, record.getSecondsNotifyBefore());

		if (mListener != null)
			mListener.onEventDidAdd(eventID);
		
		return eventID;
	}
	
	/**
	 * The returned id is discarded here, so a caller learns it only through onEventDidAdd.
	 */
	public void addEventAsync(final Record record) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				addEvent(record);
			}
		}).start();
	}
	
	/**
	 * For each record, an existing event row is updated. Otherwise, unless withoutAdding is set, a
	 * new event is added and its id is written back into the record in the caller's list.
	 */
	public void addOrUpdateEvents(ArrayList<Record> records, boolean withoutAdding) {
		Cursor cur = null;
        ContentResolver cr = mContext.getContentResolver();
		
		for (Record rec: records) {
			String[] projection = new String[] {
	                CalendarContract.Events._ID
	        };
			
			String selection = CalendarContract.Events._ID + " = ?";
	        String[] selectionArgs = new String[] {rec.getEventId()};
			
	        cur = cr.query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
			
			if (cur != null && cur.moveToFirst()) {
				updateEvent(rec);
			} else if (!withoutAdding) {
				String eventId = addEvent(rec);
				rec.setEventId(eventId);
			}
			if (cur != null)
				cur.close();
		}
	}
	
	public void addOrUpdateEventsAsync(final ArrayList<Record> records, final boolean withoutAdding) {
		new Thread() {
			@Override
			public void run() {
				addOrUpdateEvents(records, withoutAdding);
			};
		}.start();
	}
	
	/**
	 * Each record is deleted in batch mode with its own callback, then onEventsDidDelete fires
	 * once after the whole list.
	 */
	public void deleteEventsAsync(final ArrayList<Record> records) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				for (Record record: records)
					deleteEvent(record, true);
				if (mListener != null)
					mListener.onEventsDidDelete();
			}
		}).start();
	}
	
	/**
	 * Deletes by raw ids without any listener callback; null or empty ids are skipped by
	 * deleteEventInternal.
	 */
	public void deleteEvents(ArrayList<String> events) {
		for (String eventID: events)
			deleteEventInternal(eventID, true);
	}
	
	public void deleteEventAsync(final Record record) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				deleteEvent(record, false);
			}
		}).start();
	}
	
	public void updateEvent(Record record) {
		ContentResolver cr = mContext.getContentResolver();
		// Requires a numeric event id; Long.parseLong throws NumberFormatException on empty or
		// non-numeric text.
		long eventID = Long.parseLong(record.getEventId());
		Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
		ContentValues values = createEventContentValues(record);
		cr.update(updateUri, values, null, null);
		
		// Reminder rows are matched by event id, so an event without a reminder row updates zero
		// rows and none is created.
		updateReminder(record.getEventId(), record.getSecondsNotifyBefore());
		
		if (mListener != null)
			mListener.onEventDidUpdate();
	}
	
	public void deleteEvent(Record record, boolean isBatchOperation) {
		// isSuccessful is true when the provider reports at least one deleted event row.
		int result = deleteEventInternal(record.getEventId(), isBatchOperation); 
		
		if (mListener != null)
			mListener.onEventDidDelete(record, result > 0, isBatchOperation);
	}
	
	private int deleteEventInternal(String eventID, boolean isBatchOperation) {
		int result = 0;
		if (eventID != null && eventID.length() > 0) {
			ContentResolver cr = mContext.getContentResolver();
			long id = Long.parseLong(eventID);
			Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, id);
			// Reminder rows for the event are removed before the event row itself.
			deleteReminder(eventID);
			result = cr.delete(deleteUri, null, null);
		}
		
		return result;
	}
	
	private void addReminder(String rowId, int secondsNotifyBefore) {
		ContentResolver cr = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		
		values.put(CalendarContract.Reminders.EVENT_ID, rowId);
		// Integer division turns seconds into minutes: 90 s gives 1 minute, and anything under 60
		// gives 0.
		values.put(CalendarContract.Reminders.MINUTES, secondsNotifyBefore / 60);
		values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
		
		cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
	}
	
	private int updateReminder(String eventId, int secondsNotifyBefore) {
		ContentResolver cr = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Reminders.MINUTES, secondsNotifyBefore / 60);
		String selection = CalendarContract.Reminders.EVENT_ID + " = ?";
		String[] selectionArgs = new String[] {eventId};
		
		int result = cr.update(CalendarContract.Reminders.CONTENT_URI, values, selection, selectionArgs);
		
		return result;
	}
	
	private int deleteReminder(String eventId) {
		ContentResolver cr = mContext.getContentResolver();
		String selection = CalendarContract.Reminders.EVENT_ID + " = ?";
		String[] selectionArgs = new String[] {eventId};
		
		int result = cr.delete(CalendarContract.Reminders.CONTENT_URI, selection, selectionArgs);
		
		return result;
	}
	
	private ContentValues createEventContentValues(Record record) {
		ContentValues values = new ContentValues();
		
		// Record times are in seconds; they are scaled to milliseconds and the local zone offset
		// is subtracted. For example, a value reading 10:00 with a +08:00 offset (28 800 000 ms)
		// becomes 02:00 UTC.
		long startTimeInMilliseconds;
		
		// The zone's offset on the event's own date, which may differ from today's.
		if (MainPrefs.getWithCorrection())
			startTimeInMilliseconds = record.getAdjustedHourDate() * 1000 - 
				TimeZone.getDefault().getOffset(record.getAdjustedHourDate() * 1000);
		else
			startTimeInMilliseconds = record.getBaziHourDate() * 1000 - 
					TimeZone.getDefault().getOffset(record.getBaziHourDate() * 1000);
			
		values.put(Events.DTSTART, startTimeInMilliseconds);
		// The end time is read back from the just-stored DTSTART and extended by one
		// Const.MILLIS_PER_HOUR.
		values.put(Events.DTEND, values.getAsLong(Events.DTSTART) + Const.MILLIS_PER_HOUR);
		values.put(Events.TITLE, record.getName().toString());
		values.put(Events.DESCRIPTION, record.getComment());
		values.put(Events.EVENT_COLOR, mContext.getResources().getColor(R.color.event_color));
		values.put(Events.CALENDAR_ID, CALENDAR_ID);
        // UTC matches the offset-corrected instant computed above.
        values.put(Events.EVENT_TIMEZONE, "UTC");
        
        return values;
	}
}
