package velsatro.app;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class AppGlobals {

    public static final String DB_PATH;

    static {
        // Runs on the first use of this class, so Application must already be constructed for
        // context() to work.
        DB_PATH = String.format("%s/databases/", Application.context().getApplicationInfo().dataDir);
        // stlport_shared is loaded before jni_velsatro so the shared C++ runtime is present when
        // jni_velsatro is linked.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("jni_velsatro");
    }

    private AppGlobals() {}

    /**
    * Получить идентификатор устройства
    * <p>
    * Метод служит для получения уникального идентификатора.
    *
    * @param context
    *        контекст приложения
    */
    public static String getDeviceId(final Context context) {
        // TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission. The raw id is passed
        // to native code rather than returned.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return jni_get_device_id(tm.getDeviceId());
    }

    private static native String jni_get_device_id(final String device_id);

}
