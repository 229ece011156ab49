/*
 * Synchronizes local records with a remote server in numbered states and keeps calendar events in
 * step with each record's schedule flag. State 0 posts new records plus a four-field summary of
 * all local records. A state 1 response applies server updates, inserts, id assignments and
 * deletions to the database and the calendar, and may then lead to state 2, which posts the
 * records the server asked for. A state 3 response stores the sync time, marks records
 * synchronized and reports completion. The state is saved to preferences at each step. All network
 * work runs in one AsyncTask: the first request starts it, and later requests run nested on its
 * worker thread. Listener callbacks are posted to the UI thread.
 */
package mingli.sync.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import velsatro.app.AppGlobals;
import velsatro.app.Application;
import velsatro.os.SystemProperties;
import velsatro.utils.MingliLibUtils;

import mingli.database.SynchronizationDatabase;
import mingli.library.R;
import mingli.sync.calendar.CalendarEventsManager;
import mingli.sync.preferences.MingliLibPreferences;
import mingli.sync.record.Record;
import mingli.sync.shared.Const;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizationManager {

	/**
	 * Every callback is posted through runOnUiThread, so implementations may touch views.
	 */
	public static interface SynchronizationManagerListener {
		void onDidUpdateRecords(SynchronizationManager synchronizer);
		void onSyncronizationDidFinish(SynchronizationManager synchronizer, int currentStateId, long synchronizationTime);
		void onSynchronizationDidFail(SynchronizationManager synchronizer, String error);
	}
	
	private static final int DEBUG_DELETE_ALL_RECORDS = 0;
	private static final String TAG = SynchronizationManager.class.getSimpleName();
	private static final boolean DEBUG_SYNC = true;
	/**
	 * Built once at class load, with both constants formatted into the query string.
	 */
	private static final String SYNC_URL = String.format("http://test2.cards-sync.example/ajax.php?" +
			"m=cards&object=1&script=CardSync&type=%s&delete=%s", "notes", DEBUG_DELETE_ALL_RECORDS);
	/**
	 * Keys shared by request and response JSON; the header's current_state value decides how a
	 * response is handled.
	 */
	private static final String KEY_SYNC_HEADER = "header";
	private static final String KEY_SYNC_NEW_RECORDS = "new_records";
	private static final String KEY_SYNC_RECORDS = "records";
	private static final String KEY_SYNC_SYNC_TIME = "sync_time";
	private static final String KEY_SYNC_DELETED_RECORDS = "deleted_records";
	private static final String KEY_SYNC_CURRENT_STATE = "current_state";
	
	private static final String KEY_SYNC_GET_UPDATED_RECORDS = "get_updated_records"; 
	private static final String KEY_SYNC_UPDATE_RECORDS = "update_records"; 
	private static final String KEY_SYNC_UPDATE_NEW_RECORDS = "update_new_records";
	
	
	/**
	 * States 0 and 2 are set before the client sends a request; responses are acted on only when
	 * they carry 1 or 3.
	 */
	public static final int CURRENT_STATE_0 = 0;
	public static final int CURRENT_STATE_1 = 1;
	public static final int CURRENT_STATE_2 = 2;
	public static final int CURRENT_STATE_3 = 3;
	
	private final Activity mActivity;
	
	private SynchronizationDatabase mDatabase;
	private MingliLibPreferences mPrefs;
	private CalendarEventsManager mEventsManager;
	private boolean mShowProgressDialog = true;
	private SynchronizationManagerListener mListener;
	private ProgressDialog mProgressDialog;
	/**
	 * Created eagerly and replaced in fetchRecordsRemote once it has finished, because an
	 * AsyncTask executes only once.
	 */
	private SynchronizationTask mSynchronizationTask;
	
	/**
	 * The Activity is needed for dialogs, the wake lock and posting callbacks to the UI thread.
	 */
	public SynchronizationManager(Activity context) {
		mPrefs = MingliLibPreferences.getInstance();
		mDatabase = SynchronizationDatabase.getInstance();
		mSynchronizationTask = new SynchronizationTask();
		mActivity = context;
		mEventsManager = new CalendarEventsManager(mActivity);
	}
	
	public void setListener(SynchronizationManagerListener listener) {
		mListener = listener;
	}
	
	/** Run synchronization while current state is less than endCurrentState */
	public void startSyncronizationEndingWithCurrentState(int endCurrentState) {
		// The end state is saved before state 0 so the check after state 1 can read it. A value of
		// 1 aborts before state 2; 2 or more runs through to state 3.
		mPrefs.setEndCurrentState(endCurrentState);
		processCurrentState0();
	}
	
	public boolean isShowProgressDialog() {
		return mShowProgressDialog;
	}
	
	public void setShowProgressDialog(boolean isShow) {
		mShowProgressDialog = isShow;
	}
	
	/**
	 * The message is rendered as HTML in a non-cancelable dialog whose single button only closes
	 * it.
	 */
	public static void showErrorDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setCancelable(false)
			.setTitle(context.getResources().getString(R.string.sync_error))
			.setNegativeButton(context.getResources().getString(R.string.button_continue), null)
			.setMessage(Html.fromHtml(message));
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
		
	private void processCurrentState0() {
		// The state is persisted before the request, so preferences show where an interrupted sync
		// stopped.
		mPrefs.setCurrentState(CURRENT_STATE_0);
		mPrefs.savePrefs();
		
		JSONArray newRecords = mDatabase.fetchNewRecords();
		
		String[] columns = {"local_id",
				"id",
				"update_time",
				"is_deleted"};
		
		// Only these four fields are sent for each record, letting the server compare versions
		// without full bodies.
		JSONArray records = mDatabase.fetchAllRecordsFields(columns, true);
		JSONObject localRecordsObj = new JSONObject();
		try {
			localRecordsObj.put(KEY_SYNC_HEADER, createHeader());
			localRecordsObj.put(KEY_SYNC_NEW_RECORDS, newRecords);
			localRecordsObj.put(KEY_SYNC_RECORDS, records);
		} catch (JSONException e) {
			abortSynchronization(e);
		}
		
		printDebug("processCurrentState0", localRecordsObj);
		
		fetchRecordsRemote(localRecordsObj.toString());
	}
	
	private void processCurrentState1(JSONObject response) {
		printDebug("processCurrentState1", response);

		try {
			// Rechecked here even though executeRequest dispatched on the same value; the thrown
			// Exception reaches the generic catch and aborts.
			int currentState = response.getJSONObject(KEY_SYNC_HEADER).getInt(KEY_SYNC_CURRENT_STATE);
			
			if (currentState != CURRENT_STATE_1)
				throw new Exception("Wrong current state " + currentState);
			
			mPrefs.setCurrentState(currentState);
			mPrefs.savePrefs();
			
			JSONArray updateRecords = response.getJSONArray(KEY_SYNC_UPDATE_RECORDS);

			ArrayList<Record> updateRecordsArr = new ArrayList<Record>();
			for (int i = 0; i < updateRecords.length(); i++) {
				Record rec = new Record(updateRecords.getJSONObject(i));
				
				// Pro-only records on a non-pro app are stored as received, with no calendar work.
				if (rec.isProOnly() && !Application.instance().isAlmanacPro()) {
					updateRecordsArr.add(rec);
					continue;
				}
				
				int schedule = rec.getScheduleNotification();
				String eventId = rec.getEventId();
				
				// Schedule 1 without an event creates one, schedule 1 with an event updates it,
				// and schedule 0 with an event deletes it and clears the id. Any other combination
				// leaves the calendar alone. The adjusted hour is recomputed before an add or
				// update because createEventContentValues may read it.
				if ((schedule == 1) && eventId.length() == 0) {
					rec.setAdjustedHourDate(rec.adjustBaziHourDate());
					eventId = mEventsManager.addEvent(rec);
					rec.setEventId(eventId);
				} else if ((schedule == 1) && eventId.length() != 0) {
					rec.setAdjustedHourDate(rec.adjustBaziHourDate());
					mEventsManager.updateEvent(rec);
				} else if ((schedule == 0) && eventId.length() != 0) {
					mEventsManager.deleteEvent(rec, false);
					rec.setEventId("");
				}
				
				updateRecordsArr.add(rec);
			}
			
			mDatabase.updateRecords(updateRecordsArr);
			
			JSONArray newRecords = response.getJSONArray(KEY_SYNC_NEW_RECORDS);
			
			ArrayList<Record> insertRecords = new ArrayList<Record>();
			for (int i = 0; i < newRecords.length(); i++) {
				Record rec = new Record(newRecords.getJSONObject(i));
				
				// A new record gets an event only when it is scheduled and has no id; the pro
				// check applies only inside this branch.
				if (rec.getScheduleNotification() == 1 && rec.getEventId().length() == 0) {
					if (rec.isProOnly() && !Application.instance().isAlmanacPro()) {
						insertRecords.add(rec);
						continue;
					}
					rec.setAdjustedHourDate(rec.adjustBaziHourDate());
					// A fresh manager with no listener, so these inserts fire no callbacks.
					CalendarEventsManager manager = new CalendarEventsManager(mActivity);
					String rowId = manager.addEvent(rec);
					rec.setEventId(rowId);
				}
				
				insertRecords.add(rec);
				
			}
				
				
			mDatabase.insertRecords(insertRecords);
			
			// The server lists remote ids whose local versions it wants; those rows are fetched
			// and later sent in state 2.
			JSONArray getUpdateRecords = response.getJSONArray(KEY_SYNC_GET_UPDATED_RECORDS);
			
			ArrayList<String> remoteIds = new ArrayList<String>();
			for (int i = 0; i < getUpdateRecords.length(); i++) {
				JSONObject obj = getUpdateRecords.getJSONObject(i);
				remoteIds.add(obj.getString("id"));
			}
			
			JSONArray getUpdateLocalRecords = mDatabase.fetchRecords("id", remoteIds);
			
			// Without pro, records lacking an event id go out with "-1" instead of an empty
			// string; only the outgoing JSON array is changed here.
			if (!Application.instance().isAlmanacPro()) {
				for (int i = 0; i < getUpdateLocalRecords.length(); i++) {
					JSONObject obj = getUpdateLocalRecords.getJSONObject(i);
					if (obj.getString("event_id").length() == 0)
						obj.put("event_id", "-1");
				}
			}
			
			// Server-supplied values for newly created records are applied by matching on
			// local_id.
			mDatabase.updateRecords("local_id", response.getJSONArray(KEY_SYNC_UPDATE_NEW_RECORDS));
			
			JSONArray deletedRecords = response.getJSONArray(KEY_SYNC_DELETED_RECORDS);
			
			ArrayList<String> deleteEvents = new ArrayList<String>();
			// Event ids are collected before the rows are deleted below, since they are read from
			// those rows. Each local record is compared against every deleted id.
			for (Record rec: mDatabase.getRecords()) {
				for (int i = 0; i < deletedRecords.length(); i++) {
					JSONObject deletedRecord = deletedRecords.getJSONObject(i);
					// The id arrives as a string; non-numeric text throws NumberFormatException,
					// which the generic catch turns into an abort.
					int id = Integer.parseInt(deletedRecord.getString("id"));
					if (rec.getRemoteId() == id && rec.getEventId().length() > 0)
						deleteEvents.add(rec.getEventId());
				}
			}
			
			CalendarEventsManager manager = new CalendarEventsManager(mActivity);
			manager.deleteEvents(deleteEvents);
			
			// Rows flagged deleted locally are removed first, then the rows the server reports as
			// deleted.
			mDatabase.deleteRecords("is_deleted", Const.KEY_RECORD_IS_DELETED_YES);
			mDatabase.deleteRecords(deletedRecords);
			
			// The UI hears of changed records mid-sync, before state 2 begins.
			sendOnDidUpdateRecords();
			
			// For example, an end state of 1 with a current state of 1 aborts with this message,
			// while an end state of 3 continues.
			if (mPrefs.getEndCurrentState() <= mPrefs.getCurrentState())
				throw new Exception("Abort synchronization before current state 2");
			
			processCurrentState2(getUpdateLocalRecords);
			
		} catch (JSONException e) {
			abortSynchronization(e);
		} catch (Exception e) {
			abortSynchronization(e);
		}
	}
	
	private void processCurrentState2(JSONArray getUpdatedRecords) {
		// State 2 is persisted before sending; the reply is expected to carry state 3.
		mPrefs.setCurrentState(CURRENT_STATE_2);
		mPrefs.savePrefs();
		
		try {
			JSONObject json = new JSONObject();
			json.put(KEY_SYNC_HEADER, createHeader());
			json.put(KEY_SYNC_GET_UPDATED_RECORDS, getUpdatedRecords);
			printDebug("processCurrentState2", json);
			fetchRecordsRemote(json.toString());
		} catch (JSONException e) {
			abortSynchronization(e);
		}
	}
	
	
	private void processCurrentState3(JSONObject json) {
		printDebug("processCurrentState3", json);
		
		try {
			int currentState = json.getJSONObject(KEY_SYNC_HEADER).getInt(KEY_SYNC_CURRENT_STATE);
			
			if (currentState != CURRENT_STATE_3)
				throw new Exception("Wrong current state " + currentState);
			
			// The server's sync_time is stored and later sent back in createHeader as the
			// baseline.
			long syncTime = json.getJSONObject(KEY_SYNC_HEADER).getLong(KEY_SYNC_SYNC_TIME);
			
			mPrefs.setCurrentState(currentState);
			mPrefs.setSyncTime(syncTime);
			mPrefs.savePrefs();
			
			// Records are marked synchronized only after the server confirms state 3.
			mDatabase.updateAllRecordsLocalStatusWithStatus(Const.KEY_RECORD_STATUS_SYNCRONIZED);
			
			sendOnSyncronizationDidFinish(CURRENT_STATE_3, syncTime);
			
			hideProgressDialog();
		} catch (JSONException e) {
			abortSynchronization(e);
		}
		catch (Exception e) {
			abortSynchronization(e);
		}
	}
	
	private void fetchRecordsRemote(String json) {
		HttpUriRequest request = null;
		
		try {
			request = new HttpPost(new URI(SYNC_URL));
			// The body is the deflated JSON, as the Content-Encoding header declares; the response
			// is decoded in executeRequest with ungzipStream.
			byte[] compressed = MingliLibUtils.deflate(json);
			((HttpPost) request).setEntity(new ByteArrayEntity(compressed));
			request.setHeader("Content-Type",
					"application/octet-stream");
			request.setHeader("Content-Encoding", "deflate");
			request.setHeader("Accept-Encoding", "gzip, deflate");
			// Requests issued from within the running task are executed synchronously on its thread;
			// a new synchronization gets a new task, as a task runs only once
			if (mSynchronizationTask.getStatus() == AsyncTask.Status.RUNNING)
				mSynchronizationTask.executeRequest(request);
			else {
				if (mSynchronizationTask.getStatus() == AsyncTask.Status.FINISHED)
					mSynchronizationTask = new SynchronizationTask();
				mSynchronizationTask.execute(request);
			}
		} catch (URISyntaxException e) {
			abortSynchronization(e);
		} catch (IllegalStateException e) {
			abortSynchronization(e);
		} catch (UnsupportedEncodingException e) {
			abortSynchronization(e);
		} catch (IOException e) {
			abortSynchronization(e);
		}
	}
	
	private JSONObject createHeader() {
		JSONObject header = new JSONObject();
		
		// Sends 0 instead of the stored sync time when no non-deleted local records exist.
		long syncTime = 0;
		
		ArrayList<Record> records = mDatabase.fetchAllRecordsExceptDeleted();
		if (records.size() != 0)
			syncTime = mPrefs.getSyncTime();
		
		try {
			header.put("email", mPrefs.getUserEmail());
			header.put("sync_id", mPrefs.getSyncId());
			// Numeric values are sent as strings.
			header.put(KEY_SYNC_SYNC_TIME, String.valueOf(syncTime));
			header.put(KEY_SYNC_CURRENT_STATE, String.valueOf(mPrefs.getCurrentState()));
			header.put("device_id", AppGlobals.getDeviceId(mActivity));
			header.put("device_name", SystemProperties.getDeviceName());
			header.put("os", "android");
			header.put("os_version", SystemProperties.getOSVersion());
			header.put("app_id", Application.instance().getAppID());
			header.put("system_lang", SystemProperties.getLanguageCode());
			header.put("years", "2017");
		} catch (JSONException e) {
			// A header failure is only logged, and the partly filled header is still returned.
			e.printStackTrace();
		}
		
		return header;
	}
	
	private void abortSynchronization(Exception e) {
		abortSynchronization(e, null);
	}
	
	/**
	 * responseJson is appended after a newline; executeRequest passes the raw body only for JSON
	 * parse failures, so the unparseable text shows in the error.
	 */
	private void abortSynchronization(Exception e, String responseJson) {
		e.printStackTrace();
		
		hideProgressDialog();
		
		String errorMessage;
		// Falls back to the class name, so an exception without a message reports, for example,
		// "NullPointerException".
		if (e.getMessage() != null)
			errorMessage = e.getMessage();
		else
			errorMessage = e.getClass().getSimpleName(); 
		sendOnSyncronizationDidFail(errorMessage + (responseJson != null ? "\n" + responseJson: ""));
	}
	
	private void showProgressDialog() {
		// A new dialog is created on each call; hideProgressDialog dismisses only the most recent
		// one.
		mProgressDialog = new ProgressDialog(mActivity);
    	mProgressDialog.setMessage(mActivity.getResources().getString(R.string.sync_running));
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mProgressDialog.setIndeterminate(true);
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.show();
	}
	
	private void hideProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}
	
	private void sendOnDidUpdateRecords() {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mListener != null)
					mListener.onDidUpdateRecords(SynchronizationManager.this);
			}
		});
	}
	
	private void sendOnSyncronizationDidFinish(final int currentState, final long syncTime) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mListener != null)
					mListener.onSyncronizationDidFinish(SynchronizationManager.this, currentState, syncTime);
			}
		});
	}
	
	private void sendOnSyncronizationDidFail(final String error) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mListener != null)
					mListener.onSynchronizationDidFail(SynchronizationManager.this, error);
			}
		});
	}
	
	private void printDebug(String logName, JSONObject json) {
		// DEBUG_SYNC is true, so every step logs its full JSON with an indent of 4.
		if (!DEBUG_SYNC)
			return;
		try {
			Log.d(TAG + " " + logName, json.toString(4));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One instance carries the whole exchange. onPreExecute runs on the UI thread and takes the
	 * wake lock and dialog. doInBackground runs the first request. Because processCurrentState1
	 * reaches fetchRecordsRemote while the task is RUNNING, the state 2 request runs nested on the
	 * same worker thread. onPostExecute releases the lock only after that whole chain returns.
	 */
	private class SynchronizationTask extends AsyncTask<HttpUriRequest, Void, Void> {

		private PowerManager.WakeLock mWakeLock;
		
		public SynchronizationTask() {
		}
		
		@Override
		protected void onPreExecute() {
			// keep the CPU running while synchronizing
            PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off; the class
            // name serves as its tag.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                 getClass().getName());
            mWakeLock.acquire();
            
			if (mShowProgressDialog)
				showProgressDialog();
		}

		@Override
		protected Void doInBackground(HttpUriRequest... requests) {
			executeRequest(requests[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();
		}
		
		private void executeRequest(HttpUriRequest request) {
			HttpClient client = new DefaultHttpClient();
			
			String content = "";
			
			try {
				HttpResponse resp = client.execute(request);
				
				int code = resp.getStatusLine().getStatusCode();
				HttpEntity entity = resp.getEntity();
				
				// A missing body or any status other than 200 throws, and the generic catch
				// aborts.
				if (entity == null || code != 200)
					throw new Exception("Response error. Status code " + code);
				
				InputStream is = entity.getContent();
				content = MingliLibUtils.ungzipStream(is);
				
				JSONObject response = new JSONObject(content);
				
				int currentState = response.getJSONObject(KEY_SYNC_HEADER).getInt(KEY_SYNC_CURRENT_STATE);
				// Any other state value ends the request with no further step and no callback.
				if (currentState == CURRENT_STATE_1)
					processCurrentState1(response);
				else if (currentState == CURRENT_STATE_3)
					processCurrentState3(response);

			} catch (IOException e) {
				abortSynchronization(e);
			} catch (JSONException e) {
				abortSynchronization(e, content);
			} catch (Exception e) {
				abortSynchronization(e);
			}
			finally {
				// Each request uses its own client, including nested ones, and shuts down its
				// connection manager when it finishes, even on failure.
				client.getConnectionManager().shutdown();
			}
		}
		
	}
}
