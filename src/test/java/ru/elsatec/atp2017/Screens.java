package ru.elsatec.atp2017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.elsatec.atp2017.ui.activity.MainActivity;
import ru.elsatec.atp2017.ui.activity.SplashActivity;
import stubs.CalendarProvider;
import stubs.StandIns;

/**
 * The host's part of running the app: it runs the main looper while the app works, starts the
 * activities the app asks for, and reads or saves what is on screen.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Starts the app from its launcher activity, as a user does, with the stand-ins and the device's
     * calendar: the main screen's controller.
     */
    public static ActivityController<MainActivity> startApp() throws Exception {
        StandIns.start();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, next(splash, MainActivity.class)).setup();
    }

    /** Runs the main looper until the activity goes back to the main screen, and shows it again. */
    public static void returnTo(ActivityController<MainActivity> main, Activity from) throws Exception {
        main.pause().stop().newIntent(next(from, MainActivity.class)).restart().resume();
    }

    /** Runs the main looper until the activity asks for an activity of that class, and starts it. */
    public static <T extends Activity> T follow(Activity from, Class<T> next) throws Exception {
        return Robolectric.buildActivity(next, next(from, next)).setup().get();
    }

    /** Runs the main looper until the activity asks for an activity of that class: its intent. */
    public static Intent next(Activity from, Class<? extends Activity> next) throws Exception {
        Intent[] intent = new Intent[1];
        idleUntil(() -> {
            intent[0] = shadowOf(from).getNextStartedActivity();
            return intent[0] != null && intent[0].getComponent().getClassName().equals(next.getName());
        });
        return intent[0];
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The texts of the visible text views, one a line. */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Draws the view into target/screens/NAME.png. */
    public static File save(View view, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
