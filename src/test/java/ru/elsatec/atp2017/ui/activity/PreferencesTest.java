/*
 * Opens the preferences from the main menu and checks what its settings do to the rest of the app.
 * One test picks a city for mean solar time, sees the hour label on the main screen move, then
 * checks that the zone survives its dialog and a pause. The other goes through the zone list, the
 * longitude input rules and the system spinner. Both call openPreferences and then meanSolarTime,
 * which waits until the place fields are shown before they are touched.
 */
package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import calvino.utils.TimezoneAdapterFixed;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import mingli.sync.preferences.MainPrefs;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.Screens;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class PreferencesTest {

    /**
     * Opens the settings menu and clicks its entry at position 1, which must start
     * PreferencesActivity for Screens.follow to return it.
     */
    static PreferencesActivity openPreferences(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_menu_settings).performClick();
        ((ListView) main.findViewById(R.id.menu_list_view)).performItemClick(null, 1, 1);
        return Screens.follow(main, PreferencesActivity.class);
    }

    /** Chooses the time mode, and waits for its place fields. */
    private static void meanSolarTime(PreferencesActivity preferences) throws Exception {
        ((Spinner) preferences.findViewById(R.id.spn_time_mode)).setSelection(MainPrefs.USE_MEAN_SOLAR_TIME);
        // The place fields appear only once the spinner's choice has been handled, hence the wait
        // instead of an immediate check.
        Screens.idleUntil(() -> preferences.findViewById(R.id.host_preferences).getVisibility() == View.VISIBLE);
    }

    private static String label(MainActivity main) {
        return ((TextView) main.findViewById(R.id.btn_calendar_period)).getText().toString();
    }

    @Test
    public void cityForMeanSolarTimeMovesTheHoursPeriod() throws Exception {
        ActivityController<MainActivity> controller = Screens.startApp();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_menu1).performClick();
        // Read before any place is set, so that the test can show later that applying the city
        // changed it.
        String beijing = label(main);
        PreferencesActivity preferences = openPreferences(main);
        assertEquals("Городов в базе: 10", ((TextView) preferences.findViewById(R.id.txt_count_cities)).getText().toString());

        meanSolarTime(preferences);
        AutoCompleteTextView city = preferences.findViewById(R.id.txt_city_name);
        city.requestFocus();
        city.setText("Мос");
        // Typing "Мос" filters the adapter, which may finish later, so the test waits for exactly
        // one match.
        Screens.idleUntil(() -> city.getAdapter().getCount() == 1);
        // The user taps the city in the drop-down list, which holds the field's adapter.
        ListView dropDown = new ListView(preferences);
        dropDown.setAdapter(city.getAdapter());
        // The field's own listener gets a parent holding the same adapter, and position 0, the
        // only match.
        city.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        assertEquals("Москва", city.getText().toString());
        assertEquals("55.7558", ((EditText) preferences.findViewById(R.id.txt_latitude)).getText().toString());
        assertTrue(((TextView) preferences.findViewById(R.id.btn_timezone)).getText().toString().contains("+3:00"));

        preferences.findViewById(R.id.btn_menu_apply).performClick();
        Screens.returnTo(controller, preferences);
        // 23:00 of the mean solar time at 37.6° east is 23:29 in Moscow.
        assertNotEquals(beijing, label(main));
        // Worked: 37.6173° × 4 minutes per degree is about 150.5 minutes, so 23:00 of mean solar
        // time is about 20:29.5 UTC, or 23:29 at UTC+3. The label also serves as the failure
        // message.
        assertTrue(label(main), label(main).contains("23:29"));

        // The zone list looked at and closed, another app, back: the zone keeps its summer time.
        ActivityController<PreferencesActivity> again = Robolectric.buildActivity(PreferencesActivity.class).setup();
        String zone = ((TextView) again.get().findViewById(R.id.btn_timezone)).getText().toString();
        again.get().findViewById(R.id.btn_timezone).performClick();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Pause, stop, restart and resume stand for leaving to another app and coming back.
        // Neither this nor dismissing the list may change the zone text or clear the summer-time
        // flag.
        again.pause().stop().restart().resume();
        assertEquals(zone, ((TextView) again.get().findViewById(R.id.btn_timezone)).getText().toString());
        assertTrue(MainPrefs.getUseDST());
    }

    @Test
    public void timeZoneListStartsWithAutoAndSystemIsKept() throws Exception {
        MainActivity main = Screens.startApp().get();
        // A July date.
        MainPrefs.getPrefs().edit().putLong(MainPrefs.KEY_CURRENT_TIMESTAMP, 1500000000000L).commit();
        PreferencesActivity preferences = openPreferences(main);
        meanSolarTime(preferences);
        preferences.findViewById(R.id.btn_timezone).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView zones = dialog.getListView();
        // The dialog's rows are laid out later, so the test waits for the first child before
        // clicking.
        Screens.idleUntil(() -> zones.getChildCount() > 0);
        zones.getChildAt(zones.getChildCount() - 1).performClick();
        TimezoneAdapterFixed all = (TimezoneAdapterFixed) ((android.widget.HeaderViewListAdapter) zones.getAdapter()).getWrappedAdapter();
        // assertSame checks identity: the first row's name must be the AUTO constant itself, not
        // just an equal string.
        assertSame(MainPrefs.AUTO, all.getItem(0).mDisplayName);
        assertTrue(all.getCount() > 20);
        // Berlin picked from the whole list, without summer time: its standard offset in July.
        zones.performItemClick(null, all.getRowById("Europe/Berlin"), 0);
        String zone = ((TextView) preferences.findViewById(R.id.btn_timezone)).getText().toString();
        // +1:00 is Berlin's standard offset; with summer time in July it would read +2:00.
        assertTrue(zone, zone.startsWith("UTC +1:00"));

        // A lone minus sign is no number: the field is cleared, once it loses focus.
        EditText longitude = preferences.findViewById(R.id.txt_longitude);
        longitude.setText("-");
        // onFocusChange is called directly with false to run the check made when the field loses
        // focus.
        preferences.onFocusChange(longitude, false);
        assertEquals("", longitude.getText().toString());
        // A longitude past 180° is brought back into range.
        longitude.setText("200.12345");
        preferences.onFocusChange(longitude, false);
        // 200.12345 comes back as 20.123, with three decimal places kept.
        assertEquals("20.123", longitude.getText().toString());

        ((Spinner) preferences.findViewById(R.id.spn_system)).setSelection(MainPrefs.SYSTEM_CHAI_BU);
        // Choosing Chai Bu and applying it turns isZhiRun off.
        preferences.findViewById(R.id.btn_menu_apply).performClick();
        assertFalse(MainPrefs.isZhiRun());
    }
}
