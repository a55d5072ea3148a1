/*
 * Binds DeviceSetUpActivity's view fields to views found in a source layout, and sends clicks on
 * six of those views to the activity's click method through Butter Knife's debouncing listener.
 * The constructor looks up each required view by id, casts it to the field's type and assigns it
 * on the target. Views that take clicks are also kept in private fields so that unbind can detach
 * their listeners later. unbind clears every field and listener the constructor set, and it can
 * run only once, because it nulls the stored target and throws on a second call.
 */
package com.welleren.smarthome.mian.live.setup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class DeviceSetUpActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields get filled; unbind sets it to null, and that null is the marker that
   * bindings were already cleared.
   */
  private DeviceSetUpActivity target;

  /**
   * This and the five fields below hold only the views that got a click listener, so unbind can
   * remove those listeners without looking the views up again.
   */
  private View viewReturnBack;

  private View viewFormatSdcard;

  private View viewPirSensitivity;

  private View viewProductInfo;

  private View viewIntercomVolume;

  private View viewSdcardRec;

  /**
   * Must run on the UI thread; findRequiredView throws if the id is absent from source, and its
   * description string is used in that error message.
   */
  @UiThread
  public DeviceSetUpActivity_ViewBinding(final DeviceSetUpActivity target, View source) {
    this.target = target;

    View view;
    // The description names both the field and the click method, so an error for a missing view
    // says which binding needed it.
    view = Utils.findRequiredView(source, R.id.return_back, "field 'mReturnBack' and method 'click'");
    target.mReturnBack = Utils.castView(view, R.id.return_back, "field 'mReturnBack'", ImageView.class);
    viewReturnBack = view;
    // The debouncing listener swallows a rapid second tap, so one quick double tap does not call
    // target.click twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mSwitchSetupDtimOn = Utils.findRequiredViewAsType(source, R.id.switch_setup_dtimOn, "field 'mSwitchSetupDtimOn'", Switch.class);
    target.mSwitchSetupLed = Utils.findRequiredViewAsType(source, R.id.switch_setup_led, "field 'mSwitchSetupLed'", Switch.class);
    target.mSwitchLightSensitivity = Utils.findRequiredViewAsType(source, R.id.switch_light_sensitivity, "field 'mSwitchLightSensitivity'", Switch.class);
    target.mSwitchUsbMode = Utils.findRequiredViewAsType(source, R.id.switch_usb_mode, "field 'mSwitchUsbMode'", Switch.class);
    target.mTvSdTotal = Utils.findRequiredViewAsType(source, R.id.tv_sdTotal, "field 'mTvSdTotal'", TextView.class);
    target.mTvSdUser = Utils.findRequiredViewAsType(source, R.id.tv_sdUser, "field 'mTvSdUser'", TextView.class);
    view = Utils.findRequiredView(source, R.id.text_format_sdcard, "field 'mTextFormatSdcard' and method 'click'");
    target.mTextFormatSdcard = Utils.castView(view, R.id.text_format_sdcard, "field 'mTextFormatSdcard'", TextView.class);
    viewFormatSdcard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    target.mDevNewInfo = Utils.findRequiredViewAsType(source, R.id.dev_new_info, "field 'mDevNewInfo'", TextView.class);
    target.mImgFormatSdcardRight = Utils.findRequiredViewAsType(source, R.id.img_format_sdcard_right, "field 'mImgFormatSdcardRight'", ImageView.class);
    target.mSdcardRecText = Utils.findRequiredViewAsType(source, R.id.sdcard_rec_text, "field 'mSdcardRecText'", TextView.class);
    // The divider views are bound as plain View with no cast, because their fields are declared as
    // View.
    target.mLine14 = Utils.findRequiredView(source, R.id.line_1_4, "field 'mLine14'");
    target.mImgUsbMode = Utils.findRequiredViewAsType(source, R.id.img_usb_mode, "field 'mImgUsbMode'", ImageView.class);
    target.mTextUsbMode = Utils.findRequiredViewAsType(source, R.id.text_usb_mode, "field 'mTextUsbMode'", TextView.class);
    target.mLine15 = Utils.findRequiredView(source, R.id.line_1_5, "field 'mLine15'");
    target.mImgRingVolume = Utils.findRequiredViewAsType(source, R.id.img_ring_volume, "field 'mImgRingVolume'", ImageView.class);
    target.mTextRingVolume = Utils.findRequiredViewAsType(source, R.id.text_ring_volume, "field 'mTextRingVolume'", TextView.class);
    target.mswitchRingVolume = Utils.findRequiredViewAsType(source, R.id.switch_ring_volume, "field 'mswitchRingVolume'", Switch.class);
    // These four views have a click handler but no field on the target, so the found view is
    // stored here only for unbind.
    view = Utils.findRequiredView(source, R.id.text_pir_sensitivity, "method 'click'");
    viewPirSensitivity = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_product_info, "method 'click'");
    viewProductInfo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_intercom_volume, "method 'click'");
    viewIntercomVolume = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_sdcard_rec, "method 'click'");
    viewSdcardRec = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
  }

  /**
   * The target is copied to a local and this.target is nulled before clearing, so a second call
   * hits the null check and throws IllegalStateException.
   */
  @Override
  @CallSuper
  public void unbind() {
    DeviceSetUpActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReturnBack = null;
    target.mToolbar = null;
    target.mSwitchSetupDtimOn = null;
    target.mSwitchSetupLed = null;
    target.mSwitchLightSensitivity = null;
    target.mSwitchUsbMode = null;
    target.mTvSdTotal = null;
    target.mTvSdUser = null;
    target.mTextFormatSdcard = null;
    target.mDevNewInfo = null;
    target.mImgFormatSdcardRight = null;
    target.mSdcardRecText = null;
    target.mLine14 = null;
    target.mImgUsbMode = null;
    target.mTextUsbMode = null;
    target.mLine15 = null;
    target.mImgRingVolume = null;
    target.mTextRingVolume = null;
    target.mswitchRingVolume = null;

    // Each anonymous listener captures the target, so clearing the listeners stops the views from
    // keeping the activity reachable after unbind.
    viewReturnBack.setOnClickListener(null);
    viewReturnBack = null;
    viewFormatSdcard.setOnClickListener(null);
    viewFormatSdcard = null;
    viewPirSensitivity.setOnClickListener(null);
    viewPirSensitivity = null;
    viewProductInfo.setOnClickListener(null);
    viewProductInfo = null;
    viewIntercomVolume.setOnClickListener(null);
    viewIntercomVolume = null;
    viewSdcardRec.setOnClickListener(null);
    viewSdcardRec = null;
  }
}
