package ru.elsatec.atp2017.content;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mingli.datetime.DateTime;
import ru.elsatec.atp2017.MeApplication;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /** "nc,zv" of each pillar: hour, day, month, year. */
    private static String pillars(JSONObject bazi) throws Exception {
        StringBuilder result = new StringBuilder();
        for (String key : SharedKeys.ARR_OBJECT_KEYS) {
            JSONObject pillar = bazi.getJSONObject(key);
            result.append(pillar.getJSONObject("top").getInt("nc")).append(',')
                    .append(pillar.getJSONObject("bottom").getInt("zv")).append(' ');
        }
        return result.toString().trim();
    }

    @Test
    public void pillarsFollowTheSexagenaryCycleAndLiChun() throws Exception {
        Database db = Database.getInstance();
        // 2017-01-01 11:00: hour 戊午, day 戊子, month 庚子, year 丙申.
        assertEquals("5,17 5,11 7,11 3,19", pillars(db.fetchBaZi(new DateTime(2017, 0, 1, 11, 0, 0), true)));
        // 2017-12-31 01:00: hour 辛丑, day 壬辰, month 壬子, year 丁酉.
        assertEquals("8,12 9,15 9,11 4,20", pillars(db.fetchBaZi(new DateTime(2017, 11, 31, 1, 0, 0), true)));
        // Li Chun is 2017-02-03 23:34: the day before has the month 辛丑 of the year 丙申, the day after
        // the month 壬寅 of the year 丁酉.
        assertEquals("8,12 3,19", pillars(db.fetchBaZi(new DateTime(2017, 1, 3, 21, 0, 0), true)).split(" ", 3)[2]);
        assertEquals("9,13 4,20", pillars(db.fetchBaZi(new DateTime(2017, 1, 4, 1, 0, 0), true)).split(" ", 3)[2]);
    }

    @Test
    public void seasonOfADateIsNamed() {
        MeApplication.instance().setTimestamp(new DateTime(2017, 5, 30, 11, 0, 0));
        assertEquals(9, SeasonChanges.instance().getSeasonIndex(MeApplication.instance().getTimestamp()));
    }

    @Test
    public void clashOfHourAndDayIsMarked() throws Exception {
        JSONObject bazi = BaZiCollisions.instance().setCollisions(
                Database.getInstance().fetchBaZi(new DateTime(2017, 0, 1, 11, 0, 0), true));
        // 午 clashes with 子: a branch clash without a stem attack.
        assertEquals(0, bazi.getJSONObject("hour").getJSONObject("bottom").getJSONObject("collisions").getInt("hour_day"));
    }
}
