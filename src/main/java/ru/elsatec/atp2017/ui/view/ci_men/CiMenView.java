/*
 * Fills a table of cell views with per-cell maps built from JSON, then hands each map to that
 * cell's own setContent. setContent reads an array that has one object per cell. setContentChaiBu
 * reads one object whose per-cell entries are keyed by number strings. Both methods build the same
 * sections (data, main, info, stars) and fetch the month and year star arrays once per call. A
 * JSON failure in one section only drops that section's key, so a cell can still be updated with a
 * partial map. Every row child must be a TableRow and every cell a BaseCellCiMen.
 */
package ru.elsatec.atp2017.ui.view.ci_men;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.HashMap;

import mingli.datetime.DateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.ContentManager;
import ru.elsatec.atp2017.content.Database;
import ru.elsatec.atp2017.ui.view.BaseCellCiMen;

public class CiMenView extends TableLayout {

    /**
     * These keys name fields in the incoming JSON and also the sections of the map passed to each
     * cell.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_DATA = "data";
    public static final String KEY_MAIN = "main";
    public static final String KEY_INFO = "info";

    public static final String KEY_PLUS = "plus";
    public static final String KEY_MINUS = "minus";
    public static final String KEY_PLATE = "plate";
    public static final String KEY_PLATE_ARRAY = "plate_array";
    /**
     * Only setContentChaiBu reads this key, and it stores the array under KEY_PLATE_ARRAY so cells
     * see a single key.
     */
    public static final String KEY_PLATE_ARRAY_FULL = "plate_array_full";

    /**
     * Only setContentChaiBu reads these keys. Their string entries are parsed to integers and
     * stored under KEY_PLUS and KEY_MINUS.
     */
    public static final String KEY_GOOD = "good";
    public static final String KEY_BAD = "bad";

    public CiMenView(Context context) {
        this(context, null);
    }

