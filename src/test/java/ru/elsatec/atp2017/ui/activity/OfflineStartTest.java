package ru.elsatec.atp2017.ui.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import mingli.sync.preferences.MainPrefs;
import ru.elsatec.atp2017.Screens;

/** A class, and so a JVM, of its own: here the stand-ins never start, as with no network. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class OfflineStartTest {

    @Test
    public void firstStartWithoutTheGeoServerOpensTheDay() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.follow(splash, MainActivity.class);
        // No cities database and no update date: the next start fetches it again.
        assertEquals(0, MainPrefs.getUpdateDate());
    }
}
