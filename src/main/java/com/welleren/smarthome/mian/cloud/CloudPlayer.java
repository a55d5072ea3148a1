/*
 * Wraps a DoorBell object in a compound view that plays recorded video on a SurfaceView and can
 * save the playing stream to a local MP4 file. The layout is inflated once. The seek bar and
 * toggle button turn user input into DoorBell playback calls, and the surface callbacks hand the
 * drawing surface to the DoorBell. While recording, a Timer ticks once a second and posts to a
 * Handler, which blinks the record icon and updates the elapsed time; the same Handler re-enables
 * seek-bar updates 500 ms after a drag ends. Calls that need the DoorBell are skipped while it is
 * null, so it must first be set or created through the continue button.
 */
package com.welleren.smarthome.mian.cloud;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.MediaUtil;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.bean.Device;
import com.bellaLio.DoorBell;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CloudPlayer extends ConstraintLayout implements SurfaceHolder.Callback {
    private static String TAG = "CloudPlayer";
    private DoorBell doorBell;
    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * constructs this view. Message 1 is a recording tick and message 2 re-enables seek updates,
     * and both are handled on that thread.
     */
    private Handler handler = new PlayerHandler(this);
    /**
     * Tracks whether the toggle button shows the pause image (rec_stop, playing) or the play image
     * (rec_start). The toggle flips it, and seek drags, setSeekMax and startLocalRecord force it
     * to true.
     */
    private boolean playing;
    private String localPath;
    private boolean localRecording;
    /**
     * While false, setSeekProgress ignores incoming positions, so a drag in progress is not
     * overwritten. It is cleared when a drag starts and restored by message 2 half a second after
     * the drag ends.
     */
    private boolean seekUpdateEnabled = true;
    private SurfaceHolder surfaceHolder = null;
    private TextView cloudPlayError;
    private ProgressBar cloudVideoProgress;
    private LinearLayout cloudVideoRecTimeBox;
    private ImageView cloudMessagePlay;
    private Device device;
    /**
     * When true, surfaceDestroyed leaves the DoorBell's surface in place instead of deleting it.
     */
    private boolean backToLiveActivity;
    private TextView statusText;
    private Button btnPlayContinue;
    private ConstraintLayout playerCloudConstraintLayout;
    /**
     * Wall-clock millis when local recording began. It is used to name the file, to reject clips
     * shorter than 3 seconds and to compute the saved duration, and it is reset to 0 after each
     * stop.
     */
    private long recordStartTime = 0;

    /**
     * Holds the player weakly, so queued timer messages do not keep a detached view alive; a
     * message that arrives after the player is collected is dropped.
     */
    private static class PlayerHandler extends Handler {

        private final WeakReference<CloudPlayer> mPlayer;


        private PlayerHandler(CloudPlayer player) {
            mPlayer = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mPlayer.get() == null) {
                return;
            }
            CloudPlayer player = mPlayer.get();
            switch (msg.what) {
                case 1:
                    // Flips the icon on every one-second tick, so it blinks with a two-second
                    // period.
                    player.videoRecImg.setVisibility(player.videoRecImg.getVisibility()==View.VISIBLE?View.INVISIBLE:View.VISIBLE);
                    player.elapsedSeconds++;
                    try {
                        // Formats hours:minutes:seconds. For example, 3725 seconds gives
                        // 3725/60/60 = 1, 3725/60%60 = 2 and 3725%60 = 5, which prints as
                        // 01:02:05.
                        player.videoRecTime.setText(String.format(Locale.getDefault(), "%1$02d:%2$02d:%3$02d",
                                player.elapsedSeconds / 60 / 60, player.elapsedSeconds / 60 % 60, player.elapsedSeconds % 60));
                    } catch (Exception e) {
                        // Fallback without zero padding, so the same value would read 1:2:5.
                        player.videoRecTime.setText(String.format(Locale.getDefault(), "%d:%d:%d",
                                player.elapsedSeconds / 60 / 60, player.elapsedSeconds / 60 % 60, player.elapsedSeconds % 60));
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Arrives 500 ms after a drag ends and lets reported playback positions reach
                    // the seek bar again.
                    player.seekUpdateEnabled = true;
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Read and incremented only by the handler's tick, and reset by stopTimer.
     */
    private int elapsedSeconds = 0; //计时器工作量;
    private TextView videoRecTime;
    private ImageView videoRecImg;
    private SeekBar cloudSeek;
    private ConstraintLayout seekPanel;
    /**
     * Last progress value, updated during drags and read from the bar again before seeking or
     * pausing.
     */
    private int seekPosition;
    private Button cloudTogglePlay;
    private SurfaceView cloudVideoView;

    public CloudPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public CloudPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloudPlayer(Context context) {
        this(context, null);
    }

    private void initViews() {
        // Passing this as the root attaches the layout to this view and returns this view, so
        // player.findViewById and plain findViewById search the same tree.
        View player = View.inflate(UiUtil.getContext(), R.layout.player_cloud,this);
        playerCloudConstraintLayout = player.findViewById(R.id.player_cloud_constraintlayout);
        cloudMessagePlay = player.findViewById(R.id.cloud_message_play);
        cloudVideoProgress = player.findViewById(R.id.cloud_video_progress);
        cloudPlayError = findViewById(R.id.cloud_play_error);
        statusText = player.findViewById(R.id.status_text);
        cloudVideoRecTimeBox = player.findViewById(R.id.cloud_video_rec_time_box);
        videoRecImg = player.findViewById(R.id.video_rec_img);
        videoRecTime = player.findViewById(R.id.video_rec_time);
        seekPanel = player.findViewById(R.id.seek_panel);
        cloudTogglePlay = player.findViewById(R.id.cloud_toggle_play);
        cloudSeek = player.findViewById(R.id.cloud_seek);
        cloudVideoView = player.findViewById(R.id.cloud_video_view);
        cloudVideoView.setZOrderMediaOverlay(false);

        btnPlayContinue = player.findViewById(R.id.btn_play_continue);
        btnPlayContinue.setOnClickListener(this::onContinueClick);

        cloudSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekPosition = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Freezes outside progress updates and the toggle button for the whole drag, so
                // the thumb stays under the finger.
                seekUpdateEnabled = false;
                setControlsEnabled(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the DoorBell seeks to the new position and is treated as playing, so
                // the toggle shows the pause image.
                if (doorBell != null) {
                    playing = true;
                    cloudTogglePlay.setBackground(CloudPlayer.this.getResources().getDrawable(R.drawable.rec_stop));
                    seekPosition = cloudSeek.getProgress();
                    doorBell.seekRecPlay(seekPosition);
                }
                // Done even when there is no DoorBell, so the toggle and position updates always
                // resume.
                setControlsEnabled(true);
                // Message 2 re-enables progress updates after 500 ms, so positions reported just
                // after the seek are ignored.
                handler.sendEmptyMessageDelayed(2, 500);
            }
        });

        cloudTogglePlay.setOnClickListener(this::onToggleClick);

        surfaceHolder = cloudVideoView.getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * Shows the spinner, creates a DoorBell for the stored device's type if there is none,
     * attaches the device and starts connecting. The device field must already be set before this
     * runs.
     */
    private void onContinueClick(View view) {
        setLoading(true);
        if (doorBell == null) {
            doorBell = new DoorBell(device.devType);
        }
        doorBell.mDevice = device;
        doorBell.connect();
    }


    /**
     * With no DoorBell nothing changes, not even the playing flag. Otherwise playback pauses at
     * the bar's current position or resumes, and the button image is swapped.
     */
    private void onToggleClick(View view) {
        if (doorBell != null) {
            if (playing) {
                // Was playing, pause and set button to [>]
                seekPosition = cloudSeek.getProgress();
                doorBell.pauseRecPlay(seekPosition);
                cloudTogglePlay.setBackground(CloudPlayer.this.getResources().getDrawable(R.drawable.rec_start));
            } else {
                // Was paused, resume and set button to [||]
                doorBell.reStartRecPlay();
                cloudTogglePlay.setBackground(CloudPlayer.this.getResources().getDrawable(R.drawable.rec_stop));
            }
            // Invert whether we're playing or not
            playing = !playing;
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.logInfo(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.logInfo(TAG, "surfaceChanged");
        // Hands the surface over on every size or format change, but only to a DoorBell that is
        // present at that moment.
        if (doorBell != null) {
            doorBell.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.logInfo(TAG, " surfaceDestroyed");
        if (doorBell != null) {
            // If setBack2LiveActivity(true) was called, the DoorBell keeps its surface when this
            // view's surface goes away.
            if (!backToLiveActivity) {
                doorBell.deleteSurface();
            }
        }
    }

    public void setBack2LiveActivity(boolean flag) {
        backToLiveActivity = flag;
    }

    /**
     * 隐藏按钮，使进度条显示
     *
     * @param enable true 显示加载效果，false 隐藏加载效果
     */
    public void setLoading(boolean enable) {
        // Enabling hides the status text and continue button and shows the spinner. Disabling
        // hides the error text and the spinner but does not show the controls again.
        if (enable) {
            setControlsVisibility(GONE);
            cloudVideoProgress.setVisibility(VISIBLE);
        } else {
            cloudPlayError.setVisibility(GONE);
            cloudVideoProgress.setVisibility(GONE);
        }
    }

    public int getSeekPanelStatus() {
        return seekPanel.getVisibility();
    }

    public void setSeekPanelVisible(boolean shouldShow) {
        // The seek panel stays hidden while the recording timer box is visible, so seeking and
        // local recording are not shown together.
        if (shouldShow && cloudVideoRecTimeBox.getVisibility() != VISIBLE) {
            seekPanel.setVisibility(VISIBLE);
        } else {
            seekPanel.setVisibility(GONE);
        }
    }

    public void setControlsEnabled(boolean enabled) {
        cloudTogglePlay.setEnabled(enabled);
        cloudTogglePlay.setClickable(enabled);
    }

    public void setSeekMax(int max) {
        cloudSeek.setMax(max);
        // Starts each new clip from position 0.
        cloudSeek.setProgress(0);
        if (!playing) {
            //如果点击了暂停，返回后重新开始播放，恢复停止图标
            cloudTogglePlay.setBackground(CloudPlayer.this.getResources().getDrawable(R.drawable.rec_stop));
            playing = true;
        }
    }

    public void setSeekProgress(int progress) {
        if (seekUpdateEnabled) {
            cloudSeek.setProgress(progress);
        }
    }

    /**
     * 停止播放
     */
    public void stopPlayback() {
        if (doorBell != null) {
            doorBell.stopRecPlay();
        }
    }

    public void startPlayback(String folder, String fileName) {
        if (doorBell != null) {
            doorBell.startRecPlay(folder, fileName);
        }
    }

    public void setViewport(int x, int y, int width, int height, int dimension, int model) {
        if (doorBell != null) {
            doorBell.setViewport(x, y, width, height, dimension, model);
        }
    }

    /**
     * 开始录像
     */
    public void startLocalRecord() {
        // Ignored with no DoorBell or while already recording, so a second call cannot open a
        // second file or start a second timer.
        if (doorBell == null || localRecording) {
            return;
        }
        // Without mounted external storage, only a toast is shown and no state changes.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            UiUtil.showToast(UiUtil.getContext().getString(R.string.mobile_no_sdCard), false);
        } else {
            // The timer starts and recordStartTime is taken before the file is set up, so the
            // on-screen clock and the 3-second check both count from this point.
            startTimer();
            recordStartTime = System.currentTimeMillis();
            File sdDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator +
                    UiUtil.getContext().getString(R.string.app_name));
            LogUtil.logInfo(TAG, "localPath" + sdDir);
            if (!sdDir.exists()) {
                sdDir.mkdirs();
            }
            // The random int and the millis are added as numbers before the string is appended, so
            // the name is their sum: 5 + 1000 gives "1005.mp4", not "51000.mp4".
            String localPathName = new Random().nextInt(Integer.MAX_VALUE) + recordStartTime + ".mp4";
            localPath = sdDir + File.separator + localPathName;
            File localFile = new File(localPath);
            // Removes any existing file with the same name before the recorder writes to it.
            if (localFile.exists()) {
                localFile.delete();
            }
            localRecording = true;
            //开始下载后，自动点击播放

            doorBell.reStartRecPlay();
            cloudTogglePlay.setBackground(CloudPlayer.this.getResources().getDrawable(R.drawable.rec_stop));
            playing = true;
            doorBell.startLocalRecoder(localPath);
        }
    }

    /**
     * Stops the timer and recorder, then keeps the file only if at least 3000 ms have passed. A
     * 2500 ms clip is deleted with a toast, and a 4000 ms clip is passed to MediaUtil with the
     * video size and duration.
     */
    public void stopLocalRecord() {
        if (doorBell == null || !localRecording) {
            return;
        }
        stopTimer();
        localRecording = false;
        doorBell.stopLocalRecoder();
        if (localPath != null) {
            File needDeleteVideoFile = new File(localPath);
            if (System.currentTimeMillis() - recordStartTime < 3000) {
                if (needDeleteVideoFile.exists()) {
                    needDeleteVideoFile.delete();
                }
                UiUtil.showToast(UiUtil.getContext().getString(R.string.rec_time_error), false);
            } else {
                MediaUtil.saveVideoRecord(localPath, recordStartTime, getVideoWidth(), getVideoHeight(),
                        System.currentTimeMillis() - recordStartTime);
            }
        }
        // Cleared after either outcome, so the next recording starts fresh.
        localPath = null;
        recordStartTime = 0;
    }

    /**
     * Reconnects only an existing DoorBell that is neither connected nor connecting. In every
     * other case the passed device is not stored.
     */
    public void connect(Device device) {
        LogUtil.logError(TAG, "connect", false);
        if (device == null) {
            return;
        }
        LogUtil.logError(TAG, "connect device not null", false);
        if (doorBell != null && !doorBell.isConnected() && !doorBell.isConnecting()) {
            LogUtil.logError(TAG, "connect 3", false);
            this.device = device;
            doorBell.mDevice = this.device;
            doorBell.connect();
        }
    }

    /**
     * Stops any local recording, which saves or discards it, and stops playback. The connection is
     * closed only when stopDoorBell is true.
     */
    public void stopAll(boolean stopDoorBell) {
        if (doorBell != null) {
            stopLocalRecord();
            doorBell.stopRecPlay();
            if(stopDoorBell){
                doorBell.disConnect();
            }
        }
    }

    public void releaseDoorBell(){
        if (doorBell != null) {
            // A recording still running is saved and its timer stopped first. After destroy the
            // reference is cleared, so the null checks elsewhere turn later calls into no-ops.
            stopLocalRecord();
            doorBell.destroy();
            doorBell = null;
        }
    }

    /**
     * Pixel size after layout; it is 0 before the view has been measured and laid out.
     */
    public int getSurfaceWidth() {
        int width = cloudVideoView.getWidth();
        LogUtil.logInfo(TAG, "width : " + width);
        return width;
    }

    public int getSurfaceHeight() {
        int height = cloudVideoView.getHeight();
        LogUtil.logInfo(TAG, "height : " + height);
        return height;
    }

    /**
     * Affects only the status text and continue button, the same pair that setLoading hides.
     */
    public void setControlsVisibility(int visibility) {
        statusText.setVisibility(visibility);
        btnPlayContinue.setVisibility(visibility);
    }

    public ConstraintLayout getPlayerCloudConstraintLayout() {
        return playerCloudConstraintLayout;
    }

    /**
     * Replaces only the stored reference; the inflated layout in the view tree is unchanged.
     */
    public void setPlayerCloudConstraintLayout(ConstraintLayout playerLiveConstraintLayout) {
        this.playerCloudConstraintLayout = playerLiveConstraintLayout;
    }


    public TextView getCloudPlayError() {
        return cloudPlayError;
    }


    public void setPlayBtnClickListener(OnClickListener listener) {
        cloudMessagePlay.setOnClickListener(listener);
    }

    public ImageView getCloudMessagePlay() {
        return cloudMessagePlay;
    }

    public Button getBtnPlayContinue() {
        return btnPlayContinue;
    }

    public TextView getStatusText() {
        return statusText;
    }

    /**
     * Covers a DoorBell set after surfaceChanged has already run, since that callback only hands
     * the surface to a DoorBell present at the time.
     */
    public void bindSurfaceToDoorBell(){
        if (doorBell != null) {
            doorBell.setSurface(surfaceHolder.getSurface());
        }
    }

    public DoorBell getDoorBell() {
        return doorBell;
    }

    /**
     * Replaces the reference without connecting, binding the surface or releasing a previous
     * DoorBell.
     */
    public void setDoorBell(DoorBell doorBell) {
        this.doorBell = doorBell;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * 开始计时
     */
    private void startTimer() {
        // Cancels any earlier timer first, so ticks from it stop before new ones begin.
        stopTimer();
        cloudVideoRecTimeBox.setVisibility(VISIBLE);
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
        // The first tick comes after 1 s and then one every second. Each tick only posts message
        // 1, leaving all view work to the handler's thread.
        timer.schedule(timerTask, 1000, 1000);
    }

    //停止计时器
    private void stopTimer() {
        // Also resets the counter and the on-screen clock to 00:00:00, so the next recording
        // starts from zero.
        if (cloudVideoRecTimeBox.getVisibility() != GONE) {
            cloudVideoRecTimeBox.setVisibility(GONE);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        elapsedSeconds = 0;
        videoRecTime.setText("00:00:00");
        // Clears only the recording ticks; a delayed seek re-enable (what == 2) stays.
        handler.removeMessages(1);
    }

    private int getVideoWidth() {
        // Without a DoorBell the saved record uses 1280x720; getVideoHeight supplies the 720 the
        // same way.
        return doorBell != null ? doorBell.getVideoWidth() : 1280;
    }

    private int getVideoHeight() {
        return doorBell != null ? doorBell.getVideoHeight() : 720;
    }
}
