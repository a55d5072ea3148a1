/*
 * Shows a door-bell device's details, such as nickname, MCU version, MAC, model label, id segment,
 * firmware version, time zone and signal strength, and lets the user rename it, push the phone's
 * time zone to it, or start a firmware upgrade through App.doorBell. initData reads the Device, a
 * pending upgrade version and an RSSI from saved state or from the launching intent, fills the
 * views, and reveals the upgrade and time-zone actions only when there is something to apply. The
 * overridden finish always returns the Device in a result intent with code 1. onStop disconnects
 * the door bell once when the screen goes to the background, and the next onStart then closes the
 * activity in ActivityStack slot 4 and this one too.
 */
package com.welleren.smarthome.mian.live.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.ActivityStack;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.common.App;
import com.bellaLio.DoorBell;
import com.welleren.smarthome.mian.DeviceFragment;
import com.welleren.smarthome.ui.customDialog.InputDialog;
import com.welleren.smarthome.ui.customDialog.MessageDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

public class DeviceSetUpInfoActivity extends BaseActivity {


    @BindView(R.id.return_back)
    ImageView mReturnBack;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.tv_dev_mcu)
    TextView mTvDevMcu;
    @BindView(R.id.tv_dev_nickName)
    TextView mTvDevNickName;
    @BindView(R.id.tv_dev_info)
    TextView mTvDevInfo;
    @BindView(R.id.tv_dev_mac)
    TextView mTvDevMac;
    @BindView(R.id.tv_dev_did_num)
    TextView mTvDevDidNum;
    @BindView(R.id.tv_dev_FWVER)
    TextView mTvDevFWVER;
    @BindView(R.id.upgrade_dev_FWVER)
    TextView mUpgradeDevFWVER;
    @BindView(R.id.new_dev_FWVER)
    TextView mNewDevFWVER;
    @BindView(R.id.tv_time_zone)
    TextView mTvTimeZone;
    @BindView(R.id.upgrade_time_zone)
    TextView mUpgradeTimeZone;
    @BindView(R.id.new_time_zone)
    TextView mNewTimeZone;
    @BindView(R.id.tv_dev_signal)
    TextView mTvDevSignal;
    @BindView(R.id.line_1_4)
    View mLine14;
    @BindView(R.id.text_dev_signal)
    TextView mTextDevSignal;
    @BindView(R.id.iv_dev_signal)
    ImageView mIvDevSignal;
    /**
     * Set by finish so that the onStop which follows a deliberate exit does not disconnect or mark
     * the screen as disconnected.
     */
    private boolean finishing;
    /**
     * Set only in onStop; onStart reads it to close both this screen and the setup screen.
     */
    private boolean disconnected; // 后台中，已断开连接
    /**
     * The phone's current time zone from DeviceUtils; it is compared with the device's zone and
     * sent to the device when the user confirms.
     */
    private String timeZone;
    /**
     * A null or empty value means no upgrade is offered and the upgrade row stays hidden;
     * otherwise the value is also checked for HA20 and D011 when the upgrade starts.
     */
    private String upgradeVersion; // 升级版本
    private Device device;
    /**
     * -100000 means no reading was supplied; a positive value is shown as unknown.
     */
    private int rssi;

    /**
     * Created lazily and shared by every exit path, so extras put in earlier, such as the exit
     * flag, stay in the intent that finish returns.
     */
    private Intent resultIntent;

    /**
     * The keys match the intent extras read in initData, so a restored activity rebuilds the same
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("DEVICE", device);
        outState.putString("upg_ver", upgradeVersion);
        outState.putInt("rssi", rssi);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(mToolbar);

        if (savedInstanceState != null) {
            device = (Device) savedInstanceState.getSerializable("DEVICE");
            upgradeVersion = savedInstanceState.getString("upg_ver");
            // The -100000 default hides the signal row below when no reading was saved.
            rssi = savedInstanceState.getInt("rssi", -100000);

        } else {
            upgradeVersion = getIntent().getStringExtra("upg_ver");
            device = (Device) getIntent().getSerializableExtra("DEVICE");
            rssi = getIntent().getIntExtra("rssi", -100000);
        }

        // With no device, the nickname and MAC fall back to empty text and the MCU version to
        // "(null)".
        mTvDevNickName.setText(device != null ? device.devNickName : "");
        mTvDevMcu.setText(device != null ? device.mcuVer : "(null)");
        mTvDevMac.setText(device != null ? device.macAddress : "");

        // Timezone
        timeZone = DeviceUtils.getTimeZone();
        LogUtil.logInfo("DeviceSetUpInfoActivity", "mTimeZone" + timeZone);
        LogUtil.logInfo("DeviceSetUpInfoActivity", "mDevice.getTimeZone()" + (device == null || device.getTimeZone() == null ? "" : device.getTimeZone()));
        mTvTimeZone.setText(device == null || device.getTimeZone() == null ? "" : device.getTimeZone());
        // The mismatch row appears only when the device reports a zone that differs from the
        // phone's; a device zone of null leaves the row hidden.
        if (device.getTimeZone() != null && !device.getTimeZone().equals(timeZone)) {
            setTimeZoneVisible(View.VISIBLE);
        }

        LogUtil.logInfo("DeviceSetUpInfoActivity", "upg_ver : " + upgradeVersion);
        mTvDevFWVER.setText(device.softwareVersion);
        // Any non-empty version reveals the upgrade action, and the click handler checks that
        // visibility before it acts.
        if (upgradeVersion != null && !upgradeVersion.equals("")) {
            setFirmwareUpgradeVisible(View.VISIBLE);
        }
        //Info
        if (device.devCode.contains("TOSEE")) {
            mTvDevInfo.setText("Welleren-A");
        } else if (device.devCode.contains("TOUSA")) {
            mTvDevInfo.setText("Welleren-B");
        }

        //did
        String[] strings = device.devCode.split("-");
        if (strings.length == 3) {
            mTvDevDidNum.setText(strings[1]);
        }

        // Three cases: the sentinel hides the whole signal row; a positive value shows the row
        // with "(RSSI Unknown)" and no icon; zero or a negative value, for example -55, shows
        // "(RSSI -55)" with a level icon.
        if (rssi == -100000) {
            setSignalVisible(false);
        } else if (rssi > 0) {
            setSignalVisible(true);
            mIvDevSignal.setVisibility(View.GONE);
            mTvDevSignal.setText("(RSSI Unknown)");
        } else {
            setSignalVisible(true);
            mTvDevSignal.setText(String.format(Locale.getDefault(), "(RSSI %d)", rssi));
            // The level comes from DeviceUtils for six levels; cases 0 to 5 each set an icon and a
            // text color, and any other result leaves both as they were.
            switch (DeviceUtils.getSignalLevel(rssi, 6)) {
                case 0:
                    mIvDevSignal.setBackground(getResources().getDrawable(R.drawable.signal_0));
                    mTvDevSignal.setTextColor(Color.parseColor("#FF0000"));
                    break;
                case 1:
                    mIvDevSignal.setBackground(getResources().getDrawable(R.drawable.signal_1));
                    mTvDevSignal.setTextColor(Color.parseColor("#FF4500"));
                    break;
                case 2:
                    mIvDevSignal.setBackground(getResources().getDrawable(R.drawable.signal_2));
                    mTvDevSignal.setTextColor(Color.parseColor("#EEC900"));
                    break;
                case 3:
                    mIvDevSignal.setBackground(getResources().getDrawable(R.drawable.signal_3));
                    mTvDevSignal.setTextColor(Color.parseColor("#EEDC82"));
                    break;
                case 4:
                    mIvDevSignal.setBackground(getResources().getDrawable(R.drawable.signal_4));
                    mTvDevSignal.setTextColor(Color.parseColor("#7FFF00"));
                    break;
                case 5:
                    mIvDevSignal.setBackground(getResources().getDrawable(R.drawable.signal_5));
                    mTvDevSignal.setTextColor(Color.parseColor("#76EE00"));
                    break;
            }
        }
    }

    /**
     * The label, value, icon and divider are toggled together so the signal row appears or
     * disappears as one unit.
     */
    private void setSignalVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        mTextDevSignal.setVisibility(visibility);
        mTvDevSignal.setVisibility(visibility);
        mIvDevSignal.setVisibility(visibility);
        mLine14.setVisibility(visibility);
    }

    /**
     * Hides or shows the upgrade action together with its new-version marker; click treats the
     * marker's visibility as whether an upgrade is available.
     */
    private void setFirmwareUpgradeVisible(int visibility) {
        mUpgradeDevFWVER.setVisibility(visibility);
        mNewDevFWVER.setVisibility(visibility);
    }

    /**
     * Hides or shows the time-zone action and marker as a pair; click checks the marker before it
     * offers to set the zone.
     */
    private void setTimeZoneVisible(int visibility) {
        mUpgradeTimeZone.setVisibility(visibility);
        mNewTimeZone.setVisibility(visibility);
    }

    @Override
    protected void initViews() {
        // Registers this screen in ActivityStack slot 5; release removes it. This class looks up
        // the setup screen the same way, through slot 4.
        ActivityStack.getInstance().addActivity(5, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_setup_info;
    }

    @OnClick({R.id.return_back, R.id.text_dev_nickName, R.id.tv_dev_nickName, R.id.upgrade_dev_FWVER, R.id.upgrade_time_zone})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.return_back:
                // Back is disabled before finish so a repeated tap cannot start a second finish.
                mReturnBack.setClickable(false);
                finish();
                break;
            // Both the nickname label and the value open an input dialog, with the current name as
            // hint; confirming passes the text to updateNickname.
            case R.id.text_dev_nickName:
            case R.id.tv_dev_nickName:
                // 设置：昵称
                new InputDialog(this).setTitleText(getString(R.string.dev_setup_nickname))
                        .setHint(mTvDevNickName.getText().toString())
                        .setConfirmListener(this::updateNickname).show();
                break;
            case R.id.upgrade_dev_FWVER:
                // 升级：固件版本
                if (mNewDevFWVER.getVisibility() == View.VISIBLE) {
                    // A locally known low-power state stops the upgrade before any confirmation
                    // appears.
                    if (device.getLowPower() == DoorBell.POWER_STATE_LOW_ALARM) { // 弱电
                        showLowPowerDialog();
                        return;
                    }

                    new MessageDialog(this).setTitleText(getString(R.string.remind))
                            .setMessage(getString(R.string.device_ready_upgrad))
                            .setListener(new MessageDialog.MessageDialogListener() {
                                @Override
                                public void onConfirmClick() {
                                    // The setup screen is taken from slot 4 and removed from
                                    // EventBus while the upgrade starts; each failure path below
                                    // registers it again.
                                    DeviceSetUpActivity activity = (DeviceSetUpActivity) ActivityStack.getInstance().getActivity(4);
                                    if (EventBus.getDefault().isRegistered(activity))
                                        EventBus.getDefault().unregister(activity);

                                    // This flag is passed to startUpgrade and is true only when
                                    // the upgrade version contains both HA20 and D011.
                                    boolean new20D011 = false;
                                    if (upgradeVersion.contains("HA20") && upgradeVersion.contains("D011")) {
                                        new20D011 = true;
                                    }

                                    int ret = App.doorBell.startUpgrade(new20D011);
                                    // A return of -120 is handled as the device being in low
                                    // power: the registration is restored and the low-power
                                    // warning is shown.
                                    if (ret == -120) { // 设备是弱电
                                        if (!EventBus.getDefault().isRegistered(activity))
                                            EventBus.getDefault().register(activity);
                                        showLowPowerDialog();
                                        return;
                                    }

                                    // With the flag set, the upgrading dialog shows whatever ret
                                    // is; without it, only a return of 0 shows it, and other codes
                                    // just restore the registration without a message.
                                    if (new20D011) { // HA20D011专
                                        showUpgradingDialog();
                                    } else if (ret == 0) { //升级成功
                                        showUpgradingDialog();
                                    } else {
                                        if (!EventBus.getDefault().isRegistered(activity))
                                            EventBus.getDefault().register(activity);
                                    }
                                }

                                @Override
                                public void onCancelClick() {
                                }
                            }).show();
                }
                break;
            case R.id.upgrade_time_zone:
                // The action works only while the mismatch marker is visible, which means the
                // zones differ.
                if (mNewTimeZone.getVisibility() == View.VISIBLE) {
                    new MessageDialog(this).setTitleText(getString(R.string.remind))
                            .setMessage(getString(R.string.dev_setup_time_zone_set))
                            .setListener(new MessageDialog.MessageDialogListener() {
                                @Override
                                public void onConfirmClick() {
                                    // The view, the Device and the row change only when
                                    // setTimeZone returns true; on false everything stays as it
                                    // was, so the user can try again.
                                    if (App.doorBell.setTimeZone(timeZone)) {
                                        mTvTimeZone.setText(timeZone);
                                        device.setTimeZone(timeZone);
                                        setTimeZoneVisible(View.GONE);
                                    }
                                }

                                @Override
                                public void onCancelClick() {

                                }
                            }).show();
                }
                break;
        }
    }

    /**
     * A blank or whitespace-only entry keeps the name already shown, yet needReload is still
     * raised and the Device is still updated with that name.
     */
    private void updateNickname(String text) {
        DeviceFragment.needReload = true;
        if (text.trim().equals("")) {
            text = mTvDevNickName.getText().toString();
        }
        mTvDevNickName.setText(text);
        device.setDevNickName(text);
    }

    /**
     * A plain warning with no listener, so it only informs the user and changes no state.
     */
    private void showLowPowerDialog() {
        new MessageDialog(this).setTitleText(getString(R.string.remind))
                .setMessage(getString(R.string.dev_upgrade_lowpower))
                .show();
    }

    /**
     * The dialog has only a confirm button. Right after showing it, the Device is marked with the
     * new version, the upgrade row is hidden, and video, audio and the connection are stopped,
     * without waiting for the user.
     */
    private void showUpgradingDialog() {
        new MessageDialog(this).setHideCancel(true)
                .setTitleText(getString(R.string.device_upgrading))
                .setMessage(getString(R.string.upgrading_prompt))
                .setListener(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmClick() {

                        // The exit flag goes into the shared result intent, and the overridden
                        // finish then adds DEVICE to that same intent.
                        if (resultIntent == null) {
                            resultIntent = new Intent();
                        }
                        resultIntent.putExtra("exit", true);
                        setResult(0, resultIntent);
                        finish();
                    }

                    @Override
                    public void onCancelClick() {

                    }
                }).show();
        // The new version is recorded on the Device before disconnecting, so the Device that
        // finish returns already carries it.
        device.setSoftwareVersion(upgradeVersion);
        mTvDevFWVER.setText(upgradeVersion);
        setFirmwareUpgradeVisible(View.GONE);
        // 断开连接
        App.doorBell.stopVideo();
        App.doorBell.stopAudio();
        App.doorBell.disConnect();
    }

    // Back from the background after the connection was dropped: close the setup screen as well
    @Override
    protected void onStart() {
        // This runs only after onStop has disconnected; it closes the setup screen in slot 4 if
        // one exists, then returns the Device with code 1.
        super.onStart();
        if (disconnected) {
            Activity activity = ActivityStack.getInstance().getActivity(4);
            if (activity != null) {
                activity.finish();
            }

            if (resultIntent == null) {
                resultIntent = new Intent();
            }
            resultIntent.putExtra("DEVICE", device);
            setResult(1, resultIntent);
            // super.finish is called directly instead of the overridden finish, so the result set
            // here stands and no slide animation runs.
            super.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while finishing or once already disconnected. disconnect is called only when the
        // door bell is connected or connecting, but the flag is set either way, so the next
        // onStart closes the screens.
        if (!finishing && !disconnected) {
            if (App.doorBell != null && (App.doorBell.isConnected() || App.doorBell.isConnecting())) {
                App.doorBell.disConnect();
                LogUtil.logInfo("DeviceSetUpInfoActivity", "后台");
            }
            disconnected = true;
        }
    }

    @Override
    protected void release() {
        // Pairs with the slot 5 registration made in initViews.
        ActivityStack.getInstance().removeActivity(5);
    }

    @Override
    public void finish() {
        // The flag is set first so the onStop that follows this finish skips the background
        // disconnect.
        finishing = true;

        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        // The Device goes back with any nickname, time-zone or version changes made on this
        // screen.
        resultIntent.putExtra("DEVICE", device);
        setResult(1, resultIntent);
        super.finish();
        // Applied after super.finish so closing slides this screen out to the right.
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
    }
}
