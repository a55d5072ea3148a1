/*
 * Full-screen incoming-call alert for a push message. It turns the screen on past the keyguard,
 * loops a ringtone and a vibration, and counts down ten seconds. Answering opens the live player
 * and saves the message as answered. Hang-up, back, timeout, screen-off, or leaving the screen
 * after unlock all go through dismissToMain, whose finished flag lets it save and close only once.
 * Every path calls stopAlert, and onDestroy calls it again. The screen registers in ActivityStack
 * slot 3 so PushReceiver can mark it answered and close it.
 */
package com.welleren.smarthome.push;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.welleren.smarthome.R;
import com.welleren.smarthome.system.StatusBarUtil;
import com.welleren.smarthome.util.ActivityStack;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.mian.live.LivePlayerActivity;

import java.util.Locale;

public class PushMessageActivity extends AppCompatActivity {

    @BindView(R.id.tv_timer)
    TextView mTvTimer;
    @BindView(R.id.tv_dev_name)
    TextView mTvDevName;

    private Unbinder unbinder;
    private SoundPool soundPool;
    /**
     * The sample id returned by SoundPool.load; it is -1 until loading starts.
     */
    private int soundId = -1;
    private Vibrator vibrator;
    private Handler handler = new Handler();
    private int countdown = 10;
    /**
     * Set by the first dismissToMain call, so any later call returns at once.
     */
    private boolean finished = false;

