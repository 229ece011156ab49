/*
 * Shows one calendar hour: a BaZi chart and an HTML description built from the "hour" part of the
 * BaZi data. initView fetches the BaZi JSON for the timestamp once and passes the same object to
 * BaZiView and to buildDescription. buildDescription adds, in order, the season text, the hour
 * with its animal name, element plus and minus lists, an hour-day collision note and the hour
 * stars, then converts the HTML through the inherited fromHtml. getNextTimestamp turns left and
 * right slides into the next and previous hour of the application's current timestamp.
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
import mingli.sync.preferences.MainPrefs;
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

public class HourLayout extends ContentLayout {
    public HourLayout(Context context) {
        this(context, null);
    }

    public HourLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HourLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stores the HOUR value of Record.CalendarButtonsState in the inherited field, as
        // MonthLayout does with MONTH.
        mButtonsState = Record.CalendarButtonsState.HOUR.value();
    }

    @Override
    protected boolean initView(View view, DateTime ts) {
        boolean res = false;
        // Nothing is filled and false is returned unless the inherited initView succeeds first.
        if (super.initView(view, ts)) {
            JSONObject baziData = Database.getInstance().fetchBaZi(ts, false);
            View baziView = view.findViewById(R.id.view_bazi);
            if (baziView != null) {
                ((BaZiView)baziView).setContent(ts, baziData);
                baziView.invalidate();
                // The chart is still filled for non-pro users but then removed from layout with
                // GONE.
                if (!ContentManager.isPro()) {
                    baziView.setVisibility(GONE);
                }
            }
            View descrView = view.findViewById(R.id.view_descr);
            if (descrView != null) {
                Spanned desc = buildDescription(ts, baziData);
                ((TextView) descrView).setText(desc, TextView.BufferType.SPANNABLE);
            }
            MainActivity.setDateLabel(ts);
            res = true;
        }
        return res;
    }

    @Override
    protected DateTime getNextTimestamp(Application.SlideViewDirection dir) {
        DateTime res = null;
        // The inherited result only gates the call: when it is null, null is returned. Otherwise
        // left and right slides step one hour from the application timestamp, not from that
        // result.
        if (super.getNextTimestamp(dir) != null) {
            MeApplication app = (MeApplication)Application.instance();
            switch (dir) {
                case SLIDE_LEFT:
                    res = app.getTimestamp().getNextHour();
                    break;
                case SLIDE_RIGHT:
                    res = app.getTimestamp().getPrevHour();
                    break;
                default:
                    res = super.getNextTimestamp(dir);
                    break;
            }
        }
        return res;
    }

    /**
     * Returns an empty SpannedString when baziData has no "hour" object. Each later section sits
     * in its own try block, so a missing key drops only that section. htmlBr is a full-size blank
     * line; htmlSp is the same break shrunk three times, used as a tighter gap.
     */
    Spanned buildDescription(DateTime ts, JSONObject baziData) {
        String html = "<html><body>";
        String htmlBr = "<br><br>";
        String htmlSp = "<small><small><small><br><br></small></small></small>";
        Database dbi = Database.getInstance();
        Resources res = getResources();
        JSONObject hour;
        try {
            hour = baziData.getJSONObject("hour");
        } catch (JSONException e) {
            return new SpannedString("");
        }

        // season
        SeasonChanges.SeasonDescriptionData season = SeasonChanges.buildSeasonDescription(mContext, ts, false);
        html += String.format("%s%s", season.text, htmlSp);

        // selected hour time
        String [] aBaZiAnimals = res.getStringArray(R.array.bazi_animals);
        int hours = ts.getHours();
        // With the DST preference on, even nonzero hours move back one, so 14 becomes 13 and
        // matches the same entry as 13; hour 0 and odd hours stay as they are.
        if (MainPrefs.getUseDST() && hours != 0 && hours%2 == 0) {
            hours--;
        }
        for (int i=0; i<aBaZiAnimals.length; ++i) {
            // Each array entry is split on commas: the first field is the hour number compared
            // with hours, and the second is the label shown beside the time. If no entry matches,
            // no time line is added.
            String[] animal = aBaZiAnimals[i].split(",");
            int hourNum = Integer.parseInt(animal[0]);
            if (hourNum == hours) {
                html += String.format("<big><b>%s&nbsp;%s</b></big>", ts.toTimeString(), animal[1]);
                break;
            }
        }

        // element plus / minus
        try {
            // Element ids are turned into names with fetchZanChuElement and joined with ", ", so
            // [2, 5] becomes the two names separated by a comma after the plus icon. If "plus" is
            // missing, getJSONArray throws before "minus" is read, and neither list is added.
            JSONArray plus = hour.getJSONArray("plus");
            String plusStr = "";
            if (plus != null && plus.length() != 0) {
                plusStr += String.format("%s<img src='ic_bazi_plus' />: ", htmlSp);
                int plusSize = plus.length();
                for (int p=0; p<plusSize; ++p) {
                    int plusEl = plus.getInt(p);
                    plusStr += dbi.fetchZanChuElement(plusEl);
                    if (p != plusSize-1) {
                        plusStr += ", ";
                    }
                }
            }
            JSONArray minus = hour.getJSONArray("minus");
            if (minus != null && minus.length() != 0) {
                // The minus list opens with the small gap when it is the first list, or with a
                // single line break so that it sits directly under the plus list.
                plusStr += (plusStr.equals("")? htmlSp:"<br>");
                plusStr += "<img src='ic_bazi_minus' />: ";
                int minusSize = minus.length();
                for (int m=0; m<minusSize; ++m) {
                    int minusEl = minus.getInt(m);
                    plusStr += dbi.fetchZanChuElement(minusEl);
                    if (m != minusSize -1) {
                        plusStr += ", ";
                    }
                }
            }
            html += plusStr;
        } catch (JSONException e) {
            // just do nothing
        }

        // collisions
        try {
            // Only the "hour_day" key is checked. Its title is shown in red, with the description
            // on the next line.
            JSONObject collisions = hour.getJSONObject("bottom").getJSONObject("collisions");
            String collisionsStr = "";
            if (collisions.has("hour_day")) {
                JSONObject collisionData = dbi.fetchCollisionDesc("hour_day");
                collisionsStr += String.format(htmlBr + "<big><font color='%s'><b>%s</b></font>" +
                               "</big><br>%s", ContentManager.colorToString(R.color.span_red),
                               collisionData.getString("title"), collisionData.getString("desc"));
            }
            html += collisionsStr;
        } catch (JSONException e) {
            // just do nothing
        }

        // hour stars
        try {
            JSONArray hourStars = hour.getJSONObject("stars").getJSONArray("hour_stars");
            String starsStr = "";
            int hourStarsSize = hourStars.length();
            for (int h=0; h<hourStarsSize; ++h) {
                int hourStarId = hourStars.getInt(h);
                JSONObject hourStar = dbi.fetchStarOfHour(hourStarId);
                if (hourStar != null) {
                    // An effect above zero colours the title green; zero or below colours it red.
                    // Ids for which fetchStarOfHour returns null are skipped.
                    int color = hourStar.getInt("effect")>0?R.color.span_green:R.color.span_red;
                    starsStr += String.format(htmlBr + "<big><font color='%s'><b>%s</b></font></big>" +
                            "<br>%s", ContentManager.colorToString(color),
                            hourStar.getString("title"), hourStar.getString("desc"));
                }
            }
            html += starsStr;
        }catch (JSONException e) {
            // just do nothing
        }
        html += "</body></html>";
        // The season id and date from the season step are passed to the inherited fromHtml
        // together with the finished HTML.
        return fromHtml(html, season.seasonId, season.dateTime);
    }
}
