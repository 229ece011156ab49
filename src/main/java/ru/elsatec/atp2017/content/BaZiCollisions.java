/*
 * Marks relationships between the pillars of a chart held as JSON. It reads each pillar's top nc
 * and bottom zv and checks them against lookup sets that are loaded from the database when the
 * class is first initialized. setCollisions collects the (nc, zv) pairs, then runs indirect
 * collisions, direct collisions, unused hours and helper stars in that order; each pass writes
 * flags or labels into the same result object. Every lookup key packs small numbers into a short
 * or int with toShort or toInteger, so the loaders and the checks must pack their fields in the
 * same order.
 */
package ru.elsatec.atp2017.content;

import android.content.res.Resources;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;

import velsatro.app.Application;
import velsatro.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elsatec.atp2017.R;

public class BaZiCollisions {

    private static final String TAG = BaZiCollisions.class.getSimpleName();

    private static final String KEY_UNUSED_HOURS = "unused_hours";
    private static final String KEY_DIRECT_COLLISIONS = "direct_collisions";
    private static final String KEY_INDIRECT_COLLISIONS = "indirect_collisions";
    private static final String KEY_STARS_NOBLE_MAN = "noble_man";
    private static final String KEY_STARS_TEN_HEAVENLY_STEMS = "ten_heavenly_stems";
    private static final String KEY_STARS_TRAVELING_HORSE = "traveling_horse";

    /**
     * Built during class initialization from database rows, so the rows are read once per process
     * and later database changes are not seen. A loader that hits a JSONException keeps the keys
     * it parsed before the failure.
     */
    private static final HashSet<Short> HSET_UNUSED_HOURS = getUnusedHours();
    private static final HashSet<Integer> HSET_DIRECT_COLLISIONS = getDirectCollisions();
    private static final HashSet<Short> HSET_INDIRECT_COLLISIONS = getIndirectCollisions();
    private static final HashSet<Short> HSET_NOBLE_MAN = getStars_NobleMan();
    private static final HashSet<Short> HSET_TEN_HEAVENLY_STEMS = getStars_TenHeavenlyStems();
    private static final HashSet<Short> HSET_TRAVELING_HORSE = getStars_TravelingHorse();

    /**
     * Splits on either a comma or a vertical bar. It is a compile-time constant, so the loaders
     * above can use it even though it is declared after the fields that call them.
     */
    private static final String SPLIT_MASK = "[\\,\\|]";

    /**
     * Names are picked by pair position. The collision passes walk pillar pairs (0,1), (0,2),
     * (0,3), (1,2), (1,3), (2,3) and take the name at the same index, so the names read right only
     * when ARR_OBJECT_KEYS lists the hour, day, month and year pillars in that order.
     */
    private static final String[] ARR_COLLISION_NAMES = {"hour_day", "hour_month", "hour_year", "day_month", "day_year", "month_year"};

    /**
     * Indexes into the pair list built by setCollisions, which follows ARR_OBJECT_KEYS order.
     */
    private static final int ID_HOUR = 0;
    private static final int ID_DAY = 1;
    private static final int ID_MONTH = 2;

    /**
     * Calling instance() initializes the outer class, which runs the database loaders; the holder
     * then creates the single instance on first use.
     */
    public static class SingletonHolder {
        public static final BaZiCollisions sInstance = new BaZiCollisions();
    }

    public static BaZiCollisions instance() {
        return SingletonHolder.sInstance;
    }

    private BaZiCollisions() {

    }

    /**
     * Mutates and returns the same result object. Each ARR_OBJECT_KEYS entry must name a JSON
     * object with integer top.nc and bottom.zv. A missing key or field throws JSONException and a
     * non-object value throws ClassCastException, both before any flag is written.
     */
    public JSONObject setCollisions(JSONObject result) throws JSONException {
        ArrayList<Pair<Integer, Integer>> arrNcZvPairs = new ArrayList<>(SharedKeys.ARR_OBJECT_KEYS.length);

        for (int i = 0, j = SharedKeys.ARR_OBJECT_KEYS.length; i < j; ++i) {
            JSONObject pillar = (JSONObject) result.get(SharedKeys.ARR_OBJECT_KEYS[i]);
            int nc = ((JSONObject) pillar.get("top")).getInt("nc");
            int zv = ((JSONObject) pillar.get("bottom")).getInt("zv");
            arrNcZvPairs.add(Pair.create(nc, zv));
        }

        // Indirect marks go first. Both passes write the same pair names into bottom.collisions,
        // indirect with 0 and direct with 1, so a pair found by both ends up as 1.
        result = setIndirectCollisions(result, arrNcZvPairs);
        result = setDirectCollisions(result, arrNcZvPairs);
        result = setUnusedHours(result, arrNcZvPairs);
        result = setHelperStars(result, arrNcZvPairs);

        return result;
    }

