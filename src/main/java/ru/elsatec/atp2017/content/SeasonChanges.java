/*
 * Answers questions about season changes: which season is current, when the next one starts, and
 * how a date's season label reads. The singleton loads the stored change timestamps from Database
 * once. It names them in turn from the season_names resource, starting at the first February entry
 * of PERIOD_YEAR. Instance queries find the entry for a date's month and read it with its two
 * neighbours, and adjustTime shifts the stored times into the selected zone.
 * buildSeasonDescription instead takes the month's two change times from SeasonsDatabase and
 * builds an HTML label.
 */
package ru.elsatec.atp2017.content;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import mingli.database.SeasonsDatabase;
import mingli.datetime.DateTime;
import mingli.sync.preferences.MainPrefs;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;

public class SeasonChanges {
    /**
     * Eight hours in milliseconds, the Beijing offset from UTC, used by adjustTime.
     */
    private final static long BEIJING_UTC_OFFSET = 28800000L;
    
    public static final String IMG_CHANGE_OF_SEASON = "ic_season";

    /**
     * Result of buildSeasonDescription: seasonId holds the 1-based coming-season number from 1 to
     * 24, and text holds the HTML label.
     */
    public static class SeasonDescriptionData {
        public int seasonId;
        public DateTime dateTime;
        public String text;

        public SeasonDescriptionData(int seasonId, DateTime dateTime,
                String text) {
            this.seasonId = seasonId;
            this.dateTime = dateTime;
            this.text = text;
        }
    };

    private static SeasonChanges mInstance;
    /**
     * Filled once by the constructor, with one entry per stored change in the order Database
     * returns them; getSeasonsForMonth reads neighbours by position in this order.
     */
    private final ArrayList<SeasonData> mSeasonsData;

    private class SeasonData {
        long time;
        String name;
        String dateString;
    }

    private SeasonChanges() {
        mSeasonsData = new ArrayList<>();
        initSeasonChanges();
    }

    public static synchronized SeasonChanges instance() {
        if (mInstance == null)
            mInstance = new SeasonChanges();

        return mInstance;
    }

    public String getCurrentSeasonName() {
        String name = null;

        DateTime localTime = MeApplication.instance().getTimestamp().toLocalTime();
        long currentTimeMillis = localTime.getTimeInMillisFromString();
        SeasonData[] seasonsForCurrentMonth = getSeasonsForMonth(localTime);

        // The window is previous, this month's and next change. Before the middle change the
        // previous name holds; from the middle change up to and including the next one, the middle
        // name holds; after that, the next name; with no window the result is null.
        if (seasonsForCurrentMonth != null && seasonsForCurrentMonth.length != 0)
            if (currentTimeMillis < adjustTime(seasonsForCurrentMonth[1].time))
                name = seasonsForCurrentMonth[0].name;
            else if (currentTimeMillis >= adjustTime(seasonsForCurrentMonth[1].time)
                    && currentTimeMillis <= adjustTime(seasonsForCurrentMonth[2].time))
                name = seasonsForCurrentMonth[1].name;
            else
                name = seasonsForCurrentMonth[2].name;

        return name;
    }

    // get current season for selected date
    public DateTime getCurrentSeasonDate(DateTime datetime) {
        DateTime dt = null;

        SeasonData[] seasonsForCurrentMonth = getSeasonsForMonth(datetime);
        int selectedDate = datetime.getDate();
        Log.d("getCurrentSeasonDate", datetime.toString());

        if (seasonsForCurrentMonth == null) {
            Log.e("seasons", "NULL");
            return null;
        }

        for (int i = 0; i < seasonsForCurrentMonth.length; i++) {
            // Only the day of month is compared, so the first window entry whose adjusted day
            // matches wins, whatever its month; with no match the result is null.
            if (selectedDate == adjustDateTime(seasonsForCurrentMonth[i].time).getDate()) {
                dt = adjustDateTime(seasonsForCurrentMonth[i].time);
                break;
            }
        }

        return dt;
    }

    public int getSeasonIndex(DateTime dt) {
        String curSeasonName = getCurrentSeasonName();
        String[] arrNames = MeApplication.instance().getApplicationContext().getResources()
                .getStringArray(R.array.season_names);

        // The name is matched case-insensitively against season_names; a null name or no match
        // gives -1.
        if (curSeasonName != null)
            for (int i = 0; i < arrNames.length; i++)
                if (arrNames[i].equalsIgnoreCase(curSeasonName)) {
                    return i;
                }

        return -1;
    }

