package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.Screens;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class InfoActivityTest {

    private static String read(InfoActivity info, String asset) throws Exception {
        try (InputStream in = info.getAssets().open(asset)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Opens the menu's item, lets its page finish loading: the page's address and what it was told. */
    private static String open(MainActivity main, int item) throws Exception {
        main.findViewById(R.id.btn_menu_settings).performClick();
        ((ListView) main.findViewById(R.id.menu_list_view)).performItemClick(null, item, item);
        InfoActivity info = Screens.follow(main, InfoActivity_.class);
        WebView page = info.findViewById(R.id.info_web_view);
        ShadowWebView shadow = shadowOf(page);
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageFinished(page, url);
        // The page's scripts, which the client calls.
        assertTrue(read(info, url.replace("file:///android_asset/", "")).contains("<script src=\"info.js\">"));
        String scripts = read(info, "html/info.js");
        for (String script : new String[]{"setAppName", "setPeriodYear", "setVersion", "setIMEI"}) {
            assertTrue(script, scripts.contains("function " + script + "("));
        }
        return url + " " + shadow.getLastLoadedUrl();
    }

    @Test
    public void helpAndAboutPagesGetTheAppsDetails() throws Exception {
        MainActivity main = Screens.startApp().get();
        assertTrue(open(main, 2).startsWith("file:///android_asset/html/help_lite.html "));
        String about = open(main, 3);
        assertTrue(about.startsWith("file:///android_asset/html/about.html "));
        assertTrue(about, about.endsWith("javascript:setIMEI(\"0\");"));
    }
}
