/*
 * Lets the user move a relay to a different Wi-Fi network through the shared App.doorBell
 * connection. On start the screen asks the device for the networks it can see. The answer arrives
 * on the main thread as a DeviceRecord event of type 21 and chooses between a tappable network
 * list and a text field filled with the phone's current SSID. The text watcher, the list default
 * and list taps all write the same selectedSsid, which submit sends with the password. The
 * finishing and disconnected flags work together: leaving the screen without finishing drops the
 * device connection, and coming back afterwards closes the screen.
 */
package com.welleren.smarthome.mian.relay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.common.App;
import com.welleren.smarthome.mian.config.adapter.ConfigWifiListAdapter;
import com.welleren.smarthome.ui.LineItemDecotation;
import com.welleren.smarthome.ui.customDialog.MessageDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relay切换Wifi
 */

public class RelaySwitchWifiActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.relay_recycle)
    RecyclerView mRelayRecycle;
    @BindView(R.id.recycle_line_1)
    View mRecycleLine1;
    @BindView(R.id.recycle_line_2)
    View mRecycleLine2;
    @BindView(R.id.relay_tips)
    TextView mRelayTips;     //提示按钮

    @BindView(R.id.wifi_ssid)
    EditText mWifiSsid;      //wifi名称
    @BindView(R.id.relay_ssid_reset)
    ImageView mRelaySsidReset;   //重置按钮
    @BindView(R.id.wifi_ssid_line_1)
    View mWifiSsidLine1;
    @BindView(R.id.wifi_ssid_line_2)
    View mWifiSsidLine2;

    @BindView(R.id.wifi_password)
    EditText mWifiPassword;  //wifi密码输入框
    @BindView(R.id.relay_pwd_eyes)
    CheckBox mRelayPwdEyes;  //密码可见性
    @BindView(R.id.relay_btn)
    Button mRelayBtn;        //提交按钮


    /**
     * Spinner shown from initData until the network list reply is handled. It is also dismissed
     * when no device is present.
     */
    private ProgressDialog progressDialog;
    /**
     * SSID that submit will send. It is null until the device answers, the user types, or a row is
     * chosen, and the last of these wins.
     */
    private String selectedSsid;
    /**
     * Set by onStop when the screen went to the background and dropped the device connection.
     * onStart then closes the screen instead of resuming.
     */
    private boolean disconnected;
    /**
     * Set by finish so the onStop that follows a normal close is not treated as going to the
     * background.
     */
    private boolean finishing;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_relay_switch_wifi;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(mToolbar);
        // Registering before the list request below makes sure a subscriber exists for the reply.
        // EventBus rejects a second registration of the same object, which is why onStart checks
        // first.
        EventBus.getDefault().register(this);

        //初始化进度条
        progressDialog = new ProgressDialog(this);
        // Cancelable, so the user can dismiss the spinner by hand if no reply comes.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // Submit stays disabled until the password watcher finds both an SSID and a long enough
        // password.
        mRelayBtn.setClickable(false);
        mRelayBtn.setEnabled(false);

        mRelayRecycle.setLayoutManager(new LinearLayoutManager(this));
        mRelayRecycle.addItemDecoration(new LineItemDecotation(this, 1));

        //记录用户输入的wifi名称
        mWifiSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //获取wifi名称，按输入的文字保存
                selectedSsid = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //监听密码输入
        mWifiPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //获取用户输入密码
                String text = s.toString().trim();
                //当用户wifiSsid不为空且密码至少8位可以点击
                if (selectedSsid != null && !selectedSsid.trim().equals("") && text.length() >= 8) {
                    // For example, the password " abc1234 " trims to seven characters and keeps
                    // the button grey, while "abc12345" turns it on. The check runs only when the
                    // password is edited, not when the SSID changes.
                    mRelayBtn.setClickable(true);
                    mRelayBtn.setEnabled(true);
                    mRelayBtn.setTextColor(getResources().getColor(R.color.success_red));
                } else {
                    mRelayBtn.setClickable(false);
                    mRelayBtn.setEnabled(false);
                    mRelayBtn.setTextColor(getResources().getColor(R.color.cloud_text_grey));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //密码可见设置
        mRelayPwdEyes.setOnCheckedChangeListener((buttonView, isChecked) -> updatePasswordVisibility(buttonView, isChecked));


        // With no device, the list request is skipped, and confirming the error dialog closes the
        // screen.
        if (App.doorBell == null) {
            progressDialog.dismiss();
            showErrorDialog(getString(R.string.device_state_error));
        } else {
            App.doorBell.getRelayWifiList();
        }
    }

    //密码可见设置
    private void updatePasswordVisibility(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            //可视密码
            mWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            //密文
            int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            mWifiPassword.setInputType(inputType);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen is returning after onStop dropped the connection. super.finish is called
        // directly, so the slide animation and the finishing flag in this class's finish are
        // skipped, and EventBus is unregistered here instead.
        if (disconnected) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            super.finish();
            return;
        }
        // The check avoids a duplicate registration, since initData already registered on the
        // first start.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // finish sets finishing first, so only a real trip to the background disconnects.
        // disconnected is set even when no device exists, so the screen still closes on return.
        if (!finishing && !disconnected) {
            if (App.doorBell != null && (App.doorBell.isConnected() || App.doorBell.isConnecting())) {
                App.doorBell.disConnect();
            }
            disconnected = true;
        }
        super.onStop();
    }

    @Override
    protected void release() {
        // The check means no second unregister is attempted when finish or onStart has already
        // removed this subscriber.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Shows or hides the manual SSID entry as one group: the field, its two divider lines and its
     * clear icon.
     */
    private void setSsidVisibility(int visibility) {
        mWifiSsid.setVisibility(visibility);
        mWifiSsidLine1.setVisibility(visibility);
        mWifiSsidLine2.setVisibility(visibility);
        mRelaySsidReset.setVisibility(visibility);
    }

    /**
     * Shows or hides the network list group. showWifiList and fillCurrentSsid always set this
     * group and the SSID group to opposite states.
     */
    private void setRelayVisibility(int visibility) {
        mRelayRecycle.setVisibility(visibility);
        mRelayTips.setVisibility(visibility);
        mRecycleLine1.setVisibility(visibility);
        mRecycleLine2.setVisibility(visibility);
    }

    @OnClick({R.id.return_back, R.id.relay_btn, R.id.relay_tips, R.id.relay_pwd_reset, R.id.relay_ssid_reset})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_back:
                finish();
                break;
            case R.id.relay_tips:
                // Tapping the tip swaps it for manual entry but keeps the list on screen. Typing
                // then replaces any SSID picked from the list.
                mRelayTips.setVisibility(View.GONE);
                setSsidVisibility(View.VISIBLE);
                break;
            case R.id.relay_pwd_reset:
                mWifiPassword.setText("");
                break;
            case R.id.relay_ssid_reset:
                mWifiSsid.setText("");
                break;
            case R.id.relay_btn:
                // The device may have gone away after the list arrived, so it is checked again
                // before anything is sent.
                if (App.doorBell == null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showErrorDialog(getString(R.string.device_state_error));
                    return;
                }
                // The password is sent exactly as typed, without trimming, even though the
                // enabling check counted trimmed characters.
                String password = mWifiPassword.getText().toString();
                if (selectedSsid != null && !selectedSsid.trim().equals("")) {   //selectedSsid是用户选中的ssid,是用户的输入

                    // switchRelayWifi reports its outcome as a boolean. Either way, the dialog
                    // that follows closes the screen when confirmed.
                    boolean successful = App.doorBell.switchRelayWifi(selectedSsid, password);

                    if (successful) {
                        // The connection is dropped right after a successful switch. The caller
                        // then receives result code 1 with relayFinish set to true.
                        App.doorBell.disConnect();
                        // 切换成功，设置一个返回值
                        Intent intent = new Intent();
                        intent.putExtra("relayFinish", true);
                        setResult(1, intent);
                        showErrorDialog(getResources().getString(R.string.replace_wifi_success));


                    } else {
                        showErrorDialog(getResources().getString(R.string.replace_wifi_failed));
                    }


                } else {
                    // Reached when the SSID was cleared or blanked after the button had been
                    // enabled.
                    UiUtil.showToast(getString(R.string.connect_tip_3_3), false);  //Toast提示
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设备事件:wifi列表返回或设备异常
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 80)
    public void onPlayerEvent(DeviceRecord record) {
        // Events are dropped while no device is set.
        if (App.doorBell == null) {
            return;
        }
        switch (record.type) {
            case 13:  //设备状态异常
                // Sets the same relayFinish result as a successful switch before showing the error
                // dialog.
                Intent intent = new Intent();
                intent.putExtra("relayFinish", true);
                setResult(1, intent);
                showErrorDialog(getString(R.string.device_state_error));  //错误对话框
                break;

            // Type 21 carries the network list as JSON in record.title. For example,
            // {"wifi_list":[{"ssid":"A"},{"ssid":"B"}]} becomes [A, B], and the list is shown with
            // A selected.
            case 21:

                //遍历wifi_list,添加到newWifiList
                String wifiListJson = record.title;
                ArrayList<String> newWifiList = new ArrayList<>();
                if (wifiListJson != null && !wifiListJson.equals("")) {

                    //解析wifi_list数据
                    try {
                        // A missing wifi_list key, a row without ssid, or malformed text throws
                        // JSONException. Like an empty list, that falls back to the phone's
                        // current SSID, and any rows already read are discarded.
                        JSONObject jsonObject = new JSONObject(wifiListJson);
                        JSONArray wifiListArray = jsonObject.getJSONArray("wifi_list");
                        int count = wifiListArray.length();
                        for (int i = 0; i < count; i++) {
                            String ssid = wifiListArray.getJSONObject(i).getString("ssid");
                            newWifiList.add(ssid);
                        }
                        if (newWifiList.size() == 0) {
                            //wifi数量为0
                            fillCurrentSsid();
                        } else {
                            //展示wifi列表
                            showWifiList(newWifiList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        fillCurrentSsid();
                    }

                } else {
                    fillCurrentSsid();
                }
                // The spinner closes after either outcome of the list reply.
                progressDialog.dismiss();
                break;
        }
    }

    //展示wifi列表
    private void showWifiList(ArrayList<String> wifiList) {
        setRelayVisibility(View.VISIBLE);
        setSsidVisibility(View.GONE);

        // The first network is preselected, so submitting without tapping a row sends it.
        selectedSsid = wifiList.get(0);

        ConfigWifiListAdapter adapter = new ConfigWifiListAdapter(wifiList, mRelayRecycle);
        // A row tap sets selectedSsid by indexing into the same list the adapter shows.
        adapter.setOnItemClickListener(pos -> selectWifi(wifiList, pos));
        mRelayRecycle.setAdapter(adapter);
    }

    private void selectWifi(ArrayList<String> wifiList, int pos) {
        selectedSsid = wifiList.get(pos);
    }

    /**
     * Used when the device lists no networks or its reply cannot be read. The phone's current
     * network name is offered for editing instead.
     */
    private void fillCurrentSsid() {
        setSsidVisibility(View.VISIBLE);
        String ssid = DeviceUtils.getCurrentSsid();
        selectedSsid = ssid;
        // setText fires the SSID watcher, which sets selectedSsid to the same text again.
        mWifiSsid.setText(ssid);
        setRelayVisibility(View.GONE);
    }


    private void showErrorDialog(String msg) {
        // Every message, including success, uses this dialog. It has no cancel button, cannot be
        // cancelled, and confirm finishes the activity, so each outcome ends the screen once
        // acknowledged.
        MessageDialog errorDialog = new MessageDialog(this)
                .setHideCancel(true)
                .setTitleText(getString(R.string.remind))
                .setMessage(msg)
                .setListener(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmClick() {
                        finish();
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
        errorDialog.setCancelable(false);
        errorDialog.show();
    }


    @Override
    public void finish() {
        // Set before super.finish so the onStop that follows skips the disconnect.
        finishing = true;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
        super.finish();
    }

    @Override
    protected void initViews() {
    }

}