    // return time in java current time zone
    public DateTime getNextSeasonDate(DateTime datetime) {
        long currentTimeMillis = datetime.getTimeInMillisFromString();
        SeasonData[] seasonsForCurrentMonth = getSeasonsForMonth(datetime);

        // The stored times are compared unadjusted here, and only the returned date is adjusted;
        // past the last change in the window, or with no window, the result is null.
        if (seasonsForCurrentMonth != null && seasonsForCurrentMonth.length != 0)

            if (currentTimeMillis < seasonsForCurrentMonth[1].time)
                return adjustDateTime(seasonsForCurrentMonth[1].time);

            else if (currentTimeMillis >= seasonsForCurrentMonth[1].time
                    && currentTimeMillis <= seasonsForCurrentMonth[2].time)
                return adjustDateTime(seasonsForCurrentMonth[2].time);

        return null;
    }

    public int getNextSeasonNumber(DateTime datetime) {

        long currentTimeMillis = datetime.getTimeInMillisFromString();
        SeasonData[] seasonsForCurrentMonth = getSeasonsForMonth(datetime);

        // Gives the window position of the next change: 1 before the middle change, 2 up to the
        // last change, and 0 after it or when no window is found.
        if (seasonsForCurrentMonth != null && seasonsForCurrentMonth.length != 0)

            if (currentTimeMillis < adjustTime(seasonsForCurrentMonth[1].time))
                return 1;

            else if (currentTimeMillis >= adjustTime(seasonsForCurrentMonth[1].time)
                    && currentTimeMillis <= adjustTime(seasonsForCurrentMonth[2].time))
                return 2;

        return 0;
    }

    public static SeasonDescriptionData buildSeasonDescription(Context context,
            DateTime datetime, boolean isDaySelected) {

        Pair<DateTime, DateTime> localPeriod = datetime.toLocalTimePeriod();

        Pair<Long, Long> localTimePeriod = Pair.create(localPeriod.first.getTimeInMillis(),
                localPeriod.second.getTimeInMillis());

        Pair<Long, Long> seasonTimePair = SeasonsDatabase.getInstance()
                .fetchCurrentSeasonByMonth(datetime.getTimeInMillis());

        Pair<DateTime, DateTime> regionSeasonPair = Pair.create(new DateTime(seasonTimePair.first,
                false).toSelectedTZ(), new DateTime(seasonTimePair.second, false)
                .toSelectedTZ());

        String[] seasonsNamesTmp = context.getResources().getStringArray(R.array.season_names);

        // set (local) date of time targeted for checking change of season
        DateTime dateTime = localPeriod.first.getDate() == localPeriod.second.getDate() ? 
                localPeriod.second : localPeriod.first;
        
        // define that can day be a start of season
        DateTime seasonChangeDate = regionSeasonPair.first;
        // A change counts only if one of the month's two change times falls on the checked day and
        // month; dateTime is the period's end when start and end share a day number, and its start
        // otherwise.
        if (dateTime.getDate() == regionSeasonPair.first.getDate()
                && dateTime.getMonth() == regionSeasonPair.first.getMonth())
            seasonChangeDate = regionSeasonPair.first;
        else if (dateTime.getDate() == regionSeasonPair.second.getDate()
                && dateTime.getMonth() == regionSeasonPair.second.getMonth())
            seasonChangeDate = regionSeasonPair.second;
        else
            seasonChangeDate = null;

        StringBuilder sb = new StringBuilder();
        // add change-of-season icon if needed
        if (seasonChangeDate != null) {
			// A match that lies in a month before the period start is replaced by the month's
			// second change time.
			if (seasonChangeDate.getMonth() < localPeriod.first.getMonth())
				seasonChangeDate = regionSeasonPair.second;
			
			// && binds tighter than ||, so the icon is added for a selected day in the period
			// end's month, or, when no day is selected, when the period ends after the change;
			// otherwise the first change is used.
			if (isDaySelected && seasonChangeDate.getMonth() == localPeriod.second.getMonth()
					|| !isDaySelected && localPeriod.second.after(seasonChangeDate)) {
				sb.append("<img src='"+IMG_CHANGE_OF_SEASON+"' /> &nbsp;");
			} else
				seasonChangeDate = regionSeasonPair.first;
		} else
			seasonChangeDate = regionSeasonPair.first;

        // define season names accordingly month and day
        int month = seasonChangeDate.getMonth();
        int day = seasonChangeDate.getDate();
        // getMonth is zero-based, so January, month 0, is counted as 12 and comes last in the
        // year.
        if (month == 0)
            month = 12;
        
        // Each month has two seasons, split at the 15th, so comingSeason runs from 1 to 24. For
        // example, 4 February (month 1) gives 2 - 1 = 1, and 20 January (month 12) gives 24.
        int comingSeason = month * 2 - (day < 15 ? 1 : 0);
        int goingSeason = -1;
        // The going season is named only when the selected day is the change day or the period
        // strictly spans the change. It is one index before comingSeason - 1, and comingSeason 1
        // wraps to index 23.
        if (isDaySelected && dateTime.getMonth() == seasonChangeDate.getMonth()
                && dateTime.getDate() == seasonChangeDate.getDate()
                || localPeriod.first.before(seasonChangeDate)
                && localPeriod.second.after(seasonChangeDate))
            goingSeason = comingSeason - 1 == 0 ? 23 : comingSeason - 2;

        // Names are read at comingSeason - 1 and at goingSeason, so season_names needs at least 24
        // entries.
        String seasonDescriptionLabel = String.format("%s%s", goingSeason == -1 ? "" :
                seasonsNamesTmp[goingSeason] + " \u2192 <br><b>", seasonsNamesTmp[comingSeason - 1]);
        
        seasonDescriptionLabel += goingSeason == -1 ? "" : "</b>";

        sb.append(String.format("<b>%s</b>: %s",
                context.getResources().getString(R.string.label_season),
                seasonDescriptionLabel));

        return new SeasonDescriptionData(comingSeason, seasonChangeDate, sb.toString());
    }

