/*
 * Starts the app through the splash screen and checks the main screen. It covers the first start's
 * downloads, the day and hour descriptions, and the lite edition's refusal of dates outside its
 * range. It also checks that a tap on a blank part of the open menu's header neither opens the
 * date picker nor closes the menu.
 */
package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import mingli.sync.preferences.MainPrefs;
import mingli.ui.DatePickerDialog;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.Screens;
import stubs.StandIns;
import velsatro.app.AppGlobals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class MainActivityTest {

    /**
     * Package-private so MonthYearTest can start the app the same way.
     */
    static MainActivity startMain() throws Exception {
        return Screens.startApp().get();
    }

    private static String label(MainActivity main) {
        return ((TextView) main.findViewById(R.id.btn_calendar_period)).getText().toString();
    }

    private static String description(MainActivity main) {
        return ((TextView) main.findViewById(R.id.view_descr)).getText().toString();
    }

    @Test
    public void firstStartFetchesCitiesAndOpensTheDay() throws Exception {
        // Done by hand here instead of through startApp, so the splash screen can be checked
        // before following it.
        StandIns.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The version text is "v. " then version name, then the version code in brackets.
        assertEquals("v. 1.0.2 (18)", ((TextView) splash.findViewById(R.id.splash_app_version_text_view)).getText().toString());

        // By the time the splash screen asks for the main screen, the city database file must be
        // non-empty and an update date stored.
        MainActivity main = Screens.follow(splash, MainActivity.class);
        assertTrue(new File(AppGlobals.DB_PATH, "geo_mingli.sqlite").length() > 0);
        assertTrue(MainPrefs.getUpdateDate() > 0);
        assertTrue(label(main), label(main).startsWith("31 декабря"));
    }

    @Test
    public void dayViewDescribesTheDay() throws Exception {
        String text = description(startMain());
        // 2017-12-31: lunar day 14, the Dragon day clashes with the Dog, officer 5 (Stable).
        assertTrue(text, text.contains("Лунный день: 14"));
        assertTrue(text, text.contains("Против: Собака"));
        assertTrue(text, text.contains("5. Стабильность"));
    }

    @Test
    public void hourViewShowsThePeriodAndTheHour() throws Exception {
        MainActivity main = startMain();
        // btn_menu1 switches to the hour view. Its label shows the hour's start and the
        // description names the hour.
        main.findViewById(R.id.btn_menu1).performClick();
        assertTrue(label(main), label(main).contains("23:00"));
        assertTrue(description(main), description(main).contains("Поздняя Крыса"));
    }

    @Test
    public void liteEditionKeepsToItsDates() throws Exception {
        MainActivity main = startMain();
        // Stepping back from the opening day is refused. An alert explains why, and the label
        // stays on the same day.
        main.findViewById(R.id.btn_calendar_prev).performClick();
        // 30 December can't be chosen without activation.
        assertEquals(main.getString(R.string.alert_date_selection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(label(main), label(main).startsWith("31 декабря"));

        // Called directly with a null picker. The month is 0-based, so 0 gives the January label
        // checked next.
        main.onDateSet(null, 2017, 0, 1);
        assertTrue(label(main), label(main).startsWith("1 января"));
        assertTrue(description(main), description(main).contains("Лунный день: 4"));
    }

    @Test
    public void aTapOnTheOpenMenuStaysInIt() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btn_menu_settings).performClick();
        // Lets the menu finish opening and laying out before the header's position is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A blank part of the menu's header, over the date label.
        View header = main.findViewById(R.id.header_layout);
        // Taps 10 px left of the header's right edge and 10 px below its top, measured in screen
        // coordinates.
        int[] at = new int[2];
        header.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // A down then an up with the same time and place make a tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + header.getWidth() - 10, at[1] + 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // mMenu is read directly through package access; it must stay visible after the tap.
        assertEquals(View.VISIBLE, main.mMenu.getVisibility());
    }
}