    /**
     * Checks only the hour and day nc values, as one ordered key; for example, hour nc 3 and day
     * nc 7 give 0x0307 = 775. On a hit, the top objects of the first two pillars get unused = 1.
     * Nothing is cleared on a miss.
     */
    private JSONObject setUnusedHours(JSONObject result, ArrayList<Pair<Integer, Integer>> arrNcZvPairs) throws JSONException {
        boolean hasCollision = HSET_UNUSED_HOURS.contains(toShort(arrNcZvPairs.get(ID_HOUR).first, arrNcZvPairs.get(ID_DAY).first));

        if (hasCollision) {
            for (int i = 0, j = 2; i < j; ++i) {
                JSONObject top = result.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("top");
                top.put("unused", 1);
            }
        }

        return result;
    }

    /**
     * Each pillar pair (i < k) is keyed as (nc_i, zv_i, nc_k, zv_k). getDirectCollisions stores
     * keys only with a row's first two fields leading, so the earlier pillar must match those
     * fields. A match writes the pair name with value 1 into both pillars' bottom.collisions,
     * reusing any object the indirect pass stored there.
     */
    private JSONObject setDirectCollisions(JSONObject result, ArrayList<Pair<Integer, Integer>> arrNcZvPairs) throws JSONException {
        // Sized for four pillars, so ARR_OBJECT_KEYS must not be longer; unused slots stay null
        // and are skipped when writing back.
        JSONObject[] arrCollisions = {null, null, null, null};

        for (int i = 0, j = SharedKeys.ARR_OBJECT_KEYS.length; i < j; ++i) {
            JSONObject bottom = result.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("bottom");
            arrCollisions[i] = bottom.has("collisions")
                    ? bottom.getJSONObject("collisions")
                    : new JSONObject();
        }

        // c is the running pair index into ARR_COLLISION_NAMES. It advances for every pair, hit or
        // not, so each name stays tied to its position.
        int c = 0;
        for (int i = 0, j = SharedKeys.ARR_OBJECT_KEYS.length; i < j; ++i) {
            int nc1 = arrNcZvPairs.get(i).first;
            int zv1 = arrNcZvPairs.get(i).second;
            for (int k = i+1; k < j; ++k) {
                int nc2 = arrNcZvPairs.get(k).first;
                int zv2 = arrNcZvPairs.get(k).second;

                if (HSET_DIRECT_COLLISIONS.contains(toInteger(nc1, zv1, nc2, zv2))) {
                    String key = ARR_COLLISION_NAMES[c];
                    arrCollisions[i].put(key, 1);
                    arrCollisions[k].put(key, 1);
                }

                ++c;
            }
        }

        // Empty objects are not stored, so bottom gets a collisions key only when some pair
        // matched in this pass or the earlier one.
        for (int i = 0, j = arrCollisions.length; i < j; ++i) {
            JSONObject collisions = arrCollisions[i];
            if (collisions != null && collisions.length() != 0) {
                result.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("bottom").put("collisions", collisions);
            }
        }

        return result;
    }

    /**
     * Compares only the zv values of each pillar pair. The set holds both orders of every row, so
     * pillar order does not matter. A hit writes the pair name with value 0 to both pillars.
     */
    private JSONObject setIndirectCollisions(JSONObject result, ArrayList<Pair<Integer, Integer>> arrNcZvPairs) throws JSONException {
        JSONObject[] arrCollisions = {null, null, null, null};

        for (int i = 0, j = SharedKeys.ARR_OBJECT_KEYS.length; i < j; ++i) {
            JSONObject bottom = result.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("bottom");
            arrCollisions[i] = bottom.has("collisions")
                    ? bottom.getJSONObject("collisions")
                    : new JSONObject();
        }

        int c = 0;
        for (int i = 0, j = SharedKeys.ARR_OBJECT_KEYS.length; i < j; ++i) {
            int zv1 = arrNcZvPairs.get(i).second;
            for (int k = i+1; k < j; ++k) {
                int zv2 = arrNcZvPairs.get(k).second;

                if (HSET_INDIRECT_COLLISIONS.contains(toShort(zv1, zv2))) {
                    String key = ARR_COLLISION_NAMES[c];
                    arrCollisions[i].put(key, 0);
                    arrCollisions[k].put(key, 0);
                }

                ++c;
            }
        }

        for (int i = 0, j = arrCollisions.length; i < j; ++i) {
            JSONObject collisions = arrCollisions[i];
            if (collisions != null && collisions.length() != 0) {
                result.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("bottom").put("collisions", collisions);
            }
        }

        return result;
    }

