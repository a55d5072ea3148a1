/*
 * Connects HelpFragment's two help text views to its click method and later disconnects them. The
 * constructor finds each view in the given root, keeps it in a field and sets a listener that
 * forwards to target.click. unbind clears target and both listeners, and it may run only once.
 */
package com.welleren.smarthome.help;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class HelpFragment_ViewBinding implements Unbinder {
  private HelpFragment target;

  private View viewHelpFirst;

  private View viewHelpProblem;

  @UiThread
  public HelpFragment_ViewBinding(final HelpFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks this id, with a message naming the method that needed the view.
    view = Utils.findRequiredView(source, R.id.text_help_first, "method 'click'");
    viewHelpFirst = view;
    // The debouncing listener drops rapid repeat clicks before they reach click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_help_problem, "method 'click'");
    viewHelpProblem = view;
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
    // A second unbind fails here because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each anonymous listener holds the fragment, so removing the listeners stops the views from
    // keeping it reachable.
    viewHelpFirst.setOnClickListener(null);
    viewHelpFirst = null;
    viewHelpProblem.setOnClickListener(null);
    viewHelpProblem = null;
  }
}
