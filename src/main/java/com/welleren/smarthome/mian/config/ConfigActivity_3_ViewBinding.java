/*
 * Binds ConfigActivity_3 to its inflated layout. The constructor looks up seventeen views by id
 * and writes them into the activity's fields. Seven clickable views, five of them also stored as
 * fields, are given listeners that all call the activity's single onClick, which then switches on
 * the view id. unbind clears the fields, removes the listeners, and throws if called twice.
 */
package com.welleren.smarthome.mian.config;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welleren.smarthome.R;

public class ConfigActivity_3_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind. unbind uses this field to refuse a second call.
     */
    private ConfigActivity_3 target;

    /**
     * These are references to the clickable views only. They exist so unbind can remove their
     * listeners, and they are not read anywhere else.
     */
    private View config3BtnView;
    private View ssidResetView;
    private View config3TipsView;
    private View config3ApView;
    private View returnBackView;
    private View pwdResetWifiView;
    private View pwdResetApView;

    @UiThread
    public ConfigActivity_3_ViewBinding(ConfigActivity_3 target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view is not of the given
        // class. The string names the field in that error message.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mWifiPassword = Utils.findRequiredViewAsType(source, R.id.wifi_password,
                "field 'mWifiPassword'", EditText.class);
        target.mWifiSsid = Utils.findRequiredViewAsType(source, R.id.wifi_ssid,
                "field 'mWifiSsid'", EditText.class);

        View view;
        view = Utils.findRequiredView(source, R.id.config_3_btn, "field 'mConfig3Btn' and method 'onClick'");
        target.mConfig3Btn = Utils.castView(view, R.id.config_3_btn, "field 'mConfig3Btn'", Button.class);
        config3BtnView = view;
        // The debounced listener ignores a tap that arrives while the previous one is still
        // pending, so one fast double tap on the connect button opens ConfigActivity_4 once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.mConfig3Recycle = Utils.findRequiredViewAsType(source, R.id.config_3_recycle,
                "field 'mConfig3Recycle'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.config_ssid_reset_3, "field 'mSsidReset' and method 'onClick'");
        target.mSsidReset = Utils.castView(view, R.id.config_ssid_reset_3, "field 'mSsidReset'", ImageView.class);
        ssidResetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.mPwdEyes = Utils.findRequiredViewAsType(source, R.id.config_pwd_eyes_4,
                "field 'mPwdEyes'", CheckBox.class);
        view = Utils.findRequiredView(source, R.id.config_3_tips, "field 'mConfig3Tips' and method 'onClick'");
        target.mConfig3Tips = Utils.castView(view, R.id.config_3_tips, "field 'mConfig3Tips'", TextView.class);
        config3TipsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // Divider lines are stored as plain View, since they are only shown or hidden.
        target.mWifiSsidLine1 = Utils.findRequiredView(source, R.id.wifi_ssid_line_1, "field 'mWifiSsidLine1'");
        target.mWifiSsidLine2 = Utils.findRequiredView(source, R.id.wifi_ssid_line_2, "field 'mWifiSsidLine2'");
        target.mRecycleLine1 = Utils.findRequiredView(source, R.id.recycle_line_1, "field 'mRecycleLine1'");
        target.mRecycleLine2 = Utils.findRequiredView(source, R.id.recycle_line_2, "field 'mRecycleLine2'");
        target.mWifiModeContent = Utils.findRequiredViewAsType(source, R.id.wifi_mode_content,
                "field 'mWifiModeContent'", ConstraintLayout.class);
        target.mApPassword = Utils.findRequiredViewAsType(source, R.id.ap_password,
                "field 'mApPassword'", EditText.class);
        target.mApModeContent = Utils.findRequiredViewAsType(source, R.id.ap_mode_content,
                "field 'mApModeContent'", ConstraintLayout.class);
        view = Utils.findRequiredView(source, R.id.config_3_ap, "field 'mConfig3Ap' and method 'onClick'");
        target.mConfig3Ap = Utils.castView(view, R.id.config_3_ap, "field 'mConfig3Ap'", ImageView.class);
        config3ApView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.mPwdEyeWithAp = Utils.findRequiredViewAsType(source, R.id.config_pwd_eyes_ap,
                "field 'mPwdEyeWithAp'", CheckBox.class);
        // return_back and the two password clear buttons are only listened to and have no field in
        // the activity, so onClick tells them apart by id alone.
        view = Utils.findRequiredView(source, R.id.return_back, "method 'onClick'");
        returnBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.config_pwd_reset_4, "method 'onClick'");
        pwdResetWifiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.config_pwd_reset_ap, "method 'onClick'");
        pwdResetApView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ConfigActivity_3 target = this.target;
        // Reading and clearing target first makes a repeat call fail before it touches anything.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Once the fields are null, any later access from the activity, such as the handler
        // reaching views after destroy, would fail. The handler's finishing and destroyed check
        // guards against that.
        target.mToolbar = null;
        target.mWifiPassword = null;
        target.mWifiSsid = null;
        target.mConfig3Btn = null;
        target.mConfig3Recycle = null;
        target.mSsidReset = null;
        target.mPwdEyes = null;
        target.mConfig3Tips = null;
        target.mWifiSsidLine1 = null;
        target.mWifiSsidLine2 = null;
        target.mRecycleLine1 = null;
        target.mRecycleLine2 = null;
        target.mWifiModeContent = null;
        target.mApPassword = null;
        target.mApModeContent = null;
        target.mConfig3Ap = null;
        target.mPwdEyeWithAp = null;

        // Detaching the listeners removes their reference to the activity, so views kept alive
        // elsewhere do not keep the activity alive.
        config3BtnView.setOnClickListener(null);
        config3BtnView = null;
        ssidResetView.setOnClickListener(null);
        ssidResetView = null;
        config3TipsView.setOnClickListener(null);
        config3TipsView = null;
        config3ApView.setOnClickListener(null);
        config3ApView = null;
        returnBackView.setOnClickListener(null);
        returnBackView = null;
        pwdResetWifiView.setOnClickListener(null);
        pwdResetWifiView = null;
        pwdResetApView.setOnClickListener(null);
        pwdResetApView = null;
    }
}
