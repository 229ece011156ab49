package ru.elsatec.atp2017;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.elsatec.atp2017.ui.activity.MainActivity;
import ru.elsatec.atp2017.ui.activity.SplashActivity;
import stubs.CalendarProvider;
import stubs.StandIns;

/**
 * Starts the app as a user would (README: mvn test -Dtest=AppLauncher): the stand-ins, then the
 * launcher activity, then what it starts, printing the texts of each screen and saving its picture
 * under target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-rRU-w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StandIns.start();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "1-splash");
        show(Screens.follow(splash, MainActivity.class), "2-main");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + Screens.save(root, name) + ")");
        System.out.println(Screens.text(root));
    }
}
