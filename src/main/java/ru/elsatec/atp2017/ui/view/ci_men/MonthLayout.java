/*
 * Month page: each view setup loads the month's array into the CiMenView and redraws it, and a
 * slide moves the application timestamp by one month.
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

public class MonthLayout extends ContentLayout {

    public MonthLayout(Context context) {
        this(context, null);
    }

    public MonthLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sets the base class's mButtonsState to the MONTH state.
        mButtonsState = Record.CalendarButtonsState.MONTH.value();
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
            JSONArray cimen = Database.getInstance().fetchCiMenOfMonth(dateTime);
            ((CiMenView) cimenLayout).setContent(dateTime, cimen, "month");

            // Requests a redraw so the new cell contents appear.
            cimenLayout.invalidate();
        }

        return true;
    }

    @Override
    protected DateTime getNextTimestamp(Application.SlideViewDirection direction) {
        // A null from the base class cancels the slide. Otherwise the step starts from the
        // application's current timestamp: left moves one month forward and right one month back.
        if (super.getNextTimestamp(direction) == null) {
            return null;
        }
        MeApplication application = (MeApplication) Application.instance();
        switch (direction) {
            case SLIDE_LEFT:
                return application.getTimestamp().getNextMonth();
            case SLIDE_RIGHT:
                return application.getTimestamp().getPrevMonth();
            default:
                return super.getNextTimestamp(direction);
        }
    }
}
