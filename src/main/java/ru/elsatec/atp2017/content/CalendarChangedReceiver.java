/*
 * Refreshes the reminder fields of stored records when the broadcast arrives. Each record from
 * SynchronizationDatabase is checked with CalendarEventsManager.fetchReminder and adjusted in
 * memory, then the whole list is written back with one updateRecords call, all inside onReceive.
 */
package ru.elsatec.atp2017.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import mingli.database.SynchronizationDatabase;
import mingli.sync.calendar.CalendarEventsManager;
import mingli.sync.record.Record;

import ru.elsatec.atp2017.MeApplication;

public class CalendarChangedReceiver extends  BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(CalendarChangedReceiver.class.getSimpleName(), "onReceive thread: " + Thread.currentThread().getName());

        SynchronizationDatabase database = SynchronizationDatabase.getInstance();
        CalendarEventsManager manager = new CalendarEventsManager(MeApplication.context());

        ArrayList<Record> records = database.getRecords();
        for (Record record : records) {
            Integer notifyBefore = manager.fetchReminder(record);

            if (notifyBefore == null) {
                // No reminder found: clear the event id and notification settings
                record.setEventId("");
                record.setScheduleNotification(0);
                record.setSecondsNotifyBefore(0);

                continue;
            }

            // A result of -1 keeps the event id and the scheduling flag but sets the lead time to
            // zero.
            if (notifyBefore == -1) {
                record.setSecondsNotifyBefore(0);
                continue;
            }

            record.setSecondsNotifyBefore(notifyBefore);
        }

        // Writes the list back even when no record changed.
        database.updateRecords(records);
    }
}
