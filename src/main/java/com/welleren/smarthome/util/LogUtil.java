package com.welleren.smarthome.util;

import android.util.Log;

/**
 * Both methods write only to logcat under the given tag.
 */
public class LogUtil {

    public static void logError(String model, String str, boolean writeToFile) {
        Log.e(model, str);
    }

    public static void logInfo(String model, String str) {
        Log.i(model, str);
    }
}