    /**
     * For each pillar k, collects labels from three tests over all pillars, including k itself:
     * any pillar's nc with k's zv in the noble-man set, the same test against the
     * ten-heavenly-stems set, and any pillar's zv with k's zv in the traveling-horse set. Each hit
     * appends one label, so two pillars that share an nc can repeat a label.
     */
    private JSONObject setHelperStars(JSONObject result, ArrayList<Pair<Integer, Integer>> arrNcZvPairs) throws JSONException {

        // Labels come from string resources, so the text follows the device locale.
        Resources resources = Application.context().getResources();

        String[] arrHelperStars = {"", "", "", ""};

        for (int i = 0, j = SharedKeys.ARR_OBJECT_KEYS.length; i < j; ++i) {
            int nc = arrNcZvPairs.get(i).first;
            for (int k = 0; k < j; ++k) {
                int zv = arrNcZvPairs.get(k).second;
                if (HSET_NOBLE_MAN.contains(toShort(nc, zv))) {
                    arrHelperStars[k] += resources.getString(R.string.label_noble_man) + " ";
                }
            }
        }

        for (int i = 0, j = SharedKeys.ARR_OBJECT_KEYS.length; i < j; ++i) {
            int nc = arrNcZvPairs.get(i).first;
            for (int k = 0; k < j; ++k) {
                int zv = arrNcZvPairs.get(k).second;
                if (HSET_TEN_HEAVENLY_STEMS.contains(toShort(nc, zv))) {
                    arrHelperStars[k] += resources.getString(R.string.label_ten_heavenly_stems) + " ";
                }
            }
        }

        for (int i = 0, j = SharedKeys.ARR_OBJECT_KEYS.length; i < j; ++i) {
            int zv = arrNcZvPairs.get(i).second;
            for (int k = 0; k < j; ++k) {
                int zv1 = arrNcZvPairs.get(k).second;
                if (HSET_TRAVELING_HORSE.contains(toShort(zv, zv1))) {
                    arrHelperStars[k] += resources.getString(R.string.label_traveling_horse) + " ";
                }
            }
        }

        JSONObject object;

        // A pillar with no hits is left unchanged. Otherwise the trimmed labels go into
        // stars.stars1 on the pillar object itself; stars is created if missing, and any earlier
        // stars1 is replaced.
        for (int i = 0, j = arrHelperStars.length; i < j; ++i) {
            String helperStar = arrHelperStars[i].trim();
            if (helperStar != null && !"".equals(helperStar)) {

                object = result.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]);
                if (!object.has("stars")) {
                    object.put("stars", new JSONObject());
                }

                ((JSONObject) object.get("stars")).put("stars1", helperStar);
            }
        }

        return result;
    }

    /**
     * Each row "a,b" or "a|b" becomes the key toShort(a, b). Rows without a separator are skipped,
     * and because of the split limit of 2 any further separators stay inside b.
     */
    private static HashSet<Short> getUnusedHours() {

        JSONArray collisions = Database.getInstance().fetchAllCollisions(KEY_UNUSED_HOURS);
        HashSet<Short> hset = new HashSet<Short>();

        try {
            String[] pair;
            for (int i = 0, j = collisions.length(); i < j; ++i) {
                pair = collisions.getString(i).split(SPLIT_MASK, 2);
                if (pair.length != 2) {
                    continue;
                }

                hset.add(toShort(pair[0], pair[1]));
            }

        } catch (JSONException e) {
            LogUtils.w(TAG, e);
        }

        return hset;
    }

    /**
     * Each row has six fields a,b,c,d,e,f and yields two keys, (a,b,c,d) and (a,b,e,f). Rows with
     * fewer fields are skipped, and reversed orders are not added.
     */
    private static HashSet<Integer> getDirectCollisions() {

        JSONArray collisions = Database.getInstance().fetchAllCollisions(KEY_DIRECT_COLLISIONS);
        HashSet<Integer> hset = new HashSet<Integer>();

        try {
            String[] section;
            for (int i = 0, j = collisions.length(); i < j; ++i) {
                section = collisions.getString(i).split(SPLIT_MASK, 6);
                if (section.length != 6) {
                    continue;
                }

                hset.add(toInteger(section[0], section[1], section[2], section[3]));
                hset.add(toInteger(section[0], section[1], section[4], section[5]));
            }

        } catch (JSONException e) {
            LogUtils.w(TAG, e);
        }

        return hset;
    }

    /**
     * Stores both (a,b) and (b,a), so lookups match in either pillar order.
     */
    private static HashSet<Short> getIndirectCollisions() {

        JSONArray collisions = Database.getInstance().fetchAllCollisions(KEY_INDIRECT_COLLISIONS);
        HashSet<Short> hset = new HashSet<Short>();

        try {
            String[] pair;
            for (int i = 0, j = collisions.length(); i < j; ++i) {
                pair = collisions.getString(i).split(SPLIT_MASK, 2);
                if (pair.length != 2) {
                    continue;
                }

                hset.add(toShort(pair[0], pair[1]));
                hset.add(toShort(pair[1], pair[0]));
            }

        } catch (JSONException e) {
            LogUtils.w(TAG, e);
        }

        return hset;
    }

    /**
     * Each four-field row gives two separate pair keys, (a,b) and (c,d), both looked up as (nc,
     * zv).
     */
    private static HashSet<Short> getStars_NobleMan() {

        JSONArray data = Database.getInstance().fetchAllCollisions(KEY_STARS_NOBLE_MAN);
        HashSet<Short> hset = new HashSet<Short>();

        try {
            String[] arr;
            for (int i = 0, j = data.length(); i < j; ++i) {
                arr = data.getString(i).split(SPLIT_MASK, 4);
                if (arr.length != 4) {
                    continue;
                }

                hset.add(toShort(arr[0], arr[1]));
                hset.add(toShort(arr[2], arr[3]));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hset;
    }

    /**
     * Adds one key (a,b) per row with no reversed copy; setHelperStars looks it up as (nc of any
     * pillar, zv of the receiving pillar).
     */
    private static HashSet<Short> getStars_TenHeavenlyStems() {

        JSONArray data = Database.getInstance().fetchAllCollisions(KEY_STARS_TEN_HEAVENLY_STEMS);
        HashSet<Short> hset = new HashSet<Short>();

        try {
            String[] pair;
            for (int i = 0, j = data.length(); i < j; ++i) {
                pair = data.getString(i).split(SPLIT_MASK, 2);
                if (pair.length != 2) {
                    continue;
                }

                hset.add(toShort(pair[0], pair[1]));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hset;
    }

    /**
     * Adds one key (a,b) per row. setHelperStars tests (zv of any pillar, zv of the receiving
     * pillar), so field order matters.
     */
    private static HashSet<Short> getStars_TravelingHorse() {

        JSONArray data = Database.getInstance().fetchAllCollisions(KEY_STARS_TRAVELING_HORSE);
        HashSet<Short> hset = new HashSet<Short>();

        try {
            String[] pair;
            for (int i = 0, j = data.length(); i < j; ++i) {
                pair = data.getString(i).split(SPLIT_MASK, 2);
                if (pair.length != 2) {
                    continue;
                }

                hset.add(toShort(pair[0], pair[1]));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hset;
    }

    /**
     * Integer.valueOf throws NumberFormatException for text such as " 2" or "". The loaders catch
     * only JSONException, so this escapes class initialization as an ExceptionInInitializerError.
     */
    private static short toShort(String a, String b) {
        return toShort(Integer.valueOf(a), Integer.valueOf(b));
    }

    // Packs two byte-sized values into one short: a in the high byte, b in the low byte
    private static short toShort(int a, int b) {
        // Only the low eight bits of each value count, so 3 and 259 give the same key; for
        // example, (3, 7) gives 0x0307 = 775.
        return (short) (
                ((a & 0xFF) << 8)
                        | ((b & 0xFF))
        );
    }

    private static int toInteger(String a, String b, String c, String d) {
        return toInteger(Integer.valueOf(a), Integer.valueOf(b), Integer.valueOf(c), Integer.valueOf(d));
    }

    /**
     * Puts the first pair's short in the high 16 bits and the second pair's in the low 16 bits;
     * for example, (1, 2, 3, 4) gives 0x0102 << 16 | 0x0304 = 0x01020304.
     */
    private static int toInteger(int a, int b, int c, int d) {
        return (
                toShort(a, b) << 16
                        | toShort(c, d)
        );
    }
}
