/*
 * Shows one calendar month: a CalendarView grid, the year and month flying star grid, and a date
 * label styled with the month's two hieroglyphs. initView fills these only after
 * ContentLayout.initView succeeds. It looks views up by id and skips any that are absent.
 * getNextTimestamp maps left and right slides to the next and previous month of the application
 * timestamp, and leaves other directions to the inherited code.
 */
package ru.elsatec.atp2017.ui.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import velsatro.app.Application;

import mingli.datetime.DateTime;
import mingli.sync.record.Record;

import org.json.JSONArray;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.ContentManager;
import ru.elsatec.atp2017.content.Database;
import ru.elsatec.atp2017.ui.activity.MainActivity;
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
        mButtonsState = Record.CalendarButtonsState.MONTH.value();
    }

    @Override
    protected boolean initView(View view, DateTime ts) {
        boolean res = false;
        if (super.initView(view, ts)) {
            View calendarView = view.findViewById(R.id.view_calendar);
            if (calendarView != null) {
                JSONArray calendar = Database.getInstance().fetchCalendar(ts);
                ((CalendarView)calendarView).setContent(ts, calendar);
                calendarView.invalidate();
            }
            View starView = view.findViewById(R.id.stars_cells);
            if (starView != null) {
                // Both arrays go to FlyingStarsView.setContent, which throws
                // InvalidParameterException if the year array is null or either array does not
                // hold nine elements. Nothing here catches that exception.
                JSONArray starOfYear = Database.getInstance().fetchStarOfYear(ts);
                JSONArray starOfMonth = Database.getInstance().fetchStarOfMonth(ts);
                ((FlyingStarsView)starView).setContent(starOfYear, starOfMonth);
            }
            // The month is described by a pair of hieroglyph ids; only the String half of each
            // looked-up pair is used, as the two parts of the styled label.
            Pair<Integer, Integer> hieroglyphs = Database.getInstance().getMonthHieroglyphs(ts);
            Pair<String, Integer> nc = ContentManager.getHieroglyphPair(hieroglyphs.first);
            Pair<String, Integer> zv = ContentManager.getHieroglyphPair(hieroglyphs.second);
            MainActivity.setStyledDateLabel(ts, nc.first, zv.first);
            res = true;
        }
        return res;
    }

    @Override
    protected DateTime getNextTimestamp(Application.SlideViewDirection dir) {
        DateTime res = null;
        // As in HourLayout, a null inherited result makes this return null; otherwise only left
        // and right are mapped here.
        if (super.getNextTimestamp(dir) != null) {
            MeApplication app = (MeApplication)Application.instance();
            switch (dir) {
                case SLIDE_LEFT:
                    res = app.getTimestamp().getNextMonth();
                    break;
                case SLIDE_RIGHT:
                    res = app.getTimestamp().getPrevMonth();
                    break;
                default:
                    res = super.getNextTimestamp(dir);
                    break;
            }
        }
        return res;
    }
}
