/*
 * Runs the main calendar screen. It keeps a shared timestamp in MeApplication, shows one of two
 * content layouts inside a frame, and lets the user step that timestamp, pick a date, open the
 * side menu, and add or edit a record for the current period. The top radio group picks the period
 * (year, month, day or hour) and is handled by whichever content layout implements
 * RadioGroup.OnCheckedChangeListener. The bottom group picks the layout and is handled here.
 * Stepping and date picking pass through MeApplication.filterTimestamp, and only non-null results
 * are stored. Records are matched to the screen by CalendarButtonsState bits built from both
 * groups plus a UTC time in seconds cut to the start of the period.
 */
package ru.elsatec.atp2017.ui.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import velsatro.app.Application;
import velsatro.utils.MingliLibUtils;

import mingli.database.SynchronizationDatabase;
import mingli.datetime.DateTime;
import mingli.datetime.SelectedTimeZoneCalendar;
import mingli.sync.calendar.CalendarEventsManager;
import mingli.sync.manager.SynchronizationManager;
import mingli.sync.preferences.MainPrefs;
import mingli.sync.record.PillarInfo;
import mingli.sync.record.Record;
import mingli.sync.shared.Const;
import mingli.ui.ActivationDialog;
import mingli.ui.activity.RecordActivity;
import mingli.ui.activity.RecordsListActivity;
import mingli.ui.mainmenu.MainMenu;
import mingli.ui.mainmenu.MainMenuItemData;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.ContentManager;
import ru.elsatec.atp2017.content.Database;
import ru.elsatec.atp2017.ui.view.OnLayoutDidChange;
import ru.elsatec.atp2017.ui.view.OnTimestampDidChange;

/**
 * Listens to the bottom radio group, the date picker dialog, and MeApplication's timestamp and
 * layout notifications. init registers the timestamp listener and onResume registers the layout
 * listener.
 */
