/*
 * Binds CloudVideoActivity's fields to views found in a source view and routes clicks on three of
 * them to the activity's click method. The constructor looks up each required view by id and fails
 * if one is missing or of the wrong type. It keeps the clickable views so their listeners can be
 * removed later. unbind clears the activity's fields and those listeners, and calling it a second
 * time throws.
 */
package com.welleren.smarthome.mian.cloud;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class CloudVideoActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private CloudVideoActivity target;

  /**
   * These three views are kept only so unbind can remove their click listeners.
   */
  private View returnBackView;

  private View fileDateView;

  private View cloudRecoderView;

  @UiThread
  public CloudVideoActivity_ViewBinding(final CloudVideoActivity target, View source) {
    this.target = target;

    View view;
    // The description string becomes part of the exception message if the id is not found.
    view = Utils.findRequiredView(source, R.id.return_back, "field 'mReturnBack' and method 'click'");
    target.mReturnBack = Utils.castView(view, R.id.return_back, "field 'mReturnBack'", ImageView.class);
    returnBackView = view;
    // ButterKnife's debouncing listener drops rapid repeat clicks, so a quick double tap normally
    // reaches click once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'mDeviceName'", TextView.class);
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBar'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mCloudNoData = Utils.findRequiredViewAsType(source, R.id.cloud_no_data, "field 'mCloudNoData'", ImageView.class);
    target.mCloundNoDataText = Utils.findRequiredViewAsType(source, R.id.clound_no_data_text, "field 'mCloundNoDataText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.file_date, "field 'mFileDate' and method 'click'");
    target.mFileDate = Utils.castView(view, R.id.file_date, "field 'mFileDate'", TextView.class);
    fileDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    target.mBtnDrop = Utils.findRequiredViewAsType(source, R.id.btn_drop, "field 'mBtnDrop'", RelativeLayout.class);
    target.mCloudRecyclerview = Utils.findRequiredViewAsType(source, R.id.cloud_recyclerview, "field 'mCloudRecyclerview'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.cloud_recoder, "field 'mCloudRecoder' and method 'click'");
    target.mCloudRecoder = Utils.castView(view, R.id.cloud_recoder, "field 'mCloudRecoder'", TextView.class);
    cloudRecoderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    // Looked up by type like the others, so the layout must declare the CloudPlayer custom view
    // with the cloud_player id.
    target.mCloudPlayer = Utils.findRequiredViewAsType(source, R.id.cloud_player, "field 'mCloudPlayer'", CloudPlayer.class);
    target.mMask = Utils.findRequiredView(source, R.id.mask, "field 'mMask'");
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudVideoActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReturnBack = null;
    target.mDeviceName = null;
    target.mAppBar = null;
    target.mToolbar = null;
    target.mCloudNoData = null;
    target.mCloundNoDataText = null;
    target.mFileDate = null;
    target.mBtnDrop = null;
    target.mCloudRecyclerview = null;
    target.mCloudRecoder = null;
    target.mCloudPlayer = null;
    target.mMask = null;

    // Removing the listeners means the retained views no longer reference the activity, which each
    // anonymous listener captured.
    returnBackView.setOnClickListener(null);
    returnBackView = null;
    fileDateView.setOnClickListener(null);
    fileDateView = null;
    cloudRecoderView.setOnClickListener(null);
    cloudRecoderView = null;
  }
}
