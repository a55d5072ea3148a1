/*
 * Binds DeviceSetUpRecTimeActivity's toolbar, back icon and list to their layout views, and routes
 * back-icon taps through a debouncing listener to the activity's Click method. unbind clears those
 * fields and the listener, and throws if called a second time.
 */
package com.welleren.smarthome.mian.live.setup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class DeviceSetUpRecTimeActivity_ViewBinding implements Unbinder {
  private DeviceSetUpRecTimeActivity target;

  private View returnBackView;

  @UiThread
  public DeviceSetUpRecTimeActivity_ViewBinding(DeviceSetUpRecTimeActivity target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException at bind time if return_back is missing from source; castView
    // then checks that it is an ImageView.
    view = Utils.findRequiredView(source, R.id.return_back, "field 'mReturnBack' and method 'Click'");
    target.mReturnBack = Utils.castView(view, R.id.return_back, "field 'mReturnBack'", ImageView.class);
    returnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.Click(clicked);
      }
    });
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceSetUpRecTimeActivity target = this.target;
    // A null target means unbind already ran, so a repeated call fails loudly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReturnBack = null;
    target.mToolbar = null;
    target.mRecyclerView = null;

    // Detaching the listener drops the anonymous class that holds the activity.
    returnBackView.setOnClickListener(null);
    returnBackView = null;
  }
}
