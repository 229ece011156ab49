package ru.elsatec.atp2017.content;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mingli.datetime.DateTime;
import mingli.sync.activation.ActivationManager;
import ru.elsatec.atp2017.R;
import velsatro.app.Application;
import velsatro.crypto.ContentUtils;

/**
 * The almanac's content. The pillars, the officers, the lunar days and mansions and the flying
 * stars are computed from the solar terms and lunar months the database holds, keyed on the
 * wall-clock time of a DateTime read as Beijing time; what repeats with a cycle and the texts are
 * stored once and put together here into the JSON each caller reads.
 */
public class Database {

    private static final int DB_VERSION = 1;
    private static final long MILLIS_PER_DAY = DateTime.MILLIS_PER_DAY;
    private static final long BEIJING_OFFSET = 8 * DateTime.MILLIS_PER_HOUR;
    /** Days from 1970-01-01 to a day whose sexagenary index is 0 (甲子): JDN + 49 = epoch day + this. */
    private static final long EPOCH_DAY_TO_SEXAGENARY = 2440637;
    /** 2017-01-01, a day of the mansion Xu (11). */
    private static final long MANSION_EPOCH_DAY = 17167;
    private static final int MANSION_OF_EPOCH = 11;
    private static final int[] PALACES = {4, 9, 2, 3, 5, 7, 8, 1, 6};
    private static final String[] PILLARS = SharedKeys.ARR_OBJECT_KEYS;

    private static Database mInstance;

    private final DatabaseHelper mHelper;
    private final Context mContext;
    private final String[] mBaziData;

    private Database(DatabaseHelper helper) {
        mHelper = helper;
        mContext = Application.context();
        mBaziData = mContext.getResources().getStringArray(R.array.bazi_data);
    }

    /**
     * Opens the edition's database: the lite one from the assets, the pro one that activation
     * downloads. A database that can't be opened throws SQLException.
     */
    public static synchronized Database getInstance() {
        if (mInstance == null) {
            String name = ContentManager.isPro() ? ContentManager.DB_NAME : ActivationManager.DB_NAME_LITE;
            try {
                mInstance = new Database(DatabaseHelper.factory(Application.context(), name, DB_VERSION));
            } catch (java.io.IOException e) {
                throw new SQLException("Can't open " + name, e);
            }
        }
        return mInstance;
    }

    //
    // BaZi
    //

