/*
 * Custom view that draws one chart cell: the hour and day stem and branch glyphs taken from BaZi
 * JSON, the walk, deal and divine entries of the cimen info map, and small digits. setContent
 * pulls glyph pairs and digits out of its inputs, stores them and requests layout. onLayout turns
 * the view size into anchor points in mTextPos and mDigitsPos, which onDraw then uses for a
 * divider line, highlight frames, texts and digits. Paints are built only in onFinishInflate and
 * mDigits only in setContent, so the view must be inflated from XML and given content before its
 * first layout.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calvino.utils.DisplayUtils;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.BaZiCollisions;
import ru.elsatec.atp2017.content.ContentManager;
import ru.elsatec.atp2017.ui.view.BaseCellCiMen;

/**
 * Класс-отображатель
 */
public class CellCiMenCenterHour extends View implements BaseCellCiMen {
	//
	// Ключи текстовой таблицы
	//
	private static final String KEY_TIANGAN_HOUR = "nc_hour"; // Небесные стволы часа
	private static final String KEY_TIANGAN_DAY = "nc_day"; // Небесные стволы дня
	private static final String KEY_DIZHI_HOUR = "zv_hour"; // Земные ветви часа
	private static final String KEY_DIZHI_DAY = "zv_day"; // Земные ветви дня
	private static final String KEY_BAZI = "ba_zi"; // Данные бацзи
	//
	protected Typeface mTypefaceRegular;
	protected Typeface mTypefaceBold;
	//
	protected Paint mPaint;
	protected Paint mPaintDigit;
	protected Paint mPaintDeal;
	protected Paint mPaintLine;
	protected Paint mPaintFrame;
	//
	protected Rect mFrameRect;
	//
	protected HashMap<String, Point> mTextPos = new HashMap<>();
	/**
	 * Both position maps are filled in onLayout and read in onDraw. Entries are overwritten, never
	 * cleared, between layouts.
	 */
	protected HashMap<String, Point> mDigitsPos = new HashMap<>();
	//
	protected HashMap<String, Object> mCiMenInfo;
	protected JSONObject mBaZiInfo;
	/**
	 * Keys "day" and "hour" hold dagua numbers from the BaZi JSON. "year" and "month" are present
	 * only when the matching star value equals CIMEN_BAD_VALUE, and then hold that value.
	 */
	protected HashMap<String, Integer> mDigits;
	//
	private static final int CIMEN_BAD_VALUE = 5;

	// Конструктор
	public CellCiMenCenterHour(Context context){
		this(context, null);
	}

