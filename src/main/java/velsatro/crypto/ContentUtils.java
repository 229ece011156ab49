package velsatro.crypto;

import android.content.Context;

import velsatro.app.AppGlobals;
import velsatro.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides methods for extracting data from a
 * cryptographically protected content for that exists as Java string.
 */

public final class ContentUtils {

    // STATIC

    static {
        // Loaded before jni_velsatro, so anything that library needs from it is already in the
        // process when it loads.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("jni_velsatro");
    }

    // CONSTRUCTORS

    private ContentUtils() {
    }

    // PUBLIC

    /**
     * Extracts a cryptographically protected content to the String.
     * 
     * @param context
     *            The context used to obtain the device id, may be
     *            <code>null</code>.
     * @param encodedString
     *            The content string.
     * @return The extracted content string.
     */

    public static String getAsString(Context context, String encodedString)
            throws NullPointerException, IllegalArgumentException,
            RuntimeException {

            // The device id goes to the native decoder as its first argument. A null context
            // passes a null id through unchanged.
            String imei = context != null ? AppGlobals.getDeviceId(context) : null;

            return jni_decode_string(imei, encodedString);

    }

    /**
     * Extracts a cryptographically protected content to the JSONObject.
     * Content is only decoded for the Almanac Pro and Chinese Calendar
     * editions, otherwise it is parsed as plain JSON.
     * 
     * @param context
     *            The context used to obtain the device id, may be
     *            <code>null</code>.
     * @param encodedString
     *            The content string.
     * @return The extracted content JSONObject.
     * @throws JSONException
     *             if resulting content is not a valid JSONObject.
     */

    public static JSONObject getAsJSONObject(Context context,
            String encodedString)
            throws NullPointerException, IllegalArgumentException,
            RuntimeException, JSONException {
        JSONObject json ;
        // Only these two editions decode natively. Every other edition parses the input as plain
        // JSON, so an encoded string there fails with JSONException.
        if( Application.instance().isAlmanacPro() || Application.instance().isChineseCalendar() ) {
        String imei = context != null ? AppGlobals.getDeviceId(context) : null;
        json = jni_decode_json_object(imei, encodedString);
        }
        else {
            // The context and device id are not used on this path.
            json = new JSONObject( encodedString );
        }

        return json;
    }

    /**
     * Extracts a cryptographically protected content to the JSONArray.
     * 
     * @param context
     *            The context used to obtain the device id, may be
     *            <code>null</code>.
     * @param encodedString
     *            The content string.
     * @return The extracted content JSONArray.
     */

    public static JSONArray getAsJSONArray(Context context,
            String encodedString)
            throws NullPointerException, IllegalArgumentException,
            RuntimeException, JSONException {

            String imei = context != null ? AppGlobals.getDeviceId(context) : null;
            return jni_decode_json_array(imei, encodedString);

    }

    // JNI NATIVE

    private static native String jni_decode_string(String akeyStream,
            String akeyStream2);

    /**
     * These names and signatures must match the symbols exported by jni_velsatro. Any mismatch
     * fails with UnsatisfiedLinkError on the first call.
     */
    private static native JSONObject jni_decode_json_object(String imei,
            String akeyStream);

    private static native JSONArray jni_decode_json_array(String imei,
            String akeyStream);


}
