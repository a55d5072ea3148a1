// Stand-in for the transition controller's TransitionHelper (not served): no shared-element animation.
// It starts and finishes the activities plainly, and show() reports the entry transition as started
// and ended at once (with no Animator), so the listener's onTransitionEnd work runs.
package com.mrzk.transitioncontroller.controller.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.mrzk.transitioncontroller.controller.listener.TransitionCustomListener;

public class TransitionHelper {
    private static final TransitionHelper INSTANCE = new TransitionHelper();
    private TransitionCustomListener enterListener;

    public static TransitionHelper getInstance() {
        return INSTANCE;
    }

    /** Starts the activity; the image and target view id would only drive the animation. */
    public void startActivity(Activity activity, Intent intent, ImageView imageView, int targetViewId, View view) {
        activity.startActivity(intent);
    }

    public void setEnterListener(TransitionCustomListener listener) {
        this.enterListener = listener;
    }

    public void show(Activity activity, Intent intent, boolean enter) {
        if (enterListener != null) {
            enterListener.onTransitionStart(null);
            enterListener.onTransitionEnd(null);
        }
    }

    /** The exit picture would only drive the animation. */
    public void setExitBitmap(Bitmap bitmap) {
    }

    public void exitActivity(Activity activity) {
        activity.finish();
    }

    /** Nothing is held per activity. */
    public void onDestroy(Activity activity) {
    }
}
