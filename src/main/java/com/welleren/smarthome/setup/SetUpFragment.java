/*
 * Shows and edits two switch settings. onViewCreated reads each stored value into its switch, then
 * attaches a listener that writes every change straight back. push_message is kept in Tray
 * AppPreferences with a default of true, and mobile_network_remind is kept through PrefsUtil. The
 * BaseFragment lifecycle hooks are left empty because onViewCreated does all the work.
 */
package com.welleren.smarthome.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.welleren.smarthome.R;
import com.welleren.smarthome.base.BaseFragment;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;

import net.grandcentrix.tray.AppPreferences;

/**
 * The settings page. Each switch shows its stored value and stores every change: "push_message"
 * (Tray, read by PushNotificationHandler) and "mobile_network_remind" (PrefsUtil, read by the
 * live and cloud players).
 */
public class SetUpFragment extends BaseFragment {

    /**
     * The views are looked up here, because BaseFragment runs initViews before it returns the view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every change is saved as soon as it happens, so there is no save step on leaving the
        // page.
        final AppPreferences appPreferences = new AppPreferences(UiUtil.getContext());
        Switch pushSwitch = view.findViewById(R.id.setup_push_message);
        // The value is set before the listener is attached, so showing the stored value does not
        // write it back.
        pushSwitch.setChecked(appPreferences.getBoolean("push_message", true));
        pushSwitch.setOnCheckedChangeListener((button, checked) -> appPreferences.put("push_message", checked));
        Switch remindSwitch = view.findViewById(R.id.setup_mobile_network_remind);
        remindSwitch.setChecked(PrefsUtil.getBoolean("mobile_network_remind"));
        remindSwitch.setOnCheckedChangeListener((button, checked) -> PrefsUtil.putBoolean("mobile_network_remind", checked));
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setup;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void release() {

    }
}
