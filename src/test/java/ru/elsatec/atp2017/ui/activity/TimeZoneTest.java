package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mingli.datetime.DateTime;
import mingli.sync.preferences.MainPrefs;
import ru.elsatec.atp2017.Screens;

/**
 * The local period of a BaZi hour in mean solar time, in a zone chosen in the preferences, with
 * and without its daylight saving time.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneTest {

    private static String period(String zone, String longitude, boolean useDst) {
        MainPrefs.getPrefs().edit().putInt(MainPrefs.KEY_TIME_MODE, MainPrefs.USE_MEAN_SOLAR_TIME)
                .putString(MainPrefs.KEY_LONGITUDE, longitude).putString(MainPrefs.KEY_TIMEZONE, zone)
                .putBoolean(MainPrefs.KEY_USE_DST, useDst).commit();
        MainPrefs.setUseDST(useDst);
        return new DateTime(2017, 5, 21, 11, 0, 0).toTimeString();
    }

    @Test
    public void summerTimeMovesTheHourButNotInRussia() throws Exception {
        Screens.startApp();
        // 11:00 of the mean solar time at 13.4° east is 10:06 UTC.
        assertEquals("11:06 — 13:06", period("Europe/Berlin", "13.4", false));
        assertEquals("12:06 — 14:06", period("Europe/Berlin", "13.4", true));
        // Moscow keeps UTC+3 all year, whatever the device's time zone data says.
        assertEquals("11:29 — 13:29", period("Europe/Moscow", "37.6173", true));
    }
}
