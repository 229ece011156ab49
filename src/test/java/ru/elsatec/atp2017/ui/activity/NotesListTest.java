/*
 * Saves two notes, one without a name, then opens the notes list from the settings menu. Through
 * the list it searches, edits a comment, opens a note back on the main screen and deletes a note
 * after confirmation. Each step waits on the looper or on the record count, because the list and
 * the database change after the actions that trigger them.
 */
package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import mingli.database.SynchronizationDatabase;
import mingli.ui.activity.RecordActivity;
import mingli.ui.activity.RecordsListActivity;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.Screens;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class NotesListTest {

    /**
     * The list has one more child than there are notes (three children for two notes), so note row
     * is child row + 1. It is passed as position row + 1 with id row.
     */
    private static void popup(ListView list, int row, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row + 1), row + 1, row);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the chosen menu item instead of tapping it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void notesAreListedSearchedOpenedEditedAndDeleted() throws Exception {
        ActivityController<MainActivity> controller = Screens.startApp();
        MainActivity main = controller.get();
        NotesTest.saveNote(controller, "Встреча", -1);
        main.findViewById(R.id.btn_menu1).performClick();
        // An empty name makes the app generate the title checked next on the second record.
        NotesTest.saveNote(controller, "", -1);
        // A note saved without a name takes its generated title.
        assertTrue(SynchronizationDatabase.getInstance().getRecords().get(1).getName().toString().startsWith("ТШ Час"));

        main.findViewById(R.id.btn_menu_settings).performClick();
        ((ListView) main.findViewById(R.id.menu_list_view)).performItemClick(null, 0, 0);
        RecordsListActivity notes = Screens.follow(main, RecordsListActivity.class);
        ListView list = notes.findViewById(R.id.activity_records_list_list_view);
        // Three children: the two notes plus one extra row.
        Screens.idleUntil(() -> list.getChildCount() == 3);

        notes.findViewById(R.id.activity_records_search_image_view).performClick();
        ((EditText) notes.findViewById(R.id.activity_records_search_edit_text)).setText("встр");
        // The count again includes the extra entry, so 2 means one note matched the search.
        Screens.idleUntil(() -> list.getAdapter().getCount() == 2);

        // Edit: the comment changes, the rest stays.
        list.performItemClick(list.getChildAt(1), 1, 0);
        RecordActivity note = Screens.follow(notes, RecordActivity.class);
        ((EditText) note.findViewById(R.id.record_comment_edit_text)).setText("Перенесли");
        note.findViewById(R.id.record_done_button).performClick();
        // Done returns to the main screen. The test waits for that request before reading the
        // saved comment.
        Screens.next(note, MainActivity.class);
        assertEquals("Перенесли", SynchronizationDatabase.getInstance().getRecords().get(0).getComment());

        // Open: back to the main screen, from the hour to the day view of the day note.
        popup(list, 0, R.id.popup_menu_open_item);
        // Open finishes the list with RESULT_OK. Its result is then passed to the main screen by
        // hand, since nothing here delivers it.
        assertEquals(Activity.RESULT_OK, shadowOf(notes).getResultCode());
        main.onActivityResult(RecordsListActivity.ACTIVITY_ID, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
        // Opening a note switches the main screen to the day view.
        assertEquals(R.id.btn_radio_day, ((RadioGroup) main.findViewById(R.id.host_radio_top)).getCheckedRadioButtonId());

        // Delete, once confirmed.
        popup(list, 0, R.id.popup_menu_delete_item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion happens after the confirmation, so the test waits until one record is left.
        Screens.idleUntil(() -> SynchronizationDatabase.getInstance().getRecords().size() == 1);
    }
}
