/*
 * Shows the outcome of device configuration and finishes adding the device. The Device comes from
 * the "DEVICE" extra, or from saved state after the activity is recreated. A code of three
 * dash-separated parts shows success with its middle part as the name hint; anything else shows
 * failure. On confirm, a successful device gets its nickname and is saved. Push subscriptions move
 * to its channel, and the app returns to MainActivity.
 */
package com.welleren.smarthome.mian.config;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.mian.DeviceFragment;
import com.welleren.smarthome.push.FcmPushManager;
import com.welleren.smarthome.push.PushManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置成功或失败分类
 */
public class ConfigActivity_5 extends BaseActivity {
    @BindView(R.id.config_pwd_reset_5) ImageView mPwdReset;
    @BindView(R.id.line_1) View mLine1;
    @BindView(R.id.line_2) View mLine2;
    @BindView(R.id.dev_nickName) EditText mDevNickName;
    @BindView(R.id.config_5_result) TextView mResult;
    @BindView(R.id.dev_nickName_tips) TextView mDevNickNameTips;
    @BindView(R.id.config_5_btn) Button mConfig5Btn;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.config_img_5_1) ImageView mConfigImg51;
    /**
     * Null means failure: then confirm saves and subscribes nothing, and MainActivity is told not
     * to show its dialog.
     */
    private Device device;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(mToolbar);
        // State saved by onSaveInstanceState comes first. If no device was saved, getSerializable
        // returns null and the failure state is shown.
        if (savedInstanceState != null) {
            device = (Device) savedInstanceState.getSerializable("DEVICE");
        } else {
            device = (Device) getIntent().getSerializableExtra("DEVICE");
        }

        if (device == null) {
            showErrorState();
        } else {
            // The code must split into exactly 3 parts on "-". The middle part is used as the name
            // hint, e.g. "A-B-C" gives "B". Any other code is a failure too, and nothing is saved.
            String[] codes = device.getDevCode().split("-");
            if (codes.length == 3) {
                showSuccessState(codes[1]);
            } else {
                device = null;
                showErrorState();
            }
        }
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void release() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // No device means nothing is saved, so a recreated screen shows failure again.
        if (device == null) {
            return;
        }
        savedInstanceState.putString("CONFIG_RESULT", device.getDevCode());
        savedInstanceState.putSerializable("DEVICE", device);
        savedInstanceState.putInt("EVENTCH", device.getPushEventCH());
    }

    /**
     * Failure hides the nickname input, its tip, the divider lines and the reset icon. The button
     * is relabelled to go back home.
     */
    private void showErrorState() {
        this.mDevNickName.setVisibility(View.GONE);
        this.mLine1.setVisibility(View.GONE);
        this.mLine2.setVisibility(View.GONE);
        this.mPwdReset.setVisibility(View.GONE);
        mConfigImg51.setBackground(getResources().getDrawable(R.drawable.config_error));
        mResult.setText(R.string.connect_tip_fail);
        mConfig5Btn.setText(R.string.backto_homepage);
        mDevNickNameTips.setVisibility(View.GONE);
    }

    /**
     * Success keeps the name input visible and uses the middle part of the code as its hint.
     */
    private void showSuccessState(String nameHint) {
        mDevNickName.setHint(nameHint);
        mConfigImg51.setBackground(getResources().getDrawable(R.drawable.config_success));
        mResult.setText(R.string.connect_tip_success);
        mConfig5Btn.setText(R.string.confirm);
    }

    @OnClick({R.id.return_back, R.id.config_5_btn, R.id.config_pwd_reset_5})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_back:
                finish();
                break;
            case R.id.config_5_btn:
                if (device != null) {
                    // An empty entry falls back to the hint; for the code "A-B-C" the nickname
                    // becomes "B".
                    String deviceName = mDevNickName.getText().toString().trim();
                    if (deviceName.equals("")) {
                        deviceName = mDevNickName.getHint().toString().trim();
                    }
                    device.devNickName = deviceName;
                    // The stored copy is read before saveDevice, so its old push channel can still
                    // be compared with the new one.
                    Device storedDevice = DeviceDbManager.getInstance().getDeviceByCode(device.devCode);
                    //已保存的同一设备推送通道不同时，取消其订阅
                    if (null != storedDevice &&
                            null != storedDevice.devCode &&
                            storedDevice.devType != 3 &&
                            device.pushEventCH != storedDevice.pushEventCH) {
                        // Codes containing "TOSEE" use channel 0 and codes containing "TOUSA" use
                        // channel 1, in both push managers. A code with neither is not
                        // unsubscribed.
                        if (storedDevice.devCode.contains("TOSEE")) {
                            FcmPushManager.getInstance().unsubscribe(storedDevice, 0);
                            PushManager.getInstance().unsubscribe(storedDevice, 0);
                        } else if (storedDevice.devCode.contains("TOUSA")) {
                            FcmPushManager.getInstance().unsubscribe(storedDevice, 1);
                            PushManager.getInstance().unsubscribe(storedDevice, 1);
                        }
                    }
                    // The device is saved before subscribing, whether or not a stored copy
                    // existed.
                    DeviceDbManager.getInstance().saveDevice(device);
                    //刷新设备列表
                    DeviceFragment.needReload = true;
                    // The subscribe calls take a list, so the single device is wrapped in one.
                    List<Device> list = new ArrayList<>();
                    list.add(device);
                    //设备的订阅接口调用
                    if (device.devType != 3) {
                        if (device.devCode.contains("TOSEE")) {
                            FcmPushManager.getInstance().subscribe(list, 0, false);//新增订阅
                            PushManager.getInstance().subscribe(list, 0, false);
                        } else if (device.devCode.contains("TOUSA")) {
                            FcmPushManager.getInstance().subscribe(list, 1, false);//新增订阅
                            PushManager.getInstance().subscribe(list, 1, false);
                        }
                    }
                } else {// device为空，硬件连接未成功
                    mConfig5Btn.setText(R.string.backto_homepage);
                }
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP closes the activities above an existing MainActivity in the task, such
                // as these config screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // With a device added, MainActivity offers the auto-start screens, so its calls
                // reach the phone.
                intent.putExtra("MAIN_SHOW_DIALOG", device != null);
                startActivity(intent);
                break;
            case R.id.config_pwd_reset_5:
                mDevNickName.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // Sets the slide-out animation before the activity closes.
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
        super.finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_config_5;
    }
}
