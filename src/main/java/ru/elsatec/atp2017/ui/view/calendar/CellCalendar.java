/*
 * Draws one checkable day cell of the calendar grid from a map whose entries under the KEY_
 * constants are Pairs of text and color. onFinishInflate builds four paints and registers the cell
 * as its own click listener. setContent stores the date and the map and picks the background.
 * onSizeChanged places the label anchors, and onDraw paints up to five labels whose colors depend
 * on the checked and active state. A click stores the day in the application, and two clicks
 * within 250 ms open the day view.
 */
package ru.elsatec.atp2017.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;

import java.util.HashMap;

import velsatro.app.Application;

import mingli.datetime.DateTime;

import ru.calvino.utils.DisplayUtils;
import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.ui.activity.MainActivity;

public class CellCalendar extends CompoundButton implements View.OnClickListener {
    public final static String KEY_RECORD = "rc";
    public final static String KEY_TIANGAN = "nc";
    public final static String KEY_SEASON_CHANGE = "sc";
    public final static String KEY_DIZHI = "zv";
    public final static String KEY_DATE = "dt";

    public static final String RECORD_SYMBOL = "\u25A0";
    /**
     * Drawn in place of the record text while the cell is checked.
     */
    public static final String RECORD_SYMBOL_SELECTED = "\u25A1";
    public static final String SEASON_CHANGE_SYMBOL = "\u25A0";

    protected Paint mPaint;
    protected Paint mPaintDate;
    protected Paint mPaintSeasonChange;
    protected Paint mPaintRecord;

    protected HashMap<String, Point> mTextPos = new HashMap<>();

    protected HashMap<String, Object> mDayInfo;
    protected DateTime mTimestamp;
    /**
     * True when the map has a KEY_TIANGAN value; it selects the background and whether labels use
     * the inactive color.
     */
    protected boolean mActiveCell;
    /**
     * Raised by each click and cleared by the delayed Runnable; both run on the UI thread.
     */
    protected int countClicks = 0;

    public CellCalendar(Context context) {
        this(context, null);
    }

    public CellCalendar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            // Replaces the map created at construction, so it must happen before onSizeChanged
            // fills in positions.
            mTextPos = new HashMap<>();

            mPaintDate = new Paint();
            mPaintDate.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
            mPaintDate.setTextSize(getResources().getDimension(R.dimen.text_size_medium));
            mPaintDate.setTextAlign(Paint.Align.CENTER);
            mPaintDate.setAntiAlias(true);
            mPaintDate.setStyle(Paint.Style.FILL);

