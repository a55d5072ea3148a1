/*
 * Thin static wrappers that write messages to logcat at error and info level.
 */
package com.welleren.smarthome.util;

import android.util.Log;

public class LogUtil {

    public static void logError(String tag, String message, boolean writeToFile) {
        Log.e(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
