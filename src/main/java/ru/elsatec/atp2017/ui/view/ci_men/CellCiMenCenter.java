/*
 * Centre cell of the grid that draws a fixed set of labels, a vertical divider and up to three
 * numeric markers, with no click handling. setContent records which of the "year" and "month" star
 * values equal 5, reads a "dagua" number from the bazi JSON under the fourpols key, and requests a
 * layout. onLayout places the labels, then places the markers according to which of them are
 * present. onDraw draws everything at those anchors. setContent has to run before layout and
 * drawing, since both read the digit map and content it creates.
 */
package ru.elsatec.atp2017.ui.view.ci_men;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calvino.utils.DisplayUtils;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.ui.view.BaseCellCiMen;

public class CellCiMenCenter extends View implements BaseCellCiMen {
    /**
     * A star value is shown only when it equals this constant, and the marker displays the
     * constant.
     */
    protected static final int CIMEN_BAD_VALUE = 5;

    protected Paint mPaintDigit;
    protected Paint mPaint;
    protected Paint mPaintLine;
    protected Paint mPaintDeal;
    protected Typeface mTypefaceRegular;
    protected Typeface mTypefaceBold;
    protected HashMap<String, Point> mTextPos   = new HashMap<String, Point>();
    /**
     * Marker anchors keyed "year", "month" and "dagua"; entries from an earlier layout stay in the
     * map, but onDraw draws only keys present in mDigits.
     */
    protected HashMap<String, Point> mDigitsPos = new HashMap<String, Point>();
    /**
     * The keys present decide which markers are drawn; the map is recreated on every non-null
     * setContent.
     */
    protected HashMap<String, Integer> mDigits;
    protected HashMap<String, Object> mCiMenInfo;

    public CellCiMenCenter( Context context ) {
        this( context, null );
    }

