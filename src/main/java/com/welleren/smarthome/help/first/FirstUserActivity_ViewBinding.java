/*
 * Fills FirstUserActivity's toolbar and pager fields from the root view and routes clicks on the
 * pager and the back control to its click method. unbind nulls those fields and listeners and
 * throws if it runs twice, so the fields must not be used after it.
 */
package com.welleren.smarthome.help.first;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class FirstUserActivity_ViewBinding implements Unbinder {
  private FirstUserActivity target;

  private View viewViewpager;

  private View viewReturnBack;

  @UiThread
  public FirstUserActivity_ViewBinding(final FirstUserActivity target, View source) {
    this.target = target;

    View view;
    // Fails if the id is missing or the view is not a Toolbar.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // One lookup serves both the field and the click wiring, so the pager view is found once and
    // then cast.
    view = Utils.findRequiredView(source, R.id.viewpager, "field 'mViewpager' and method 'click'");
    target.mViewpager = Utils.castView(view, R.id.viewpager, "field 'mViewpager'", ViewPager.class);
    viewViewpager = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.return_back, "method 'click'");
    viewReturnBack = view;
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
    // Held in a local because this.target is nulled before the activity's fields are cleared.
    FirstUserActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mViewpager = null;

    // Clearing the listeners drops the reference to the activity that each anonymous listener
    // holds.
    viewViewpager.setOnClickListener(null);
    viewViewpager = null;
    viewReturnBack.setOnClickListener(null);
    viewReturnBack = null;
  }
}
