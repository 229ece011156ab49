package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import mingli.database.SynchronizationDatabase;
import mingli.sync.record.Record;
import mingli.ui.activity.RecordActivity;
import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.Screens;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class NotesTest {

    @Test
    public void hourNoteIsSavedWithItsCalendarReminder() throws Exception {
        ActivityController<MainActivity> controller = Screens.startApp();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_menu1).performClick();
        main.findViewById(R.id.add_record_button).performClick();
        RecordActivity note = Screens.follow(main, RecordActivity.class);
        ((EditText) note.findViewById(R.id.record_name_edit_text)).setText("Встреча");
        ((EditText) note.findViewById(R.id.record_comment_edit_text)).setText("С друзьями");
        ((CheckBox) note.findViewById(R.id.record_schedule_in_calendar_check_box)).setChecked(true);
        ((Spinner) note.findViewById(R.id.record_notify_before_spinner)).setSelection(4);
        note.findViewById(R.id.record_done_button).performClick();
        controller.pause().stop().newIntent(Screens.next(note, MainActivity.class)).restart().resume();

        Record record = SynchronizationDatabase.getInstance().getRecords().get(0);
        assertEquals("Встреча", record.getName().toString());
        assertEquals(3600, record.getSecondsNotifyBefore());
        Cursor reminder = MeApplication.instance().getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"),
                new String[]{"minutes"}, "event_id = ?", new String[]{record.getEventId()}, null);
        assertTrue(reminder.moveToFirst());
        assertEquals(60, reminder.getInt(0));
        assertEquals(String.format("%c", 7734), ((Button) main.findViewById(R.id.add_record_button)).getText().toString());
    }
}
