/*
 * Draws the top part of a BaZi cell from a map whose text entries are Pair values of text and
 * color. Paint setup happens in onFinishInflate, so the view must be inflated from a layout before
 * it draws. onSizeChanged stores anchor points under the same names the map uses. setContent swaps
 * the map and asks for a redraw. onDraw paints an optional frame, the "nc" and "dagua" texts, and
 * an optional boxed "change" label in the top-left corner.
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

import java.util.HashMap;

import ru.calvino.utils.DisplayUtils;
import ru.elsatec.atp2017.R;

public class CellBaZiTop extends View {
    /**
     * Shared by all text drawing; its text size and color are overwritten on each pass, so each
     * size is set just before the drawText call that needs it.
     */
    protected Paint mPaint;
    /**
     * Keys match the map keys; drawText silently skips any key without a point here.
     */
    protected HashMap<String, Point> mTextPos = new HashMap<>();

    /**
     * Holds a Pair of text and color under the text keys, an Integer under "unused" and a plain
     * String under "change".
     */
    protected HashMap<String, Object> mBaZiInfo;

    public CellBaZiTop(Context context) {
        this(context, null);
    }

    public CellBaZiTop(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellBaZiTop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            mPaint = new Paint();
            mPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, DisplayUtils.isXHigh() ? Typeface.NORMAL : Typeface.BOLD));
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * A null map keeps the previous content but still triggers a redraw.
     */
    public void setContent(HashMap<String, Object> baziInfo) {
        if (baziInfo != null) {
            mBaZiInfo = baziInfo;
        }

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isInEditMode()) {
            drawBackground(canvas, mPaint);

            // draw text
            // nc (Heavenly stem)
            mPaint.setTextSize(getResources().getDimension(R.dimen.bazi_text_size_major_hieroglyph));
            drawText(canvas, "nc", mPaint);

            mPaint.setTextSize(getResources().getDimension(R.dimen.text_size_large));
            drawText(canvas, "dagua", mPaint);

            // The "change" value is a plain String, not a Pair, so it bypasses the key-based
            // drawText and gets its own paint and box.
            if (mBaZiInfo.containsKey("change")) {
                String text = (String) mBaZiInfo.get("change");

                Paint mp = new Paint(mPaint);
                Rect textBounds = new Rect();

                mp.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
                mp.setTextSize(getResources().getDimension(R.dimen.text_size_small));
                mp.getTextBounds(text, 0, text.length(), textBounds);

                final int padding = (int) getResources().getDimension(R.dimen.bazi_change_seasons_time_padding);
                final int offset = Math.round(getResources().getDimension(R.dimen.bazi_cell_border_width));

                // The box wraps the text bounds plus padding on each side, shifted in by the
                // border width; for example text 40x12, padding 4 and offset 2 give (2,2,50,22)
                // with the text centered at (26,12).
                Rect rect = new Rect(
                        offset, offset,
                        textBounds.width() + 2 * padding + offset,
                        textBounds.height() + 2 * padding + offset
                );
                mp.setColor(getResources().getColor(R.color.energy_fire));
                mp.setAntiAlias(false);
                canvas.drawRect(rect, mp);

                mp.setColor(getResources().getColor(R.color.white));
                mp.setAntiAlias(true);
                drawText(canvas, text, new Point(rect.centerX(), rect.centerY()), mp);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Anchors sit a third of the half-size in from the edges; for w=120 and h=90, center
        // (60,45) and offset (20,15) give "nc" (60,65), "dagua" (100,15) and "moon_day" (24,15).
        final Point center = new Point(w / 2, h / 2);
        final Point offset = new Point(center.x / 3, center.y / 3);

        super.onSizeChanged(w, h, oldw, oldh);

        // Text points
        mTextPos.put("nc", new Point(center.x, Math.round(w * 0.54f))); // center
        mTextPos.put("dagua", new Point(w - offset.x, offset.y)); // topRight
        mTextPos.put("moon_day", new Point(Math.round(offset.x * 1.2f), offset.y)); // topLeft
    }

    private void drawBackground(Canvas canvas, Paint paintBase) {
        int offset = Math.round(getResources().getDimension(R.dimen.bazi_cell_border_width));

        Integer unused = (Integer) mBaZiInfo.get("unused");

        // Only a positive "unused" value draws anything: a full fill in the fire color, then a
        // white rectangle inset by the border width, which leaves a colored frame of that width.
        if (unused != null && unused > 0) {
            Paint mp = new Paint(paintBase);
            Rect rect = new Rect(0, 0, getWidth(), getHeight());

            mp.setColor(getResources().getColor(R.color.energy_fire));
            mp.setAntiAlias(false);
            canvas.drawRect(rect, mp);

            mp.setColor(getResources().getColor(R.color.white));
            rect.inset(offset, offset);
            canvas.drawRect(rect, mp);
        }
    }

    /**
     * Needs both a stored anchor and a Pair value; the Pair's color is written into the passed
     * paint before the text is drawn.
     */
    private void drawText(Canvas canvas, String keyName, Paint paint) {
        Point pos = mTextPos.get(keyName);
        if (pos != null) {
            Pair<String, Integer> data = (Pair<String, Integer>) mBaZiInfo.get(keyName);

            if (data != null) {
                paint.setColor(data.second);
                drawText(canvas, data.first, pos, paint);
            }
        }
    }

    private void drawText(Canvas canvas, String text, Point pos, Paint paint) {
        Rect textBounds = new Rect();

        paint.getTextBounds(text, 0, text.length(), textBounds);

        // With center alignment, moving the baseline down by half the bounds height centers the
        // text on the point; a bounds height of 20 at y=65 puts the baseline at 75.
        canvas.drawText(text, pos.x, pos.y + textBounds.height() / 2, paint);
    }
}
