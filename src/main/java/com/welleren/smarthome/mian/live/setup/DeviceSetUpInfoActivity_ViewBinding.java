/*
 * Connects DeviceSetUpInfoActivity to its inflated layout. The constructor finds each required
 * view under source, stores it in the activity's fields, and sends taps on five views to the
 * activity's single click method. unbind undoes this by clearing the fields and detaching the
 * listeners. unbind may run only once per binding, because a second call finds target already null
 * and throws. The five tapped views are also kept here, so unbind can still reach them after it
 * has cleared the activity's fields.
 */
package com.welleren.smarthome.mian.live.setup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class DeviceSetUpInfoActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound. unbind sets it to null, and that null is what marks the binding as
   * cleared.
   */
  private DeviceSetUpInfoActivity target;

  /**
   * Each of the five view fields holds a view that got a click listener, so unbind can detach that
   * listener later.
   */
  private View returnBackView;

  private View devNickNameView;

  private View upgradeDevFwverView;

  private View upgradeTimeZoneView;

  /**
   * text_dev_nickName is bound for clicks only and has no field in the activity, so this is the
   * only handle unbind has on it.
   */
  private View textDevNickNameView;

  @UiThread
  public DeviceSetUpInfoActivity_ViewBinding(DeviceSetUpInfoActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException naming this description when the id is absent
    // from source, so a layout that drops any of these views fails here at binding time rather
    // than later.
    view = Utils.findRequiredView(source, R.id.return_back, "field 'mReturnBack' and method 'click'");
    // castView checks the found view against ImageView and throws if the layout uses another view
    // type.
    target.mReturnBack = Utils.castView(view, R.id.return_back, "field 'mReturnBack'", ImageView.class);
    returnBackView = view;
    // DebouncingOnClickListener filters rapid repeated taps before calling doClick. Every bound
    // tap, whichever view it comes from, goes to target.click, which tells the views apart by the
    // view passed in.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.click(clicked);
      }
    });
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTvDevDidNum = Utils.findRequiredViewAsType(source, R.id.tv_dev_did_num, "field 'mTvDevDidNum'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_dev_nickName, "field 'mTvDevNickName' and method 'click'");
    target.mTvDevNickName = Utils.castView(view, R.id.tv_dev_nickName, "field 'mTvDevNickName'", TextView.class);
    devNickNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.upgrade_dev_FWVER, "field 'mUpgradeDevFWVER' and method 'click'");
    target.mUpgradeDevFWVER = Utils.castView(view, R.id.upgrade_dev_FWVER, "field 'mUpgradeDevFWVER'", TextView.class);
    upgradeDevFwverView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.click(clicked);
      }
    });
    target.mTvDevFWVER = Utils.findRequiredViewAsType(source, R.id.tv_dev_FWVER, "field 'mTvDevFWVER'", TextView.class);
    target.mNewDevFWVER = Utils.findRequiredViewAsType(source, R.id.new_dev_FWVER, "field 'mNewDevFWVER'", TextView.class);
    view = Utils.findRequiredView(source, R.id.upgrade_time_zone, "field 'mUpgradeTimeZone' and method 'click'");
    target.mUpgradeTimeZone = Utils.castView(view, R.id.upgrade_time_zone, "field 'mUpgradeTimeZone'", TextView.class);
    upgradeTimeZoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.click(clicked);
      }
    });
    target.mTvTimeZone = Utils.findRequiredViewAsType(source, R.id.tv_time_zone, "field 'mTvTimeZone'", TextView.class);
    target.mNewTimeZone = Utils.findRequiredViewAsType(source, R.id.new_time_zone, "field 'mNewTimeZone'", TextView.class);
    target.mTvDevInfo = Utils.findRequiredViewAsType(source, R.id.tv_dev_info, "field 'mTvDevInfo'", TextView.class);
    target.mTvDevMcu = Utils.findRequiredViewAsType(source, R.id.tv_dev_mcu, "field 'mTvDevMcu'", TextView.class);
    target.mTvDevMac = Utils.findRequiredViewAsType(source, R.id.tv_dev_mac, "field 'mTvDevMac'", TextView.class);
    target.mTvDevSignal = Utils.findRequiredViewAsType(source, R.id.tv_dev_signal, "field 'mTvDevSignal'", TextView.class);
    target.mIvDevSignal = Utils.findRequiredViewAsType(source, R.id.iv_dev_signal, "field 'mIvDevSignal'", ImageView.class);
    target.mTextDevSignal = Utils.findRequiredViewAsType(source, R.id.text_dev_signal, "field 'mTextDevSignal'", TextView.class);
    target.mLine14 = Utils.findRequiredView(source, R.id.line_1_4, "field 'mLine14'");
    // Only the click is wired here; this view is not stored in any activity field.
    view = Utils.findRequiredView(source, R.id.text_dev_nickName, "method 'click'");
    textDevNickNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.click(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copying to a local lets this.target be nulled first, so a second unbind throws instead of
    // repeating the work.
    DeviceSetUpInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReturnBack = null;
    target.mToolbar = null;
    target.mTvDevDidNum = null;
    target.mTvDevNickName = null;
    target.mUpgradeDevFWVER = null;
    target.mTvDevFWVER = null;
    target.mNewDevFWVER = null;
    target.mUpgradeTimeZone = null;
    target.mTvTimeZone = null;
    target.mNewTimeZone = null;
    target.mTvDevInfo = null;
    target.mTvDevMcu = null;
    target.mTvDevMac = null;
    target.mTvDevSignal = null;
    target.mIvDevSignal = null;
    target.mTextDevSignal = null;
    target.mLine14 = null;

    // Removing the listeners drops the anonymous classes, each of which holds the activity through
    // the captured target.
    returnBackView.setOnClickListener(null);
    returnBackView = null;
    devNickNameView.setOnClickListener(null);
    devNickNameView = null;
    upgradeDevFwverView.setOnClickListener(null);
    upgradeDevFwverView = null;
    upgradeTimeZoneView.setOnClickListener(null);
    upgradeTimeZoneView = null;
    textDevNickNameView.setOnClickListener(null);
    textDevNickNameView = null;
  }
}