    public CiMenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cells are filled row by row, left to right, using one array entry per cell. If timestamp or
     * cimen is null, nothing changes and the cells keep their previous content. cimenType must
     * not be null.
     */
    public void setContent(DateTime timestamp, JSONArray cimen, String cimenType) {
        if (timestamp == null || cimen == null) {
            return;
        }

        Database db = Database.getInstance();
        // The year type passes DateTime.PERIOD_UPTO_DATE to the year star lookup instead of the
        // timestamp. Both arrays are read per cell further down.
        JSONArray starYear = db.fetchStarOfYear(cimenType.equals("year") ? DateTime.PERIOD_UPTO_DATE : timestamp);
        JSONArray starMonth = db.fetchStarOfMonth(timestamp);

        // jsonCount runs across all rows. With three cells per row, the first cell of the second
        // row reads entry 3.
        int jsonCount = 0;
        int rowsCount = this.getChildCount();
        for (int i = 0; i < rowsCount; i++) {
            TableRow row = (TableRow) this.getChildAt(i);
            int cellsCount = row.getChildCount();
            for (int j = 0; j < cellsCount; j++) {
                JSONObject json;
                try {
                    // The counter advances even when the read fails. A missing or non-object entry
                    // leaves that cell unchanged, and later cells still read their own entries.
                    json = cimen.getJSONObject(jsonCount++);
                } catch (JSONException e) {
                    continue;
                }
                BaseCellCiMen cellView = (BaseCellCiMen) row.getChildAt(j);

                HashMap<String, Object> hmCimen = new HashMap<>();

                /* get cimen data */
                try {
                    // Each data value is an integer that ContentManager turns into a hieroglyph
                    // pair. A non-integer value aborts this section, and the data key is left out.
                    JSONObject jsonData = json.getJSONObject(KEY_DATA);

                    HashMap<String, Object> hmData = new HashMap<>();
                    JSONArray jsonDataNames = jsonData.names();
                    for (int k = 0; k < jsonDataNames.length(); k++) {
                        String key = jsonDataNames.getString(k);
                        hmData.put(key, ContentManager.getHieroglyphPair(jsonData.getInt(key)));
                    }
                    hmCimen.put(KEY_DATA, hmData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                /* get cimen main */
                try {
                    JSONObject jsonMain = json.getJSONObject(KEY_MAIN);

                    HashMap<String, Object> hmMain = new HashMap<>();
                    JSONArray jsonMainNames = jsonMain.names();
                    // An empty object has no names at all.
                    for (int k = 0; jsonMainNames != null && k < jsonMainNames.length(); k++) {
                        String key = jsonMainNames.getString(k);
                        // Main becomes a set of flags: only keys with a value above zero are kept,
                        // each mapped to 1. A value of 0 or below looks the same as an absent key.
                        if (jsonMain.getInt(key) > 0) {
                            hmMain.put(key, 1);
                        }
                    }
                    hmCimen.put(KEY_MAIN, hmMain);
                } catch (JSONException ignored) {
                }

                /* get cimen info */
                try {
                    JSONObject jsonInfo = json.getJSONObject(KEY_INFO);

                    HashMap<String, Object> hmInfo = new HashMap<>();
                    if (jsonInfo.has("deal")) {
                        // deal holds two words separated by a space. The first word is compared
                        // case-insensitively with the literal below to choose the yin or yang
                        // label, and the second word is shown as it is.
                        String[] deal = jsonInfo.getString("deal").split(" ");
                        String walk;
                        if (deal[0].equalsIgnoreCase("Инь")) {
                            walk = getResources().getString(R.string.label_yin);
                        } else {
                            walk = getResources().getString(R.string.label_yang);
                        }
                        // For hour, the label and the second word go under separate keys. Other
                        // types join them: a deal of A B becomes the label, a space and B, all
                        // under deal.
                        if(cimenType.equals("hour")) {
                            hmInfo.put("walk", Pair.create(walk, getResources().getColor(R.color.black)));
                            hmInfo.put("deal", Pair.create(deal[1], getResources().getColor(R.color.black)));
                        } else {
                            hmInfo.put("deal", Pair.create(walk + " " + deal[1], getResources().getColor(R.color.black)));
                        }
                    }

                    // void is stored only as a flag of 1, and only when the value is positive.
                    if (jsonInfo.has("void") && jsonInfo.getInt("void") > 0) {
                        hmInfo.put("void", 1);
                    }

                    if (jsonInfo.has(KEY_PLATE_ARRAY)) {
                        hmInfo.put(KEY_PLATE_ARRAY, jsonInfo.getJSONArray(KEY_PLATE_ARRAY));
                    }

                    if (jsonInfo.has(KEY_PLATE)) {
                        hmInfo.put(KEY_PLATE, jsonInfo.getInt(KEY_PLATE));
                    }

                    // The entries are copied into a list of Integer, so the cell receives a Java
                    // list rather than a JSONArray.
                    if (jsonInfo.has(KEY_PLUS)) {
                        JSONArray jsonPlus = jsonInfo.getJSONArray(KEY_PLUS);
                        ArrayList<Integer> arrayListPlus = new ArrayList<>();
                        for (int k = 0; k < jsonPlus.length(); k++) {
                            arrayListPlus.add((Integer) jsonPlus.get(k));
                        }
                        hmInfo.put(KEY_PLUS, arrayListPlus);
                    }

                    if (jsonInfo.has(KEY_MINUS)) {
                        JSONArray jsonMinus = jsonInfo.getJSONArray(KEY_MINUS);
                        ArrayList<Integer> arrayListMinus = new ArrayList<>();
                        for (int k = 0; k < jsonMinus.length(); k++) {
                            arrayListMinus.add((Integer) jsonMinus.get(k));
                        }
                        hmInfo.put(KEY_MINUS, arrayListMinus);
                    }

                    hmCimen.put(KEY_INFO, hmInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                /* star */
                try {
                    HashMap<String, Object> hmStars = new HashMap<>();
                    // Star entries are indexed by row and column, not by jsonCount. With three
                    // cells per row, row 1 cell 2 reads entry 5. A failed read drops only the
                    // stars key.
                    hmStars.put("month", starMonth.get(i * cellsCount + j));
                    hmStars.put("year", starYear.get(i * cellsCount + j));

                    hmCimen.put("stars", hmStars);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The third argument is null for CellCiMen cells. For any other cell it is a
                // fetchBaZi result for the timestamp, fetched again for each such cell.
                cellView.setContent(hmCimen, cimenType, cellView instanceof CellCiMen ? null : db.fetchBaZi(timestamp, false));
            }
        }
    }


    /**
     * Follows the same cell-filling path as setContent. Walk and deal, however, come from the top
     * level of cimen and are shared by every cell, and the fields are renamed to the keys
     * setContent produces.
     */
    public void setContentChaiBu(DateTime timestamp, JSONObject cimen, String cimenType) {
        if (timestamp == null || cimen == null) {
            return;
        }

        Database db = Database.getInstance();
        JSONArray starYear = db.fetchStarOfYear(cimenType.equals("year") ? DateTime.PERIOD_UPTO_DATE : timestamp);
        JSONArray starMonth = db.fetchStarOfMonth(timestamp);

        // Cell k in reading order takes the entry keyed order[k]. The first cell reads "4", the
        // second "9", and the fourth "3".
        int[] order = {4, 9, 2, 3, 5, 7, 8, 1, 6};
        int jsonCount = 0;
        int rowsCount = this.getChildCount();
        for (int i = 0; i < rowsCount; i++) {
            TableRow row = (TableRow) this.getChildAt(i);
            int cellsCount = row.getChildCount();
            for (int j = 0; j < cellsCount; j++) {
                JSONObject json;
                try {
                    // A missing key skips the cell but still uses up its position in order.
                    json = cimen.getJSONObject("" + order[jsonCount++]);
                } catch (JSONException e) {
                    continue;
                }
                BaseCellCiMen cellView = (BaseCellCiMen) row.getChildAt(j);

                HashMap<String, Object> hmCimen = new HashMap<>();

                /* get cimen data */
                try {
                    // Unlike setContent, this data section is built from the info object.
                    // Non-integer values are skipped one at a time, so mixed info contents don't
                    // abort the section.
                    JSONObject jsonData = json.getJSONObject(KEY_INFO);

                    HashMap<String, Object> hmData = new HashMap<>();
                    JSONArray jsonDataNames = jsonData.names();
                    for (int k = 0; k < jsonDataNames.length(); k++) {
                        String key = jsonDataNames.getString(k);
                        try {
                            int d = jsonData.getInt(key);
                            Pair p = ContentManager.getHieroglyphPair(d);
                            hmData.put(key, p);
                        } catch (JSONException ignored) {
                        }
                    }
                    // The bird object's id is converted the same way and stored next to the info
                    // values.
                    if (json.has("bird")) {
                        JSONObject b = json.getJSONObject("bird");
                        Pair p = ContentManager.getHieroglyphPair(b.getInt(KEY_ID));
                        hmData.put("bird", p);
                    }
                    hmCimen.put(KEY_DATA, hmData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                /* get cimen main */
                try {
                    HashMap<String, Object> hmMain = new HashMap<>();

                    // opt returns null when main is missing, which leaves that key out. A missing
                    // star or gate object aborts the section and drops the whole main key.
                    Object o = json.getJSONObject("star").opt(KEY_MAIN);
                    if (o != null) {
                        hmMain.put("star", o);
                    }
                    o = json.getJSONObject("gate").opt(KEY_MAIN);
                    if (o != null) {
                        hmMain.put("gate", o);
                    }

                    hmCimen.put(KEY_MAIN, hmMain);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                /* get cimen info */
                try {
                    JSONObject jsonInfo = json.getJSONObject(KEY_INFO);

                    HashMap<String, Object> hmInfo = new HashMap<>();

                    String walk;
                    // walk and deal are read from the top level, so every cell shows the same
                    // pair. A walk of "-1" picks the yin label and any other string picks yang.
                    // Both are stored under separate keys whatever the type.
                    if (((String) cimen.get("walk")).equals("-1")) {
                        walk = getResources().getString(R.string.label_yin);
                    } else {
                        walk = getResources().getString(R.string.label_yang);
                    }
                    hmInfo.put("walk", Pair.create(walk, getResources().getColor(R.color.black)));
                    hmInfo.put("deal", Pair.create(cimen.get("deal"), getResources().getColor(R.color.black)));

                    // This source calls the flag empty. It is stored under void to match the
                    // output of setContent.
                    if (jsonInfo.has("empty") && jsonInfo.getInt("empty") > 0) {
                        hmInfo.put("void", 1);
                    }

                    if (jsonInfo.has(KEY_PLATE_ARRAY_FULL)) {
                        hmInfo.put(KEY_PLATE_ARRAY, jsonInfo.getJSONArray(KEY_PLATE_ARRAY_FULL));
                    }

                    if (jsonInfo.has(KEY_PLATE)) {
                        hmInfo.put(KEY_PLATE, jsonInfo.getInt(KEY_PLATE));
                    }

                    if (jsonInfo.has(KEY_GOOD)) {
                        JSONArray jsonPlus = jsonInfo.getJSONArray(KEY_GOOD);
                        ArrayList<Integer> arrayListPlus = new ArrayList<>();
                        for (int k = 0; k < jsonPlus.length(); k++) {
                            // good and bad hold numbers as strings, which are parsed with
                            // Integer.valueOf.
                            arrayListPlus.add(Integer.valueOf((String) jsonPlus.get(k)));
                        }
                        hmInfo.put(KEY_PLUS, arrayListPlus);
                    }

                    if (jsonInfo.has(KEY_BAD)) {
                        JSONArray jsonMinus = jsonInfo.getJSONArray(KEY_BAD);
                        ArrayList<Integer> arrayListMinus = new ArrayList<>();
                        for (int k = 0; k < jsonMinus.length(); k++) {
                            arrayListMinus.add(Integer.valueOf((String) jsonMinus.get(k)));
                        }
                        hmInfo.put(KEY_MINUS, arrayListMinus);
                    }

                    hmCimen.put(KEY_INFO, hmInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                /* star */
                try {
                    HashMap<String, Object> hmStars = new HashMap<>();
                    // Star indexing ignores order. The first cell gets star entry 0 while it shows
                    // entry "4".
                    hmStars.put("month", starMonth.get(i * cellsCount + j));
                    hmStars.put("year", starYear.get(i * cellsCount + j));

                    hmCimen.put("stars", hmStars);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                cellView.setContent(hmCimen, cimenType, cellView instanceof CellCiMen ? null : db.fetchBaZi(timestamp, false));
            }
        }
    }

}
