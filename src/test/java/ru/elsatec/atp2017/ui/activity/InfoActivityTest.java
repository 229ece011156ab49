/*
 * Opens the help and about pages from the settings menu. It checks the URL each page loads and the
 * javascript: calls its WebViewClient makes when the page finishes, which carry the app name,
 * period year, version and IMEI.
 */
package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.Screens;
import velsatro.app.AppGlobals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class InfoActivityTest {

    /** Opens the menu's item and lets its page finish loading: the page loaded, then the scripts its client runs in it. */
    private static String open(MainActivity main, int item) throws Exception {
        main.findViewById(R.id.btn_menu_settings).performClick();
        ((ListView) main.findViewById(R.id.menu_list_view)).performItemClick(null, item, item);
        // The menu starts InfoActivity_, so follow waits for that exact class name.
        InfoActivity info = Screens.follow(main, InfoActivity_.class);
        ShadowWebView shadow = shadowOf((WebView) info.findViewById(R.id.info_web_view));
        List<String> loaded = new ArrayList<>();
        loaded.add(shadow.getLastLoadedUrl());
        // This WebView records loadUrl calls instead of running them, so the scripts the client
        // injects can be read back in order.
        WebView page = new WebView(info) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        // Robolectric's WebView does not load pages, so the client's onPageFinished is called
        // directly with the URL that was loaded.
        shadow.getWebViewClient().onPageFinished(page, loaded.get(0));
        // Gives the page URL followed by each script URL, joined by single spaces, which is why
        // the expected details string starts with a space.
        return String.join(" ", loaded);
    }

    @Test
    public void helpAndAboutPagesGetTheAppsDetails() throws Exception {
        MainActivity main = Screens.startApp().get();
        String details = " javascript:setAppName(\"Альманах 2017\"); javascript:setPeriodYear(\"2017\");"
                + " javascript:setVersion(\"1.0.2 (18)\"); javascript:setIMEI(\"" + AppGlobals.getDeviceId(main) + "\");";
        assertEquals("file:///android_asset/html/help_lite.html" + details, open(main, 2));
        assertEquals("file:///android_asset/html/about.html" + details, open(main, 3));
    }
}
