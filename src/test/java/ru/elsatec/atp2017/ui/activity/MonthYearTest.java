package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import mingli.datetime.DateTime;
import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.Screens;
import ru.elsatec.atp2017.ui.view.calendar.CellCalendar;

/**
 * The month and year views, behind the licence check: the tests set the time as the app does once
 * filterTimestamp accepts it, and check the top buttons as a month note opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonthYearTest {

    private static String starsText(MainActivity main) {
        return Screens.text(main.findViewById(R.id.stars_cells)).replace("\n", " ").trim();
    }

    @Test
    public void monthViewShowsDayPillarsStarsAndPicksADay() throws Exception {
        MainActivity main = MainActivityTest.startMain();
        MeApplication.instance().setTimestamp(new DateTime(2017, 2, 15, 11, 0, 0));
        ((RadioGroup) main.findViewById(R.id.host_radio_top)).check(R.id.btn_radio_month);
        Screens.save(main.getWindow().getDecorView(), "month");
        // March 2017 after Jing Zhe: the month 癸卯, year star 1, month star 7.
        String label = ((TextView) main.findViewById(R.id.btn_calendar_period)).getText().toString();
        assertTrue(label, label.contains("癸") && label.contains("卯"));
        assertTrue(starsText(main), starsText(main).startsWith("9 6 5 2 7 4"));

        // 1 March 2017 is a Wednesday: the third cell of the first week row.
        ViewGroup calendar = main.findViewById(R.id.view_calendar);
        CellCalendar first = (CellCalendar) ((TableRow) calendar.getChildAt(1)).getChildAt(2);
        first.performClick();
        assertEquals(1, MeApplication.instance().getTimestamp().get(DateTime.DAY_OF_MONTH));
        // From the day picked, a month back: February, which lite refuses with its notice.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(R.id.btn_calendar_prev).performClick();
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.alert_date_selection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void yearViewShowsTheYearsStars() throws Exception {
        MainActivity main = MainActivityTest.startMain();
        ((RadioGroup) main.findViewById(R.id.host_radio_top)).check(R.id.btn_radio_year);
        Screens.save(main.getWindow().getDecorView(), "year");
        assertEquals("9 5 7 8 1 3 4 6 2", starsText(main));
    }
}
