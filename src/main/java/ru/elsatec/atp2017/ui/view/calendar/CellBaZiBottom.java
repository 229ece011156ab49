/*
 * Draws one earthly-branch cell of the BaZi table. The background colour depends on collision
 * values, the branch hieroglyph sits near the top centre, the naijin hieroglyph lower left and the
 * dagua text lower right. setContent stores the data map and requests a redraw, onSizeChanged
 * places the text anchor points, and onDraw paints the background first and then each text. onDraw
 * expects setContent to have supplied a map before the first draw.
 */
package ru.elsatec.atp2017.ui.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.Collection;
import java.util.HashMap;

import ru.calvino.utils.DisplayUtils;
import ru.elsatec.atp2017.R;

public class CellBaZiBottom extends View {

    // Ключи для hash-map данных
    public static final String KEY_DIZHI = "zv";
    public static final String KEY_COLLISIONS = "collisions";
    public static final String KEY_DAGUA = "dagua";
    public static final String KEY_NAIJIN = "naijin";
    // Ключи для коллизий
    public static final String KEY_COLLISION_DAY_MONTH = "day_month";
    public static final String KEY_COLLISION_DAY_YEAR = "day_year";
    public static final String KEY_COLLISION_HOUR_DAY = "hour_day";
    
    /**
     * Shared paint whose text size is changed before each text is drawn.
     */
    protected Paint mPaint;
    protected HashMap<String, Object> mBaZiInfo;
    /**
     * Anchor points set in onSizeChanged; drawText skips any key without one.
     */
    protected HashMap<String, Point> mTextPos = new HashMap<String, Point>();

    public CellBaZiBottom(Context context) {
	this(context, null);
    }

    public CellBaZiBottom(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public CellBaZiBottom(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
	super.onFinishInflate();
	if (!isInEditMode()) {
	    mPaint = new Paint();
	    // Bold monospace unless DisplayUtils.isXHigh() is true, in which case normal weight is
	    // used.
	    int style = DisplayUtils.isXHigh() ? Typeface.NORMAL : Typeface.BOLD;
	    mPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, style));
	    mPaint.setTextAlign(Paint.Align.CENTER);
	    mPaint.setAntiAlias(true);
	    mPaint.setStyle(Paint.Style.FILL);
	}
    }

    /**
     * Set cell information (hieroglyphs, dagua, naijin and collisions)
     * 
     * @param baziInfo cell data
     */
    public void setContent(HashMap<String, Object> baziInfo) {
	// A null map keeps the previous data, but the cell is still redrawn.
	if (baziInfo != null) {
	    mBaZiInfo = baziInfo;
	}
	invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	if (!isInEditMode()) {
	    // draw background
	    drawBackground(canvas, mPaint);
	    // draw main hieroglyphs
	    mPaint.setTextSize(getResources().getDimension(R.dimen.bazi_text_size_major_hieroglyph));
	    drawText(canvas, KEY_DIZHI, mPaint);
	    // draw secondary hieroglyphs
	    mPaint.setTextSize(getResources().getDimension(R.dimen.bazi_text_size_minor_hieroglyph));
	    drawText(canvas, KEY_NAIJIN, mPaint);
	    // draw text parts
	    mPaint.setTextSize(getResources().getDimension(R.dimen.text_size_large));
	    drawText(canvas, KEY_DAGUA, mPaint);
	}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	// For a 90x90 cell the center is (45,45) and delta (15,15), giving branch (45,31), dagua
	// (75,75) and naijin (17,73).
	Point contentCenter = new Point(w / 2, h / 2);
	Point delta = new Point(contentCenter.x / 3, contentCenter.y / 3);
	super.onSizeChanged(w, h, oldw, oldh);
	// The branch's y uses 34% of the width, not the height.
	mTextPos.put(KEY_DIZHI, new Point(contentCenter.x, Math.round(w * 0.34f)));
	mTextPos.put(KEY_DAGUA, new Point(w - delta.x, h - delta.y));
	mTextPos.put(KEY_NAIJIN, new Point(Math.round(delta.x * 1.15f), h - Math.round(delta.y * 1.15f)));
    }

    // Draw cell background color (understand by collision)
    private void drawBackground(Canvas canvas, Paint paintBase) {
	int borderWidth = Math.round(getResources().getDimension(R.dimen.bazi_cell_border_width));
	Paint paint = new Paint(paintBase);
	Rect cellRect = new Rect(0, 0, getWidth(), getHeight());
	Integer bkgrBase = null;
	Integer bkgr = null;
	@SuppressWarnings("unchecked")
	HashMap<String, Integer> val = (HashMap<String, Integer>) mBaZiInfo.get(KEY_COLLISIONS);
	// Any nonzero collision selects the fire colour for the outer area; any zero collision selects
	// the selected-cell colour for the inner area.
	if (val != null) {
	    Collection<Integer> values = val.values();
	    for (Integer i : values) {
		if (i.intValue() != 0) bkgr = getResources().getColor(R.color.energy_fire);
		else bkgrBase = getResources().getColor(R.color.table_bg_cell_selected);
	    }
	}
	// draw base background
	if (bkgr != null) paint.setColor(bkgr.intValue());
	else paint.setColor((bkgrBase != null) ? bkgrBase.intValue() : getResources().getColor(R.color.white));
	paint.setAntiAlias(false);
	// Without collisions both fills are white; with only nonzero collisions a fire-coloured border
	// of borderWidth surrounds a white inner area.
	canvas.drawRect(cellRect, paint);
	// draw inner area inside the border
	paint.setColor((bkgrBase != null) ? bkgrBase.intValue() : getResources().getColor(R.color.white));
	// Insetting by the border width on each side leaves the outer colour visible only as the
	// border.
	cellRect.inset(borderWidth, borderWidth);
	canvas.drawRect(cellRect, paint);
    }

    private void drawText(Canvas canvas, String key, Paint paint) {
	Point position = mTextPos.get(key);
	if (position != null) {
	    @SuppressWarnings("unchecked")
	    Pair<String, Integer> data = (Pair<String, Integer>) mBaZiInfo.get(key);
	    if (data != null) {
		Rect textBounds = new Rect();
		paint.setColor(data.second);
		String text = data.first;
		paint.getTextBounds(text, 0, text.length(), textBounds);
		// Center alignment centres the text on x, and adding half the text height to the baseline
		// roughly centres it vertically on the anchor.
		canvas.drawText(text, position.x, position.y + textBounds.height() / 2, paint);
	    }
	}
    }
    
}
