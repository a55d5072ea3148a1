/*
 * Attaches the Wi-Fi switch screen's layout to its activity fields and forwards taps on five views
 * to the activity's onClick method, which tells them apart by view id. Display-only views are
 * looked up and cast into fields. The tip, the SSID clear icon and the submit button are both
 * fields and click targets, while the back arrow and the password clear icon are only click
 * targets. The held view references let unbind detach each listener; unbind clears the fields and
 * may run only once.
 */
package com.welleren.smarthome.mian.relay;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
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

/**
 * Relay切换Wifi
 */
public class RelaySwitchWifiActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; a null value means the bindings were already
     * cleared.
     */
    private RelaySwitchWifiActivity target;

    private View tipsView;
    private View ssidResetView;
    private View relayBtnView;
    private View returnBackView;
    private View pwdResetView;

    @UiThread
    public RelaySwitchWifiActivity_ViewBinding(RelaySwitchWifiActivity target, View source) {
        this.target = target;

        View view;
        // Each lookup throws if the layout has no view with the id, and the error message quotes
        // the field named in the description.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mRelayRecycle = Utils.findRequiredViewAsType(source, R.id.relay_recycle, "field 'mRelayRecycle'", RecyclerView.class);
        // The divider lines are stored as plain View, so no cast is needed.
        target.mRecycleLine1 = Utils.findRequiredView(source, R.id.recycle_line_1, "field 'mRecycleLine1'");
        target.mRecycleLine2 = Utils.findRequiredView(source, R.id.recycle_line_2, "field 'mRecycleLine2'");
        view = Utils.findRequiredView(source, R.id.relay_tips, "field 'mRelayTips' and method 'onClick'");
        target.mRelayTips = Utils.castView(view, R.id.relay_tips, "field 'mRelayTips'", TextView.class);
        tipsView = view;
        // The debouncing listener ignores quick repeat taps and passes the tapped view so onClick
        // can switch on its id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.mWifiSsid = Utils.findRequiredViewAsType(source, R.id.wifi_ssid, "field 'mWifiSsid'", EditText.class);
        view = Utils.findRequiredView(source, R.id.relay_ssid_reset, "field 'mRelaySsidReset' and method 'onClick'");
        target.mRelaySsidReset = Utils.castView(view, R.id.relay_ssid_reset, "field 'mRelaySsidReset'", ImageView.class);
        ssidResetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.mWifiSsidLine1 = Utils.findRequiredView(source, R.id.wifi_ssid_line_1, "field 'mWifiSsidLine1'");
        target.mWifiSsidLine2 = Utils.findRequiredView(source, R.id.wifi_ssid_line_2, "field 'mWifiSsidLine2'");
        target.mWifiPassword = Utils.findRequiredViewAsType(source, R.id.wifi_password, "field 'mWifiPassword'", EditText.class);
        target.mRelayPwdEyes = Utils.findRequiredViewAsType(source, R.id.relay_pwd_eyes, "field 'mRelayPwdEyes'", CheckBox.class);
        // The listener is attached even though the activity starts this button disabled; Android
        // does not deliver clicks to a disabled view.
        view = Utils.findRequiredView(source, R.id.relay_btn, "field 'mRelayBtn' and method 'onClick'");
        target.mRelayBtn = Utils.castView(view, R.id.relay_btn, "field 'mRelayBtn'", Button.class);
        relayBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // No field holds the back arrow, so this reference is the only one unbind can use to
        // detach it.
        view = Utils.findRequiredView(source, R.id.return_back, "method 'onClick'");
        returnBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.relay_pwd_reset, "method 'onClick'");
        pwdResetView = view;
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
        RelaySwitchWifiActivity target = this.target;
        // A second unbind fails here, before any view is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mRelayRecycle = null;
        target.mRecycleLine1 = null;
        target.mRecycleLine2 = null;
        target.mRelayTips = null;
        target.mWifiSsid = null;
        target.mRelaySsidReset = null;
        target.mWifiSsidLine1 = null;
        target.mWifiSsidLine2 = null;
        target.mWifiPassword = null;
        target.mRelayPwdEyes = null;
        target.mRelayBtn = null;

        // Removing the listeners drops each view's reference to the activity, which every listener
        // captured.
        tipsView.setOnClickListener(null);
        tipsView = null;
        ssidResetView.setOnClickListener(null);
        ssidResetView = null;
        relayBtnView.setOnClickListener(null);
        relayBtnView = null;
        returnBackView.setOnClickListener(null);
        returnBackView = null;
        pwdResetView.setOnClickListener(null);
        pwdResetView = null;
    }
}
