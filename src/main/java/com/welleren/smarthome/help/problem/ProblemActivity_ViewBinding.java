/*
 * Fills ProblemActivity's toolbar and its two expandable text fields from the root view, and sends
 * back-control clicks to its click method. Lookups throw on a missing id or a wrong view type.
 * unbind clears the fields and the listener and rejects a second call.
 */
package com.welleren.smarthome.help.problem;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;
import com.welleren.smarthome.help.problem.view.ExpandableTextView;

public class ProblemActivity_ViewBinding implements Unbinder {
  private ProblemActivity target;

  private View viewReturnBack;

  @UiThread
  public ProblemActivity_ViewBinding(final ProblemActivity target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // The layout must use ExpandableTextView for both help ids, or this type check fails.
    target.mHelpLaunch = Utils.findRequiredViewAsType(source, R.id.help_since_the_launch, "field 'mHelpLaunch'", ExpandableTextView.class);
    target.mHelpSpeak = Utils.findRequiredViewAsType(source, R.id.help_speak, "field 'mHelpSpeak'", ExpandableTextView.class);
    view = Utils.findRequiredView(source, R.id.return_back, "method 'click'");
    viewReturnBack = view;
    // Rapid repeat taps are dropped, so a quick burst reaches click once.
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
    // Copied to a local so the fields can be cleared after this.target is set to null.
    ProblemActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mHelpLaunch = null;
    target.mHelpSpeak = null;

    viewReturnBack.setOnClickListener(null);
    viewReturnBack = null;
  }
}
