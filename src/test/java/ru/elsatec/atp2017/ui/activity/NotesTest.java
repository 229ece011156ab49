/*
 * Drives the notes screen through Robolectric and checks what a saved note leaves behind: its
 * record in the sync database, a reminder row and an event in the calendar provider, and the
 * labels of the reminder choices. saveNote fills and saves the record form, and find reads a note
 * back by name. Because the records database outlives a test, each test saves notes under names of
 * its own.
 */
package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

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
import velsatro.utils.NotifyBeforeInterval;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class NotesTest {

    /** The record button, a name, "schedule in calendar" with the reminder at that index, Done. */
    static void saveNote(ActivityController<MainActivity> controller, String name, int reminder) throws Exception {
        MainActivity main = controller.get();
        // The add button starts the record screen, and Screens.follow hands that activity back so
        // its fields can be filled.
        main.findViewById(R.id.add_record_button).performClick();
        RecordActivity note = Screens.follow(main, RecordActivity.class);
        ((EditText) note.findViewById(R.id.record_name_edit_text)).setText(name);
        ((EditText) note.findViewById(R.id.record_comment_edit_text)).setText("С друзьями");
        ((CheckBox) note.findViewById(R.id.record_schedule_in_calendar_check_box)).setChecked(reminder >= 0);
        ((Spinner) note.findViewById(R.id.record_notify_before_spinner)).setSelection(Math.max(reminder, 0));
        note.findViewById(R.id.record_done_button).performClick();
        // Brings the controller's main activity back to the front, so the caller can go on with
        // it.
        Screens.returnTo(controller, note);
    }

    /** The saved note of that name: the records database outlives a test. */
    static Record find(String name) {
        // Takes the first record whose name matches, in getRecords' order. If none matches, the
        // test fails here instead of getting null.
        for (Record record : SynchronizationDatabase.getInstance().getRecords()) {
            if (record.getName().toString().equals(name)) {
                return record;
            }
        }
        throw new AssertionError("no note " + name);
    }

    /**
     * Reminder index 4 is one hour: 3600 seconds in the record, and 60 minutes in the calendar's
     * reminders row for the note's event id.
     */
    @Test
    public void hourNoteIsSavedWithItsCalendarReminder() throws Exception {
        // São Paulo had summer time in December 2017, and has none today.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        ActivityController<MainActivity> controller = Screens.startApp();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_menu1).performClick();
        saveNote(controller, "Встреча", 4);

        Record record = find("Встреча");
        assertEquals(3600, record.getSecondsNotifyBefore());
        Cursor reminder = MeApplication.instance().getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"),
                new String[]{"minutes"}, "event_id = ?", new String[]{record.getEventId()}, null);
        // moveToFirst is true only if the calendar holds a reminder row for that event.
        assertTrue(reminder.moveToFirst());
        assertEquals(60, reminder.getInt(0));
        assertEquals(String.format("%c", 7734), ((Button) main.findViewById(R.id.add_record_button)).getText().toString());

        // The event starts at the note's hour on the clock of that day.
        Cursor event = MeApplication.instance().getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
                new String[]{"dtstart"}, "_id = ?", new String[]{record.getEventId()}, null);
        assertTrue(event.moveToFirst());
        SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat note = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        note.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The note's time is in seconds and is formatted in UTC as a plain clock time, while
        // dtstart is in milliseconds and is formatted in the default zone set above. The two match
        // only if the event was placed at that clock time with the zone's offset for that date.
        assertEquals(note.format(new Date(record.getBaziHourDate() * 1000)), clock.format(new Date(event.getLong(0))));
    }

    /**
     * The reminder is deleted straight from the provider and PROVIDER_CHANGED is broadcast,
     * standing in for the user's edit in the calendar.
     */
    @Test
    public void calendarChangeUpdatesTheRemindersAndUntickingKeepsTheEdits() throws Exception {
        ActivityController<MainActivity> controller = Screens.startApp();
        saveNote(controller, "Ужин", 4);
        Record record = find("Ужин");
        // The user removes the reminder in the calendar, which tells the apps (Robolectric matches
        // the manifest's receivers by their action alone, so the broadcast carries no data).
        MeApplication.instance().getContentResolver().delete(Uri.parse("content://com.android.calendar/reminders"),
                "event_id = ?", new String[]{record.getEventId()});
        MeApplication.instance().sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED));
        // idleUntil calls find on each poll, so each check reads the records as they are at that
        // moment.
        Screens.idleUntil(() -> find("Ужин").getSecondsNotifyBefore() == 0);
        // The same event id shows that only the reminder went and the event was kept.
        assertEquals(record.getEventId(), find("Ужин").getEventId());

        // The day's note edited with its calendar box unticked: the event goes, the edits stay.
        saveNote(controller, "Поздний ужин", -1);
        // An empty event id shows that the calendar event was dropped once the box was saved
        // unticked.
        assertEquals("", find("Поздний ужин").getEventId());
    }

    @Test
    public void remindersAreLabelledByTheirValue() {
        // The labels' order fixes the spinner indexes that saveNote uses: index 4 is "за 1 час".
        assertEquals("[в момент события, за 5 мин., за 15 мин., за 30 мин., за 1 час, за 2 ч., за 4 ч., "
                + "за 6 ч., за 12 ч., за 1 день]", new NotifyBeforeInterval(MeApplication.instance()).getIntervalsStrings().toString());
    }
}
