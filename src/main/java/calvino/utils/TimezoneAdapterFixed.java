/*
 * Holds the rows of a time zone picker and rebuilds them in refresh whenever the mode, the current
 * zone or the list flags change. Rows are plain id and label pairs; getView adds each zone's
 * present offset from TimeZoneFixed, and the Auto row also names the zone saved as the original
 * one. Recently applied zones live in the shared preferences as one comma-joined string, newest
 * first, which saveRecentTimezone updates and the initial list reads.
 */
package calvino.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import mingli.library.R;
import mingli.sync.preferences.MainPrefs;

/**
 * The time zones of the preferences' time zone dialog, with their offsets from TimeZoneFixed.
 * The initial list holds the current zone and the recently applied ones; the full list starts
 * with the "Auto" row (the zone of the chosen city, with its daylight saving time), then every
 * zone of R.array.timezone_values, then the current, the city's and the device's zones where the
 * array lacks them.
 */
public class TimezoneAdapterFixed extends ArrayAdapter<TimezoneAdapterFixed.TimezoneRowFixed> {

    /**
     * Holds the recent zone ids joined by commas, newest first, at most MAX_RECENT_TIMEZONES of
     * them.
     */
    private static final String KEY_RECENT_TIMEZONES = "prefs_recent_timezones";
    private static final int MAX_RECENT_TIMEZONES = 5;

    /**
     * mDisplayName is a label from R.array.timezone_labels, the bare id, or the MainPrefs.AUTO
     * object itself, which marks the Auto row.
     */
    public static class TimezoneRowFixed {
        public String mId;
        public String mDisplayName;

        TimezoneRowFixed(String id, String displayName) {
            mId = id;
            mDisplayName = displayName;
        }
    }

    private final List<String> mLabels;
    private final List<String> mValues;
    private String mCurrentTimezone;
    private boolean mAllTimezones;
    private boolean mWithCurrent = true;

    public TimezoneAdapterFixed(Context context, String currentTimezoneId) {
        super(context, R.layout.layout_timezones_list, R.id.text1);
        // Labels and values are parallel arrays: displayName pairs them by index.
        mLabels = Arrays.asList(context.getResources().getStringArray(R.array.timezone_labels));
        mValues = Arrays.asList(context.getResources().getStringArray(R.array.timezone_values));
        mCurrentTimezone = currentTimezoneId;
        refresh();
    }

    public void showAllTimezones() {
        mAllTimezones = true;
        refresh();
    }

    /**
     * @param withCurrent whether the current zone heads the list of recent zones.
     */
    public void showInitialTimezones(boolean withCurrent) {
        mAllTimezones = false;
        mWithCurrent = withCurrent;
        refresh();
    }

    public void setCurrentTimezone(String id) {
        mCurrentTimezone = id;
        refresh();
    }

    /**
     * Moves an id already listed to the front rather than duplicating it, then trims the tail:
     * with "A,B,C,D,E" saved, saving C gives "C,A,B,D,E" and saving F gives "F,A,B,C,D". The shown
     * rows change only at the next refresh.
     */
    public void saveRecentTimezone(String id) {
        List<String> recent = getRecentTimezones();
        recent.remove(id);
        recent.add(0, id);
        while (recent.size() > MAX_RECENT_TIMEZONES) {
            recent.remove(recent.size() - 1);
        }
        MainPrefs.getPrefs().edit().putString(KEY_RECENT_TIMEZONES, TextUtils.join(",", recent)).commit();
    }

    /**
     * @return the row of the zone in the list shown, the "Auto" row aside, or -1.
     */
    public int getRowById(String id) {
        // The Auto row carries the original zone's id, so it is skipped to find that zone's own
        // row further down.
        for (int i = 0; i < getCount(); i++) {
            TimezoneRowFixed row = getItem(i);
            if (row.mDisplayName != MainPrefs.AUTO && row.mId.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TimezoneRowFixed row = getItem(position);
        // The Auto row shows as "Auto (label of the original zone)"; the other rows show their
        // label or id.
        String name = row.mDisplayName == MainPrefs.AUTO
                ? MainPrefs.AUTO + " (" + displayName(getOriginalTimezone()) + ")" : row.mDisplayName;
        ((TextView) view.findViewById(R.id.text1)).setText(
                String.format("%s  UTC%s", name, formatOffset(TimeZoneFixed.getTimeZone(row.mId).getOffset(System.currentTimeMillis()))));
        return view;
    }

    private void refresh() {
        // Keeps clear and each add from notifying on their own; the one notifyDataSetChanged at
        // the end redraws once.
        setNotifyOnChange(false);
        clear();
        List<String> ids = new ArrayList<>();
        if (mAllTimezones) {
            // Added before the dedup loop, so its id is not in added and the same zone still gets
            // a plain row later.
            add(new TimezoneRowFixed(getOriginalTimezone(), MainPrefs.AUTO));
            ids.addAll(mValues);
            ids.add(mCurrentTimezone);
            ids.add(getOriginalTimezone());
            ids.add(TimeZone.getDefault().getID());
        } else {
            if (mWithCurrent) {
                ids.add(mCurrentTimezone);
            }
            ids.addAll(getRecentTimezones());
        }
        // Keeps only the first occurrence of each id, so the current, the original and the device
        // zone add a row only if the array lacks them.
        List<String> added = new ArrayList<>();
        for (String id : ids) {
            if (!added.contains(id)) {
                added.add(id);
                add(new TimezoneRowFixed(id, displayName(id)));
            }
        }
        notifyDataSetChanged();
    }

    private String displayName(String id) {
        int idx = mValues.indexOf(id);
        // A zone missing from the array is shown by its raw id.
        return idx >= 0 ? mLabels.get(idx) : id;
    }

    private static String getOriginalTimezone() {
        SharedPreferences prefs = MainPrefs.getPrefs();
        // Without a saved original zone, the device's zone stands in.
        return prefs.getString("prefs_original_timezone", TimeZone.getDefault().getID());
    }

    private static List<String> getRecentTimezones() {
        String recent = MainPrefs.getPrefs().getString(KEY_RECENT_TIMEZONES, "");
        // An empty string gives an empty list, since split would give one empty id; the copy is
        // needed because saveRecentTimezone adds and removes, which the fixed-size Arrays.asList
        // view rejects.
        return new ArrayList<>(recent.isEmpty() ? new ArrayList<String>() : Arrays.asList(recent.split(",")));
    }

    private static String formatOffset(int offset) {
        // Milliseconds to whole minutes, sign kept apart: -12600000 gives 210 minutes and "-3:30",
        // 19800000 gives "+5:30", 0 gives "+0:00".
        int minutes = Math.abs(offset) / 60000;
        return String.format("%s%d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }
}
