/*
 * Grid cell button that draws one cell's content from a map of nested nodes and shows a
 * description dialog when tapped. setContent stores the map, picks the background and derives a
 * list of effect codes from database lookups. onSizeChanged computes anchor points for six labels,
 * two digit slots and five circles. onDraw renders labels, frames, digits and coloured circles at
 * those anchors. The description is built as HTML on the first tap after each setContent and
 * reused after that, while paints and fonts are created in onFinishInflate, so the view is
 * expected to be inflated from a layout before it draws.
 */
package ru.elsatec.atp2017.ui.view.ci_men;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calvino.utils.DisplayUtils;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.ContentManager;
import ru.elsatec.atp2017.content.Database;
import ru.elsatec.atp2017.ui.view.BaseCellCiMen;

public class CellCiMen extends Button
		implements BaseCellCiMen, View.OnClickListener {
	/**
	 * Upper bound on effect circles drawn, and the number of circle anchors onSizeChanged
	 * computes.
	 */
	private static final int MAX_CIRCLES_NUM = 5;
	/**
	 * A star value is drawn only when it equals this constant, and the constant itself is what
	 * appears in the digit slot.
	 */
	private static final int CIMEN_BAD_VALUE = 5;

	public static final String KEY_GHOST 		= "ghost";
	public static final String KEY_GATE 		= "gate";
	public static final String KEY_EARTH 		= "earth";
	public static final String KEY_STAR 		= "star";
	public static final String KEY_BIRD 		= "bird";
	public static final String KEY_DIVINE 		= "divine";

	protected Paint mPaint;
	protected Paint mPaintFrame;
	protected Paint mPaintDigit;
	protected Typeface mTypefaceRegular;
	protected Typeface mTypefaceBold;
	/**
	 * Circle anchors with index 0 at the right and later indices moving left; filled in
	 * onSizeChanged.
	 */
	protected ArrayList<Point> mCirclePos = new ArrayList<Point>();
	/**
	 * Label anchors keyed by the KEY_ constants; empty until the first onSizeChanged, and drawText
	 * skips keys without an anchor.
	 */
	protected HashMap<String, Point> mTextPos = new HashMap<String, Point>();
	/**
	 * Two digit slots used left to right by onDraw: the month digit, when drawn, takes the first
	 * slot and the year digit the next free one.
	 */
	protected ArrayList<Point> mDigitPos = new ArrayList<Point>();
	/**
	 * Effect codes in lookup order: plates, then plus, then minus entries.
	 */
	protected List<Integer> mCiMenEffects;
	protected HashMap<String, Object> mCiMenInfo;
	/**
	 * Cached dialog text; setContent sets it to null so the next tap rebuilds it from the new
	 * content.
	 */
	protected Spanned mCiMenDesc;

	public CellCiMen( Context context ) {
		this( context, null );
	}

	public CellCiMen( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}

	public CellCiMen( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// In edit mode nothing is set up, and onDraw skips drawing too.
		if( !isInEditMode() )
		{
			Resources res = getResources();

			mPaint = new Paint();
			int typefaceStyle = DisplayUtils.isXHigh() ? Typeface.NORMAL : Typeface.BOLD;
			mPaint.setTypeface( Typeface.create( Typeface.MONOSPACE, typefaceStyle ) );
			mPaint.setTextSize( res.getDimension( R.dimen.text_size_x_large ) );
			mPaint.setTextAlign( Paint.Align.CENTER );
			mPaint.setAntiAlias( true );
			mPaint.setStyle( Paint.Style.FILL );

			// The frame and digit paints copy mPaint, so they keep its monospace face, centre
			// alignment and large text size unless changed; drawTextFrame measures text with the
			// frame paint's size.
			mPaintFrame = new Paint( mPaint );
			mPaintFrame.setColor( res.getColor( R.color.black ) );
			mPaintFrame.setAntiAlias( false );
			mPaintFrame.setStyle( Paint.Style.STROKE );
			mPaintFrame.setStrokeWidth( res.getDimension( R.dimen.cimen_frame_border_width ) );

			mPaintDigit = new Paint( mPaint );
			mPaintDigit.setTextSize(res.getDimension(R.dimen.text_size_medium));
            mPaintDigit.setColor( res.getColor( R.color.energy_fire ) );

			mTypefaceRegular = Typeface.createFromAsset( getContext().getAssets(), "fonts/veramono-regular.ttf" );
			mTypefaceBold    = Typeface.createFromAsset( getContext().getAssets(), "fonts/veramono-bold.ttf" );

			// The view listens to its own clicks; onClick ignores any other view.
			setOnClickListener( this );
		}
	}

	/**
	 * Set the cimen content
	 * @param info
	 * @param fourpols
	 * @param bazi
	 */
	@Override
	public void setContent( HashMap<String, Object> info, String fourpols, JSONObject bazi ) {
		// A null map leaves the previous content, background and cached description untouched.
		if( info == null ) {
			return;
		}

		List<Integer> ciMenEffects = new ArrayList<Integer>();
		Resources res = getResources();
		// The background is reset on every call, so a reused cell loses the dark variant when the
		// new content is not void.
		setBackgroundDrawable(res.getDrawable(R.drawable.selector_button_cell));

		if( info.containsKey("info") )
		{
			HashMap<String, Object> info_node = (HashMap<String, Object>) info.get("info");

			Integer isVoid = (Integer) info_node.get("void");
			// Any positive "void" value switches to the dark selector; a missing value keeps the
			// normal one.
			if( isVoid != null && isVoid > 0 )
			{
				setBackgroundDrawable(res.getDrawable(R.drawable.selector_button_cell_dark));
			}

			ciMenEffects = buildEffects( info_node );
		}

		// Without an "info" node the effects list stays empty, so no circles are drawn.
		mCiMenInfo 	  	 = info;
		mCiMenDesc 	  	 = null;
		mCiMenEffects 	 = ciMenEffects;
	}

	/**
	 * Draw cimen
	 * @param canvas
	 */
	@Override
	public void onDraw( Canvas canvas ) {
		super.onDraw( canvas );

		if( !isInEditMode() )
		{
			// Reads the map stored by setContent, so setContent has to have been called with
			// non-null content before the first draw.
			HashMap<String, Object> data_node = (HashMap<String, Object>) mCiMenInfo.get("data");
			HashMap<String, Object> main_node = (HashMap<String, Object>) mCiMenInfo.get("main");
			Resources res = getResources();

			drawText(canvas, data_node, KEY_GHOST,  mPaint);
			drawText(canvas, data_node, KEY_GATE,   mPaint);
			drawText(canvas, data_node, KEY_EARTH,  mPaint);
			drawText(canvas, data_node, KEY_STAR,   mPaint);
			drawText(canvas, data_node, KEY_BIRD,   mPaint);
			drawText(canvas, data_node, KEY_DIVINE, mPaint);

			// Gate and star labels get a frame when their count in the "main" node is positive;
			// the frame surrounds the same text taken from "data".
			if( main_node != null && main_node.containsKey(KEY_GATE) )
			{
				Integer count = (Integer) main_node.get(KEY_GATE);
				if( count > 0 )
				{
					Pair<String, Integer> item = (Pair<String, Integer>) data_node.get(KEY_GATE);
					drawTextFrame( canvas, item.first, mTextPos.get(KEY_GATE), mPaintFrame );
				}
			}

			if( main_node != null && main_node.containsKey(KEY_STAR) ) {
				Integer count = (Integer) main_node.get(KEY_STAR);
				if( count > 0 ) {
					Pair<String, Integer> item = (Pair<String, Integer>) data_node.get(KEY_STAR);
					drawTextFrame( canvas, item.first, mTextPos.get(KEY_STAR), mPaintFrame );
				}
			}

			// Shared slot index: if only the year digit is drawn it lands in slot 0.
			int digit_index = 0;

			HashMap<String, Object> stars_node = (HashMap<String, Object>) mCiMenInfo.get("stars");
			if( stars_node != null && stars_node.containsKey("month") )
			{
				Integer cimenValue = (Integer) stars_node.get("month");
				// Any star value other than 5 draws nothing.
				if( cimenValue == CIMEN_BAD_VALUE )
				{
					mPaintDigit.setTypeface( mTypefaceRegular );
					Point digit = mDigitPos.get(digit_index++);
					drawText(canvas, CIMEN_BAD_VALUE + "", digit, mPaintDigit);
				}
			}

			if( stars_node != null && stars_node.containsKey("year") )
			{
				Integer cimenValue = (Integer) stars_node.get("year");
				if( cimenValue == CIMEN_BAD_VALUE )
				{
					mPaintDigit.setTypeface( mTypefaceBold );
					Point digit = mDigitPos.get(digit_index++);
					drawText(canvas, CIMEN_BAD_VALUE + "", digit, mPaintDigit);
				}
			}

			float circleRadius = res.getDimension( R.dimen.cimen_effect_circle_radius );
			// Walks the effects from the last entry back, so minus entries fill the rightmost
			// slots first; with seven effects only indices 6 down to 2 are considered. n counts
			// every entry visited, unknown codes included, so an unknown code leaves its slot
			// empty instead of shifting later circles.
			for( int i = mCiMenEffects.size() - 1, n = 0; i >= 0 && n < MAX_CIRCLES_NUM; --i, ++n )
			{
				int circleColorId;

				switch (mCiMenEffects.get(i))
				{
					case 1:
						circleColorId = R.color.cimen_circle_red;
						break;
					case 2:
						circleColorId = R.color.cimen_circle_yellow;
						break;
					case 3:
						circleColorId = R.color.cimen_circle_green;
						break;
					default:
						// continue still runs the loop update, so both i and n advance.
						continue;
				}

				Point circle = mCirclePos.get(n);
				// This overwrites mPaint's colour; drawText resets it from each item before
				// drawing a label, so the next frame is unaffected.
				mPaint.setColor( res.getColor(circleColorId) );
				canvas.drawCircle(circle.x, circle.y, circleRadius, mPaint);
			}
		}
	}

	/**
	 * View size changed
	 * @param w
	 * @param h
	 * @param oldw
	 * @param oldh
	 */
	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		Point middle = new Point( w / 2, h / 2 );

		super.onSizeChanged( w, h, oldw, oldh );

		// top
		float topMarginScale    = 1.2f;
		float widthPadding 	    = 1.1f;
		float heightPadding 	= 1.0f;
		// Integer division runs before the float scale: with w=300, h=400, w/6=50 becomes 55 and
		// y=round(100*1.2)+round(20*1.0)=140, giving ghost (55,140), gate (150,140), earth
		// (245,140).
		Point topPadding = new Point(Math.round(w / 6 * widthPadding),
									 Math.round(h / 4 * topMarginScale) + Math.round(h / 20 * heightPadding));
		mTextPos.put( KEY_GHOST, new Point(topPadding.x, topPadding.y) );
		mTextPos.put( KEY_GATE,  new Point(middle.x, topPadding.y) );
		mTextPos.put( KEY_EARTH, new Point(w - topPadding.x, topPadding.y) );

		// bottom
		float bottomMarginScale    = 1.2f;
		float widthPaddingBottom   = 1.1f;
		float heightPaddingBottom  = 1.0f;
		// With w=300, h=400: x=55 and y=120-round(11*1.0)=109, so star, bird and divine sit at
		// y=400-109=291 with x values 55, 150 and 245.
		Point bottomPadding = new Point(Math.round(w / 6 * widthPaddingBottom),
									Math.round(h / 4 * bottomMarginScale) - Math.round(h / 35 * heightPaddingBottom));
		mTextPos.put( KEY_STAR, new Point(bottomPadding.x, h - bottomPadding.y) );
		mTextPos.put( KEY_BIRD,   new Point(middle.x, h - bottomPadding.y) );
		mTextPos.put( KEY_DIVINE, new Point(w - bottomPadding.x, h - bottomPadding.y) );

		int widthDigit = 9, heightDigit = 11;
		// With w=300, h=400, digitPadding=(36,40), so the slot x values are round(25.2)=25 and
		// 25+36=61, both at y=40.
		Point digitPadding = new Point(Math.round(w / widthDigit  * 1.1f),
									   Math.round(h / heightDigit * 1.1f));
		// The lists are cleared before refilling, so repeated size changes keep exactly two digit
		// anchors and five circle anchors.
		mDigitPos.clear();
		for( int i = 0; i < 2; i++ )
		{
			mDigitPos.add(new Point(Math.round(digitPadding.x * 0.7f) + digitPadding.x * i, digitPadding.y));
		}

		int widthRight = 8, heightRight = 11;
		Point rightPadding = new Point(Math.round(w / widthRight  * 1.1f),
									   Math.round(h / heightRight * 1.1f));
		mCirclePos.clear();
		for( int i = 0; i < MAX_CIRCLES_NUM; i++ )
		{
			// Circles run leftward from the right edge: w=300, h=400 gives rightPadding=(41,40)
			// and x values 300-29=271, then 230, 189, 148, 107, all at y=40.
			mCirclePos.add( new Point(w - Math.round(rightPadding.x * 0.7f) - rightPadding.x * i, rightPadding.y) );
		}
	}

	/**
	 * Cimen click event
	 * @param view
	 */
	@Override
	public void onClick( View view ) {
		if( view == this )
		{
			Resources res = getResources();

			// Built lazily from the current content and kept until setContent clears it.
			if( mCiMenDesc == null )
			{
				HashMap<String, Object> infoNode = (HashMap<String, Object>) mCiMenInfo.get("info");
				// Content without an "info" node has nothing to describe.
				mCiMenDesc = buildDescription( infoNode != null ? infoNode : new HashMap<String, Object>() );
			}

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// Inflated without a parent; setView on the builder places it in the dialog.
			View dialogLayout = inflater.inflate( R.layout.dialog_cimen_desc, null );
			final TextView textView = (TextView) dialogLayout.findViewById( R.id.content );
			textView.setText( mCiMenDesc );

			// The neutral button has no listener, so pressing it only dismisses the dialog.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder( getContext() );
			alertDialog.setTitle( res.getString( R.string.title_ci_men_desc ) )
					   .setNeutralButton(res.getString(R.string.button_continue), null)
					   .setView( dialogLayout );

			AlertDialog dialog = alertDialog.create();
			dialog.show();
		}
	}

	private void drawText( Canvas canvas, HashMap<String, Object> data_node, String node_key, Paint paint )
	{
		// No anchor exists before the first onSizeChanged, and keys absent from the data node are
		// skipped; each pair holds the text first and its colour second.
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

	private void drawText( Canvas canvas, String text, Point position, Paint paint ) {
		Rect bounds = new Rect();
		paint.getTextBounds( text, 0, text.length(), bounds );
		// Canvas.drawText positions the baseline, so adding half the measured text height roughly
		// centres the text vertically on the anchor; the paint's CENTER alignment handles the
		// horizontal centring.
		canvas.drawText( text, position.x, position.y + bounds.height() / 2, paint );
	}

	private void drawTextFrame( Canvas canvas, String text, Point position, Paint paint ) {
		Resources res = getResources();

		Rect bounds = new Rect();
		paint.getTextBounds( text, 0, text.length(), bounds );

		int padding = (int) res.getDimension( R.dimen.cimen_frame_padding );
		// The frame is a square sized to the larger text dimension plus padding on both sides,
		// then made 3*padding taller; bounds 20x30 with padding 4 give 38 wide and 50 tall.
		int maxSize = Math.max( bounds.width() + padding * 2, bounds.height() + padding * 2 );

		Rect squareTop = new Rect( 0, 0, maxSize, maxSize + padding * 3 );
		// Centred on the text anchor, then shifted vertically by the top-offset dimension.
		squareTop.offsetTo( (int) (position.x - squareTop.width()  / 2.0f),
							(int) (position.y - squareTop.height() / 2.0f + res.getDimension(R.dimen.cimen_frame_top_offset)) );
		canvas.drawRect( squareTop, paint );
	}

	private List<Integer> buildEffects( HashMap<String, Object> info_node ) {
		// Order matters: plates, then plus, then minus, and onDraw reads the list from the end.
		ArrayList<Integer> result = new ArrayList<Integer>();
		Database database = Database.getInstance();

		JSONArray plateArray = (JSONArray) info_node.get("plate_array");
		if( plateArray != null )
		{
			for( int i = 0; i < plateArray.length(); i++ )
			{
				// A plate entry that cannot be read or lacks "tid" is logged and skipped, and the
				// remaining entries still count.
				try {
					JSONObject plate = plateArray.getJSONObject(i);
					Integer plateTid = plate.getInt("tid");

					Integer plateEffect = getCiMenEffect( database, plateTid );

					// A tid whose record has no readable "effect" gives null and adds nothing.
					if( plateEffect != null )
					{
						result.add(plateEffect);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		ArrayList<Integer> plusNode = (ArrayList<Integer>) info_node.get("plus");
		if( plusNode != null && plusNode.size() > 0 )
		{
			for( Integer plus : plusNode )
			{
				Integer plusEffect = getCiMenEffect( database, plus );

				if( plusEffect != null )
				{
					result.add(plusEffect);
				}
			}
		}

		ArrayList<Integer> minusNode = (ArrayList<Integer>) info_node.get("minus");
		if( minusNode != null && minusNode.size() > 0 )
		{
			for( Integer minus : minusNode )
			{
				Integer minusEffect = getCiMenEffect( database, minus );

				if( minusEffect != null )
				{
					result.add(minusEffect);
				}
			}
		}

		return result;
	}

	private Spanned buildDescription( HashMap<String, Object> info_node ) {
		// Built as an HTML string and converted once with Html.fromHtml; every entry, the first
		// included, is preceded by the small-text line-break delimiter.
		String result = "<html><body>";
		String delimiter = "<small><small><small><br><br></small></small></small>";
		Database database = Database.getInstance();

		JSONArray plateArray = (JSONArray) info_node.get("plate_array");
		if( plateArray != null )
		{
			for( int i = 0; i < plateArray.length(); i++ )
			{
				try {
					JSONObject plate = plateArray.getJSONObject(i);

					Integer plateTid = plate.getInt("tid");

					// Plate entries are labelled "L+R: " from the first element of the hieroglyph
					// pairs for the plate's "l" and "r" values, followed by the tid's description.
					String lHieroglyph = ContentManager.getHieroglyphPair( plate.getInt("l") ).first;
					String rHieroglyph = ContentManager.getHieroglyphPair( plate.getInt("r") ).first;

					String plateName = String.format("%s+%s: ", lHieroglyph, rHieroglyph);

					String plateDesc = getCiMenDesc( database, plateTid );
					result += delimiter + plateName + plateDesc;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		ArrayList<Integer> plusNode = (ArrayList<Integer>) info_node.get("plus");
		if( plusNode != null && plusNode.size() > 0 )
		{
			for( Integer plus : plusNode )
			{
				result += delimiter + getCiMenDesc( database, plus );
			}
		}

		ArrayList<Integer> minusNode = (ArrayList<Integer>) info_node.get("minus");
		if( minusNode != null && minusNode.size() > 0 )
		{
			for( Integer minus : minusNode )
			{
				result += delimiter + getCiMenDesc( database, minus );
			}
		}

		result += "</body></html>";

		return Html.fromHtml(result);
	}

	/**
	 * Returns null when the record lacks an integer "effect", and buildEffects drops such values.
	 */
	private Integer getCiMenEffect( Database database, int tid ) {
		Integer result = null;

		try {
			JSONObject cimenNode = database.fetchCiMenDesc( tid );

			result = cimenNode.getInt("effect");
		} catch (JSONException e) { }

		return result;
	}

	/**
	 * Returns an empty string when the record has no "desc", so the entry still adds a delimiter
	 * and, for plates, its label.
	 */
	private String getCiMenDesc( Database database, int tid ) {
		String result = "";

		try {
			JSONObject cimenNode = database.fetchCiMenDesc( tid );

			result = cimenNode.getString("desc");
		} catch (JSONException e) { }

		return result;
	}
}