	// Конструктор
	public CellCiMenCenterHour(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	// Конструктор
	public CellCiMenCenterHour(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	// OVERRIDES
	@Override
	protected void onFinishInflate(){
		// Setup is skipped in the layout editor, where onDraw also returns early, so the paints
		// stay null there.
		super.onFinishInflate();
		//
		if(isInEditMode()) return;
		//
		Resources res = getResources();
		//
		mPaintDeal = new Paint();
		mPaintDeal.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
		mPaintDeal.setTextSize(getResources().getDimension(R.dimen.text_size_medium));
		mPaintDeal.setTextAlign(Paint.Align.CENTER);
		mPaintDeal.setAntiAlias(true);
		mPaintDeal.setStyle(Paint.Style.FILL);
		//
		mPaint = new Paint(mPaintDeal);
		// Normal weight when DisplayUtils.isXHigh() returns true, bold otherwise.
		mPaint.setTypeface(Typeface.create(Typeface.MONOSPACE,
										DisplayUtils.isXHigh() ? Typeface.NORMAL : Typeface.BOLD));
		mPaint.setTextSize(getResources().getDimension(R.dimen.text_size_x_large));
		//
		mPaintDigit = new Paint(mPaint);
		mPaintDigit.setTextSize(res.getDimension(R.dimen.text_size_medium));
		mPaintDigit.setColor(res.getColor(R.color.cimen_circle_red));
		//
		mPaintFrame = new Paint(mPaint);
		mPaintFrame.setColor(res.getColor(R.color.energy_fire));
		mPaintFrame.setAntiAlias(false);
		mPaintFrame.setStyle(Paint.Style.STROKE);
		mPaintFrame.setStrokeWidth(res.getDimension(R.dimen.cimen_frame_border_width));
		//
		mPaintLine = new Paint(mPaintFrame);
		mPaintLine.setColor(res.getColor(R.color.table_bg));
		mPaintLine.setStrokeWidth(res.getDimension(R.dimen.cimen_frame_border_width));
		//
		mTypefaceRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/veramono-regular.ttf");
		mTypefaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/veramono-bold.ttf");
	}

	/**
	 * Returns with nothing changed when either argument is null. Otherwise it adds collision data
	 * to the BaZi JSON, writes a "ba_zi" map of glyph pairs into the caller's cimenInfo, and
	 * rebuilds mDigits. It then asks for a new layout so digit positions are recomputed.
	 */
	@Override
	public void setContent(HashMap<String, Object> cimenInfo, String type,
							JSONObject baziInfo){
		if(cimenInfo == null || baziInfo == null) return;
		//
		mDigits = new HashMap<>();
		//
		try{
			// If setCollisions throws, the baziInfo passed in is kept and the parsing below still
			// runs.
			baziInfo = BaZiCollisions.instance().setCollisions(baziInfo);
		} catch(JSONException ignored){}
		//
		try{
			// A missing key stops parsing at that point. Digits read before it stay in mDigits,
			// but the "ba_zi" map is not stored, because that put comes last.
			HashMap<String,Object> baziMap = new HashMap<>();
			JSONObject obj = baziInfo.getJSONObject("day").getJSONObject("top");
			baziMap.put(KEY_TIANGAN_DAY, ContentManager.getHieroglyphPair(obj.getInt("nc")));
			mDigits.put("day", obj.getInt("dagua"));
			obj = baziInfo.getJSONObject("day").getJSONObject("bottom");
			baziMap.put(KEY_DIZHI_DAY, ContentManager.getHieroglyphPair(obj.getInt("zv")));
			obj = baziInfo.getJSONObject("hour").getJSONObject("top");
			baziMap.put(KEY_TIANGAN_HOUR, ContentManager.getHieroglyphPair(obj.getInt("nc")));
			mDigits.put("hour", obj.getInt("dagua"));
			obj = baziInfo.getJSONObject("hour").getJSONObject("bottom");
			baziMap.put(KEY_DIZHI_HOUR, ContentManager.getHieroglyphPair(obj.getInt("zv")));
			cimenInfo.put(KEY_BAZI, baziMap);
		} catch(JSONException ignored){}

		//
		HashMap<String, Object> starsMap = (HashMap<String, Object>)cimenInfo.get("stars");
		if(starsMap != null){
			if(starsMap.containsKey("year")){
				Integer item = (Integer)starsMap.get("year");
				// The comparison unboxes the Integer. Only a star value of CIMEN_BAD_VALUE creates
				// an entry.
				if(item == CIMEN_BAD_VALUE) mDigits.put("year", CIMEN_BAD_VALUE);
			}
			if(starsMap.containsKey("month")){
				Integer item = (Integer)starsMap.get("month");
				if(item == CIMEN_BAD_VALUE) mDigits.put("month", CIMEN_BAD_VALUE);
			}
		}
		//
		mCiMenInfo = cimenInfo;
		mBaZiInfo = baziInfo;
		//
		requestLayout();
	}

	/**
	 * Draws in layers: divider line, then cell backgrounds, then texts, then digits, so texts sit
	 * on top of the fills.
	 */
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		//
		if(isInEditMode()) return;
		//
		Resources res = getResources();
		//
		try{
			// The divider sits one third of the width in from the right edge, using integer
			// division: width 300 gives x = 300 - 100 = 200.
			Point pointA = new Point(canvas.getWidth() - Math.round(canvas.getWidth() / 3), 0);
			Point pointB = new Point(canvas.getWidth() - Math.round(canvas.getWidth() / 3), canvas.getHeight());
			canvas.drawLine(pointA.x, pointA.y, pointB.x, pointB.y, mPaintLine);
			//
			JSONObject obj;
			// A JSON failure here skips the remaining backgrounds but not the texts and digits
			// below.
			obj = mBaZiInfo.getJSONObject("hour").getJSONObject("top");
			drawBackground(canvas, mTextPos.get(KEY_TIANGAN_HOUR), mPaintFrame, obj);
			obj = mBaZiInfo.getJSONObject("day").getJSONObject("top");
			drawBackground(canvas, mTextPos.get(KEY_TIANGAN_DAY), mPaintFrame, obj);
			obj = mBaZiInfo.getJSONObject("hour").getJSONObject("bottom");
			drawBackground(canvas, mTextPos.get(KEY_DIZHI_HOUR), mPaintFrame, obj);
			obj = mBaZiInfo.getJSONObject("day").getJSONObject("bottom");
			drawBackground(canvas, mTextPos.get(KEY_DIZHI_DAY), mPaintFrame, obj);
		} catch(JSONException ignored){}
		//
		HashMap<String,Object> infoMap = (HashMap<String,Object>)mCiMenInfo.get("info");
		HashMap<String,Object> baziMap = (HashMap<String,Object>)mCiMenInfo.get(KEY_BAZI);
		// The key form of drawText sets the paint colour from each entry, so the shared paints
		// need no reset between keys.
		drawText(canvas, baziMap, KEY_TIANGAN_HOUR, mPaint);
		drawText(canvas, baziMap, KEY_TIANGAN_DAY, mPaint);
		drawText(canvas, infoMap, "walk", mPaintDeal);
		drawText(canvas, infoMap, "deal", mPaintDeal);
		//
		HashMap<String,Object> dataMap = (HashMap<String,Object>)mCiMenInfo.get("data");
		drawText(canvas, baziMap, KEY_DIZHI_HOUR, mPaint);
		drawText(canvas, baziMap, KEY_DIZHI_DAY, mPaint);
		drawText(canvas, dataMap, "divine", mPaint);
		//
		String key;
		key = "year";
		if(mDigits.containsKey(key)){
			// mPaintDigit is shared by all four digits, so each branch sets its own typeface and
			// colour. Year and month always show CIMEN_BAD_VALUE; hour and day show their dagua
			// numbers.
			mPaintDigit.setTypeface(mTypefaceBold);
			mPaintDigit.setColor(res.getColor(R.color.cimen_circle_red));
			drawText(canvas, String.valueOf(CIMEN_BAD_VALUE), mDigitsPos.get(key), mPaintDigit);
		}
		key = "month";
		if(mDigits.containsKey(key)){
			mPaintDigit.setTypeface(mTypefaceRegular);
			mPaintDigit.setColor(res.getColor(R.color.cimen_circle_red));
			drawText(canvas, String.valueOf(CIMEN_BAD_VALUE), mDigitsPos.get(key), mPaintDigit);
		}
		key = "hour";
		if(mDigits.containsKey(key)){
			mPaintDigit.setTypeface(mTypefaceRegular);
			mPaintDigit.setColor(res.getColor(R.color.black));
			drawText(canvas, String.valueOf(mDigits.get(key)), mDigitsPos.get(key), mPaintDigit);
		}
		key = "day";
		if(mDigits.containsKey(key)){
			mPaintDigit.setTypeface(mTypefaceRegular);
			mPaintDigit.setColor(res.getColor(R.color.black));
			drawText(canvas, String.valueOf(mDigits.get(key)), mDigitsPos.get(key), mPaintDigit);
		}
	}

	/**
	 * Positions scale with the view size. Example for 300 x 400: the stem row has x =
	 * round(300/6f) = 50 and y = round(400/4 * 1.2f) + round(400/20f) = 120 + 20 = 140. The hour
	 * stem lands at (50,140) and the day stem at (150,140). Note that height / 4 is integer
	 * division, done before the 1.2 factor.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		//
		int width = (right - left);
		int height = (bottom - top);
		//
		Point center = new Point(width / 2, height / 2);
		//
		Point inset = new Point(Math.round(width / 6f),
								Math.round(height / 4 * 1.2f) + Math.round(height / 20f));
		mTextPos.put(KEY_TIANGAN_HOUR, new Point(inset.x, inset.y));
		mTextPos.put(KEY_TIANGAN_DAY, new Point(center.x, inset.y));
		mTextPos.put("walk", new Point(width - Math.round(width / 6.2f), inset.y - Math.round(height / 16f)));
		mTextPos.put("deal", new Point(width - Math.round(width / 6.2f), inset.y + Math.round(height / 10f)));
		//
		inset = new Point(Math.round(width / 6f),
				Math.round(height / 4 * 1.2f) - Math.round(height / 35f));
		// Branches mirror the stem row from the bottom: for height 400, y = 400 - (120 -
		// round(400/35f)) = 400 - 109 = 291.
		mTextPos.put(KEY_DIZHI_HOUR, new Point(inset.x, height - inset.y));
		mTextPos.put(KEY_DIZHI_DAY, new Point(center.x, height - inset.y));
		mTextPos.put("divine", new Point(width - inset.x, height - inset.y));
		//
		int border = 1;
		// Frame size is one third of the cell each way, less a 1-pixel border; drawBackground
		// replaces its offset. For 300 x 400 it is (1,1,99,132).
		mFrameRect = new Rect(1, 1,  Math.round(width / 3f) - border, Math.round(height / 3f) - border);
		//
		if(mDigits.containsKey("year") && mDigits.containsKey("month")){
			// With both flags, month and year sit side by side around the walk column. For 300 x
			// 400, inset.x = round(33 * 1.1f) = 36, so month is at x 252 - 18 = 234 and year at x
			// 270, with y = round(36 * 1.1f) = 40. A single flag takes the column centre, x 252.
			inset = new Point(Math.round(width/9 * 1.1f), Math.round(height/11 * 1.1f));
			mDigitsPos.put("month", new Point(width - Math.round(width/6.2f) - Math.round(inset.x/2f), inset.y));
			mDigitsPos.put("year", new Point(width - Math.round(width/6.2f) + Math.round(inset.x/2f), inset.y));
		}
		else if(mDigits.containsKey("year") || mDigits.containsKey("month")){
			inset = new Point(width - Math.round(width/6.2f), Math.round(height/11 * 1.1f));
			if(mDigits.containsKey("month")) mDigitsPos.put("month", inset);
			else if(mDigits.containsKey("year")) mDigitsPos.put("year", inset);
		}
		//
		inset = new Point(Math.round(width/6f), Math.round(height/11 * 1.1f));
		// Day and hour digits share the top row with the stem columns, at center.x and width/6.
		mDigitsPos.put("day", new Point(center.x, inset.y));
		mDigitsPos.put("hour", new Point(inset.x, inset.y));
	}

	// Отрисовка текста из таблицы по ключу
	protected void drawText(Canvas canvas, HashMap<String,Object> contentMap, String key,
							Paint paint){
		// Returns without drawing when the key has no laid-out position or no entry. An entry must
		// be a Pair of text and colour int.
		Point pos = mTextPos.get(key);
		if(pos == null) return;
		//
		Pair<String,Integer> item = (Pair<String,Integer>)contentMap.get(key);
		if(item == null) return;
		//
		paint.setColor(item.second);
		//
		drawText(canvas, item.first, pos, paint);
	}

	// Отрисовка текста
	protected void drawText(Canvas canvas, String text, Point pos, Paint paint){
		// The baseline is pushed down by half the text's bound height, so the glyphs sit roughly
		// centred on pos.y.
		Rect textBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBounds);
		canvas.drawText(text, pos.x, pos.y + textBounds.height()/2, paint);
	}

	// Отрисовка фона
	protected void drawBackground(Canvas canvas, Point pos, Paint mainPaint, JSONObject obj)
			throws JSONException{
		// Fill is chosen when any collision value is zero. Outline is chosen when "unused" is
		// positive or any collision value is non-zero. Both can apply: the fill is drawn first and
		// the outline over it. With neither flag nothing is drawn.
		boolean flagFilled, flagOutline;
		flagFilled = flagOutline = false;
		//
		Resources res = getResources();
		// Works on a copy so mFrameRect keeps its size. The copy is centred on pos, moved down by
		// cimen_frame_top_offset, and its bottom trimmed by the border width.
		Rect frameRect = new Rect(mFrameRect);
		frameRect.offsetTo(Math.round(pos.x - (frameRect.width()/2f)),
				Math.round(pos.y - (frameRect.height()/2f) +
						res.getDimension(R.dimen.cimen_frame_top_offset)));
		frameRect.bottom -= res.getDimension(R.dimen.cimen_frame_border_width);
		//
		if(obj.has("unused")){
			Integer intObj = obj.getInt("unused");
			flagOutline |= intObj != null && intObj > 0;
		}
		//
		if(obj.has("collisions")){
			JSONObject collisions = obj.getJSONObject("collisions");
			if (collisions != null) {
				JSONArray names = collisions.names();
				for (int i = 0, iSize = names.length(); i < iSize; ++i) {
					String key = names.getString(i);
					// Collision values must be Integers for this cast to succeed.
					if (((Integer) collisions.get(key)) != 0) flagOutline = true;
					else flagFilled = true;
				}
			}
		}
		//
		if(flagFilled){
			Paint paint = new Paint(mainPaint);
			paint.setColor(getResources().getColor(R.color.table_bg_cell_selected));
			paint.setAntiAlias(false);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(frameRect, paint);
		}
		//
		if(flagOutline) {
			Paint paint = new Paint(mainPaint);
			paint.setColor(getResources().getColor(R.color.energy_fire));
			paint.setAntiAlias(false);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(frameRect, paint);
		}
	}
}
