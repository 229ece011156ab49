package ru.elsatec.atp2017.ui.view.ci_men;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import mingli.datetime.DateTime;
import mingli.sync.preferences.MainPrefs;
import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.Screens;
import ru.elsatec.atp2017.ui.activity.MainActivity;

/**
 * The Qi Men charts, behind the licence check: hosted as MainActivity hosts them in the pro
 * edition, at a time set as the app sets it once filterTimestamp accepts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QiMenTest {

    /** Starts the app at that hour of 2017 and hosts layout_cimen as switchLayouts does: its top buttons. */
    private static RadioGroup hostCiMen(int month, int day, int hour) throws Exception {
        MainActivity main = Screens.startApp().get();
        MeApplication.instance().setTimestamp(new DateTime(2017, month, day, hour, 0, 0));
        FrameLayout wrapper = main.findViewById(R.id.host_content_wrapper);
        ViewGroup cimen = (ViewGroup) main.getLayoutInflater().inflate(R.layout.layout_cimen, wrapper, false);
        RadioGroup top = main.findViewById(R.id.host_radio_top);
        top.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) cimen);
        wrapper.removeViewAt(0);
        wrapper.addView(cimen);
        MeApplication.sendLayoutDidChange(cimen);
        return top;
    }

    /** The palace at that row and column of the chart shown. */
    private static View palace(RadioGroup top, int row, int column) {
        return ((TableRow) ((ViewGroup) top.getRootView().findViewById(R.id.view_cimen)).getChildAt(row)).getChildAt(column);
    }

    /** The texts of those keys of a part of a cell's content, one after another. */
    @SuppressWarnings("unchecked")
    private static String texts(Map<String, Object> content, String part, String... keys) {
        StringBuilder result = new StringBuilder();
        for (String key : keys) {
            result.append(((Pair<Object, Integer>) ((Map<String, Object>) content.get(part)).get(key)).first);
        }
        return result.toString();
    }

    private static void chaiBu() {
        MainPrefs.getPrefs().edit().putInt("prefs_system", MainPrefs.SYSTEM_CHAI_BU).commit();
    }

    @Test
    public void qiMenChartsShowAndDescribeAPalace() throws Exception {
        RadioGroup top = hostCiMen(5, 30, 11);
        // 2017-06-30 11:00: the year 丁酉, the month 丙午 (after Mang Zhong), the day 戊子, the hour 戊午.
        String[] centres = {"丁酉", "丙午", "戊子"};
        int[] buttons = {R.id.btn_radio_year, R.id.btn_radio_month, R.id.btn_radio_day};
        for (int i = 0; i < buttons.length; i++) {
            top.check(buttons[i]);
            Screens.save(top.getRootView(), "cimen-" + i);
            assertEquals(centres[i], texts(((CellCiMenCenter) palace(top, 1, 1)).mCiMenInfo, "data", "nc", "zv"));
        }
        top.check(R.id.btn_radio_hour);
        assertEquals("戊午戊子", texts(((CellCiMenCenterHour) palace(top, 1, 1)).mCiMenInfo, "ba_zi", "nc_hour", "zv_hour", "nc_day", "zv_day"));

        // The Chai Bu system: after Xia Zhi, the fu tou 甲申 of the middle yuan gives Yin Dun 3.
        chaiBu();
        top.check(R.id.btn_radio_day);
        top.check(R.id.btn_radio_hour);
        Screens.save(top.getRootView(), "cimen-chai-bu");
        assertEquals("Инь3", texts(((CellCiMenCenterHour) palace(top, 1, 1)).mCiMenInfo, "info", "walk", "deal"));

        // The palace of Xun: its card's stems 癸 over 癸, with that combination's description.
        palace(top, 0, 0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("癸+癸: Сочетание стволов: смешанное влияние.",
                ((TextView) dialog.findViewById(R.id.content)).getText().toString().trim());
    }

    @Test
    public void chaiBuHourChartOfTheYearsLastHourInMeanSolarTime() throws Exception {
        MainPrefs.getPrefs().edit().putInt(MainPrefs.KEY_TIME_MODE, MainPrefs.USE_MEAN_SOLAR_TIME)
                .putString(MainPrefs.KEY_LONGITUDE, "82.9346").putString(MainPrefs.KEY_TIMEZONE, "Asia/Novosibirsk").commit();
        chaiBu();
        // In Novosibirsk the hour ends in January 2018, still after Dong Zhi: the fu tou 己丑 of the
        // lower yuan gives Yang Dun 4.
        RadioGroup top = hostCiMen(11, 31, 23);
        top.check(R.id.btn_radio_hour);
        assertEquals("Ян4", texts(((CellCiMenCenterHour) palace(top, 1, 1)).mCiMenInfo, "info", "walk", "deal"));
    }
}
