/*
 * Shows and edits the settings of a relay device over a DoorBell connection. initData restores the
 * Device, connects and shows a spinner, and onPlayerEvent then drives a fixed sequence: a
 * successful connect stores the reported status and queries the client count, an admin login
 * follows with a stored or typed password, and only a successful login fills the views. Taps
 * rename the device, sync its time zone, start a firmware upgrade, or open the share and Wi-Fi
 * screens, which reuse this connection through App.doorBell. The waitingForResult flag keeps
 * onStop from disconnecting while those screens run, and onStart reconnects after a real stop.
 */
package com.welleren.smarthome.mian.relay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.util.ActivityStack;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.DevStatus;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.common.App;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.mian.DeviceFragment;
import com.welleren.smarthome.mian.live.setup.DeviceSetUpActivity;
import com.welleren.smarthome.mian.live.share.ShareActivity;
import com.welleren.smarthome.ui.customDialog.InputDialog;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.bellaLio.DoorBell;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RelaySetUpActivity extends BaseActivity {

    @BindView(R.id.iv_relay_signal)
    ImageView mIvRelaySignal;
    @BindView(R.id.new_relay_FWVER)
    TextView mNewRelayFWVER;
    @BindView(R.id.new_time_zone)
    TextView mNewTimeZone;
    @BindView(R.id.return_back)
    ImageView mReturnBack;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.tv_relay_did_num)
    TextView mTvRelayDidNum;
    @BindView(R.id.tv_relay_signal)
    TextView mTvRelaySignal;
    @BindView(R.id.tv_relay_FWVER)
    TextView mTvRelayFWVER;
    @BindView(R.id.tv_relay_mac)
    TextView mTvRelayMac;
    @BindView(R.id.tv_relay_mcu)
    TextView mTvRelayMcu;
    @BindView(R.id.tv_relay_nickName)
    TextView mTvRelayNickName;
    @BindView(R.id.tv_switch_wifi)
    TextView mTvSwitchWifi;
    @BindView(R.id.tv_time_zone)
    TextView mTvTimeZone;
    @BindView(R.id.upgrade_relay_FWVER)
    TextView mUpgradeRelayFWVER;
    @BindView(R.id.upgrade_time_zone)
    TextView mUpgradeTimeZone;
    /**
     * Admin password reused by promptPasswordLogin. A rejected login resets it to null, so the
     * next prompt asks the user again instead of resending it.
     */
    private String devicePassword;
    private Device device;
    private DoorBell doorBell;
    /**
     * Set when a child screen is opened. While it is true, onStop leaves the connection up;
     * onStart clears it on return.
     */
    private boolean waitingForResult;
    private ProgressDialog progressDialog;
    /**
     * Firmware version the device offers; a non-empty value shows the upgrade row.
     */
    private String upgradeVersion;
    private String timeZone;
    /**
     * -100000 marks signal strength as not yet reported. showDeviceInfo shows "(RSSI Unknown)" for
     * it and for any positive value.
     */
    private int rssi=-100000;
    private String ssid="";
    /**
     * initData already connects, so onStart skips reconnecting on the first start.
     */
    private boolean firstStart=true;
    @Override
    protected void initViews() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // initData reads the device back from this key after the activity is recreated.
        outState.putSerializable("DEVICE", device);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(mToolbar);
        // Registered before connecting so the connect events reach onPlayerEvent. onStart checks
        // registration first, so it never registers a second time.
        EventBus.getDefault().register(this);
        if (savedInstanceState != null) {
            device = (Device) savedInstanceState.getSerializable("DEVICE");
        } else {
            device = (Device) getIntent().getSerializableExtra("DEVICE");
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // device comes from the intent or saved state. The DoorBell is built for its type and
        // linked to it before connect.
        doorBell = new DoorBell(device.devType);
        doorBell.mDevice = device;
        doorBell.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Reconnect only after a real stop, because onStop disconnects unless a child screen was
        // waiting. Skipping while connected or connecting avoids a second connect.
        if(!firstStart&&!doorBell.isConnected()&&!doorBell.isConnecting()){
            doorBell.connect();
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        }
        // Returning from a child screen ends the wait, so the next onStop disconnects again.
        waitingForResult=false;
        firstStart=false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The share and Wi-Fi screens use this same DoorBell through App.doorBell, so it must stay
        // connected while they run.
        if (!waitingForResult) {
            doorBell.disConnect();
        }
    }

    @Override
    protected void release(){
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Clears the shared reference handed to child screens before the DoorBell is destroyed.
        App.doorBell = null;
        doorBell.destroy();
    }
    @Override
    public void finish() {
        super.finish();
        // Slides this screen out to the right. onActivityResult calls super.finish to close
        // without this animation.
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
    }

    /**
     * Runs on the main thread at priority 80, so it can update views directly; the null check
     * drops events that arrive without a DoorBell.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 80)
    public void onPlayerEvent(DeviceRecord message) {
        if (doorBell == null)
            return;
        // Type 1 carries connect outcomes checked against DoorBell codes, 2 the admin login
        // result, 13 an abnormal state, and 14 the answer to a status query.
        switch (message.type) {
            case 1:
                int level = message.level;
                String title = "";
                // A non-empty title is padded with two spaces before the error text, e.g. "Door"
                // becomes "Door  ".
                if (message.title != null && !message.title.equals("")) {
                    title = message.title + "  ";
                }
                // Only success continues the login sequence. Every other level ends in a dialog
                // whose confirm closes the screen.
                if (level == DoorBell.CONNECT_SUCC) {
                    onStatusReceived(message.deviceStatus);
                } else if (level == DoorBell.CONNECT_NOT_ONLINE) {
                    showErrorDialog(getString(R.string.device_not_online));
                } else if (level == DoorBell.ERROR_P2P_LOGIN_MAX_USERS) {
                    showError(title + UiUtil.getContext().getString(R.string.login_max_error));
                } else if (level == DoorBell.ERROR_P2P_INVALID_SHARE_CODE) {
                    showError(title + UiUtil.getContext().getString(R.string.verift_error));
                } else if (level == DoorBell.ERROR_P2P_MAX_VERIFY_USER) {
                    showError(title + UiUtil.getContext().getString(R.string.verify_max_error));
                } else {
                    showErrorDialog(title + UiUtil.getContext().getString(R.string.device_connect_failed));
                }
                break;
            case 2:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Level 0 means the admin password was accepted, and only then are the device
                // views filled.
                boolean adminOk = message.level == 0;
                if (adminOk) {
                    showDeviceInfo();
                } else {
                    devicePassword = null;
                    UiUtil.showToast(getString(R.string.connect_device_pwd_error),false);
                }
                break;
            case 13:
                LogUtil.logError("RelaySetUpActivity", " PLAYABNORMAL ",false);
                showErrorDialog(getString(R.string.device_state_error));
                break;
            case 14:
                // A positive level names the attribute being answered, and only the client-count
                // reply requested in onStatusReceived is handled. A non-positive level means the
                // query failed.
                if (message.level > 0) {
                    if (message.level == DoorBell.P2P_ATTR_CLIENT) {
                        try {
                            // subtitle holds JSON such as {"client":1}. More than one connected
                            // client stops the login with a toast, and a malformed reply falls
                            // through to the login.
                            JSONObject jsonObject = new JSONObject(message.subtitle);
                            int client = jsonObject.getInt("client");
                            if (client > 1) {
                                UiUtil.showToast(getString(R.string.relay_error_many_prople),false);
                            } else {
                                promptPasswordLogin();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            promptPasswordLogin();
                        }
                    }
                } else {
                    UiUtil.showToast(getString(R.string.p2p_operate_fail),false);
                }
                break;
            default:
                break;
        }
    }
    private void setFirmwareVisibility(int visibility) {
        mUpgradeRelayFWVER.setVisibility(visibility);
        mNewRelayFWVER.setVisibility(visibility);
    }
    private void setTimeZoneVisibility(int visibility) {
        mUpgradeTimeZone.setVisibility(visibility);
        mNewTimeZone.setVisibility(visibility);
    }
    /**
     * Sends the remembered password without asking. Otherwise it shows a password dialog that
     * neither an outside touch nor back can dismiss, and whose cancel closes the screen.
     */
    private void promptPasswordLogin() {
        if (devicePassword != null && !devicePassword.equals("")) {
            doorBell.adminLogin(devicePassword);
        } else {
            InputDialog dialog = new InputDialog(this)
                    .setTitleText(getString(R.string.device_pwd))
                    .setHint(getString(R.string.pwd))
                    .setOutsideTouchCancelable(false)
                    .setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)
                    .setConfirmListener(text -> onPasswordEntered(text))
                    .setCancelListener(() -> onPasswordCancelled());
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void onPasswordEntered(String password) {
        // The spinner reappears while the login result (event type 2) is awaited.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        devicePassword = password;
        if (devicePassword != null && !devicePassword.equals("")) {
            doorBell.adminLogin(devicePassword);
        } else {
            // An empty entry sends nothing: the password title is shown as a toast and the spinner
            // is hidden.
            UiUtil.showToast(getString(R.string.device_pwd),false);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void onPasswordCancelled() {
        finish();
    }

    /**
     * Copies the reported status into device and saves it, keeping rssi, ssid and upgradeVersion
     * in fields for showDeviceInfo. Null version and MAC strings are stored as empty.
     */
    private void onStatusReceived(DevStatus devStatus){
        LogUtil.logInfo("RelaySetUpActivity","connectSuccess !");
        if (devStatus != null) {
            device.setSoftwareVersion((devStatus.sw_ver == null ? "" : devStatus.sw_ver));
            device.setMacAddress((devStatus.mac == null ? "" : devStatus.mac));
            device.setTimeZone(devStatus.tz);
            device.setDtimOn(devStatus.b_dtim_on);
            device.setMcuVer(devStatus.mcu_ver);
            upgradeVersion=devStatus.upg_ver;
            rssi=devStatus.rssi;
            ssid=devStatus.ssid;
            DeviceDbManager.getInstance().saveDevice(device);
        }
        // The client count is queried even when no status came with the event; its answer arrives
        // as event type 14.
        doorBell.getStatuByKey(DoorBell.P2P_ATTR_CLIENT, 0);
    }

    private void showDeviceInfo(){
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // devCode is expected as three dash-separated parts, and only the middle one is shown,
        // e.g. "A-123456-B" shows "123456". Any other shape leaves the view unchanged.
        String[] codeParts = device.devCode.split("-");
        if (codeParts.length == 3) {
            mTvRelayDidNum.setText(codeParts[1]);
        }
        mTvRelayMcu.setText(device.mcuVer);
        mTvRelayMac.setText(device != null ? device.macAddress  : "");

        mTvRelayNickName.setText(device.devNickName);
        mTvRelayFWVER.setText(device.softwareVersion);

        mTvSwitchWifi.setText(ssid==null?"":ssid);

        // The phone's time zone, kept in a field so the sync dialog can send it to the device.
        timeZone = DeviceUtils.getTimeZone();

        LogUtil.logInfo("RelaySetUpActivity","mTimeZone" + timeZone);
        LogUtil.logInfo("RelaySetUpActivity",
                "mDevice.getTimeZone()" + (device==null||device.getTimeZone() == null? "" : device.getTimeZone()));
        mTvTimeZone.setText(device==null||device.getTimeZone() == null ? "" : device.getTimeZone());

        // The sync row appears only when the device's zone differs from the phone's. It is hidden
        // again only after a successful set.
        if (device.getTimeZone() != null &&
                !device.getTimeZone().equals(timeZone)) {
            setTimeZoneVisibility(View.VISIBLE);
        }
        mTvRelayFWVER.setText(device.softwareVersion);
        if (upgradeVersion != null && !upgradeVersion.equals("")) {
            setFirmwareVisibility(View.VISIBLE);
        }

        // Only readings of 0 or below are drawn; the sentinel and positive numbers show as
        // unknown.
        if(rssi!=-100000&&rssi <= 0){
            mIvRelaySignal.setVisibility(View.VISIBLE);
            mTvRelaySignal.setText(String.format(Locale.getDefault(),"(RSSI %d)",rssi));
            // Six levels choose among drawables signal_0 to signal_5, each with its own text
            // color.
            final int level = rssiToLevel(rssi,6);
            switch (level) {
                case 0:
                    mIvRelaySignal.setBackground(getResources().getDrawable(R.drawable.signal_0));
                    mTvRelaySignal.setTextColor(Color.parseColor("#FF0000"));
                    break;
                case 1:
                    mIvRelaySignal.setBackground(getResources().getDrawable(R.drawable.signal_1));
                    mTvRelaySignal.setTextColor(Color.parseColor("#FF4500"));
                    break;
                case 2:
                    mIvRelaySignal.setBackground(getResources().getDrawable(R.drawable.signal_2));
                    mTvRelaySignal.setTextColor(Color.parseColor("#EEC900"));
                    break;
                case 3:
                    mIvRelaySignal.setBackground(getResources().getDrawable(R.drawable.signal_3));
                    mTvRelaySignal.setTextColor(Color.parseColor("#EEDC82"));
                    break;
                case 4:
                    mIvRelaySignal.setBackground(getResources().getDrawable(R.drawable.signal_4));
                    mTvRelaySignal.setTextColor(Color.parseColor("#7FFF00"));
                    break;
                case 5:
                    mIvRelaySignal.setBackground(getResources().getDrawable(R.drawable.signal_5));
                    mTvRelaySignal.setTextColor(Color.parseColor("#76EE00"));
                    break;
                default:
                    break;
            }
        }
        else{
            mIvRelaySignal.setVisibility(View.GONE);
            mTvRelaySignal.setText("(RSSI Unknown)");
        }
    }

    /**
     * Used for the login-limit and verification errors; it only forwards to showErrorDialog.
     */
    private void showError(String error) {
        showErrorDialog(error);
    }

    /**
     * A single-button dialog that can't be cancelled; its confirm closes the screen, so each
     * connection error ends the session.
     */
    private void showErrorDialog(String message) {
        MessageDialog dialog = new MessageDialog(this)
                .setHideCancel(true)
                .setOutsideTouchCancelable(false)
                .setTitleText(getString(R.string.remind))
                .setMessage(message)
                .setListener(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmClick() {
                        finish();
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_relay_setup_info;
    }

    @OnClick({R.id.relay_share, R.id.tv_relay_nickName, R.id.text_relay_nickName,
            R.id.tv_switch_wifi, R.id.text_switch_wifi, R.id.upgrade_relay_FWVER,
            R.id.return_back, R.id.upgrade_time_zone})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.return_back:
                // Disabled first so repeated taps during the exit animation don't call finish
                // again.
                mReturnBack.setClickable(false);
                finish();
                break;
            case R.id.upgrade_time_zone:
                // Acts only while the sync row is visible, that is, while the two zones differ.
                if (mNewTimeZone.getVisibility() == View.VISIBLE) {
                    new MessageDialog(this)
                            .setTitleText(getString(R.string.remind))
                            .setMessage(getString(R.string.dev_setup_time_zone_set))
                            .setListener(new MessageDialog.MessageDialogListener() {
                                @Override
                                public void onConfirmClick() {
                                    // Views, device and database change only if the device accepts
                                    // the new zone.
                                    if (doorBell.setTimeZone(timeZone)) {
                                        mTvTimeZone.setText(timeZone);
                                        device.setTimeZone(timeZone);
                                        setTimeZoneVisibility(View.GONE);
                                        DeviceDbManager.getInstance().saveDevice(device);
                                    }
                                }

                                @Override
                                public void onCancelClick() {

                                }
                            })
                            .show();
                }
                break;
            case R.id.relay_share:
                // The share screen gets the live connection through App.doorBell, and
                // waitingForResult keeps onStop from cutting it. onActivityResult looks only at
                // the relayFinish extra, whichever screen returns.
                waitingForResult = true;
                App.doorBell = doorBell;
                Intent shareIntent = new Intent(RelaySetUpActivity.this, ShareActivity.class);
                shareIntent.putExtra("DEVICE",device);
                startActivityForResult(shareIntent, 0);
                overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                break;
            case R.id.text_relay_nickName:
            case R.id.tv_relay_nickName:
                // The hint shows the current name, and saveNickName handles blank input.
                new InputDialog(this)
                        .setTitleText(getString(R.string.dev_setup_nickname))
                        .setHint(mTvRelayNickName.getText().toString())
                        .setConfirmListener(text -> saveNickName(text))
                        .show();
                break;

            case R.id.text_switch_wifi:
            case R.id.tv_switch_wifi:
                waitingForResult = true;
                App.doorBell = doorBell;
                startActivityForResult(
                        new Intent(RelaySetUpActivity.this, RelaySwitchWifiActivity.class),
                        0);
                overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                break;
            case R.id.upgrade_relay_FWVER:
                // Acts only while an upgrade version is known.
                if (mNewRelayFWVER.getVisibility() == View.VISIBLE) {
                    new MessageDialog(this)
                            .setTitleText(getString(R.string.remind))
                            .setMessage(getString(R.string.device_ready_upgrad))
                            .setListener(new MessageDialog.MessageDialogListener() {
                                @Override
                                public void onConfirmClick() {
                                    // DeviceSetUpActivity is taken off the EventBus while the
                                    // upgrade starts. It is put back only when a non-sleep upgrade
                                    // fails to start (result != 0). Opened from the device list, no
                                    // settings screen is in slot 4, so the lookup gives null.
                                    DeviceSetUpActivity deviceSetUpActivity = (DeviceSetUpActivity) ActivityStack.getInstance().getActivity(4);
                                    if (EventBus.getDefault().isRegistered(deviceSetUpActivity)) {
                                        EventBus.getDefault().unregister(deviceSetUpActivity);
                                    }
                                    boolean sleepDevice = false;
                                    // A version that contains both markers takes the sleep-device
                                    // path, whose dialog is shown whatever startUpgrade returns.
                                    // On the other path only result 0 counts as started.
                                    if (upgradeVersion.contains("HA20") && upgradeVersion.contains("D011")) {
                                        sleepDevice = true;
                                    }
                                    int result = doorBell.startUpgrade(sleepDevice);
                                    if (sleepDevice) {
                                        showUpgradingDialog();
                                    } else {
                                        if (result == 0) {
                                            showUpgradingDialog();
                                        } else {
                                            if (deviceSetUpActivity != null && !EventBus.getDefault().isRegistered(deviceSetUpActivity)) {
                                                EventBus.getDefault().register(deviceSetUpActivity);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onCancelClick() {

                                }
                            }).show();
                }
                break;
            default:
                break;

        }
    }

    private void saveNickName(String newNickName) {
        // The DeviceFragment flag is set even when the name ends up unchanged.
        DeviceFragment.needReload = true;
        // Blank or whitespace-only input keeps the shown name, e.g. "   " leaves the current name
        // in place.
        if (newNickName.trim().equals("")) {
            newNickName = mTvRelayNickName.getText().toString();
        }
        mTvRelayNickName.setText(newNickName);
        device.setDevNickName(newNickName);
        DeviceDbManager.getInstance().saveDevice(device);
    }



    /**
     * Treats the upgrade as started: it records upgradeVersion as the device's version, hides the
     * upgrade row, disconnects and saves. The dialog's confirm then closes the screen.
     */
    private void showUpgradingDialog() {
        new MessageDialog(this)
                .setHideCancel(true)
                .setTitleText(getString(R.string.device_upgrading))
                .setMessage(getString(R.string.upgrading_prompt))
                .setListener(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmClick() {
                        finish();
                    }

                    @Override
                    public void onCancelClick() {

                    }
                })
                .show();
        device.setSoftwareVersion(upgradeVersion);
        mTvRelayFWVER.setText(upgradeVersion);
        setFirmwareVisibility(View.GONE);
        doorBell.disConnect();
        DeviceDbManager.getInstance().saveDevice(device);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen can close this one as well by returning relayFinish=true; super.finish
        // skips this class's exit animation.
        if (data != null) {
            boolean relayFinish = data.getBooleanExtra("relayFinish", false);
            if (relayFinish) {
                super.finish();
            }
        }
    }

    /**
     * Maps dBm linearly from -100..-55 onto 0..numLevels-1 and clamps outside that range. With 6
     * levels, -70 gives (30*5)/45 = 3.33, truncated to 3; -60 gives 4; -55 or above gives 5.
     */
    private static int rssiToLevel(int rssi, int numLevels) {
        if (rssi <= -100) {
            return 0;
        } else if (rssi >= -55) {
            return numLevels - 1;
        } else {
            float inputRange = (-55) - (-100);
            float outputRange = numLevels - 1;
            return (int) ((rssi - (-100)) * outputRange / inputRange);
        }
    }
}
