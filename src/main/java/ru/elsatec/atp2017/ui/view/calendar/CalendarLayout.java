/*
 * Picks the layout resource a WrapperLayout inflates for the selected radio button. The year,
 * month, day and hour buttons map to their own calendar layouts.
 */
package ru.elsatec.atp2017.ui.view.calendar;

import android.content.Context;
import android.util.AttributeSet;

import java.security.InvalidParameterException;

import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.ui.view.WrapperLayout;

public class CalendarLayout extends WrapperLayout {
    
    public CalendarLayout(Context context) {
	this(context, null);
    }

    public CalendarLayout(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public CalendarLayout(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutId(int radioBtnId) throws InvalidParameterException {
	int layoutId = 0;
	switch (radioBtnId) {
	    case R.id.btn_radio_year:
		layoutId = R.layout.layout_calendar_year;
		break;
	    case R.id.btn_radio_month:
		layoutId = R.layout.layout_calendar_month;
		break;
	    case R.id.btn_radio_day:
		layoutId = R.layout.layout_calendar_day;
		break;
	    case R.id.btn_radio_hour:
		layoutId = R.layout.layout_calendar_hour;
		break;
	    // Any other button id falls through to WrapperLayout's own mapping, whose signature allows
	    // InvalidParameterException.
	    default:
		layoutId = super.getLayoutId(radioBtnId);
	}
	return layoutId;
    }

}
