/*
 * Keeps the user's account and sync details in one shared in-memory instance backed by a private
 * preferences file. The constructor loads all seven keys once. Setters change only the in-memory
 * fields, and nothing reaches storage until savePrefs writes all seven back in a single commit.
 * Loading happens only when the instance is first created, so later writes to the same file by
 * other code are not seen through this instance.
 */
package mingli.sync.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import velsatro.app.Application;

public class MingliLibPreferences {
	
	private static MingliLibPreferences mInstance = null;
	private static final String PREFS_NAME = "MingliLibraryPrefs";

    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_USER_EMAIL = "user_email";
    public static final String KEY_SYNC_ID = "sync_id";
    public static final String KEY_CURRENT_STATE = "current_state";
    public static final String KEY_END_CURRENT_STATE = "end_current_state";
    public static final String KEY_SYNC_TIME = "sync_time";
    public static final String KEY_APP_ID = "app_id";
    
	private String mUserName;
	private String mUserEmail;
	private String mSyncId;
	private String mAppId;
	private int mCurrentState;
	private int mEndCurrentState;
	private long mSyncTime;
	
	private MingliLibPreferences() {
		loadPrefs();
	}
	
	/**
	 * Created on first call, which also performs the only load from storage.
	 */
	public static MingliLibPreferences getInstance() {
		if (mInstance == null) {
			mInstance = new MingliLibPreferences();
		}
		return mInstance;
	}
	
	private SharedPreferences getPrefs() {
		return Application.context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Missing keys load as empty strings or zero, so a fresh install has an empty sync id and
	 * counts as not activated.
	 */
	private void loadPrefs() {
		SharedPreferences preferences = getPrefs();
		
		mUserName = preferences.getString(KEY_USER_NAME, "");
		mUserEmail = preferences.getString(KEY_USER_EMAIL, "");
		mSyncId = preferences.getString(KEY_SYNC_ID, ""); 
		mCurrentState = preferences.getInt(KEY_CURRENT_STATE, 0);
		mEndCurrentState = preferences.getInt(KEY_END_CURRENT_STATE, 0);
		mSyncTime = preferences.getLong(KEY_SYNC_TIME, 0);
		mAppId = preferences.getString(KEY_APP_ID, "");
	}
	
	/**
	 * Writes every field, not only changed ones, and commit blocks until the write finishes;
	 * setter changes made without this call are lost when the process ends.
	 */
	public void savePrefs() {
		
		SharedPreferences preferences = getPrefs();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_USER_NAME, mUserName);
		editor.putString(KEY_USER_EMAIL, mUserEmail);
		editor.putString(KEY_SYNC_ID, mSyncId);
		editor.putInt(KEY_CURRENT_STATE, mCurrentState);
		editor.putInt(KEY_END_CURRENT_STATE, mEndCurrentState);
		editor.putLong(KEY_SYNC_TIME, mSyncTime);
		editor.putString(KEY_APP_ID, mAppId);
		editor.commit();
	}
	
	/**
	 * Activation means a non-empty sync id; the id must not be null, since length() is called on
	 * it.
	 */
	public boolean isAppActivated() {
		return mSyncId.length() > 0; 
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getUserEmail() {
		return mUserEmail;
	}

	public void setUserEmail(String mUserEmail) {
		this.mUserEmail = mUserEmail;
	}

	public String getSyncId() {
		return mSyncId;
	}

	public void setSyncId(String mSyncId) {
		this.mSyncId = mSyncId;
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String mAppId) {
		this.mAppId = mAppId;
	}
	
	public int getCurrentState() {
		return mCurrentState;
	}

	public void setCurrentState(int mCurrentState) {
		this.mCurrentState = mCurrentState;
	}
	
	public int getEndCurrentState() {
		return mEndCurrentState;
	}

	public void setEndCurrentState(int mEndCurrentState) {
		this.mEndCurrentState = mEndCurrentState;
	}

	public long getSyncTime() {
		return mSyncTime;
	}

	public void setSyncTime(long mSyncTime) {
		this.mSyncTime = mSyncTime;
	}
}
