/*
 * Day page: each view setup loads the day's array into the CiMenView and redraws it, and a slide
 * moves the application timestamp by one day.
 */
package ru.elsatec.atp2017.ui.view.ci_men;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import velsatro.app.Application;

import mingli.datetime.DateTime;
import mingli.sync.record.Record;

import org.json.JSONArray;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.Database;
import ru.elsatec.atp2017.ui.view.ContentLayout;

public class DayLayout extends ContentLayout {

    public DayLayout(Context context) {
        this(context, null);
    }

    public DayLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sets the base class's mButtonsState to the DAY state.
        mButtonsState = Record.CalendarButtonsState.DAY.value();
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
            JSONArray cimen = Database.getInstance().fetchCiMenOfDay(dateTime);
            ((CiMenView) cimenLayout).setContent(dateTime, cimen, "day");

            // Requests a redraw so the new cell contents appear.
            cimenLayout.invalidate();
        }

        return true;
    }

    @Override
    protected DateTime getNextTimestamp(Application.SlideViewDirection direction) {
        // A null from the base class cancels the slide. Otherwise the step starts from the
        // application's current timestamp: left moves one day forward and right one day back.
        if (super.getNextTimestamp(direction) == null) {
            return null;
        }
        MeApplication application = (MeApplication) Application.instance();
        switch (direction) {
            case SLIDE_LEFT:
                return application.getTimestamp().getNextDay();
            case SLIDE_RIGHT:
                return application.getTimestamp().getPrevDay();
            default:
                return super.getNextTimestamp(direction);
        }
    }
}
