/*
 * Connects ConfigActivity_1's annotated fields and click handler to the views of its layout. The
 * constructor looks up each view by ID and fails if a required view is missing or has the wrong
 * type. Clicks on the next button and the back button go to the activity's onClick through
 * listeners that drop rapid repeat clicks. unbind reverses all of this, clearing the fields and
 * listeners, and may be called only once.
 */
package com.welleren.smarthome.mian.config;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class ConfigActivity_1_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private ConfigActivity_1 target;

  /**
   * Kept so unbind can remove the click listener attached here.
   */
  private View configBtnView;

  private View backView;

  @UiThread
  public ConfigActivity_1_ViewBinding(final ConfigActivity_1 target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mConfigImg11 = Utils.findRequiredViewAsType(source, R.id.config_img_1_1, "field 'mConfigImg11'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.config_1_btn, "field 'mConfig1Btn' and method 'onClick'");
    target.mConfig1Btn = Utils.castView(view, R.id.config_1_btn, "field 'mConfig1Btn'", Button.class);
    configBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.mConfigTextTop = Utils.findRequiredViewAsType(source, R.id.config_text_top, "field 'mConfigTextTop'", TextView.class);
    // The back button has no field in the activity, so only its click listener is bound.
    view = Utils.findRequiredView(source, R.id.return_back, "method 'onClick'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ConfigActivity_1 target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mConfigImg11 = null;
    target.mConfig1Btn = null;
    target.mConfigTextTop = null;

    configBtnView.setOnClickListener(null);
    configBtnView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
