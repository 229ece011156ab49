/*
 * Looks up a card in a bundled SQLite file for a given date and hour. fetchChaiBu steps back to a
 * day whose day-pillar nc is 1 or 6 and turns that day's zv into a column of a season row in
 * chai_bu_charts_data. It also picks a walk direction from the season index and maps the hour
 * pillar's (nc, zv) to a position in bazi_data. These three values select a row whose Base64 text
 * is decoded as JSON. All pillar values come from Database.fetchBaZi.
 */
package ru.elsatec.atp2017.content;

import android.database.Cursor;
import android.util.Base64;

import java.util.Calendar;

import velsatro.app.Application;

import mingli.datetime.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;

public class ChaiBuDatabase {

    private static final String DB_NAME = "qmdj_cards.sqlite";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "cimen_cards";

    /**
     * Read from resources during class initialization, so the application object must exist before
     * this class is first used.
     */
    private final static String[] CHAI_BU_CHARTS_DATA = MeApplication.instance().getApplicationContext().getResources().getStringArray(R.array.chai_bu_charts_data);
    private final static String[] CHAI_BU_TERRESTIAL_BRANCHES = MeApplication.instance().getApplicationContext().getResources().getStringArray(R.array.chai_bu_terrestial_branches);
    private static final String[] ZA_ZI = MeApplication.instance().getApplicationContext().getResources().getStringArray(R.array.bazi_data);

    private static ChaiBuDatabase mInstance;

    private final DatabaseHelper mHelper;

    protected ChaiBuDatabase(DatabaseHelper helper) {
        mHelper = helper;
    }

    /**
     * Returns null when the helper can't be created. The exception is swallowed and mInstance
     * stays null, so a later call tries again.
     */
    public static synchronized ChaiBuDatabase instance() {
        if (mInstance == null) {
            DatabaseHelper helper = null;
            try {
                helper = DatabaseHelper.factory(Application.context(), DB_NAME, DB_VERSION);
            } catch (Exception e) { }

            if (helper != null) {
                mInstance = new ChaiBuDatabase(helper);
            }
        }
        return mInstance;
    }

    public JSONObject fetchChaiBu(DateTime dtObj) {
        DateTime dt = dtObj.clone();

        // Step back to the nearest day whose heavenly stem is 1 or 6
        int tiangan = getTiangan(dt, "day");
        // Stops at the first day, counting back from the given date, whose nc is 1 or 6; each step
        // re-queries the database.
        while (tiangan != 1 && tiangan != 6) {
            // getTiangan returns -1 when the pillar can't be read: no earlier day will be either.
            if (tiangan == -1) {
                return null;
            }
            dt.add(Calendar.DATE, -1);
            tiangan = getTiangan(dt, "day");
        }

        String currentTerrestialBranch = "" + getDizhi(dt, "day");

        if (currentTerrestialBranch.equals("-1")) {
            return null;
        }

        // If no CHAI_BU_TERRESTIAL_BRANCHES entry contains the zv text, the index ends equal to
        // the array length. Matching is by substring, so zv 1 also matches an entry that holds 11.
        int terrestialBranchIndex;
        for (terrestialBranchIndex = 0; terrestialBranchIndex < CHAI_BU_TERRESTIAL_BRANCHES.length; ++terrestialBranchIndex) {
            if (CHAI_BU_TERRESTIAL_BRANCHES[terrestialBranchIndex].indexOf(currentTerrestialBranch) != -1) {
                break;
            }
        }

        // The season index comes from the original date, while the branch column comes from the
        // stepped-back day.
        int index = SeasonChanges.instance().getSeasonIndex(dtObj);
        String dealNumber = CHAI_BU_CHARTS_DATA[index].split(",")[terrestialBranchIndex];
        // For example, season index 12 gives walk -1 and index 3 gives 1.
        String walkDirection = (index >= 9 && index <= 20) ? "-1" : "1";

        // Uses the hour pillar of the original date. An unknown (nc, zv) pair gives -1, which goes
        // into the query as is.
        int zaZiIndex = getZaZi(getTiangan(dtObj, "hour"), getDizhi(dtObj, "hour"));
        String query = String.format("select card from %s where deal=%s and walk=%s and zazi=%s and ctype=1", TABLE_NAME, dealNumber, walkDirection, zaZiIndex);
        Cursor cursor = mHelper.getReadableDatabase().rawQuery(query, null);

        JSONObject result = null;

        // Only the first row is used. An empty result, or text that does not parse as JSON, leaves
        // result null.
        if (cursor.moveToFirst()) {
            String response = new String(Base64.decode(cursor.getString(0), Base64.DEFAULT));
            try {
                result = new JSONObject(response);
                result.put("deal", dealNumber);
                result.put("walk", walkDirection);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();


        return result;
    }

    /**
     * Returns the 1-based position of the first bazi_data entry whose first two comma fields equal
     * nc and zv, or -1 if none does.
     */
    private int getZaZi(int nc, int zv) {
        String[] zaZi;

        for (int i = 0, j = ZA_ZI.length; i < j; ++i) {
            zaZi = ZA_ZI[i].split(",");
            if (zaZi[0].equals("" + nc) && zaZi[1].equals("" + zv)) {
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * Passes true to fetchBaZi only for the day pillar. A JSONException, including a missing
     * pillar or field, yields -1.
     */
    private int getTiangan(DateTime dt, String pillar) {
        int result = -1;

        try {
            JSONObject bazi = Database.getInstance().fetchBaZi(dt, pillar.equals("day"));
            result = bazi.getJSONObject(pillar).getJSONObject("top").getInt("nc");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same lookup as getTiangan, but reads bottom.zv instead of top.nc.
     */
    private int getDizhi(DateTime dt, String pillar) {
        int result = -1;

        try {
            JSONObject bazi = Database.getInstance().fetchBaZi(dt, pillar.equals("day"));
            result = bazi.getJSONObject(pillar).getJSONObject("bottom").getInt("zv");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
