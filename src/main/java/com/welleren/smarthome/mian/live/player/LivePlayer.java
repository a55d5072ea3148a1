/*
 * Hosts live video for one doorbell device. It inflates the player_live layout, hands its
 * SurfaceView's surface to a DoorBell object, and shows loading, error and continue controls over
 * the video. connect creates or reuses the DoorBell and registers this view on EventBus.
 * Connection results and stream events come back as DeviceRecord events to onPlayerEvent, which
 * shows errors, reconnects or removes the loading image, and state changes go out as LiveSession
 * events. Talk, recording, snapshot and config calls forward to the DoorBell and are skipped, or
 * return a fallback, while it is null.
 */
package com.welleren.smarthome.mian.live.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.model.LiveSession;
import com.welleren.smarthome.bean.DevStatus;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.MediaUtil;
import com.welleren.smarthome.util.UiUtil;
import com.bellaLio.DoorBell;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LivePlayer extends ConstraintLayout implements SurfaceHolder.Callback {

    /**
     * Set by connect and read by showConnectingState, saveBitmap and onReconnect, so those need
     * connect to have run with a non-null device.
     */
    public Device device;
    public Device relayDevice;

    private ImageView loadingImage;
    private ProgressBar loadingProgress;
    private SurfaceView videoView;
    private TextView statusText;
    private Button continueButton;

    private TextView errorText;

    /**
     * Created in connect and kept until destroyPlayer sets it to null; most methods skip their
     * work while it is null.
     */
    private DoorBell doorBell;
    private SurfaceHolder surfaceHolder = null;

    /**
     * Assigned in the constructor before initViews because initViews attaches it to
     * continueButton; in the other order the button would get a null listener.
     */
    private final View.OnClickListener continueClickListener;

    public LivePlayer(Context context) {
        this(context, null);
    }

    public LivePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LivePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        continueClickListener = view -> onContinueClick(view);
        initViews();
    }

    /**
     * The posted LiveSession carries this player so that listeners know which player the tap came
     * from; the status text and button are then hidden.
     */
    private void onContinueClick(View view) {
        if (view.getId() == R.id.btn_live_play_continue) {
            LiveSession session = new LiveSession(1);
            session.setPlayer(this);
            EventBus.getDefault().post(session);
            setControlsVisible(View.GONE);
        }
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's views to the player itself, so the
        // lookups below search inside it.
        View view = View.inflate(UiUtil.getContext(), R.layout.player_live, this);

        loadingImage = view.findViewById(R.id.live_loading_img);
        videoView = view.findViewById(R.id.live_video_view);
        loadingProgress = view.findViewById(R.id.live_video_progress);
        statusText = view.findViewById(R.id.live_status_text);
        continueButton = view.findViewById(R.id.btn_live_play_continue);
        errorText = view.findViewById(R.id.live_play_error);

        continueButton.setOnClickListener(continueClickListener);

        surfaceHolder = videoView.getHolder();
        // The callback lets surfaceChanged and surfaceDestroyed give the surface to the DoorBell,
        // and take it back, as the surface appears and goes.
        surfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        LogUtil.logInfo(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        LogUtil.logInfo(TAG, "surfaceChanged");
        // Runs after creation and on each size change; if no DoorBell exists yet, startPlayback
        // sets the surface later.
        if (doorBell != null) doorBell.setSurface(surfaceHolder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        LogUtil.logInfo(TAG, " surfaceDestroyed");
        if (doorBell != null) doorBell.deleteSurface();
    }

    public void queryStatus() {
        if (doorBell != null) doorBell.getStatus(true);
    }

    public void setLiveLoadImg(Device device) {
        // Leaves the view alone while a status message is shown, so the cover image does not cover
        // the message.
        if (statusText.getVisibility() == View.VISIBLE) return;

        loadingImage.setVisibility(View.VISIBLE);
        // The image is read from a file named by device.devCode, the same name saveBitmap writes
        // the latest snapshot to.
        if (device != null)
            UiUtil.setImageFromFile(loadingImage, device.devCode);
    }

    /**
     * 接收到视频数据后去除自定义背景图,去除加载状态view
     */
    public void getIFrame() {
        // doorBell must be non-null here; onPlayerEvent calls this only after its null check.
        // Frames that arrive while not connected leave the loading state as it is.
        if (doorBell.isConnected()) {
            if (loadingImage.getVisibility() != View.GONE) loadingImage.setVisibility(View.GONE);
            setLoading(false);
        }
    }

    public void showConnectingState() {
        // Needs both doorBell and device to be non-null; shows the cover image, the progress bar
        // and errorText together.
        if (doorBell.isConnected()) {
            loadingImage.setVisibility(View.VISIBLE);
            UiUtil.setImageFromFile(loadingImage, device.devCode);
            setLoading(true);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    public void setLoading(boolean loading) {
        // Showing progress also hides the status text and continue button; hiding progress also
        // hides errorText. Neither branch touches loadingImage.
        if (loading) {
            setControlsVisible(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
        } else {
            loadingProgress.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
    }


    /**
     * 连接之前先判断是否已经连上或正在连接,如果是则不需要重新connect;
     * 否则调用connect方法
     */
    public void connect(Device device, Device relayDevice) {
        // Registration happens before the null check, so the player receives events even when
        // device is null.
        registerBus();

        if (device == null) return;
        this.device = device;
        this.relayDevice = relayDevice;
        // A DoorBell that is connected or connecting is left alone, so repeated connect calls do
        // not start a second connection. Otherwise the new device and relay are set on it and
        // connect runs again. The DoorBell is built from the devType of the device given at the
        // first call.
        if (doorBell != null) {
            if (doorBell.isConnected() || doorBell.isConnecting()) {
                return;
            }
        } else doorBell = new DoorBell(this.device.devType);

        doorBell.mRelay = this.relayDevice;
        doorBell.mDevice = this.device;
        doorBell.connect();
    }

    public int startTalk() {
        // Returns -2 when no DoorBell exists; any other value comes from DoorBell.startTalk.
        return doorBell != null ? doorBell.startTalk() : -2;
    }

    public void sendTalkData(byte[] pkt) {
        if (doorBell != null) doorBell.sendTalkData(pkt);
    }

    public void stopTalk() {
        if (doorBell != null) doorBell.stopTalk();
    }

    private boolean recording;
    private String localRecordPath;
    private long recordStartTime = 0;

    public void startRecord() {
        // The recording flag makes a second start a no-op until stopRecord resets it.
        if (doorBell != null && !recording) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                UiUtil.showToast(UiUtil.getContext().
                        getString(R.string.mobile_no_sdCard), false);
                return;
            }
            recordStartTime = System.currentTimeMillis();
            File localPath = new File(Environment.getExternalStorageDirectory().getPath()
                    + File.separator + UiUtil.getContext().getString(R.string.app_name));
            LogUtil.logInfo(TAG, "localPath" + localPath);
            if (!localPath.exists()) {
                localPath.mkdirs();
            }
            // The int and the long are added before the string is joined, so a random 5 and a
            // start time of 1000 give "1005.mp4", not "51000.mp4".
            String fileName = new Random().nextInt(Integer.MAX_VALUE) + recordStartTime + ".mp4";
            localRecordPath = localPath + File.separator + fileName;
            File recordFile = new File(localRecordPath);
            // An older file with the same name is removed so the recorder starts from an empty
            // file.
            if (recordFile.exists()) {
                recordFile.delete();
            }
            recording = true;
            doorBell.startLocalRecoder(localRecordPath);
        }

    }

    public void stopRecord() {
        if (doorBell != null && recording) {
            doorBell.stopLocalRecoder();
            if (localRecordPath != null) {
                File recordFile = new File(localRecordPath);
                // Recordings shorter than 3000 ms are deleted with a toast. For example, a stop
                // 2500 ms after the start drops the file, while a stop after 4000 ms saves it with
                // a duration of 4000.
                if (System.currentTimeMillis() - recordStartTime < 3 * 1000) {
                    if (recordFile.exists()) {
                        recordFile.delete();
                    }
                    UiUtil.showToast(UiUtil.getContext().
                            getString(R.string.rec_time_error), false);

                } else {
                    LogUtil.logInfo(TAG, "getVideoWidth : " + getVideoWidth() + " , getVideoHeight : " + getVideoHeight());
                    MediaUtil.saveVideoRecord(localRecordPath, recordStartTime, getVideoWidth(),
                            getVideoHeight(), System.currentTimeMillis() - recordStartTime);
                }
            }
            // Reset in both branches so that the next startRecord can run.
            localRecordPath = null;
            recordStartTime = 0;
            recording = false;
        }
    }

    private int getVideoWidth() {
        if (doorBell != null)
            return doorBell.getVideoWidth();
        // The 1280 by 720 fallback applies only when no DoorBell exists; stopRecord calls these
        // only when one does.
        return 1280;
    }

    private int getVideoHeight() {
        if (doorBell != null)
            return doorBell.getVideoHeight();
        return 720;
    }

    public Bitmap snapshot() {
        return doorBell != null ? doorBell.snap() : null;
    }

    private ExecutorService executor;
    private boolean frameReady = false;

    public Bitmap snapAndSave() {
        // frameReady is true only between a type 12 event and the next type 13 event or
        // stopPlayback, so snapshots are refused before video has arrived.
        if (device != null && frameReady) {
            final Bitmap bitmap = snapshot();
            if (bitmap == null) return null;
            // A single worker thread, created on first use, runs the saves one after another, so
            // two writes to the same file never overlap.
            if (executor == null)
                executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> saveBitmap(bitmap));
            // The bitmap is returned at once, and the file may still be being written.
            return bitmap;
        }
        return null;
    }

    private void saveBitmap(Bitmap bitmap) {
        OutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces any earlier file named device.devCode in the app's private
            // storage, and the image is written as JPEG at quality 50. device is read when the
            // task runs, not when it was queued.
            outputStream = new BufferedOutputStream(UiUtil.getContext().openFileOutput(device.devCode, Context.MODE_PRIVATE));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据发送的key值查询状态
     */
    public void queryStatusByKey(int attribute, int code) {
        if (doorBell != null) doorBell.getStatuByKey(attribute, code);
    }

    /**
     * 设置配置项
     */
    public boolean applyConfig(int attribute, int value) {
        if (doorBell != null) {
            return doorBell.setConfig(attribute, value);
        }
        return false;
    }

    /**
     * 设置画面大小
     */
    public void setViewport(int x, int y, int width, int height, int dimension, int model) {
        if (doorBell != null) doorBell.setViewport(x, y, width, height, dimension, model);
    }

    public void setExitFlag(int flag) {
        if (doorBell != null) doorBell.setExitFlag(flag);
    }

    /**
     * stopAudio音频播放
     * stopVideo视频数据接收
     * disConnect连接断开
     *
     * @param stopAll 是否同时断开连接
     */
    public void stopPlayback(boolean stopAll) {
        if (doorBell != null) {
            // The local recording (saved as on the record button) and talk stop before the video
            // and audio streams.
            stopRecord();
            doorBell.stopTalk();
            doorBell.stopVideo();
            doorBell.stopAudio();
            // With stopAll the connection is closed and the saved password is cleared, so the next
            // onConnected skips the admin login. The player also stops receiving events.
            if (stopAll) {
                doorBell.disConnect();
                setLoginPwd("");
                unregisterBus();
            }
            // Snapshots are refused until new video arrives.
            frameReady = false;
        }
    }

    public void destroyPlayer() {
        // A save already queued still runs; the thread then ends.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        // Destroyed and dropped, so a later connect builds a fresh DoorBell.
        if (doorBell != null) {
            doorBell.destroy();
            doorBell = null;
        }
    }

    /**
     * 开始播放视频，isPlayAudio为true时同时播放音频
     *
     * @param isPlayAudio 是否播放音频
     */
    public void startPlayback(boolean isPlayAudio) {
        if (doorBell != null) {
            if (isPlayAudio) {
                doorBell.startAudio();
            }
            // The progress bar stays until getIFrame hides it on the first video data.
            loadingProgress.setVisibility(View.VISIBLE);
            LogUtil.logInfo(TAG, "isPlayAudio : " + isPlayAudio);
            // The surface may not be valid yet; surfaceChanged hands the current surface over
            // again whenever it changes.
            Surface surface = surfaceHolder.getSurface();
            doorBell.setSurface(surface);
            doorBell.startVideo();
        }
    }


    /**
     * Instance initializers run before the constructor body, so TAG is set before initViews or any
     * callback logs with it.
     */
    private final String TAG = LivePlayer.class.getSimpleName();

    public void registerBus() {
        // EventBus rejects a second registration of the same subscriber, so both methods check
        // first and can be called repeatedly.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread, so the view calls below run on the UI thread. Priority 80 puts
     * this ahead of lower-priority main-thread subscribers. Every DeviceRecord reaches this
     * method; it is not filtered by device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 80)
    public void onPlayerEvent(DeviceRecord record) {
        // Events that arrive before connect or after destroyPlayer are ignored.
        if (doorBell == null) {
            return;
        }

        switch (record.type) {
            case 12:
                frameReady = true;
                getIFrame();
                break;
            case 13:
                LogUtil.logError(TAG, " PLAYABNORMAL ", false);
                frameReady = false;
                onReconnect(record.level);
                break;
            case 1:
                int status = record.level;
                String prefix = "";
                // A title "Door" makes the message "Door  " followed by the text; a null or empty
                // title adds nothing.
                if (record.title != null && !record.title.equals("")) {
                    prefix = record.title + "  ";
                }
                // Three login errors each get their own text and disconnect through showError. Any
                // other status that is not success shows a generic failure with the continue
                // button and leaves the connection open.
                if (status == DoorBell.CONNECT_SUCC) {
                    onConnected(record.deviceStatus);
                } else if (status == DoorBell.ERROR_P2P_LOGIN_MAX_USERS) {
                    showError(prefix + UiUtil.getContext().getString(R.string.login_max_error));
                } else if (status == DoorBell.ERROR_P2P_INVALID_SHARE_CODE) {
                    showError(prefix + UiUtil.getContext().getString(R.string.verift_error));
                } else if (status == DoorBell.ERROR_P2P_MAX_VERIFY_USER) {
                    showError(prefix + UiUtil.getContext().getString(R.string.verify_max_error));
                } else {
                    showStatus(prefix + UiUtil.getContext().getString(R.string.device_connect_failed),
                            UiUtil.getContext().getString(R.string.player_continue));
                }
                break;
            default:
                break;
        }
    }

    public void onReconnect(int errorCode) {
        // Code -1 shows only the progress bar. Other codes also show the cover image and
        // errorText, but only while still connected.
        if (errorCode == -1) {
            loadingProgress.setVisibility(View.VISIBLE);
        } else {
            showConnectingState();
        }
        // Runs the same teardown as stopPlayback(true), but keeps the password and the EventBus
        // registration, then connect starts over with the stored devices.
        stopRecord();
        doorBell.stopTalk();
        doorBell.stopVideo();
        doorBell.stopAudio();
        doorBell.disConnect();
        connect(device, relayDevice);
    }

    private void showError(String msg) {
        String buttonText = UiUtil.getContext().
                getString(R.string.player_continue);
        showStatus(msg, buttonText);
        // The connection is closed after the message is shown; the continue button then posts a
        // new session request.
        doorBell.disConnect();
    }

    /**
     * While empty, no admin login is sent after connecting; stopPlayback(true) resets it to empty.
     */
    private String loginPwd = "";

    public DoorBell getDoorBell() {
        return doorBell;
    }

    private void setControlsVisible(int visible) {
        statusText.setVisibility(visible);
        continueButton.setVisibility(visible);
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public SurfaceView getLiveVideo() {
        return videoView;
    }


    /**
     * 显示播放器状况的字符串
     * 继续播放setControlsVisible
     * 加载图去除 setLoading(false);
     *
     * @param msg    状态消息
     * @param button 操作提示
     */
    public void showStatus(String msg, String button) {
        // Makes the video background transparent, shows the controls and hides the progress bar;
        // the LiveSession(3) posted with playing false tells listeners that playback stopped.
        UiUtil.setBackgroundRes(videoView, R.drawable.video_transparent);
        setControlsVisible(View.VISIBLE);
        statusText.setText(msg);
        continueButton.setText(button);
        setLoading(false);

        LiveSession session = new LiveSession(3);
        session.setPlayer(this);
        session.setPlaying(false);
        EventBus.getDefault().post(session);
    }


    /**
     * 连接成功
     * 同步设备信息到数据库，并通过EventBus通知
     *
     * @param status 读取到的设备信息
     */
    private void onConnected(final DevStatus status) {
        LogUtil.logInfo(TAG, "connectSuccess !");
        if (status != null) {
            // Null strings are stored as empty, and a low_power of -1 keeps the device's previous
            // value.
            device.setSoftwareVersion(status.sw_ver == null ? "" : status.sw_ver);
            device.setMacAddress(status.mac == null ? "" : status.mac);
            device.setTimeZone(status.tz);
            device.setSdUsed(status.sd_used);
            device.setSdTotal(status.sd_total);
            device.setPir(status.pir);
            device.setRingVolume(status.ring_vol);
            device.setIntercomVolume(status.intercom_vol);
            device.setLight(status.light);
            device.setScene(status.scene);
            device.setRecorderOn(status.rec_time);
            device.setLedOn(status.led_on);
            device.setDtimOn(status.b_dtim_on);
            device.setMcuVer(status.mcu_ver);
            device.setDeviceMode(status.deviceMode);
            if (status.low_power != -1) {
                device.setLowPower(status.low_power);
            }
            status.toString();
            // The device is saved only when a status arrived; the session below is posted either
            // way, with a null status if none came.
            DeviceDbManager.getInstance().saveDevice(device);
        }
        LiveSession session = new LiveSession(3);
        session.setStatus(status);
        session.setPlayer(this);
        session.setPlaying(true);
        EventBus.getDefault().post(session);
        // Sends the stored password once the connection is up.
        if (!loginPwd.equals(""))
            doorBell.adminLogin(loginPwd);
    }
}
