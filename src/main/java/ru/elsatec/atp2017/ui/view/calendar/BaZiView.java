/*
 * Fills a table of BaZi pillars from a JSON object whose columns are keyed by
 * SharedKeys.ARR_OBJECT_KEYS. setContent first lets BaZiCollisions annotate the content, then
 * fills four rows in turn: stem cells in row 0, branch cells in row 1, chi directions in row 2 and
 * star text in row 3. It then stores the annotated object for onDraw. The child count of row 0
 * bounds every loop, so each later row and the key array need at least that many entries. onDraw
 * reads the stored object and paints a filled frame behind stem cells marked "unused" and behind
 * branch cells with a positive collision value.
 */
package ru.elsatec.atp2017.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import mingli.datetime.DateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.BaZiCollisions;
import ru.elsatec.atp2017.content.ContentManager;
import ru.elsatec.atp2017.content.SeasonChanges;
import ru.elsatec.atp2017.content.SharedKeys;
import ru.elsatec.atp2017.ui.view.AutoFitTextView;

public class BaZiView extends TableLayout {

    /**
     * Column index of the day pillar; only this column's stem cell can get a season-change time.
     */
    private static final int OBJECT_DAY_ID = 1;
    // Индекс зоны - Небесные стволы
    private static final int TIANGAN_IDX = 0;
    // Индекс зоны - Земные ветви
    private static final int DIZHI_IDX = 1;
    // Индекс зоны - Даюнь - стихия
    private static final int DAGUA_ELEMENT_IDX = 2;
    // Индекс зоны - Даюнь - период
    private static final int DAGUA_PERIOD_IDX = 3;
    // Индекс зоны - Нацзинь
    private static final int NAIJIN_IDX = 4;
    
    /**
     * Kept for SeasonChanges.buildSeasonDescription, which needs a Context.
     */
    protected final Context mContext;
    /**
     * Annotated content from the last accepted setContent call; onDraw reads it, so setContent
     * must run before the first draw.
     */
    protected JSONObject mBaZiInfo;
    /**
     * Fill paint for the cell frames, created only outside edit mode.
     */
    protected Paint mPaint;

    public BaZiView(Context context) {
	this(context, null);
    }

    public BaZiView(Context context, AttributeSet attrs) {
	super(context, attrs);
	mContext = context;
    }

    @Override
    protected void onFinishInflate() {
	super.onFinishInflate();
	if (!isInEditMode()) {
	    mPaint = new Paint();
	    mPaint.setColor(getResources().getColor(R.color.energy_fire));
	    mPaint.setAntiAlias(false);
	    mPaint.setStyle(Paint.Style.FILL);
	}
    }

