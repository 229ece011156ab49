/*
 * Screen for creating or editing a Record and optionally scheduling it as a calendar event.
 * actionStart packs the record, the action and a button-state bit mask into the intent, and
 * onCreate reads them back. It then wires the widgets and fills them from the record. The Done
 * button copies the form into the record, then either saves it to the database at once or starts
 * an asynchronous calendar add, update or delete behind a progress dialog. The listener callbacks
 * finish that work by saving or marking the record deleted and returning to the main activity.
 */
package mingli.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import velsatro.app.Application;
import velsatro.utils.MingliLibUtils;
import velsatro.utils.NotifyBeforeInterval;

import mingli.database.SynchronizationDatabase;
import mingli.datetime.DateTime;
import mingli.library.R;
import mingli.sync.calendar.CalendarEventsManager;
import mingli.sync.record.Record;
import mingli.sync.shared.Const;

/**
 * Implements the events-manager listener so that the asynchronous operations started from
 * doneButtonClicked and deleteRecord complete in the callbacks at the bottom.
 */
public class RecordActivity extends Activity implements CalendarEventsManager.CalendarEventsManagerListener
{

    /**
     * Public because returnToMainActivity also uses this key to hand the edited record back to the
     * main activity.
     */
    public static final String EXTRA_RECORD = "mingli.library.EXTRA_RECORD";
    /**
     * Used only by actionStart and onCreate to pass the CREATE/edit action.
     */
    private static final String EXTRA_RECORD_ACTION = "mingli.library.EXTRA_RECORD_ACTION";
    private static final String EXTRA_BUTTONS_STATE = "mingli.library.EXTRA_BUTTONS_STATE";

    private Record mRecord;
    private Record.RecordAction mRecordAction;
    /**
     * Bit mask from the caller, read only by updateRecord to pick the title abbreviation;
     * fillWithData uses the record's own getButtonsState instead.
     */
    private int mButtonsState;
    private CalendarEventsManager mEventsManager;
    private ProgressDialog mProgressDialog;
    private TextView mDeleteRecordTextView;
    private EditText mNameEditText;
    private EditText mCommentEditText;
    private CheckBox mScheduleCheckBox;
    private Spinner mNotifyBeforeSpinner;
    private TextView mNotifyBeforeTextView;
    private Button mDoneButton;
    /**
     * Assigned only on the CREATE path; the record's name and info string are built from it.
     */
    private String mRecordInfoString;
    private SynchronizationDatabase mDatabase;
    /**
     * Only its class is used, as the target of returnToMainActivity.
     */
    private Activity mActivity;

    public static void actionStart(Activity activity, Record record, Record.RecordAction recordAction, int buttonsState)
    {
        Intent intent = new Intent(activity, RecordActivity.class);
        intent.putExtra(RecordActivity.EXTRA_RECORD, record);
        intent.putExtra(RecordActivity.EXTRA_RECORD_ACTION, recordAction);
        intent.putExtra(RecordActivity.EXTRA_BUTTONS_STATE, buttonsState);
        activity.startActivity(intent);
    }

    public RecordActivity()
    {
        // Obtained at construction, so the field is set before onCreate runs.
        mDatabase = SynchronizationDatabase.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        Intent callingIntent = getIntent();
        mRecord = callingIntent.getParcelableExtra(RecordActivity.EXTRA_RECORD);
        mRecordAction = (Record.RecordAction)callingIntent.getSerializableExtra(RecordActivity.EXTRA_RECORD_ACTION);
        // A missing extra gives 0, so no flag bits are set and updateRecord leaves the info
        // string's abbreviation untouched.
        mButtonsState = callingIntent.getIntExtra(RecordActivity.EXTRA_BUTTONS_STATE, 0);
        mEventsManager = new CalendarEventsManager(this);
        // The listener is registered before any async call can be made, so the completion
        // callbacks always reach this activity.
        mEventsManager.setCalendarEventsManagerListener(this);
        mActivity = Application.instance().getMainActivity();
        // initViews must run first because fillWithData reads and sets the widgets it looks up.
        initViews();
        fillWithData();
    }

