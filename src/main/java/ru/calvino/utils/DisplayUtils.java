/*
 * Reports whether screen density, read through the application singleton's resources, reaches the
 * extra-high DPI bucket.
 */
package ru.calvino.utils;

import android.util.DisplayMetrics;

import ru.elsatec.atp2017.MeApplication;

public class DisplayUtils {
    public static boolean isXHigh() {
        final DisplayMetrics metrics = MeApplication.instance().getApplicationContext().getResources().getDisplayMetrics();
        return metrics.densityDpi>=DisplayMetrics.DENSITY_XHIGH;
    }
}
