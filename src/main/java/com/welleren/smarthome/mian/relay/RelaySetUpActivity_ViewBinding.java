/*
 * Connects the relay setup screen's layout to its activity. The constructor looks up each required
 * view in the given root, stores the typed views in the activity's fields, and sends taps on eight
 * views to the activity's single click method. It keeps its own references to those eight
 * clickable views so unbind can detach their listeners later. The constructor runs on the UI
 * thread before the activity reads any bound field, and unbind may be called only once.
 */
package com.welleren.smarthome.mian.relay;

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

public class RelaySetUpActivity_ViewBinding implements Unbinder {
    /**
     * Holds the activity from construction until unbind; a null value means the bindings were
     * already cleared.
     */
    private RelaySetUpActivity target;

    /**
     * Each of these keeps one clickable view so unbind can remove its listener. Three of them
     * (text nickname, share, text switch wifi) have no activity field and are reachable only here.
     */
    private View returnBackView;
    private View nickNameView;
    private View upgradeFwverView;
    private View upgradeTimeZoneView;
    private View switchWifiView;
    private View textNickNameView;
    private View shareView;
    private View textSwitchWifiView;

    @UiThread
    public RelaySetUpActivity_ViewBinding(RelaySetUpActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws an exception that quotes this description if the layout has no
        // view with this id, so a renamed or removed view fails at bind time rather than later as
        // a null field.
        view = Utils.findRequiredView(source, R.id.return_back, "field 'mReturnBack' and method 'click'");
        // castView checks the same view against ImageView and names the field if the type does not
        // match.
        target.mReturnBack = Utils.castView(view, R.id.return_back, "field 'mReturnBack'", ImageView.class);
        returnBackView = view;
        // The debouncing listener ignores quick repeat taps. It passes the tapped view to the
        // activity's click method so the method can tell which control was pressed.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
        // Views that are only displayed are looked up and cast in one step and get no listener.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mTvRelayDidNum = Utils.findRequiredViewAsType(source, R.id.tv_relay_did_num, "field 'mTvRelayDidNum'", TextView.class);
        target.mTvRelayMcu = Utils.findRequiredViewAsType(source, R.id.tv_relay_mcu, "field 'mTvRelayMcu'", TextView.class);
        target.mTvRelayMac = Utils.findRequiredViewAsType(source, R.id.tv_relay_mac, "field 'mTvRelayMac'", TextView.class);
        target.mTvRelaySignal = Utils.findRequiredViewAsType(source, R.id.tv_relay_signal, "field 'mTvRelaySignal'", TextView.class);
        target.mIvRelaySignal = Utils.findRequiredViewAsType(source, R.id.iv_relay_signal, "field 'mIvRelaySignal'", ImageView.class);
        // The nickname value view is both a field and a click target, while the nickname label
        // further down is only a click target. Both go to the same click method.
        view = Utils.findRequiredView(source, R.id.tv_relay_nickName, "field 'mTvRelayNickName' and method 'click'");
        target.mTvRelayNickName = Utils.castView(view, R.id.tv_relay_nickName, "field 'mTvRelayNickName'", TextView.class);
        nickNameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.upgrade_relay_FWVER, "field 'mUpgradeRelayFWVER' and method 'click'");
        target.mUpgradeRelayFWVER = Utils.castView(view, R.id.upgrade_relay_FWVER, "field 'mUpgradeRelayFWVER'", TextView.class);
        upgradeFwverView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
        target.mTvRelayFWVER = Utils.findRequiredViewAsType(source, R.id.tv_relay_FWVER, "field 'mTvRelayFWVER'", TextView.class);
        target.mNewRelayFWVER = Utils.findRequiredViewAsType(source, R.id.new_relay_FWVER, "field 'mNewRelayFWVER'", TextView.class);
        view = Utils.findRequiredView(source, R.id.upgrade_time_zone, "field 'mUpgradeTimeZone' and method 'click'");
        target.mUpgradeTimeZone = Utils.castView(view, R.id.upgrade_time_zone, "field 'mUpgradeTimeZone'", TextView.class);
        upgradeTimeZoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
        target.mTvTimeZone = Utils.findRequiredViewAsType(source, R.id.tv_time_zone, "field 'mTvTimeZone'", TextView.class);
        target.mNewTimeZone = Utils.findRequiredViewAsType(source, R.id.new_time_zone, "field 'mNewTimeZone'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_switch_wifi, "field 'mTvSwitchWifi' and method 'click'");
        target.mTvSwitchWifi = Utils.castView(view, R.id.tv_switch_wifi, "field 'mTvSwitchWifi'", TextView.class);
        switchWifiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
        // No field is set here, so the activity sees this label only through the click it
        // forwards.
        view = Utils.findRequiredView(source, R.id.text_relay_nickName, "method 'click'");
        textNickNameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.relay_share, "method 'click'");
        shareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.text_switch_wifi, "method 'click'");
        textSwitchWifiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copying the target to a local and nulling this.target first makes a second unbind throw
        // IllegalStateException instead of touching cleared views.
        RelaySetUpActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After unbind, activity code that reads these fields gets null.
        target.mReturnBack = null;
        target.mToolbar = null;
        target.mTvRelayDidNum = null;
        target.mTvRelayMcu = null;
        target.mTvRelayMac = null;
        target.mTvRelaySignal = null;
        target.mIvRelaySignal = null;
        target.mTvRelayNickName = null;
        target.mUpgradeRelayFWVER = null;
        target.mTvRelayFWVER = null;
        target.mNewRelayFWVER = null;
        target.mUpgradeTimeZone = null;
        target.mTvTimeZone = null;
        target.mNewTimeZone = null;
        target.mTvSwitchWifi = null;

        // Each listener captured the target, so removing it cuts the view's reference back to the
        // activity. The view fields are then cleared as well.
        returnBackView.setOnClickListener(null);
        returnBackView = null;
        nickNameView.setOnClickListener(null);
        nickNameView = null;
        upgradeFwverView.setOnClickListener(null);
        upgradeFwverView = null;
        upgradeTimeZoneView.setOnClickListener(null);
        upgradeTimeZoneView = null;
        switchWifiView.setOnClickListener(null);
        switchWifiView = null;
        textNickNameView.setOnClickListener(null);
        textNickNameView = null;
        shareView.setOnClickListener(null);
        shareView = null;
        textSwitchWifiView.setOnClickListener(null);
        textSwitchWifiView = null;
    }
}
