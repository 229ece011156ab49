/*
 * Hour page: like the other pages it fills the CiMenView and steps the application timestamp, here
 * by one hour. A preference decides which database and fill method supply the table.
 */
package ru.elsatec.atp2017.ui.view.ci_men;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import velsatro.app.Application;

import mingli.datetime.DateTime;
import mingli.sync.preferences.MainPrefs;
import mingli.sync.record.Record;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.ChaiBuDatabase;
import ru.elsatec.atp2017.content.Database;
import ru.elsatec.atp2017.ui.view.ContentLayout;

public class HourLayout extends ContentLayout {

    public HourLayout(Context context) {
        this(context, null);
    }

    public HourLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HourLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sets the base class's mButtonsState to the HOUR state.
        mButtonsState = Record.CalendarButtonsState.HOUR.value();
    }

    @Override
    protected boolean initView(View view, DateTime dateTime) {
        // The base setup runs first. If it fails, the table is left unfilled and false is passed
        // on.
        if (!super.initView(view, dateTime)) {
            return false;
        }

        View cimenLayout = view.findViewById(R.id.view_cimen);
        if (cimenLayout != null) {
            // When MainPrefs.isZhiRun() is true, the Database array is filled through setContent.
            // Otherwise the numbered object from ChaiBuDatabase is filled through
            // setContentChaiBu. Both pass the hour type.
            if (MainPrefs.isZhiRun()) {
                JSONArray cimen = Database.getInstance().fetchCiMenOfHour(dateTime);
                ((CiMenView) cimenLayout).setContent(dateTime, cimen, "hour");
            } else {
                JSONObject cimen = ChaiBuDatabase.instance().fetchChaiBu(dateTime);
                ((CiMenView) cimenLayout).setContentChaiBu(dateTime, cimen, "hour");
            }
            // Requests a redraw so the new cell contents appear.
            cimenLayout.invalidate();
        }

        return true;
    }

    @Override
    protected DateTime getNextTimestamp(Application.SlideViewDirection direction) {
        // A null from the base class cancels the slide. Otherwise the step starts from the
        // application's current timestamp: left moves one hour forward and right one hour back.
        if (super.getNextTimestamp(direction) == null) {
            return null;
        }
        MeApplication application = (MeApplication) Application.instance();
        switch (direction) {
            case SLIDE_LEFT:
                return application.getTimestamp().getNextHour();
            case SLIDE_RIGHT:
                return application.getTimestamp().getPrevHour();
            default:
                return super.getNextTimestamp(direction);
        }
    }
}
