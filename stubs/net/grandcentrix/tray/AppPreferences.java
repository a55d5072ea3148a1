// Stand-in for Tray's AppPreferences (not served): boolean preferences that all of the app's
// processes share, kept in Android's SharedPreferences and read afresh on every call.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static final String NAME = "tray_app_preferences";
    private final Context context;

    public AppPreferences(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        // MODE_MULTI_PROCESS reloads the file when another process has changed it.
        return context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    /** Written at once, so the other processes read the new value. */
    public void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }
}
