/*
 * Builds the HTTP client for the cities database server and hands out calls for its two endpoints
 * without running them. Both public methods send the same body from RequestUtils.getDeflateRequest
 * and go through a service proxy made from the one shared Retrofit instance. Each returns the Call
 * for the caller to enqueue. The two endpoints differ only by the get_date query parameter.
 */
package network;

import android.util.Log;

import com.google.gson.GsonBuilder;

import network.requests.RequestUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class ConnectionServer {

    private static final String TAG = ConnectionServer.class.getCanonicalName();

    /**
     * Built once in the constructor with a Gson converter; every service proxy comes from it.
     */
    private Retrofit mRetrofit;

    public ConnectionServer() {
        Log.d(TAG, "ConnectionServer");

        this.mRetrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .baseUrl("https://test2.geo-server.example/")
                .build();
    }

    /**
     * Retrofit.create returns a new proxy on each call, so nothing is kept between requests.
     */
    private CitiesDatabaseService getService() {
        Log.d(TAG, "getService");
        return mRetrofit.create(CitiesDatabaseService.class);
    }

    public Call<ResponseBody> getUpdateDate(){
        Log.d(TAG, "getUpdateDate");
        RequestBody body = RequestBody.create(MediaType.parse("gzip"), RequestUtils.getDeflateRequest());
        return getService().getUpdateDate(body);
    }

    public Call<ResponseBody> downloadDatabase(){
        Log.d(TAG, "downloadDatabase");
        RequestBody body = RequestBody.create(MediaType.parse("gzip"), RequestUtils.getDeflateRequest());
        return getService().downloadDatabase(body);
    }

    private interface CitiesDatabaseService {

        /**
         * The headers declare the body as raw bytes with deflate encoding, which matches what
         * getDeflateRequest produces.
         */
        @Headers({"Content-Type: application/octet-stream",
                "Content-Encoding: deflate",
                "Accept-Encoding: gzip, deflate"})
        @POST("/ajax.php?m=geomgr&script=getCitiesBase")
        Call<ResponseBody> downloadDatabase(@Body RequestBody body);

        @Headers({"Content-Type: application/octet-stream",
                "Content-Encoding: deflate",
                "Accept-Encoding: gzip, deflate"})
        @POST("/ajax.php?m=geomgr&script=getCitiesBase&get_date=1")
        Call<ResponseBody> getUpdateDate(@Body RequestBody body);

    }

}