    public JSONObject fetchBaZi(DateTime ts, boolean isDay) {
        int hour = ts.get(Calendar.HOUR_OF_DAY);
        // The BaZi slot: 0, 1, 3, ..., 21, 23; with DST the wall hour may be one past it.
        int slot = hour == 0 || hour == 23 || hour % 2 == 1 ? hour : hour - 1;
        long day = epochDay(ts);
        String key = String.format(Locale.US, "%s %02d:00:00", dateString(day), slot);
        // The late Rat hour belongs to the next day, whose day pillar it shows unless the civil
        // date's day is asked for.
        long pillarDay = slot == 23 && !isDay ? day + 1 : day;
        int dayIdx = sexagenaryDay(pillarDay);
        int hourBranch = ((slot + 1) / 2) % 12;
        int hourStem = ((sexagenaryDay(slot == 23 ? day + 1 : day) % 10 % 5) * 2 + hourBranch) % 10;
        int dayBranch = dayIdx % 12;
        try {
            JSONObject result = new JSONObject();

            JSONObject hourPillar = pillar(pillarIndex(hourStem, hourBranch));
            JSONObject spirit = cycle("hour_spirit", ((hourBranch - 8 - 2 * (dayBranch % 6)) % 12 + 24) % 12);
            hourPillar.put("stars", new JSONObject().put("hour_stars", spirit.getJSONArray("hour_stars")));
            hourPillar.put("plus", spirit.getJSONArray("plus"));
            hourPillar.put("minus", spirit.getJSONArray("minus"));
            result.put(PILLARS[0], hourPillar);

            JSONObject dayPillar = pillar(dayIdx);
            JSONObject top = dayPillar.getJSONObject("top");
            String endOfDay = dateString(pillarDay) + " 23:59:59";
            int officer = ((dayBranch - monthBranch(endOfDay)) % 12 + 12) % 12 + 1;
            JSONObject officerData = cycle("officer", officer);
            JSONObject branchData = cycle("day_branch", dayBranch + 11);
            top.put("moon", new JSONObject()
                    .put("day", lunarDay(pillarDay))
                    .put("stay", (int) (((pillarDay - MANSION_EPOCH_DAY) % 28 + 28 + MANSION_OF_EPOCH - 1) % 28) + 1));
            top.put("zan_chu", new JSONObject()
                    .put("zan_chu", officer)
                    .put("plus", officerData.getJSONArray("plus"))
                    .put("minus", officerData.getJSONArray("minus")));
            top.put("assassin", branchData.getInt("assassin"));
            top.put("misfortunes", branchData.getJSONArray("misfortunes"));
            dayPillar.put("stars", new JSONObject().put("stars2", officerData.getJSONArray("stars2")));
            result.put(PILLARS[1], dayPillar);

            int monthIdx = monthPillarIndex(key);
            int yearIdx = yearPillarIndex(key);
            result.put(PILLARS[2], pillar(monthIdx).put("chi", cycle("branch", monthIdx % 12 + 11)));
            result.put(PILLARS[3], pillar(yearIdx).put("chi", cycle("branch", yearIdx % 12 + 11)));
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the day pillars of ts's month, one {nc, zv} a day.
     */
    public JSONArray fetchCalendar(DateTime ts) {
        JSONArray result = new JSONArray();
        long first = epochDay(ts) - ts.get(Calendar.DAY_OF_MONTH) + 1;
        for (int d = 0; d < ts.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            int idx = sexagenaryDay(first + d);
            try {
                result.put(new JSONObject().put("nc", idx % 10 + 1).put("zv", idx % 12 + 11));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    public Pair<Integer, Integer> getMonthHieroglyphs(DateTime ts) {
        int idx = monthPillarIndex(ts.toString());
        return Pair.create(idx % 10 + 1, idx % 12 + 11);
    }

    public SparseArray<Pair<String, Integer>> fetchAllHieroglyphs() {
        SparseArray<Pair<String, Integer>> result = new SparseArray<Pair<String, Integer>>();
        Cursor cursor = mHelper.getReadableDatabase().rawQuery("SELECT id, glyph, element FROM hieroglyphs", null);
        while (cursor.moveToNext()) {
            int color = mContext.getResources().getIdentifier("energy_" + cursor.getString(2), "color", mContext.getPackageName());
            result.put(cursor.getInt(0), Pair.create(cursor.getString(1), mContext.getResources().getColor(color)));
        }
        cursor.close();
        return result;
    }

    public JSONArray fetchAllCollisions(String type) {
        return new JSONArray(strings("SELECT value FROM collisions WHERE type = ? ORDER BY rowid", type));
    }

    /**
     * @return the solar terms, "yyyy-MM-dd HH:mm:ss" Beijing time, in order.
     */
    public ArrayList<String> fetchAllSeasonChanges() {
        return strings("SELECT ts FROM solar_terms ORDER BY ts");
    }

    /**
     * @return the change into a month-opening solar term that falls on date's day in the selected
     * time zone, or null.
     */
    public DateTime fetchSeasonChangeTimestamp(DateTime date) {
        for (String ts : strings("SELECT ts FROM solar_terms WHERE idx % 2 = 0 ORDER BY ts")) {
            DateTime change = new DateTime(DateTime.getTimeInMillisFromString(ts) - BEIJING_OFFSET, true);
            if (change.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                    && change.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                return change;
            }
        }
        return null;
    }

    //
    // Texts
    //

    public String fetchZanChuElement(int id) {
        JSONObject element = description("zan_chu_element", String.valueOf(id));
        return element == null ? "" : element.optString("title");
    }

    public JSONObject fetchZanChu(int id) {
        return description("zan_chu", String.valueOf(id));
    }

    /**
     * The officer of the day replaces the day's own when it is not -1; none is set.
     */
    public int getZanChuId() {
        return -1;
    }

    public JSONObject fetchCollisionDesc(String key) {
        return orEmpty(description("collision", key));
    }

    public JSONObject fetchChi(int id) {
        return description("chi", String.valueOf(id));
    }

    public JSONObject fetchStarOfDay(int id) {
        return description("star_day", String.valueOf(id));
    }

    public JSONObject fetchStarOfHour(int id) {
        return description("star_hour", String.valueOf(id));
    }

    public JSONObject fetchMisfortune(int id) {
        return description("misfortune", String.valueOf(id));
    }

    public JSONObject fetchMoonStay(int id) {
        return orEmpty(description("moon_stay", String.valueOf(id)));
    }

    public JSONObject fetchCiMenDesc(int tid) {
        return orEmpty(description("cimen", String.valueOf(tid)));
    }

    //
    // Flying stars, in the palace order 4, 9, 2, 3, 5, 7, 8, 1, 6
    //

    public JSONArray fetchStarOfYear(DateTime ts) {
        int year = solarYear(ts.toString());
        return flyingStars(((1 - (year - 2017)) % 9 + 9) % 9);
    }

    public JSONArray fetchStarOfMonth(DateTime ts) {
        String key = ts.toString();
        // The Tiger month's centre is 8 in Rat, Rabbit, Horse and Rooster years, 5 in Ox, Dragon,
        // Goat and Dog years, 2 in the others; it goes down by one each month.
        int start = new int[]{8, 5, 2}[yearPillarIndex(key) % 12 % 3];
        int order = (monthBranch(key) - 2 + 12) % 12;
        return flyingStars(((start - 1 - order) % 9 + 9) % 9 + 1);
    }

    private static JSONArray flyingStars(int centre) {
        JSONArray result = new JSONArray();
        for (int palace : PALACES) {
            result.put(((centre - 1 + palace - 5) % 9 + 9) % 9 + 1);
        }
        return result;
    }

    //
    // Qi Men charts of the Zhi Run system
    //

    public JSONArray fetchCiMenOfYear(DateTime ts) {
        return ciMen(yearPillarIndex(ts.toString()));
    }

    public JSONArray fetchCiMenOfMonth(DateTime ts) {
        return ciMen(monthPillarIndex(ts.toString()));
    }

    public JSONArray fetchCiMenOfDay(DateTime ts) {
        return ciMen(sexagenaryDay(epochDay(ts)));
    }

    public JSONArray fetchCiMenOfHour(DateTime ts) {
        try {
            JSONObject hour = fetchBaZi(ts, false).getJSONObject(PILLARS[0]);
            return ciMen(pillarIndex(hour.getJSONObject("top").getInt("nc") - 1, hour.getJSONObject("bottom").getInt("zv") - 11));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the stored chart of the pillar's polarity, its centre showing the pillar.
     */
    private JSONArray ciMen(int pillarIdx) {
        try {
            JSONArray palaces = object(string("SELECT data FROM cimen WHERE id = ?", String.valueOf(pillarIdx % 2 + 1)))
                    .getJSONArray("palaces");
            palaces.getJSONObject(4).getJSONObject("data").put("nc", pillarIdx % 10 + 1).put("zv", pillarIdx % 12 + 11);
            return palaces;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    //
    // Calendar arithmetic
    //

    private static long epochDay(DateTime ts) {
        return epochDay(ts.get(Calendar.YEAR), ts.get(Calendar.MONTH), ts.get(Calendar.DAY_OF_MONTH));
    }

    private static long epochDay(int year, int month, int day) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(year, month, day);
        return Math.floorDiv(calendar.getTimeInMillis(), MILLIS_PER_DAY);
    }

    private static String dateString(long epochDay) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(epochDay * MILLIS_PER_DAY);
        return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static int sexagenaryDay(long epochDay) {
        return (int) Math.floorMod(epochDay + EPOCH_DAY_TO_SEXAGENARY, 60L);
    }

    /**
     * @return the sexagenary index 0..59 of the stem 0..9 and branch 0..11 (of equal parity).
     */
    private static int pillarIndex(int stem, int branch) {
        return ((6 * stem - 5 * branch) % 60 + 60) % 60;
    }

    /**
     * @return the branch 0..11 of the month at the Beijing wall time: the month-opening term
     * Li Chun opens the Tiger month (2), each next one the next branch.
     */
    private int monthBranch(String beijingTime) {
        String idx = string("SELECT idx FROM solar_terms WHERE idx % 2 = 0 AND ts <= ? ORDER BY ts DESC LIMIT 1", beijingTime);
        // Before the first stored term: the Rat month that Da Xue 2016 opens.
        return ((idx == null ? 20 : Integer.parseInt(idx)) / 2 + 2) % 12;
    }

    /**
     * @return the year whose Li Chun last began before the Beijing wall time.
     */
    private int solarYear(String beijingTime) {
        int year = Integer.parseInt(beijingTime.substring(0, 4));
        String liChun = string("SELECT ts FROM solar_terms WHERE idx = 0 AND ts LIKE ?", year + "-%");
        return beijingTime.compareTo(liChun != null ? liChun : year + "-02-04") < 0 ? year - 1 : year;
    }

    private int yearPillarIndex(String beijingTime) {
        return Math.floorMod(solarYear(beijingTime) - 4, 60);
    }

    private int monthPillarIndex(String beijingTime) {
        int branch = monthBranch(beijingTime);
        int stem = (yearPillarIndex(beijingTime) % 10 % 5 * 2 + 2 + (branch - 2 + 12) % 12) % 10;
        return pillarIndex(stem, branch);
    }

    private int lunarDay(long epochDay) {
        String first = string("SELECT first_day FROM lunar_months WHERE first_day <= ? ORDER BY first_day DESC LIMIT 1",
                dateString(epochDay));
        return (int) (epochDay - epochDay(Integer.parseInt(first.substring(0, 4)),
                Integer.parseInt(first.substring(5, 7)) - 1, Integer.parseInt(first.substring(8, 10)))) + 1;
    }

    /**
     * @return {"top": {"nc", "dagua"}, "bottom": {"zv"}, "stars": {}} of the pillar, its Da Gua
     * number from R.array.bazi_data.
     */
    private JSONObject pillar(int idx) throws JSONException {
        int dagua = Integer.parseInt(mBaziData[idx].split(",")[2]);
        return new JSONObject()
                .put("top", new JSONObject().put("nc", idx % 10 + 1).put("dagua", dagua))
                .put("bottom", new JSONObject().put("zv", idx % 12 + 11))
                .put("stars", new JSONObject());
    }

    //
    // Rows
    //

    private JSONObject cycle(String type, int id) {
        return object(string("SELECT data FROM cycles WHERE type = ? AND id = ?", type, String.valueOf(id)));
    }

    private JSONObject description(String type, String id) {
        String data = string("SELECT data FROM descriptions WHERE type = ? AND id = ?", type, id);
        return data == null ? null : object(data);
    }

    private static JSONObject orEmpty(JSONObject object) {
        return object == null ? new JSONObject() : object;
    }

    private JSONObject object(String data) {
        try {
            return ContentUtils.getAsJSONObject(mContext, data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String string(String sql, String... args) {
        ArrayList<String> values = strings(sql, args);
        return values.isEmpty() ? null : values.get(0);
    }

    private ArrayList<String> strings(String sql, String... args) {
        ArrayList<String> values = new ArrayList<String>();
        Cursor cursor = mHelper.getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}
