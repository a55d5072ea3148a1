/*
 * Connects PushMessageActivity to its inflated layout. The constructor finds the timer and
 * device-name text views and the hang-up and answer buttons, and throws if any is missing. It
 * routes both buttons' clicks to click(View) through DebouncingOnClickListener, which ignores
 * repeated clicks in quick succession. unbind reverses all of this.
 */
package com.welleren.smarthome.push;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class PushMessageActivity_ViewBinding implements Unbinder {
  private PushMessageActivity target;

  private View hangUpButton;

  private View answerButton;

  @UiThread
  public PushMessageActivity_ViewBinding(final PushMessageActivity target, View source) {
    this.target = target;

    View view;
    target.mTvTimer = Utils.findRequiredViewAsType(source, R.id.tv_timer, "field 'mTvTimer'", TextView.class);
    target.mTvDevName = Utils.findRequiredViewAsType(source, R.id.tv_dev_name, "field 'mTvDevName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_hang_up, "method 'click'");
    hangUpButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_answer, "method 'click'");
    answerButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PushMessageActivity target = this.target;
    // A second unbind finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTimer = null;
    target.mTvDevName = null;

    // Removing the listeners drops their references to the activity.
    hangUpButton.setOnClickListener(null);
    hangUpButton = null;
    answerButton.setOnClickListener(null);
    answerButton = null;
  }
}
