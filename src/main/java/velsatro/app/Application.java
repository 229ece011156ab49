/*
 * Process-wide Application subclass that records itself in a static field when it is constructed,
 * so instance() and context() let any code reach it. The class initializer loads the two native
 * libraries, and onCreate then hands the instance to native code through jni_init. The rest is
 * static package-version lookups, package-name checks and plain fields that other code sets and
 * reads.
 */
package velsatro.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import mingli.datetime.DateTime;

public class Application extends android.app.Application {

    /**
     * Volatile so the instance written in the constructor is visible to other threads that read it
     * through instance().
     */
    private static volatile Application mInstance = null;

    static {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("jni_velsatro");
    }

    protected Application() {
        super();
        mInstance = this;
    }

    public static Application instance() {
        return mInstance;
    }

    public static Context context() {
        // Throws NullPointerException if called before the Application has been constructed.
        return mInstance.getApplicationContext();
    }

    public enum SlideViewDirection {
        UNDEFINED,
        SLIDE_UP,
        SLIDE_RIGHT,
        SLIDE_DOWN,
        SLIDE_LEFT
    }

    /**
     * Throws IllegalArgumentException on a null context. Returns null if the package lookup fails,
     * after printing the stack trace.
     */
    public static String getAppVersion(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        String version = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo    packageInfo    = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static int getVersionCode(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // Returned unchanged as -1 when the package lookup fails.
        int version = -1;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo    packageInfo    = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, by which time the constructor has already set mInstance to
        // this object.
        jni_init(mInstance);
    }

    /**
     * True only when the package name contains the substring checked; isChineseCalendar uses the
     * same approach.
     */
    public boolean isAlmanacPro() {
        return getApplicationContext().getPackageName().contains("atp");
    }

    public boolean isChineseCalendar() {
        return getApplicationContext().getPackageName().contains("chinesecalendar");
    }
    
    private native static void jni_init(final Context context);

    /**
     * These fields are plain holders with no synchronization; other code sets them and reads them
     * back.
     */
    private String mAppID;

    private Activity mMainActivity;

    private int                      mCurrentYear;
    private Pair<DateTime, DateTime> mDstPeriod;
    private String                   mApplicationName;
    private String                   mLinkAppId;

    public String getAppID() {
        return mAppID;
    }

    public void setAppID(final String appID) {
        mAppID = appID;
    }

    public Activity getMainActivity() {
        return mMainActivity;
    }

    public void setMainActivity(final Activity mainActivity) {
        mMainActivity = mainActivity;
    }

    public int getCurrentYear() {
        return mCurrentYear;
    }

    public void setCurrentYear(final int currentYear) {
        mCurrentYear = currentYear;
    }

    public Pair<DateTime, DateTime> getDstPeriod() {
        return mDstPeriod;
    }

    public void setDstPeriod(final Pair<DateTime, DateTime> dstPeriod) {
        mDstPeriod = dstPeriod;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    public void setApplicationName(final String name) {
        mApplicationName = name;
    }

    public String getLinkAppId() { return mLinkAppId; }

    public void setLinkAppId(final String appId) { mLinkAppId = appId; }
}