public class MainActivity extends Activity implements RadioGroup.OnCheckedChangeListener,
        DatePickerDialog.OnDateSetListener, OnTimestampDidChange, OnLayoutDidChange
{
    /**
     * Intent extra carrying the boolean that asks onResume to run a first synchronization.
     * actionStart always puts it, and init reads it back.
     */
    private static final String EXTRA_FIRST_RUN = "ru.elsatec.atp2017.EXTRA_FIRST_RUN";

    /**
     * Static so that the static setDateLabel and setStyledDateLabel can reach the period button.
     * Each call of initViews overwrites it with that instance's button.
     */
    protected static Button     mCalendarPeriodButton;

    /**
     * Period selector. switchLayouts hands its change listener to the active content layout, and
     * init hides it in LITE mode.
     */
    protected RadioGroup        mRGroupTop;
    /**
     * Layout selector. getLayoutId maps btn_menu1 and btn_menu2 to content layouts, and its
     * checked id also sets the mode bit in getButtonsState.
     */
    protected RadioGroup        mRGroupBottom;
    protected ToggleButton      mButtonSettings;

    /**
     * In PRO mode the hour and day buttons are taken from the top group, otherwise from the bottom
     * group; init makes the choice.
     */
    private RadioButton         mButtonHour;
    private RadioButton         mButtonDay;
    /**
     * Add/Edit Record button. Its tag holds the Record.RecordAction that refreshRecordButton set
     * and that the click handler reads.
     */
    private Button              mButtonRecord;

    protected MainMenu          mMenu;
    /**
     * Cache of inflated content layouts keyed by layout resource id, so switching back reuses the
     * same view with its state. getLayoutId can return at most two distinct ids.
     */
    protected SparseArray<View> mViews = new SparseArray<>(2);

    /**
     * The content layout switchLayouts last attached.
     */
    protected ViewGroup         mLayout;

    /**
     * True from init until the first onResume, which uses it to select the day period once.
     */
    private boolean             mInit;
    /**
     * Set from the launch intent and cleared once onResume starts the first synchronization, so
     * that synchronization runs at most once per instance.
     */
    private boolean             mFirstRun;

    /**
     * Starts this activity or brings it back. With CLEAR_TOP and SINGLE_TOP, an instance already
     * in the task has the activities above it closed and receives the intent through onNewIntent
     * rather than being created again.
     */
    public static void actionStart(Context context, boolean firstRun)
    {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra(EXTRA_FIRST_RUN, firstRun);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initViews must run first, because init uses mRGroupTop, mRGroupBottom and
        // mButtonSettings, which initViews looks up.
        initViews();
        init();
    }

    protected void initViews()
    {
        mRGroupTop      = (RadioGroup)  findViewById(R.id.host_radio_top);
        mRGroupBottom   = (RadioGroup)  findViewById(R.id.host_radio_bottom);
        mButtonSettings = (ToggleButton) findViewById(R.id.btn_menu_settings);
        mButtonSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickSettings(view);
            }
        });

        mCalendarPeriodButton = (Button) findViewById(R.id.btn_calendar_period);
    }

    /**
     * Wires this activity to the application and its widgets. addMenu runs here before any method
     * that uses mMenu (onPause, onCheckedChanged, dispatchTouchEvent) can be called.
     */
    protected void init()
    {
        mInit = true;
        Application.instance().setMainActivity(this);

        MeApplication app = (MeApplication) Application.instance();

        //  initialize timestamp
        DateTime timestamp = getInitialTimestamp();
        //  initialize events settings menu
        addMenu();

        //  setup floating button
        mButtonRecord = (Button) findViewById(R.id.add_record_button);
        mButtonRecord.setTypeface(MingliLibUtils.getMingliIconsFont(this));
        mButtonRecord.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag set by refreshRecordButton picks the path. CREATE builds a new Record
                // for the current period from the BaZi data; any other tag looks up the existing
                // record through getRecord.
                Record record = (v.getTag() == Record.RecordAction.CREATE) ? createRecord() : getRecord();
                RecordActivity.actionStart(MainActivity.this, record, (Record.RecordAction) v.getTag(), getButtonsState());
            }
        });

        //  setup radio buttons
        if (ContentManager.isPro()) //  switch layouts for PRO version
        {
            // PRO: both groups stay visible, and hour and day are the first two children of the
            // top group.
            mButtonHour = (RadioButton) mRGroupTop.getChildAt(0);
            mButtonDay = (RadioButton) mRGroupTop.getChildAt(1);
        }
        else    //  switch layouts for LITE version
        {
            // LITE: the top group is hidden, and the first two bottom buttons take the hour and
            // day labels. onCheckedChanged then forwards their selection to the hidden top group.
            mRGroupTop.setVisibility(View.GONE);
            mButtonHour = (RadioButton) mRGroupBottom.getChildAt(0);
            mButtonDay = (RadioButton) mRGroupBottom.getChildAt(1);
            mButtonHour.setText(R.string.label_hour);
            mButtonDay.setText(R.string.label_day);
        }
        mButtonHour.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickHourButton(v);
            }
        });
        mButtonDay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickDayButton(v);
            }
        });
        //  set the initial layout
        app.setTimestamp(timestamp);
        // From here on, timestamp changes reach onTimestampDidChange.
        app.setOnTimestampDidChangeListener(this);
        // btn_menu1 is checked before the listener is attached, so onCheckedChanged is not called
        // for this first choice. onStart builds the layout instead.
        mRGroupBottom.check(R.id.btn_menu1);
        mRGroupBottom.setOnCheckedChangeListener(this);

        //  setup navigation buttons
        findViewById(R.id.btn_calendar_period).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCalendarPeriod(view);
            }
        });
        findViewById(R.id.btn_calendar_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCalendarPrev(view);
            }
        });
        findViewById(R.id.btn_calendar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCalendarNext(view);
            }
        });

        Intent intent = getIntent();
        mFirstRun = (Boolean)intent.getSerializableExtra(MainActivity.EXTRA_FIRST_RUN);
        // Sending the launch intent through onNewIntent opens a record carried at launch the same
        // way as one delivered to a running instance.
        onNewIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A missing extra gives null, which openRecord ignores.
        Record record = intent.getParcelableExtra(RecordActivity.EXTRA_RECORD);
        openRecord(record);
    }

    @Override
    protected void onStart()
    {
        // Each start rebuilds the content for the checked bottom button. getLayoutId throws for
        // any other id, including -1 when nothing is checked, so a bottom button must already be
        // checked; init checks btn_menu1 for this.
        super.onStart();
        //  initialize layout
        switchLayouts(mRGroupBottom.getCheckedRadioButtonId());
    }

    @Override
    protected void onResume()
    {
        // On the first resume only, clicking the day button selects the day period. In PRO mode
        // this checks the top day radio; otherwise it checks bottom btn_menu2.
        super.onResume();
        //  when the activity starts for the first time, select the default layout
        if (mInit)  { mButtonDay.performClick();  mInit = false;  }

        if (mFirstRun)
        {
            // Runs a synchronization up to CURRENT_STATE_3 for a first run. mFirstRun is cleared
            // right away, so later resumes skip it.
            new SynchronizationManager(this).startSyncronizationEndingWithCurrentState(SynchronizationManager.CURRENT_STATE_3);
            mFirstRun = false;
        }

        refreshRecordButton();              //  update "Add/Edit Record" button (visibility, title, record action tag)
        updateRecordsEvents();              //  update events in system calendar

        //  We don't need time and date if the currently selected view is Month view:
        if (mRGroupTop.getCheckedRadioButtonId() != R.id.btn_radio_month)
            setDateLabel(((MeApplication) Application.instance()).getTimestamp());

        //  Set layout change listener
        MeApplication.instance().addOnLayoutDidChangeListener(this);
        //  Update info subviews that may exist in the current layout
        MeApplication.sendLayoutDidChange(findViewById(R.id.host_content_wrapper));
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        //  before activity is paused, hide the menu in order to
        //  prevent presentation peculiarities when returning to activity
        mMenu.hide();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // The notes list's request opens the returned record. A null data intent is ignored.
            case RecordsListActivity.ACTIVITY_ID:
                if (data != null)
                    openRecord(data.getParcelableExtra(RecordsListActivity.EXTRA_RECORD));
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        //  If the touch event was consumed by the menu, it is not
        //  passed to the activity's buttons.
        return !mMenu.handleTouchOutside(new View[] { mRGroupBottom, mButtonSettings },
                ev) ? super.dispatchTouchEvent(ev) : false;
    }

    @Override
    public void onTimestampDidChange(DateTime timestamp)
    {
        // The incoming value goes through filterTimestamp. A null result ends the update and
        // leaves the record button, the label and the layout as they were.
        DateTime updatedTimestamp = MeApplication.instance().filterTimestamp(this, timestamp);
        if (updatedTimestamp != null)
        {
            //  Update "Add/Edit Record" button: visibility and title depending on corresponding record existence.
            //  * Yearly mode cannot support adding/editing the records.
            refreshRecordButton();

            // rightButtonId is the bottom group's choice. The condition below passes for btn_menu2
            // in every period, and for btn_menu1 in every period except month.
            int topButtonId = mRGroupTop.getCheckedRadioButtonId();
            int rightButtonId = mRGroupBottom.getCheckedRadioButtonId();
            //  The date label is not updated in Month view of the calendar layout
            if ((rightButtonId == R.id.btn_menu1 && topButtonId != R.id.btn_radio_month) ||
                    rightButtonId == R.id.btn_menu2)
            {
                setDateLabel(updatedTimestamp);
            }

            //  update subviews according to the current timestamp
            MeApplication.sendTimestampDidChange(((FrameLayout)findViewById(R.id.host_content_wrapper)).getChildAt(0), updatedTimestamp);
        }
    }

    @Override
    public void onLayoutDidChange()
    {
        // Any layout change re-evaluates the button's visibility and action from the current radio
        // states and the stored records.
        refreshRecordButton();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Only the bottom group reaches this method. The top group's listener is the active
        // content layout, set in switchLayouts.
        if (group.equals(mRGroupBottom))
        {
            //  before switching the layout, hide the menu in order to
            //  prevent presentation peculiarities when the layout is recreated
            mMenu.hide();

            if (ContentManager.isPro())
                switchLayouts(checkedId);
            else
            {
                // LITE keeps the calendar layout for both bottom buttons (getLayoutId maps both to
                // it). Instead it sets the period on the hidden top group: the hour button selects
                // hour, and any other button selects day.
                if (checkedId == mButtonHour.getId())
                {
                    mRGroupTop.check(R.id.btn_radio_hour);
                }
                else
                {
                    mRGroupTop.check(R.id.btn_radio_day);
                }
            }
        }
    }

    protected void onClickSettings(View view)
    {
        //  When the view is being pressed, the system transfers it in
        //  "checked" or "unchecked" state automatically, so, here we
        //  just need to check the state of the button.
        if (((ToggleButton) view).isChecked())  { mMenu.show(); }
        else                                    { mMenu.hide(); }
    }

    /**
     * Switches the content layout according to the pressed bottom button.
     * @param buttonId identifier of the pressed bottom button
     */
    protected void switchLayouts(int buttonId)
    {
        // Frame hosting the content layout. It may also hold MainMenu children, which the
        // replacement loop below skips.
        FrameLayout wrapperView = (FrameLayout) findViewById(R.id.host_content_wrapper);

        //  Get the layout identifier
        int layoutId = getLayoutId(buttonId);
        //  If the layout is obtained successfully,
        //  it replaces the current one
        if (layoutId != Integer.MAX_VALUE)
        {
            // For layout_cimen the label is set here from the current timestamp before the view is
            // attached.
            if (layoutId == R.layout.layout_cimen) {
                setDateLabel(((MeApplication) Application.instance()).getTimestamp());
            }

            //  Get layout from the internal storage by its identifier
            ViewGroup layout = (ViewGroup) mViews.get(layoutId);
            //  In case of failure, create one
            if (layout == null)
            {
                // Inflated with the wrapper supplying layout params but not attached (false), so
                // it can be cached and then added below.
                layout = (ViewGroup) getLayoutInflater().inflate(layoutId, wrapperView, false);
                mViews.put(layoutId, layout);
            }

            //  Set proper implementation for radio button listener
            mRGroupTop.setOnCheckedChangeListener(layout instanceof RadioGroup.OnCheckedChangeListener ?
                    (RadioGroup.OnCheckedChangeListener) layout : null);

            //  Replace current layout
            int i = 0;
            // i ends at the first child that is not a MainMenu, which is the content slot.
            // Example: children [MainMenu, calendar] give i = 1, so the calendar is removed and
            // the new layout appended, leaving [MainMenu, new layout]. With no children, i = 0,
            // getChildAt returns null and the layout is simply added.
            while (i < wrapperView.getChildCount() && wrapperView.getChildAt(i) instanceof MainMenu)  { i ++; }
            // Both branches notify the application and the layout, so reselecting the layout
            // already shown still refreshes its listeners.
            if (layout != wrapperView.getChildAt(i))
            {
                if (wrapperView.getChildAt(i) != null)
                    wrapperView.removeViewAt(i);
                wrapperView.addView(layout);
                //  Inform the activity that layout has been changed
                MeApplication.instance().sendLayoutDidChange();
                MeApplication.sendLayoutDidChange(layout);
            }
            else
            {
                //  Inform the activity that layout has been changed
                MeApplication.instance().sendLayoutDidChange();
                MeApplication.sendLayoutDidChange(layout);
            }

            mLayout = layout;
        }

        //  Bring the menu to front
        wrapperView.bringChildToFront(mMenu);
    }

    /**
     * Returns corresponding identifier of the layout resource, depending on button id that user pressed.
     *
     * @param buttonId pressed button identifier
     * @return layout resource identifier
     * @throws InvalidParameterException if the button identifier is unknown
     */
    protected int getLayoutId(int buttonId) throws InvalidParameterException
    {
        // MAX_VALUE marks "no layout", the value switchLayouts tests for before replacing
        // anything.
        int layoutId = Integer.MAX_VALUE;
        switch (buttonId)
        {
            case R.id.btn_menu1: layoutId = R.layout.layout_calendar;  break;
            // btn_menu2 shows layout_cimen only in PRO mode. Otherwise both buttons share
            // layout_calendar, and the mViews cache then holds one entry.
            case R.id.btn_menu2: layoutId = (ContentManager.isPro()) ? (R.layout.layout_cimen) : R.layout.layout_calendar;  break;
            default:
                // Any other id, including -1 for an empty group, throws InvalidParameterException.
                // It is unchecked and propagates to the caller.
                throw new InvalidParameterException("Could not find requested resource Id.");
        }
        return layoutId;
    }

    protected void onClickCalendarPeriod(View view)
    {
        DateTime dts = ((MeApplication) Application.instance()).getTimestamp();
        // The picker's years are bounded by the years of DateTime.PERIOD_FROM_DATE and
        // PERIOD_UPTO_DATE. It opens on the current timestamp's year, month and date, and this
        // activity receives onDateSet.
        Pair<Integer, Integer> yearsPeriod = Pair.create(DateTime.PERIOD_FROM_DATE.getYear(),
                DateTime.PERIOD_UPTO_DATE.getYear());

        mingli.ui.DatePickerDialog dialog = new mingli.ui.DatePickerDialog(this, this,
                dts.getYear(), dts.getMonth(), dts.getDate(), yearsPeriod);
        dialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        MeApplication app = (MeApplication) Application.instance();
        // Cloned so the shared timestamp is untouched until the filter accepts the new date. Only
        // year, month and day are replaced, so picking a new date while at 14:00 gives that date
        // at 14:00.
        DateTime ts = app.getTimestamp().clone();
        ts.set(year, monthOfYear, dayOfMonth);
        // The filtered value is only tested for null; the clone itself is what gets stored.
        if (MeApplication.instance().filterTimestamp(this, ts) != null)
            app.setTimestamp(ts);
    }

    protected void onClickCalendarPrev(View view)
    {
        // Previous uses SLIDE_RIGHT. dateTimeInLimits checks the current button state against that
        // direction before anything changes.
        if (DateTime.dateTimeInLimits(getButtonsState(), Application.SlideViewDirection.SLIDE_RIGHT))
        {
            MeApplication app = (MeApplication)Application.instance();

            DateTime timestamp = null;
            // The transition direction is recorded before the new timestamp is computed, even when
            // the filter later rejects it.
            app.setCurrentDateTransition(MeApplication.DateTransition.DATE_DECREMENT);
            // Steps back one month, day or hour, depending on the checked period. Year mode
            // computes no step and passes a null timestamp on to the filter.
            switch (mRGroupTop.getCheckedRadioButtonId()) {
                case R.id.btn_radio_year:
                    break;
                case R.id.btn_radio_month:
                    timestamp = app.getTimestamp().getPrevMonth();
                    break;
                case R.id.btn_radio_day:
                    timestamp = app.getTimestamp().getPrevDay();
                    break;
                case R.id.btn_radio_hour:
                    timestamp = app.getTimestamp().getPrevHour();
                    break;
            }
            // A null result from the filter leaves the shared timestamp unchanged.
            timestamp = MeApplication.instance().filterTimestamp(this, timestamp);
            if (timestamp != null)
                app.setTimestamp(timestamp);
        }
    }

    protected void onClickCalendarNext(View view)
    {
        // Mirrors onClickCalendarPrev with SLIDE_LEFT, DATE_INCREMENT, and one month, day or hour
        // forward.
        if (DateTime.dateTimeInLimits(getButtonsState(), Application.SlideViewDirection.SLIDE_LEFT))
        {
            MeApplication app = ((MeApplication)Application.instance());

            DateTime timestamp = null;
            app.setCurrentDateTransition(MeApplication.DateTransition.DATE_INCREMENT);
            switch (mRGroupTop.getCheckedRadioButtonId()) {
                case R.id.btn_radio_year:
                    break;
                case R.id.btn_radio_month:
                    timestamp = app.getTimestamp().getNextMonth();
                    break;
                case R.id.btn_radio_day:
                    timestamp = app.getTimestamp().getNextDay();
                    break;
                case R.id.btn_radio_hour:
                    timestamp = app.getTimestamp().getNextHour();
                    break;
            }
            timestamp = MeApplication.instance().filterTimestamp(this, timestamp);
            if (timestamp != null)
                app.setTimestamp(timestamp);
        }
    }

    protected void onClickHourButton(View view)
    {
        // PRO checks the top hour radio directly. Otherwise checking btn_menu1 goes through
        // onCheckedChanged, which checks the hidden top hour radio.
        if (ContentManager.isPro())
        {
            mRGroupTop.check(R.id.btn_radio_hour);
        }
        else
            mRGroupBottom.check(R.id.btn_menu1);
    }

    protected void onClickDayButton(View view)
    {
        // Same as the hour handler, but for day: the top day radio in PRO mode, otherwise bottom
        // btn_menu2, which onCheckedChanged maps to the top day radio.
        if (ContentManager.isPro())
        {
            mRGroupTop.check(R.id.btn_radio_day);
        }
        else
            mRGroupBottom.check(R.id.btn_menu2);
    }

    public static void setDateLabel(DateTime timestamp)
    {
        // Time zones are compared by display name, ignoring case. When they differ, a copy is
        // taken, the timestamp is moved to the selected zone, and month, day of month and hour are
        // restored from the copy, so the label keeps those field values. The passed timestamp
        // itself is modified.
        if (!timestamp.getTimeZone().getDisplayName().equalsIgnoreCase(MainPrefs
                .getTimeZone().getDisplayName()))
        {
            SelectedTimeZoneCalendar cal = timestamp.clone();
            timestamp.setSelectedTimeZone();
            timestamp.set(Calendar.MONTH, cal.get(Calendar.MONTH));
            timestamp.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
            timestamp.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        }
        String label = timestamp.toDateString();
        mCalendarPeriodButton.setText(label);
    }

    public static void setStyledDateLabel(DateTime timestamp, String nc, String zv)
    {
        // Builds "dayMonth nc zv" and enlarges the last three characters by 1.15. With
        // one-character nc and zv these are nc, the space and zv; with a longer zv only its last
        // three characters grow.
        Spannable span = new SpannableString(String.format("%s %s %s", timestamp.toDayMonthString(), nc, zv));
        span.setSpan(new RelativeSizeSpan(1.15f), span.length() -3, span.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        mCalendarPeriodButton.setText(span);
    }

    /**
     * Builds the side menu inside menu_wrapper. It can be called again to rebuild the menu, as
     * happens after activation.
     */
    private void addMenu()
    {
        FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        final FrameLayout parent = (FrameLayout) findViewById(R.id.menu_wrapper);
        //  Create a new menu instance
        mMenu = (MainMenu) getLayoutInflater().inflate(R.layout.view_main_menu, parent, false);
        //  Set the default layout parameters for the menu
        mMenu.setLayoutParams(params);
        //  Delete the previous instance of the menu
        for (int i = 0; i < parent.getChildCount(); i ++)
        {
            if (parent.getChildAt(i) instanceof MainMenu)
            {
                parent.removeView(parent.getChildAt(i));
                break;
            }
        }
        //  Add a new menu as subview
        parent.addView(mMenu);
        //  Initialize menu items
        mMenu.addMenuItems(
                new MainMenuItemData(Const.RECORDS_ICON_SYMBOL_ID, getResources().getString(R.string.label_menu_records)),
                new MainMenuItemData(Const.PREFS_ICON_SYMBOL_ID, getResources().getString(R.string.label_menu_prefs)),
                new MainMenuItemData(Const.HELP_ICON_SYMBOL_ID, getResources().getString(R.string.label_menu_help)),
                new MainMenuItemData(Const.ABOUT_ICON_SYMBOL_ID, getResources().getString(R.string.label_menu_about)));
        //  Initialize menu listener which handles the menu actions
        mMenu.setMainMenuListener(new MainMenu.MainMenuListener()
        {
            @Override
            public void onHide()
            {
                // Keeps the settings toggle in step when the menu reports it has hidden itself.
                mButtonSettings.setChecked(false);
                refreshRecordButton();
            }

            @Override
            public void onMenuItemClick(int position)
            {
                switch (position)
                {
                    case 0: RecordsListActivity.actionStart(MainActivity.this, getButtonsState(), MainPrefs.getTimeZone().getID());
                        break;
                    case 1: PreferencesActivity.actionStart(MainActivity.this);
                        break;
                    case 2: InfoActivity.actionStart(MainActivity.this, R.layout.activity_help);
                        break;
                    case 3: InfoActivity.actionStart(MainActivity.this, R.layout.activity_about);
                        break;
                }
            }

            @Override
            public void onShouldActivateLite()
            {
                // After a successful activation, a synchronization up to CURRENT_STATE_3 runs.
                // When it finishes, the toggle is reset, the record button is refreshed and the
                // menu is rebuilt through addMenu. A failure shows the synchronization error
                // dialog.
                ActivationDialog dialog = new ActivationDialog(MainActivity.this);
                dialog.setActivationDialogListener(new ActivationDialog.ActivationDialogListener()
                {
                    @Override
                    public void onActivationSuccess()
                    {
                        SynchronizationManager manager = new SynchronizationManager(MainActivity.this);
                        manager.setListener(new SynchronizationManager.SynchronizationManagerListener()
                        {
                            @Override
                            public void onDidUpdateRecords(SynchronizationManager manager) { }

                            @Override
                            public void onSyncronizationDidFinish(SynchronizationManager manager, int currentState, long syncTime)
                            {
                                mButtonSettings.setChecked(false);
                                refreshRecordButton();
                                //  recreate menu instance
                                addMenu();
                            }

                            @Override
                            public void onSynchronizationDidFail(SynchronizationManager manager, String message)
                            {
                                SynchronizationManager.showErrorDialog(MainActivity.this, message);
                            }
                        });
                        manager.startSyncronizationEndingWithCurrentState(SynchronizationManager.CURRENT_STATE_3);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Starts from DateTime.factoryBaZi() and moves it by whole hours using its local period from
     * toLocalTimePeriod. If now is at or before the period start, it steps back with getPrevHour
     * until a period starts at or before now. If now is at or after the period end, it steps
     * forward with getNextHour until now is before a period's end. A walk also stops when a step
     * returns null, and the base value is returned when no walk runs or finds a match.
     */
    private DateTime getInitialTimestamp()
    {
        DateTime timestamp = DateTime.factoryBaZi();

        DateTime result = null;
        DateTime currentTime = DateTime.factory(new GregorianCalendar().getTimeInMillis());
        Pair<DateTime, DateTime> localPeriod = timestamp.toLocalTimePeriod();
        // Example: if the base period runs from 11:00 to 13:00 local and now is 09:30, earlier
        // hours are tried until one whose period starts at or before 09:30.
        if (currentTime.beforeOrEquals(localPeriod.first))
        {
            for (DateTime t = timestamp; t != null; t = t.getPrevHour())
            {
                localPeriod = t.toLocalTimePeriod();
                if (currentTime.afterOrEquals(localPeriod.first))
                {
                    result = t;
                    break;
                }
            }
        }
        if (result == null)
        {
            if (currentTime.afterOrEquals(localPeriod.second))
            {
                for (DateTime t = timestamp; t != null; t = t.getNextHour())
                {
                    if (currentTime.before(t.toLocalTimePeriod().second))
                    {
                        result = t;
                        break;
                    }
                }
            }
        }
        if (result == null)
            result = timestamp;
        return result;
    }

    private void refreshRecordButton()
    {
        // If a stored record matches the current period and mode, the button shows the edit symbol
        // and carries EDIT; otherwise it shows the create symbol and carries CREATE. The click
        // handler in init reads that tag.
        mButtonRecord.setVisibility(mRGroupTop.getCheckedRadioButtonId() == R.id.btn_radio_year ?
                View.GONE : View.VISIBLE);
        if (getRecord() != null)
        {
            mButtonRecord.setText(String.format("%c", Const.BUTTON_RECORD_EDIT_SYMBOL_ID));
            mButtonRecord.setPadding(2, 2, 0, 0);
            mButtonRecord.setTag(Record.RecordAction.EDIT);
        }
        else
        {
            mButtonRecord.setText(String.format("%c", Const.BUTTON_RECORD_CREATE_SYMBOL_ID));
            mButtonRecord.setPadding(2, 0, 0, 0);
            mButtonRecord.setTag(Record.RecordAction.CREATE);
        }
    }

    /**
     * Returns the first stored record whose baziHourDate equals createRecordTime(false) and whose
     * state matches after the mode bit is removed, or null. The match has its adjusted hour date
     * rewritten to createRecordTime(true) before it is returned.
     */
    private Record getRecord()
    {
        Record result = null;

        int state = getButtonsState();
        // Removes the mode bit: TONG_SHU is cleared if set, otherwise QI_MEN is flipped. A
        // DAY|TONG_SHU screen and a DAY|QI_MEN record both reduce to DAY and so match.
        if ((state & Record.CalendarButtonsState.TONG_SHU.value()) == Record.CalendarButtonsState.TONG_SHU.value())
            state ^= Record.CalendarButtonsState.TONG_SHU.value();
        else
            state ^= Record.CalendarButtonsState.QI_MEN.value();

        DateTime dateTime = MeApplication.instance().getTimestamp();
        if (dateTime == null)
            dateTime = getInitialTimestamp();
        for (Record r : SynchronizationDatabase.getInstance().getRecords())
        {
            int rState = r.getButtonsState();
            if ((rState & Record.CalendarButtonsState.TONG_SHU.value()) == Record.CalendarButtonsState.TONG_SHU.value())
                rState ^= Record.CalendarButtonsState.TONG_SHU.value();
            else
                rState ^= Record.CalendarButtonsState.QI_MEN.value();

            if (r.getBaziHourDate() == createRecordTime(false) && state == rState)
            {
                result = r;
                result.setAdjustedHourDate(createRecordTime(true));
                break;
            }
        }

        return result;
    }

    /**
     * Builds a new Record for the current period and mode; it is not stored here. fetchBaZi
     * returns pillar data for the shared timestamp, with the flag true in day mode. Each period
     * reads "nc" from its pillar's top and "zv" from its bottom and stores their hieroglyph pairs:
     * hour mode stores four PillarInfo entries (hour pillar, then day pillar), and the other modes
     * store two.
     */
    private Record createRecord()
    {
        Record result = new Record();

        int buttonsState = 0;

        JSONObject baziData = Database.getInstance().fetchBaZi(MeApplication.instance()
                .getTimestamp(), mRGroupTop.getCheckedRadioButtonId() == R.id.btn_radio_day);
        ArrayList<PillarInfo> hieroglyphs = new ArrayList<>();
        // A JSONException is printed and stops the reading, keeping whatever pillars were already
        // added; the record is still returned.
        try {
            switch (mRGroupTop.getCheckedRadioButtonId())
            {
                // An unchecked top group (-1) falls to year mode, as in getButtonsState and
                // createRecordTime.
                default:
                case R.id.btn_radio_year:
                    buttonsState = Record.CalendarButtonsState.YEAR.value();
                    int nc = baziData.getJSONObject("year").getJSONObject("top").getInt("nc");
                    int zv = baziData.getJSONObject("year").getJSONObject("bottom").getInt("zv");
                    hieroglyphs.add(new PillarInfo(ContentManager.getHieroglyphPair(nc)));
                    hieroglyphs.add(new PillarInfo(ContentManager.getHieroglyphPair(zv)));
                    break;

                case R.id.btn_radio_month:
                    buttonsState = Record.CalendarButtonsState.MONTH.value();
                    nc = baziData.getJSONObject("month").getJSONObject("top").getInt("nc");
                    zv = baziData.getJSONObject("month").getJSONObject("bottom").getInt("zv");
                    hieroglyphs.add(new PillarInfo(ContentManager.getHieroglyphPair(nc)));
                    hieroglyphs.add(new PillarInfo(ContentManager.getHieroglyphPair(zv)));
                    break;

                case R.id.btn_radio_day:
                    buttonsState = Record.CalendarButtonsState.DAY.value();
                    nc = baziData.getJSONObject("day").getJSONObject("top").getInt("nc");
                    zv = baziData.getJSONObject("day").getJSONObject("bottom").getInt("zv");
                    hieroglyphs.add(new PillarInfo(ContentManager.getHieroglyphPair(nc)));
                    hieroglyphs.add(new PillarInfo(ContentManager.getHieroglyphPair(zv)));
                    break;

                case R.id.btn_radio_hour:
                    buttonsState = Record.CalendarButtonsState.HOUR.value();
                    nc = baziData.getJSONObject("hour").getJSONObject("top").getInt("nc");
                    zv = baziData.getJSONObject("hour").getJSONObject("bottom").getInt("zv");
                    hieroglyphs.add(new PillarInfo(ContentManager.getHieroglyphPair(nc)));
                    hieroglyphs.add(new PillarInfo(ContentManager.getHieroglyphPair(zv)));

                    nc = baziData.getJSONObject("day").getJSONObject("top").getInt("nc");
                    zv = baziData.getJSONObject("day").getJSONObject("bottom").getInt("zv");
                    hieroglyphs.add(new PillarInfo(ContentManager.getHieroglyphPair(nc)));
                    hieroglyphs.add(new PillarInfo(ContentManager.getHieroglyphPair(zv)));
                    break;
            }
        } catch (JSONException e) { e.printStackTrace(); }

        // Same mode-bit rule as getButtonsState: btn_menu1 adds TONG_SHU, and btn_menu2 adds
        // QI_MEN in PRO mode and TONG_SHU otherwise.
        if (mRGroupBottom.getCheckedRadioButtonId() == R.id.btn_menu1)  //  BaZi
            buttonsState |= Record.CalendarButtonsState.TONG_SHU.value();
        else                                                            //  Qi Men
            buttonsState |= ContentManager.isPro() ? Record.CalendarButtonsState.QI_MEN.value() : Record.CalendarButtonsState.TONG_SHU.value();

        // baziHourDate is the period key that getRecord compares against. The adjusted hour date
        // comes from the same time passed through createRecordTime(true).
        result.setBaziHourDate(createRecordTime(false));
        result.setAdjustedHourDate(createRecordTime(true));
        result.setButtonsState(buttonsState);
        result.setPillarsInfo(hieroglyphs);
        result.setAdjustmentType(MainPrefs.getTimeAdjustmentType());
        result.setLocationName(MainPrefs.getCityName());
        result.setTimeZoneName(MainPrefs.getTimeZoneFixed().getID());
        // The offset is taken from the fixed zone at the shared timestamp's instant, with
        // MainPrefs.getUseDST() passed along. A missing latitude or longitude is stored as 0.
        result.setTimeZoneOffset(MainPrefs.getTimeZoneFixed().getOffset(MeApplication
                .instance().getTimestamp().getTimeInMillis(), MainPrefs.getUseDST()));
        result.setLatitude(MainPrefs.getLatitude() == null ? 0 : MainPrefs.getLatitude());
        result.setLongitude(MainPrefs.getLongitude() == null ? 0 : MainPrefs.getLongitude());
        return result;
    }

    /**
     * Moves the screen to a record: sets the shared timestamp from it, then checks the period and
     * layout radios that match its state bits. A null record is ignored.
     */
    private void openRecord(Record record)
    {
        if (record != null)
        {
            int buttonsState = record.getButtonsState();
            // baziHourDate is in seconds, hence the multiplication by 1000 to get milliseconds.
            DateTime timestamp = new DateTime(record.getBaziHourDate()*1000L, false);
            //  to local record time
            long gmtOffset = TimeZone.getTimeZone(record.getTimeZoneName()).getOffset(new Date().getTime()) / DateTime.MILLIS_PER_HOUR;
            // The record zone's offset at the current moment is cut to whole hours by integer
            // division and subtracted. An offset of three hours moves 15:00 back to 12:00, and any
            // half-hour part of an offset is dropped.
            timestamp.add(Calendar.HOUR_OF_DAY, -(int)gmtOffset);

            timestamp.setTimeZone(TimeZone.getTimeZone(record.getTimeZoneName()));
            timestamp.toString();
            DateTime currentTimestamp = MeApplication.instance().getTimestamp();
            // Day records take the hour from the current timestamp, and month records take both
            // hour and day. Opening them therefore keeps the user's hour, and for months the day,
            // inside the new period.
            if ((buttonsState & Record.CalendarButtonsState.DAY.value()) ==
                    Record.CalendarButtonsState.DAY.value())
            {
                timestamp.set(Calendar.HOUR_OF_DAY, currentTimestamp.get(Calendar.HOUR_OF_DAY));
            }
            else if ((buttonsState & Record.CalendarButtonsState.MONTH.value()) ==
                    Record.CalendarButtonsState.MONTH.value())
            {
                timestamp.set(Calendar.HOUR_OF_DAY, currentTimestamp.get(Calendar.HOUR_OF_DAY));
                timestamp.set(Calendar.DAY_OF_MONTH, currentTimestamp.get(Calendar.DAY_OF_MONTH));
            }
            MeApplication.instance().setTimestamp(timestamp);

            // The checks run in the order hour, day, month, and the first match wins. Year records
            // match none and leave the top group as it is.
            if ((buttonsState & Record.CalendarButtonsState.HOUR.value()) ==
                    Record.CalendarButtonsState.HOUR.value())
                mRGroupTop.check(R.id.btn_radio_hour);
            else if ((buttonsState & Record.CalendarButtonsState.DAY.value()) ==
                    Record.CalendarButtonsState.DAY.value())
                mRGroupTop.check(R.id.btn_radio_day);
            else if ((buttonsState & Record.CalendarButtonsState.MONTH.value()) ==
                    Record.CalendarButtonsState.MONTH.value())
                mRGroupTop.check(R.id.btn_radio_month);

            // TONG_SHU records open btn_menu1 in PRO mode. Without PRO, hour TONG_SHU records use
            // btn_menu1 and the others use btn_menu2, which onCheckedChanged turns into the hour
            // or day period. Records without TONG_SHU open btn_menu2.
            if ((buttonsState & Record.CalendarButtonsState.TONG_SHU.value()) ==
                    Record.CalendarButtonsState.TONG_SHU.value())
            {
                if (ContentManager.isPro())
                    mRGroupBottom.check(R.id.btn_menu1);
                else if ((buttonsState & Record.CalendarButtonsState.HOUR.value()) ==
                        Record.CalendarButtonsState.HOUR.value())
                    mRGroupBottom.check(R.id.btn_menu1);
                else
                    mRGroupBottom.check(R.id.btn_menu2);
            }
            else
                mRGroupBottom.check(R.id.btn_menu2);
        }
    }

    /**
     * Recomputes each stored record's adjusted hour date with adjustBaziHourDate, then hands the
     * whole list to CalendarEventsManager's asynchronous add-or-update of system calendar events.
     */
    private void updateRecordsEvents()
    {
        ArrayList<Record> records = SynchronizationDatabase.getInstance().getRecords();
        for (Record r : records)
            r.setAdjustedHourDate(r.adjustBaziHourDate());
        new CalendarEventsManager(this).addOrUpdateEventsAsync(records, true);
    }

    /**
     * Encodes the screen as one period bit from the top group (year when none is checked) OR one
     * mode bit from the bottom group. Example: day with btn_menu2 gives DAY|QI_MEN in PRO mode and
     * DAY|TONG_SHU otherwise, so without PRO both bottom buttons share the TONG_SHU bit.
     */
    private int getButtonsState()
    {
        int buttonsState = 0;

        switch (mRGroupTop.getCheckedRadioButtonId())
        {
            default:
            case R.id.btn_radio_year:   buttonsState = Record.CalendarButtonsState.YEAR.value();  break;
            case R.id.btn_radio_month:  buttonsState = Record.CalendarButtonsState.MONTH.value(); break;
            case R.id.btn_radio_day:    buttonsState = Record.CalendarButtonsState.DAY.value();   break;
            case R.id.btn_radio_hour:   buttonsState = Record.CalendarButtonsState.HOUR.value();  break;
        }

        if (mRGroupBottom.getCheckedRadioButtonId() == R.id.btn_menu1)  //  BaZi
            buttonsState |= Record.CalendarButtonsState.TONG_SHU.value();
        else                                                            //  Qi Men
            buttonsState |= ContentManager.isPro() ? Record.CalendarButtonsState.QI_MEN.value() : Record.CalendarButtonsState.TONG_SHU.value();

        return buttonsState;
    }

    /**
     * Returns date/time since 1970 (in seconds) in UTC.
     * @param useAdjustment day/month/year adjustment (in accordance with radio buttons).
     * @return long
     */
    private long createRecordTime(boolean useAdjustment)
    {
        //  In case of Day or Month modes, when we create (add/edit) the record, we need zero time
        //  (accordingly, 00:00), so, the app knows that the record is actually a day/month, and not just
        //  an arbitrary hour of the day.

        //  MeApplication.instance().getTimestamp() can return NULL, in this case
        //  the initial timestamp is used.
        DateTime timestamp = MeApplication.instance().getTimestamp();
        if (timestamp == null)
            timestamp = getInitialTimestamp();
        // The copy is shifted forward by the fixed zone's current offset in whole hours before
        // truncation; for example, a three-hour offset turns 23:30 into 02:30 of the next day.
        DateTime shiftedTimestamp = new DateTime(timestamp.getTimeInMillis(), false);
        shiftedTimestamp.add(Calendar.HOUR_OF_DAY, (int)(MainPrefs.getTimeZoneFixed().getOffset(new Date().getTime()) / DateTime.MILLIS_PER_HOUR));
        return createRecordTime(shiftedTimestamp.getTimeInMillis(), useAdjustment);
    }

    /**
     * Returns date/time since 1970 in seconds in UTC.
     * @param timestamp timestamp that needs to be created
     * @param useAdjustment day/month/year adjustment (in accordance with radio buttons).
     * @return long
     */
    private long createRecordTime(long timestamp, boolean useAdjustment)
    {
        // With useAdjustment, the value goes through toLocalTime, is shifted by the fixed zone's
        // offset in whole hours, and is then read in UTC. Without it, the value is used as given.
        DateTime dateTime = new DateTime(timestamp, false);
        if (useAdjustment)
        {
            dateTime = dateTime.toLocalTime();
            //  add current time zone gmt offset
            long gmtOffset = MainPrefs.getTimeZoneFixed().getOffset(new Date().getTime()) / DateTime.MILLIS_PER_HOUR;
            dateTime.add(Calendar.HOUR_OF_DAY,(int)gmtOffset);
            dateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        dateTime.toString();
        // Truncates to the start of the checked period: year to 1 January 00:00, month to day 1 at
        // 00:00, day to 00:00. Hour mode changes nothing, and seconds are not touched in any mode.
        // Example: 14:37 on 12 March in month mode becomes 1 March 00:00.
        switch (mRGroupTop.getCheckedRadioButtonId())
        {
            default:
            case R.id.btn_radio_year:
                dateTime.set(Calendar.MONTH, 0);
                dateTime.set(Calendar.DAY_OF_MONTH, 1);
                dateTime.set(Calendar.HOUR_OF_DAY, 0);
                dateTime.set(Calendar.MINUTE, 0);
                break;
            case R.id.btn_radio_month:
                dateTime.set(Calendar.DAY_OF_MONTH, 1);
                dateTime.set(Calendar.HOUR_OF_DAY, 0);
                dateTime.set(Calendar.MINUTE, 0);
                break;
            case R.id.btn_radio_day:
                dateTime.set(Calendar.HOUR_OF_DAY, 0);
                dateTime.set(Calendar.MINUTE, 0);
                break;
            case R.id.btn_radio_hour:
        }

        // Returns whole seconds; integer division drops the millisecond remainder.
        return dateTime.getTimeInMillis() / 1000;
    }

    /**
     * Lets other code select the day period the same way the first onResume does, through the day
     * button's click handler.
     */
    public void showDay()
    {
        mButtonDay.performClick();
    }
}
