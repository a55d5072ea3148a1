/*
 * Asks for the coarse location permission, watches network changes and checks the current Wi-Fi
 * name for the device's network marker. A match or a null name sets connected and shows success;
 * on a network-change event it also posts a notification whose tap broadcasts the action this
 * screen's receiver listens for. A mismatch shows failure and turns the button into a shortcut to
 * Wi-Fi settings. Returning to the screen repeats the check and, on failure, opens a tips popup.
 * The button opens step three only while connected.
 */
package com.welleren.smarthome.mian.config;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.receiver.StateChangeReceiver;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;

import java.util.List;

/**
 * Second setup step. The phone must join a Wi-Fi network whose SSID contains "Welleren_Home_" before
 * config_2_btn moves on to ConfigActivity_3.
 */
public class ConfigActivity_2 extends BaseActivity implements StateChangeReceiver.NetChangeListener, PermissionListener {

    @BindView(R.id.config_2_status)
    TextView mConfig2Status;
    @BindView(R.id.config_2_tips)
    TextView mConfig2Tips;
    @BindView(R.id.config_2_btn)
    Button mConfig2Btn;
    @BindView(R.id.config_text_top)
    TextView mConfigTextTop;
    @BindView(R.id.config_img_2_1)
    ImageView mConfigImg21;

    /**
     * Skips the check in the first onResume, which comes right after screen setup. Later resumes,
     * such as coming back from Wi-Fi settings, recheck the network.
     */
    private boolean firstResume = true;
    /**
     * Set only by showConnectSuccess and showConnectFail, and it decides what the main button
     * does.
     */
    private boolean connected;

    // 记录当前连接的SSID
    private String ssid;

    /**
     * Created in initViews, and created again on demand after release has set it to null.
     */
    private PopupWindow popupWindow;

    /**
     * Registered in initViews and unregistered in release, so those two calls must stay paired.
     */
    private ConfigWifiReceiver wifiReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_config_2;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        mConfig2Tips.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        mConfig2Tips.getPaint().setAntiAlias(true);//抗锯齿

