/*
 * Connects the views of LivePlayerActivity's layout to its fields and routes taps on ten of them
 * to target.click(v). The constructor looks up each id in source, casts the result to the expected
 * widget type and stores it on the target. For clickable views it also keeps the View in a field
 * of this class and sets a DebouncingOnClickListener on it. unbind undoes all of this: it drops
 * the target, nulls every field it set and removes the click listeners, and it may be called only
 * once.
 */
package com.welleren.smarthome.mian.live;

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
import com.welleren.smarthome.mian.live.player.PlayerPanel;

public class LivePlayerActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; a null value marks the binding as already
   * released.
   */
  private LivePlayerActivity target;

  /**
   * Kept only so that unbind can remove the click listener again; the nine fields below serve the
   * same purpose for the other clickable views.
   */
  private View returnBackView;

  private View deviceSetView;

  private View shareView;

  private View snapView;

  private View talkView;

  private View recView;

  private View videoScaleView;

  private View videoSceneView;

  private View videoHistroyView;

  private View videoAudioView;

  @UiThread
  public LivePlayerActivity_ViewBinding(final LivePlayerActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method and is used only in the failure message.
    view = Utils.findRequiredView(source, R.id.return_back, "field 'mReturnBack' and method 'click'");
    target.mReturnBack = Utils.castView(view, R.id.return_back, "field 'mReturnBack'", ImageView.class);
    returnBackView = view;
    // The debouncing listener drops a tap that arrives while an earlier one is still being
    // handled. All ten clickable views call the same target.click, so the view passed in is the
    // only way to tell which control was tapped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    // Display-only views use findRequiredViewAsType, which does the lookup and the cast in one
    // step; no View is kept here because there is no listener to remove later.
    target.mToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'mToolbarTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.device_set, "field 'mDeviceSet' and method 'click'");
    target.mDeviceSet = Utils.castView(view, R.id.device_set, "field 'mDeviceSet'", ImageView.class);
    deviceSetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    target.mRedPoint = Utils.findRequiredViewAsType(source, R.id.red_point, "field 'mRedPoint'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.share, "field 'mShare' and method 'click'");
    target.mShare = Utils.castView(view, R.id.share, "field 'mShare'", ImageView.class);
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mLiveRemind = Utils.findRequiredViewAsType(source, R.id.live_remind, "field 'mLiveRemind'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_snap, "field 'mIvSnap' and method 'click'");
    target.mIvSnap = Utils.castView(view, R.id.iv_snap, "field 'mIvSnap'", ImageView.class);
    snapView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_talk, "field 'mIvTalk' and method 'click'");
    target.mIvTalk = Utils.castView(view, R.id.iv_talk, "field 'mIvTalk'", ImageView.class);
    talkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_rec, "field 'mIvRec' and method 'click'");
    target.mIvRec = Utils.castView(view, R.id.iv_rec, "field 'mIvRec'", ImageView.class);
    recView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.video_scale, "field 'mVideoScale' and method 'click'");
    target.mVideoScale = Utils.castView(view, R.id.video_scale, "field 'mVideoScale'", ImageView.class);
    videoScaleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.video_scene, "field 'mVideoScene' and method 'click'");
    target.mVideoScene = Utils.castView(view, R.id.video_scene, "field 'mVideoScene'", ImageView.class);
    videoSceneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.video_histroy, "field 'mVideoHistroy' and method 'click'");
    target.mVideoHistroy = Utils.castView(view, R.id.video_histroy, "field 'mVideoHistroy'", ImageView.class);
    videoHistroyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.video_audio, "field 'mVideoAudio' and method 'click'");
    target.mVideoAudio = Utils.castView(view, R.id.video_audio, "field 'mVideoAudio'", ImageView.class);
    videoAudioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.click(v);
      }
    });
    // mPlayerPanel is typed as PlayerPanel, so the layout element with id player_panel must be
    // that class or a subclass of it.
    target.mPlayerPanel = Utils.findRequiredViewAsType(source, R.id.player_panel, "field 'mPlayerPanel'", PlayerPanel.class);
    target.mPlayerLoadingImg = Utils.findRequiredViewAsType(source, R.id.player_loading_img, "field 'mPlayerLoadingImg'", ImageView.class);
    target.mIvSnapPhoto = Utils.findRequiredViewAsType(source, R.id.iv_snap_photo, "field 'mIvSnapPhoto'", ImageView.class);
    target.mLowPowerStatus = Utils.findRequiredViewAsType(source, R.id.low_power_status, "field 'mLowPowerStatus'", ImageView.class);
    target.mWifiSignalStatus = Utils.findRequiredViewAsType(source, R.id.wifi_signal_status, "field 'mWifiSignalStatus'", ImageView.class);
    target.mKbps = Utils.findRequiredViewAsType(source, R.id.kbps, "field 'mKbps'", TextView.class);
    target.mIvAP = Utils.findRequiredViewAsType(source, R.id.iv_ap, "field 'mIvAP'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LivePlayerActivity target = this.target;
    // A second call to unbind throws here, before any field or listener is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the check above trips on any later call.
    this.target = null;

    // Nulling the target's fields lets the views be released with the layout while the activity
    // object lives on.
    target.mReturnBack = null;
    target.mToolbarTitle = null;
    target.mDeviceSet = null;
    target.mRedPoint = null;
    target.mShare = null;
    target.mToolbar = null;
    target.mLiveRemind = null;
    target.mIvSnap = null;
    target.mIvTalk = null;
    target.mIvRec = null;
    target.mVideoScale = null;
    target.mVideoScene = null;
    target.mVideoHistroy = null;
    target.mVideoAudio = null;
    target.mPlayerPanel = null;
    target.mPlayerLoadingImg = null;
    target.mIvSnapPhoto = null;
    target.mLowPowerStatus = null;
    target.mWifiSignalStatus = null;
    target.mKbps = null;
    target.mIvAP = null;

    // Removing the listeners detaches the anonymous classes, which hold the target, from the
    // views.
    returnBackView.setOnClickListener(null);
    returnBackView = null;
    deviceSetView.setOnClickListener(null);
    deviceSetView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    snapView.setOnClickListener(null);
    snapView = null;
    talkView.setOnClickListener(null);
    talkView = null;
    recView.setOnClickListener(null);
    recView = null;
    videoScaleView.setOnClickListener(null);
    videoScaleView = null;
    videoSceneView.setOnClickListener(null);
    videoSceneView = null;
    videoHistroyView.setOnClickListener(null);
    videoHistroyView = null;
    videoAudioView.setOnClickListener(null);
    videoAudioView = null;
  }
}
