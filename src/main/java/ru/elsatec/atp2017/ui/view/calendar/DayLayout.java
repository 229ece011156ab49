/*
 * Shows one day of the calendar. initView fetches the day's BaZi JSON once, hands it to BaZiView
 * (hidden for non-pro users, though still filled), renders buildDescription's HTML into the
 * description TextView and updates the date label. getNextTimestamp turns horizontal swipes into
 * the next or previous day. buildDescription appends sections in a fixed order, and most sections
 * have their own try block, so a missing JSON key drops only that section. checkZanChu can replace
 * the day's zan_chu data with data from the previous day's season change.
 */
package ru.elsatec.atp2017.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;


import velsatro.app.Application;

import mingli.datetime.DateTime;
import mingli.sync.record.Record;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.ContentManager;
import ru.elsatec.atp2017.content.Database;
import ru.elsatec.atp2017.content.SeasonChanges;
import ru.elsatec.atp2017.ui.activity.MainActivity;
import ru.elsatec.atp2017.ui.view.ContentLayout;

public class DayLayout extends ContentLayout {

    public DayLayout(Context context) {
        this(context, null);
    }

    public DayLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mButtonsState = Record.CalendarButtonsState.DAY.value();
    }

    @Override
    protected boolean initView(View view, DateTime timestamp) {
        // When the base class refuses, nothing here is filled in.
        if (!super.initView(view, timestamp)) {
            return false;
        }

        // The same JSON feeds both the BaZi view and the description, so it is fetched only once.
        JSONObject json = Database.getInstance().fetchBaZi(timestamp, true);

        // BaZi section
        View v = view.findViewById(R.id.view_bazi);
        if (v != null) {
            BaZiView vc = (BaZiView) v;
            vc.setContent(timestamp, json);
            vc.invalidate();

            if (!ContentManager.isPro()) {
                v.setVisibility(GONE);
            }
        }

        // Description section
        v = view.findViewById(R.id.view_descr);
        if (v != null) {
            Spanned sp = buildDescription(timestamp, json);
            ((TextView) v).setText(sp, TextView.BufferType.SPANNABLE);
        }

        MainActivity.setDateLabel(timestamp);

        return true;
    }

    protected DateTime getNextTimestamp(Application.SlideViewDirection direction) {
        // A null from the base class means no slide is allowed. Left and right then step one day
        // from the application's timestamp, not from the one passed to initView.
        if (super.getNextTimestamp(direction) == null) {
            return null;
        }

        DateTime result;
        MeApplication app = MeApplication.instance();

        switch (direction) {
            case SLIDE_LEFT:
                result = app.getTimestamp().getNextDay();
                break;

            case SLIDE_RIGHT:
                result = app.getTimestamp().getPrevDay();
                break;

            default:
                result = super.getNextTimestamp(direction);
                break;
        }

        return result;
    }

    Spanned buildDescription(DateTime ts, JSONObject json) {
        String result = "<html><body>";
        String br = "<br><br>";
        String spacer = "<small><small><small><br><br></small></small></small>";
        JSONObject jo;
        Database db = Database.getInstance();
        final Resources res = getResources();

        JSONObject bazi, top, moon;

        try {
            // Without day, top and moon the description is empty, and not even the season text is
            // shown.
            bazi = json.getJSONObject("day");
            top = bazi.getJSONObject("top");
            moon = top.getJSONObject("moon");
        } catch (JSONException e) {
            return new SpannedString("");
        }

        // Season change
        SeasonChanges.SeasonDescriptionData descr = SeasonChanges.buildSeasonDescription(mContext, ts, true);
        // The season description comes first; its seasonId and dateTime are also passed to
        // fromHtml at the end.
        result += descr.text;

        String[] weekNames = getResources().getStringArray(R.array.weekday_names);
        // The index shifts getDayOfWeek by 5 modulo 7, so a value of 2 selects entry 0 and a value
        // of 1 selects entry 6.
        result += spacer + "<b>" + res.getString(R.string.label_weekday) + ":</b> " + weekNames[(ts.getDayOfWeek() + 5) % 7];

        try {
            result += spacer + "<b>" + res.getString(R.string.label_moon_day) + ":</b> " + moon.getInt("day");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            int zv = bazi.getJSONObject("bottom").getInt("zv");

            // A zv of zero or less adds nothing.
            if (zv > 0) {
                result += String.format("%s<b>%s %s</b>", spacer, res.getString(R.string.label_bazi_animal_minus), ContentManager.getBaZiAnimalsMinus(zv));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Проверяем Zan-chu
        JSONObject beijingZanChu = checkZanChu(ts);
        JSONObject zanChu;

        try {
            // One try covers the whole zan chu block. A failure while building the plus or minus
            // lists loses both lists and the number, but a failure after they are appended keeps
            // them.
            if (beijingZanChu != null) {
                zanChu = beijingZanChu.getJSONObject("day").getJSONObject("top").getJSONObject("zan_chu");
            } else {
                zanChu = top.getJSONObject("zan_chu");
            }

            // вычисляем элементы zan-chu
            String strZanPlus = "", strZanMinus = "";

            ///////////////////////////////////////////////////
            // Get Zan/Chu elements
            ///////////////////////////////////////////////////
            if (zanChu.has("plus")) {
                int moonDay = moon.getInt("day");

                strZanPlus += spacer + "<img src='ic_bazi_plus' />: ";

                JSONArray elements = zanChu.getJSONArray("plus");
                int numItems = elements.length();

                for (int i = 0; i < numItems; i++) {
                    int itemId = elements.getInt(i);

                    /* Special rule for Full moon day */
                    if (itemId == 22 && moonDay < 17) {
                        // Item 22 is listed only from moon day 17 on. As the last entry it takes
                        // away the comma before it.
                        if (i == numItems - 1 && strZanPlus.endsWith(", ")) {
                            strZanPlus = strZanPlus.substring(0, strZanPlus.length() - 2);
                        }
                        continue;
                    }

                    strZanPlus += db.fetchZanChuElement(itemId);
                    // A comma follows every item but the last. For [3,22,5] on moon day 10 the
                    // result is "A, B", and for [3,22] the trailing comma is stripped, giving "A".
                    if (i != numItems - 1) {
                        strZanPlus += ", ";
                    }
                }
            }

            if (zanChu.has("minus")) {
                // strZanPlus is empty only when there is no "plus" key, so the minus list starts
                // on a new line after the plus list, or after the spacer when there is no plus
                // list.
                strZanMinus = (strZanPlus.equals("") ? spacer : "<br>") + "<img src='ic_bazi_minus' />: ";

                JSONArray elements = zanChu.getJSONArray("minus");
                int numItems = elements.length();

                for (int i = 0; i < numItems; i++) {
                    int itemId = elements.getInt(i);

                    strZanMinus += db.fetchZanChuElement(itemId);
                    if (i != numItems - 1) {
                        strZanMinus += ", ";
                    }
                }
            }

            result += strZanPlus + strZanMinus;

            ///////////////////////////////////////////////////
            // Get Zan chu number and description
            ///////////////////////////////////////////////////
            String zanChuResult = "";
            if (zanChu.has("zan_chu")) {
                int zanChuId = db.getZanChuId();

                // A database value other than -1 takes precedence over the number in the JSON.
                if (zanChuId == -1) {
                    zanChuId = zanChu.getInt("zan_chu");
                }

                jo = db.fetchZanChu(zanChuId);

                if (jo != null) {
                    zanChuResult += br + "<big><b>" + String.valueOf(zanChuId) + ". " + jo.getString("title") + "</b></big>";
                    zanChuResult += "<br>" + jo.getString("desc");
                }
            }

            result += zanChuResult;

        } catch (JSONException e) {
        }

        // collisions
        try {
            JSONObject collisions = bazi.getJSONObject("bottom").getJSONObject("collisions");
            String sCollisions = "";

            // Each collision key that is present adds a red title and its description.
            if (collisions.has("day_year")) {
                jo = db.fetchCollisionDesc("day_year");
                sCollisions += br + "<big><font color='" + ContentManager.colorToString(R.color.span_red) + "'><b>" + jo.getString("title") + "</b></font></big><br>" + jo.getString("desc");
            }

            if (collisions.has("day_month")) {
                jo = db.fetchCollisionDesc("day_month");
                sCollisions += br + "<big><font color='" + ContentManager.colorToString(R.color.span_red) + "'><b>" + jo.getString("title") + "</b></font></big><br>" + jo.getString("desc");
            }

            result += sCollisions;
        } catch (JSONException e1) {
        }

        // ChiMK ChiYJ
        try {
            final String KEY = "chi";
            // Both the month and the year arrays are required; if either is missing, the whole chi
            // section is skipped.
            JSONArray mj = json.getJSONObject("month").getJSONObject(KEY).getJSONArray(KEY);
            JSONArray yj = json.getJSONObject("year").getJSONObject(KEY).getJSONArray(KEY);
            int chiKey, i, max;
            String buffer = "";

            max = mj.length();
            for (i = 0; i < max; i++) {
                chiKey = mj.getInt(i);
                // Ids below 1 are skipped; month and year entries differ only in their title
                // suffix.
                if (chiKey < 1) {
                    continue;
                }

                jo = db.fetchChi(chiKey);
                if (jo != null) {
                    buffer += br + "<big><font color='" + ContentManager.colorToString(R.color.span_red) + "'><b>" +
                        jo.getString("title") + " " + res.getString(R.string.label_chi_month_suffix) +
                        "</b></font></big><br>" + jo.getString("desc");
                }
            }

            max = yj.length();
            for (i = 0; i < max; i++) {
                chiKey = yj.getInt(i);
                if (chiKey < 1) {
                    continue;
                }

                jo = db.fetchChi(chiKey);
                if (jo != null) {
                    buffer += br + "<big><font color='" + ContentManager.colorToString(R.color.span_red) + "'><b>" +
                        jo.getString("title") + " " + res.getString(R.string.label_chi_year_suffix) +
                        "</b></font></big><br>" + jo.getString("desc");
                }
            }

            result += buffer;

        } catch (JSONException e1) {
        }

        // Kill day master
        try {
            int killDM = top.getInt("assassin");
            String sAssassin = "";

            if (killDM > 0) {
                sAssassin += br + "<img src='ic_bazi_kill_day_master' /> <font color='" + ContentManager.colorToString(R.color.span_red) + "'>" +
                             res.getString(R.string.label_assassin) + "</font>";
            }

            result += sAssassin;
        } catch (JSONException e1) {
        }

        //stars_2
        try {
            final String KEY_LUCK = "stars2";
            JSONObject stars = bazi.getJSONObject("stars");
            String sStars = "";
            JSONArray mj = stars.getJSONArray(KEY_LUCK);
            int starId, i, max;

            max = mj.length();
            for (i = 0; i < max; i++) {
                starId = mj.getInt(i);

                jo = db.fetchStarOfDay(starId);
                if (jo != null) {
                    // Stars with a positive effect are shown in green, all others in red.
                    int clr = jo.getInt("effect") > 0 ? R.color.span_green : R.color.span_red;

                    sStars += br + "<big><font color='" + ContentManager.colorToString(clr) + "'><b>" +
                        jo.getString("title") + "</b></font></big><br>" + jo.getString("desc");
                }
            }

            result += sStars;
        } catch (JSONException e1) {
        }

        // Секция "Несчастья"
        try {
            final String KEY_MISFORTUNES = "misfortunes";
            JSONArray mj = top.getJSONArray(KEY_MISFORTUNES);
            String description = "";
            int countMisfortunes = mj.length();

            for (int i = 0; i < countMisfortunes; i++) {
                int misfortuneId = mj.getInt(i);

                jo = db.fetchMisfortune(misfortuneId);
                if (jo != null) {
                    description += br + "<big><font color='" + ContentManager.colorToString(R.color.span_red) + "'><b>" +
                        jo.getString("title") + "</b></font></big><br>" + jo.getString("desc");
                }
            }

            result += description;
        } catch (JSONException e1) {
        }

        //moon stay
        try {
            final String KEY_STAY = "stay";
            String sStays = "";
            int stayId = moon.getInt(KEY_STAY);

            // Only ids 1 to 28 are looked up; anything else adds nothing.
            if (stayId > 0 && stayId < 29) {
                jo = db.fetchMoonStay(stayId);
                sStays += br + "<big><b>" + res.getString(R.string.label_constellation) + ": " + String.valueOf(stayId) + ". " + jo.getString("title") + "</b></big>";
                sStays += "<br>" + jo.getString("desc");
            }

            result += sStays;
        } catch (JSONException e1) {
        }

        result += "</body></html>";
        return fromHtml(result, descr.seasonId, descr.dateTime);
    }

    /* Returns BaZi at the previous day's season change if that moment falls on another day in Beijing time */
    private JSONObject checkZanChu(DateTime ts) {
        // Without a previous day there is nothing to check.
        DateTime prevDate = ts.getPrevDay();

        if (prevDate == null) {
            return null;
        }

        // No recorded season change on the previous day means today's own data is used.
        DateTime changeTS = Database.getInstance().fetchSeasonChangeTimestamp(prevDate);

        if (changeTS == null) {
            return null;
        }

        DateTime beijingTS = changeTS.toBeijingTZ();

        // Only the day numbers are compared, so the data is fetched just when converting to
        // Beijing time moves the change moment onto another day.
        if (changeTS.getDay() != beijingTS.getDay()) {
            return Database.getInstance().fetchBaZi(changeTS, false);
        }

        return null;
    }
}
