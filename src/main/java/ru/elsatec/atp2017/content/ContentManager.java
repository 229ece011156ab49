/*
 * Holds app-wide settings and checks whether the app is activated. The static constants are
 * computed once, when the class loads, from the application context, so that context must be ready
 * first. isAppActivated chooses a check by package name. The pro check passes when the device's
 * database file exists and a BaZi query returns a non-empty JSON object. The lite check passes
 * when the license file has content that ContentUtils turns into a non-empty string. Hieroglyph
 * pairs are loaded on first request and then kept in a static cache.
 */
package ru.elsatec.atp2017.content;

import android.database.SQLException;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import velsatro.app.AppGlobals;
import velsatro.app.Application;
import velsatro.crypto.ContentUtils;
import velsatro.utils.LogUtils;

import mingli.datetime.DateTime;
import mingli.sync.activation.ActivationManager;

import org.json.JSONObject;

import ru.elsatec.atp2017.R;

public final class ContentManager {
	private static final String TAG = ContentManager.class.getSimpleName();

	//
	// Database params
	//
	public static final String DB_PATH = String.format("%s/databases/",Application.context().getApplicationInfo().dataDir);
	public static final String AUTOCOMPLETE_DB_NAME = "geo_mingli.sqlite";
	public static final String TABLE_CITIES = "cities";
	public static final String TABLE_CITIES_DATA = "cities_data";
	public static final int PERIOD_YEAR = 2017;
	/**
	 * Each device gets its own file name, made from its device id plus .sqlite; isProActivated
	 * looks for this file under DB_PATH.
	 */
	public static final String DB_NAME = AppGlobals.getDeviceId(Application.context())+".sqlite";
	//
	// Activation Params
	//
	public static final String LINK_APP_ID = isPro() ? "495" : "496";
	/**
	 * With PERIOD_YEAR 2017 this gives "ATP2017" for the pro package and "ATL2017" otherwise.
	 */
	public static final String APP_ID = String.format(isPro() ? "ATP%d" : "ATL%d",PERIOD_YEAR);

	//
	// Objects data
	//

	private static SparseArray<Pair<String, Integer>> mHieroglyphs;
	private ContentManager() {}

	//
	// Methods
	//

	public static Pair<String, Integer> getHieroglyphPair(int hid) {
		// The first call loads every pair from Database at once; later calls read the cache, and
		// an id that is not in it gives null.
		if (mHieroglyphs == null)
			mHieroglyphs = Database.getInstance().fetchAllHieroglyphs();

		return mHieroglyphs.get(hid);
	}

	private static final String[] ARR_BAZI_ANIMALS_MINUS = Application.context().getResources().getStringArray(R.array.bazi_animals_minus);
	public static String getBaZiAnimalsMinus(int dizhi) {
		// Codes 11 to 22 map onto array positions 0 to 11, so 15 reads index 4; any other code
		// gives null.
		return (dizhi >= 11 && dizhi <= 22 ? ARR_BAZI_ANIMALS_MINUS[dizhi - 11] : null);
	}

	public static String colorToString(int id) {
		int color = Application.context().getResources().getColor(id);
		// Masking drops the alpha byte, so 0xFF336699 becomes "#336699"; exactly six zero-padded
		// digits are printed.
		return String.format("#%06X", (0xFFFFFF & color));
	}

	public static int HTTP_ERROR_CODE = 424;


	public static boolean isPro() {
		return Application.context().getPackageName().contains("atp");
	}

	public static boolean isAppActivated() {
		return isPro() ? isProActivated() : isLiteActivated();
	}

	private static boolean isProActivated() {
		boolean result = false;
		File database = new File(DB_PATH, DB_NAME);

		if (database.exists()) {
			try {
				JSONObject bazi = Database.getInstance().fetchBaZi(DateTime.factoryBaZi(),false);
				if (bazi != null)
					result = bazi.length() > 0;
			} catch (SQLException e) {
				// nothing to do
			}
		}

		return result;
	}

	private static boolean isLiteActivated() {
		boolean result = false;
		File licFile = new File(ActivationManager.LICENSE_PATH,ActivationManager.LICENSE_NAME);
		if (licFile.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(licFile);
				String jsonString = convertStreamToString(is);
				// An empty license file counts as not activated, and ContentUtils is not called
				// for it.
				if (jsonString.length() > 0) {
					jsonString = ContentUtils.getAsString(Application.context(),jsonString);
					result = !TextUtils.isEmpty(jsonString);
				}
			} catch (FileNotFoundException e) {
				LogUtils.w(TAG, e);
			} catch (IOException e) {
				LogUtils.w(TAG, e);
			} finally {
				try {
					if (is != null) is.close();
				} catch (IOException e) {
					LogUtils.w(TAG, e);
				}
			}
		}

		return result;
	}

	private static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Every line, including the last, gets a \r\n ending, so a file with any line never
			// yields an empty string.
			sb.append(line).append("\r\n");
		}

		return sb.toString();
	}
}
