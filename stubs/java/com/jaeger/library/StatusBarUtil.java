// Stand-in for StatusBarUtil, a library that no registry here serves: only the calls the app makes.
package com.jaeger.library;

import android.app.Activity;
import android.view.View;

public class StatusBarUtil {
    /** Light status-bar text: the light-status-bar flag is cleared. */
    public static void setLightMode(Activity activity) {
        setLightStatusBar(activity, false);
    }

    /** Dark status-bar text: the light-status-bar flag is set. */
    public static void setDarkMode(Activity activity) {
        setLightStatusBar(activity, true);
    }

    private static void setLightStatusBar(Activity activity, boolean darkText) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(darkText ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