    /**
     * Set BaZi information into the table layout view.
     * 
     * @param ts timestamp
     * @param content BaZi information
     */
    public void setContent(DateTime ts, JSONObject content) {
	// A null timestamp or content leaves every cell and the stored info as they were.
	if (ts != null && content != null) {
	    Resources res = getResources();
	    String[] directions = res.getStringArray(R.array.chi_directions);
	    // The lookup rows are parsed again on each call, and getCombination searches them for
	    // every stem and branch cell.
	    ArrayList<HashMap<String, String>> baziData = parseBaZiData(res.getStringArray(R.array.bazi_data));
	    JSONObject dataSet;
	    int i;
	    try {
		// If annotation fails, the unannotated content is used and no collision frames can appear.
		content = BaZiCollisions.instance().setCollisions(content);
	    }
	    catch (JSONException ex) {
	    }
	    // update BaZi info
	    TableRow row = (TableRow) getChildAt(TIANGAN_IDX);
	    // This count is reused for rows 1 to 3, so all rows must have at least as many cells as
	    // the stem row.
	    int count = row.getChildCount();
	    for (i = 0; i < count; i++) {
		try {
		    // The top "nc" and the bottom "zv" together select the lookup row, so the pair must
		    // exist in bazi_data.
		    dataSet = content.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("top");
		    int zv = content.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("bottom").getInt("zv");
		    int nc = dataSet.getInt("nc");
		    HashMap<String, String> baziComb = getCombination(baziData, nc, zv);
		    CellBaZiTop viewCell = (CellBaZiTop) row.getChildAt(i);
		    HashMap<String, Object> infoData = new HashMap<String, Object>();
		    infoData.put("nc", ContentManager.getHieroglyphPair(dataSet.getInt("nc")));
		    // put dagua element
		    infoData.put("dagua", Pair.create(baziComb.get("dagua_element"), res.getColor(R.color.table_text)));
		    // put change season
		    if (i == OBJECT_DAY_ID) {
			// Only the day's cell gets a season-change time, and only when the
			// description text contains "ic_season". A change at 7:05 shows as "07:05".
			SeasonChanges.SeasonDescriptionData sdd = SeasonChanges.buildSeasonDescription(mContext, ts, true);
			if (sdd.text.contains("ic_season")) {
			    infoData.put("change", String.format("%02d:%02d", sdd.dateTime.getHours(), sdd.dateTime.getMinutes()));
			}
		    }
		    // The "unused" value goes to the cell, and onDraw frames any stem cell whose data has
		    // this key.
		    if (dataSet.has("unused")) {
			infoData.put("unused", dataSet.getInt("unused"));
		    }
		    // A JSONException anywhere in this column skips the call, so the cell keeps its
		    // previous content.
		    viewCell.setContent(infoData);
		}
		catch (JSONException ex) {
		    ex.printStackTrace();
		}
	    }
	    // update Dizhi info
	    row = (TableRow) getChildAt(DIZHI_IDX);
	    for (i = 0; i < count; i++) {
		try {
		    // Same nc/zv pair as the stem row, read from the other side, so both rows use the same
		    // lookup entry.
		    dataSet = content.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("bottom");
		    int nc = content.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("top").getInt("nc");
		    int zv = dataSet.getInt("zv");
		    HashMap<String, String> baziComb = getCombination(baziData, nc, zv);
		    CellBaZiBottom viewCell = (CellBaZiBottom) row.getChildAt(i);
		    HashMap<String, Object> infoData = new HashMap<String, Object>();
		    infoData.put(CellBaZiBottom.KEY_DIZHI, ContentManager.getHieroglyphPair(dataSet.getInt("zv")));
		    // put dagua period
		    infoData.put(CellBaZiBottom.KEY_DAGUA, Pair.create(baziComb.get("dagua_period"), res.getColor(R.color.table_text)));
		    // put naijin
		    infoData.put(CellBaZiBottom.KEY_NAIJIN, ContentManager.getHieroglyphPair(Integer.valueOf(baziComb.get("naijin"))));
		    // put collisions
		    if (dataSet.has("collisions")) {
			// The copied map lets CellBaZiBottom colour its background; the Integer cast requires
			// each collision value to be stored as an int.
			HashMap<String, Integer> collisions = new HashMap<String, Integer>();
			dataSet = dataSet.getJSONObject("collisions");
			JSONArray keys = dataSet.names();
			for (int j = 0; j < keys.length(); j++) {
			    String key = keys.getString(j);
			    collisions.put(key, (Integer)dataSet.get(key));
			}
			infoData.put(CellBaZiBottom.KEY_COLLISIONS, collisions);
		    }
		    // Unlike the stem row, a JSONException here is dropped silently and the cell keeps its
		    // old content.
		    viewCell.setContent(infoData);
		}
		catch (JSONException ex) {
		    
		}
	    }
	    // update misc info
	    row = (TableRow) getChildAt(2);
	    for (i = 0; i < count; i++) {
		// Starting from an empty string clears the cell when the "chi" data or its direction is
		// missing.
		String data = "";
		try {
		    dataSet = content.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("chi");
		    if (dataSet.has("direction")) {
			// The direction number is used directly as an index into chi_directions.
			data = directions[dataSet.getInt("direction")];
		    }
		}
		catch (JSONException ex) {
		}
		TextView viewCell = (TextView) row.getChildAt(i).findViewById(R.id.content);
		viewCell.setText(data);
	    }
	    row = (TableRow) getChildAt(3);
	    for (i = 0; i < count; i++) {
		String data = "";
		try {
		    dataSet = content.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("stars");
		    if (dataSet.has("stars1")) {
			data = dataSet.getString("stars1");
		    }
		}
		catch (JSONException ex) {
		}
		AutoFitTextView viewCell = (AutoFitTextView) row.getChildAt(i).findViewById(R.id.content);
		// The size is reset to text_size_small before every new text is set.
		viewCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_size_small));
		viewCell.setText(data);
	    }
	    // Stored only after all four rows are filled.
	    mBaZiInfo = content;
	}
    }

    @Override
    public void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	if (!isInEditMode()) {
	    // search cells with Unused collision in top row
	    TableRow row = (TableRow) getChildAt(TIANGAN_IDX);
	    int count = row.getChildCount();
	    for (int i = 0; i < count; i++) {
		try {
		    // A stem cell is framed only when its top data has the "unused" key; the value itself
		    // is not checked.
		    if (mBaZiInfo.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("top").has("unused")) {
			drawCellFrame(canvas, row, row.getChildAt(i));
		    }
		}
		catch (JSONException ex) {
		}
	    }
	    // search cells with collisions in bottom row
	    row = (TableRow) getChildAt(DIZHI_IDX);
	    for (int i = 0; i < count; i++) {
		try {
		    JSONObject dataSet = mBaZiInfo.getJSONObject(SharedKeys.ARR_OBJECT_KEYS[i]).getJSONObject("bottom");
		    if (dataSet.has("collisions")) {
			dataSet = dataSet.getJSONObject("collisions");
			JSONArray keys = dataSet.names();
			// The first positive value frames the cell and the break stops further draws; zero or
			// negative values add no frame.
			for (int j = 0, countKeys = keys.length(); j < countKeys; j++) {
			    if (dataSet.getInt(keys.getString(j)) > 0) {
				drawCellFrame(canvas, row, row.getChildAt(i));
				break;
			    }
			}
		    }
		}
		catch (JSONException ex) {
		}
	    }
	}
    }

    private void drawCellFrame(Canvas canvas, TableRow row, View cell) {
	int disp = getPaddingBottom();
	// Cell coordinates are relative to the row, so the row's top is added to y; the frame extends
	// disp above and below and 2*disp to the right. With disp 4, cell x 10..60 and y 0..50 in a
	// row at top 100, the rect is (10, 96, 68, 154).
	Rect cellRect = new Rect(cell.getLeft(), row.getTop() + cell.getTop() - disp, cell.getRight() + disp * 2, row.getTop() + cell.getBottom() + disp);
	canvas.drawRect(cellRect, mPaint);
    }

    // BaZi data format:
    //      | Tiangan | Dizhi | DaGua element | DaGua period | Naijin |
    private ArrayList<HashMap<String, String>> parseBaZiData(String[] baziData) {
	// Each entry is split on commas into five string fields, so an entry with fewer than five
	// fields throws. Values stay strings, so "3,5,..." matches nc 3 and zv 5, while "03" would
	// never match.
	ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	for (int i = 0; i < baziData.length; i++) {
	    String[] items = baziData[i].split(",");
	    HashMap<String, String> item = new HashMap<String, String>();
	    item.put("nc", items[0]);
	    item.put("zv", items[1]);
	    item.put("dagua_element", items[2]);
	    item.put("dagua_period", items[3]);
	    item.put("naijin", items[4]);
	    listData.add(item);
	}
	return listData;
    }
    
    /**
     * Linear search: the first entry whose nc and zv both equal the given numbers wins, and null
     * means no entry matched.
     */
    private HashMap<String, String> getCombination(ArrayList<HashMap<String, String>> baziData, int nc, int zv) {
	HashMap<String, String> baziComb = null;
	for (HashMap<String, String> comb : baziData) {
	    if (comb.get("nc").equals(String.valueOf(nc)) && comb.get("zv").equals(String.valueOf(zv))) {
		baziComb = comb;
		break;
	    }
	}
	return baziComb;
    }
    
}
