/*
 * Lets the user pick the Wi-Fi network and password a device should join, then passes them on to
 * ConfigActivity_4. initViews starts a background thread that connects through DeviceUtils, asks
 * the device for the networks it sees and parses the JSON reply. The thread then posts one message
 * to WifiHandler, which shows either a selectable list or a manual SSID field. Text watchers keep
 * the connect button enabled only while the current mode's inputs are valid. finish and release
 * interrupt the thread, and the handler drops results that arrive after the screen is gone.
 */
package com.welleren.smarthome.mian.config;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.mian.config.adapter.ConfigWifiListAdapter;
import com.welleren.smarthome.ui.LineItemDecotation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity_3 extends BaseActivity {
    /**
     * Holds the chosen network name. It is set by the list selection, by typing in the SSID field,
     * or from the "SSID" intent extra, and its last value is the one sent on.
     */
    private String ssid;
    private ConfigWifiListAdapter wifiListAdapter;
    /**
     * 0 means Wi-Fi mode (SSID plus password) and 1 means AP mode (AP password only). The value is
     * passed as the "TYPE" extra.
     */
    private int connectMode = 0;
    /**
     * Shown as soon as the screen starts and not cancelable. Only WifiHandler dismisses it, so the
     * screen stays blocked until the scan thread reports.
     */
    private ProgressDialog progressDialog;

    @BindView(R.id.ap_mode_content)
    ConstraintLayout mApModeContent;
    @BindView(R.id.ap_password)
    EditText mApPassword;
    @BindView(R.id.config_3_ap)
    ImageView mConfig3Ap;
    @BindView(R.id.config_3_btn)
    Button mConfig3Btn;
    @BindView(R.id.config_3_recycle)
    RecyclerView mConfig3Recycle;
    @BindView(R.id.config_3_tips)
    TextView mConfig3Tips;
    @BindView(R.id.config_pwd_eyes_ap)
    CheckBox mPwdEyeWithAp;
    @BindView(R.id.config_pwd_eyes_4)
    CheckBox mPwdEyes;
    @BindView(R.id.recycle_line_1)
    View mRecycleLine1;
    @BindView(R.id.recycle_line_2)
    View mRecycleLine2;
    @BindView(R.id.config_ssid_reset_3)
    ImageView mSsidReset;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.wifi_mode_content)
    ConstraintLayout mWifiModeContent;
    @BindView(R.id.wifi_password)
    EditText mWifiPassword;
    @BindView(R.id.wifi_ssid)
    EditText mWifiSsid;
    @BindView(R.id.wifi_ssid_line_1)
    View mWifiSsidLine1;
    @BindView(R.id.wifi_ssid_line_2)
    View mWifiSsidLine2;
    private Thread scanThread;

    /**
     * Filled on the scan thread before the message is posted, then read on the UI thread by
     * showWifiList and by item clicks.
     */
    private ArrayList<String> wifiNames = new ArrayList<>();

    /**
     * Created on the UI thread when the activity is built, so handleMessage runs on the main
     * thread.
     */
    private WifiHandler handler = new WifiHandler(this);
    /**
     * Static and holding only a weak reference, so a message still queued does not keep a closed
     * activity in memory. what=1 shows the list, what=2 falls back to manual SSID input, and arg1
     * controls the AP button.
     */
    private static class WifiHandler extends Handler {
        private final WeakReference<ConfigActivity_3> activityRef;

        public WifiHandler(ConfigActivity_3 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity was already collected, finished or destroyed when the scan thread
            // posted, the result is dropped.
            if (activityRef.get() == null || activityRef.get().isFinishing() || activityRef.get().isDestroyed()) return;
            final ConfigActivity_3 activity = activityRef.get();
            //将"扫描设备WLAN" 的扫描结果显示
            if (msg.arg1 == 1) {//支持AP
                activity.mConfig3Ap.setVisibility(View.VISIBLE);
            } else if (msg.arg1 == 0) {
                activity.mConfig3Ap.setVisibility(View.GONE);
            }
            switch (msg.what) {
                case 1://显示扫描结果
                    activity.connectMode = 0;
                    activity.mWifiModeContent.setVisibility(View.VISIBLE);
                    activity.mApModeContent.setVisibility(View.GONE);
                    activity.showWifiList();
                    break;
                case 2://无法使用，进入手动输入
                    activity.mWifiModeContent.setVisibility(View.VISIBLE);
                    activity.mApModeContent.setVisibility(View.GONE);
                    activity.setWifiInputsVisibility(View.VISIBLE);
                    // The extra may be null. setText re-runs the SSID watcher, which then sets
                    // ssid to the text the field actually shows.
                    String ssid = activity.ssid = activity.getIntent().getStringExtra("SSID");
                    activity.mWifiSsid.setText(ssid);
                    activity.setRecycleVisibility(View.GONE);
                    break;
            }
            // Both outcomes end the loading state, and this is the only place the dialog is
            // dismissed.
            activity.progressDialog.dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_config_3;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(mToolbar);
        // dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The button stays disabled until a password watcher or the AP switch enables it.
        mConfig3Btn.setClickable(false);
        mConfig3Btn.setEnabled(false);
        mConfig3Recycle.setLayoutManager(new LinearLayoutManager(this));
        mConfig3Recycle.addItemDecoration(new LineItemDecotation(this, 1));

        mWifiSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //如果手工修改SSID，则不高亮任一个；SSID按输入的文字保存
                String typedSsid = s.toString();
                // An empty field keeps the list highlight, but ssid is still set to the empty
                // text, so the connect check treats the SSID as missing.
                if (!typedSsid.equals("") && wifiListAdapter != null)
                    wifiListAdapter.setChooseVisible(false);
                // Editing the SSID does not re-check the button. Only a password change or the AP
                // switch does.
                ssid = typedSsid;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mWifiPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String pwd = s.toString().trim();

                if (connectMode == 0) {//wifi模式
                    // Example: ssid "Home" with password "1234567" (7 characters after trim) keeps
                    // the button disabled, and "12345678" enables it. A blank ssid disables it
                    // whatever the password.
                    if (ssid == null || ssid.trim().equals("") || pwd.length() < 8)
                        setConnectButtonEnabled(false);
                    else
                        setConnectButtonEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mApPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String pwd = s.toString().trim();

                if (connectMode == 1) {//ap模式
                    // Only the length counts in AP mode, and it must be at least 8 characters
                    // after trimming.
                    if (pwd.length() >= 8)
                        setConnectButtonEnabled(true);
                    else setConnectButtonEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Checking an eye box shows its password as plain text, and unchecking it masks the
        // password again.
        mPwdEyes.setOnCheckedChangeListener((buttonView, isChecked) -> toggleWifiPasswordVisibility(buttonView, isChecked));
        mPwdEyeWithAp.setOnCheckedChangeListener((buttonView, isChecked) -> toggleApPasswordVisibility(buttonView, isChecked));
    }

    private void toggleWifiPasswordVisibility(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            mWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    private void toggleApPasswordVisibility(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mApPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            mApPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Sets clickability, enabled state and text color together, so a disabled button also looks
     * grey.
     */
    private void setConnectButtonEnabled(boolean enabled) {
        if (enabled) {
            mConfig3Btn.setClickable(true);
            mConfig3Btn.setEnabled(true);
            mConfig3Btn.setTextColor(getResources().getColor(R.color.success_red));
        } else {
            mConfig3Btn.setClickable(false);
            mConfig3Btn.setEnabled(false);
            mConfig3Btn.setTextColor(getResources().getColor(R.color.cloud_text_grey));
        }
    }

    @Override
    protected void initViews() {
        // Each run ends by posting exactly one message: the success path returns after its send,
        // and every other path reaches the fallback at the end of run.
        scanThread = new Thread() {
            @Override
            public void run() {
                super.run();
                int socketState = -1, i = 0;
                // Up to 10 attempts, each after a 1 s sleep, so about 10 s before giving up with
                // -1. An interrupt (the screen finished or destroyed) ends the retries.
                do {
                    SystemClock.sleep(1000);
                    // Only -1 triggers a retry. Any other state ends the loop.
                    socketState = DeviceUtils.connect(false);
                } while (socketState == -1 && ++i < 10 && !isInterrupted());
                // State 2 leads to a disconnect and then to the manual fallback. Only state 3 goes
                // on to request the list.
                if (socketState != -1 && socketState == 2)
                    DeviceUtils.disconnect();
                // One Message is obtained up front and sent once, either on the success path or at
                // the end.
                Message message = Message.obtain();
                if (socketState != -1 && socketState == 3) {
                    String wifiListJson = null;
                    // Up to 3 rounds, each of up to 3 send attempts (with a reconnect after each
                    // failed send) followed by one receive. That makes at most 9 sends and 3
                    // receives.
                    for (int j = 0; j < 3; ) {
                        int k = 0;
                        boolean sent;
                        do {
                            sent = DeviceUtils.sendCommand("##Get_wifi_list");
                            if (!sent) DeviceUtils.connect(false);
                        } while (!sent && ++k < 3 && !isInterrupted());
                        // receive is called even when every send failed, so a round may just wait
                        // for a reply to nothing.
                        wifiListJson = DeviceUtils.receive(65 * 1024);//65KB
                        j++;
                        // Stops at the first non-null reply, after the third round, or on
                        // interrupt.
                        if (null != wifiListJson || j >= 3 || isInterrupted()) break;
                    }
                    // 虽然扫描成功了，但可能得到的是null，此处无法区分该null和扫描失败的null
                    if (null != wifiListJson) {
                        try {
                            // Expected shape, for example
                            // {"wifi_list":[{"ssid":"A"},{"ssid":"B"}],"Feature":1}. That gives
                            // wifiNames [A, B], what=1 and arg1=1, so the list shows with A
                            // preselected and the AP button visible.
                            JSONObject response = new JSONObject(wifiListJson);
                            JSONArray wifiList = response.getJSONArray("wifi_list");
                            int wifiCount = wifiList.length();
                            // Cleared before filling so a repeat scan does not append. If parsing
                            // fails partway, the partial list is never shown, because that path
                            // posts what=2.
                            wifiNames.clear();
                            for (int index = 0; index < wifiCount; index++) {
                                String ssid = wifiList.getJSONObject(index).getString("ssid");
                                wifiNames.add(ssid);
                            }
                            //获取是否支持AP模式
                            int feature = 0;
                            // A missing or non-integer "Feature" leaves 0, which hides the AP
                            // button.
                            try {
                                feature = response.getInt("Feature");
                            } catch (Exception e) {
                            }
                            // An empty wifi_list still sends the parsed feature, so AP mode can be
                            // offered even when no network was found.
                            if (wifiNames.size() == 0)
                                message.what = 2;//无法连接，手动输入wifi
                            else
                                message.what = 1;//成功获取ssid列表
                            message.arg1 = feature;
                            handler.sendMessage(message);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The parse error, the phone's SSID (when present) and the raw reply
                            // are logged together before falling through to manual input.
                            String phoneSsid = getIntent().getStringExtra("SSID");
                            String log;
                            if (null != phoneSsid)
                                log = e.toString() + phoneSsid + " getWifiList error : " + wifiListJson;
                            else
                                log = e.toString() + " getWifiList error : " + wifiListJson;
                            LogUtil.logError("ConfigActivity_3", log, true);
                        }
                    }
                } else if (socketState == -1) {//进行上报
                    String phoneSsid = getIntent().getStringExtra("SSID");
                    String log;
                    if (null != phoneSsid)
                        log = phoneSsid + " socket conn failed ";
                    else
                        log = " socket conn failed ";
                    LogUtil.logError("ConfigActivity_3", log, true);
                }
                // Reached when the connect failed, the state was not 3, no reply came back, or the
                // JSON could not be parsed. The AP button is hidden in all of these cases.
                message.what = 2;
                message.arg1 = 0;
                handler.sendMessage(message);
            }

        };
        // Started from initViews, so the loading dialog set up in initData is already showing
        // while the scan runs.
        scanThread.start();
    }

    /**
     * The SSID field, its two divider lines and its clear button are shown or hidden as one group.
     */
    private void setWifiInputsVisibility(int visibility) {
        mWifiSsid.setVisibility(visibility);
        mWifiSsidLine1.setVisibility(visibility);
        mWifiSsidLine2.setVisibility(visibility);
        mSsidReset.setVisibility(visibility);
    }

    /**
     * The list, its tips text and its two divider lines are shown or hidden as one group.
     */
    private void setRecycleVisibility(int visibility) {
        mConfig3Recycle.setVisibility(visibility);
        mConfig3Tips.setVisibility(visibility);
        mRecycleLine1.setVisibility(visibility);
        mRecycleLine2.setVisibility(visibility);
    }

    @OnClick({R.id.return_back, R.id.config_ssid_reset_3, R.id.config_pwd_reset_4,
            R.id.config_pwd_reset_ap, R.id.config_3_btn, R.id.config_3_ap, R.id.config_3_tips})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_back:
                finish();
                break;
            case R.id.config_pwd_reset_4:
                mWifiPassword.setText("");
                break;
            case R.id.config_pwd_reset_ap:
                mApPassword.setText("");
                break;
            case R.id.config_ssid_reset_3:
                mWifiSsid.setText("");
                break;
            case R.id.config_3_btn:
                // In AP mode the SSID is not checked and not sent. The button is already gated on
                // password length by the watchers.
                if (connectMode == 0 && (ssid == null || ssid.trim().equals(""))) {
                    UiUtil.showToast(getString(R.string.connect_tip_3_3), false);
                    return;
                }
                Intent intent = new Intent(this, ConfigActivity_4.class);
                if (connectMode == 0) {//wifi pwd
                    intent.putExtra("PASSWORD", mWifiPassword.getText().toString());
                    intent.putExtra("SSID", ssid);
                } else if (connectMode == 1) {//ap pwd
                    intent.putExtra("PASSWORD", mApPassword.getText().toString());
                }
                // The receiving screen reads PASSWORD, SSID (Wi-Fi mode only) and TYPE (0 or 1).
                intent.putExtra("TYPE", connectMode);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;
            case R.id.config_3_ap:
                // Switching to AP mode sets the button from the AP password, so a Wi-Fi password
                // typed before does not carry over.
                connectMode = 1;
                mWifiModeContent.setVisibility(View.GONE);
                mConfig3Ap.setVisibility(View.GONE);
                mApModeContent.setVisibility(View.VISIBLE);
                setConnectButtonEnabled(mApPassword.getText().toString().trim().length() >= 8);
                break;
            case R.id.config_3_tips:
                mConfig3Tips.setVisibility(View.GONE);
                setWifiInputsVisibility(View.VISIBLE);
                break;
        }
    }

    private void showWifiList() {
        setRecycleVisibility(View.VISIBLE);
        setWifiInputsVisibility(View.GONE);
        // Safe only because what=1 is posted only for a non-empty list. The first network is
        // preselected so the button check has an SSID.
        ssid = wifiNames.get(0);
        if (null == wifiListAdapter) {
            wifiListAdapter = new ConfigWifiListAdapter(wifiNames, mConfig3Recycle);
        }
        // The listener is set again on each call, while the adapter is built once and keeps the
        // same wifiNames list.
        wifiListAdapter.setOnItemClickListener(position -> onWifiItemSelected(position));
        mConfig3Recycle.setAdapter(wifiListAdapter);
    }

    private void onWifiItemSelected(int position) {
        // Selecting a row sets ssid directly. If the text field is visible, setText re-runs its
        // watcher, which sets ssid to the same text and clears the highlight.
        ssid = wifiNames.get(position);
        // 如果手动输入的SSID显示着，则更新EditText
        if (mWifiSsid.getVisibility() == View.VISIBLE)
            mWifiSsid.setText(ssid);
    }

    @Override
    public void finish() {
        // Clears any queued scan result so the handler does not update views during the exit
        // animation.
        handler.removeCallbacksAndMessages(null);
        // The scan loops check isInterrupted, so the thread stops at its next check.
        // SystemClock.sleep is not cut short by the interrupt.
        if (scanThread != null && scanThread.isAlive() && !scanThread.isInterrupted())
            scanThread.interrupt();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
        super.finish();
    }

    @Override
    protected void release() {
        // A destroy without finish (e.g. rotation) ends the scan as finish does.
        if (scanThread != null)
            scanThread.interrupt();
    }
}
