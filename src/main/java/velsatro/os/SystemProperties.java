/*
 * Builds the device name, OS version and language code from the platform's Build and default
 * Locale values.
 */
package velsatro.os;

import android.os.Build;

import java.util.Locale;

/**
 * The device's properties sent to the servers.
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    /**
     * Manufacturer and model joined by one space.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