    public CellCiMenCenter( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public CellCiMenCenter( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if( !isInEditMode() )
        {
            Resources res = getResources();

            mPaintDeal = new Paint();
            // mPaintDeal is the base: mPaint copies it and mPaintDigit copies mPaint, so all three
            // share centre alignment, antialiasing and fill style.
            mPaintDeal.setTypeface( Typeface.create( "Helvetica", Typeface.NORMAL ) );
            mPaintDeal.setTextSize( getResources().getDimension(R.dimen.text_size_large ) );
            mPaintDeal.setTextAlign( Paint.Align.CENTER );
            mPaintDeal.setAntiAlias( true );
            mPaintDeal.setStyle( Paint.Style.FILL );

            mPaint = new Paint( mPaintDeal );
            // Bold unless DisplayUtils.isXHigh() returns true, the same rule CellCiMen uses.
            int typefaceStyle = !DisplayUtils.isXHigh() ? Typeface.BOLD : Typeface.NORMAL;
            mPaint.setTypeface( Typeface.create( Typeface.MONOSPACE, typefaceStyle ) );
            mPaint.setTextSize( getResources().getDimension( R.dimen.text_size_x_large ) );

            mPaintDigit = new Paint( mPaint );
            mPaintDigit.setTextSize( res.getDimension( R.dimen.text_size_medium ) );
            mPaintDigit.setColor( res.getColor( R.color.cimen_circle_red ) );

            // Created fresh instead of copied, so apart from colour and width it keeps default
            // paint settings.
            mPaintLine = new Paint();
            mPaintLine.setColor( res.getColor( R.color.table_bg ) );
            mPaintLine.setStrokeWidth( res.getDimension( R.dimen.cimen_frame_border_width ) );

            mTypefaceRegular = Typeface.createFromAsset( getContext().getAssets(), "fonts/veramono-regular.ttf" );
            mTypefaceBold    = Typeface.createFromAsset( getContext().getAssets(), "fonts/veramono-bold.ttf" );
        }
    }

    @Override
    public void setContent( HashMap<String, Object> info, String fourpols, JSONObject bazi ) {
        // A null map leaves the previous digits and content in place.
        if( info == null ) {
            return;
        }

        // digits
        mDigits = new HashMap<String, Integer>();
        HashMap<String, Object> stars_node = (HashMap<String, Object>) info.get( "stars" );
        if( stars_node != null )
        {
            if( stars_node.containsKey("year") )
            {
                Integer cimenValue = (Integer) stars_node.get("year");
                // A value other than 5 adds no key, so no marker is drawn for it.
                if( cimenValue == CIMEN_BAD_VALUE )
                {
                    mDigits.put("year", CIMEN_BAD_VALUE);
                }
            }

            if( stars_node.containsKey("month") )
            {
                Integer cimenValue = (Integer) stars_node.get("month");
                if( cimenValue == CIMEN_BAD_VALUE )
                {
                    mDigits.put("month", CIMEN_BAD_VALUE);
                }
            }
        }

        // bazi
        if( bazi != null )
        {
            try {
                // If any level of bazi[fourpols]["top"]["dagua"] is missing, the JSONException is
                // ignored and "dagua" stays out of mDigits, so no number is drawn for it.
                JSONObject baziNode = bazi.getJSONObject(fourpols).getJSONObject("top");
                int baziDagua = baziNode.getInt("dagua");

                mDigits.put("dagua", baziDagua);
            } catch (JSONException e) {}
        }

        mCiMenInfo = info;

        // digit positions depend on the new digits and are computed in onLayout
        requestLayout();
    }

    @Override
    public void onDraw( Canvas canvas ) {
        super.onDraw( canvas );

        if( !isInEditMode() ) {
            Resources res = getResources();

            int topVPadding    = 0;
            int bottomVPadding = 0;

            // Divider at a fixed fraction of the width, spanning the full height: a width of 300
            // gives x=round(111.1)=111.
            canvas.drawLine(Math.round(canvas.getWidth() / 2.7), topVPadding, Math.round(canvas.getWidth() / 2.7), canvas.getHeight() - bottomVPadding, mPaintLine);

            // The "deal" label comes from the "info" node and uses mPaintDeal; the other three
            // come from "data".
            HashMap<String, Object> info_node = (HashMap<String, Object>) mCiMenInfo.get("info");
            drawText(canvas, info_node, "deal", mPaintDeal);

            HashMap<String, Object> data_node = (HashMap<String, Object>) mCiMenInfo.get("data");
            drawText(canvas, data_node, "nc", mPaint);
            drawText(canvas, data_node, "zv", mPaint);
            drawText(canvas, data_node, "divine",  mPaint);

            String key = "year";
            if( mDigits.containsKey(key) )
            {
                // Typeface and colour are set before each marker because the three markers share
                // mPaintDigit.
                mPaintDigit.setTypeface( mTypefaceBold );
                mPaintDigit.setColor( res.getColor( R.color.cimen_circle_red ) );
                drawText( canvas, CIMEN_BAD_VALUE + "", mDigitsPos.get(key), mPaintDigit );
            }

            key = "month";
            if( mDigits.containsKey(key) )
            {
                mPaintDigit.setTypeface( mTypefaceRegular );
                mPaintDigit.setColor( res.getColor( R.color.cimen_circle_red ) );
                drawText( canvas, CIMEN_BAD_VALUE + "", mDigitsPos.get(key), mPaintDigit );
            }

            key = "dagua";
            if( mDigits.containsKey(key) )
            {
                mPaintDigit.setTypeface( mTypefaceRegular );
                mPaintDigit.setColor( res.getColor( R.color.black ) );

                // The dagua marker shows its stored number, not the constant.
                drawText( canvas, mDigits.get(key) + "", mDigitsPos.get(key), mPaintDigit );
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        super.onLayout( changed, left, top, right, bottom );

        if( !isInEditMode() )
        {
            int w = right  - left;
            int h = bottom - top;

            // top
            float topMarginScale    = 1.2f;
            float widthPadding 	    = 1.1f;
            float heightPadding 	= 1.0f;
            // Same top offset as CellCiMen: w=300, h=400 gives (55,140), which is used for "nc".
            Point topPadding = new Point(Math.round(w / 6 * widthPadding),
                    Math.round(h / 4 * topMarginScale) + Math.round(h / 20 * heightPadding));

            float centerMarginScale = 1.05f;
            // The deal column x is round(w/3*1.05)*2, so w=300 gives 105*2=210; y is
            // 120+round(28.57)=149 for h=400.
            mTextPos.put("deal", new Point(Math.round(w / 3 * centerMarginScale) * 2, Math.round(h / 4 * topMarginScale) + Math.round(h / 14f)));
            mTextPos.put("nc", new Point(topPadding.x, topPadding.y));

            // bottom
            float bottomMarginScale    = 1.2f;
            float widthPaddingBottom   = 1.1f;
            float heightPaddingBottom  = 1.0f;
            // With w=300, h=400, "zv" sits at (55,291) and "divine" at (245,291).
            Point bottomPadding = new Point(Math.round(w / 6 * widthPaddingBottom),
                    Math.round(h / 4 * bottomMarginScale) - Math.round(h / 35 * heightPaddingBottom));
            mTextPos.put("zv",     new Point(bottomPadding.x, h - bottomPadding.y));
            mTextPos.put("divine", new Point(w - bottomPadding.x, h - bottomPadding.y));

            // With both markers present they straddle the deal column: w=300, h=400 gives
            // digitPadding=(36,40), so month is at 210-18=192 and year at 210+18=228, both at
            // y=40.
            if( mDigits.containsKey("year") && mDigits.containsKey("month") )
            {
                int widthDigit = 9, heightDigit = 11;
                Point digitPadding = new Point(Math.round(w / widthDigit  * 1.1f),
                        Math.round(h / heightDigit * 1.1f));
                mDigitsPos.put("month", new Point(Math.round(w / 3 * centerMarginScale) * 2
                        - Math.round(digitPadding.x / 2.0f), digitPadding.y));
                mDigitsPos.put("year",  new Point(Math.round(w / 3 * centerMarginScale) * 2
                        + Math.round(digitPadding.x / 2.0f), digitPadding.y));
            }
            else if( mDigits.containsKey("year") || mDigits.containsKey("month") )
            {
                // A single marker goes on the deal column itself, e.g. (210,40) for w=300, h=400.
                int heightDigit = 11;
                Point digitPadding = new Point(Math.round(w / 3 * centerMarginScale) * 2,
                        Math.round(h / heightDigit * 1.1f));

                if( mDigits.containsKey("month") )
                {
                    mDigitsPos.put("month", digitPadding);
                }
                else if( mDigits.containsKey("year") )
                {
                    mDigitsPos.put("year", digitPadding);
                }
            }

            // The dagua anchor is placed whatever else is present: w=300, h=400 gives (60,40).
            int widthRight = 6, heightRight = 11;
            Point digitPadding = new Point(Math.round(w / widthRight  * 1.2f),
                    Math.round(h / heightRight * 1.1f));
            mDigitsPos.put("dagua", digitPadding);
        }
    }

    protected void drawText( Canvas canvas, HashMap<String, Object> data_node, String node_key, Paint paint ) {
        // Anchors exist only after onLayout, and keys missing from the node are skipped; each pair
        // holds the text first and its colour second.
        Point text = mTextPos.get( node_key );
        if( text != null )
        {
            Pair<String, Integer> item = (Pair<String, Integer>) data_node.get( node_key );
            if( item != null )
            {
                paint.setColor( item.second );
                drawText(canvas, item.first, text, paint);
            }
        }
    }

    protected void drawText( Canvas canvas, String text, Point position, Paint paint ) {
        Rect bounds = new Rect();
        paint.getTextBounds( text, 0, text.length(), bounds );
        // drawText positions the baseline, so adding half the measured height roughly centres the
        // text vertically on the anchor.
        canvas.drawText( text, position.x, position.y + bounds.height() / 2, paint );
    }
}
