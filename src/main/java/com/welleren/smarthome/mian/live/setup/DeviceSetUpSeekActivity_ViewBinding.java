/*
 * Connects DeviceSetUpSeekActivity's fields to the views of its layout. The constructor finds each
 * required view under source, checks its type, and routes taps on the back icon to the activity's
 * Click method. unbind clears the fields and the listener, and a second call throws because target
 * is already null. The seek bar's change listener is set by the activity in initData, so nothing
 * here detaches it.
 */
package com.welleren.smarthome.mian.live.setup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class DeviceSetUpSeekActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; the null is how a repeated unbind is detected.
   */
  private DeviceSetUpSeekActivity target;

  /**
   * Kept so unbind can remove the back icon's listener after the activity's field is cleared.
   */
  private View returnBackView;

  @UiThread
  public DeviceSetUpSeekActivity_ViewBinding(DeviceSetUpSeekActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException with this description if return_back is
    // missing, and castView throws if the view is not an ImageView.
    view = Utils.findRequiredView(source, R.id.return_back, "field 'mReturnBack' and method 'Click'");
    target.mReturnBack = Utils.castView(view, R.id.return_back, "field 'mReturnBack'", ImageView.class);
    returnBackView = view;
    // Taps pass through a debouncing listener that filters rapid repeats before reaching Click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.Click(clicked);
      }
    });
    target.mToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'mToolbarTitle'", TextView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'mTvSubTitle'", TextView.class);
    target.mVaule = Utils.findRequiredViewAsType(source, R.id.vaule, "field 'mVaule'", TextView.class);
    target.mSeekRight = Utils.findRequiredViewAsType(source, R.id.seek_right, "field 'mSeekRight'", ImageView.class);
    target.mSeekLeft = Utils.findRequiredViewAsType(source, R.id.seek_left, "field 'mSeekLeft'", ImageView.class);
    target.mVauleDescription = Utils.findRequiredViewAsType(source, R.id.vaule_description, "field 'mVauleDescription'", TextView.class);
    // findRequiredViewAsType combines the lookup and the type check, so a layout whose
    // dev_setup_seek is not a SeekBar fails here.
    target.mDevSetupSeek = Utils.findRequiredViewAsType(source, R.id.dev_setup_seek, "field 'mDevSetupSeek'", SeekBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceSetUpSeekActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReturnBack = null;
    target.mToolbarTitle = null;
    target.mToolbar = null;
    target.mTvSubTitle = null;
    target.mVaule = null;
    target.mSeekRight = null;
    target.mSeekLeft = null;
    target.mVauleDescription = null;
    target.mDevSetupSeek = null;

    // Removing the listener drops the anonymous class that holds the activity.
    returnBackView.setOnClickListener(null);
    returnBackView = null;
  }
}