            // The other paints copy mPaintDate, inheriting center alignment, antialiasing, fill
            // style and medium size, then override typeface and size.
            mPaint = new Paint(mPaintDate);
            mPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, DisplayUtils.isXHigh() ? Typeface.NORMAL : Typeface.BOLD));

            mPaintSeasonChange = new Paint(mPaintDate);
            mPaintSeasonChange.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
            mPaintSeasonChange.setTextSize(getResources().getDimension(R.dimen.text_size_small));

            mPaintRecord = new Paint(mPaintDate);
            mPaintRecord.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
            mPaintRecord.setTextSize(getResources().getDimension(R.dimen.text_size_small));

            setOnClickListener(this);
        }
    }

    public void setContent(DateTime date, HashMap<String, Object> data) {
        // Without a date, a map and a KEY_DATE value, the previous date, map and background stay
        // in place; no redraw is requested here.
        if (date != null && data != null && data.get(KEY_DATE) != null) {
            mActiveCell = data.get(KEY_TIANGAN) != null;
            setBackgroundDrawable(getResources().getDrawable(mActiveCell ? R.drawable.selector_button_cell : R.drawable.selector_button_cell_dark));

            mTimestamp = date;
            mDayInfo = data;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isInEditMode()) {
            // date label
            drawText(canvas, KEY_DATE, mPaintDate);

            // nc (Heavenly stem)
            drawText(canvas, KEY_TIANGAN, mPaint);

            // dizhi zv
            drawText(canvas, KEY_DIZHI, mPaint);

            // draw season change text
            if (mDayInfo.containsKey(KEY_SEASON_CHANGE)) {
                drawText(canvas, KEY_SEASON_CHANGE, mPaintSeasonChange);
            }

            // draw record text
            if (mDayInfo.containsKey(KEY_RECORD)) {
                drawText(canvas, KEY_RECORD, mPaintRecord);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For w=100 and h=80, center (50,40) and offset (25,20) place the date at (28,20), "nc" at
        // (75,20), "zv" at (75,60), season change at (28,65) and record at (28,45).
        final Point center = new Point(w / 2, h / 2);
        final Point offset = new Point(center.x / 2, center.y / 2);

        super.onSizeChanged(w, h, oldw, oldh);

        // Date
        mTextPos.put(KEY_DATE, new Point(Math.round(center.x * 0.55f), Math.round(center.y * 0.5f))); // topLeft

        // day nc
        mTextPos.put(KEY_TIANGAN, new Point(center.x + offset.x, offset.y)); // topRight

        // day zv
        mTextPos.put(KEY_DIZHI, new Point(center.x + offset.x, center.y + offset.y)); // bottomRight

        // label season change
        mTextPos.put(KEY_SEASON_CHANGE, new Point(Math.round(center.x * 0.55f), center.y + Math.round(offset.y * 1.25f))); // bottomLeft

        // label record
        mTextPos.put(KEY_RECORD, new Point(Math.round(center.x * 0.55f), center.y / 2 + Math.round(offset.y * 1.25f)));
    }

    /**
     * Left empty so a click does not flip the checked state, since CompoundButton's click handling
     * calls toggle.
     */
    @Override
    public void toggle() {
    }

    @Override
    public void onClick(View v) {
        if (v == this) {
            MeApplication app = (MeApplication) Application.instance();

            // Each click stores the day's timestamp, after checkLimits, in the application, so a
            // single click already selects the day.
            app.setTimestamp(mTimestamp.checkLimits());
            countClicks++;

            // a second click within the delay opens the day view
            Handler handler = new Handler();
            // Each click posts its own Runnable, and the first to run decides. Clicks at 0 and 100
            // ms leave the count at 2 when the first one runs at 250 ms, so the day opens and the
            // count resets, and the second Runnable then sees 0. Three quick clicks leave 3, so
            // nothing opens.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (countClicks == 2) {
                        ((MainActivity) getContext()).showDay();
                    }
                    countClicks = 0;
                }
            }, 250);
        }
    }

    private void drawText(Canvas canvas, String keyName, Paint paint) {
        Point pos = mTextPos.get(keyName);
        if (pos != null) {
            Pair<String, Integer> data = (Pair<String, Integer>) mDayInfo.get(keyName);

            if (data != null) {
                Resources r = getResources();
                Rect bounds = new Rect();
                String text;

                // Precedence: a checked cell draws in white, except for the season-change label.
                // An inactive cell uses the inactive color. Otherwise the Pair's own color
                // applies.
                if (isChecked() && !keyName.equals(KEY_SEASON_CHANGE)) {
                    paint.setColor(r.getColor(R.color.white));
                } else if (!mActiveCell) {
                    paint.setColor(r.getColor(R.color.table_text_inactive_cell));
                } else {
                    paint.setColor(data.second);
                }

                text = data.first;

                // While checked, the record label always shows the selected symbol, whatever text
                // is stored.
                if (isChecked() && keyName.equals(KEY_RECORD)) {
                    text = RECORD_SYMBOL_SELECTED;
                }

                paint.getTextBounds(text, 0, text.length(), bounds);

                // Shifting the baseline down by half the text height centers the text vertically
                // on its anchor.
                canvas.drawText(text, pos.x, pos.y + bounds.height() / 2, paint);
            }
        }
    }
}
