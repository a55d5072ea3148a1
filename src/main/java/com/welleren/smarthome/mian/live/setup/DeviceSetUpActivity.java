/*
 * Shows and edits one device's settings. initViews opens a spinner, registers on EventBus and asks
 * App.doorBell for status; a type 6 event fills the Device, saves it, sets the switches, attaches
 * their listeners and closes the spinner. Each switch listener sends one config value through
 * doorBell.setConfig: on success it updates the Device and saves it with DeviceDbManager, and on
 * failure it flips the switch back. Child screens start with launchingChild set, and their results
 * replace the Device. onStop disconnects the doorbell when the activity goes to the background for
 * any other reason, and onStart then closes the screen.
 */
package com.welleren.smarthome.mian.live.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.welleren.smarthome.util.ActivityStack;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.DevStatus;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.common.App;
import com.bellaLio.DoorBell;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要功能：设备设置界面
 */
public class DeviceSetUpActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.text_format_sdcard)
    TextView mTextFormatSdcard;
    @BindView(R.id.img_format_sdcard_right)
    ImageView mImgFormatSdcardRight;
    @BindView(R.id.tv_sdTotal)
    TextView mTvSdTotal;
    @BindView(R.id.return_back)
    ImageView mReturnBack;
    @BindView(R.id.tv_sdUser)
    TextView mTvSdUser;
    @BindView(R.id.switch_setup_led)
    Switch mSwitchSetupLed;
    @BindView(R.id.switch_setup_dtimOn)
    Switch mSwitchSetupDtimOn;
    @BindView(R.id.switch_light_sensitivity)
    Switch mSwitchLightSensitivity;
    @BindView(R.id.img_ring_volume)
    ImageView mImgRingVolume;
    @BindView(R.id.switch_ring_volume)
    Switch mswitchRingVolume;
    @BindView(R.id.text_ring_volume)
    TextView mTextRingVolume;
    @BindView(R.id.line_1_4)
    View mLine14;
    @BindView(R.id.img_usb_mode)
    ImageView mImgUsbMode;
    @BindView(R.id.switch_usb_mode)
    Switch mSwitchUsbMode;
    @BindView(R.id.text_usb_mode)
    TextView mTextUsbMode;
    @BindView(R.id.line_1_5)
    View mLine15;
    @BindView(R.id.sdcard_rec_text)
    TextView mSdcardRecText;
    @BindView(R.id.dev_new_info)
    TextView mDevNewInfo;
    /**
     * Starts as the intent's "DEVICE" extra, is filled by type 6 events and is swapped for the
     * copy each child screen returns; every listener writes to whichever instance is current.
     */
    private Device device;
    private UsbListener usbListener;
    private LedListener ledListener;
    private DtimListener dtimListener;
    private LightListener lightListener;
    private RingVolumeListener ringVolumeListener;
    /**
     * Set by the overriding finish so that onStop skips the disconnect when the screen is closing.
     */
    private boolean finished;
    /**
     * Set just before each child screen starts and cleared in onResume, so the onStop caused by
     * opening a child does not disconnect.
     */
    private boolean launchingChild;
    /**
     * Set once onStop has taken the background branch; onStart then finishes the activity. Nothing
     * here sets it back to false.
     */
    private boolean disconnected;
    private ProgressDialog loadingDialog;
    /**
     * Overwritten by each status event that carries a status; until then the info screen receives
     * this initial value.
     */
    private int rssi = -100000;

    @Override
    protected void initData(Bundle bundle) {
        setupToolbar(mToolbar);
        // No null check, so the devType read below needs the "DEVICE" extra to be present.
        device = (Device) getIntent().getSerializableExtra("DEVICE");

        // 设备类型2和4不显示铃音设置
        if (device.devType == 2 || device.devType == 4) {
            setRingVolumeVisible(false);
        } else {
            setRingVolumeVisible(true);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_device_setup;
    }

    @Override
    public void initViews() {
        // An empty hint means no upgrade version is known; click passes the hint as "upg_ver", and
        // onActivityResult compares it with "".
        mDevNewInfo.setHint("");
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelable, so the user can dismiss it; otherwise it stays until a type 6 event or the
        // null-doorBell branch below closes it.
        loadingDialog.show();

        // The guard prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Without a doorBell no status can be requested, so the spinner is closed and the error
        // dialog offered instead.
        if (App.doorBell != null) {
            App.doorBell.getStatus(true);
        } else {
            loadingDialog.dismiss();
            showErrorDialog(getString(R.string.device_state_error));
        }
        // Stored under key 4; showErrorDialog looks up keys 5, 6 and 7 for child screens, and
        // release removes key 4.
        ActivityStack.getInstance().addActivity(4, this);
    }

    @Override
    public void release() {
        device = null;
        // finish and the USB confirm path may already have unregistered, so this is checked first.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Removes the ActivityStack entry 4 that initViews added.
        ActivityStack.getInstance().removeActivity(4);
    }

    /**
     * 设置SD卡容量单位为兆或吉
     */
    private String formatSize(long size) {
        // Example: 2,000,000 is over 900, so it is divided to 1953.1 with the megabyte suffix;
        // that is still over 900, so it is divided again to 1.91 with the gigabyte suffix. An
        // input of 500 passes both checks unchanged.
        float result = size;
        int suffixResId = R.string.megabyteShort;
        if (result > 900) {
            suffixResId = R.string.megabyteShort;
            result /= 1024;
        }
        if (result > 900) {
            suffixResId = R.string.gigabyteShort;
            result /= 1024;
        }
        String value;
        // Results under 100, including 0 as "0.00", print with two decimals in the default locale;
        // 100 and above print with none.
        if (result < 1) {
            value = String.format(Locale.getDefault(), "%.2f", result);
        } else if (result < 10) {
            value = String.format(Locale.getDefault(), "%.2f", result);
        } else if (result < 100) {
            value = String.format(Locale.getDefault(), "%.2f", result);
        } else {
            value = String.format(Locale.getDefault(), "%.0f", result);
        }
        // The number and the unit text are the two format arguments of fileSizeSuffix.
        return getResources().getString(R.string.fileSizeSuffix, value, getString(suffixResId));
    }

    /**
     * 夜视补光监听器
     */
    class LightListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // Checked sends 6 and unchecked sends 0, and the same value is stored; onPlayerEvent
            // shows the switch as checked for any non-zero light.
            if (App.doorBell.setConfig(DoorBell.P2P_ATTR_LIGHT_SENS, isChecked ? 6 : 0)) {
                device.setLight(isChecked ? 6 : 0);
                DeviceDbManager.getInstance().saveDevice(device);
            } else {
                // The listener is detached while the switch is reverted, so the revert does not
                // run this method again and resend the config.
                mSwitchLightSensitivity.setOnCheckedChangeListener(null);
                mSwitchLightSensitivity.setChecked(!isChecked);
                mSwitchLightSensitivity.setOnCheckedChangeListener(lightListener);
            }
        }
    }

    /**
     * DTIM开关监听器
     */
    class DtimListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // The device receives 1 or 0, while the Device stores a boolean.
            if (App.doorBell.setConfig(DoorBell.P2P_ATTR_LPM, isChecked ? 1 : 0)) {
                device.setDtimOn(isChecked);
                DeviceDbManager.getInstance().saveDevice(device);
            } else {
                // Same detach, revert and reattach as in LightListener, so the revert sends
                // nothing.
                mSwitchSetupDtimOn.setOnCheckedChangeListener(null);
                mSwitchSetupDtimOn.setChecked(!isChecked);
                mSwitchSetupDtimOn.setOnCheckedChangeListener(dtimListener);
            }
        }
    }

    /**
     * 指示灯开关监听器
     */
    class LedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // The device receives 1 or 0, while the Device stores the boolean.
            if (App.doorBell.setConfig(DoorBell.P2P_ATTR_LED_ON, isChecked ? 1 : 0)) {
                device.setLedOn(isChecked);
                DeviceDbManager.getInstance().saveDevice(device);
            } else {
                // Same detach, revert and reattach as in LightListener.
                mSwitchSetupLed.setOnCheckedChangeListener(null);
                mSwitchSetupLed.setChecked(!isChecked);
                mSwitchSetupLed.setOnCheckedChangeListener(ledListener);
            }
        }
    }

    /**
     * 铃音大小监听器
     */
    class RingVolumeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // Checked means 10 and unchecked means 0, both for the device and for the stored
            // value; onPlayerEvent checks the switch for any non-zero volume.
            if (App.doorBell.setConfig(DoorBell.P2P_ATTR_RING_VOL, isChecked ? 10 : 0)) {
                device.setRingVolume(isChecked ? 10 : 0);
                DeviceDbManager.getInstance().saveDevice(device);
            } else {
                // Same detach, revert and reattach as in LightListener.
                mswitchRingVolume.setOnCheckedChangeListener(null);
                mswitchRingVolume.setChecked(!isChecked);
                mswitchRingVolume.setOnCheckedChangeListener(ringVolumeListener);
            }
        }
    }

    /**
     * USB模式开关监听器
     */
    class UsbListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // Nothing is sent until the user confirms, and an outside touch cannot dismiss the
            // dialog.
            new MessageDialog(DeviceSetUpActivity.this)
                    .setTitleText(getString(R.string.remind))
                    .setOutsideTouchCancelable(false)
                    .setMessage(getString(R.string.dev_setup_usb_tip))
                    .setListener(new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onConfirmClick() {
                            // Event delivery stops before the change is sent. It is restored only
                            // if setConfig fails; after a success the activity stays unregistered
                            // until the success dialog finishes it.
                            if (EventBus.getDefault().isRegistered(DeviceSetUpActivity.this)) {
                                EventBus.getDefault().unregister(DeviceSetUpActivity.this);
                            }
                            int value = isChecked ? 1 : 0;
                            if (App.doorBell.setConfig(DoorBell.P2P_ATTR_UTN_OPEN, value)) {
                                new MessageDialog(DeviceSetUpActivity.this)
                                        .setTitleText(getString(R.string.remind))
                                        .setHideCancel(true)
                                        .setOutsideTouchCancelable(false)
                                        .setMessage(getString(R.string.dev_setup_usb_success))
                                        .setListener(new MessageDialog.MessageDialogListener() {
                                            @Override
                                            public void onConfirmClick() {
                                                // Hands the caller result 1 with exit=true, the same
                                                // signal that the info screen's exit path in
                                                // onActivityResult passes up.
                                                if (resultIntent == null) {
                                                    resultIntent = new Intent();
                                                }
                                                resultIntent.putExtra("exit", true);
                                                setResult(1, resultIntent);
                                                finish();
                                            }

                                            @Override
                                            public void onCancelClick() {
                                            }
                                        }).show();
                                // The new value is stored as soon as the success dialog appears,
                                // before the user confirms it.
                                device.setUtnOpen(value);
                                DeviceDbManager.getInstance().saveDevice(device);
                            } else {
                                if (!EventBus.getDefault().isRegistered(DeviceSetUpActivity.this)) {
                                    EventBus.getDefault().register(DeviceSetUpActivity.this);
                                }
                                mSwitchUsbMode.setOnCheckedChangeListener(null);
                                mSwitchUsbMode.setChecked(!isChecked);
                                mSwitchUsbMode.setOnCheckedChangeListener(usbListener);
                            }
                        }

                        @Override
                        public void onCancelClick() {
                            // Cancel sends nothing; it only puts the switch back, with the
                            // listener detached so the dialog does not open again.
                            mSwitchUsbMode.setOnCheckedChangeListener(null);
                            mSwitchUsbMode.setChecked(!isChecked);
                            mSwitchUsbMode.setOnCheckedChangeListener(usbListener);
                        }
                    }).show();
        }
    }

    @OnClick({R.id.return_back, R.id.text_pir_sensitivity, R.id.text_product_info, R.id.text_format_sdcard, R.id.text_intercom_volume, R.id.text_sdcard_rec})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.return_back:
                // Disabled so that repeated taps do nothing while the screen closes.
                mReturnBack.setClickable(false);
                finish();
                break;
            case R.id.text_pir_sensitivity:
                // Types 0 and 3 open the same seek screen under request code 300; its result is
                // handled in onActivityResult.
                openSeekActivity(0);
                break;
            case R.id.text_intercom_volume:
                openSeekActivity(3);
                break;
            case R.id.text_sdcard_rec:
                // Set before startActivityForResult because the onStop that follows must not count
                // as going to the background.
                launchingChild = true;
                Intent recIntent = new Intent(this, DeviceSetUpRecTimeActivity.class);
                recIntent.putExtra("DEVICE", device);
                startActivityForResult(recIntent, 200);
                overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                break;
            case R.id.text_product_info:
                launchingChild = true;
                Intent intent = new Intent(this, DeviceSetUpInfoActivity.class);
                // Holds the last status's upg_ver, or "" when none was shown.
                intent.putExtra("upg_ver", mDevNewInfo.getHint().toString());
                intent.putExtra("DEVICE", device);
                intent.putExtra("rssi", rssi);
                startActivityForResult(intent, 100);
                overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                break;
            case R.id.text_format_sdcard:
                new MessageDialog(DeviceSetUpActivity.this)
                        .setTitleText(getString(R.string.remind))
                        .setMessage(getString(R.string.dev_setup_format_sdcard))
                        .setListener(new MessageDialog.MessageDialogListener() {
                            @Override
                            public void onConfirmClick() {
                                // After a successful format, mTvSdUser shows the total's text, the
                                // same value it shows when the device reports zero used, since
                                // onPlayerEvent displays total minus used.
                                if (App.doorBell.setSDFormat()) {
                                    UiUtil.showToast(getString(R.string.dev_setup_format_sdcard_succ), false);
                                    if (mTvSdTotal.getText() != null) {
                                        mTvSdUser.setText(mTvSdTotal.getText());
                                    } else {
                                        mTvSdUser.setText("");
                                    }
                                } else {
                                    UiUtil.showToast(getString(R.string.dev_setup_format_sdcard_error), false);
                                }
                            }

                            @Override
                            public void onCancelClick() {

                            }
                        }).show();
                break;
        }
    }

    /**
     * 唤醒SeekActivity
     */
    private void openSeekActivity(int type) {
        // Like the other child launches, this keeps onStop from disconnecting. deviceMode falls
        // back to 0 when device is null.
        launchingChild = true;
        Intent intent = new Intent(this, DeviceSetUpSeekActivity.class);
        intent.putExtra("deviceMode", device == null ? 0 : device.deviceMode);
        intent.putExtra("TYPE", type);
        intent.putExtra("DEVICE", device);
        startActivityForResult(intent, 300);
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the activity is visible again, a later trip to the background counts and
        // disconnects.
        launchingChild = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After a background disconnect, a return to the screen closes it at once. super.finish
        // bypasses the override, so its steps do not run here.
        if (disconnected) {
            super.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Example: pressing Home while no child is opening leaves all three flags false, so the
        // link is dropped and disconnected is set; returning then triggers the onStart close.
        if (!finished && !launchingChild && !disconnected) {
            if (App.doorBell != null && (App.doorBell.isConnected() || App.doorBell.isConnecting())) {
                // The return value of disConnect is only logged.
                LogUtil.logInfo("DeviceSetUpActivity" , "后台 , ret : " + App.doorBell.disConnect());
            }
            // Set even when there was no live connection, so a return to the screen still closes
            // it.
            disconnected = true;
        }
    }

    /**
     * 接收EventBus播放器事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerEvent(DeviceRecord playerEvent) {
        // Only types 6, 13, 14 and 15 are handled; other types are ignored.
        switch (playerEvent.type) {
            case 6:
                // Cleared first so that the checks below decide afresh whether upgrade info is
                // shown.
                mDevNewInfo.setHint("");
                DevStatus devStatus = playerEvent.deviceStatus;
                if (devStatus != null) {
                    // Null strings from the status are stored as "".
                    device.setSoftwareVersion(devStatus.sw_ver == null ? "" : devStatus.sw_ver);
                    device.setMacAddress(devStatus.mac == null ? "" : devStatus.mac);
                    device.setTimeZone(devStatus.tz);
                    device.setSdUsed(devStatus.sd_used);
                    device.setSdTotal(devStatus.sd_total);
                    device.setPir(devStatus.pir);
                    device.setRingVolume(devStatus.ring_vol);
                    device.setIntercomVolume(devStatus.intercom_vol);
                    device.setLight(devStatus.light);
                    device.setScene(devStatus.scene);
                    device.setRecorderOn(devStatus.rec_time);
                    device.setLedOn(devStatus.led_on);
                    device.setDtimOn(devStatus.b_dtim_on);
                    device.setUtnOpen(devStatus.utn_open);
                    device.setMcuVer(devStatus.mcu_ver);
                    device.setDeviceMode(devStatus.deviceMode);
                    // A low_power of -1 keeps the stored value.
                    if (devStatus.low_power != -1) {
                        device.setLowPower(devStatus.low_power);
                    }
                    rssi = devStatus.rssi;

                    // Hides the USB row when utn_open is -1; otherwise it sets the switch and
                    // attaches its listener.
                    refreshUsbMode();

                    DeviceDbManager.getInstance().saveDevice(device);
                    // Example: with a device time zone that differs from the phone's and no
                    // upg_ver, the row still becomes visible, but the hint is set to that null or
                    // empty upg_ver.
                    if ((device.getTimeZone() != null && !device.getTimeZone().equals(DeviceUtils.getTimeZone())) ||
                            (devStatus.upg_ver != null && !devStatus.upg_ver.equals(""))) {
                        mDevNewInfo.setVisibility(View.VISIBLE);
                        mDevNewInfo.setHint(devStatus.upg_ver);
                    }
                } else if (App.doorBell != null) {
                    // No status came back, so only utn_open is asked for, with code 3; case 14
                    // acts only on code 3.
                    App.doorBell.getStatuByKey(DoorBell.P2P_ATTR_UTN_OPEN, 3);
                }
                // On the first event the switch listeners are not yet attached, so these
                // setChecked calls send nothing to the device.
                mSwitchSetupLed.setChecked(device.ledOn);
                mSwitchSetupDtimOn.setChecked(device.dtimOn);
                mSwitchLightSensitivity.setChecked(device.light != 0);
                mswitchRingVolume.setChecked(device.getRingVolume() != 0);
                // Example: a total of 1000 and a used value of 300 show 1000 as the total and 700
                // in mTvSdUser.
                long sdTotal = device.getSdTotal();
                long sdUsed = sdTotal - device.getSdUsed();
                mTvSdTotal.setText(formatSize(sdTotal));
                mTvSdUser.setText(formatSize(sdUsed));
                // With no card reported, the format entry is disabled; nothing here enables it
                // again.
                if (sdTotal == 0) {
                    mImgFormatSdcardRight.setVisibility(View.GONE);
                    mTextFormatSdcard.setEnabled(false);
                    mTextFormatSdcard.setClickable(false);
                }
                // 0 shows the dedicated text, as in onActivityResult.
                if (device.recorderOn == 0) {
                    mSdcardRecText.setText(R.string.dev_setup_scenes_0);
                } else {
                    mSdcardRecText.setText(String.format(Locale.getDefault(), "%ds", device.recorderOn));
                }
                // Each listener is created once and reused, because the revert code reattaches
                // these same fields.
                if (ledListener == null) {
                    ledListener = new LedListener();
                }
                mSwitchSetupLed.setOnCheckedChangeListener(ledListener);
                if (dtimListener == null) {
                    dtimListener = new DtimListener();
                }
                mSwitchSetupDtimOn.setOnCheckedChangeListener(dtimListener);
                if (lightListener == null) {
                    lightListener = new LightListener();
                }
                mSwitchLightSensitivity.setOnCheckedChangeListener(lightListener);
                if (ringVolumeListener == null) {
                    ringVolumeListener = new RingVolumeListener();
                }
                mswitchRingVolume.setOnCheckedChangeListener(ringVolumeListener);
                // The spinner from initViews is closed here, on a type 6 event, or in initViews when
                // doorBell is null.
                loadingDialog.dismiss();
                break;
            case 13:
                // Types 13 and 15 both open the dialog that closes every settings screen.
                showErrorDialog(getString(R.string.device_state_error));
                break;
            case 14:
                // Stays -1 when the reply is empty or not valid JSON, and refreshUsbMode then
                // hides the USB row.
                int data = -1;
                int code = playerEvent.code;
                String reply = playerEvent.subtitle;
                if (code == 3) {
                    try {
                        if (reply != null && !reply.equals("")) {
                            // A missing or non-integer "utn_open" throws JSONException, which
                            // leaves data at -1.
                            data = new JSONObject(reply).getInt("utn_open");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    device.setUtnOpen(data);
                    refreshUsbMode();
                }
                break;
            case 15:
                showErrorDialog(getString(R.string.set_error_many_prople));
                break;
        }
    }

    /**
     * 显示错误提示对话框
     */
    private void showErrorDialog(String message) {
        // The host is the first open child in the order 5, 6, 7, or else this activity, so the
        // dialog appears over an open child rather than behind it.
        final Activity infoScreen = ActivityStack.getInstance().getActivity(5);
        final Activity recTimeScreen = ActivityStack.getInstance().getActivity(6);
        final Activity seekScreen = ActivityStack.getInstance().getActivity(7);
        Activity context = this;
        if (infoScreen != null) {
            context = infoScreen;
        } else if (recTimeScreen != null) {
            context = recTimeScreen;
        } else if (seekScreen != null) {
            context = seekScreen;
        }
        // The dialog has no cancel button, cannot be cancelled by back or an outside touch, and so
        // can only close through confirm.
        MessageDialog messageDialog = new MessageDialog(context)
                .setHideCancel(true)
                .setOutsideTouchCancelable(false)
                .setTitleText(getString(R.string.remind))
                .setMessage(message)
                .setListener(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmClick() {
                        // Confirm closes every child screen that was found, clears the shared
                        // doorBell and finishes this screen.
                        if (infoScreen != null) {
                            infoScreen.finish();
                        }
                        if (recTimeScreen != null) {
                            recTimeScreen.finish();
                        }
                        if (seekScreen != null) {
                            seekScreen.finish();
                        }
                        // With App.doorBell null, a later initViews shows the error dialog instead
                        // of requesting status.
                        App.doorBell = null;
                        finish();
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
        messageDialog.setCancelable(false);
        messageDialog.show();
    }

    private void setRingVolumeVisible(boolean visible) {
        // GONE also frees the rows' layout space, and the divider line is hidden along with them.
        int visibility = visible ? View.VISIBLE : View.GONE;
        mLine15.setVisibility(visibility);
        mImgRingVolume.setVisibility(visibility);
        mswitchRingVolume.setVisibility(visibility);
        mTextRingVolume.setVisibility(visibility);
    }

    /**
     * setResult使用的Intent
     */
    private Intent resultIntent;

    /**
     * 接收子界面返回的设备信息
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that returns without data leaves the device and the result unchanged.
        if (data == null) {
            return;
        }
        if (requestCode == 100) {//信息
            Device d = (Device) data.getSerializableExtra("DEVICE");
            if (d != null) {
                this.device = d;
                // Example: if the time zones match and the hint equals the returned
                // softwareVersion, meaning the upgrade is now installed, the new-info row is
                // hidden and its hint cleared.
                if (device.timeZone.equals(DeviceUtils.getTimeZone()) && (mDevNewInfo.getHint().toString().equals("")
                        || device.softwareVersion.equals(mDevNewInfo.getHint().toString()))) {
                    mDevNewInfo.setVisibility(View.GONE);
                    mDevNewInfo.setHint("");
                }
                if (resultIntent == null) {
                    resultIntent = new Intent();
                }
                // Result 1 carries the nickname set on the info screen up to this activity's
                // caller.
                resultIntent.putExtra("nickName", device.devNickName);
                setResult(1, resultIntent);
                DeviceDbManager.getInstance().saveDevice(device);
            }
            // An exit from the info screen is passed up as exit=true, and this screen closes too.
            boolean exit = data.getBooleanExtra("exit", false);
            if (exit) {
                if (resultIntent == null) {
                    resultIntent = new Intent();
                }
                resultIntent.putExtra("exit", true);
                this.setResult(1, resultIntent);
                DeviceSetUpActivity.this.finish();
            }
        } else if (requestCode == 200) {//录像通知对应回调
            // The returned Device is used without a null check, and the record-time text is
            // updated the same way a status event updates it.
            device = (Device) data.getSerializableExtra("DEVICE");
            if (device.recorderOn == 0) {
                mSdcardRecText.setText(R.string.dev_setup_scenes_0);
            } else {
                mSdcardRecText.setText(String.format(Locale.getDefault(), "%ds", device.recorderOn));
            }
            DeviceDbManager.getInstance().saveDevice(device);
        } else if (requestCode == 300) {
            // The seek screen's Device is stored, but no view is refreshed here.
            device = (Device) data.getSerializableExtra("DEVICE");
            DeviceDbManager.getInstance().saveDevice(device);
        }
    }

    /**
     * 刷新USB模式开关状态
     */
    private void refreshUsbMode() {
        // -1 comes from a failed or empty type 14 reply or from the status itself.
        if (device.utnOpen == -1) {
            setUsbModeVisible(false);
        } else {
            setUsbModeVisible(true);
            // On the first call the listener is attached only after setChecked, so setting the
            // initial state opens no confirmation dialog.
            mSwitchUsbMode.setChecked(device.utnOpen == 1);
            if (usbListener == null) {
                usbListener = new UsbListener();
            }
            mSwitchUsbMode.setOnCheckedChangeListener(usbListener);
        }
    }

    /**
     * 设置USB模式可见性
     */
    private void setUsbModeVisible(boolean visible) {
        // The divider line is hidden or shown along with the USB row.
        mLine14.setVisibility(visible ? View.VISIBLE : View.GONE);
        mImgUsbMode.setVisibility(visible ? View.VISIBLE : View.GONE);
        mSwitchUsbMode.setVisibility(visible ? View.VISIBLE : View.GONE);
        mTextUsbMode.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void finish() {
        // Unregistering here stops events from reaching a closing screen.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Tells onStop that this stop is a close, so it does not disconnect.
        finished = true;
        super.finish();
        // Applied after super.finish so that the closing screen slides out to the right.
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
    }
}
