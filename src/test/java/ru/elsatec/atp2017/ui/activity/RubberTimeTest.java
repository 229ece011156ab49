package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mingli.datetime.DateTime;
import mingli.sync.preferences.MainPrefs;
import ru.elsatec.atp2017.Screens;

/**
 * The local period of a BaZi hour in rubber time, with the place saved as the preferences'
 * Apply saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class RubberTimeTest {

    private static void place(String latitude, String longitude) {
        MainPrefs.getPrefs().edit().putInt(MainPrefs.KEY_TIME_MODE, MainPrefs.USE_RUBBER_TIME)
                .putString(MainPrefs.KEY_LATITUDE, latitude).putString(MainPrefs.KEY_LONGITUDE, longitude)
                .putString(MainPrefs.KEY_TIMEZONE, "Europe/Moscow").putBoolean(MainPrefs.KEY_USE_DST, false).commit();
        MainPrefs.setUseDST(false);
    }

    /** Minutes after midnight at which the Rabbit hour (05:00 slot) of that day begins. */
    private static int rabbitStart(int month, int day) {
        DateTime start = new DateTime(2017, month, day, 5, 0, 0).toLocalTimePeriod().first;
        return start.getHours() * 60 + start.getMinutes();
    }

    @Test
    public void rabbitHourFollowsSunriseAndFallsBackPastThePolarCircle() throws Exception {
        Screens.startApp();
        place("55.7558", "37.6173");
        // Moscow: sunrise at 03:44 in June, after a night of 6.5 hours, and at 08:58 in December,
        // after one of 17 hours; the Rabbit hour starts a twelfth of the night before.
        assertEquals(3 * 60 + 11, rabbitStart(5, 21), 3);
        assertEquals(7 * 60 + 33, rabbitStart(11, 21), 3);

        // Murmansk, past 67°: mean solar time, 05:00 at 33.08° east being 05:47 in Moscow.
        place("68.9585", "33.0827");
        assertEquals(5 * 60 + 47, rabbitStart(5, 21));
    }
}
