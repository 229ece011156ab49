/*
 * Hides the navigation bar of an activity's window on API 14 and above; on older platforms the
 * call does nothing.
 */
package main.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

public class IceCreamSandwich {

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void hideNavigationBar(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Hide the nav bar
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

}
