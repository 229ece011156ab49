/*
 * Drives activation and sync from the settings menu. The first test opens the activation dialog.
 * Without credentials it expects a local refusal. With credentials it expects the licence server's
 * refusal, no saved sync id, and a shop page opened by the buy button. The second test saves an
 * account first and syncs from two device ids, expecting the records of both after the second
 * sync.
 */
package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import mingli.database.SynchronizationDatabase;
import mingli.sync.preferences.MingliLibPreferences;
import mingli.sync.record.Record;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.Screens;
import velsatro.app.AppGlobals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class ActivationSyncTest {

    /** Taps the dialog's button, whose listener the dialog runs on the main looper. */
    private static void click(AlertDialog dialog, int button) {
        // The button's listener runs through the main looper. Without idling, the dialog it opens
        // would not exist yet when the test looks for it.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void licenceServerRefusesAndBuyOpensTheShop() throws Exception {
        MainActivity main = Screens.startApp().get();
        main.findViewById(R.id.btn_menu_settings).performClick();
        main.findViewById(R.id.not_synced_button).performClick();
        AlertDialog activation = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the same device id that AppGlobals reports, prefixed "IMEI: ".
        assertEquals("IMEI: " + AppGlobals.getDeviceId(main), ((TextView) activation.findViewById(R.id.imeisv)).getText().toString());

        // Without a name and password, no request: the unauthorized message.
        click(activation, DialogInterface.BUTTON_NEGATIVE);
        // The latest dialog is now the message shown over the activation dialog, not the
        // activation dialog itself.
        assertEquals(main.getString(R.string.activate_unauthorized), message(ShadowAlertDialog.getLatestAlertDialog()));
        // The neutral button closes only the message, leaving activation open so it can be tried
        // again.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activation.isShowing());

        ((EditText) activation.findViewById(R.id.txt_username)).setText("anna@example.org");
        ((EditText) activation.findViewById(R.id.txt_password)).setText("secret");
        click(activation, DialogInterface.BUTTON_NEGATIVE);
        // With credentials a request is sent. The test runs the looper until the latest dialog
        // carries the server's "licence for this device not found" text.
        Screens.idleUntil(() -> message(ShadowAlertDialog.getLatestAlertDialog()).contains("Лицензия для этого устройства не найдена."));
        // A refused activation leaves the sync id empty.
        assertEquals("", MingliLibPreferences.getInstance().getSyncId());

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        click(activation, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts an activity whose data is the shop page, with the device's
        // IMEI as a query parameter.
        String shop = shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(shop, shop.startsWith("https://www.vendor.example/shop/item/496?imei="));
    }

    /**
     * Names of every stored record, in the order the database returns them.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Record record : SynchronizationDatabase.getInstance().getRecords()) {
            names.add(record.getName().toString());
        }
        return names;
    }

    @Test
    public void notesTravelBetweenTwoDevicesOfAnAccount() throws Exception {
        // Behind the licence: the account that activation would have saved.
        MingliLibPreferences account = MingliLibPreferences.getInstance();
        // The account is set and saved before the app starts. The settings menu then shows its
        // user name, as checked below.
        account.setSyncId("account-1");
        account.setUserName("Анна");
        account.setUserEmail("anna@example.org");
        account.savePrefs();

        ActivityController<MainActivity> controller = Screens.startApp();
        MainActivity main = controller.get();
        NotesTest.saveNote(controller, "Встреча", -1);
        main.findViewById(R.id.btn_menu_settings).performClick();
        assertEquals("Анна", ((TextView) main.findViewById(R.id.user_name_text_view)).getText().toString());
        main.findViewById(R.id.sync_button_layout).performClick();
        // The first sync has finished once a sync time above zero is stored.
        Screens.idleUntil(() -> MingliLibPreferences.getInstance().getSyncTime() > 0);

        // A second device of the account, with a note of its own, syncs too.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("222");
        SynchronizationDatabase.getInstance().deleteAllRecords();
        main.findViewById(R.id.btn_menu1).performClick();
        NotesTest.saveNote(controller, "Вторая", -1);
        main.findViewById(R.id.btn_menu_settings).performClick();
        main.findViewById(R.id.sync_button_layout).performClick();
        // Two records mean the other device's note came back from the server alongside the one
        // saved here.
        Screens.idleUntil(() -> names().size() == 2);
        assertTrue(names().toString(), names().contains("Встреча") && names().contains("Вторая"));
    }
}
