/*
 * Hosts the live video area: one or more LivePlayer views, top and bottom control bars, a scene
 * list, and volume and brightness overlays. Network changes, clicks and touch gestures lead to
 * playOnDevice, which can hold playback behind a mobile-data warning until the continue button
 * clears playPending. Talk, record and snapshot first request a runtime permission, and each
 * result arrives in onSucceed keyed by request code. Talk audio is then captured on a single
 * worker thread, and recording time is ticked by a Timer through PanelHandler. Player reports
 * arrive as EventBus events (DeviceRecord, LiveSession) once registerEventBus is called, and the
 * panel posts PanelEvent codes for its own subscribers. The host must be a LivePlayerActivity, and
 * release ends the panel's use.
 */
package com.welleren.smarthome.mian.live.player;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.bean.DevStatus;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.model.LiveSession;
import com.welleren.smarthome.model.PanelEvent;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.mian.live.LivePlayerActivity;
import com.welleren.smarthome.mian.live.player.panel.PanelRightAdapter;
import com.welleren.smarthome.receiver.StateChangeReceiver;
import com.welleren.smarthome.ui.AdaptWidthListView;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;
import com.bellaLio.DoorBell;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 视频播放面板（单屏/多屏管理）
 */
public class PlayerPanel extends ConstraintLayout
        implements StateChangeReceiver.NetChangeListener, PermissionListener {

    /**
     * Phone time zone, read once in initViews; both event handlers count a device status whose tz
     * differs from it as needing an update.
     */
    private String timeZone;
    private OrientationEventListener orientationListener;
    /**
     * Loaded from preferences in initViews; when true, mobile data shows the warning and the
     * continue button instead of connecting.
     */
    private boolean mobileNetworkRemind;    // 移动网络提示
    /**
     * Set in initViews, initOrientationListener and onConfigurationChanged; portrait blocks volume
     * and brightness swipes and decides which sensor ranges release the orientation request.
     */
    private boolean isPortrait;             // 竖屏
    /**
     * Pixel width captured once in initViews; a swipe that starts beyond 70% of it adjusts volume
     * instead of brightness.
     */
    private int screenWidth;
    private AudioManager audioManager;
    /**
     * When true, players store a snapshot before they stop in pausePlayback and resetPlayers.
     */
    private boolean saveBackground = true;  // 保存后台
    /**
     * PanelHandler for this panel; it carries record-timer ticks as message 0 plus the runnables
     * posted for overlays and the ready notice.
     */
    private Handler uiHandler;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private ConstraintLayout rootView;
    private ConstraintLayout playerLayout;

    private LivePlayerActivity activity; // 所在的activity
    private ImageView landSwitchBtn, voiceBtn, talkBtn, snapBtn, recBtn, finishBtn;
    private ImageView sceneFullBtn, volumeIcon, recImg;
    private AdaptWidthListView sceneList;
    private LinearLayout volumeBox, brightnessBox, recTimeBox;
    private ProgressBar volumeBar, brightnessBar;
    private RelativeLayout topBox, bottomBox;
    private TextView recTimeText, titleText, statusText;
    private Button continueBtn;
    private PanelRightAdapter sceneAdapter;

    private LivePlayer firstPlayer; // 默认一个播放器
    private LivePlayer curPlayer;   // 当前播放器
    /**
     * Filled when a player reports it is playing (LiveSession type 3); as a set, a repeated report
     * adds nothing. While it is empty, startPlayback falls back to firstPlayer.
     */
    private final HashSet<LivePlayer> selectedPlayers = new HashSet<>(); // 正在播放的播放器
    /**
     * In this class only firstPlayer is ever added; setExitFlag, stopAll, resetPlayers,
     * switchToSinglePlayer and release walk this list.
     */
    private final ArrayList<LivePlayer> allPlayers = new ArrayList<>();  // 所有播放器

    private Timer recTimer;         // 录像时间计时器
    private TimerTask recTimerTask; // 时间计时器任务
    /**
     * Used by the talk worker thread and by release; each side stops, releases and nulls it inside
     * a null check.
     */
    private AudioRecord audioRecord;// 录音组件

    private int recSeconds = 0;     // 录像时长
    /**
     * Product of all pinch scale factors, clamped to [1, 4] in onScale and reset to 1 by
     * resetZoom.
     */
    private float zoomScale = 1.0F; // 缩放系数
    private int maxVolume;          // 最大音量值
    /**
     * Stream volume saved on mute and written back on unmute; a saved 0 is replaced by half of
     * maxVolume.
     */
    private int savedVolume = 0;    // 之前的音量值
    private boolean controlsShown = false; // 控件栏当前是否处于显示状态
    private boolean multiScreenMode = false;// 多屏模式标志
    private boolean sceneListShown = false; // 场景面板是否显示
    private boolean talking = false;        // 是否正在对讲
    private boolean recording = false;      // 是否正在录像
    /**
     * Set false only by the continue button and never set back in this class, so once the user
     * accepts mobile data, every later playOnDevice connects without checking the network.
     */
    private boolean playPending = true;     // 播放前是否检查网络
    /**
     * True once the pinch scale exceeds 1; while true, a single-finger drag pans the viewport
     * instead of changing volume or brightness.
     */
    private boolean zoomed = false;         // 是否已放大
    private boolean voiceOn = true;         // 是否开启声音
    private boolean jumpToSetup, jumpToCloud, jumpToShare, upgradeNotified = true; // 是否前往设置/云管道/分享；是否仍需提示升级

    /**
     * Created lazily in onSucceed; its single thread runs runAudioTalk, so a new talk session
     * queues behind one whose loop has not ended yet.
     */
    private ExecutorService talkExecutor;   // 对讲任务线程池

    /**
     * Dispatches clicks by view id. Record and talk clicks are ignored in multi-screen mode. The
     * voice button passes voiceOn to setMuted, so a stream with sound is muted and a muted one is
     * restored.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_panel_continue:
                    // 用户确认在移动网络下继续播放
                    playPending = false;
                    // startPlayback now reaches playOnDevice with playPending false, so
                    // connections go ahead on mobile data.
                    startPlayback();
                    setStatusVisibility(GONE);
                    break;
                case R.id.scene_full:
                    toggleControls();
                    break;
                case R.id.video_finish:
                    // Forces portrait; the onConfigurationChanged that follows re-enables the
                    // orientation listener, which hands rotation back to the sensor once the
                    // device is physically upright.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case R.id.video_land_switch:
                    onStateChanged(!multiScreenMode);
                    break;
                case R.id.video_rec:
                    if (!multiScreenMode) {
                        toggleRecord();
                    }
                    break;
                case R.id.video_snap:
                    takeSnapshot();
                    break;
                case R.id.video_talk:
                    if (!multiScreenMode) {
                        toggleTalk();
                    }
                    break;
                case R.id.video_voice:
                    setMuted(voiceOn);
                    break;
                default:
                    break;
            }
        }
    };

    public PlayerPanel(Context context) {
        this(context, null);
    }

    public PlayerPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context is cast to LivePlayerActivity, so inflating the panel from any other context
     * throws ClassCastException.
     */
    public PlayerPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.activity = (LivePlayerActivity) context;
        uiHandler = new PanelHandler(this);
        initViews();
    }

    /**
     * Flips the scene list between shown and hidden. The bars are only slid out here, and only
     * while controlsShown is true; sliding them in is left to animateControls.
     */
    public void toggleControls() {
        if (!sceneListShown) {
            showSceneList();
        } else {
            hideSceneList();
        }
        if (controlsShown) {
            ObjectAnimator.ofFloat(topBox, "translationY", 0, -topBox.getHeight()).setDuration(300).start();
            ObjectAnimator.ofFloat(bottomBox, "translationY", 0, bottomBox.getHeight()).setDuration(300).start();
            controlsShown = !controlsShown;
        }
    }

    /**
     * Builds the adapter on first use, since initSceneList returns early while the current player
     * has no device. It then makes the list visible and slides it in from its own measured width
     * to 0.
     */
    private void showSceneList() {
        if (sceneAdapter == null) {
            initSceneList();
        }
        sceneListShown = true;
        sceneList.setVisibility(VISIBLE);
        ObjectAnimator.ofFloat(sceneList, "translationX", sceneList.getMeasuredWidth(), 0)
                .setDuration(300).start();
    }

    /**
     * Slides the list out by its measured width and sets it GONE only when the animation ends, so
     * it stays visible during the 300 ms slide. sceneListShown is cleared at once, so a second
     * call before the end already sees the list as hidden.
     */
    private void hideSceneList() {
        sceneListShown = false;
        ObjectAnimator anim = ObjectAnimator.ofFloat(sceneList, "translationX",
                0, sceneList.getMeasuredWidth());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                sceneList.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.setDuration(300).start();
    }

    /**
     * Read by the pinch listener at scale begin as the base width for the zoom math.
     */
    public int getCurLivePlayerWidth() {
        int width = curPlayer.getWidth();
        LogUtil.logInfo("PlayerPanel", "CurLivePlayerWidth : " + width);
        return width;
    }

    public int getCurLivePlayerHeight() {
        int height = curPlayer.getHeight();
        LogUtil.logInfo("PlayerPanel", "CurLivePlayerHeight : " + height);
        return height;
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Inflates player_panel into this layout, so rootView is the panel itself. The first
        // player comes from that layout and is the only entry in allPlayers.
        rootView = (ConstraintLayout) View.inflate(UiUtil.getContext(), R.layout.player_panel, this);
        playerLayout = rootView.findViewById(R.id.player_constraintlayout);
        firstPlayer = rootView.findViewById(R.id.player_1);
        allPlayers.add(firstPlayer);
        finishBtn = rootView.findViewById(R.id.video_finish);
        titleText = rootView.findViewById(R.id.video_title);
        topBox = rootView.findViewById(R.id.video_top_box);
        sceneList = rootView.findViewById(R.id.lt_scenes);
        bottomBox = rootView.findViewById(R.id.live_bottom_box);
        sceneFullBtn = rootView.findViewById(R.id.scene_full);
        talkBtn = rootView.findViewById(R.id.video_talk);
        recBtn = rootView.findViewById(R.id.video_rec);
        snapBtn = rootView.findViewById(R.id.video_snap);
        landSwitchBtn = rootView.findViewById(R.id.video_land_switch);
        voiceBtn = rootView.findViewById(R.id.video_voice);
        volumeIcon = rootView.findViewById(R.id.live_video_volume_icon);
        volumeBar = rootView.findViewById(R.id.live_video_volume);
        volumeBox = rootView.findViewById(R.id.live_video_volume_box);
        brightnessBar = rootView.findViewById(R.id.live_video_brightness);
        brightnessBox = rootView.findViewById(R.id.live_video_brightness_box);
        statusText = rootView.findViewById(R.id.live_panel_status_text);
        continueBtn = rootView.findViewById(R.id.btn_panel_continue);
        recTimeBox = rootView.findViewById(R.id.live_video_rec_time_box);
        recImg = rootView.findViewById(R.id.video_rec_img);
        recTimeText = rootView.findViewById(R.id.video_rec_time);

        sceneFullBtn.setOnClickListener(clickListener);
        finishBtn.setOnClickListener(clickListener);
        landSwitchBtn.setOnClickListener(clickListener);
        voiceBtn.setOnClickListener(clickListener);
        continueBtn.setOnClickListener(clickListener);
        talkBtn.setOnClickListener(clickListener);
        snapBtn.setOnClickListener(clickListener);
        recBtn.setOnClickListener(clickListener);

        curPlayer = firstPlayer;

        // The tags mirror button state (voice muted, talk on, record on), and setMuted,
        // setTalkState and setRecState keep them in step.
        voiceBtn.setTag(R.id.video_id_voice, false);
        talkBtn.setTag(R.id.video_id_talk, false);
        recBtn.setTag(R.id.video_id_rec, false);

        // Returns early here while no device is attached yet; showSceneList tries again later.
        initSceneList();
        gestureDetector = new GestureDetector(activity.getApplicationContext(), new PlayerGestureListener());
        scaleDetector = new ScaleGestureDetector(activity.getApplicationContext(), new PlayerScaleListener());
        rootView.setClickable(true);
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // One finger goes to the gesture detector (tap, double tap, scroll) and two
                // fingers to the scale detector; three or more fingers reach neither.
                if (event.getPointerCount() == 1) {
                    gestureDetector.onTouchEvent(event);
                } else if (event.getPointerCount() == 2) {
                    scaleDetector.onTouchEvent(event);
                }
                int action = event.getAction();
                // On the last finger up, the viewport call with all zeros is sent and the overlays
                // hide 300 ms later. Returning false lets the view's own touch handling run as
                // well.
                if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    curPlayer.setViewport(0, 0, 0, 0, 0, 0);
                    hideSeekBoxes();
                }
                return false;
            }
        });
        isPortrait = UiUtil.getDisplayOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;
        initOrientationListener();
        // Both bars and the scene list start GONE.
        setControlsHidden(true);
        mobileNetworkRemind = PrefsUtil.getBoolean("mobile_network_remind");
        // Registers for network changes; release unregisters.
        StateChangeReceiver.regNetChangeListener(this);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Maximum of the music stream. Both seek bars use a 0..100 scale, and adjustVolume
        // converts between the two.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(100);
        brightnessBar.setMax(100);
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        timeZone = DeviceUtils.getTimeZone();
    }

    /**
     * 初始化屏幕方向监听器
     */
    private void initOrientationListener() {
        isPortrait = UiUtil.getDisplayOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;
        orientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Angles within 30 degrees of 0 or 180 mean the device is held upright, while
                // 90..120 and 240..300 mean sideways; -1 (device lying flat) matches neither. When
                // the physical pose agrees with the current layout, the request returns to
                // SCREEN_ORIENTATION_SENSOR and the listener disables itself until the next
                // onConfigurationChanged enables it.
                if ((orientation >= 0 && orientation <= 30) || orientation >= 330 || (orientation >= 150 && orientation <= 210)) {
                    if (isPortrait) { //事实为竖屏
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        orientationListener.disable();
                    }
                } else if ((orientation >= 90 && orientation <= 120) || (orientation >= 240 && orientation <= 300)) {
                    // 事实为横屏
                    if (!isPortrait) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        orientationListener.disable();
                    }
                }
            }
        };
    }

    private void hideSeekBoxes() {
        // The 300 ms delay keeps the boxes visible briefly after the finger lifts.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                volumeBox.setVisibility(GONE);
                brightnessBox.setVisibility(GONE);
            }
        }, 300);
    }

    /**
     * Runs only when the current player has no device or its deviceMode is 0. Each change first
     * posts PanelEvent(0, 0), then restarts, warns or stops according to the new status.
     */
    @Override
    public void onNetStateChanged(int status) {
        // 只有正常模式才处理
        if ((curPlayer.device != null ? curPlayer.device.deviceMode : 0) == 0) {
            EventBus.getDefault().post(new PanelEvent(0, 0));
            switch (status) {
                case 3: // WIFI网络
                    onWifiConnected();
                    break;

                case 4: // 移动网络
                    onMobileNetwork();
                    break;

                default: // 无网络
                    onNoNetwork();
                    break;
            }
        }
    }

    /**
     * With nothing selected yet, firstPlayer starts on the activity's device and relay device;
     * otherwise each selected player reconnects to its own device.
     */
    private void startPlayback() {
        if (selectedPlayers.size() == 0) {
            firstPlayer.setLoading(true);
            playOnDevice(activity.device, activity.relayDevice, firstPlayer);
        } else {
            for (LivePlayer player : selectedPlayers) {
                player.setLoading(true);
                playOnDevice(player.device, player.relayDevice, player);
            }
        }
    }

    /**
     * 连接上WIFI网络
     */
    private void onWifiConnected() {
        LogUtil.logInfo("PlayerPanel", "wifi网络");
        EventBus.getDefault().post(new PanelEvent(6, 0));
        setStatusVisibility(GONE);
        // Every player is stopped, with snapshots if saveBackground, before reconnecting, so a
        // switch to wifi restarts the streams from scratch.
        resetPlayers(true, false);
        startPlayback();
    }

    /**
     * 连接上移动网络
     */
    private void onMobileNetwork() {
        LogUtil.logInfo("PlayerPanel", "移动数据");
        EventBus.getDefault().post(new PanelEvent(6, 0));
        // With the reminder on, playback waits for the continue button; otherwise it restarts
        // right after the reset below.
        if (mobileNetworkRemind) {
            setStatusVisibility(VISIBLE);
            statusText.setText(R.string.player_network_warning);
            continueBtn.setText(R.string.confirm);
        }
        // Loading spinners are cleared on all players, since nothing plays until the reminder is
        // answered or playback restarts.
        int size = allPlayers.size();
        for (int i = 0; i < size; i++) {
            allPlayers.get(i).setLoading(false);
        }
        resetPlayers(true, false);
        if (!mobileNetworkRemind) {
            startPlayback();
        }
    }

    /**
     * 无网络
     */
    private void onNoNetwork() {
        LogUtil.logInfo("PlayerPanel", "没有任何网络");
        EventBus.getDefault().post(new PanelEvent(6, 1));
        // Only stops the players; no reconnect is started here.
        resetPlayers(true, false);
    }

    /**
     * 设置是否显示移动网络/还是继续播放
     *
     * @param visibility visibility
     */
    private void setStatusVisibility(int visibility) {
        statusText.setVisibility(visibility);
        continueBtn.setVisibility(visibility);
    }

    /**
     * 初始化右边菜单栏
     */
    public void initSceneList() {
        // With no device on the current player, no list is built and sceneAdapter keeps its old
        // value (null on the first call).
        if (curPlayer.device == null) {
            return;
        }

        final String[] data;

        // The list is built from the dev_setup_scenes_N strings: devType 2 shows N = 0, 3, 4, 5
        // and all other types show N = 0, 2, 3, 4, 5, 6.
        if (curPlayer.device.devType == 2) {
            data = new String[]{
                    activity.getString(R.string.dev_setup_scenes_0),
                    activity.getString(R.string.dev_setup_scenes_3),
                    activity.getString(R.string.dev_setup_scenes_4),
                    activity.getString(R.string.dev_setup_scenes_5)
            };
        } else {
            data = new String[]{
                    activity.getString(R.string.dev_setup_scenes_0),
                    activity.getString(R.string.dev_setup_scenes_2),
                    activity.getString(R.string.dev_setup_scenes_3),
                    activity.getString(R.string.dev_setup_scenes_4),
                    activity.getString(R.string.dev_setup_scenes_5),
                    activity.getString(R.string.dev_setup_scenes_6)
            };
        }
        sceneAdapter = new PanelRightAdapter(data);
        sceneList.setAdapter(sceneAdapter);
        // A tap is refused with a toast unless the current player's door bell exists and is
        // connected.
        sceneList.setOnItemClickListener((parent, view, position, id) -> {
            if (curPlayer.getDoorBell() == null || !curPlayer.getDoorBell().isConnected()) {
                UiUtil.showToast(activity.getString(R.string.device_state_error), false);
                return;
            }

            // Maps a list position to the N of the shown string. In the six-entry list, positions
            // 1..5 gain 1 (position 1 becomes 2). In the four-entry list, positions 1..3 gain 2
            // (position 1 becomes 3). Position 0 stays 0.
            if (data.length == 6) {
                if (position > 0) {
                    // 列表省略了部分场景，位置换算为场景编号
                    position += 1;
                }
            } else if (data.length == 4) {
                if (position > 0) {
                    position += 2;
                }
            }
            sceneAdapter.selectedIndex = position;
            LogUtil.logInfo("PlayerPanel", "data.length : " + data.length + " , position : " + position);
            // The scene is not applied here; applyScene reads selectedIndex when it is called.
            curPlayer.queryStatusByKey(DoorBell.P2P_ATTR_CLIENT, 3);

            if (sceneListShown) {
                hideSceneList();
            }
        });
    }

    /**
     * Sends the stored scene index to the device. Only if the device accepts it is the index
     * stored on the Device record and persisted through DeviceDbManager.
     */
    public void applyScene() {
        LogUtil.logInfo("PlayerPanel", "mSceneAdapter.curPosition : " + sceneAdapter.selectedIndex);
        if (curPlayer.applyConfig(DoorBell.P2P_ATTR_SCENE, sceneAdapter.selectedIndex)) {
            curPlayer.device.setScene(sceneAdapter.selectedIndex);
            DeviceDbManager.getInstance().saveDevice(curPlayer.device);
        }
    }

    /**
     * 播放设备上的视频
     *
     * @param dev      dev
     * @param relayDev relayDev
     * @param player   player
     */
    public void playOnDevice(Device dev, Device relayDev, LivePlayer player) {
        // While playPending is true, the live network state is read and also written to
        // StateChangeReceiver.netState. For activity type 0 on mobile data (4) with the reminder
        // on, the warning is shown and no connection starts. Any other type on mobile data, or any
        // type on wifi (3), connects.
        if (playPending) {
            int netStatus = DeviceUtils.getNetworkState();
            StateChangeReceiver.netState = netStatus;
            if (activity.type == 0 && netStatus == 4) { // 移动网络
                if (mobileNetworkRemind) {
                    setStatusVisibility(VISIBLE);
                    statusText.setText(R.string.player_network_warning);
                    continueBtn.setText(R.string.confirm);
                    LogUtil.logInfo("PlayerPanel", "移动数据");
                } else {
                    player.setLoading(true);
                    player.connect(dev, relayDev);
                }
            } else if (netStatus == 4 || netStatus == 3) {
                player.setLoading(true);
                player.connect(dev, relayDev);
            } else {
                // With no network, firstPlayer is marked loading whichever player was passed, and
                // the same PanelEvent(6, 1) as onNoNetwork is posted.
                firstPlayer.setLoading(true);
                EventBus.getDefault().post(new PanelEvent(6, 1));
                LogUtil.logInfo("PlayerPanel", "没有任何网络");
            }
        } else {
            // 用户已确认继续播放，不再检查网络
            player.setLoading(true);
            player.connect(dev, relayDev);
        }
    }

    /**
     * 停止正在播放的播放器
     */
    public void stopCurrentPlayer() {
        // Does nothing before a current player exists; otherwise it only asks that player to query
        // its status.
        if (curPlayer == null) {
            return;
        }
        curPlayer.queryStatus();
    }

    /**
     * 获取播放器标题
     */
    public String getCurPlayerTitle() {
        // Falls back to the not_connected string while no device is attached.
        Device device = curPlayer.device;
        if (device == null) {
            return activity.getString(R.string.not_connected);
        } else {
            return device.devNickName;
        }
    }

    /**
     * 改变屏幕方向
     *
     * @param newConfig newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In portrait, the panel spans the screen width with height width*9/16 (1080 px wide gives
        // 607) at a 35% vertical bias. In landscape it is -1 (MATCH_PARENT) both ways and
        // centered, and the title shows the device nickname.
        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = UiUtil.getScreenWidth();
        int height = UiUtil.getScreenHeight();

        ConstraintLayout.LayoutParams rootParams = (LayoutParams) this.getLayoutParams();
        ConstraintLayout.LayoutParams playerParams = (LayoutParams) playerLayout.getLayoutParams();
        if (isPortrait) {
            rootParams.dimensionRatio = "h,16:9";
            rootParams.verticalBias = 0.35f;
            rootParams.width = width;
            rootParams.height = width * 9 / 16;

            playerParams.dimensionRatio = "h,16:9";
        } else {
            rootParams.dimensionRatio = null;
            rootParams.verticalBias = 0.5f;
            rootParams.width = -1;
            rootParams.height = -1;

            // Chooses which side the 16:9 ratio constrains. If a full-height 16:9 frame would be
            // wider than the screen, height follows width; otherwise width follows height. For a
            // 2340 by 1080 landscape screen, 1080*16/9 = 1920 is not above 2340, so "w,16:9" is
            // used.
            if (height * 16 / 9 > width) {
                playerParams.dimensionRatio = "h,16:9";
            } else {
                playerParams.dimensionRatio = "w,16:9";
            }

            if (curPlayer.device != null) {
                titleText.setText(curPlayer.device.devNickName);
            }
        }
        playerLayout.setLayoutParams(playerParams);
        this.setLayoutParams(rootParams);
        // Re-arms the orientation listener after every configuration change; it disables itself
        // once the pose matches.
        orientationListener.enable();
        // Only the zoom fields reset on rotation; no viewport call is made here.
        resetZoom();
    }

    /**
     * 重置
     */
    private void resetZoom() {
        // 恢复默认值
        zoomed = false;
        zoomScale = 1.0f;
    }

    /**
     * 开启/关闭语音对讲
     */
    public void toggleTalk() {
        // The stop path clears talking first, which also ends the read loop in runAudioTalk, so
        // the event posts 0. The start path only asks for RECORD_AUDIO.
        if (talking) {
            curPlayer.stopTalk();
            setTalkState(false, R.drawable.talk_full);
            EventBus.getDefault().post(new PanelEvent(1, talking ? 1 : 0));
        } else {
            // Request code 256 is handled in onSucceed below, where talk actually starts.
            AndPermission.with(activity).requestCode(256)
                    .permission(new String[]{Manifest.permission.RECORD_AUDIO})
                    .callback(this).rationale(new RationaleListener() {
                        @Override
                        public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                            AndPermission.rationaleDialog(activity, rationale).show();
                        }
                    }).start();
        }
    }

    /**
     * Keeps the talking flag, the button image and its tag together; clearing talking is what ends
     * the capture loop.
     */
    private void setTalkState(boolean state, int pic) {
        talking = state;
        talkBtn.setImageResource(pic);
        talkBtn.setTag(R.id.video_id_talk, state);
    }

    /**
     * One shared instance, so every talk session submits the same runnable to talkExecutor.
     */
    private Runnable talkRunnable = new Runnable() {
        @Override
        public void run() {
            runAudioTalk();
        }
    };

    /**
     * Results for all three request codes land here. Talk starts only if startTalk returns 1.
     * Recording starts without such a check and begins the one-second counter. A snapshot only
     * posts PanelEvent(10, 1), and only in single-screen mode.
     */
    @Override
    public void onSucceed(int requestCode, List<String> perms) {
        if (requestCode == 256) {
            int state = curPlayer.startTalk();
            if (state == 1) {
                if (talkExecutor == null) {
                    talkExecutor = Executors.newSingleThreadExecutor();  // 初始化一个单线程池，保证只有一个通话任务存在
                }
                setTalkState(true, R.drawable.talk_full_on);
                EventBus.getDefault().post(new PanelEvent(1, talking ? 1 : 0));
                talkExecutor.execute(talkRunnable);
            }
        } else if (requestCode == 512) {
            // 开始录像
            curPlayer.startRecord();
            setRecState(true, R.drawable.rec_full_on);
            EventBus.getDefault().post(new PanelEvent(3, recording ? 1 : 0));
            startRecTimer();

        } else if (requestCode == 768) {
            if (!multiScreenMode) {
                EventBus.getDefault().post(new PanelEvent(10, 1));
            }
        }
    }

    /**
     * 抓拍
     */
    public void takeSnapshot() {
        AndPermission.with(activity).requestCode(768)
                .permission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .callback(this).rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(activity, rationale).show();
                    }
                }).start();
    }

    /**
     * When a permission was denied with "don't ask again", the settings dialog is offered with
     * code 300; a plain denial does nothing.
     */
    @Override
    public void onFailed(int requestCode, List<String> perms) {
        if (AndPermission.hasAlwaysDeniedPermission(activity, perms)) {
            AndPermission.defaultSettingDialog(activity, 300).show();
        }
    }

    /**
     * Runs on the talk executor thread. It captures 8 kHz 16-bit PCM and forwards it to the
     * current player in 640-byte packets until talking turns false or an error occurs.
     */
    private void runAudioTalk() {
        try {
            int frequency = 8000;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int channelConfiguration = AudioFormat.CHANNEL_IN_DEFAULT;
            int recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioFormat);
            LogUtil.logInfo("PlayerPanel", "buffersize before : " + recBufSize);
            // Raises the platform minimum buffer to 640, 1280 or 1920, whichever is the first one
            // above it; 1920 or more is kept as reported. For example, a minimum of 1024 becomes
            // 1280, two full packets per read.
            if (recBufSize < 640) {
                recBufSize = 640;
            } else if (recBufSize < 1280) {
                recBufSize = 1280;
            } else if (recBufSize < 1920) {
                recBufSize = 1920;
            }

            // With echo cancellation available, the voice-communication source is used; otherwise
            // the camcorder source.
            if (AcousticEchoCanceler.isAvailable()) {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, frequency, channelConfiguration, audioFormat, recBufSize);
            } else {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, frequency, channelConfiguration, audioFormat, recBufSize);
            }
            byte[] tempBuffer = new byte[recBufSize];
            int bytesRead = 0;
            audioRecord.startRecording();

            // talking is read on each pass, so setTalkState(false) or release ends the loop once
            // the current read returns.
            while (talking) {
                bytesRead = audioRecord.read(tempBuffer, 0, recBufSize);
                if (bytesRead > 0) {
                    boolean aligned;
                    int segCount;

                    // 按640字节一包切分后发送
                    if (bytesRead % 640 == 0) {
                        segCount = bytesRead / 640;
                        aligned = true;
                    } else {
                        segCount = bytesRead / 640 + 1;
                        aligned = false;
                    }

                    // A short read gets one extra packet. For example, 1000 bytes give segCount 2,
                    // and the second packet holds 360 bytes followed by 280 zero bytes, since each
                    // packet is a fresh zero-filled 640-byte array.
                    for (int i = 0; i < segCount; i++) {
                        byte[] buffer = new byte[640];

                        if (aligned) {
                            System.arraycopy(tempBuffer, i * 640, buffer, 0, 640);
                        } else {
                            if (i < segCount - 1) {
                                System.arraycopy(tempBuffer, i * 640, buffer, 0, 640);
                            } else {
                                System.arraycopy(tempBuffer, i * 640, buffer, 0, bytesRead - i * 640);
                            }
                        }
                        curPlayer.sendTalkData(buffer);
                    }
                }
            }

        } catch (final Exception e) {
            // Errors post toggleTalk to the UI thread; with talking still true, that call stops
            // talk on the player and resets the button.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    toggleTalk();
                }
            });
            LogUtil.logError("PlayerPanel", e.toString(), false);
        } finally {
            // Stops and releases the recorder on every exit path; any exception from stop or
            // release is ignored.
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 开启/关闭录像
     */
    public void toggleRecord() {
        // Stopping happens at once; starting waits for storage permission and continues in
        // onSucceed with code 512.
        if (recording) {
            curPlayer.stopRecord();
            setRecState(false, R.drawable.rec_full);
            EventBus.getDefault().post(new PanelEvent(3, recording ? 1 : 0));
            stopRecTimer();
        } else {
            AndPermission.with(activity).requestCode(512)
                    .permission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .callback(this).rationale(new RationaleListener() {
                        @Override
                        public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                            AndPermission.rationaleDialog(activity, rationale).show();
                        }
                    }).start();
        }
    }

    private void setRecState(boolean state, int pic) {
        recording = state;
        recBtn.setImageResource(pic);
        recBtn.setTag(R.id.video_id_rec, state);
    }

    /**
     * Holds the panel weakly, so queued timer messages do not keep a detached panel reachable;
     * messages that arrive after it is collected are dropped.
     */
    private static class PanelHandler extends Handler {
        private final WeakReference<PlayerPanel> panelRef;

        private PanelHandler(PlayerPanel panel) {
            panelRef = new WeakReference<>(panel);
        }

        @Override
        public void handleMessage(Message msg) {
            if (panelRef.get() == null) {
                return;
            }
            PlayerPanel panel = panelRef.get();
            switch (msg.what) {
                // Each tick blinks the record dot and adds one second, shown as HH:MM:SS, so 3725
                // seconds reads 01:02:05. The fallback format has no zero padding and would give
                // 1:2:5.
                case 0:
                    panel.recImg.setVisibility(panel.recImg.getVisibility() == VISIBLE
                            ? INVISIBLE : VISIBLE);
                    panel.recSeconds++;
                    try {
                        panel.recTimeText.setText(String.format(Locale.getDefault(), "%1$02d:%2$02d:%3$02d", panel.recSeconds / 3600, panel.recSeconds / 60 % 60, panel.recSeconds % 60));
                    } catch (Exception e) {
                        panel.recTimeText.setText(String.format(Locale.getDefault(), "%d:%d:%d", panel.recSeconds / 3600, panel.recSeconds / 60 % 60, panel.recSeconds % 60));
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Calls stopRecTimer first, so repeated starts leave only one timer and the count restarts at
     * 0. The task runs on the Timer thread and only sends message 0, so the view updates happen
     * through the handler. The first tick arrives after one second.
     */
    private void startRecTimer() {
        stopRecTimer();
        recTimeBox.setVisibility(VISIBLE);
        recTimer = new Timer();
        recTimerTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(0);
            }
        };
        recTimer.schedule(recTimerTask, 1000, 1000);    // 每隔一秒刷新一次时间
    }

    /**
     * Works when no timer exists, so callers invoke it without checking recording first.
     */
    private void stopRecTimer() {
        if (recTimeBox.getVisibility() != GONE) {
            recTimeBox.setVisibility(GONE);
        }
        if (recTimer != null) {
            recTimer.cancel();
            recTimer = null;
        }
        if (recTimerTask != null) {
            recTimerTask.cancel();
            recTimerTask = null;
        }
        recSeconds = 0;
        recTimeText.setText("00:00:00");
        // Removes only the record ticks: a queued hideSeekBoxes run or the delayed
        // notifyPlayerReady post stays.
        uiHandler.removeMessages(0);
    }

    /**
     * Falls back to the activity's device while the current player has none.
     */
    public Device getDevice() {
        Device device = curPlayer.device;
        return device == null ? activity.device : device;
    }


    public Bitmap captureFrame(String path) {
        return curPlayer.snapAndSave();
    }

    /**
     * 注册事件总线
     */
    public void registerEventBus() {
        // Guarded because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 注销事件总线
     */
    public void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 播放
     */
    public void resumePlayback() {
        // In multi-screen mode every selected player resumes with false; in single-screen mode
        // only the current one resumes, with true. The jump flags are cleared afterwards, so
        // refreshPlayback has to run before this call for its skip to apply.
        if (multiScreenMode) {
            for (LivePlayer player : selectedPlayers) {
                player.startPlayback(!multiScreenMode);
            }
        } else {
            curPlayer.startPlayback(true);
        }
        jumpToSetup = false;
        jumpToCloud = false;
        jumpToShare = false;
    }

    /**
     * 刷新
     */
    public void refreshPlayback() {
        if (multiScreenMode) {
            for (LivePlayer player : selectedPlayers) {
                refreshPlayer(player);
            }
        } else {
            refreshPlayer(curPlayer);
        }
    }

    /**
     * After a jump to setup, cloud or share, the current player only re-registers its bus and
     * keeps a connected or connecting door bell, since stopAll skipped stopping it. Other players,
     * and all players without a jump, go through playOnDevice again.
     */
    private void refreshPlayer(LivePlayer player) {
        if (jumpToSetup || jumpToCloud || jumpToShare) {
            if (player == curPlayer) {
                player.registerBus();
                if (player.getDoorBell().isConnected() || player.getDoorBell().isConnecting()) {
                    return;
                }
            }
        }
        playOnDevice(player.device, player.relayDevice, player);
    }

    /**
     * 暂停
     */
    public void pausePlayback() {
        // Only selected players are paused, with false, each snapshotted first when saveBackground
        // is set. The record timer stops here, but the talk and record flags are left as they are.
        stopRecTimer();
        for (LivePlayer player : selectedPlayers) {
            if (saveBackground) {
                player.snapAndSave();   // 保存快照当做后台显示
            }
            player.stopPlayback(false); // 暂停视频
        }
    }

    /**
     * 设置所有播放器的退出标志
     *
     * @param state state
     */
    public void setExitFlag(int state) {
        for (LivePlayer player : allPlayers) {
            player.setExitFlag(state);
        }
    }

    /**
     * 停止
     */
    public void stopAll() {
        // While a jump flag is set, the current player is not stopped, only detached from its bus,
        // so refreshPlayer can pick it up again. Every other player stops with true. Talk and
        // record UI state is reset before PanelEvent(0, 0) is posted.
        resetZoom();
        for (LivePlayer player : allPlayers) {
            if (jumpToSetup || jumpToCloud || jumpToShare) {
                if (player == curPlayer) {
                    player.unregisterBus();
                    continue;
                }
            }
            player.stopPlayback(true);
        }
        if (talking) {
            setTalkState(false, R.drawable.talk_full);
        }
        if (recording) {
            setRecState(false, R.drawable.rec_full);
            stopRecTimer();
        }
        EventBus.getDefault().post(new PanelEvent(0, 0));
    }

    /**
     * 不可恢复的释放
     */
    public void release() {
        // Clearing talking first lets the talk loop exit. Afterwards both player lists are empty,
        // the talk executor is interrupted, and the orientation and network listeners are
        // detached.
        talking = false;
        int size = allPlayers.size();
        for (int i = 0; i < size; i++) {
            LivePlayer player = allPlayers.get(i);
            player.stopPlayback(true);
            player.destroyPlayer();
        }
        selectedPlayers.clear();
        allPlayers.clear();
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            } catch (Exception ignored) {
            }
        }
        if (talkExecutor != null && !talkExecutor.isShutdown()) {
            talkExecutor.shutdownNow();
        }
        orientationListener.disable();
        StateChangeReceiver.unRegNetChangeListener(this);
    }

    /**
     * Single-finger gestures. lastX, lastY and firstScroll reset on each down, so a drag's pan
     * origin and its volume or brightness side are chosen once per touch.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        private float lastX = 0, lastY = 0;
        private boolean rightSideScroll;
        private boolean firstScroll;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            PlayerPanel.this.onStateChanged(!multiScreenMode);
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            lastX = 0;
            lastY = 0;
            firstScroll = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null) {
                return false;
            }

            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }

            // When zoomed, the drag pans the viewport. The first move seeds the origin from the
            // down point. Moves under 60 px on both axes are ignored, so small moves add up until
            // one axis reaches 60 px; then the offset is sent and the origin moves to the current
            // point. For example, a finger moving 70 px right gives dx = -70 and setViewport(70,
            // 0, ...).
            if (zoomed) {
                if (curPlayer == null) {
                    return false;
                }
                if (curPlayer.getDoorBell() == null) {
                    return false;
                }
                if (!curPlayer.getDoorBell().isConnected()) {
                    return false;
                }
                if (lastX == 0) {
                    lastX = e1.getX();
                }
                if (lastY == 0) {
                    lastY = e1.getY();
                }
                float currentX = e2.getX();
                float currentY = e2.getY();
                int dx = (int) (lastX - currentX);
                int dy = (int) (lastY - currentY);
                if (Math.abs(dx) < 60 && Math.abs(dy) < 60) {
                    return false;
                }
                curPlayer.setViewport(-dx, dy, 0, 0, 1, 1);
                lastX = currentX;
                lastY = currentY;
            } else {
                // When not zoomed, volume and brightness swipes work only in landscape. The side
                // is fixed on the first scroll of a touch: a start beyond 70% of screenWidth
                // controls volume, anywhere else brightness.
                if (isPortrait) {
                    return false;
                }
                if (firstScroll) {
                    rightSideScroll = e1.getX() > screenWidth * 0.7f;
                    firstScroll = false;
                }
                if (rightSideScroll) {
                    adjustVolume(distanceY, distanceX);
                } else {
                    adjustBrightness(distanceY, distanceX);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // In multi-screen mode every player's video background resets to transparent;
            // returning true marks the tap as consumed.
            if (multiScreenMode) {
                for (int i = 0, size = PlayerPanel.this.allPlayers.size(); i < size; i++) {
                    UiUtil.setBackgroundRes(PlayerPanel.this.allPlayers.get(i).getLiveVideo(), R.drawable.video_transparent);
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Fires only once a double tap is ruled out, so a double tap does not also toggle the
            // bars.
            animateControls(!controlsShown);
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * 调整音量
     *
     * @param vy 纵向滑动距离
     * @param vx 横向滑动距离
     */
    private void adjustVolume(float vy, float vx) {
        // Each scroll event moves the music stream by at most one step, and only for a mostly
        // vertical move of at least 3 dp. A positive distanceY means the finger moved up, which
        // raises the volume.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int progress = 0;

        if (Math.abs(vy) > Math.abs(vx)) {
            if (vy >= UiUtil.dpToPx(3f)) {
                if (volume < maxVolume) {
                    volume++;
                }
            } else if (vy <= -UiUtil.dpToPx(3f)) {
                if (volume > 0) {
                    volume--;
                }
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            // Converted to the 0..100 bar: with maxVolume 15 and volume 6, the bar shows 40.
            progress = volume * 100 / maxVolume;

            // At 0, voiceOn is forced true, so setMuted(true) mutes and flips voiceOn to false. A
            // rise from muted calls setMuted(false), which sets the stream to savedVolume (or half
            // of maxVolume when that is 0) and flips voiceOn back to true.
            boolean mute = progress == 0;
            // 调节音量时，自动与静音状态互斥切换：调节至“0”为静音，开始调节为非“0”时音量大小为静音前状态
            if (mute) {
                voiceOn = true;
                setMuted(voiceOn);
            } else if (!voiceOn) {
                voiceOn = false;
                setMuted(voiceOn);
            }

            volumeIcon.setImageResource(mute ? R.drawable.ic_volume_off_white_36dp :
                    R.drawable.ic_volume_up_white_36dp);

            brightnessBox.setVisibility(GONE);
            volumeBox.setVisibility(VISIBLE);
            volumeBar.setVisibility(VISIBLE);
            volumeBar.setProgress(progress);
        }
    }

    /**
     * 调整屏幕亮度
     *
     * @param vy 纵向滑动距离
     * @param vx 横向滑动距离
     */
    private void adjustBrightness(float vy, float vx) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (Math.abs(vy) > Math.abs(vx)) {
            // The window default is -1 (follow the system), so the steps start from the system
            // brightness (0..255).
            if (lp.screenBrightness < 0) {
                lp.screenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
            }
            // Starting from a system value of 128, the first upward event gives 128/255 ≈ 0.502 +
            // 0.05 ≈ 0.552, shown as 55 on the bar.
            if (vy >= UiUtil.dpToPx(3f)) {
                if (lp.screenBrightness < 1) {
                    // Each event changes brightness by 0.05.
                    lp.screenBrightness += 0.05f;
                }
                // 屏幕亮度值取值范围[0.01, 1]
                if (lp.screenBrightness > 1) {
                    lp.screenBrightness = 1;
                }
            } else if (vy <= -UiUtil.dpToPx(3f)) {
                if (lp.screenBrightness > 0) {
                    lp.screenBrightness -= 0.05f;
                }
                if (lp.screenBrightness < 0.01f) {
                    lp.screenBrightness = 0.01f;
                }
            }
            brightnessBar.setProgress((int) (lp.screenBrightness * 100));
            // Applies to this window only; the system brightness setting is not written.
            activity.getWindow().setAttributes(lp);

            volumeBox.setVisibility(GONE);
            brightnessBox.setVisibility(VISIBLE);
        }
    }

    /**
     * 显示/隐藏控件，同时也会隐藏右边菜单
     *
     * @param show whether to show
     */
    private void animateControls(final boolean show) {
        // Slides both bars in or out by their own height and closes the scene list if it is open;
        // controlsShown records the requested state.
        if (show) { //显示动画
            ObjectAnimator.ofFloat(topBox, "translationY", -topBox.getHeight(), 0).setDuration(300).start();
            ObjectAnimator.ofFloat(bottomBox, "translationY", bottomBox.getHeight(), 0).setDuration(300).start();
        } else { //隐藏动画
            ObjectAnimator.ofFloat(topBox, "translationY", 0, -topBox.getHeight()).setDuration(300).start();
            ObjectAnimator.ofFloat(bottomBox, "translationY", 0, bottomBox.getHeight()).setDuration(300).start();
        }

        if (sceneListShown) {
            hideSceneList();
        }
        controlsShown = show;
    }

    /**
     * Pinch zoom on the current player, single-screen mode only. The focus point and base size are
     * captured at scale begin and cleared at scale end.
     */
    public class PlayerScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private int focusX, focusY;
        private int baseWidth, baseHeight, lastWidth;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (curPlayer == null) {
                return false;
            }
            if (curPlayer.getDoorBell() == null) {
                return false;
            }
            if (!curPlayer.getDoorBell().isConnected()) {
                return false;
            }

            if (multiScreenMode) {
                return false;
            }

            // Scale factors multiply into zoomScale, which is clamped to [1, 4]. Falling back to 1
            // clears zoomed, which returns single-finger drags to volume and brightness.
            float scale = detector.getScaleFactor();
            if (scale == 1) {
                return false;
            }
            zoomScale = zoomScale * scale;
            if (zoomScale <= 1) {
                zoomScale = 1;
                zoomed = false;
            } else {
                zoomed = true;
            }
            if (zoomScale >= 4) {
                zoomScale = 4;
            }
            // The zoomed frame is baseWidth times zoomScale, with a 16:9 height rounded up to
            // even: a base of 1080 at 2x gives 2160 by 1215, raised to 1216. An unchanged width
            // skips the viewport call.
            int width = (int) (baseWidth * zoomScale);
            if (lastWidth == width) {
                return false;
            } else {
                lastWidth = width;
            }
            int height = width * 9 / 16;
            if (height % 2 != 0) {
                height = height + 1;
            }
            int left = 0;
            int top = 0;

            // Offsets shift the frame toward the pinch focus. With base 1080, width 2160 and
            // focusX 810 (right half), left = (540 - 1080) - (810 - 540)/2 = -675. For focusX 270,
            // the left-half formula gives 405, which is clamped to 0.
            if (zoomScale != 1) {
                if (focusX < baseWidth / 2) {
                    left = (width / 2 - baseWidth / 2) - (baseWidth / 2 - focusX) / 2;
                    if (left + width < baseWidth) {
                        left = width - baseWidth;
                    }
                    if (left > 0) {
                        left = 0;
                    }
                } else if (focusX > baseWidth / 2) {
                    left = (baseWidth / 2 - width / 2) - (focusX - baseWidth / 2) / 2;
                    if (left + width < baseWidth) {
                        left = baseWidth - width;
                    }
                } else {
                    left = baseWidth / 2 - width / 2;
                }
                if (focusY < baseHeight / 2) {
                    top = (baseHeight / 2 - height / 2) - (focusY - baseHeight / 2) / 2;
                    if (top > 0) {
                        top = 0;
                    }
                } else if (focusY > baseHeight / 2) {
                    top = (height / 2 - baseHeight / 2) - (baseHeight / 2 - focusY) / 2;
                    if (top + height > baseHeight) {
                        top = baseHeight - height;
                    }
                } else {
                    top = baseHeight / 2 - height / 2;
                }
            }

            curPlayer.setViewport(left, top, width, height, 0, 1);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            focusX = (int) detector.getFocusX();
            focusY = (int) detector.getFocusY();
            baseWidth = PlayerPanel.this.getCurLivePlayerWidth();
            baseHeight = PlayerPanel.this.getCurLivePlayerHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Sends the all-zero viewport at the end, as on finger up; lastWidth takes the old
            // base width before that width is cleared.
            curPlayer.setViewport(0, 0, 0, 0, 0, 0);
            lastWidth = baseWidth;
            focusX = 0;
            focusY = 0;
            baseWidth = 0;
            baseHeight = 0;
        }
    }

    public void onStateChanged(boolean newState) {
        // 单屏/多屏切换，此处为空实现
    }

    /**
     * 设置是否静音
     *
     * @param mute mute
     */
    public void setMuted(boolean mute) {
        // The event carries the state before the flip at the end: 1 when sound is currently off.
        EventBus.getDefault().post(new PanelEvent(5, !voiceOn ? 1 : 0));
        if (mute) {
            // mute it
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            voiceBtn.setImageResource(R.drawable.video_audio_off);
            voiceBtn.setTag(R.id.video_id_voice, true);
        } else {
            // restore it
            if (savedVolume == 0 && maxVolume > 0) {
                // A zero saved volume is replaced by half of maxVolume, for example 7 when the
                // maximum is 15.
                savedVolume = maxVolume / 2;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            voiceBtn.setImageResource(R.drawable.video_audio);
            voiceBtn.setTag(R.id.video_id_voice, false);
        }
        // voiceOn flips on every call rather than being set from mute; the click handler passes
        // voiceOn itself, which keeps the two aligned.
        voiceOn = !voiceOn;
    }

    /**
     * 切换到单屏模式
     */
    public void switchToSinglePlayer() {
        // Stops all players and clears the selection, then makes firstPlayer the visible current
        // player and shows the talk, snapshot and record buttons again.
        resetPlayers(true, true);
        for (int i = 0, size = allPlayers.size(); i < size; i++) {
            LivePlayer player = allPlayers.get(i);
            if (player == firstPlayer) {
                continue;
            }
            player.setLoading(false);
        }
        firstPlayer.setVisibility(VISIBLE);    // 显示第一个播放器
        curPlayer = firstPlayer;
        // 切换到单屏模式
        UiUtil.setBackgroundRes(landSwitchBtn, R.drawable.screen_full_grid);
        talkBtn.setVisibility(VISIBLE);
        snapBtn.setVisibility(VISIBLE);
        recBtn.setVisibility(VISIBLE);

        curPlayer.getLiveVideo().setZOrderMediaOverlay(true);
        EventBus.getDefault().post(new PanelEvent(2, 0));

        if (multiScreenMode) {
            multiScreenMode = false;
        }
    }

    /**
     * Default Player status
     */
    private void resetPlayers(boolean backToLive, boolean clearSelected) {
        // Resets talk and record UI first, then snapshots each player (if saveBackground) and
        // stops it with backToLive. The selection is cleared only when both flags are true; the
        // network handlers pass clearSelected false, so startPlayback reconnects the same
        // selection.
        if (talking) {
            setTalkState(false, R.drawable.talk_full);
        }
        if (recording) {
            setRecState(false, R.drawable.rec_full);
            stopRecTimer();
        }
        for (int i = 0, size = allPlayers.size(); i < size; i++) {
            LivePlayer player = allPlayers.get(i);
            if (saveBackground) {
                player.snapAndSave();   // 保存快照当做后台显示
            }
            player.stopPlayback(backToLive); // 暂停视频
        }
        if (selectedPlayers.size() > 0 && backToLive && clearSelected) {
            selectedPlayers.clear();
        }
    }

    /**
     * true hides both bars and the scene list and sets controlsShown to false; false shows the
     * bars and sets it to true.
     */
    public void setControlsHidden(boolean hide) {
        if (hide) {
            topBox.setVisibility(GONE);
            sceneList.setVisibility(GONE);
            bottomBox.setVisibility(GONE);
            controlsShown = false;
        } else {
            topBox.setVisibility(VISIBLE);
            bottomBox.setVisibility(VISIBLE);
            controlsShown = true;
        }
    }

    /**
     * Runs on the main thread with priority 50, ahead of lower-priority subscribers for the same
     * DeviceRecord.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 50)
    public void onPlayerEvent(DeviceRecord record) {
        switch (record.type) {
            case 12:
                if (!multiScreenMode) {
                    EventBus.getDefault().post(new PanelEvent(0, 1));
                }
                break;

            // In single-screen mode, type 6 posts the update marker (PanelEvent 7) and the power
            // level (PanelEvent 8). The marker is set when the device time zone differs from
            // timeZone or an upgrade version is present. Power stays -1 without status, or when
            // characters 5 to 8 of the software version equal HA20.
            case 6:
                if (!multiScreenMode) {
                    DevStatus stat = record.deviceStatus;
                    boolean isUpdate = false;
                    int powerLevel = -1;
                    if (stat != null) {
                        isUpdate = !stat.tz.equals(timeZone) || !stat.upg_ver.equals("");
                        LogUtil.logInfo("PlayerPanel", "stat.tz : " + stat.tz);
                        LogUtil.logInfo("PlayerPanel", "stat.upgVersion : " + stat.upg_ver);
                        if (!curPlayer.device.getSoftwareVersion().substring(5, 9).equals("HA20"))
                            powerLevel = stat.low_power;
                    }
                    LogUtil.logInfo("PlayerPanel", "onPlayerEvent UI_RED_POINT isUpdate: " + (isUpdate ? "true" : "false"));
                    EventBus.getDefault().post(new PanelEvent(7, isUpdate ? 1 : 0));
                    EventBus.getDefault().post(new PanelEvent(8, powerLevel));
                }
                break;

            case 13:
                if (!multiScreenMode) {
                    // 注销语音对讲
                    if (talking) {
                        setTalkState(false, R.drawable.talk_full);
                    }
                    // 注销录屏
                    if (recording) {
                        setRecState(false, R.drawable.rec_full);
                        stopRecTimer();
                    }
                    EventBus.getDefault().post(new PanelEvent(0, 0));
                }
                // Runs in every mode, including after the branch above.
                stopRecTimer();
                break;

            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLivePlayerEvent(LiveSession session) {
        LogUtil.logInfo("PlayerPanel", " livePlayerEvent type ：" + session.getType());
        LivePlayer player = session.getPlayer();
        int what = session.getType();

        // Type 1 reconnects the reporting player, type 2 hides the bars and the scene list, and
        // type 3 reports a play result.
        switch (what) {
            case 1:
                player.stopPlayback(true);
                playOnDevice(player.device, player.relayDevice, player);
                break;

            case 2:
                // 隐藏播放控件
                if (sceneListShown) {
                    hideSceneList();
                }
                // hide control
                if (controlsShown) {
                    ObjectAnimator.ofFloat(topBox, "translationY", 0, -topBox.getHeight()).setDuration(300).start();
                    ObjectAnimator.ofFloat(bottomBox, "translationY", 0, bottomBox.getHeight()).setDuration(300).start();
                    controlsShown = !controlsShown;
                }
                break;

            case 3:
                // A player that starts playing joins selectedPlayers and becomes curPlayer, so
                // later talk, record, zoom and scene actions target it.
                if (session.isPlaying()) {
                    player.startPlayback(!multiScreenMode);
                    selectedPlayers.add(player);
                    curPlayer = player;
                    // Posted 800 ms later through uiHandler.
                    uiHandler.postDelayed(() -> notifyPlayerReady(), 800);
                    DevStatus stat = session.getStatus();
                    int powerLevel = -1;
                    boolean isUpdate = false;
                    if (stat != null) {
                        // The upgrade toast appears at most once per panel, since upgradeNotified
                        // is never set back to true in this class.
                        if (upgradeNotified) {
                            if (!stat.upg_ver.equals("")) {
                                UiUtil.showToast(getResources().getString(R.string.device_need_upgrade), true);
                                upgradeNotified = false;
                            }
                        }
                        isUpdate = !stat.tz.equals(timeZone) || !stat.upg_ver.equals("");
                        LogUtil.logInfo("PlayerPanel", "stat.tz : " + stat.tz);
                        LogUtil.logInfo("PlayerPanel", "stat.upgVersion : " + stat.upg_ver);
                        if (!player.device.getSoftwareVersion().substring(5, 9).equals("HA20"))
                            powerLevel = stat.low_power;

                        // SD卡状态异常时提示格式化
                        if (stat.sd_stat == 1) {
                            // Confirming asks the reporting player's door bell to format the card
                            // and toasts whether that succeeded.
                            MessageDialog sdCardErrorDialog = new MessageDialog(activity);
                            sdCardErrorDialog.setTitleText(activity.getString(R.string.remind))//提示
                                    .setMessage(activity.getString(R.string.sdcard_statu_error))    // sd卡异常格式化
                                    .setListener(new MessageDialog.MessageDialogListener() {
                                        @Override
                                        public void onConfirmClick() {
                                            if (player.getDoorBell().setSDFormat()) {
                                                UiUtil.showToast(activity.getString(R.string.dev_setup_format_sdcard_succ), false);//去格式化成功
                                            } else {
                                                UiUtil.showToast(activity.getString(R.string.dev_setup_format_sdcard_error), false);//去格式化失败，请重新尝试
                                            }
                                        }

                                        @Override
                                        public void onCancelClick() {

                                        }
                                    }).show();
                        }
                    }
                    LogUtil.logInfo("PlayerPanel", "onLivePlayerEvent UI_RED_POINT isUpdate: " + (isUpdate ? "true" : "false"));
                    EventBus.getDefault().post(new PanelEvent(7, isUpdate ? 1 : 0));
                    EventBus.getDefault().post(new PanelEvent(8, powerLevel));
                    EventBus.getDefault().post(new PanelEvent(9, 1));
                } else {
                    // A failed start posts PanelEvent(0, 0), and in single-screen mode also
                    // PanelEvent(9, 0).
                    EventBus.getDefault().post(new PanelEvent(0, 0));
                    if (!multiScreenMode) {
                        EventBus.getDefault().post(new PanelEvent(9, 0));
                    }
                }
                break;

            default:
                break;
        }
    }

    private static void notifyPlayerReady() {
        EventBus.getDefault().post(new PanelEvent(0, 1));
    }

    /**
     * Position 1 returns firstPlayer; any other value returns the current player.
     */
    public LivePlayer getPlayer(int position) {
        return position == 1 ? firstPlayer : curPlayer;
    }

    /**
     * 是否开启了声音
     *
     * @return boolean
     */
    public boolean isVoiceOn() {
        return voiceOn;
    }

    /**
     * 设置是否保存后台
     *
     * @param save save
     */
    public void setSaveBg(boolean save) {
        saveBackground = save;
    }

    /**
     * 是否跳到前往设置
     *
     * @param jump jump
     */
    public void setJump2Setup(boolean jump) {
        jumpToSetup = jump;
    }

    /**
     * 是否跳到前往云管道
     *
     * @param jump jump
     */
    public void setJump2Cloud(boolean jump) {
        jumpToCloud = jump;
    }

    /**
     * 是否跳到前往分享
     *
     * @param jump jump
     */
    public void setJump2Share(boolean jump) {
        jumpToShare = jump;
    }

    public ImageView getVideoRec() {
        return recBtn;
    }

    public ImageView getVideoTalk() {
        return talkBtn;
    }

    public ImageView getVideoSnap() {
        return snapBtn;
    }

    public ImageView getVideoVoice() {
        return voiceBtn;
    }

}
