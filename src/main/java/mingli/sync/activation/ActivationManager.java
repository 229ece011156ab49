/*
 * Activates the app against a remote service. activateApplication builds two HTTP POST requests,
 * one carrying device details as JSON for sign-in and one for the payload, and hands them to
 * DownloadFilesTask in that order. On the UI thread the task shows a progress dialog and holds a
 * partial wake lock. In the background it checks connectivity, runs authenticate and, only when
 * that reports AUTH_PASSED, downloads either the SQLite database or the license file depending on
 * isPro. Sign-in details gathered by authenticate are kept in task fields, saved to
 * MingliLibPreferences in onPostExecute, and the status and message pair goes to the OnDownload
 * listener.
 */
package mingli.sync.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import velsatro.app.AppGlobals;
import velsatro.app.Application;
import velsatro.os.SystemProperties;
import velsatro.utils.LogUtils;
import velsatro.utils.MingliLibUtils;

import mingli.library.R;
import mingli.sync.preferences.MingliLibPreferences;

import org.acra.ACRA;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public final class ActivationManager {
    
    /**
     * Default status returned when no request is given or no network is found; it is kept apart
     * from the authentication codes below, which come from the sign-in server's JSON "code" field.
     */
    public static final int HTTP_ERROR_CODE = 424;
    /**
     * Codes compared against the "code" value in the sign-in JSON; only AUTH_PASSED lets
     * doInBackground go on to the download.
     */
    public static final int AUTH_PASSED = 0;
    public static final int AUTH_REQUIRED = 1;
    public static final int AUTH_NOT_PASSED = 2;

    /**
     * Download address; activateApplication appends id and imei query parameters built from the
     * two format strings below.
     */
    private static final String URL_GET_DATABASE = "http://lic.vendor.example/activate.php";
    private static final String URL_LANDING_PAGE = "https://www.vendor.example/shop/item/%s";
    private static final String URL_PARAM_IMEISV = "imei=%s";
    private static final String URL_PARAM_APP_ID = "id=%s";

    /**
     * These paths are computed when the class is first loaded and call Application.context(), so
     * the application context must be available before any member of this class is touched. The
     * database ends up at <dataDir>/databases/<deviceId>.sqlite.
     */
    public static final String DB_PATH = String.format("%s/databases/", Application.context().getApplicationInfo().dataDir);
    public static final String DB_NAME = AppGlobals.getDeviceId(Application.context()) + ".sqlite";
    public static final String DB_NAME_LITE = Application.context().getPackageName() + ".sqlite";
    
    /**
     * downloadLicense writes the license into the app cache directory as <packageName>.license.
     */
    public static final String LICENSE_PATH = Application.context().getCacheDir().getAbsolutePath();
    public static final String LICENSE_NAME = Application.context().getPackageName() + ".license";
    
    private static final String TAG = ActivationManager.class.getSimpleName();
    
    /**
     * Callback interface for listeners who want to know when the download
     * assistant finished downloading all files.
     */
    public interface OnDownload {
        
        /**
         * Called when the download has finished.
         * 
         * @param response Status code of the response and a string containing detailed information about the status.
         */
        public void onDownloadFinished(Pair<Integer, String> response);
    }
    
    /**
     * Private constructor to prevent instantiation.
     */
    private ActivationManager() {
        super();
    }

    /**
     * Starts the application activation process. First device data is sent for authentication
     * and then the sqlite database or license is downloaded.
     * 
     * @param context The activity context that initiates the task.
     * @param email User email.
     * @param password User password.
     * @param appId App id to activate.
     * @param listener Listener notified when the download has finished.
     * @param isPro Whether the database (true) or the license (false) is downloaded.
     */
    public static void activateApplication(Context context, String email, String password, String appId, OnDownload listener, boolean isPro) {
        // Example: with appId "42" and device id "D1", the download address is followed by
        // ?id=42&imei=D1.
        String downloadURL = URL_GET_DATABASE + "?" + String.format(URL_PARAM_APP_ID, appId) + "&" +
                                                        String.format(URL_PARAM_IMEISV, AppGlobals.getDeviceId(Application.context()));
        try {
            // Device details sent as the body of the sign-in request; device_id is the same id
            // used in the download URL and in the database file name.
            JSONObject json = new JSONObject();
            json.put("device_id", AppGlobals.getDeviceId(Application.context()));
            json.put("device_name", SystemProperties.getDeviceName());
            json.put("os", "android");
            json.put("os_version", SystemProperties.getOSVersion());
            json.put("app_id", appId);
            json.put("system_lang", SystemProperties.getLanguageCode());
            
            HttpPost authRequest = new HttpPost(new URI("http://test2.vendor.example/ajax.php?ajax=1&object=1&m=users&script=CheckUser"));
            HttpEntity entity = new ByteArrayEntity(json.toString().getBytes("UTF-8"));
            // The sign-in request uses HTTP Basic auth with the MD5 digest of the password, while
            // the download request below uses the password as given. NO_WRAP keeps the Base64 text
            // on one line so the header value holds no line break.
            byte[] auth = (email+":"+MingliLibUtils.MD5(password)).getBytes("UTF-8");
            authRequest.setHeader("Authorization", "Basic "+Base64.encodeToString(auth, Base64.NO_WRAP));
            authRequest.setEntity(entity);
            
            HttpPost downloadRequest = new HttpPost(new URI(downloadURL));
            auth = (email+":"+password).getBytes("UTF-8");
            downloadRequest.setHeader("Authorization", "Basic "+Base64.encodeToString(auth, Base64.NO_WRAP));
            
            // The order of the array matters: doInBackground treats index 0 as the sign-in request
            // and index 1 as the download request.
            new DownloadFilesTask(context, email, appId, listener, isPro).execute(new HttpUriRequest[] {authRequest, downloadRequest});
        } catch (Exception e) {
            // Any failure while building the requests (bad URI, JSON or encoding) ends here before
            // the task starts, and the dialog names the exception class, e.g. "<activation error>
            // (URISyntaxException)".
            e.printStackTrace();
            showErrorDialog(context, String.format("%s (%s)", context.getResources().getString(R.string.activation_error), e.getClass().getSimpleName()));
        }
    }
    
    /**
     * Redirects the user to the shop page of the given app. The device id
     * is appended as a GET parameter to the URL of the page.
     * 
     * @param context The activity context that initiates the task.
     * @param linkAppId App id to use on the link.
     */
    public static void redirectToWebsite(Context context, String linkAppId) {
        // Example: linkAppId "42" gives the landing page formatted with 42, followed by
        // ?imei=<device id>. Unlike activateApplication, the device id is read through the passed
        // context.
        String url = String.format(URL_LANDING_PAGE, linkAppId) + "?" +
                        String.format(URL_PARAM_IMEISV, AppGlobals.getDeviceId(context));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    
        // The intent carries no FLAG_ACTIVITY_NEW_TASK, so context should be an Activity; Android
        // can reject this call from other contexts without that flag.
        context.startActivity(intent);
    }

    /**
     * Displays an error alert dialog.
     * @param context The activity context that initiates the task.
     * @param errorMessage The message to display.
     */
    private static void showErrorDialog(Context context, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                
        builder.setNeutralButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Closing the dialog also finishes the calling activity, so an activation error
                // ends that screen. With a non-Activity context the button only dismisses the
                // dialog.
                if (context instanceof Activity) ((Activity) context).finish();
            }
        }).setMessage(errorMessage);
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Task for downloading files. Handles presentation of the progress dialog.
     */
    private static class DownloadFilesTask extends AsyncTask<HttpUriRequest, Integer, Pair<Integer, String>> {

        private ProgressDialog mDialog;
        private PowerManager.WakeLock mWakeLock;
        /**
         * mUserName and mSyncId are filled by authenticate on the background thread and read in
         * onPostExecute; AsyncTask makes those writes visible on the UI thread. Their "" defaults
         * are what gets saved if authenticate never sets them.
         */
        private String mUserName = "";
        private String mUserEmail = "";
        private String mSyncId = "";
        private String mAppId = "";
        
        /**
         * mIsPro picks downloadDatabase (true) or downloadLicense (false) in doInBackground.
         */
        private final OnDownload mDelegate;
        private final boolean mIsPro;
        private final Context mContext;

        public DownloadFilesTask(Context context, String userEmail, String appId, OnDownload delegate, boolean isPro) {
            mContext = context;
            mDelegate = delegate;
            mUserEmail = userEmail;
            mAppId = appId;
            mIsPro = isPro;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. The partial wake lock keeps the CPU
            // running during the transfer and is released only in onPostExecute.
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();

            ProgressDialog progDlg = new ProgressDialog(mContext);
            progDlg.setMessage(mContext.getResources().getString(R.string.activate_in_progress));
            progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Starts indeterminate and non-cancelable; onProgressUpdate switches it to a bar once
            // a size is known.
            progDlg.setIndeterminate(true);
            progDlg.setCancelable(false);
            mDialog = progDlg;

            mDialog.show();
        }

        @Override
        protected Pair<Integer, String> doInBackground(HttpUriRequest... downloadRequest) {
            // With an empty request array nothing runs, and the result is HTTP_ERROR_CODE with an
            // empty message.
            int responseStatus = HTTP_ERROR_CODE;
            String responseReason = "";
            
            if (downloadRequest.length > 0) {
                boolean isNetworkAvailable = false;
                ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when no network is active, which counts as no
                // connection, just like a network that is neither connected nor connecting.
                NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.isConnectedOrConnecting()) {
                        isNetworkAvailable = true;
                    }
                }
                if (!isNetworkAvailable) {
                    return Pair.create(responseStatus, mContext.getResources().getString(R.string.activation_error_no_connection_detected));
                }

                //first, get the response for the authentication request
                Pair<Integer, String> response = authenticate(downloadRequest[0]);
                // When authentication does not pass, this code (1, 2 or -1) and its text are the
                // final result.
                responseStatus = response.first;
                responseReason = response.second;
                
                //if the authentication succeeded, continue with the download of the database or license
                if (responseStatus == AUTH_PASSED) {
                    if (mIsPro) {
                        response = downloadDatabase(downloadRequest[1]);
                    }
                    else {
                        response = downloadLicense(downloadRequest[1]);
                    }
                    responseStatus = response.first;
                    // The download message is appended to the sign-in text, e.g. sign-in text "OK"
                    // plus a failed download gives "OK<br>...<br>... 404". The status, though, is
                    // replaced by the download's status.
                    responseReason += response.second;
                }
            }
            
            return Pair.create(responseStatus, responseReason);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // progress[0] is the current value and progress[1] the maximum; see downloadDatabase
            // for the two ways these are filled.
            mDialog.setIndeterminate(false);
            //progress[0] - progress
            //progress[1] - max progress
            mDialog.setMax(progress[1]);
            mDialog.setProgress(progress[0]);
            //no secondary progress for download
            mDialog.setSecondaryProgress(0);
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> downloadResponse) {
            // Runs on the UI thread; the wake lock and dialog from onPreExecute are released on
            // every outcome, before the listener is called.
            mWakeLock.release();
            mDialog.dismiss();
            
            //if the response code was ok, store the user preferences and attach the user email to crash reports
            if (downloadResponse.first < 300) {
                MingliLibPreferences preferences = MingliLibPreferences.getInstance();
                preferences.setUserName(mUserName);
                preferences.setUserEmail(mUserEmail);
                preferences.setSyncId(mSyncId);
                preferences.setAppId(mAppId);
                preferences.savePrefs();
                ACRA.getErrorReporter().putCustomData("user_email", mUserEmail);
            }
            
            if (mDelegate != null) {
                // The listener gets the same pair whatever the status, so it has to interpret both
                // HTTP and authentication codes.
                mDelegate.onDownloadFinished(downloadResponse);
            }
        }
        
        /**
         * Performs authentication for the user email and generated device_id.
         * 
         * @param authRequest Request to be made
         * @return Integer status of the response and string reason.
         */
        private Pair<Integer, String> authenticate(HttpUriRequest authRequest) {
            // A new client per call; the finally block shuts down its connection manager even on
            // the early returns.
            HttpClient httpClient = new DefaultHttpClient();
            
            HttpResponse response = null;
            String result = "";
            int responseStatus = -1;

            try {
                response = httpClient.execute(authRequest);
                int responseCode = response.getStatusLine().getStatusCode();
                HttpEntity responseEntity = response.getEntity();
                
                if (responseEntity != null && responseCode == 200) {
                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"));
                    StringBuilder stringBuilder = new StringBuilder();
                    // readLine drops line breaks, which does not matter for the JSON body parsed
                    // next.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    result = stringBuilder.toString();
                    
                    // A body that is not JSON, or lacks code, text, sync_id or user_name where
                    // they are read, throws JSONException and ends in the catch with status -1.
                    JSONObject json = new JSONObject(result);
                    responseStatus = json.getInt("code");
                    // For codes 1 and 2 the server's text is passed on unchanged as the reason.
                    if (responseStatus == AUTH_REQUIRED || responseStatus == AUTH_NOT_PASSED) {
                        return Pair.create(responseStatus, json.getString("text"));
                    }
                    else if (responseStatus == AUTH_PASSED) {
                        mSyncId = json.getString("sync_id");
                        mUserName = json.getString("user_name");
                        
                        // A passed sign-in still counts as failed (-1) when sync_id is empty,
                        // whereas an empty user_name is replaced by the no_name string.
                        if (mSyncId != null && mSyncId.length() != 0 && mUserName != null) {
                            if (mUserName.length() == 0) {
                                mUserName = mContext.getResources().getString(R.string.no_name);
                            }
                            result = json.getString("text");
                        }
                        else {
                            responseStatus = -1;
                            result = mContext.getResources().getString(R.string.wrong_sign_in_data_received) + "<br>" + json.toString();
                        }
                    }
                    else {
                        // Any other code from the server becomes -1 with a generic authentication
                        // error.
                        responseStatus = -1;
                        result = mContext.getResources().getString(R.string.authentication_error);
                    }
                }
                else {
                    responseStatus = -1;
                    // Any status other than 200, or a missing body, becomes -1 with the server's
                    // status line appended.
                    result = mContext.getResources().getString(R.string.wrong_http_response) + "<br" + response.getStatusLine().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions with no message fall back to the class name, e.g.
                // "UnknownHostException".
                String exMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                return Pair.create(-1, exMessage);
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return Pair.create(responseStatus, result);
        }
        
        /**
         * Downloads the SQLite database.
         * 
         * @param downloadRequest Request to be made
         * @return Integer status of the response and string reason.
         */
        private Pair<Integer, String> downloadDatabase(HttpUriRequest downloadRequest) {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            InputStream inputStream = null;
            OutputStream outputStream = null;

            long contentSize = 0;
            // 500 stays the result if an exception is thrown before the request runs, such as when
            // the databases directory cannot be created. After execute, the server's status is
            // kept even if writing later fails, and only the message reports the exception.
            int responseStatus = 500;
            String responseReason = "";
            
            try {
                File outputFile = new File(DB_PATH, DB_NAME);
                File parentFile = outputFile.getParentFile();
                
                // mkdirs returns false both on failure and when the directory already exists, so
                // exists() tells the two apart.
                if (!parentFile.mkdirs()) {
                    // parent was not created, check whether it already exists
                    if (!parentFile.exists()) {
                        throw new IOException(String.format("Cannot create '%s'\n", parentFile
                                .toString()));
                    }
                }

                HttpResponse response = httpClient.execute(downloadRequest);
                HttpEntity responseEntity = response.getEntity();
                responseStatus = response.getStatusLine().getStatusCode();
                if (responseEntity != null && responseStatus == 200) {
                    // RawFileSize gives the uncompressed size; without it contentSize stays 0 and
                    // no progress is published. A non-numeric value throws NumberFormatException,
                    // caught below.
                    for (Header header : response.getAllHeaders()) {
                        //get the uncompressed size of the database
                        if (header.getName().equalsIgnoreCase("RawFileSize")) {
                            contentSize = Long.parseLong(header.getValue());
                        }
                    }
                    long totalRead = 0;    
                    long current = 0;    

                    inputStream = responseEntity.getContent();
                    // FileOutputStream truncates any existing database file at this path before
                    // writing.
                    outputStream = new FileOutputStream(outputFile);
                    byte[] data = new byte[1024];
                    //write and extract on the fly if it is compressed
                    if ("application/x-gzip".equals(responseEntity.getContentType().getValue())) {
                        GZIPInputStream zipStream = new GZIPInputStream(new BufferedInputStream(inputStream));
                        while ((current = zipStream.read(data)) > 0) {
                            outputStream.write(data, 0, (int) current);
                            totalRead += current;
                            if (contentSize > 0) {
                                // In this branch raw byte counts are published, e.g. (1024, 2048)
                                // after the first block of a 2048-byte database; both are cast to
                                // int.
                                publishProgress(new Integer[] {(int) totalRead, (int) contentSize});
                            }
                        }
                    }
                    else {
                        while ((current = inputStream.read(data)) > 0) {
                            outputStream.write(data, 0, (int) current);
                            totalRead += current;
                            // Here progress is a percentage: with contentSize 2048 and totalRead
                            // 1024, 100 * 1024 / 2048 = 50, so (50, 100) is published. Multiplying
                            // before dividing keeps integer precision.
                            if (contentSize > 0) {
                                //progress in percent, so the max progress is 100
                                publishProgress(new Integer[] {(int) (100 * totalRead / contentSize), 100});
                            }
                        }
                    }
                }
                else {
                    // abort releases the connection without reading the unwanted body, and the
                    // status code is appended to the message.
                    downloadRequest.abort();
                    responseReason += String.format("<br>%s<br>%s %s", mContext.getResources().getString(R.string.activation_error),
                                                                mContext.getResources().getString(R.string.activation_status_code), responseStatus);
                }
            } catch (Exception e) {
                e.printStackTrace();
                responseReason = formatExceptionMessage(e);
            } finally {
                // The output is flushed and closed before the input; an error while closing
                // replaces any earlier message.
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        responseReason = formatExceptionMessage(e);
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        responseReason = formatExceptionMessage(e);
                    }
                }
                
                httpClient.getConnectionManager().shutdown();
            }

            return Pair.create(responseStatus, responseReason);
        }
        
        /**
         * Downloads the license file.
         * 
         * @param downloadRequest Request to be made
         * @return Integer status of the response and string reason.
         */
        private Pair<Integer, String> downloadLicense(HttpUriRequest downloadRequest) {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            InputStream inputStream = null;
            InputStream zipStream = null;
            OutputStream outputStream = null;

            // HTTP_ERROR_CODE stays the status if execute itself throws.
            int responseStatus = HTTP_ERROR_CODE;
            String responseReason = "";
            
            try {
                HttpResponse response = httpClient.execute(downloadRequest);
                HttpEntity responseEntity = response.getEntity();
                responseStatus = response.getStatusLine().getStatusCode();
                if (responseEntity != null && responseStatus == 200) {
                    // Unlike downloadDatabase, no directory is created; the cache directory from
                    // LICENSE_PATH is used as is.
                    File outputFile = new File(LICENSE_PATH, LICENSE_NAME);
                    
                    Header contentType = responseEntity.getContentType();
                    Header contentEncoding = responseEntity.getContentEncoding();
                    
                    inputStream = responseEntity.getContent();
                    outputStream = new FileOutputStream(outputFile);
                    // The body is gunzipped when either Content-Encoding is gzip or the content
                    // type is application/x-gzip, both compared ignoring case. No progress is
                    // published for the license.
                    byte[] data = new byte[1024];
                    int current = 0;
                    
                    //write and extract on the fly if it is compressed
                    if ((contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) ||
                        (contentType != null && contentType.getValue().equalsIgnoreCase("application/x-gzip"))) {
                        zipStream = new GZIPInputStream(new BufferedInputStream(inputStream));
                        while ((current = zipStream.read(data)) > 0) {
                            outputStream.write(data, 0, (int) current);
                        }
                    }
                    else {
                        while ((current = inputStream.read(data)) > 0) {
                            outputStream.write(data, 0, (int) current);
                        }
                    }
                }
                else {
                    downloadRequest.abort();
                    responseReason += String.format("<br>%s<br>%s %s", mContext.getResources().getString(R.string.activation_error),
                                                                mContext.getResources().getString(R.string.activation_status_code), responseStatus + "");
                }
            } catch (Exception e) {
                LogUtils.w(TAG, e);
                responseReason = formatExceptionMessage(e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        LogUtils.w(TAG, e);
                        responseReason = formatExceptionMessage(e);
                    }
                }
                // zipStream wraps inputStream, so closing it also closes the underlying stream;
                // the separate close of inputStream afterwards covers the uncompressed case.
                if (zipStream != null) {
                    try {
                        zipStream.close();
                    } catch (IOException e) {
                        LogUtils.w(TAG, e);
                        responseReason = formatExceptionMessage(e);
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LogUtils.w(TAG, e);
                        responseReason = formatExceptionMessage(e);
                    }
                }
                
                httpClient.getConnectionManager().shutdown();
            }

            return Pair.create(responseStatus, responseReason);
        }

        private String formatExceptionMessage(Exception e) {
            // Messages are prefixed with <br> so they can be appended to other HTML-style reason
            // text, as doInBackground does.
            return String.format("<br>%s", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }
}
