/*
 * Passes a location, a timestamp, a time-zone value and a DST flag straight to the native
 * jni_rubbertime library, which is loaded when the class initializes, and returns its long array
 * unchanged.
 */
package velsatro.utils;

public class RubberTime {

    // STATIC

    static {
        System.loadLibrary( "jni_rubbertime" );
    }

    // CONSTRUCTORS

    private RubberTime() {
    }

    // PUBLIC

    public static long[] calculateHours( double latitude, double longitude, long timestamp, long timeZone, boolean isDST ) {
        return jni_calculate_hours( latitude, longitude, timestamp, timeZone, isDST );
    }

    // JNI NATIVE

    private static native long[] jni_calculate_hours( double latitude, double longitude, long timestamp, long timeZone, boolean isDST );

}