    private Device device;
    private PushMessage pushMessage;
    private int notificationId;
    /**
     * Set when the call is answered, here or through markAnsweredAndFinish. Once set, screen-off
     * and onStop skip dismissToMain.
     */
    private boolean answered;
    private ScreenOffReceiver screenOffReceiver;
    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_message);

        // Dismisses the keyguard until onDestroy and briefly takes a wake lock with
        // ACQUIRE_CAUSES_WAKEUP to turn the screen on. FLAG_KEEP_SCREEN_ON below keeps it on after
        // that. Failures are only printed, so the screen still opens.
        try {
            KeyguardManager keyguardManager = (KeyguardManager) UiUtil.getContext().getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguardManager.newKeyguardLock("unLock");
            keyguardLock.disableKeyguard();
            PowerManager powerManager = (PowerManager) UiUtil.getContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            wakeLock.acquire();
            wakeLock.release();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Binding runs after setContentView so the timer and name views already exist. onDestroy
        // unbinds.
        unbinder = ButterKnife.bind(this);

        StatusBarUtil.setStatusBarStyle(this, false, false);

        initSound();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {100, 400, 100, 400};
        // Repeat index 0 loops the whole pattern until stopAlert cancels it. The pattern is: wait
        // 100 ms, buzz 400 ms, wait 100 ms, buzz 400 ms.
        vibrator.vibrate(pattern, 0);

        handler.postDelayed(countdownTask, 1000);

        notificationId = getIntent().getIntExtra("NOTIFICATION_ID", -1);
        // Either extra may be missing. A null push message is simply never saved.
        pushMessage = (PushMessage) getIntent().getSerializableExtra("PUSHMESSAGE");

        device = (Device) getIntent().getSerializableExtra("DEVICE");
        if (device != null) mTvDevName.setText(device.devNickName);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        screenOffReceiver = new ScreenOffReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // When the screen turns off, the alert stops and, unless the call was answered, the call
        // is dismissed. The receiver is unregistered in onDestroy.
        registerReceiver(screenOffReceiver, intentFilter);

        ActivityStack.getInstance().addActivity(3, this);
    }

    private boolean isKeyguardUnlocked() {
        KeyguardManager keyguardManager = (KeyguardManager) UiUtil.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // True only when the keyguard is not restricting input. onStop uses this as its condition.
        return !keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Builds a SoundPool with one stream, using music attributes from Lollipop on and the system
     * stream before that, then starts loading the bell sound. Playback begins only in
     * onSoundLoaded, after loading finishes.
     */
    private void initSound() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
            soundPoolBuilder.setMaxStreams(1);
            AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder();
            audioAttrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            soundPoolBuilder.setAudioAttributes(audioAttrBuilder.build());
            soundPool = soundPoolBuilder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        }
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> onSoundLoaded(soundPool, sampleId, status));
        soundId = soundPool.load(this, R.raw.bell_ringing, 1);
    }

    private void onSoundLoaded(SoundPool soundPool, int sampleId, int status) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Plays at the user's music volume as a fraction of its maximum. For example, 9 of 15
        // gives 0.6.
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVol;
        // stopAlert may have released and cleared the pool before loading finished, in which case
        // nothing plays. A loop value of -1 repeats until the sound is stopped.
        if (this.soundPool != null) {
            this.soundPool.play(this.soundId, volume, volume, 1, -1, 1.0f);
        }
    }

    /**
     * Both buttons stop the alert first. Answer cancels the notification and opens
     * LivePlayerActivity with the device. When device.sid is not -1, it also passes the relay
     * device loaded by that id. A live player already in slot 2 is handed both devices as well.
     * Answer then saves the message as push_type_3 and finishes without going through
     * dismissToMain.
     */
    @OnClick({R.id.btn_hang_up, R.id.btn_answer})
    public void click(final View v) {
        stopAlert();
        switch (v.getId()) {
            case R.id.btn_answer:
                // 点接听
                answered = true;
                NotificationManager manager = (NotificationManager) UiUtil.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notificationId);
                Intent intent = new Intent(this, LivePlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("DEVICE", device);
                Device relayDevice = null;
                if (device .sid != -1) {
                    relayDevice = DeviceDbManager.getInstance().getDeviceById(device .sid);
                    intent.putExtra("RELAY_DEVICE", relayDevice);
                }
                intent.putExtra("MISNORECEIVER", false);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right,R.anim.hold);
                LivePlayerActivity livePlayerActivity = (LivePlayerActivity) ActivityStack.getInstance().getActivity(2);
                if (livePlayerActivity != null) livePlayerActivity.refreshDevice(device, relayDevice);
                if (pushMessage != null) {
                    pushMessage.setPushType(getString(R.string.push_type_3));
                    DeviceDbManager.getInstance().savePushMessage(pushMessage);
                }
                finish();
                break;
            case R.id.btn_hang_up:
                // 点拒绝
                dismissToMain();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the keyguard is still locked, a stop leaves the call alive. Once unlocked, leaving
        // the screen stops the alert and dismisses the call unless it was answered.
        boolean unlocked = isKeyguardUnlocked();
        LogUtil.logInfo("PushMessageActivity"," onStop isScreenOn : " + (unlocked ? "true" : "false") );
        if(unlocked) {
            LogUtil.logInfo("PushMessageActivity"," onStop");
            stopAlert();
            if (!answered) dismissToMain();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super already finishes the activity. This still clears pending ticks and lets
        // dismissToMain save the message and, if needed, open the main screen.
        handler.removeCallbacksAndMessages(null);
        dismissToMain();
    }
    /**
     * Can run many times. The pool and vibrator are set to null after release, so later calls skip
     * them, and pending countdown ticks are removed on every call.
     */
    private void stopAlert() {
        if (soundPool != null) {
            if (soundId != -1) soundPool.stop(soundId);
            soundPool.release();
            soundPool = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Saves the message as push_type_1. When ActivityStack slot 1 is empty, it opens MainActivity
     * with hide set to true. Then it finishes.
     */
    private void dismissToMain() {
        if (finished) return;
        finished = true;
        if (pushMessage != null) {
            pushMessage.setPushType(getString(R.string.push_type_1));
            DeviceDbManager.getInstance().savePushMessage(pushMessage);
        }
        if (ActivityStack.getInstance().getActivity(1) == null) {
            // 打开应用主界面
            Intent intent = new Intent(UiUtil.getContext(), MainActivity.class);
            intent.putExtra("hide", true);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Counts from 10 to 0 once a second. Ticks show 00:09 down to 00:01, and the tenth tick, about
     * ten seconds after onCreate, dismisses the call. The fixed 0 in the format fits because shown
     * values never exceed 9.
     */
    Runnable countdownTask = new Runnable() {

        public void run() {
            countdown--;
            if (countdown <= 0) {
                dismissToMain();
            } else {
                mTvTimer.setText(String.format(Locale.getDefault(), "00:0%d", countdown));
                handler.postDelayed(countdownTask, 1000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the alert again in case finish came by another path. Slot 3 is cleared so
        // PushReceiver no longer finds this screen, and the keyguard comes back.
        stopAlert();
        if (keyguardLock != null) keyguardLock.reenableKeyguard();
        unbinder.unbind();
        ActivityStack.getInstance().removeActivity(3);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    /**
     * Called by PushReceiver when the notification is tapped. Setting answered stops later
     * screen-off and onStop callbacks from saving the message as dismissed.
     */
    public void markAnsweredAndFinish() {
        stopAlert();
        answered = true;
        if (pushMessage != null) {
            pushMessage.setPushType(getString(R.string.push_type_3));
            DeviceDbManager.getInstance().savePushMessage(pushMessage);
        }
        finish();
    }

    /**
     * Registered only for ACTION_SCREEN_OFF. lastAction holds the action of the latest broadcast.
     */
    private class ScreenOffReceiver extends BroadcastReceiver{
        private String lastAction = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            lastAction = intent.getAction();
            if(Intent.ACTION_SCREEN_OFF.equals(lastAction)) {
                LogUtil.logInfo("PushMessageActivity", " onStop");
                stopAlert();
                if (!answered) dismissToMain();
            }
        }
    }
}