        // ssid is read only here, so the SSID forwarded to step three is the one in use when this
        // screen opened. A null value becomes an empty string.
        String currentSsid = DeviceUtils.getCurrentSsid();
        ssid = currentSsid == null ? "" : currentSsid;
    }

    @Override
    protected void initViews() {
        createTipsPopup();
        String text = mConfigTextTop.getText().toString();
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(android.R.color.holo_red_light));
        //设置颜色
        //只能适配中英文
        if(text.equals("设备将开启带有 \" Welleren_Home_ \" 字段的WiFi")){
            // Colors the quoted marker including both quote marks, because the end index is
            // exclusive and sits one past the last quote.
            style.setSpan(redSpan,text.indexOf("\""),text.lastIndexOf("\"")+1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }else if(text.equals("The device will open WiFi with \" Welleren_Home_ \" field")){
            style.setSpan(redSpan,text.indexOf("\""),text.lastIndexOf("\"")+1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        mConfigTextTop.setText(style);
        wifiReceiver = new ConfigWifiReceiver();
        IntentFilter filter = new IntentFilter();
        // The notification's broadcast sets this same action string, so tapping the notification
        // reaches this receiver.
        filter.addAction("com.welleren.smarthome.mian.config.ConfigWifiReceiver");
        registerReceiver(wifiReceiver, filter);
        // Network changes arrive in onNetStateChanged until release unregisters this listener.
        StateChangeReceiver.regNetChangeListener(this);
        // Request code 768 identifies this request. The outcome comes back through onSucceed or
        // onFailed on this activity, and the rationale callback shows the library's explanation
        // dialog.
        AndPermission.with(this)
                .requestCode(768)
                .permission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                .callback(this)
                .rationale((requestCode, rationale) -> showPermissionRationale(requestCode,rationale))
                .start();
    }

    private void showPermissionRationale(int requestCode, Rationale rationale) {
        AndPermission.rationaleDialog(ConfigActivity_2.this,rationale).show();
    }

    @Override
    public void onNetStateChanged(int state) {
        // Only state 3 leads to an SSID check; every other state shows failure. With state 3, a
        // null SSID counts as success.
        if (state == 3) {
            String wifiName = DeviceUtils.getCurrentSsid();
            if (wifiName != null && !wifiName.contains("Welleren_Home_")) {
                showConnectFail();
            } else {
                showNotification();
                showConnectSuccess();
            }
        } else {
            showConnectFail();
        }
    }

    private int showNotification() {

        // The class hash serves as the notification ID, the broadcast request code and the
        // "config" extra. cancelNotification cancels by the same value, so these must stay equal.
        int notifyId = ConfigActivity_2.class.hashCode();

        Intent intent = new Intent();
        intent.setAction("com.welleren.smarthome.mian.config.ConfigWifiReceiver");
        intent.putExtra("config", ConfigActivity_2.class.hashCode());
        // FLAG_ONE_SHOT lets this broadcast be sent only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UiUtil.getContext(), notifyId, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) UiUtil.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = null;
        // From Android O a notification needs a channel, so a high-importance channel with
        // vibration is created before building. Older versions use the builder without a channel.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("CONFIG_PUSH_NOTIFY_ID", "CONFIG_PUSH_NOTIFY_NAME", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(UiUtil.getContext(), "CONFIG_PUSH_NOTIFY_ID");
        }else {
            builder = new NotificationCompat.Builder(UiUtil.getContext());
        }


        builder.setSmallIcon(R.drawable.icon_notifi)
                .setContentTitle(getString(R.string.connect_tip_2_2))
                .setTicker(getString(R.string.connect_tip_2_2))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.notify(notifyId, notification);

        return notifyId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only later resumes recheck. The notification is removed first, and the current SSID then
        // decides success or failure.
        if (!firstResume) {
            cancelNotification();
            String wifiName = DeviceUtils.getCurrentSsid();
            if (wifiName != null && !wifiName.contains("Welleren_Home_")) {
                showConnectFail();
                // On failure the tips popup follows 300 ms later. showTipsPopup itself returns
                // early if the activity is finishing by then.
                UiUtil.getHandler().postDelayed( () -> {
                    showTipsAfterDelay();
                },300);
            } else {
                showConnectSuccess();
            }
        }

        firstResume = false;
    }


    private void showTipsAfterDelay(){
        showTipsPopup();
    }

    /**
     * Any exception is swallowed. It is called from onResume, the button and release whether or
     * not a notification is showing.
     */
    private void cancelNotification() {
        NotificationManager notificationManager;
        try {
            notificationManager = (NotificationManager) UiUtil.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(ConfigActivity_2.class.hashCode());
        } catch (Exception e) {
        }
    }

    private void showConnectSuccess() {

        mConfigImg21.setBackground(getResources().getDrawable(R.drawable.config_img_2_4));
        mConfig2Status.setText(R.string.connect_success);
        mConfig2Btn.setText(R.string.next);

        connected = true;
    }

    private void showConnectFail() {
        mConfigImg21.setBackground(getResources().getDrawable(R.drawable.config_error));
        mConfig2Status.setText(R.string.connect_fail);
        mConfig2Btn.setText(R.string.connect_to_setting);
        connected = false;
    }

    private void createTipsPopup() {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_config_tips, null);
        // Sized to six sevenths of the screen in each direction. Integer math multiplies first, so
        // a 1080-pixel width gives 6480 / 7 = 925.
        popupWindow = new PopupWindow(view, UiUtil.getScreenWidth() * 6 / 7, UiUtil.getScreenHeight() * 6 / 7, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setAnimationStyle(R.style.popup_alpha);
        // Every dismissal, whether by the tips button or another way, undoes the dimming applied
        // in showTipsPopup.
        popupWindow.setOnDismissListener(() -> onTipsDismissed());

        Button btn = view.findViewById(R.id.tips_btn);
        btn.setOnClickListener((v -> dismissTips(v)));
    }

    private void onTipsDismissed() {
        UiUtil.undimWindow(getWindow());
    }

    private void dismissTips(View v) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void showTipsPopup() {
        // Rebuilds the popup when release has cleared it.
        if (popupWindow == null) {
            createTipsPopup();
        }

        // Returning here keeps the window from being dimmed twice and avoids showing the popup on
        // a closing activity.
        if (popupWindow.isShowing() || isFinishing()) {
            return;
        }

        popupWindow.showAtLocation((View) findViewById(R.id.config_2_container), Gravity.CENTER, 0, 0);
        UiUtil.dimWindow(getWindow());
    }

    @OnClick({R.id.config_2_btn, R.id.config_2_tips, R.id.return_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_back:
                finish();
                break;
            case R.id.config_2_tips:
                showTipsPopup();
                break;
            case R.id.config_2_btn:
                // The notification is removed in both branches.
                cancelNotification();
                if (connected) {
                    Intent intent = new Intent(UiUtil.getContext(), ConfigActivity_3.class);
                    intent.putExtra("SSID", ssid);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } else {
                    // Opens the system Wi-Fi settings. If no activity handles that, it tries the
                    // Wi-Fi picker, and if that fails too, the click does nothing.
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            Intent wifiIntent = new Intent();
                            wifiIntent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                            startActivity(wifiIntent);
                        } catch (Exception e1) {
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void release() {
        StateChangeReceiver.unRegNetChangeListener(this);
        unregisterReceiver(wifiReceiver);
        cancelNotification();
        // popupWindow is cleared only when it was showing; a hidden popup stays set.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
        // Enables config_2_btn in success_red; onFailed below disables it and greys it out.
        mConfig2Btn.setClickable(true);
        mConfig2Btn.setEnabled(true);
        mConfig2Btn.setTextColor(getResources().getColor(R.color.success_red));
    }

    @Override
    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
        // When the user has chosen never to be asked again, a dialog leading to the app settings
        // is shown with request code 300.
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            AndPermission.defaultSettingDialog(this, 300).show();
        }
        // Without the permission the button is disabled and greyed, so the user can neither move
        // on nor open Wi-Fi settings from it.
        mConfig2Btn.setClickable(false);
        mConfig2Btn.setEnabled(false);
        mConfig2Btn.setTextColor(getResources().getColor(R.color.light_gray));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void finish() {
        // Uses the same exit animation as the first step.
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
        super.finish();
    }

}
