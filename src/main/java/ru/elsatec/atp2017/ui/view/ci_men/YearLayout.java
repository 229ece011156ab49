/*
 * Year page: fills the CiMenView with the year's array under the year type, which makes setContent
 * pass DateTime.PERIOD_UPTO_DATE to the year star lookup.
 */
package ru.elsatec.atp2017.ui.view.ci_men;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import mingli.datetime.DateTime;

import org.json.JSONArray;

import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.Database;
import ru.elsatec.atp2017.ui.view.ContentLayout;

public class YearLayout extends ContentLayout {

    public YearLayout(Context context) {
        this(context, null);
    }

    public YearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YearLayout(Context context, AttributeSet attrs, int defStyle) {
        // No button state is set here, and sliding uses the inherited getNextTimestamp.
        super(context, attrs, defStyle);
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
            JSONArray cimen = Database.getInstance().fetchCiMenOfYear(dateTime);
            ((CiMenView) cimenLayout).setContent(dateTime, cimen, "year");

            cimenLayout.invalidate();
        }

        return true;
    }

}
