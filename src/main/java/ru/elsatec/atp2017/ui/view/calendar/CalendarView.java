/*
 * Fills a month grid with one day per cell, starting a few days before the 1st of ts's month and
 * stepping one day per cell from row 1 on. Cells inside the month get the day number, a
 * season-change mark, a saved-record mark and stem/branch hieroglyphs taken from content by day
 * index. Cells outside the month show only the day number in a different colour. The cell whose
 * date equals ts's date is checked.
 */
package ru.elsatec.atp2017.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import velsatro.sql.Date;

import mingli.database.SynchronizationDatabase;
import mingli.datetime.DateTime;
import mingli.sync.record.Record;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.ContentManager;
import ru.elsatec.atp2017.content.SeasonChanges;

public class CalendarView extends TableLayout {
    
    /**
     * Row 0 is never written by setContent.
     */
    private final int FIRST_CONTENT_ROW = 1;
    
    public CalendarView(Context context) {
	this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public void setContent(DateTime ts, JSONArray content) {
	if (ts != null && content != null) {
	    DateTime selectedDay = new DateTime(ts.getYear(), ts.getMonth(), ts.getDate(), 0, 0, 0);
	    Resources res = getResources();
	    int row = FIRST_CONTENT_ROW;
	    // calculate first row date cell
	    int firstDayOffset = (new Date(ts.getYear(), ts.getMonth() + 1, 1).getDayOfWeek() + 6) % 7;
	    // An offset of 0 becomes 7, so the grid then opens with a full row of seven earlier days.
	    if (firstDayOffset == 0) firstDayOffset = 7;
	    // UTC has no daylight-saving shifts, so stepping DAY_OF_YEAR always moves exactly one
	    // calendar day.
	    Calendar tsCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	    tsCalendar.set(ts.getYear(), ts.getMonth(), 1, ts.getHours(), ts.getMinutes(), ts.getSeconds());
	    // A lenient GregorianCalendar rolls a day-of-year below 1 into the previous year: January
	    // 1 with offset 3 gives day -2, which is December 29.
	    tsCalendar.set(Calendar.DAY_OF_YEAR, tsCalendar.get(Calendar.DAY_OF_YEAR) - firstDayOffset);
	    int rows = this.getChildCount();
	    // Counts cells across all rows; the month test below compares it with the day number.
	    int i = 0;
	    for (; row < rows; row++) {
		TableRow tableRow = (TableRow) this.getChildAt(row);
		int count = tableRow.getChildCount();
		for (int col = 0; col < count; col++, i++, tsCalendar.set(Calendar.DAY_OF_YEAR, tsCalendar.get(Calendar.DAY_OF_YEAR) + 1)) {
		    HashMap<String, Object> infoData = new HashMap<String, Object>();
		    int currDay = tsCalendar.get(Calendar.DAY_OF_MONTH);
		    // The clone keeps ts's time of day and replaces only the date.
		    DateTime currDate = ts.clone();
		    currDate.set(tsCalendar.get(Calendar.YEAR), tsCalendar.get(Calendar.MONTH), tsCalendar.get(Calendar.DAY_OF_MONTH));
		    CellCalendar viewCell = (CellCalendar) tableRow.getChildAt(col);
		    // A cell belongs to the shown month only when its day matches its position. With
		    // firstDayOffset 3, cell 3 is day 1 and cell 0 holds an earlier month's day. Trailing
		    // cells restart at day 1 while their position already exceeds the month's length.
		    if (currDay == i - firstDayOffset + 1) {
			infoData.put("dt", Pair.create(String.valueOf(currDate.getDate()), res.getColor(R.color.table_text)));
			DateTime seasonDate = new DateTime(tsCalendar.get(Calendar.YEAR), tsCalendar.get(Calendar.MONTH), tsCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			DateTime nextSeasonDate = SeasonChanges.instance().getNextSeasonDate(seasonDate);
			// The change must fall on this very day of this month. Season 1 gets a red mark,
			// season 2 the middle color, and any other number gets no mark.
			if (nextSeasonDate != null && nextSeasonDate.getDayOfMonth() == currDay && nextSeasonDate.getMonth() == tsCalendar.get(Calendar.MONTH)) {
			    int season = SeasonChanges.instance().getNextSeasonNumber(seasonDate);
			    if (season == 1) {
				infoData.put("sc", Pair.create("\u25A0", res.getColor(R.color.red)));
			    }
			    else if (season == 2) {
				infoData.put("sc", Pair.create("\u25A0", res.getColor(R.color.season_middle)));
			    }
			}
			// put record exist info
			DateTime currDateEnd = new DateTime(tsCalendar.get(Calendar.YEAR), tsCalendar.get(Calendar.MONTH), tsCalendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			// The record mark appears when any record's BaZi hour time falls between 00:00:00 and
			// 23:59:59 of this day.
			if (isRecordExist(seasonDate, currDateEnd)) {
			    infoData.put("rc", Pair.create("\u25A0", res.getColor(R.color.energy_water)));
			}
			// put content
			try {
			    // Content must hold one object per day in order, so day 15 reads index 14; a
			    // missing entry is logged and the cell gets no hieroglyphs.
			    JSONObject richContent = content.getJSONObject(currDay - 1);
			    infoData.put("nc", ContentManager.getHieroglyphPair(richContent.getInt("nc")));
			    infoData.put("zv", ContentManager.getHieroglyphPair(richContent.getInt("zv")));
			}
			catch (JSONException ex) {
			    ex.printStackTrace();
			}
		    }
		    else {
			infoData.put("dt", Pair.create(String.valueOf(currDate.getDate()), res.getColor(R.color.energy_metal)));
		    }
		    // The time is dropped on both sides, so only the date decides the checked cell.
		    boolean selected = selectedDay.equals(new DateTime(tsCalendar.get(Calendar.YEAR), tsCalendar.get(Calendar.MONTH), tsCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0));
		    viewCell.setChecked(selected);
		    viewCell.setContent(currDate, infoData);
		}
	    }
	}
    }
    
    private boolean isRecordExist(DateTime startDate, DateTime endDate) {
	// Every record is scanned once for each in-month cell.
	for (Record r : SynchronizationDatabase.getInstance().getRecords()) {
	    // The stored value is in seconds; the long multiply turns it into milliseconds without int
	    // overflow.
	    DateTime recordDate = new DateTime(r.getBaziHourDate() * 1000L, false);
	    if (recordDate.afterOrEquals(startDate) && recordDate.beforeOrEquals(endDate)) return true;
	}
	return false;
    }
    
}
