/*
 * Shows one calendar year: the flying star grid with year values only, plus the plain date label.
 * There is no getNextTimestamp override here, so sliding uses ContentLayout's behaviour.
 */
package ru.elsatec.atp2017.ui.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import mingli.datetime.DateTime;

import org.json.JSONArray;

import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.Database;
import ru.elsatec.atp2017.ui.activity.MainActivity;
import ru.elsatec.atp2017.ui.view.ContentLayout;

public class YearLayout extends ContentLayout {

    public YearLayout(Context context) {
        this(context, null);
    }

    public YearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike HourLayout and MonthLayout, this leaves mButtonsState as ContentLayout sets it.
     */
    public YearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean initView(View view, DateTime ts) {
        boolean res = false;
        if (super.initView(view, ts)) {
            View starView = view.findViewById(R.id.stars_cells);
            if (starView != null) {
                JSONArray starOfYear = Database.getInstance().fetchStarOfYear(ts);
                ((FlyingStarsView)starView).setContent(starOfYear, null);
            }
            MainActivity.setDateLabel(ts);
            res = true;
        }
        return res;
    }

}
