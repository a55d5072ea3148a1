/*
 * Binds ConfigActivity_5 to its layout. The constructor assigns each required view to the
 * activity's fields, failing if an id is missing or has the wrong type. The reset icon, confirm
 * button and back view get debouncing listeners that forward to the one onClick, which switches on
 * the view id. unbind nulls the target's fields and removes those three listeners. Calling it
 * twice throws. The field list here must stay in step with the @BindView fields in
 * ConfigActivity_5, since each lookup names its field in its failure message.
 */
package com.welleren.smarthome.mian.config;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class ConfigActivity_5_ViewBinding implements Unbinder {
  private ConfigActivity_5 target;

  /**
   * The reset, confirm and back views are kept only so unbind can detach their click listeners.
   */
  private View pwdResetView;

  private View configBtnView;

  private View returnBackView;

  @UiThread
  public ConfigActivity_5_ViewBinding(final ConfigActivity_5 target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mConfigImg51 = Utils.findRequiredViewAsType(source, R.id.config_img_5_1, "field 'mConfigImg51'", ImageView.class);
    // This view is both the mPwdReset field and a click target, so a single lookup serves both.
    // The castView call checks that it is an ImageView.
    view = Utils.findRequiredView(source, R.id.config_pwd_reset_5, "field 'mPwdReset' and method 'onClick'");
    target.mPwdReset = Utils.castView(view, R.id.config_pwd_reset_5, "field 'mPwdReset'", ImageView.class);
    pwdResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mDevNickName = Utils.findRequiredViewAsType(source, R.id.dev_nickName, "field 'mDevNickName'", EditText.class);
    target.mDevNickNameTips = Utils.findRequiredViewAsType(source, R.id.dev_nickName_tips, "field 'mDevNickNameTips'", TextView.class);
    target.mResult = Utils.findRequiredViewAsType(source, R.id.config_5_result, "field 'mResult'", TextView.class);
    view = Utils.findRequiredView(source, R.id.config_5_btn, "field 'mConfig5Btn' and method 'onClick'");
    target.mConfig5Btn = Utils.castView(view, R.id.config_5_btn, "field 'mConfig5Btn'", Button.class);
    configBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The lines are plain Views, so no cast is needed; the lookup still fails if the id is absent.
    target.mLine1 = Utils.findRequiredView(source, R.id.line_1, "field 'mLine1'");
    target.mLine2 = Utils.findRequiredView(source, R.id.line_2, "field 'mLine2'");
    view = Utils.findRequiredView(source, R.id.return_back, "method 'onClick'");
    returnBackView = view;
    // Back is click-only and has no field, so only this reference keeps it for unbind.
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
    ConfigActivity_5 target = this.target;
    // target is cleared before the fields, so a second call is refused.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mConfigImg51 = null;
    target.mPwdReset = null;
    target.mDevNickName = null;
    target.mDevNickNameTips = null;
    target.mResult = null;
    target.mConfig5Btn = null;
    target.mLine1 = null;
    target.mLine2 = null;

    // Removing listeners drops the anonymous classes, which hold the activity, from the views.
    pwdResetView.setOnClickListener(null);
    pwdResetView = null;
    configBtnView.setOnClickListener(null);
    configBtnView = null;
    returnBackView.setOnClickListener(null);
    returnBackView = null;
  }
}
