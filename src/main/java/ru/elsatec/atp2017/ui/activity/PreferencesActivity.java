/*
 * Settings screen for the calendar system, time mode, city, coordinates, timezone and correction
 * flag. onResume loads every field from the shared preferences held by MainPrefs. onClickApply
 * checks that the selected time mode has the coordinates it needs, writes everything back, and
 * starts MainActivity. Picking a city suggestion fills the coordinates and timezone. The timezone
 * button opens a dialog that starts with an initial list and can expand to all timezones. The DST
 * flag kept in MainPrefs, together with the mFromStart and mInitialTimezones fields, decides how a
 * chosen row becomes the button label. DatabaseCities callbacks show or hide the database update
 * controls and refresh the city count.
 */
package ru.elsatec.atp2017.ui.activity;

import adapters.AutoCompleteAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import calvino.utils.TimeZoneFixed;
import calvino.utils.TimezoneAdapterFixed;

import databases.AutoCompleteDatabase;

import filters.AutoCompleteFilter;

import main.models.CityData;
import main.utils.DrawableUtils;

import mingli.sync.preferences.MainPrefs;

import network.tasks.DatabaseCities;

import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.ContentManager;

public class PreferencesActivity extends Activity implements
		AdapterView.OnItemSelectedListener, View.OnFocusChangeListener, TextView.OnEditorActionListener,
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener, View.OnClickListener,
		DatabaseCities.OnUpdateDateListener, DatabaseCities.OnDoneDownloadListener {

	protected Spinner mSystemSpinner;
	protected Spinner mTimeModeSpinner;
	protected AutoCompleteTextView mCityNameView;
	protected EditText mLatitudeView;
	protected EditText mLongitudeView;
	protected FrameLayout mIconLayout;
	protected Button btnTimeZone;
	protected TextView mLatWarning;
	protected CheckBox mWithCorrectionView;
	protected TextView mUpdateDatabaseView;
	protected Button mUpdateDatabase;
	protected TextView mCountCities;

	private AutoCompleteAdapter mAdapter = null;

	private long mCurrentTimestamp;
	private AlertDialog mTimezoneDialog;
	private boolean mInitialTimezones;
	private TimezoneAdapterFixed mTimezoneAdapter;
	private String mOriginalTimezone;
	private String mTimezone;

	/**
	 * The field is static, so its value is shared by every instance and read through
	 * isItemSelected. Any edit of the city text clears it, and picking a suggestion sets it.
	 */
	private static boolean mItemSelected = false;

	private boolean mFromStart = false;
	/**
	 * Read when the instance is created. Checkbox changes stay in this field until Apply stores
	 * them.
	 */
	private boolean withCorrection = MainPrefs.getWithCorrection();

	public static void actionStart(Activity context) {
		Intent intent = new Intent(context, PreferencesActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onUpdateDate(boolean result) {
		// The update label and button appear only when DatabaseCities reports true and the app is
		// activated. In every other case both are hidden.
		if (result && ContentManager.isAppActivated()) {
			mUpdateDatabaseView.setVisibility(View.VISIBLE);
			mUpdateDatabase.setVisibility(View.VISIBLE);
		} else {
			mUpdateDatabaseView.setVisibility(View.GONE);
			mUpdateDatabase.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDoneDownload() {
		// After a download the update controls are hidden and the count is reread from the
		// database.
		mUpdateDatabaseView.setVisibility(View.GONE);
		mUpdateDatabase.setVisibility(View.GONE);
		showCountCities();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		// initViews must come first, because init uses the fields it assigns.
		initViews();
		init();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_timezone:
			onClickTimezone();
			break;
		case R.id.btn_menu_apply:
			onClickApply();
			break;
		case R.id.btn_update_database:
			onClickUpdateDatabase();
			break;
		default:
			break;
		}
	}

	protected void initViews() {
		mSystemSpinner = (Spinner) findViewById(R.id.spn_system);
		mTimeModeSpinner = (Spinner) findViewById(R.id.spn_time_mode);
		mCityNameView = (AutoCompleteTextView) findViewById(R.id.txt_city_name);
		mLatWarning = (TextView) findViewById(R.id.txt_lat_warning);
		mLatitudeView = (EditText) findViewById(R.id.txt_latitude);
		mLongitudeView = (EditText) findViewById(R.id.txt_longitude);
		btnTimeZone = (Button) findViewById(R.id.btn_timezone);
		btnTimeZone.setOnClickListener(this);
		mIconLayout = (FrameLayout) findViewById(R.id.icon_layout);
		findViewById(R.id.btn_menu_apply).setOnClickListener(this);
		mWithCorrectionView = (CheckBox) findViewById(R.id.with_correction);
		mUpdateDatabaseView = (TextView) findViewById(R.id.txt_update_database);
		mUpdateDatabase = (Button) findViewById(R.id.btn_update_database);
		mUpdateDatabase.setOnClickListener(this);
		mCountCities = (TextView) findViewById(R.id.txt_count_cities);
	}

	protected void init() {
		// With this set, the first setTimezone(int) call leaves the DST flag as loaded instead of
		// recomputing it from the chosen row.
		mFromStart = true;
		mIconLayout.setForeground(DrawableUtils.tintDrawableWithWhite(mIconLayout.getForeground()));

		SharedPreferences sharedPref = MainPrefs.getPrefs();
		// formatAutoLabel uses this moment to compute UTC offsets. When nothing is stored, the
		// current time is used.
		mCurrentTimestamp = sharedPref.getLong("current_timestamp", System.currentTimeMillis());

		mTimeModeSpinner.setOnItemSelectedListener(this);

		// Here a missing key means false, while onResume treats a missing key as true. onResume
		// runs later and its value wins.
		MainPrefs.setUseDST(sharedPref.getBoolean("prefs_use_dst", false));

		// This adapter is built on the device timezone and replaced each time the timezone dialog
		// opens.
		mTimezoneAdapter = new TimezoneAdapterFixed(this, Time.getCurrentTimezone());

		mCityNameView.setOnFocusChangeListener(this);
		mCityNameView.setOnEditorActionListener(this);
		mCityNameView.setOnItemClickListener(this);
		mCityNameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// setText calls from code also pass through here, so they clear the flag too.
				mItemSelected = false;
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		mLatitudeView.setOnFocusChangeListener(this);
		mLatitudeView.setOnEditorActionListener(this);
		mLongitudeView.setOnFocusChangeListener(this);
		mLongitudeView.setOnEditorActionListener(this);
		mWithCorrectionView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				withCorrection = b;
			}
		});
		mWithCorrectionView.setChecked(withCorrection);

		// Asks for the database update date. The answer arrives in onUpdateDate.
		new DatabaseCities(this, false).getUpdateDate(this);
		showCountCities();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPref = MainPrefs.getPrefs();

		// The stored ints are spinner positions. Selecting the time mode position fires
		// onItemSelected, which shows or hides the coordinate panels.
		mSystemSpinner.setSelection(sharedPref.getInt("prefs_system", MainPrefs.SYSTEM_ZHI_RUN));
		mTimeModeSpinner.setSelection(sharedPref.getInt("prefs_time_mode", MainPrefs.USE_BEIJING_TIME));
		mCityNameView.setText(sharedPref.getString("prefs_city_name", ""));

		// The warning here comes from MainPrefs' own latitude check. onItemSelected checks it
		// again later against the latitude text.
		toggleLatWarning(mTimeModeSpinner.getSelectedItemPosition() == MainPrefs.USE_RUBBER_TIME && MainPrefs.isOverMaxLatitude());

		// Set timezone
		mTimezone = sharedPref.getString("prefs_timezone", Time.getCurrentTimezone());
		mOriginalTimezone = sharedPref.getString("prefs_original_timezone", Time.getCurrentTimezone());
		MainPrefs.setUseDST(sharedPref.getBoolean("prefs_use_dst", true));
		// Each resume keeps the stored DST flag, as the first does.
		mFromStart = true;
		// If the stored id gives an index outside the adapter's range, setTimezone(int) does
		// nothing and the button keeps its old label.
		setTimezone(mTimezoneAdapter.getRowById(mTimezone));

		mLatitudeView.setText(sharedPref.getString("prefs_latitude", ""));
		mLongitudeView.setText(sharedPref.getString("prefs_longitude", ""));
	}

	public void onClickTimezone() {
		// The dialog opens on the initial list. A pick made from that list turns DST off in
		// setTimezone(int).
		mInitialTimezones = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A new adapter is built for each dialog, centered on the current mTimezone. The dialog's
		// check mark starts on that row.
		mTimezoneAdapter = new TimezoneAdapterFixed(this, mTimezone);
		builder.setTitle(R.string.label_timezone);
		builder.setSingleChoiceItems(mTimezoneAdapter, mTimezoneAdapter.getRowById(mTimezone), this);

		mTimezoneDialog = builder.create();

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final TextView timezoneFooterView = (TextView) layoutInflater.inflate(R.layout.view_timezone_footer, null);
		timezoneFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer expands the list to all timezones and removes itself. Picks made
				// after this follow the full-list DST rule in setTimezone(int).
				mInitialTimezones = false;
				mTimezoneDialog.getListView().removeFooterView(timezoneFooterView);
				mTimezoneAdapter.showAllTimezones();

				final int row;
				if (!MainPrefs.getUseDST()) {
					row = mTimezoneAdapter.getRowById(mTimezone);
				} else {
					row = 0;
				}
				// The check is posted to the list so it is applied after the list has taken the
				// new adapter contents. Row 0 is checked when DST is on, otherwise the current
				// timezone's row.
				mTimezoneDialog.getListView().post(new Runnable() {
					@Override
					public void run() {
						mTimezoneDialog.getListView().setItemChecked(row, true);
						mTimezoneDialog.getListView().setSelection(row);
					}
				});
			}
		});

		mTimezoneDialog.getListView().addFooterView(timezoneFooterView);

		mTimezoneDialog.setCanceledOnTouchOutside(true);
		mTimezoneDialog.show();
	}

	public void onClickApply() {
		int timeMode = mTimeModeSpinner.getSelectedItemPosition();

		String errorDesc = null;

		// Mean solar time needs a longitude, and rubber time needs both latitude and longitude.
		// Beijing time needs neither.
		if (timeMode == MainPrefs.USE_MEAN_SOLAR_TIME) {
			if (TextUtils.isEmpty(mLongitudeView.getText())) {
				errorDesc = getResources().getString(R.string.alert_prefs_mean_solar_time);
			}
		} else if (timeMode == MainPrefs.USE_RUBBER_TIME) {
			if (TextUtils.isEmpty(mLatitudeView.getText()) || TextUtils.isEmpty(mLongitudeView.getText())) {
				errorDesc = getResources().getString(R.string.alert_prefs_rubber_time);
			}
		}

		// On a validation error only a message is shown, and nothing is saved.
		if (errorDesc != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNeutralButton(getResources().getString(R.string.button_continue), null)
					.setMessage(errorDesc);
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			SharedPreferences sharedPref = MainPrefs.getPrefs();
			SharedPreferences.Editor editor = sharedPref.edit();

			editor.putInt("prefs_system", mSystemSpinner.getSelectedItemPosition());
			editor.putInt("prefs_time_mode", timeMode);
			editor.putString("prefs_city_name", mCityNameView.getText().toString());
			editor.putString("prefs_timezone", mTimezone);
			editor.putString("prefs_original_timezone", mOriginalTimezone);
			editor.putBoolean("prefs_use_dst", MainPrefs.getUseDST());

			// save timezone to recents
			mTimezoneAdapter.saveRecentTimezone(mTimezone);

			editor.putString("prefs_latitude", mLatitudeView.getText().toString());
			editor.putString("prefs_longitude", mLongitudeView.getText().toString());
			// commit writes synchronously, so the values are stored before MainActivity starts.
			editor.commit();

			// The correction flag is saved through MainPrefs, not this editor, and only when it
			// changed.
			if (withCorrection != MainPrefs.getWithCorrection()) {
				MainPrefs.setWithCorrection(withCorrection);
			}

			MainActivity.actionStart(this, false);
		}
	}

	public void onClickUpdateDatabase() {
		// Starts the download, with this activity as the listener. onDoneDownload then runs when
		// it finishes.
		DatabaseCities cities = new DatabaseCities(this, true);
		cities.setListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only the time mode spinner has this listener, so the position is taken directly as a
		// MainPrefs time mode constant.
		int timeMode = position;
		findViewById(R.id.host_preferences).setVisibility(timeMode != MainPrefs.USE_BEIJING_TIME? View.VISIBLE : View.GONE);
		findViewById(R.id.host_latitude).setVisibility(timeMode == MainPrefs.USE_RUBBER_TIME? View.VISIBLE : View.GONE);
		if (timeMode != MainPrefs.USE_BEIJING_TIME) {
			// Each switch to a mode other than Beijing time puts a fresh suggestion adapter on the
			// city field.
			mAdapter = new AutoCompleteAdapter(this);
			mCityNameView.setAdapter(mAdapter);
		}

		try {
			// An empty or non-numeric latitude throws here and leaves the warning as it was.
			double currLatitude = Double.parseDouble(mLatitudeView.getText().toString());
			toggleLatWarning(timeMode == MainPrefs.USE_RUBBER_TIME && MainPrefs.isOverMaxLatitude(currLatitude));
		} catch (NumberFormatException ignored) {}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast relies on the AutoCompleteAdapter set in onItemSelected. The filter maps the
		// clicked position to its city record.
		AutoCompleteAdapter adapter = (AutoCompleteAdapter) parent.getAdapter();
		AutoCompleteFilter filter = (AutoCompleteFilter) adapter.getFilter();
		CityData cityData = filter.getCityData(position);
		mCityNameView.setText(cityData.getName());

		// This uses the same threshold that the warning text shows.
		toggleLatWarning(mTimeModeSpinner.getSelectedItemPosition() == MainPrefs.USE_RUBBER_TIME && cityData.getLatitude() > MainPrefs.MAX_LATITUDE);

		// This must come after the city setText, because that setText clears the flag through the
		// TextWatcher.
		mItemSelected = true;
		hideKeyboard(mCityNameView);
		mLongitudeView.setText(String.valueOf(cityData.getLongitude()));
		mLatitudeView.setText(String.valueOf(cityData.getLatitude()));
		mOriginalTimezone = cityData.getTimezone();
		// A picked city turns DST on, so the button shows the automatic offset label for the
		// city's timezone.
		MainPrefs.setUseDST(true);
		setTimezone(cityData.getTimezone());
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view == mCityNameView) {
			AutoCompleteTextView field = (AutoCompleteTextView) view;
			if (!hasFocus) {
				// Trims the text and collapses runs of whitespace; for example "  New   York "
				// becomes "New York". The cursor is then moved to the end.
				String strVal = field.getText().toString().trim().replaceAll("\\s+", " ");
				field.setText(strVal);
				field.setSelection(strVal.length());
			}
		} else if (view == mLatitudeView || view == mLongitudeView) {
			EditText field = (EditText) view;
			if (hasFocus) {
				String strVal = field.getText().toString();
				field.setSelection(strVal.length());
			} else {
				String strVal = field.getText().toString().trim();
				if (!TextUtils.isEmpty(strVal)) {
					try {
						// The value is reduced modulo 180 and rounded to three decimals.
						Double dblVal = canonicalizeAngle(Double.parseDouble(strVal));

						// Whole numbers lose the ".0"; for example 37.0 is shown as "37", and 37.5
						// stays "37.5".
						if (Math.floor(dblVal) == dblVal) {
							strVal = String.valueOf(dblVal.intValue());
						} else {
							strVal = dblVal.toString();
						}
					} catch (NumberFormatException e) {
						// A lone sign or point is no number: the field is cleared.
						strVal = "";
					}

					field.setText(strVal);
				}
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// A null event means the action came from the keyboard's action button. Clearing focus
		// then triggers onFocusChange, which normalizes the field. Returning false keeps the
		// default handling.
		if (view != null && event == null) {
			view.clearFocus();
		}

		return false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == mTimezoneDialog) {
			// Only clicks on timezone rows within the adapter's range are handled. Any other value
			// of which leaves the dialog open.
			if (which >= 0 && which < mTimezoneAdapter.getCount()) {
				setTimezone(which);
				dialog.dismiss();
			}
		}
	}

	public static boolean isItemSelected() {
		return mItemSelected;
	}

	private double canonicalizeAngle(Double angle) {
		// The remainder keeps the input's sign. For example, 190.12345 gives 10.123 and -200 gives
		// -20.0.
		double limit = 180;
		return Math.round(angle % limit * 1000) / 1000.0;
	}

	private void setTimezone(int idx) {
		if (idx >= 0 && idx < mTimezoneAdapter.getCount()) {
			// Skipped on the first call after init or onResume. Otherwise the list is first reset
			// to its initial form. A pick from the full list turns DST on only for row 0, and a
			// pick from the initial list turns it off.
			if (!mFromStart) {
				mTimezoneAdapter.showInitialTimezones(true);
				if (!mInitialTimezones) {
					MainPrefs.setUseDST(idx == 0);
					mTimezoneAdapter.showAllTimezones();
				} else {
					MainPrefs.setUseDST(false);
				}

			}

			TimezoneAdapterFixed.TimezoneRowFixed timezone = mTimezoneAdapter.getItem(idx);
			if (MainPrefs.getUseDST()) {
				// With DST on, a row displayed as MainPrefs.AUTO is replaced by the row of
				// mOriginalTimezone, so the label and the stored id name a real zone.
				if (timezone.mDisplayName == MainPrefs.AUTO) {
					timezone = mTimezoneAdapter.getItem(mTimezoneAdapter.getRowById(mOriginalTimezone));
				}
				btnTimeZone.setText(formatAutoLabel(timezone, true));

			} else {
				btnTimeZone.setText(formatAutoLabel(timezone, false));
			}
			btnTimeZone.setTransformationMethod(null);
			
			mTimezone = timezone.mId;
			mTimezoneAdapter.setCurrentTimezone(mTimezone);
			// From here on, row picks apply the DST rules above.
			mFromStart = false;
		}
	}

	/**
	 * Looks up the row by id through a throwaway adapter. It keeps the current DST flag and leaves
	 * mFromStart unchanged.
	 */
	private void setTimezone(String id) {
		TimezoneAdapterFixed tzAdapter = new TimezoneAdapterFixed(this, id);
		TimezoneAdapterFixed.TimezoneRowFixed timezone = tzAdapter.getItem(tzAdapter.getRowById(id));
		if (MainPrefs.getUseDST()) {
			btnTimeZone.setText(formatAutoLabel(timezone, true));
		} else {
			btnTimeZone.setText(formatAutoLabel(timezone, false));
		}
		btnTimeZone.setTransformationMethod(null);
		
		mTimezone = timezone.mId;
		mTimezoneAdapter.setCurrentTimezone(mTimezone);
	}

	private Spanned formatAutoLabel(TimezoneAdapterFixed.TimezoneRowFixed timezone, boolean isAuto) {
		TimeZoneFixed timeZoneFixed = TimeZoneFixed.getTimeZone(timezone.mId);
		int offset = timeZoneFixed.getOffset(mCurrentTimestamp, isAuto);
		// Integer division truncates toward zero. For example, -12600000 ms gives hours -3, and
		// the remainder -1800000 gives minutes 30, so the label reads "-3:30". For 19800000 ms it
		// reads "+5:30".
		int hours = offset / 1000 / 60 / 60;
		// the sign is already carried by the hours part
		int minutes = Math.abs((offset - hours * 1000 * 60 * 60) / 1000 / 60);
		String strHours;
		if (hours <= 0) {
			strHours = String.valueOf(hours);
		} else {
			strHours = String.format("+%s", hours);
		}
		String strMinutes;
		// Zero minutes are written as "00".
		if (minutes > 0) {
			strMinutes = String.valueOf(minutes);
		} else {
			strMinutes = String.format("0%s", minutes);
		}

		String stringOffset;
		if (isAuto) {
			stringOffset = String.format("%s %s:%s", MainPrefs.AUTO, strHours, strMinutes);
		} else {
			stringOffset = String.format("UTC %s:%s", strHours, strMinutes);
		}

		// The offset goes on the first line and the zone's display name, in small text, on the
		// second. The HTML flag is passed on API 24 and later.
		String output = stringOffset + "<br><small>(" + timezone.mDisplayName + ")</small>";
		Spanned spanned;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			spanned = Html.fromHtml(output, Html.FROM_HTML_MODE_LEGACY);
		} else {
			spanned = Html.fromHtml(output);
		}
		return spanned;
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// After the keyboard is hidden, the cursor of an autocomplete field moves to the end of
		// its text.
		if (view instanceof AutoCompleteTextView) {
			int l = ((AutoCompleteTextView) view).getText().length();
			((AutoCompleteTextView) view).setSelection(l);
		}
	}

	private void toggleLatWarning(boolean show) {
		if (show) {
			mLatWarning.setVisibility(View.VISIBLE);
			// The warning text has MainPrefs.MAX_LATITUDE filled into its format string.
			mLatWarning.setText(String.format(getResources().getString(R.string.label_lat_warning), MainPrefs.MAX_LATITUDE));
		} else {
			mLatWarning.setVisibility(View.GONE);
		}
	}

	private void showCountCities() {
		String value = getResources().getString(R.string.label_count_cities);

		int countCities = AutoCompleteDatabase.getInstance().getCountCities();
		// A count of -1 leaves the label without a number.
		if (countCities != -1) {
			value += countCities;
		}
		mCountCities.setText(value);
	}
}