    private void initViews()
    {
        mDeleteRecordTextView = (TextView)findViewById(R.id.activity_record_delete_text_view);
        mDeleteRecordTextView.setTypeface(MingliLibUtils.getMingliIconsFont(this));
        // Delete icon glyph from the icons font
        mDeleteRecordTextView.setText(String.format("%c", Const.RECORD_DELETE_SYMBOL_ID));
        mDeleteRecordTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RecordActivity.this.deleteRecord();
            }
        });

        // Gives focus to the scroll view instead of the first edit text in the layout.
        findViewById(R.id.activity_record_scroll_view).requestFocus();

        mNameEditText = (EditText)findViewById(R.id.record_name_edit_text);
        mCommentEditText = (EditText)findViewById(R.id.record_comment_edit_text);
        mScheduleCheckBox = (CheckBox)findViewById(R.id.record_schedule_in_calendar_check_box);
        // The listener touches the spinner and label, which are assigned later in this method;
        // this works because it only fires after initViews returns, from fillWithData or the user.
        mScheduleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mNotifyBeforeSpinner.setEnabled(isChecked);
                mNotifyBeforeTextView.setEnabled(isChecked);
            }
        });
        mNotifyBeforeSpinner = (Spinner)findViewById(R.id.record_notify_before_spinner);
        // Spinner positions line up with NotifyBeforeInterval indexes, so a position can be turned
        // back into seconds with getIntervalInSeconds.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new NotifyBeforeInterval(this).getIntervalsStrings());
        mNotifyBeforeSpinner.setAdapter(adapter);
        mNotifyBeforeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Writes to the record on every selection, including the programmatic setSelection
                // calls in fillWithData.
                mRecord.setSecondsNotifyBefore(new NotifyBeforeInterval(RecordActivity.this).getIntervalInSeconds(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        mNotifyBeforeTextView = (TextView)findViewById(R.id.record_notify_before_text_view);
        mDoneButton = (Button)findViewById(R.id.record_done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RecordActivity.this.doneButtonClicked(v);
            }
        });
    }

    /**
     * On CREATE it builds a generated title and leaves the fields empty; otherwise it loads the
     * saved name, comment and reminder into the form.
     */
    private void fillWithData()
    {
        if (mRecordAction == Record.RecordAction.CREATE)
        {
            String hourString = "";
            String calendarButtonTitle;
            String dayString = "";
            // Default pattern in UTC; only the MONTH branch switches to month-and-year with month
            // names from the app resources.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Flags are tested in the order HOUR, DAY, MONTH, then YEAR as the fallback, so if
            // several bits are set the first match wins.
            if ((mRecord.getButtonsState() & Record.CalendarButtonsState.HOUR.value()) == Record.CalendarButtonsState.HOUR.value())
            {
                calendarButtonTitle = getResources().getString(R.string.hour);
                // Pillars 0 and 1 give the hour's hieroglyphs and pillars 2 and 3 the day's, so
                // the list must hold at least four entries here.
                hourString = String.format("%s%s", mRecord.getPillarsInfo().get(0).getHieroglyph(), mRecord.getPillarsInfo().get(1).getHieroglyph());
                dayString = String.format("%s%s", mRecord.getPillarsInfo().get(2).getHieroglyph(), mRecord.getPillarsInfo().get(3).getHieroglyph());
            }
            else if ((mRecord.getButtonsState() & Record.CalendarButtonsState.DAY.value()) == Record.CalendarButtonsState.DAY.value())
            {
                calendarButtonTitle = getResources().getString(R.string.day);
            }
            else if ((mRecord.getButtonsState() & Record.CalendarButtonsState.MONTH.value()) == Record.CalendarButtonsState.MONTH.value())
            {
                DateFormatSymbols symbols = new DateFormatSymbols();
                symbols.setMonths(Application.context().getResources().getStringArray(R.array.months));
                simpleDateFormat.applyPattern("MMMM yyyy");
                simpleDateFormat.setDateFormatSymbols(symbols);
                calendarButtonTitle = getResources().getString(R.string.month);
            }
            else
            {
                calendarButtonTitle = getResources().getString(R.string.year);
            }

            String calendarButtonTitleAbbr;
            // Any mask without the TONG_SHU bit falls back to the qi men abbreviation.
            if ((mRecord.getButtonsState() & Record.CalendarButtonsState.TONG_SHU.value()) == Record.CalendarButtonsState.TONG_SHU.value())
            {
                calendarButtonTitleAbbr = getResources().getString(R.string.tong_shu_abbr);
            }
            else
            {
                calendarButtonTitleAbbr = getResources().getString(R.string.qi_men_abbr);
            }

            // The stored value is in seconds; multiplying by the long literal 1000L converts it to
            // milliseconds in long arithmetic, so large values don't overflow int.
            String dateString = simpleDateFormat.format(new Date(mRecord.getBaziHourDate() * 1000L));
            if ((mRecord.getButtonsState() & Record.CalendarButtonsState.HOUR.value()) == Record.CalendarButtonsState.HOUR.value())
            {
                DateTime dateTime = new DateTime(mRecord.getBaziHourDate() * 1000L, false);
                String lateOrEarlyStr = null;
                // Hour 23 adds the late-rat label and hour 0 the early-rat label; every other hour
                // gets no parenthesised part.
                if (dateTime.get(Calendar.HOUR_OF_DAY) == 23)
                {
                    lateOrEarlyStr = getResources().getString(R.string.late_rat);
                }
                else if (dateTime.get(Calendar.HOUR_OF_DAY) == 0)
                {
                    lateOrEarlyStr = getResources().getString(R.string.early_rat);
                }

                if (lateOrEarlyStr != null)
                {
                    // Gives abbreviation, hour title, hour hieroglyphs, (late/early rat), day
                    // title, day hieroglyphs, then the date.
                    mRecordInfoString = String.format("%s %s %s (%s) %s %s %s", calendarButtonTitleAbbr, getResources().getString(R.string.hour), hourString, lateOrEarlyStr, getResources().getString(R.string.day), dayString, dateString);
                }
                else
                {
                    mRecordInfoString = String.format("%s %s %s %s %s %s", calendarButtonTitleAbbr, getResources().getString(R.string.hour), hourString, getResources().getString(R.string.day), dayString, dateString);
                }
            }
            else
            {
                String hieroglyphs = String.format("%s%s", mRecord.getPillarsInfo().get(0).getHieroglyph(), mRecord.getPillarsInfo().get(1).getHieroglyph());
                // Non-hour records get abbreviation, calendar title, the first two hieroglyphs and
                // the formatted date.
                mRecordInfoString = String.format("%s %s %s %s", calendarButtonTitleAbbr, calendarButtonTitle, hieroglyphs, dateString);
            }

            // Name and info string start out identical, so updateRecord's case-insensitive
            // comparison sees an unchanged name and keeps it in step with the info string.
            mRecord.setName(new SpannableString(mRecordInfoString));
            mRecord.setInfoString(mRecordInfoString);

            // The title goes in as a hint, not text; if the field stays empty, updateRecord falls
            // back to this hint for the name.
            mNameEditText.setHint(mRecordInfoString);
            // Index 1 is preselected and disabled until the schedule box is checked.
            mNotifyBeforeSpinner.setSelection(1);
            mNotifyBeforeSpinner.setEnabled(false);
            mNotifyBeforeTextView.setEnabled(false);
            mDeleteRecordTextView.setVisibility(View.GONE);
        }
        else
        {
            // null means no reminder was found, so scheduling is cleared and the event id emptied;
            // that makes doneButtonClicked treat the record as having no event. -1 selects index
            // 0; any other value is mapped to its interval index.
            Integer secondsNotifyBefore = mEventsManager.fetchReminder(mRecord);
            if (secondsNotifyBefore == null)
            {
                mScheduleCheckBox.setChecked(false);
                mRecord.setEventId("");
            }
            else if (secondsNotifyBefore == -1)
            {
                mScheduleCheckBox.setChecked(mRecord.getScheduleNotification() == 1);
                mNotifyBeforeSpinner.setSelection(0);
            }
            else
            {
                mScheduleCheckBox.setChecked(mRecord.getScheduleNotification() == 1);
                mNotifyBeforeSpinner.setSelection(NotifyBeforeInterval.getIntervalIndex(secondsNotifyBefore));
            }
            mNameEditText.setText(mRecord.getName());
            mCommentEditText.setText(mRecord.getComment());
            // Set directly because setChecked with an unchanged value does not fire the checkbox
            // listener.
            mNotifyBeforeSpinner.setEnabled(mScheduleCheckBox.isChecked());
            mNotifyBeforeTextView.setEnabled(mScheduleCheckBox.isChecked());
            mDeleteRecordTextView.setVisibility(View.VISIBLE);
        }
    }

    private void doneButtonClicked(View sender)
    {
        // Hides the soft keyboard from whichever view has focus; without a focused view there is
        // no window token to use.
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (mScheduleCheckBox.isChecked())
        {
            // The form is copied into the record before the async call, because the callbacks save
            // mRecord as it stands.
            updateRecord();
            // A non-empty event id means a calendar event already exists, which only changes the
            // progress message shown.
            if (mRecord.getEventId().length() > 0)
            {
                showProgressDialog(getResources().getString(R.string.note_update_event));
            }
            else
            {
                showProgressDialog(getResources().getString(R.string.note_add_event));
            }
            mEventsManager.addOrUpdateEventsAsync(new ArrayList<>(Arrays.asList(mRecord)), false);
        }
        else
        {
            // Unchecked with an existing event: the event is removed and onEventDidDelete saves.
            // Unchecked with no event: the record is saved synchronously and no callback is
            // involved.
            if (mRecord.getEventId().length() > 0)
            {
                updateRecord();
                showProgressDialog(getResources().getString(R.string.note_remove_event));
                mEventsManager.deleteEventAsync(mRecord);
            }
            else
            {
                updateRecord();
                saveRecord();
                returnToMainActivity();
            }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing main activity instance in the task, dropping
     * the activities above it. The updated record goes along as an extra.
     */
    private void returnToMainActivity()
    {
        Intent intent = new Intent(this, mActivity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(RecordActivity.EXTRA_RECORD, mRecord);
        startActivity(intent);
    }

    /**
     * The name comes from the typed text, or from the hint if the field is empty. updateName is
     * computed before the abbreviation swap, so a name still equal to the old info string follows
     * the new one. For example, a qi men title with the TONG_SHU bit set becomes the tong shu
     * title.
     */
    private void updateRecord()
    {
        mRecord.setName(mNameEditText.getText().length() > 0 ? new SpannableString(mNameEditText.getText().toString()) : new SpannableString(mNameEditText.getHint().toString()));
        boolean updateName = mRecord.getName().toString().equalsIgnoreCase(mRecord.getInfoString());
        String tongShuTitle = getResources().getString(R.string.tong_shu_abbr);
        String qiMenTitle = getResources().getString(R.string.qi_men_abbr);
        if ((mButtonsState & Record.CalendarButtonsState.TONG_SHU.value()) == Record.CalendarButtonsState.TONG_SHU.value())
        {
            // replaceFirst treats the abbreviation as a regular expression and replaces only its
            // first occurrence.
            mRecord.setInfoString(mRecord.getInfoString().replaceFirst(qiMenTitle, tongShuTitle));
        }
        else if ((mButtonsState & Record.CalendarButtonsState.QI_MEN.value()) == Record.CalendarButtonsState.QI_MEN.value())
        {
            mRecord.setInfoString(mRecord.getInfoString().replaceFirst(tongShuTitle, qiMenTitle));
        }
        if (updateName)
        {
            mRecord.setName(new SpannableString(mRecord.getInfoString()));
        }
        mRecord.setComment(mCommentEditText.getText().toString());
        mRecord.setScheduleNotification(mScheduleCheckBox.isChecked() ? 1 : 0);
    }

    /**
     * The action passed at start decides between insert and update, so an edited record is never
     * inserted again.
     */
    private void saveRecord()
    {
        if (mRecordAction == Record.RecordAction.CREATE)
        {
            mDatabase.insertRecord(mRecord);
        }
        else
        {
            mDatabase.updateRecord(mRecord);
        }
    }

    /**
     * Asks for confirmation first; Yes flags the record as deleted before deleteEventAsync, and
     * onEventDidDelete checks that flag to mark the row deleted instead of saving it. No just
     * closes the dialog.
     */
    private void deleteRecord()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        RecordActivity.this.showProgressDialog(RecordActivity.this.getResources().getString(R.string.processing));
                        mRecord.setIsDeleted(Const.KEY_RECORD_IS_DELETED_YES);
                        mEventsManager.deleteEventAsync(mRecord);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.button_no), null)
                .setMessage(getResources().getString(R.string.note_remove_confirmation));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showProgressDialog(String message)
    {
        // Each call creates a new dialog and overwrites the field, so hideProgressDialog dismisses
        // only the most recent one.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog()
    {
        // The null check covers a callback arriving before any dialog was shown.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    public void onEventDidAdd(String eventId)
    {
        // The new event id is stored on the record before saving, so the database row keeps the
        // link to the calendar event.
        mRecord.setEventId(eventId);
        saveRecord();
        hideProgressDialog();
        returnToMainActivity();
    }

    @Override
    public void onEventDidUpdate()
    {
        saveRecord();
        hideProgressDialog();
        returnToMainActivity();
    }

    @Override
    public void onEventDidDelete(Record deletedRecord, boolean wasDeleted, boolean isBatch)
    {
        // Scheduling is taken from the checkbox and the event id cleared, whether this was an
        // unschedule or a full delete.
        mRecord.setScheduleNotification(mScheduleCheckBox.isChecked() ? 1 : 0);
        mRecord.setEventId("");

        // Only deleteRecord sets this flag, which separates deleting the record from merely
        // removing its calendar event.
        if (mRecord.getIsDeleted() == Const.KEY_RECORD_IS_DELETED_YES)
        {
            mDatabase.markRecordAsDeleted(mRecord);
        }
        else
        {
            saveRecord();
        }

        hideProgressDialog();
        returnToMainActivity();
    }

    @Override
    public void onEventsDidDelete()
    {
    }

    @Override
    public void onEventOperationDidFail(String error)
    {
        hideProgressDialog();
    }

}
