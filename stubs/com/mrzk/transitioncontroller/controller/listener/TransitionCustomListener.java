// Stand-in for the transition controller's listener (not served): told when the entry transition
// starts, ends or is cancelled.
package com.mrzk.transitioncontroller.controller.listener;

import android.animation.Animator;

public interface TransitionCustomListener {
    void onTransitionStart(Animator animation);

    void onTransitionEnd(Animator animation);

    void onTransitionCancel(Animator animation);
}
