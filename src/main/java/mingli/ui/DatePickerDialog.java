/*
 * Extends the platform date picker dialog so the chosen year stays inside a given inclusive range
 * and the title shows the selected date. onDateChanged checks each change, restores the last
 * accepted year when the new one is out of range, and then refreshes both the picker and the
 * title.
 */
package mingli.ui;

import android.content.Context;
import android.util.Pair;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import velsatro.sql.Date;

public class DatePickerDialog extends android.app.DatePickerDialog {
	
	protected static final String FORMAT = "d MMMM yyyy";

    protected SimpleDateFormat mFormat = new SimpleDateFormat(FORMAT);
    
    protected Pair<Integer, Integer> mYearsPeriod;
    
    protected Date mDate;
    
    protected int mCurrentYear;
	
	public DatePickerDialog(Context context, OnDateSetListener callBack,
							int year, int monthOfYear, int dayOfMonth, Pair<Integer, Integer> yearsPeriod) {
		
		super(context, callBack, year, monthOfYear, dayOfMonth);
		mYearsPeriod = yearsPeriod;
		mCurrentYear = year;
		updateTitle(year, monthOfYear, dayOfMonth);			
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		
		Date newDate = new Date(year, month, day);
		
		// mDate is null until the first change. With a range of (1900, 2100) and a last accepted
		// year of 2000, scrolling to 2101 resets the year to 2000 while keeping the month and day.
		if (!newDate.equals(mDate)) {
			if (year >= mYearsPeriod.first && year <= mYearsPeriod.second)
				mCurrentYear = year;
			else
				year = mCurrentYear;
			
			mDate = newDate;
			updateDate(year, month, day);
			updateTitle(year, month, day);
		}
	}
	
	/**
	 * Month is zero-based, as Calendar expects, so year 2000, month 0, day 5 gives "5 January
	 * 2000" with the default locale's month names.
	 */
	protected void updateTitle(int year, int month, int day) {
		Calendar tempCalendar = Calendar.getInstance(Locale.getDefault());
	    
        tempCalendar.set(Calendar.YEAR, year);
        tempCalendar.set(Calendar.MONTH, month);
        tempCalendar.set(Calendar.DAY_OF_MONTH, day);
	    
        setTitle(mFormat.format(tempCalendar.getTime()));
	}
}
