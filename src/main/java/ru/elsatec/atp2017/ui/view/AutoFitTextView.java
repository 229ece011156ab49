/*
 * Refits the text size whenever the text, the width or the requested size changes, stepping down
 * one pixel at a time from the remembered maximum until the widest line fits the padded width.
 * mMaxTextSize keeps the requested size in pixels, so shrinking for one text never lowers the size
 * tried for the next.
 */
package ru.elsatec.atp2017.ui.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until each line fits its width. The size last set is the
 * largest it shows.
 */
public class AutoFitTextView extends TextView {

    /**
     * The loop stops once the size reaches this or less, so very long lines may still overflow.
     */
    private static final float MIN_TEXT_SIZE_PX = 6;

    private float mMaxTextSize;

    public AutoFitTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Kept in pixels to compare with measureText, which measures in pixels.
        mMaxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        refit(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refit(w);
    }

    private void refit(int width) {
        // Called by the super constructor's setText, before mMaxTextSize is set.
        if (mMaxTextSize == 0) {
            return;
        }
        float size = mMaxTextSize;
        int available = width - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, so the full size is applied and onSizeChanged refits
        // later.
        if (available > 0) {
            // A copy, so trial sizes leave the view's own paint untouched.
            TextPaint paint = new TextPaint(getPaint());
            String[] lines = getText().toString().split("\n");
            while (size > MIN_TEXT_SIZE_PX) {
                paint.setTextSize(size);
                float widest = 0;
                for (String line : lines) {
                    widest = Math.max(widest, paint.measureText(line));
                }
                if (widest <= available) {
                    break;
                }
                size--;
            }
        }
        // Calling super sets the size without passing through the override, which would otherwise
        // store the shrunken size as the new maximum.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
