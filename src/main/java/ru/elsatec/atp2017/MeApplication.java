/*
 * Application singleton that holds the selected timestamp and date transition and passes change
 * notifications to listeners. setTimestamp stores a new, non-null, different time, updates the
 * base Application's DST period and notifies the single timestamp listener. Layout changes go to
 * every registered object that implements OnLayoutDidChange. filterTimestamp decides which dates a
 * caller may pick from pro or activation state and shows an alert on refusal. onCreate sets up
 * crash reporting before base initialisation.
 */
package ru.elsatec.atp2017;

import android.app.AlertDialog;
import android.content.Context;

import java.util.HashSet;

import velsatro.app.Application;

import mingli.datetime.DateTime;
import mingli.sync.preferences.MingliLibPreferences;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import ru.calvino.utils.ACRAPostSender;
import ru.elsatec.atp2017.content.ContentManager;
import ru.elsatec.atp2017.ui.view.OnLayoutDidChange;
import ru.elsatec.atp2017.ui.view.OnTimestampDidChange;

@ReportsCrashes(formKey = "")
public class MeApplication extends Application {
    public static final String EXTRA_LAYOUT_RES_ID = "velsatro.intent.extra.EXTRA_LAYOUT_RES_ID";

    /**
     * Set in the constructor, so instance() returns null until the framework has built the
     * application; volatile makes the reference visible across threads.
     */
    private static volatile MeApplication mInstance = null;

    public MeApplication() {
        super();
        mInstance = this;
    }

    public static MeApplication instance()                        {
        return mInstance;
    }

    /**
     * Accepts any object and skips null or objects not implementing OnTimestampDidChange, so
     * callers need no type check.
     */
    public static void sendTimestampDidChange(Object listener, DateTime dateTime)   {
        if (null!=listener && listener instanceof OnTimestampDidChange) {
            final OnTimestampDidChange onTimestampDidChangeListener = (OnTimestampDidChange)listener;
            onTimestampDidChangeListener.onTimestampDidChange(dateTime);
        }
    }

    public static void sendLayoutDidChange(Object listener)   {
        if (null!=listener && listener instanceof OnLayoutDidChange) {
            final OnLayoutDidChange onLayoutDidChangeListener = (OnLayoutDidChange)listener;
            onLayoutDidChangeListener.onLayoutDidChange();
        }
    }

    /**
     * Iterates a HashSet, so order is undefined and each object is notified once even if added
     * repeatedly.
     */
    public void sendLayoutDidChange()   {
        for(Object dc : mOnLayoutDidChangeListeners)
            sendLayoutDidChange(dc);
    }

    public void setOnTimestampDidChangeListener(OnTimestampDidChange onTimestampDidChangeListener)    {
        this.onTimestampDidChangeListener = onTimestampDidChangeListener;
    }

    public void addOnLayoutDidChangeListener(Object listener)    {
        mOnLayoutDidChangeListeners.add(listener);
    }

    /**
     * Null or equal times are ignored, so listeners fire only on a real change; the DST period is
     * set before notifying.
     */
    public void setTimestamp(DateTime dateTime)   {
        if (null!=dateTime && !dateTime.equals(mDateTime)) {
            mDateTime = dateTime;

            final Application app = Application.instance();

            app.setDstPeriod(DateTime.getDstPeriod(dateTime));

            if (null!=onTimestampDidChangeListener) {
                sendTimestampDidChange(onTimestampDidChangeListener, mDateTime);
            }
        }
    }

    /**
     * The transition is stored even when the time is null or unchanged and no notification fires.
     */
    public void setTimestamp(DateTime dateTime, DateTransition dateTransition)   {
        setTimestamp(dateTime);
        mCurrentDateTransition = dateTransition;
    }

    /**
     * Returns the given time when it may be selected, or null when the input is null or the date
     * is refused.
     */
    public DateTime filterTimestamp(Context context, DateTime dateTime) {
        DateTime aDateTime = null;
        if (null!=dateTime) {
            if (ContentManager.isPro()) {
                aDateTime = dateTime;
            }
            else if (ContentManager.isAppActivated()) {
                aDateTime = dateTime;
            }
            else {
                // Compared by date only: any time today passes, while yesterday is refused unless
                // it falls on a period bound.
                final DateTime date = dateTime.clone();
                final DateTime now = DateTime.factory(System.currentTimeMillis());
                // Without activation only today and the period bounds may be selected
                if (date.dateEquals(now) || date.dateEquals(DateTime.PERIOD_FROM_DATE) || date.dateEquals(DateTime.PERIOD_UPTO_DATE)) {
                    aDateTime = dateTime;
                }
                else {
                    // show() does not block, so null is returned while the dialog is still open.
                    final AlertDialog.Builder builder  = new AlertDialog.Builder(context);
                    builder.setNeutralButton(getResources().getString(R.string.button_continue), null)
                            .setMessage(R.string.alert_date_selection);
                    builder.show();
                    aDateTime = null;
                }
            }
        }
        return aDateTime;
    }

    public DateTime getTimestamp()   {
        return mDateTime;
    }

    public void setCurrentDateTransition(DateTransition dateTransition)   {
        mCurrentDateTransition = dateTransition;
    }

    public DateTransition getCurrentDateTransition()   {
        return mCurrentDateTransition;
    }

    protected DateTime mDateTime;
    protected DateTransition mCurrentDateTransition;
    protected OnTimestampDidChange onTimestampDidChangeListener;
    protected final HashSet<Object> mOnLayoutDidChangeListeners = new HashSet<>();

    public enum DateTransition {
        UNDEFINED,
        DATE_INCREMENT,
        DATE_DECREMENT
    }

    @Override
    public void onCreate() {
        // ACRA is initialised first so failures later in startup, including the base onCreate, go
        // through the custom sender.
        ACRA.init(this);
        final ACRAPostSender sender = new ACRAPostSender();
        ACRA.getErrorReporter().setReportSender(sender);

        final MingliLibPreferences mlp = MingliLibPreferences.getInstance();
        final String mingliAccount = mlp.getUserEmail();
        // An empty email adds no custom report field.
        if (mingliAccount.length() != 0) ACRA.getErrorReporter().putCustomData("user_email", mingliAccount);

        super.onCreate();
    }
}
