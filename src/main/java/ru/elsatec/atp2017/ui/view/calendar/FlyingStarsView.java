/*
 * Fills a table of cells with star values for a year and, optionally, a month, each given as a
 * nine-element JSON array. setContent checks the arrays, then walks the rows top to bottom and
 * each row's cells left to right. It copies element starIdx of each array into that cell's year
 * and month text views, so the array order follows the reading order of the grid. Every child must
 * be a TableRow whose children are FlyingStarsViewCell instances, or the casts throw
 * ClassCastException.
 */
package ru.elsatec.atp2017.ui.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;

import ru.elsatec.atp2017.R;

public class FlyingStarsView extends TableLayout {
    protected JSONArray mStarMonth;
    protected JSONArray mStarYear;

    public FlyingStarsView(Context context) {
        super(context);
    }

    public FlyingStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The year array is required and must have nine elements; the month array may be null but,
     * when given, must also have nine. Failed checks throw InvalidParameterException before any
     * view is changed.
     */
    public void setContent(JSONArray starYear, JSONArray starMonth) throws InvalidParameterException {
        if (starYear == null) {
            throw new InvalidParameterException("Star of the Year can't be empty.");
        }
        if (starYear.length() != 9) {
            throw new InvalidParameterException("Star of the Year has invalid size.");
        }
        if ((starMonth != null) && (starMonth.length() != 9)) {
            throw new InvalidParameterException("Star of the Month has invalid size.");
        }
        // Runs on across all rows rather than restarting per row, so in a 3x3 grid the first cell
        // of the second row shows element 3.
        int starIdx = 0;
        for (int i=0; i<getChildCount(); ++i) {
            TableRow row = (TableRow) getChildAt(i);
            for (int j=0; j<row.getChildCount(); ++j) {
                FlyingStarsViewCell cell = (FlyingStarsViewCell) row.getChildAt(j);
                TextView yearView = (TextView) cell.findViewById(R.id.cell_year_textview);
                TextView monthView = (TextView) cell.findViewById(R.id.cell_month_textview);
                // INVISIBLE, unlike GONE, keeps the month view's space, so cells keep the same
                // size whether or not a month is shown.
                monthView.setVisibility(starMonth == null ? View.INVISIBLE : View.VISIBLE);
                try
                {
                    // String.valueOf turns any JSON value, number or string, into the displayed
                    // text.
                    yearView.setText(String.valueOf(starYear.get(starIdx)));
                    if (starMonth != null) {
                        monthView.setText(String.valueOf(starMonth.get(starIdx)));
                    }
                    ++starIdx;
                } catch (JSONException e)
                {
                    // just do nothing
                }
            }
        }
    }

}
