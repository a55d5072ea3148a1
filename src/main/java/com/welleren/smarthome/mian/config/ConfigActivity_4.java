/*
 * Runs the step where the user enters the device's admin password and the app sends the network
 * setup to the device. A JSON payload is built from the earlier step's intent extras (TYPE, SSID,
 * PASSWORD), the stored UUID and the time zone. A worker thread sends it through DeviceUtils,
 * reads the reply and posts one result code to MessageHandler. The handler runs on the main thread
 * and dismisses the progress dialog. It then shows the old-device notice or opens
 * ConfigActivity_5, with or without a Device. The Start button stays disabled from the tap until
 * that message arrives.
 */
package com.welleren.smarthome.mian.config;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity_4 extends BaseActivity {
    /**
     * Views below are assigned by ConfigActivity_4_ViewBinding from the layout returned by
     * getLayoutId.
     */
    @BindView(R.id.config_4_btn) Button mConfig4Btn;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.dev_password) EditText mDevPassword;
    @BindView(R.id.config_pwd_eyes_4) CheckBox mPwdEyes;
    /**
     * Created in initViews, shown when a config run starts, and dismissed by MessageHandler for
     * every result code.
     */
    private ProgressDialog progressDialog;
    /**
     * Keeps the last started config thread so finish() can interrupt it while it is still alive.
     */
    private Thread workerThread;

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there. The worker thread posts results through it.
     */
    private Handler handler = new MessageHandler(this);
    /**
     * Distinct from the 256 (success) and 512 (failure) codes, which MessageHandler also switches
     * on.
     */
    private static final int CONFIG_SUPPORT = 4;//did为空时提示旧设备配网方式

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(mToolbar);
        // Keeps the password field's masking in step with the eye checkbox.
        mPwdEyes.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            togglePasswordVisibility(buttonView, isChecked);
        });
    }

    /**
     * Checked shows plain text. Unchecked adds the password variation, so the field masks its
     * characters again.
     */
    private void togglePasswordVisibility(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mDevPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            mDevPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    @Override
    protected void initViews() {
        progressDialog = new ProgressDialog(this);
        // Cancelable, so Back can hide the spinner while the thread keeps running; the button
        // stays disabled until a result message arrives.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    protected void release() {
        // Drops pending results, including the ones posted with a 200 ms delay, so none reach the
        // activity after release.
        handler.removeCallbacksAndMessages(null);
    }

    @OnClick({R.id.return_back, R.id.config_4_btn, R.id.config_pwd_reset_4})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_back:
                finish();
                break;
            case R.id.config_4_btn:
                // A password made only of spaces trims to empty and is refused with a toast before
                // anything is sent.
                String password = mDevPassword.getText().toString().trim();
                if (password.equals("")) {
                    UiUtil.showToast(getString(R.string.device_pwd), false);
                    return;
                }
                // Disabled before the thread starts so a second tap cannot start a parallel config
                // thread. The handler enables it again once the thread's result is in.
                mConfig4Btn.setEnabled(false);
                progressDialog.show();
                Intent intent = getIntent();
                // TYPE defaults to 0. Mode 0 sends ssid and pwd, mode 1 sends ap_pwd and
                // localtime, and any other value sends neither pair.
                int deviceMode = intent.getIntExtra("TYPE", 0);

                String networkPassword = intent.getStringExtra("PASSWORD");
                String timeZone = DeviceUtils.getTimeZone();
                HashMap<String, Object> config = new HashMap<String, Object>();
                if (deviceMode == 0) {
                    config.put("ssid", intent.getStringExtra("SSID"));
                    config.put("pwd", networkPassword);
                } else if (deviceMode == 1) {
                    config.put("ap_pwd",networkPassword);
                    // Seconds since the epoch, by integer division of milliseconds; for example,
                    // 123456 ms becomes 123.
                    config.put("localtime",(System.currentTimeMillis() / 1000));
                }
                config.put("admin_pwd",password);
                config.put("uuid", PrefsUtil.getString("UUID"));
                config.put("tz", timeZone);
                // Keys come from a HashMap, so their order in the JSON is not fixed.
                final String configJson = new JSONObject(config).toString().trim();
                workerThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        String result = null;
                        boolean isSuccess = false;
                        int eventCh = 0;
                        //重试机制
                        int count = 0;
                        // Up to three sends. After each failed send the connection is reset,
                        // including after the third. For example, fail, fail, succeed ends with
                        // count 3 and isSuccess true.
                        do {
                            isSuccess = DeviceUtils.sendConfig(configJson);
                            if (!isSuccess) {
                                DeviceUtils.resetConnection(true);
                            }
                            count ++;
                        }while (!isSuccess && count < 3);
                        if(isSuccess) {
                            // The reply is read only after a send succeeded. A null reply is
                            // reported as failure 512.
                            result = DeviceUtils.receiveResponse(512);
                            LogUtil.logError("ConfigActivity_4", "result : " + result, true);
                            if (result != null) {
                                try {
                                    // type stays 1 and eventCh stays 0 when the reply lacks those
                                    // keys or they are not integers, because each inner catch
                                    // ignores the error.
                                    int type = 1;
                                    JSONObject jsonObject = new JSONObject(result);
                                    // A reply without "did" throws JSONException here, which is
                                    // caught below and reported as failure 512.
                                    String did = jsonObject.getString("did");
                                    try {
                                        type = jsonObject.getInt("type");
                                    } catch (Exception e) {
                                    }
                                    try {
                                        eventCh = jsonObject.getInt("sub_chan");
                                    } catch (Exception e) {
                                    }
                                    // An empty did posts CONFIG_SUPPORT. This branch disconnects
                                    // itself because the return skips the disconnect at the end of
                                    // run().
                                    if (did == null || did.equals("")) {
                                        Message message = Message.obtain();
                                        message.what = CONFIG_SUPPORT;
                                        handler.sendMessageDelayed(message, 200);
                                        DeviceUtils.disconnect();
                                        return;
                                    }
                                    Message message = Message.obtain();
                                    Device device = new Device();
                                    device.devCode = did;
                                    device.pushEventCH = eventCh;
                                    device.devType = type;
                                    device.deviceMode = deviceMode;
                                    // sid starts at -1 for a newly configured device.
                                    device.sid = -1L;
                                    message.obj = device;
                                    // Success code; MessageHandler passes this Device on to
                                    // ConfigActivity_5.
                                    message.what = 256;
                                    handler.sendMessageDelayed(message, 200);
                                    LogUtil.logInfo("ConfigActivity_4","eventCh : " + eventCh + "deviceMode : " + deviceMode);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(512);
                                }
                            } else {
                                handler.sendEmptyMessage(512);
                            }
                        }else {
                            handler.sendEmptyMessage(512);
                        }
                        // Runs on every path except the empty-did return, which has already
                        // disconnected.
                        DeviceUtils.disconnect();
                    }
                };
                workerThread.start();
                break;
            case R.id.config_pwd_reset_4:
                mDevPassword.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // Interrupts only a live thread not already interrupted, then plays the slide-out
        // animation before closing.
        if (workerThread != null && workerThread.isAlive() && !workerThread.isInterrupted()) {
            workerThread.interrupt();
        }
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
        super.finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_config_4;
    }

    /**
     * Static and holding the activity weakly, so queued messages do not keep a finished activity
     * in memory.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ConfigActivity_4> activityRef;

        private MessageHandler(ConfigActivity_4 activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity has been collected; the result is dropped.
            if (activityRef.get() == null) {
                return;
            }
            ConfigActivity_4 activity = activityRef.get();
            // Done before the switch, so every code, including unknown ones, hides the spinner and
            // re-enables the button.
            activity.progressDialog.dismiss();
            activity.mConfig4Btn.setEnabled(true);
            switch (msg.what) {
                case CONFIG_SUPPORT:
                    MessageDialog dialog = new MessageDialog(activity);
                    dialog.setTitleText(activity.getString(R.string.remind))
                            .setMessage(activity.getString(R.string.old_device_wifi_set)).show();
                    break;
                case 256://跳转后续，绑定成功
                    Device device = (Device) msg.obj;
                    Intent intent = new Intent(activity, ConfigActivity_5.class);
                    // ConfigActivity_5 reads this "DEVICE" extra as a Serializable; a valid code
                    // there shows the success state.
                    intent.putExtra("DEVICE", device);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    break;
                case 512://绑定失败
                    // No DEVICE extra is sent, so ConfigActivity_5 finds no device and shows the
                    // failure state.
                    intent = new Intent(activity, ConfigActivity_5.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    break;
            }
        }
    }
}
