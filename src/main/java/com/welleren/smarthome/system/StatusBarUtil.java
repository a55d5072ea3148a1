/*
 * Changes an activity's status bar without changing other window state. setStatusBarStyle switches
 * the icon contrast through system UI visibility flags and sets fitsSystemWindows on the layout
 * root. The other two methods add or clear a single window flag, for translucency or fullscreen.
 * Each method changes only its own flag, so the methods can be called in any order and combined.
 */
package com.welleren.smarthome.system;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar settings through window flags and system UI visibility.
 */
public class StatusBarUtil {

    /**
     * darkIcons picks dark status bar icons (API 23 and up) for light backgrounds.
     * fitsSystemWindows makes the content view leave room for the status bar.
     */
    public static void setStatusBarStyle(Activity activity, boolean darkIcons, boolean fitsSystemWindows) {
        View decorView = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The current flags are read and only the light-status-bar bit is changed, so other
            // visibility flags set elsewhere are kept.
            int flags = decorView.getSystemUiVisibility();
            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                // Clearing the bit gives light icons again after an earlier call chose dark ones.
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
        // The first child of android.R.id.content is the root of the layout set by setContentView.
        // It is null when no layout has been set yet, and then only the icon style changes.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content != null) {
            content.setFitsSystemWindows(fitsSystemWindows);
        }
    }

    /**
     * A translucent status bar lets the layout draw under it.
     */
    public static void setStatusBarTranslucent(boolean translucent, Activity activity) {
        Window window = activity.getWindow();
        if (translucent) {
            // FLAG_TRANSLUCENT_STATUS lets the layout extend under the status bar. Pair it with
            // fitsSystemWindows true when the content must not be covered.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void setStatusBarVisible(boolean visible, Activity activity) {
        Window window = activity.getWindow();
        if (visible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // FLAG_FULLSCREEN hides the status bar, and clearing it shows the bar again.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
