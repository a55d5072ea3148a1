/*
 * Closes the given activity after five minutes with no scan result. Each call to onActivity or
 * onResume re-posts a single delayed finish on the main looper. onPause and shutdown cancel the
 * pending finish.
 */
package com.welleren.smarthome.mian.scan.zxing.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the scan screen after five minutes without a scan result. The count runs only while
 * the screen is resumed and starts again on each onActivity.
 */
public final class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishRunnable;

    public InactivityTimer(Activity activity) {
        // One Runnable instance is kept, so removeCallbacks can find and cancel the posted finish.
        finishRunnable = activity::finish;
    }

    public void onActivity() {
        // Removing first keeps at most one pending finish, and each call restarts the full five
        // minutes.
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, INACTIVITY_DELAY_MS);
    }

    public void onResume() {
        onActivity();
    }

    public void onPause() {
        handler.removeCallbacks(finishRunnable);
    }

    public void shutdown() {
        handler.removeCallbacks(finishRunnable);
    }
}