    private SeasonData[] getSeasonsForMonth(DateTime datetime) {

        // A year before PERIOD_YEAR is moved to January of PERIOD_YEAR by changing the passed
        // DateTime itself.
        if (datetime.getYear() < ContentManager.PERIOD_YEAR) {

            datetime.set(Calendar.YEAR, ContentManager.PERIOD_YEAR);
            datetime.set(Calendar.MONTH, 0); // January
        }

        // year-month key, formatted with US locale digits
        String selectedDateAsString = String.format(Locale.US, "%d-%02d", datetime.getYear(),
                datetime.getMonth() + 1);

        for (int i = 0; i < mSeasonsData.size(); i++) {

            SeasonData sd = mSeasonsData.get(i);

            // The first entry whose string contains the year-month key is taken; it must have an
            // entry on each side, because both neighbours are read.
            if (sd.dateString.contains(selectedDateAsString)) {

                return new SeasonData[] { mSeasonsData.get(i - 1), sd, mSeasonsData.get(i + 1) };
            }
        }

        return null;
    }

    private void initSeasonChanges() {
        ArrayList<String> dtSeasonsStr = Database.getInstance().fetchAllSeasonChanges();

        ArrayList<String> seasonsNames = new ArrayList<>();
        String[] seasonsNamesTmp = MeApplication.instance().getApplicationContext().getResources()
                .getStringArray(R.array.season_names);

        for (int i = 0; i < dtSeasonsStr.size(); i++) {
            seasonsNames.add("");
        }

        int addIndex = 0;
        // to set season names quickly we need to find the start date
        // (February date accordingly Beijing Time)
        String selectedDateAsString = String.format(Locale.US, "%d-%02d",
                ContentManager.PERIOD_YEAR, 2);
        
        // Finds the first February entry of PERIOD_YEAR; if there is none, addIndex ends at the
        // list size, the naming loop never runs, and every name stays empty.
        while (addIndex < dtSeasonsStr.size()
                && !dtSeasonsStr.get(addIndex).contains(selectedDateAsString))
            addIndex++;

        // indicator of season indexes from String array
        int seasonNameIndex = 0;
        // upper bound of the current pass; after wrapping to the list start it becomes the start index
        int count = dtSeasonsStr.size();

        int i = addIndex;
        while (i < count) {
            seasonsNames.set(i, seasonsNamesTmp[seasonNameIndex % seasonsNamesTmp.length]);

            // count equals the list size only on the first pass, so the wrap happens once; with
            // addIndex 0, count becomes 0 and the loop ends there.
            if (i == dtSeasonsStr.size() - 1 && count == dtSeasonsStr.size()) {
                // reached the end of the list: continue from its beginning up to the start date
                i = -1;
                // the entries before the start date end with the last name
                seasonNameIndex = seasonsNamesTmp.length - addIndex - 1;
                // After the increments below, entry 0 gets name index length - addIndex, so the
                // entries before the start end with the last name. For example, 24 names and
                // addIndex 3 give entries 0, 1 and 2 the names 21, 22 and 23.
                count = addIndex;
            }

            i++;
            seasonNameIndex++;
        }

        // add (season's time + its name) pairs into ArrayList<SeasonData>
        // (mSeasonsData)
        for (int k = 0; k < dtSeasonsStr.size(); k++) {
            SeasonData sd = new SeasonData();
            sd.time = DateTime.getTimeInMillisFromString(dtSeasonsStr.get(k));
            sd.dateString = dtSeasonsStr.get(k);
            sd.name = seasonsNames.get(k);
            mSeasonsData.add(sd);
        }
    }

    private long adjustTime(long time) {
        // Outside Beijing mode, the time is shifted by Beijing's offset minus the fixed zone's
        // offset at that instant. For example, +3 hours gives 28800000 - 10800000 = 18000000, so 5
        // hours are subtracted.
        long timeCorrection = MainPrefs.isBeijingTimeMode() ? 0 : 
                BEIJING_UTC_OFFSET - MainPrefs.getTimeZoneFixed().getOffset(time, true);
        
        return time - timeCorrection;
    }
    
    private DateTime adjustDateTime(long time) {
        return new DateTime(adjustTime(time), false);
    }
}
