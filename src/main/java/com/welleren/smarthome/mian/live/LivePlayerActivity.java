package com.welleren.smarthome.mian.live;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.model.PanelEvent;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.DevStatus;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.common.App;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.mian.cloud.CloudVideoActivity;
import com.welleren.smarthome.mian.live.player.LivePlayer;
import com.welleren.smarthome.mian.live.player.PlayerPanel;
import com.welleren.smarthome.mian.live.setup.DeviceSetUpActivity;
import com.welleren.smarthome.mian.live.share.ShareActivity;
import com.welleren.smarthome.system.StatusBarUtil;
import com.welleren.smarthome.ui.customDialog.InputDialog;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.welleren.smarthome.util.ActivityStack;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.MediaUtil;
import com.welleren.smarthome.util.UiUtil;
import com.bellaLio.DoorBell;
import com.mrzk.transitioncontroller.controller.helper.TransitionHelper;
import com.mrzk.transitioncontroller.controller.listener.TransitionCustomListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LivePlayerActivity extends BaseActivity {
    @BindView(R.id.return_back)
    ImageView mReturnBack;
    @BindView(R.id.toolbar_title)
    TextView mToolbarTitle;
    @BindView(R.id.wifi_signal_status)
    ImageView mWifiSignalStatus;
    @BindView(R.id.low_power_status)
    ImageView mLowPowerStatus;
    @BindView(R.id.video_scale)
    ImageView mVideoScale;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.video_scene)
    ImageView mVideoScene;
    @BindView(R.id.video_audio)
    ImageView mVideoAudio;
    @BindView(R.id.iv_snap)
    ImageView mIvSnap;
    @BindView(R.id.iv_talk)
    ImageView mIvTalk;
    @BindView(R.id.iv_rec)
    ImageView mIvRec;
    @BindView(R.id.video_histroy)
    ImageView mVideoHistroy;
    @BindView(R.id.device_set)
    ImageView mDeviceSet;
    @BindView(R.id.share)
    ImageView mShare;
    @BindView(R.id.iv_snap_photo)
    ImageView mIvSnapPhoto;
    /**
     * Owns the players; this activity starts playback on getPlayer(1) and sends device queries,
     * snapshots and logins through getPlayer(5).
     */
    @BindView(R.id.player_panel)
    PlayerPanel mPlayerPanel;
    @BindView(R.id.kbps)
    TextView mKbps;
    @BindView(R.id.live_remind)
    TextView mLiveRemind;
    @BindView(R.id.red_point)
    ImageView mRedPoint;
    @BindView(R.id.iv_ap)
    ImageView mIvAP;

    @BindView(R.id.player_loading_img)
    ImageView mPlayerLoadingImg;

    public int type;
    /**
     * The device first played. refreshDevice takes its own parameters and leaves this field
     * unchanged, so share, setup and cloud read the current device from mPlayerPanel.getDevice
     * instead.
     */
    public Device device;
    public Device relayDevice;
    private int screenWidth;

    /**
     * Set by onConfigurationChanged and read by onBackPressed, so back in landscape returns to
     * portrait instead of leaving.
     */
    private boolean landscape = false;
    /**
     * Public flag that is true between onResume and onPause.
     */
    public boolean foreground = true;
    private boolean controlsToggled = false;
    /**
     * Defaults to true when neither saved state nor the intent has it; selects the transition
     * entry path in initViews and the transition exit path in exitLive.
     */
    private boolean noReceive = true;
    /**
     * Stays true until the first onResume ends, so onStart and onResume do not refresh or resume a
     * player that initViews is just starting.
     */
    private boolean firstResume = true;
    /**
     * Set once by exitLive; blocks a second exit and tells onStop the players were already
     * stopped.
     */
    private boolean exiting = false;
    /**
     * Gate for takeSnapshot: cleared when a capture starts and set again only after the thumbnail
     * cycle ends or no frame was available.
     */
    private boolean snapshotReady = true;
    /**
     * Set only by onTransitionEnd; while noReceive is set and this is false, exitLive does
     * nothing.
     */
    private boolean playerReady = false;
    /**
     * Which screen the type-2 login reply should open; verifyAndShare and verifyAndSetup each set
     * one flag and clear the other.
     */
    private boolean shareAfterLogin = false;
    private boolean setupAfterLogin = false;
    /**
     * Counts bitrate readings below 15 K/s; only a type-12 record resets it.
     */
    private int lowKbpsCount = 0;
    /**
     * Last password entered in the login dialog; stored on the player once the type-2 reply
     * reports success.
     */
    private String password;
    /**
     * Single-thread executor created lazily by takeSnapshot and shut down by exitLive.
     */
    private ExecutorService executor;
    private ProgressDialog loadingDialog;
    private SnapshotTask snapshotTask;
    private Snackbar networkSnackbar;

    /**
     * Runs on the executor thread. It asks the player for a frame, hands it to the main thread for
     * the thumbnail, then writes it to storage on this same worker thread.
     */
    private Runnable snapshotRunnable = new Runnable() {
        @Override
        public void run() {
            LivePlayer player = mPlayerPanel.getPlayer(5);
            if (player != null) {
                Bitmap bitmap = player.snapshot();
                if (bitmap != null) {
                    // One task object is reused; the snapshotReady gate keeps a second capture
                    // from replacing its bitmap while it is still queued.
                    if (snapshotTask == null) {
                        snapshotTask = new SnapshotTask();
                    }
                    snapshotTask.setBitmap(bitmap);
                    UiUtil.getHandler().post(snapshotTask);
                    // The save runs after the post, so the thumbnail can appear before the PNG is
                    // finished.
                    saveSnapshot(bitmap);
                } else {
                    // With no frame the cycle ends here; without this reset takeSnapshot would
                    // stay locked for the rest of the session.
                    snapshotReady = true;
                }
            } else {
                snapshotReady = true;
            }
        }
    };
    /**
     * Posted 300 ms after the thumbnail appears; it hides the thumbnail, unlocks both snap buttons
     * and reopens the gate, ending one snapshot cycle.
     */
    private Runnable resetSnapshotRunnable = new Runnable() {
        @Override
        public void run() {
            mIvSnap.setClickable(true);
            mPlayerPanel.getVideoSnap().setClickable(true);
            mIvSnapPhoto.setVisibility(View.GONE);
            snapshotReady = true;
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_live_player;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        outState.putSerializable("DEVICE", device);
        outState.putSerializable("RELAY_DEVICE", relayDevice);
        outState.putBoolean("MISNORECEIVER", noReceive);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(mToolbar);
        // The audio button's tag holds the last known sound-on state as a Boolean;
        // updateControlIcons reads it and panel event 5 rewrites it.
        mVideoAudio.setTag(true);
        if (null != savedInstanceState) {
            device = (Device) savedInstanceState.getSerializable("DEVICE");
            relayDevice = (Device) savedInstanceState.getSerializable("RELAY_DEVICE");
            noReceive = savedInstanceState.getBoolean("MISNORECEIVER", true);
            type = savedInstanceState.getInt("type", 0);
        } else {
            device = (Device) getIntent().getSerializableExtra("DEVICE");
            relayDevice = (Device) getIntent().getSerializableExtra("RELAY_DEVICE");
            noReceive = getIntent().getBooleanExtra("MISNORECEIVER", true);
            type = getIntent().getIntExtra("type", 0);
        }
        mReturnBack.setVisibility(View.VISIBLE);
        screenWidth = UiUtil.getScreenWidth();
        // Sizes the snapshot thumbnail to a quarter of the screen width at 16:9 with integer math;
        // a 1080-pixel screen gives 270 wide and 2430 / 16 = 151 high.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mIvSnapPhoto.getLayoutParams();
        lp.width = screenWidth / 4;
        lp.height = lp.width * 9 / 16;
        mIvSnapPhoto.setLayoutParams(lp);
        // Spinner shown during admin login; the type-2 and type-13 records or the remind dialog's
        // confirm dismiss it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public void initViews() {
        // onStart registers again only when isRegistered is false, so the two registrations on
        // first launch do not double up.
        EventBus.getDefault().register(this);
        mPlayerPanel.registerEventBus();
        // Controls stay disabled until panel event 0 or 2 enables them.
        setControlsEnabled(false);
        // Shows a stored image keyed by devCode as a placeholder until the panel becomes visible.
        UiUtil.setImageFromFile(mPlayerLoadingImg, device.devCode);
        LivePlayer player = mPlayerPanel.getPlayer(1);
        if (noReceive) {
            // With noReceive set, playback waits for the listener's onTransitionEnd callback.
            // That is also the only place playerReady becomes true.
            TransitionListener listener = new TransitionListener();
            TransitionHelper.getInstance().setEnterListener(listener);
            TransitionHelper.getInstance().show(this, getIntent(), true);
        } else {
            // Immediate playback path; playerReady stays false here, but exitLive checks it only
            // when noReceive is set.
            mPlayerPanel.setVisibility(View.VISIBLE);
            player.setLiveLoadImg(device);
            mPlayerLoadingImg.setVisibility(View.GONE);
            mPlayerPanel.playOnDevice(device, relayDevice, player);
        }
        mToolbarTitle.setText(device.devNickName);
        // Keeps the screen on while watching; release clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registers under slot 2 and release removes it; exitLive checks slot 1 to decide whether
        // MainActivity must be started.
        ActivityStack.getInstance().addActivity(2, this);
    }

    /**
     * Set as the enter listener in initViews; release replaces it with null.
     */
    class TransitionListener implements TransitionCustomListener {

        @Override
        public void onTransitionStart(Animator animation) {
        }

        @Override
        public void onTransitionCancel(Animator animation) {
        }

        /**
         * Only onTransitionEnd starts playback; onTransitionStart and onTransitionCancel do nothing.
         */
        @Override
        public void onTransitionEnd(Animator animation) {
            LivePlayerActivity.this.onTransitionEnd();
        }
    }

    /**
     * Reveals the panel, hides the placeholder and starts playback, then marks the player ready so
     * exitLive stops ignoring exit requests.
     */
    private void onTransitionEnd() {
        mPlayerPanel.setVisibility(View.VISIBLE);
        mPlayerLoadingImg.setVisibility(View.GONE);
        LivePlayer player = mPlayerPanel.getPlayer(1);
        player.setLiveLoadImg(device);
        mPlayerPanel.playOnDevice(device, relayDevice, player);
        playerReady = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        if (!firstResume) mPlayerPanel.resumePlayback();
        // A panel without a measured size while the device is in landscape forces portrait.
        if ((mPlayerPanel.getMeasuredWidth() == 0 || mPlayerPanel.getMeasuredHeight() == 0)
                && getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        firstResume = false;
        // Turned back on at every resume; exitLive turns it off right after capturing the exit
        // frame.
        mPlayerPanel.setSaveBg(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
        mPlayerPanel.pausePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPlayerPanel.unregisterEventBus();
        if (!exiting) {
            mKbps.setText("0 K/s");
            mPlayerPanel.stopAll();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPlayerPanel.registerEventBus();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (!firstResume) {
            mPlayerPanel.refreshPlayback();
            mPlayerPanel.stopCurrentPlayer();
        }
    }

    @Override
    public void release() {
        if (!noReceive) {
            TransitionHelper.getInstance().onDestroy(this);
        }
        TransitionHelper.getInstance().setEnterListener((TransitionCustomListener)null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        App.doorBell = null;
        ActivityStack.getInstance().removeActivity(2);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            exitLive();
        }
    }

    @OnClick({R.id.device_set, R.id.iv_rec, R.id.iv_snap, R.id.iv_talk, R.id.return_back,
            R.id.share, R.id.video_audio, R.id.video_histroy, R.id.video_scale, R.id.video_scene})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.iv_talk:
                mPlayerPanel.toggleTalk();
                break;
            case R.id.iv_rec:
                mPlayerPanel.toggleRecord();
                break;
            case R.id.video_scene:
                mPlayerPanel.toggleControls();
                break;
            case R.id.video_audio:
                // Passes the current voice state to setMuted.
                mPlayerPanel.setMuted(mPlayerPanel.isVoiceOn());
                break;
            case R.id.iv_snap:
                mPlayerPanel.takeSnapshot();
                break;
            case R.id.video_scale:
                // Requests landscape only; onBackPressed switches back to portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.device_set:
                mPlayerPanel.getPlayer(5).getDoorBell().getStatuByKey(DoorBell.P2P_ATTR_CLIENT, 1);
                break;
            case R.id.share:
                mPlayerPanel.getPlayer(5).getDoorBell().getStatuByKey(DoorBell.P2P_ATTR_CLIENT, 2);
                break;
            case R.id.return_back:
                exitLive();
                // Disabled once the exit has begun, so repeated taps can't start further exits; a
                // tap exitLive ignores during the entry transition leaves it usable.
                mReturnBack.setClickable(!exiting);
                mReturnBack.setEnabled(!exiting);
                break;
            case R.id.video_histroy:
                mPlayerPanel.getPlayer(5).getDoorBell().getStatuByKey(DoorBell.P2P_ATTR_CLIENT, 0);
            default:
                break;
        }
    }

    /**
     * Runs at most once: it returns early while the entry transition has not finished and on any
     * call after the first.
     */
    public void exitLive() {
        if (noReceive && !playerReady) return;
        if (exiting) return;
        exiting = true;
        hideLowPower();
        // shutdownNow interrupts a capture still in progress; the field is set to null so
        // takeSnapshot would build a new executor.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
            executor = null;
        }
        if (noReceive) {
            // The frame is captured before stopAll so the exit transition can show the last
            // picture; without a frame the stored placeholder image for devCode is used.
            Bitmap bitmap = mPlayerPanel.captureFrame(device.devCode);
            mPlayerPanel.setSaveBg(false);
            // Both branches set the exit flag before stopAll and release.
            mPlayerPanel.setExitFlag(DoorBell.P2P_FLAG_CONN_PRE_EXIT);
            mPlayerPanel.stopAll();
            mPlayerPanel.release();
            if (bitmap != null) {
                TransitionHelper.getInstance().setExitBitmap(bitmap);
            } else {
                TransitionHelper.getInstance().setExitBitmap(UiUtil.loadImage(device.devCode));
            }
            TransitionHelper.getInstance().exitActivity(this);
        } else {
            mPlayerPanel.setExitFlag(DoorBell.P2P_FLAG_CONN_PRE_EXIT);
            mPlayerPanel.stopAll();
            mPlayerPanel.release();
            // Starts MainActivity when slot 1 of ActivityStack is empty, so finishing does not
            // leave the user without a screen.
            if (ActivityStack.getInstance().getActivity(1) == null) {
                startActivity(new Intent(UiUtil.getContext(), MainActivity.class));
            }
            finish();
        }
    }


    /**
     * When enabling, the voice, talk and record icons are reset only if the panel's tag for that
     * control is false, so an active state is not drawn over.
     */
    private void updateControlIcons(boolean enabled) {
        if (enabled) {
            // 设置声音图标
            if (!(boolean) mPlayerPanel.getVideoVoice().getTag(R.id.video_id_voice)) {
                boolean sound = (boolean) mVideoAudio.getTag();
                mVideoAudio.setImageResource(sound ? R.drawable.voice : R.drawable.voice_close);
            }
            mIvSnap.setImageResource(R.drawable.snap_seleter);
            if (!(boolean) mPlayerPanel.getVideoTalk().getTag(R.id.video_id_talk)) {
                mIvTalk.setImageResource(R.drawable.live_talk_selector);
            }
            // 设置录像图标
            if (!(boolean) mPlayerPanel.getVideoRec().getTag(R.id.video_id_rec)) {
                mIvRec.setImageResource(R.drawable.live_rec_selector);
            }
            mVideoScene.setImageResource(R.drawable.scene_selector);
            mVideoHistroy.setImageResource(R.drawable.histroy_selector);
            mDeviceSet.setImageResource(R.drawable.set_selector);
            mShare.setImageResource(R.drawable.share_selector);
            mVideoScale.setImageResource(R.drawable.magnify_selector);
        } else {
            mVideoScene.setImageResource(R.drawable.video_scene_off);
            mVideoAudio.setImageResource(R.drawable.voice_off);
            mIvSnap.setImageResource(R.drawable.snap_photo_off);
            mIvTalk.setImageResource(R.drawable.play_talk_off);
            mIvRec.setImageResource(R.drawable.rec_video_off);
            mVideoHistroy.setImageResource(R.drawable.history_off);
            mDeviceSet.setImageResource(R.drawable.set_off);
            mShare.setImageResource(R.drawable.share_light);
            mVideoScale.setImageResource(R.drawable.magnify_off);
            // Disabling also clears the panel's talk and voice tags, so the next enable redraws
            // those icons.
            mPlayerPanel.getVideoTalk().setTag(R.id.video_id_talk, false);
            mPlayerPanel.getVideoVoice().setTag(R.id.video_id_voice, false);

            // 视频关闭时取消通话状态和对讲状态
        }
    }

    /**
     * Leaves the return button and the snapshot thumbnail out; those have their own handling.
     */
    private void setControlsEnabled(boolean enabled) {
        mVideoAudio.setClickable(enabled);
        mVideoAudio.setEnabled(enabled);
        mIvSnap.setClickable(enabled);
        mIvSnap.setEnabled(enabled);
        mIvTalk.setClickable(enabled);
        mIvTalk.setEnabled(enabled);
        mIvRec.setClickable(enabled);
        mIvRec.setEnabled(enabled);
        mVideoHistroy.setClickable(enabled);
        mVideoHistroy.setEnabled(enabled);
        mDeviceSet.setClickable(enabled);
        mDeviceSet.setEnabled(enabled);
        mShare.setClickable(enabled);
        mShare.setEnabled(enabled);
        mVideoScene.setClickable(enabled);
        mVideoScene.setEnabled(enabled);
        mVideoScale.setEnabled(enabled);
        mVideoScale.setClickable(enabled);
    }

    /**
     * Public entry point that switches the panel back to one player and starts getPlayer(1) on the
     * given device, then updates the title.
     */
    public void refreshDevice(Device device, Device relayDevice) {
        LogUtil.logInfo("LivePlayerActivity", "PushMessageReceiver!!!!!");
        mPlayerPanel.switchToSinglePlayer();
        mPlayerPanel.setTag(false);
        mPlayerPanel.playOnDevice(device, relayDevice, mPlayerPanel.getPlayer(1));
        mToolbarTitle.setText(device.devNickName);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 10)
    public void onPlayerEvent(DeviceRecord record) {
        switch (record.type) {
            case 1:
                if (record.level == DoorBell.CONNECT_SUCC) {
                    DoorBell doorBell = mPlayerPanel.getPlayer(5).getDoorBell();
                    // The tag 4 reply comes back as type 14 with the Wi-Fi signal key, and tag 4
                    // also keeps the failure toast silent.
                    if (doorBell != null)
                        doorBell.getStatuByKey(DoorBell.P2P_WIFI_SIGNAL_STRENTH, 4);
                    DevStatus status = record.deviceStatus;
                    // Device mode 1 hides the share button and shows the AP icon; type 6 applies
                    // the same rule.
                    if (status != null && status.deviceMode == 1) {
                        mShare.setVisibility(View.GONE);
                        mIvAP.setVisibility(View.VISIBLE);
                    }
                } else if (record.level == DoorBell.CONNECT_NOT_ONLINE) {
                    showRemindDialog(getString(R.string.device_not_online));
                }
                break;
            case 2:
                // Login reply: level 0 is success, which stores the password and continues with
                // whichever screen shareAfterLogin or setupAfterLogin selected.
                loadingDialog.dismiss();
                boolean success = record.level == 0;
                if (success) {
                    mPlayerPanel.getPlayer(5).setLoginPwd(password);
                    if (shareAfterLogin) openShare();
                    else if(setupAfterLogin) openSetup();
                } else {
                    UiUtil.showToast(getString(R.string.connect_device_pwd_error), false);
                }
                break;
            case 6:
                DevStatus status = record.deviceStatus;
                if (status != null) {
                    updateWifiSignal(status.rssi);
                    if (status.deviceMode == 1) {
                        mShare.setVisibility(View.GONE);
                        mIvAP.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 12:
                lowKbpsCount = 0;
                break;
            case 13:
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                mLiveRemind.setText(R.string.connecting);
                break;
            case 15:
                mPlayerPanel.getPlayer(5).stopPlayback(true);
                // The remind dialog is modal and its confirm calls exitLive, so this leaves the
                // screen.
                showRemindDialog(getString(R.string.live_error_many_prople));
                break;
            case 18:
                // Each reading updates the readout; the low-bandwidth Snackbar appears only when
                // the count reaches exactly 2, so a third low reading adds no second bar.
                double ratio = record.ratio;
                mKbps.setText(ratio + " K/s");
                if (ratio < 15) {
                    lowKbpsCount++;
                    if (lowKbpsCount == 2) {
                        final Snackbar snackbar = Snackbar.make(findViewById(R.id.live_coordinatorLayout), R.string.low_kbps, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.test_wifi, this::openBandwidthTest);
                        snackbar.setActionTextColor(getResources().getColor(R.color.red_ff0000));
                        snackbar.show();
                    }
                }
                break;
            case 14:
                // level is the key queried and code is the tag sent with the query; a level of 0
                // or below means the query failed.
                int level = record.level;
                int code = record.code;
                if (level > 0) {
                    switch (level){
                        case DoorBell.P2P_ATTR_CLIENT:
                            try {
                                JSONObject json = new JSONObject(record.subtitle);
                                int count = json.getInt("client");
                                // With more than one client the requested screen does not open;
                                // tag 0 gets the cloud message and tags 1 to 3 the settings
                                // message.
                                if (count > 1){
                                    switch (code){
                                        case 0:
                                            UiUtil.showToast(getString(R.string.cloud_error_many_prople), false);
                                            break;
                                        case 1:
                                        case 2:
                                        case 3:
                                            UiUtil.showToast(getString(R.string.set_error_many_prople), false);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    dispatchAction(code);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dispatchAction(code);
                            }
                            break;
                        case DoorBell.P2P_WIFI_SIGNAL_STRENTH:
                            int rssi = -100000;
                            try {
                                JSONObject json = new JSONObject(record.subtitle);
                                // The rssi field arrives scaled by 100, so -6550 becomes -65. If
                                // parsing fails, rssi keeps the -100000 sentinel, which
                                // updateWifiSignal treats as "hide the icon".
                                rssi = json.getInt("rssi") / 100;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            updateWifiSignal(rssi);
                            break;
                        case DoorBell.P2P_ATTR_LB:
                            try {
                                JSONObject json = new JSONObject(record.subtitle);
                                int low = json.getInt("low_battery");
                                Device playerDevice = mPlayerPanel.getPlayer(5).device;
                                LogUtil.logInfo("LivePlayerActivity", " get by key power status : " + low + " , " + Integer.toBinaryString(low));
                                if(low!=-1) {
                                    // The high 16 bits hold the status and the low 16 the
                                    // percentage; 0x10050 gives status 1 and level 80. A value of
                                    // -1 skips the update.
                                    int batteryStatus = low >> 16;
                                    int batteryLevel = low & 0xFFFF;
                                    LogUtil.logInfo("LivePlayerActivity", " get by key status : " + batteryStatus + " ,  percent ： " + batteryLevel);
                                    updateBattery(batteryStatus, batteryLevel);
                                    if(playerDevice != null) {
                                        playerDevice.lowPower = batteryStatus;
                                        DeviceDbManager.getInstance().saveDevice(playerDevice);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Tags 4 and 5 are the Wi-Fi and battery queries, whose failures are not
                    // reported.
                    if (code == 4 || code == 5)
                        break;
                    UiUtil.showToast(getString(R.string.p2p_operate_fail), false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the tag to an action: 0 cloud, 1 setup, 2 share, the same numbers click sends for
     * history, settings and share; 3 applies the scene.
     */
    private void dispatchAction(int code) {
        switch (code) {
            case 3:
                mPlayerPanel.applyScene();
                break;
            case 0:
                openCloud();
                break;
            case 1:
                verifyAndSetup();
                break;
            case 2:
                verifyAndShare();
                break;
            default:
                break;
        }

    }

    /**
     * Used for the charging state; the low_power_list drawable is cast to AnimationDrawable and
     * started.
     */
    private void showLowPowerAnim() {
        mLowPowerStatus.setVisibility(View.VISIBLE);
        mLowPowerStatus.setImageResource(R.drawable.low_power_list);
        AnimationDrawable animationDrawable = (AnimationDrawable) mLowPowerStatus.getDrawable();
        animationDrawable.start();
    }

    private void hideLowPower() {
        if (mLowPowerStatus.getVisibility() == View.VISIBLE) {
            mLowPowerStatus.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPanelEvent(PanelEvent event) {
        LogUtil.logInfo("LivePlayerActivity", "onPanelEvent msg ：" + event.getMsg());
        final int msg = event.getMsg();
        final boolean on = event.getArg() == 1;
        switch (msg) {
            case 0:
                if (on) mToolbarTitle.setText(mPlayerPanel.getCurPlayerTitle());
                updateControlIcons(on);
                setControlsEnabled(on);
                break;
            case 2:
                if (!on) mToolbarTitle.setText(mPlayerPanel.getCurPlayerTitle());
                // Controls follow the event only while the doorbell exists and is connected;
                // otherwise they are disabled whatever arg says.
                DoorBell doorBell = mPlayerPanel.getPlayer(5).getDoorBell();
                if (doorBell != null && doorBell.isConnected()) {
                    setControlsEnabled(on);
                    updateControlIcons(on);
                } else {
                    setControlsEnabled(false);
                    updateControlIcons(false);
                }
                controlsToggled = !controlsToggled;
                break;
            case 5:
                // Keeps the audio button's tag in step with its icon for updateControlIcons.
                mVideoAudio.setImageResource(on ? R.drawable.voice : R.drawable.voice_close);
                mVideoAudio.setTag(on);
                break;
            case 1:
                mIvTalk.setImageResource(on ? R.drawable.play_talk_sel : R.drawable.live_talk_selector);
                break;
            case 3:
                mIvRec.setImageResource(on ? R.drawable.rec_video_on : R.drawable.live_rec_selector);
                break;
            case 10:
                takeSnapshot();
                break;
            case 6:
                if (on) {
                    // Indefinite bar whose action opens Wi-Fi settings; the off event dismisses it
                    // and drops the reference.
                    networkSnackbar = Snackbar.make(findViewById(R.id.live_coordinatorLayout), R.string.network_disconnect, Snackbar.LENGTH_INDEFINITE);
                    networkSnackbar.setAction(R.string.setup_title, this::openWifiSettings);
                    networkSnackbar.setActionTextColor(getResources().getColor(R.color.red_ff0000));
                    networkSnackbar.show();
                } else {
                    if (networkSnackbar != null) {
                        if (networkSnackbar.isShown())
                            networkSnackbar.dismiss();
                        networkSnackbar = null;
                    }
                }
                break;
            case 7:
                mRedPoint.setVisibility(on ? View.VISIBLE : View.GONE);
                break;
            case 9:
                if (on) {
                    mLiveRemind.setText(R.string.live);
                    mLiveRemind.setBackground(getResources().getDrawable(R.drawable.btn_green_drawable));
                } else {
                    mLiveRemind.setText(R.string.connect_error);
                    mLiveRemind.setBackground(getResources().getDrawable(R.drawable.btn_gray_drawable));
                }
                break;
            case 8:
                int status = event.getArg();
                LogUtil.logInfo("LivePlayerActivity", " get by status power status : " + status);
                // Passing -1 as the level means a normal status draws no icon, since updateBattery
                // needs a level of at least 20.
                updateBattery(status, -1);
                break;
            default:
                break;
        }
    }

    /**
     * The icon is hidden first and each branch shows it again, so an unknown status leaves it
     * hidden. Status -1 queries the device one second later; that reply arrives as type 14 with
     * the battery key and calls back here with a real level.
     */
    private void updateBattery(int batteryStatus, final int batteryLevel) {
        if (mLowPowerStatus.getVisibility() != View.GONE) {
            mLowPowerStatus.setVisibility(View.GONE);
        }
        if(batteryStatus == -1){
            final DoorBell doorBell = mPlayerPanel.getPlayer(5).getDoorBell();
            if (doorBell != null) {
                UiUtil.getHandler().postDelayed(() -> refreshStatus(doorBell), 1000);
            }
        } else if (batteryStatus == DoorBell.POWER_STATE_NORMAL) {
            // Normal power below 20 percent shows nothing.
            if (batteryLevel >= 20) {
                setBatteryLevelIcon(batteryLevel);
            }
        } else if (batteryStatus == DoorBell.POWER_STATE_LOW_ALARM) {
            setBatteryIcon(R.drawable.battery_20);
        } else if (batteryStatus == DoorBell.POWER_STATE_CHARGING) {
            showLowPowerAnim();
        } else if (batteryStatus == DoorBell.POWER_STATE_CHARGEND) {
            setBatteryIcon(R.drawable.battery_charging_100);
        } else if (batteryStatus == DoorBell.POWER_STATE_WIRE) {
            setBatteryIcon(R.drawable.usb_charging);
        }
    }
    /**
     * Tag 5 keeps a failed battery query silent in onPlayerEvent.
     */
    private static void refreshStatus(DoorBell doorBell) {
        doorBell.getStatuByKey(DoorBell.P2P_ATTR_LB, 5);
    }

    private void setBatteryIcon(int resId){
        mLowPowerStatus.setVisibility(View.VISIBLE);
        mLowPowerStatus.setImageResource(resId);
    }

    /**
     * Bands are lower bounds, so 75 shows battery_60 and 100 alone shows battery_100; callers pass
     * at least 20.
     */
    private void setBatteryLevelIcon(int batteryLevel){
        mLowPowerStatus.setVisibility(View.VISIBLE);
        if (batteryLevel == 100) {
            mLowPowerStatus.setImageResource(R.drawable.battery_100);
        } else if (batteryLevel >= 80) {
            mLowPowerStatus.setImageResource(R.drawable.battery_80);
        } else if (batteryLevel >= 60) {
            mLowPowerStatus.setImageResource(R.drawable.battery_60);
        } else if (batteryLevel >= 40) {
            mLowPowerStatus.setImageResource(R.drawable.battery_40);
        } else if (batteryLevel >= 20) {
            mLowPowerStatus.setImageResource(R.drawable.battery_20);
        }
    }

    /**
     * The -100000 sentinel and any positive value hide the icon; zero or a negative rssi is mapped
     * onto six levels, 0 to 5.
     */
    private void updateWifiSignal(int rssi) {
        if (rssi == -100000 || rssi > 0) {
            mWifiSignalStatus.setVisibility(View.GONE);
        } else {
            mWifiSignalStatus.setVisibility(View.VISIBLE);
            int level = DeviceUtils.getSignalLevel(rssi, 6);
            switch (level) {
                case 0:
                    mWifiSignalStatus.setBackground(getResources().getDrawable(R.drawable.signal_0));
                    break;
                case 1:
                    mWifiSignalStatus.setBackground(getResources().getDrawable(R.drawable.signal_1));
                    break;
                case 2:
                    mWifiSignalStatus.setBackground(getResources().getDrawable(R.drawable.signal_2));
                    break;
                case 3:
                    mWifiSignalStatus.setBackground(getResources().getDrawable(R.drawable.signal_3));
                    break;
                case 4:
                    mWifiSignalStatus.setBackground(getResources().getDrawable(R.drawable.signal_4));
                    break;
                case 5:
                    mWifiSignalStatus.setBackground(getResources().getDrawable(R.drawable.signal_5));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * At most one snapshot is in flight; taps while snapshotReady is false are dropped.
     */
    private void takeSnapshot() {
        if (!snapshotReady) return;
        snapshotReady = false;
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(snapshotRunnable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait) {
            StatusBarUtil.setStatusBarVisible(true, this);
            mToolbar.setVisibility(View.VISIBLE);
            mPlayerPanel.setControlsHidden(true);
            landscape = false;
        } else {
            StatusBarUtil.setStatusBarVisible(false, this);
            mToolbar.setVisibility(View.GONE);
            mPlayerPanel.setControlsHidden(false);
            landscape = true;
        }
        UiUtil.setFullScreen(!portrait, this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        if (requestCode == 1) {
            String nickName = data.getStringExtra("nickName");
            if (nickName != null) {
                Device playerDevice = mPlayerPanel.getPlayer(5).device;
                if (playerDevice != null)
                    playerDevice.setDevNickName(nickName);
                mToolbarTitle.setText(nickName);
            }
            if (data.getBooleanExtra("exit", false)) {
                exitLive();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A stored login password skips the dialog and opens the share screen at once.
     */
    private void verifyAndShare() {
        shareAfterLogin = true;
        setupAfterLogin = false;
        String pwd = mPlayerPanel.getPlayer(5).getLoginPwd();
        if (pwd == null || pwd.equals("")) {
            new InputDialog(this).setTitleText(getString(R.string.device_pwd)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).setHint(getString(R.string.pwd)).setConfirmListener(s -> loginForShare(s)).show();
        } else openShare();
    }

    /**
     * The spinner is shown before the check; an empty password dismisses it with a prompt,
     * otherwise adminLogin runs and the type-2 reply finishes the flow.
     */
    private void loginForShare(String password) {
        loadingDialog.show();
        this.password = password;
        if (this.password == null || this.password.equals("")) {
            UiUtil.showToast(getString(R.string.device_pwd), false);
            loadingDialog.dismiss();
        } else {
            DoorBell doorBell = mPlayerPanel.getPlayer(5).getDoorBell();
            doorBell.adminLogin(password);
        }

    }

    /**
     * Clears the flag so a later login does not reopen sharing; App.doorBell hands the connection
     * to the share screen.
     */
    private void openShare() {
        shareAfterLogin = false;
        mPlayerPanel.setJump2Share(true);
        Device device = mPlayerPanel.getDevice();
        App.doorBell = mPlayerPanel.getPlayer(5).getDoorBell();
        Intent intent = new Intent(LivePlayerActivity.this, ShareActivity.class);
        intent.putExtra("DEVICE", device);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
    }

    private void verifyAndSetup() {
        setupAfterLogin = true;
        shareAfterLogin = false;
        String pwd = mPlayerPanel.getPlayer(5).getLoginPwd();
        if (pwd == null || pwd.equals("")) {
            new InputDialog(this).setTitleText(getString(R.string.device_pwd)).setHint(getString(R.string.pwd)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).setConfirmListener(s -> loginForSetup(s)).show();
        } else openSetup();
    }

    /**
     * Same flow as loginForShare; setupAfterLogin routes the reply to openSetup.
     */
    private void loginForSetup(String password) {
        loadingDialog.show();
        this.password = password;
        if (this.password == null || this.password.equals("")) {
            UiUtil.showToast(getString(R.string.device_pwd), false);
            loadingDialog.dismiss();
        } else {
            DoorBell doorBell = mPlayerPanel.getPlayer(5).getDoorBell();
            doorBell.adminLogin(password);
        }
    }

    /**
     * Started for result with code 1, which onActivityResult handles.
     */
    private void openSetup() {
        setupAfterLogin = false;
        mPlayerPanel.setJump2Setup(true);
        Device device = mPlayerPanel.getDevice();
        App.doorBell = mPlayerPanel.getPlayer(5).getDoorBell();
        Intent intent = new Intent(LivePlayerActivity.this, DeviceSetUpActivity.class);
        intent.putExtra("DEVICE", device);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
    }

    /**
     * Opens cloud video without a login check; the extra tells the cloud screen it was opened from
     * live view.
     */
    private void openCloud() {
        mPlayerPanel.setJump2Cloud(true);
        Device device = mPlayerPanel.getDevice();
        App.doorBell = mPlayerPanel.getPlayer(5).getDoorBell();
        Intent intent = new Intent(LivePlayerActivity.this, CloudVideoActivity.class);
        intent.putExtra("DEVICE", device);
        intent.putExtra("ISFROMLIVEACTIVITY", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
    }

    /**
     * Action of the low-bandwidth Snackbar; a failure to start the browser is ignored.
     */
    private void openBandwidthTest(View view){
        try {
            Uri uri = Uri.parse("http://www.bandwidthplace.com/");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        } catch (Exception e){

        }
    }
    /**
     * Falls back to the pick-network action when the Wi-Fi settings screen cannot be started; if
     * both fail, nothing happens.
     */
    private void openWifiSettings(View view) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent();
                intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                startActivity(intent);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Cannot be cancelled by back or an outside touch; its only button dismisses any login spinner
     * and exits the live screen.
     */
    private void showRemindDialog(String remindText) {
        MessageDialog dialog = new MessageDialog(this).setHideCancel(true).setOutsideTouchCancelable(false).setTitleText(getString(R.string.remind)).setMessage(remindText).setListener(new MessageDialog.MessageDialogListener() {
            @Override
            public void onConfirmClick() {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                exitLive();
            }

            @Override
            public void onCancelClick() {

            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Runs on the main thread; the thumbnail is shown and both snap buttons are locked until
     * resetSnapshotRunnable runs.
     */
    class SnapshotTask implements Runnable {
        private Bitmap bitmap;

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            mIvSnapPhoto.setImageBitmap(bitmap);
            mIvSnapPhoto.setVisibility(View.VISIBLE);
            mIvSnap.setClickable(false);
            mPlayerPanel.getVideoSnap().setClickable(false);
            UiUtil.getHandler().postDelayed(resetSnapshotRunnable, 300);
        }
    }

    /**
     * Called from snapshotRunnable on the executor thread, so the toast for missing storage is
     * posted back to the UI thread.
     */
    public void saveSnapshot(Bitmap snapshotBitmap) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            long time = System.currentTimeMillis();
            String ext = ".png";
            File sdCardDir = Environment.getExternalStorageDirectory();
            // Snapshots go to a folder named after the app at the root of external storage,
            // created when missing.
            String path = sdCardDir.getPath() + File.separator + UiUtil.getContext().getString(R.string.app_name);
            File localPath = new File(path);
            LogUtil.logInfo("LivePlayerActivity", "localPath" + localPath);
            if (!localPath.exists()) {
                localPath.mkdirs();
            }
            int nextInt = new Random().nextInt(Integer.MAX_VALUE);
            String filesName = nextInt + time + ext;
            String filesPath = localPath + File.separator + filesName;

            BufferedOutputStream bos = null;
            try {
                Matrix matrix = new Matrix();
                // createBitmap with an identity Matrix makes a same-size bitmap that is then
                // compressed.
                Bitmap copy = Bitmap.createBitmap(snapshotBitmap, 0, 0, snapshotBitmap.getWidth(), snapshotBitmap.getHeight(), matrix, true);
                bos = new BufferedOutputStream(new FileOutputStream(filesPath));
                // PNG is lossless, so Android ignores the quality value of 100 for this format.
                copy.compress(Bitmap.CompressFormat.PNG, 100, bos);

            } catch (Exception e) {
                e.printStackTrace();
                // The file was not written, so it is not registered below.
                return;
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 16:9 snapshots are recorded as 1920x1080
            if (((double) snapshotBitmap.getWidth() / snapshotBitmap.getHeight()) != 1.7777777777777777) {
                MediaUtil.insertImage(filesPath, time, snapshotBitmap.getWidth(), snapshotBitmap.getHeight());
            } else {
                MediaUtil.insertImage(filesPath, time, 1920, 1080);
            }
        } else {
            UiUtil.runOnUiThread(() -> UiUtil.showToast(getString(R.string.mobile_no_sdCard), false));
        }
    }
}
