/*
 * Builds the compressed request body that the server endpoints expect. getDeflateRequest puts the
 * app id and a value derived from the start of the current UTC day into a JSON object, then
 * compresses its text with MingliLibUtils.deflate. Because of this, the body stays the same for a
 * whole UTC day.
 */
package network.requests;

import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import velsatro.app.Application;
import velsatro.utils.MingliLibUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestUtils {

    private static final String TAG = RequestUtils.class.getCanonicalName();


    public static byte[] getDeflateRequest(){
        Log.d(TAG, "getDeflateRequest");

        String hashSign = MingliLibUtils.MD5(String.valueOf(getUnixTime()));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Application.instance().getAppID());
            jsonObject.put("hash", hashSign);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        // Stays null if compression fails, and callers receive that null.
        byte[] data = null;
        try {
            data = MingliLibUtils.deflate(jsonObject.toString());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }

        return data;
    }

    // Unix time (seconds) of the start of the current UTC day
    private static long getUnixTime(){

        DateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));

        // Keeping the first eight characters (yyyyMMdd) and appending 0000 sets hour and minute to
        // zero. Parsing with the same GMT format then gives midnight, and dividing by 1000 turns
        // milliseconds into seconds, e.g. 86,400,000 ms into 86,400.
        String dateStr = format.format(new Date()).substring(0, 8) + "0000";

        // Returns 0 if parsing fails.
        long unixTime = 0;
        try {
            unixTime = format.parse(dateStr).getTime();
            unixTime = unixTime / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return unixTime;
    }

}
