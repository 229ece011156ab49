package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TableRow;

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
import ru.elsatec.atp2017.ui.view.ci_men.CellCiMen;

/**
 * The Qi Men charts, behind the licence check: hosted as MainActivity hosts them in the pro
 * edition, at a time set as the app sets it once filterTimestamp accepts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QiMenTest {

    @Test
    public void qiMenChartsShowAndDescribeAPalace() throws Exception {
        MainActivity main = MainActivityTest.startMain();
        MeApplication.instance().setTimestamp(new DateTime(2017, 5, 30, 11, 0, 0));
        // As switchLayouts hosts layout_cimen in the pro edition.
        FrameLayout wrapper = main.findViewById(R.id.host_content_wrapper);
        ViewGroup cimen = (ViewGroup) main.getLayoutInflater().inflate(R.layout.layout_cimen, wrapper, false);
        RadioGroup top = main.findViewById(R.id.host_radio_top);
        top.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) cimen);
        wrapper.removeViewAt(0);
        wrapper.addView(cimen);
        MeApplication.sendLayoutDidChange(cimen);
        for (int button : new int[]{R.id.btn_radio_year, R.id.btn_radio_month, R.id.btn_radio_day, R.id.btn_radio_hour}) {
            top.check(button);
            Screens.save(main.getWindow().getDecorView(), "cimen-" + button);
        }
        // The hour chart of the Chai Bu system, from its cards.
        MainPrefs.getPrefs().edit().putInt("prefs_system", MainPrefs.SYSTEM_CHAI_BU).commit();
        top.check(R.id.btn_radio_day);
        top.check(R.id.btn_radio_hour);
        Screens.save(main.getWindow().getDecorView(), "cimen-chai-bu");

        ViewGroup chart = main.findViewById(R.id.view_cimen);
        ((CellCiMen) ((TableRow) chart.getChildAt(0)).getChildAt(0)).performClick();
        assertEquals(main.getString(R.string.title_ci_men_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
