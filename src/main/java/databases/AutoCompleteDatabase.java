/*
 * Looks up cities for autocomplete in a bundled SQLite file through one lazily built instance.
 * getInstance finds the raw resource named by DB_NAME, passes it to DatabaseHelper.factory and
 * keeps the result. getCities fixes the capitalization of the typed text and runs a prefix query,
 * while getCountCities counts every city row. Both queries reuse the mCursor field and close it
 * before they return.
 */
package databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.models.CityData;

import velsatro.app.Application;

import mingli.database.DatabaseHelper;

public class AutoCompleteDatabase {

    private static final String TAG = AutoCompleteDatabase.class.getCanonicalName();

    private static final String DB_NAME    = "geo_mingli.sqlite";
    private static final int    DB_VERSION = 1;

    /**
     * Stays null while helper creation fails, so each later getInstance call tries again, and
     * callers can get null back.
     */
    private static AutoCompleteDatabase mInstance = null;

    private final DatabaseHelper mHelper;
    /**
     * Shared by both queries; each one assigns a fresh cursor here and closes it before returning.
     */
    private       Cursor         mCursor;

    private AutoCompleteDatabase(final DatabaseHelper helper) {
        Log.d(TAG, "");
        mHelper = helper;
    }

    public static synchronized AutoCompleteDatabase getInstance() {
        Log.d(TAG, "getInstance");
        if (null == mInstance) {
            DatabaseHelper helper = null;
            try {
                // getIdentifier returns 0 when no raw resource matches; any exception in this
                // block is only logged and leaves the instance null.
                int resId = Application.context().getResources().getIdentifier(DB_NAME, "raw", Application.context().getPackageName());
                helper = DatabaseHelper.factory(Application.context(), DB_NAME, resId, DB_VERSION);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            if (null != helper) {
                mInstance = new AutoCompleteDatabase(helper);
            }
        }
        return mInstance;
    }

    /**
     * Returns at most ten cities whose name starts with either the capitalized or the
     * all-lowercase form of string, most viewed first. string must be non-empty, because the
     * single-word branch takes its first character; the filter only passes text of two or more
     * characters.
     */
    public List<CityData> getCities(final String string) {
        Log.d(TAG, "getCities");

        final List<CityData> list = new ArrayList<>();

        // Country and region names are matched with lang like 'ru%' when the default locale's
        // country is RU, otherwise with 'en%'.
        String locale = "en";
        if (Locale.getDefault().getCountry().equalsIgnoreCase("ru")) {
            locale = "ru";
        }
        String str = string.toLowerCase();
        // Uppercases the first character and each character after a space or hyphen. For example,
        // "new york" becomes "New York" and "rostov-na-donu" becomes "Rostov-Na-Donu".
        if (str.contains(" ") || str.contains("-")) {
            // Получаем массив символов
            final char[] code = str.toCharArray();
            boolean isBlank = true;
            int codeIndex = 0;
            // Цикл для перебора всех символов
            for (char s : code) {
                // s is a copy of the array element, so the uppercased character is written back
                // through codeIndex.
                if (isBlank) {
                    if (!Character.isUpperCase(s)) {
                        s = Character.toUpperCase(s);
                        code[codeIndex] = s;
                    }
                    isBlank = false;
                }
                if (s == ' ' || s == '-') {
                    isBlank = true;
                }
                codeIndex++;
            }
            // Получаем уже изменённую строку из массива символов
            str = String.valueOf(code);
        } else {
            str = str.substring(0, 1).toUpperCase() + str.substring(1, str.length());
        }

        // %1$s inserts the language code in both places, and %% leaves a literal %, so the pattern
        // reads like 'en%'. The two ? placeholders take the prefix patterns bound below.
        final String sql  = String.format("select c.latitude, c.longitude, c.timezone, cn.name as city, ct.name as country, (select cn.administrative_area_level_1 from cities_names as cn where cn.city_id = c.id and lang like '%1$s%%') as region from cities as c join cities_names as cn on (c.id = cn.city_id and (cn.name like ? or cn.name like ?)) left join countries as ct on (c.country_code = ct.code and ct.lang like '%1$s%%') order by c.viewcount desc limit 10", locale);
        // For input "new york" the bound values are "New York%" and "new york%".
        mCursor = mHelper.getReadableDatabase().rawQuery(sql, new String[]{str + "%", string.toLowerCase() + "%"});
        while (mCursor.moveToNext()) {
            list.add(new CityData(mCursor));
        }
        mCursor.close();

        return list;
    }

    public int getCountCities() {
        Log.d(TAG, "getCountCities");

        // Stays -1 when the query throws SQLiteException or returns no row.
        int count = -1;
        final String sql = "select count(id) as count_cities from cities";
        try {
            mCursor = mHelper.getReadableDatabase().rawQuery(sql, null);
            if (mCursor.moveToNext()) {
                count = mCursor.getInt(mCursor.getColumnIndexOrThrow("count_cities"));
            }
            mCursor.close();
        } catch (SQLiteException e) {
            Log.d(TAG, e.getMessage());
        }

        return count;
    }

}
