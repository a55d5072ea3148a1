/*
 * Binds ConfigActivity_4 to its layout. The constructor looks up each required view by id and
 * assigns it to the activity's fields. The Start, back and reset views get debouncing click
 * listeners that all forward to the one onClick. unbind reverses this: it clears the fields,
 * removes the listeners and drops the target. A second unbind throws.
 */
package com.welleren.smarthome.mian.config;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class ConfigActivity_4_ViewBinding implements Unbinder {
  private ConfigActivity_4 target;

  /**
   * The three views below are kept only so unbind can detach their listeners.
   */
  private View configBtnView;

  private View returnBackView;

  private View pwdResetView;

  @UiThread
  public ConfigActivity_4_ViewBinding(final ConfigActivity_4 target, View source) {
    this.target = target;

    View view;
    // The required lookups throw when the id is missing from the layout or the view has another
    // type. The message names the field that failed.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mDevPassword = Utils.findRequiredViewAsType(source, R.id.dev_password, "field 'mDevPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.config_4_btn, "field 'mConfig4Btn' and method 'onClick'");
    target.mConfig4Btn = Utils.castView(view, R.id.config_4_btn, "field 'mConfig4Btn'", Button.class);
    configBtnView = view;
    // The debouncing listener ignores repeat clicks that arrive before it re-enables itself, then
    // calls onClick, which switches on the view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mPwdEyes = Utils.findRequiredViewAsType(source, R.id.config_pwd_eyes_4, "field 'mPwdEyes'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.return_back, "method 'onClick'");
    returnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.config_pwd_reset_4, "method 'onClick'");
    pwdResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ConfigActivity_4 target = this.target;
    // A second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mDevPassword = null;
    target.mConfig4Btn = null;
    target.mPwdEyes = null;

    // Removing listeners drops the anonymous classes, which hold target, from the views.
    configBtnView.setOnClickListener(null);
    configBtnView = null;
    returnBackView.setOnClickListener(null);
    returnBackView = null;
    pwdResetView.setOnClickListener(null);
    pwdResetView = null;
  }
}
