/*
 * Keeps a local cities SQLite file in step with the server. With download set, the constructor
 * checks for the file and downloads it at once if it is missing. If it exists, it asks the server
 * for the UpdateDate header and downloads only when checkForUpdate finds that date newer than the
 * one in MainPrefs. A reply that carries a size and a date goes to DownloadTask, which unpacks it
 * in the background behind a progress dialog and a wake lock, then notifies the listener and
 * records the new date. The public getUpdateDate only reports through its callback whether an
 * update is due and never downloads.
 */
package network.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import mingli.library.R;
import mingli.sync.preferences.MainPrefs;

import network.ConnectionServer;

import velsatro.app.AppGlobals;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DatabaseCities {

    private static final String TAG = DatabaseCities.class.getCanonicalName();

    public interface OnUpdateDateListener{
        void onUpdateDate(boolean update);
    }

    public interface OnDoneDownloadListener{
        void onDoneDownload();
    }

    /**
     * Set only when download is true; only the download path reads it.
     */
    private Context mContext;

    /**
     * Assigned in checkForDownload, which runs before any download starts, so saveDatabaseCities
     * can rely on it.
     */
    private String mPath;

    /**
     * Read when a download attempt ends, not at construction, so setListener may be called after
     * the constructor.
     */
    private OnDoneDownloadListener mListener;

    public DatabaseCities(Context context, boolean download) {
        Log.d(TAG, "DatabaseCities");

        if (download) {
            this.mContext = context;

            checkForDownload();
        }
    }

    public void setListener(OnDoneDownloadListener listener) {
        this.mListener = listener;
    }

    private void checkForDownload() {
        mPath = AppGlobals.DB_PATH;
        File file = new File(mPath, "geo_mingli.sqlite");
        if (!file.exists()) {
            downloadDatabase();
        }else{
            getUpdateDate();
        }
    }

    /**
     * When the file exists and no newer date arrives, or the request fails, nothing is downloaded
     * and the listener is not called.
     */
    private void getUpdateDate(){
        Log.d(TAG, "getUpdateDate");

        ConnectionServer connectionServer = new ConnectionServer();
        Call<ResponseBody> call = connectionServer.getUpdateDate();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "isSuccessful");

                    // The date arrives as a header; the body of this reply is not read.
                    String updateDate = response.headers().get("UpdateDate");
                    if (updateDate != null){
                        boolean update = checkForUpdate(Long.valueOf(updateDate));
                        if (update){
                            downloadDatabase();
                        }
                    }
                } else {
                    Log.d(TAG, "No Successful!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "onFailure");
            }
        });

    }

    /**
     * Unlike the private variant, this one answers the callback in every handled case, with false
     * for a failed request, an error status or a missing UpdateDate header.
     */
    public void getUpdateDate(final OnUpdateDateListener callback){
        Log.d(TAG, "getUpdateDate");

        ConnectionServer connectionServer = new ConnectionServer();
        Call<ResponseBody> call = connectionServer.getUpdateDate();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "isSuccessful");

                    String updateDate = response.headers().get("UpdateDate");
                    boolean update = false;
                    if (updateDate != null){
                        update = checkForUpdate(Long.valueOf(updateDate));
                    }
                    callback.onUpdateDate(update);
                } else {
                    Log.d(TAG, "No Successful!");
                    callback.onUpdateDate(false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "onFailure");
                callback.onUpdateDate(false);
            }
        });

    }

    private void downloadDatabase(){
        Log.d(TAG, "downloadDatabase");

        ConnectionServer connectionServer = new ConnectionServer();
        Call<ResponseBody> call = connectionServer.downloadDatabase();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "isSuccessful");

                    String rawFileSize = response.headers().get("RawFileSize");
                    // A missing RawFileSize becomes 0, which skips saving just as a missing
                    // UpdateDate does.
                    int fileSize = rawFileSize != null ? Integer.valueOf(rawFileSize) : 0;
                    String updateDate = response.headers().get("UpdateDate");
                    if (fileSize != 0 && updateDate != null) {
                        // Retrofit delivers callbacks on Android's main thread, where
                        // AsyncTask.execute must be called. The body is passed on unread, so the
                        // task can read it off the main thread.
                        new DownloadTask(mContext, response.body(), fileSize, updateDate).execute();
                        return;
                    }
                } else {
                    Log.d(TAG, "No Successful!");
                }
                // Nothing to save: the listener goes on without the database.
                onDoneDownload();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "onFailure");
                onDoneDownload();
            }
        });
    }

    private void onDoneDownload() {
        if (mListener != null) {
            mListener.onDoneDownload();
        }
    }

    /**
     * Owns the wake lock and the dialog for one download. Both are set up in onPreExecute and
     * released in onPostExecute, after doInBackground returns the save result.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Holds the same context as the outer field, which this field shadows.
         */
        private Context mContext;

        private ProgressDialog mDialog;
        private PowerManager.WakeLock mWakeLock;

        private ResponseBody mBody;
        private int mFileSize;
        private String mUpdateDate;


        private DownloadTask(Context context, ResponseBody body, int fileSize, String updateDate) {
            Log.d(TAG, "DownloadTask");

            this.mContext = context;
            this.mBody = body;
            this.mFileSize = fileSize;
            this.mUpdateDate = updateDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d(TAG, "onPreExecute");

            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();

            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage(mContext.getResources().getString(R.string.activate_in_progress));
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Stays indeterminate until the first progress update supplies a maximum.
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground");

            return saveDatabaseCities(mBody);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            Log.d(TAG, "onProgressUpdate");

            mDialog.setIndeterminate(false);
            // values[0] is the number of decompressed bytes written so far and values[1] is the
            // RawFileSize header value, both sent by publishProgress in saveDatabaseCities.
            mDialog.setMax(values[1]);
            mDialog.setProgress(values[0]);
            mDialog.setSecondaryProgress(0);
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);

            Log.d(TAG, "onPostExecute");

            mWakeLock.release();
            mDialog.dismiss();

            // The listener runs before the new date is stored, so reading MainPrefs inside it
            // still gives the old date.
            onDoneDownload();

            // A database that was not saved whole keeps the old date, so it is fetched again.
            if (saved) {
                MainPrefs.setUpdateDate(Long.valueOf(mUpdateDate));
            }
        }

        // Unpacks a gzip response body into the cities database file; true once it is all written
        private boolean saveDatabaseCities(ResponseBody body){
            Log.d(TAG, "saveDatabaseCities");

            File file = new File(mPath, "geo_mingli.sqlite");
            File dir = file.getParentFile();
            boolean saved = false;

            try {
                // mkdirs returns false when the directory already exists, so only a directory that
                // is still absent counts as a failure. The outer catch logs it and the method
                // returns false.
                if (!dir.mkdirs() && !dir.exists()) {
                    throw new IOException(String.format("Cannot create '%s'\n", dir.toString()));
                }

                long total = 0;
                byte buffer[] = new byte[4096];
                InputStream inputStream = body.byteStream();
                OutputStream outputStream = null;

                try {
                    // Any other body leaves the file that is there untouched.
                    if (String.valueOf(body.contentType()).equals("application/x-gzip")) {
                        // Closing the gzip stream below closes the body's stream too.
                        inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
                        // Opening the stream truncates the existing file, so an error inside the
                        // loop leaves a partial file while saved stays false.
                        outputStream = new FileOutputStream(file);

                        while (true) {
                            int byteCount;
                            // read returns -1 only at the end of the decompressed data. Each chunk
                            // of up to 4096 bytes is written and added to total before progress is
                            // published.
                            if ((byteCount = inputStream.read(buffer)) == -1) {
                                break;
                            }
                            outputStream.write(buffer, 0, byteCount);
                            total = total + byteCount;
                            publishProgress((int) total, mFileSize);
                        }

                        outputStream.flush();
                        saved = true;
                    }

                } catch (IOException e) {
                    Log.d(TAG, e.getMessage());
                } finally {
                    // The streams are closed even after a read error. An IOException from close
                    // goes to the outer catch, which leaves saved as it was.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }

            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }

            return saved;
        }

    }

    /**
     * A stored date of 0 means there is no record, so any date triggers a download. Otherwise only
     * a strictly newer date does: stored 100 against 100 gives false, and against 101 gives true.
     */
    private boolean checkForUpdate(long newDate){
        Log.d(TAG, "checkForUpdate");

        boolean update = true;
        if (MainPrefs.getUpdateDate() != 0){
            long oldDate = MainPrefs.getUpdateDate();
            if (newDate > oldDate){
                update = true;
            }else{
                update = false;
            }
        }
        return update;
    }

}
