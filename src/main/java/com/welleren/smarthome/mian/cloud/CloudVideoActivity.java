/*
 * Plays back video recordings that a door bell device lists by year, day and file, driving the
 * device through the DoorBell held by the player view. Requests go out through DoorBell calls and
 * answers come back as DeviceRecord events on the main thread, where onPlayerEvent builds a year,
 * month and day tree in yearList, fills the shared fileList and starts files one after another.
 * Network changes from StateChangeReceiver reset playback and reconnect or wait, and each device
 * status answer decides whether to load the lists from scratch or resume. A launch from a push
 * message skips the lists and plays one file named by the message. One-finger drags and pinches
 * move and zoom the video viewport up to four times.
 */
package com.welleren.smarthome.mian.cloud;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.system.StatusBarUtil;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.CloudFile;
import com.welleren.smarthome.bean.DevStatus;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.bean.RecoderCalendar;
import com.welleren.smarthome.common.App;
import com.welleren.smarthome.mian.cloud.adapter.CloudVideoAdapter;
import com.welleren.smarthome.receiver.StateChangeReceiver;
import com.welleren.smarthome.ui.LineItemDecotation;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.welleren.smarthome.ui.customDialog.calendar.CalendarView;
import com.bellaLio.DoorBell;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备个人云平台视频界面
 */
public class CloudVideoActivity extends BaseActivity implements StateChangeReceiver.NetChangeListener, PermissionListener {

	/**
	 * Its id is the top anchor for the player in portrait layout.
	 */
	@BindView(R.id.appbar)
	AppBarLayout mAppBar;
	/**
	 * Shown while the calendar popup is open; the popup's dismiss listener hides it again.
	 */
	@BindView(R.id.mask)
	View mMask;
	@BindView(R.id.toolbar)
	Toolbar mToolbar;
	@BindView(R.id.clound_no_data_text)
	TextView mCloundNoDataText;
	@BindView(R.id.return_back)
	ImageView mReturnBack;
	@BindView(R.id.device_name)
	TextView mDeviceName;
	@BindView(R.id.file_date)
	TextView mFileDate;
	@BindView(R.id.cloud_recyclerview)
	RecyclerView mCloudRecyclerview;
	/**
	 * Holds the device, the DoorBell connection and the video surface; nearly every step in this
	 * screen goes through it.
	 */
	@BindView(R.id.cloud_player)
	CloudPlayer mCloudPlayer;
	/**
	 * Its text doubles as the recording state: liveplayer_record means idle and save means a local
	 * recording is running, and click compares against it.
	 */
	@BindView(R.id.cloud_recoder)
	TextView mCloudRecoder;
	@BindView(R.id.cloud_no_data)
	ImageView mCloudNoData;
	/**
	 * Date selector container, hidden in push mode and when there is no data.
	 */
	@BindView(R.id.btn_drop)
	RelativeLayout mBtnDrop;


	private ProgressDialog loadingDialog; //加载框
	private CloudVideoAdapter adapter; //文件列表适配器
	/**
	 * Root of the calendar tree: each year holds mMonthList and each month holds mDayList; it is
	 * sorted ascending so the last entry is the latest year.
	 */
	private ArrayList<RecoderCalendar> yearList = new ArrayList<>(); //日历数据
	/**
	 * The adapter is built on this same list object, so updates clear and refill it in place and
	 * then notify the adapter.
	 */
	private ArrayList<CloudFile> fileList = new ArrayList<>(); //文件列表
	/**
	 * Index into fileList of the file now playing; the end-of-playback event advances it.
	 */
	private int currentIndex = 0; //当前播放文件索引
	/**
	 * Compared by identity in playFileAt to skip restarting the same file; resetPlayback and
	 * onStop clear it so the next call replays.
	 */
	private CloudFile currentFile; //当前播放文件
	private RecoderCalendar currentDay; //当前选中日
	private PopupWindow calendarPopup; //日历弹窗
	private CalendarView calendarView; //日历控件
	/**
	 * Updated by onConfigurationChanged; onBackPressed uses it to rotate back before closing.
	 */
	private boolean portrait = true;  // 屏幕方向标记
	private boolean fromLive; //是否直播界面跳转到录像
	/**
	 * Set by finish when the screen came from the live screen; while true, onStop, resetPlayback
	 * and release leave the DoorBell connected.
	 */
	private boolean back2Live; //返回直播界面标记
	/**
	 * Lets onDeviceStatus tell the first connection, which loads the lists, from reconnections,
	 * which resume.
	 */
	private boolean firstConnect = true; //首次连接建立标记
	/**
	 * onStart skips reconnecting on the first start because initData has already started the
	 * connection.
	 */
	private boolean firstStart = true; //页面启动标记
	private CloudVideoAdapter.OnItemClickListener itemClickListener;
	// 缩放完成标记
	private boolean zoomed = false;
	// 缩放倍数
	private float zoomScale = 1.0f;
	// 缩放控制
	private GestureDetector gestureDetector;
	/**
	 * Fed only two-finger events by onPlayerTouch.
	 */
	private ScaleGestureDetector scaleDetector;
	/**
	 * Cleared while a local recording runs so a single tap does not open the seek panel.
	 */
	private boolean recordEnabled = true; //本地录制开关
	/**
	 * Set by the duration and key frame events, cleared whenever a file changes or ends; a tap
	 * opens the seek panel only when this and recordEnabled are both true.
	 */
	private boolean playReady = false; //视频播放就绪标记
	private Snackbar networkSnackbar; //网络错误提示条
	/**
	 * When true, mobile data shows a prompt instead of connecting at once.
	 */
	private boolean networkWarn; //移动网络提示开关
	private boolean fromMessage; //从消息推送跳转重放标记
	/**
	 * Its last decimal digit picks the calendar format: for 21, 21 % 10 is 1, so the year-based
	 * JSON is used; for 20 it is 0, so the folder list is used. Device status overwrites it.
	 */
	private int functionFlag; //硬件功能标识
	/**
	 * The first 8 characters go to startPlayback as the date and the rest as the file; a
	 * 20-character value splits into 8 and 12.
	 */
	private String pushMessage; //消息推送重放参数
	/**
	 * Read with default -1 when the extra is absent.
	 */
	private int pushType; //消息推送文件类型

	/**
	 * Saves what initData needs to rebuild the screen; push fields are written only when a push
	 * message exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("DEVICE", mCloudPlayer.getDevice());
		outState.putBoolean("ISFROMLIVEACTIVITY", fromLive);
		outState.putBoolean("ISFROMMESSAGE", fromMessage);
		outState.putInt("function_flag",functionFlag);
		if (pushMessage != null) {
			outState.putString("PUSHMESSAGE", pushMessage);
			outState.putInt("TYPE", pushType);
		}
	}

	/**
	 * Registers for events before any connect call so the first connection result is not missed,
	 * then reads device and flags from saved state if present, else from the intent, and connects
	 * according to the network state.
	 */
	@Override
	protected void initData(Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		itemClickListener = position -> onCloudItemClick(position);
		//设置RecyclerView布局管理器
		mCloudRecyclerview.setLayoutManager(new LinearLayoutManager(this));
		//设置选项卡分隔线
		mCloudRecyclerview.addItemDecoration(new LineItemDecotation(this, 1));
		// From the intent, functionFlag stays 0 until the first device status arrives.
		Device device = null;
		if (savedInstanceState != null) {
			device = (Device) savedInstanceState.getSerializable("DEVICE");
			fromLive = savedInstanceState.getBoolean("ISFROMLIVEACTIVITY", false);
			fromMessage = savedInstanceState.getBoolean("ISFROMMESSAGE", false);
			functionFlag = savedInstanceState.getInt("function_flag");
		} else {
			device = (Device) getIntent().getSerializableExtra("DEVICE");
			fromLive = getIntent().getBooleanExtra("ISFROMLIVEACTIVITY", false);
			fromMessage = getIntent().getBooleanExtra("ISFROMMESSAGE", false);
		}
		// The player must hold the device before any connect, because later reconnects read it
		// back with getDevice.
		mCloudPlayer.setDevice(device);
		// Push mode: the play button replays the pushed file, the device name replaces the date
		// selector, and only one file is shown.
		if (fromMessage) {
			if (savedInstanceState != null) {
				pushType = savedInstanceState.getInt("TYPE", -1);
				pushMessage = savedInstanceState.getString("PUSHMESSAGE");
			} else {
				pushType = getIntent().getIntExtra("TYPE", -1);
				pushMessage = getIntent().getStringExtra("PUSHMESSAGE");
			}
			mCloudPlayer.setPlayBtnClickListener(v -> startPlayback(v));
			mDeviceName.setVisibility(View.VISIBLE);
			// The device from the intent or saved state is dereferenced here and in the connect
			// branches, so it must not be null.
			mDeviceName.setText(device.devNickName);
			mBtnDrop.setVisibility(View.GONE);
		}
		// Cancelable so the user can close the spinner while a request is pending.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		networkWarn = PrefsUtil.getBoolean("mobile_network_remind");

		// Network codes: 3 is WiFi, 4 is mobile data, anything else means no network; the code is
		// also stored in the receiver's static field.
		if (!fromLive) {
			// 网络状态：3 为WiFi，4 为移动数据
			int stateCode = DeviceUtils.getNetworkState();
			StateChangeReceiver.netState = stateCode;
			// WiFi connects at once with a new DoorBell for the device type.
			if (stateCode == 3) {
				showLoading();
				mCloudPlayer.setDoorBell(new DoorBell(device.devType));
				mCloudPlayer.connect(device);
			} else if (stateCode == 4) {
				// On mobile data with the warning on, only the status prompt is shown and no
				// connection starts here.
				if (networkWarn) {
					showStatus(UiUtil.getContext().getString(R.string.player_network_warning), UiUtil.getContext().getString(R.string.player_continue));
				} else {
					showLoading();
					mCloudPlayer.setDoorBell(new DoorBell(device.devType));
					mCloudPlayer.connect(device);
				}
				LogUtil.logInfo("CloudVideoActivity", "移动数据");
			} else {
				// With no network nothing connects; onNetStateChanged connects once a network
				// appears.
				showNetworkSnackbar();
				mCloudPlayer.setLoading(false);
				LogUtil.logInfo("CloudVideoActivity", "没有任何网络");
			}
		}

		// Coming from the live screen reuses App.doorBell; an existing connection only asks for
		// status, and the answer arrives as a status event that drives onDeviceStatus.
		if (fromLive) {
			mCloudPlayer.setDoorBell(App.doorBell);
			showLoading();
			if (mCloudPlayer.getDoorBell() != null) {
				mCloudPlayer.getDoorBell().getStatus(false);
			} else {
				mCloudPlayer.setDoorBell(new DoorBell(device.devType));
				mCloudPlayer.connect(device);
			}
		}
		setupToolbar(mToolbar);//ToolBar代替ActionBar
	}

	/**
	 * Play button handler in push mode: stops the current stream, clears zoom, resets the viewport
	 * to the full surface and starts the pushed file again.
	 */
	private void startPlayback(View v) {
		mCloudPlayer.stopPlayback();
		mCloudPlayer.setLoading(true);
		resetZoom();
		mCloudPlayer.setViewport(0, 0, mCloudPlayer.getSurfaceWidth(), mCloudPlayer.getSurfaceHeight(), 0, 1);
		// pushMessage must be at least 8 characters long, or substring throws
		// StringIndexOutOfBoundsException.
		mCloudPlayer.startPlayback(pushMessage.substring(0, 8), pushMessage.substring(8));
		mCloudPlayer.getCloudMessagePlay().setVisibility(View.GONE);
	}

	/**
	 * Sets up pan and pinch detectors on the player, keeps the screen on and registers for network
	 * changes; release undoes the last two.
	 */
	@Override
	protected void initViews() {
		gestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
		scaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
		//设置可点击
		mCloudPlayer.setClickable(true);
		//设置触摸事件
		mCloudPlayer.setOnTouchListener((v, event) -> onPlayerTouch(v, event));

		//保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//注册广播接收网络状态改变
		StateChangeReceiver.regNetChangeListener(this);
	}

	/**
	 * Sends one-finger events to the gesture detector and two-finger events to the scale detector,
	 * ignoring three or more; every finger lift sends an all-zero viewport, as onScaleEnd does.
	 */
	private boolean onPlayerTouch(View v, MotionEvent event) {
		if (event.getPointerCount() == 1) {
			//触发单指手势监听
			gestureDetector.onTouchEvent(event);
			//触发双指缩放监听
		} else if (event.getPointerCount() == 2) {
			scaleDetector.onTouchEvent(event);
		}
		//监听手指抬起事件 重置缩放平移
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			mCloudPlayer.setViewport(0, 0, 0, 0, 0, 0);
		}
		// Returning false lets the player view handle the event itself; since initViews made it
		// clickable, it keeps receiving the rest of the gesture.
		return false;
	}

	/**
	 * Click handler for the back button, the date field and the record button.
	 */
	@OnClick({R.id.file_date, R.id.cloud_recoder, R.id.return_back})
	public void click(View v) {
		switch (v.getId()) {
			// 返回
			case R.id.return_back:
				// Disabled first so a second tap cannot call finish again.
				mReturnBack.setClickable(false);
				finish();
				break;
			// 日期选择
			case R.id.file_date:
				// calendarView exists only after a day list has loaded, so the popup cannot open
				// earlier.
				if (calendarView != null) {
					showCalendarPopup();
				}
				break;
			// 本地录制
			case R.id.cloud_recoder:
				// Idle state asks for storage permission with code 512, which leads to onSucceed;
				// any other text stops the recording and allows taps again.
				if (mCloudRecoder.getText().equals(getResources().getString(R.string.liveplayer_record))) {
					AndPermission.with(this)
							.requestCode(512)
							.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							.callback(this)
							.rationale((requestCode, rationale) -> {
								openPermissionSettings(requestCode, rationale);
							})
							.start();
				} else {
					resetRecordButton();
					recordEnabled = true;
				}
				break;


		}
	}

	/**
	 * Shows AndPermission's rationale dialog for the pending request.
	 */
	private void openPermissionSettings(int requestCode, Rationale rationale) {
		AndPermission.rationaleDialog(CloudVideoActivity.this, rationale).show();
	}

	/**
	 * Code 512 comes only from the record button: recording starts, the button turns into save,
	 * the seek panel hides and taps stop toggling it.
	 */
	@Override
	public void onSucceed(int requestCode, @NonNull List<String> permissions) {
		switch (requestCode) {
			case 512:
				mCloudPlayer.startLocalRecord();
				mCloudRecoder.setText(R.string.save);
				mCloudPlayer.setSeekPanelVisible(false);
				recordEnabled = false;
				break;
		}
	}

	/**
	 * Only a permanent denial opens the settings dialog, with code 300; otherwise the button stays
	 * in the record state.
	 */
	@Override
	public void onFailed(int requestCode, @NonNull List<String> permissions) {
		if (AndPermission.hasAlwaysDeniedPermission(this, permissions)) {
			int SETTING_REQ_CODE = 300;
			AndPermission.defaultSettingDialog(this, SETTING_REQ_CODE).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Uses the same codes as initData: 3 is WiFi, 4 is mobile data.
	 */
	@Override
	public void onNetStateChanged(int netType) {
		// 3 为WiFi，4 为移动数据
		if (netType == 3) {
			onWifiConnected();
		} else if (netType == 4) {
			onMobileConnected();
		} else {
			onNoNetwork();
		}
	}

	/**
	 * Resets playback, then reconnects only when a DoorBell already exists; without one it only
	 * sets the player loading.
	 */
	private void onWifiConnected() {
		LogUtil.logInfo("CloudVideoActivity", "wifi网络");
		dismissNetworkSnackbar();
		resetPlayback();
		if (mCloudPlayer.getDevice() != null) {
			mCloudPlayer.setLoading(true);
			if (mCloudPlayer.getDoorBell() != null) {
				mCloudPlayer.connect(mCloudPlayer.getDevice());
			}
		}
	}

	/**
	 * Resets playback before deciding, so a warning prompt never leaves an old stream running.
	 */
	private void onMobileConnected() {
		LogUtil.logInfo("CloudVideoActivity", "移动数据");
		resetPlayback();
		dismissNetworkSnackbar();
		//显示视频播放错误界面
		if (networkWarn) {
			showStatus(UiUtil.getContext().getString(R.string.player_network_warning), UiUtil.getContext().getString(R.string.player_continue));
		} else {
			mCloudPlayer.setLoading(true);
			if (mCloudPlayer.getDevice() != null) {
				mCloudPlayer.connect(mCloudPlayer.getDevice());
			}
		}
	}

	/**
	 * Stops everything and shows the bar with its settings action until a network returns.
	 */
	private void onNoNetwork() {
		LogUtil.logInfo("CloudVideoActivity", "没有任何网络");
		resetPlayback();
		showNetworkSnackbar();
	}

	private void onCloudItemClick(int position) {
		playFileAt(position);
	}

	/**
	 * Indefinite, so it stays until dismissNetworkSnackbar; each call makes a new bar and the
	 * field keeps only the latest.
	 */
	private void showNetworkSnackbar() {
		networkSnackbar = Snackbar.make(findViewById(R.id.cloud_coordinatorLayout), R.string.network_disconnect, Snackbar.LENGTH_INDEFINITE);
		networkSnackbar.setAction(R.string.setup_title, v -> openWifiSettings(v));
		networkSnackbar.setActionTextColor(getResources().getColor(R.color.red_ff0000));
		networkSnackbar.show();
	}

	/**
	 * Falls back to the WiFi picker action if no activity handles the settings action; a second
	 * failure does nothing.
	 */
	private void openWifiSettings(View v) {
		try {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent();
				intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
				startActivity(intent);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Safe to call before any bar was shown because of the null check.
	 */
	private void dismissNetworkSnackbar() {
		if (networkSnackbar != null) {
			networkSnackbar.dismiss();
		}
	}

	/**
	 * Plays fileList[position] for currentDay; without loaded years, a current day or a valid
	 * index it returns, so in push mode, where yearList stays empty, it never plays and
	 * startPlayback is used directly.
	 */
	private void playFileAt(int position) {
		if (yearList.size() == 0) return;
		if (currentDay == null || position < 0 || position >= fileList.size()) return;
		currentIndex = position;
		CloudFile file = fileList.get(position);
		// Same object means already playing; a new day's files are new objects, so they restart.
		if (currentFile == file) return;
		mCloudPlayer.setLoading(true);
		mCloudPlayer.setSeekPanelVisible(false);
		playReady = false;
		resetRecordButton();
		setRecordButtonEnabled(false);
		mCloudPlayer.stopPlayback();
		currentFile = file;
		resetZoom();
		mCloudPlayer.setViewport(0, 0, mCloudPlayer.getSurfaceWidth(), mCloudPlayer.getSurfaceHeight(), 0, 1);
		// %d%02d%02d zero-pads month and day, so month 5 and day 7 follow the year digits as 0507.
		String date = String.format(Locale.getDefault(), "%d%02d%02d", currentDay.year, currentDay.month, currentDay.day);
		mCloudPlayer.startPlayback(date, file.recTime);
	}

	/**
	 * Stops the stream but keeps the connection; the loading state stays on for when the screen
	 * returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mCloudPlayer.getDoorBell() != null) {
			LogUtil.logInfo("CloudVideoActivity", "onPause ");
			mCloudPlayer.stopPlayback();
			mCloudPlayer.setLoading(true);
		}
	}

	/**
	 * Unregisters events, which onStart registers again, and drops the connection unless returning
	 * to the live screen; clearing currentFile lets the resumed play call restart the same file.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		resetZoom();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		if (mCloudPlayer.getDoorBell() != null && !back2Live) {
			LogUtil.logInfo("CloudVideoActivity", "onStop ");
			mCloudPlayer.getDoorBell().disConnect();
			currentFile = null;
		}
	}

	/**
	 * After the first start, reconnects; the status event that follows resumes playback through
	 * the non-first branch of onDeviceStatus.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// initData has already registered on the first start, so the check prevents a second
		// registration.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (mCloudPlayer.getDoorBell() != null && !firstStart) {
			LogUtil.logInfo("CloudVideoActivity", "onStart ");
			mCloudPlayer.setLoading(true);
			mCloudPlayer.connect(mCloudPlayer.getDevice());
		}
		firstStart = false;
	}

	/**
	 * Passes !back2Live so a connection shared with the live screen is handled differently;
	 * clearing currentFile forces the next playFileAt to start again.
	 */
	private void resetPlayback() {
		mCloudPlayer.stopAll(!back2Live);
		resetRecordButton();
		setRecordButtonEnabled(false);
		currentFile = null;
	}

	//设置录制按钮可用状态
	private void setRecordButtonEnabled(boolean enabled) {
		mCloudRecoder.setTextColor(enabled ? getResources().getColor(R.color.black_text_click_selector)
				: getResources().getColor(R.color.gray));
		mCloudRecoder.setEnabled(enabled);
		mCloudRecoder.setClickable(enabled);
	}

	/**
	 * Runs on the main thread and dispatches on record.type; level, title, subtitle and
	 * deviceStatus carry the result for each type.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlayerEvent(DeviceRecord record) {
		switch (record.type) {
			// 设备连接结果
			case 1: {
				// Type 1 is the connection result: success goes to onDeviceStatus, the three login
				// and verify errors show a prompt and disconnect, and any other code shows a
				// generic failure prompt.
				int level = record.level;
				// A non-empty title becomes a prefix with two spaces, so title Door gives Door
				// followed by the message.
				String nick = (record.title == null || record.title.equals("")) ? "" : record.title + "  ";
				if (level == DoorBell.CONNECT_SUCC) {
					onDeviceStatus(record.deviceStatus);
				} else if (level == DoorBell.CONNECT_NOT_ONLINE) {
					showErrorDialog(getString(R.string.device_not_online));
				} else if (level == DoorBell.ERROR_P2P_LOGIN_MAX_USERS) {
					showReconnectDialog(nick + UiUtil.getContext().getString(R.string.login_max_error));
				} else if (level == DoorBell.ERROR_P2P_INVALID_SHARE_CODE) {
					showReconnectDialog(nick + UiUtil.getContext().getString(R.string.verift_error));
				} else if (level == DoorBell.ERROR_P2P_MAX_VERIFY_USER) {
					showReconnectDialog(nick + UiUtil.getContext().getString(R.string.verify_max_error));
				} else {
					showStatus(nick + UiUtil.getContext().getString(R.string.device_connect_failed), UiUtil.getContext().getString(R.string.player_continue));
				}
				break;
			}
			// 回放结束
			case 11:
				// Type 11, playback over: push mode shows the replay button; otherwise the next
				// file in fileList plays, or the end text appears after the last one.
				LogUtil.logInfo("CloudVideoActivity", "TYPE_REC_PLAY_OVER");
				resetRecordButton();
				if (fromMessage) {
					mCloudPlayer.stopPlayback();
					mCloudPlayer.getCloudMessagePlay().setVisibility(View.VISIBLE);
				} else {
					mCloudPlayer.setLoading(true);
					// With 3 files, index 1 moves to 2 and plays the third; at index 2, which
					// equals size minus 1, the end text shows. An empty list matches neither
					// branch.
					if (currentIndex < fileList.size() - 1) {
						// The adapter's selection is set before playing so the highlighted row
						// follows the file.
						adapter.selectedPosition = ++currentIndex;
						LogUtil.logInfo("CloudVideoActivity", "RECPLAYOVER startRecPlay");
						playFileAt(currentIndex);
						mCloudRecyclerview.scrollToPosition(currentIndex);
						adapter.notifyDataSetChanged();
					} else if (currentIndex == fileList.size() - 1) {
						mCloudPlayer.stopPlayback();
						mCloudPlayer.setControlsVisibility(View.VISIBLE);
						mCloudPlayer.getStatusText().setText(R.string.vrc_play_end);
						mCloudPlayer.getBtnPlayContinue().setVisibility(View.GONE);
						mCloudPlayer.setLoading(false);
					}
				}
				// Runs for both branches: the new or ended file is not ready, so the seek panel
				// and record button are off.
				mCloudPlayer.setSeekPanelVisible(false);
				setRecordButtonEnabled(false);
				playReady = false;
				break;

			// 回放出错
			case 1111:
				// Type 1111: shows the error text and turns loading off; no reconnect is tried.
				LogUtil.logInfo("CloudVideoActivity", "TYPE_REC_PLAY_ERROR ");
				mCloudPlayer.getStatusText().setVisibility(View.VISIBLE);
				mCloudPlayer.getStatusText().setText(R.string.play_error);
				mCloudPlayer.setLoading(false);
				break;
			// 播放异常
			case 13:
				// Type 13: a level of -1 skips the error view, but in both cases playback resets
				// and a reconnect starts at once.
				LogUtil.logInfo("CloudVideoActivity", "PLAYABNORMAL ");
				if (record.level != -1) {
					mCloudPlayer.setLoading(true);
					mCloudPlayer.getCloudPlayError().setVisibility(View.VISIBLE);
					mCloudPlayer.getBtnPlayContinue().setVisibility(View.GONE);
					mCloudPlayer.getStatusText().setVisibility(View.GONE);
				}
				resetPlayback();
				// 重连
				mCloudPlayer.connect(mCloudPlayer.getDevice());
				break;
			// 观看人数过多
			case 15:
				// Type 15: too many viewers; everything stops and the dialog closes the screen on
				// confirm.
				dismissCalendarPopup();
				hideLoading();
				resetPlayback();
				showErrorDialog(getString(R.string.live_error_many_prople));
				break;
			// 获取回放时长（秒）
			case 16: {
				// Type 16: level is the file length in seconds and sets the seek range; playback
				// counts as ready from here.
				playReady = true;
				int seconds = record.level;
				mCloudPlayer.setSeekMax(seconds);
				break;
			}

			// 回放进度
			case 17: {
				// Type 17: level is the current position and moves the seek bar.
				int position = record.level;
				mCloudPlayer.setSeekProgress(position);
				break;
			}
			// 录像年份列表
			case 8: {
				// Type 8 answers getRecYearList, used only in the year-based format; level 0 means
				// success and any other value shows no data.
				if (record.level == 0) {
					yearList.clear();
					String yearJson = record.title;
					LogUtil.logInfo("CloudVideoActivity", "yearJson ：" + yearJson);
					try {
						// Null, empty or an empty JSON array means no recordings; return leaves
						// onPlayerEvent at once.
						if (yearJson == null || yearJson.equals("") || yearJson.equals("[]")) {
							showNoData();
							return;
						}
						JSONArray yearArray = new JSONArray(yearJson);
						int yearSize = yearArray.length();
						for (int i = 0; i < yearSize; i++) {
							String year = yearArray.getString(i);
							// Year entries start with month and day 0 and no month list; the day
							// request below fills them.
							RecoderCalendar calendar = new RecoderCalendar(Integer.parseInt(year), 0, 0);
							yearList.add(calendar);
						}
						// Sorted ascending, so the last entry is the latest year and its days are
						// requested first.
						Collections.sort(yearList);
						if (yearList.size() > 0) {
							RecoderCalendar calendar = yearList.get(yearList.size() - 1);
							mCloudPlayer.getDoorBell().getRecDayList(String.valueOf(calendar.year));
						} else {
							showNoData();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showNoData();
					}
				} else {
					showNoData();
				}
				break;
			}

			// 录像日期列表
			case 9: {
				// Type 9 answers getRecDayList, in one of two JSON shapes chosen by the last digit
				// of functionFlag.
				if (record.level == 0) {
					String dayJson = record.title;
					LogUtil.logInfo("CloudVideoActivity", "dayJson ：" + dayJson);
					try {
						if (dayJson == null || dayJson.equals("") || dayJson.equals("[]")) {
							showCalendarData(false, null);
							return;
						}
						RecoderCalendar calendar = null;
						//兼容老版本日历接口
						if (functionFlag % 10 > 0) {
							// Year format: an object with year and datelist, where datelist holds
							// objects with month and a date array of day numbers; the year entry
							// must already exist in yearList from the type 8 answer.
							JSONObject jsonobj = new JSONObject(dayJson);
							int year = jsonobj.getInt("year");

							calendar = findCalendar(1, year);
							String monthjson = jsonobj.getString("datelist");
							JSONArray monthArray = new JSONArray(monthjson);
							int monthSize = monthArray.length();

							for (int j = 0; j < monthSize; j++) {
								JSONObject monthObj = monthArray.getJSONObject(j);
								int month = monthObj.getInt("month");
								String dateJson = monthObj.getString("date");
								RecoderCalendar monthCalendar = new RecoderCalendar(year, month, 0);
								JSONArray dayArray = new JSONArray(dateJson);
								int daySize = dayArray.length();

								for (int k = 0; k < daySize; k++) {
									int day = dayArray.getInt(k);
									RecoderCalendar dayObject = new RecoderCalendar(year, month, day);
									if (monthCalendar.mDayList == null) {
										monthCalendar.mDayList = new ArrayList<>();
									}
									monthCalendar.mDayList.add(dayObject);
								}
								// Days, then months, are sorted so the last entries are the latest
								// dates.
								Collections.sort(monthCalendar.mDayList);
								if (calendar.mMonthList == null) {
									calendar.mMonthList = new ArrayList<>();
								}
								calendar.mMonthList.add(monthCalendar);
							}
							Collections.sort(calendar.mMonthList);
						} else {
							// Folder format: an array of objects whose folder string holds the
							// year in characters 0 to 4, month in 4 to 6 and day in 6 to 8;
							// characters 05 and 07 there give month 5, day 7.
							JSONArray dayArray = new JSONArray(dayJson);
							int daySize = dayArray.length();
							// In this format yearList is rebuilt from one response. Every folder
							// is filed under the year taken from its first four characters.
							yearList.clear();
							for (int i = 0; i < daySize; i++) {
								JSONObject jsonObject = dayArray.getJSONObject(i);
								String date = jsonObject.getString("folder");
								calendar = findCalendar(1, Integer.parseInt(date.substring(0, 4)));
								if (calendar == null) {
									calendar = new RecoderCalendar(Integer.parseInt(date.substring(0, 4)), 0, 0);
									yearList.add(calendar);
								}
								if (calendar.mMonthList == null) {
									calendar.mMonthList = new ArrayList<>();
								}

								int month = Integer.parseInt(date.substring(4, 6));
								RecoderCalendar monthCalendar = null;
								boolean isNewMonth = true;
								// Linear search for the month; when none matches, monthCalendar is
								// replaced by the new month just below.
								for (RecoderCalendar item : calendar.mMonthList) {
									monthCalendar = item;
									if (month == monthCalendar.month) {
										isNewMonth = false;
										break;
									}
								}
								if (isNewMonth) {
									monthCalendar = new RecoderCalendar(calendar.year, month, 0);
									calendar.mMonthList.add(monthCalendar);
								}

								int day = Integer.parseInt(date.substring(6, 8));
								RecoderCalendar dayObject = new RecoderCalendar(calendar.year, month, day);
								if (monthCalendar.mDayList == null) {
									monthCalendar.mDayList = new ArrayList<>();
								}
								monthCalendar.mDayList.add(dayObject);
							}
							// The latest year is the one shown below.
							for (RecoderCalendar year : yearList) {
								for (RecoderCalendar month : year.mMonthList) {
									Collections.sort(month.mDayList);
								}
								Collections.sort(year.mMonthList);
							}
							Collections.sort(yearList);
							calendar = yearList.get(yearList.size() - 1);
						}
						// With no calendar view yet or item type 2, the whole year is shown; with
						// type 3 a single month is shown, the last when arrow is 0 and the first
						// otherwise, so months 3, 5 and 9 with arrow 0 show 9. Other types show
						// nothing.
						if (calendarView != null && calendarView.getCurItemType() != 2) {
							if (calendarView.getCurItemType() == 3) {
								final int index = calendarView.getCurArrow() == 0 ? calendar.mMonthList.size() - 1 : 0;
								showCalendarData(true, calendar.mMonthList.get(index));
							}
						} else {
							showCalendarData(true, calendar);
						}

						// When the popup is closed, as on first load, the latest day of the latest
						// month becomes current and its files are requested; this requires that
						// month to have days.
						if (calendarPopup == null || !calendarPopup.isShowing()) {
							int size = calendar.mMonthList.size() - 1;
							int index = calendar.mMonthList.get(size).mDayList.size() - 1;
							currentDay = calendar.mMonthList.get(size).mDayList.get(index);
							selectDay(currentDay);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showCalendarData(false, null);
					}
				} else {
					showCalendarData(false, null);
				}
				break;
			}

			// 录像文件列表
			case 10: {
				// Type 10 answers getRecFileList for currentDay, which must be set; the files are
				// cached on that day so selectDay can reuse them.
				String fileListJson = record.subtitle;
				LogUtil.logInfo("CloudVideoActivity", "fileListJson : " + fileListJson);
				if (fileListJson == null || fileListJson.equals("") || fileListJson.equals("[]")) {
					showFileList(false, null);
					return;
				}
				currentDay.mFileList = new ArrayList<>();
				try {
					JSONArray fileArray = new JSONArray(fileListJson);
					// Reads from the end, but the sort afterwards sets the final order.
					for (int i = fileArray.length() - 1; i >= 0; i--) {
						// A missing last key keeps 15 as the length and a missing type keeps -1;
						// each inner catch covers only its own key.
						String length = "15";
						JSONObject jsonObject = fileArray.getJSONObject(i);
						String recTime = jsonObject.getString("file");
						int recType = -1;
						try {
							recType = jsonObject.getInt("type");
						} catch (Exception e) {
						}
						try {
							length = jsonObject.getString("last");
						} catch (Exception e) {
						}
						CloudFile file = new CloudFile();
						file.recTime = recTime;
						file.recType = recType;
						file.recLength = length;
						currentDay.mFileList.add(file);
					}
					Collections.sort(currentDay.mFileList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If parsing fails midway, the files read so far are kept; none at all shows the
				// empty view.
				if (currentDay.mFileList.size() == 0) {
					showFileList(false, null);
				} else {
					showFileList(true, currentDay);
				}
				break;
			}

			// 设备状态
			case 6:
				// Type 6 is a status reply, as after getStatus when coming from the live screen.
				onDeviceStatus(record.deviceStatus);
				break;

			// 收到关键帧
			case 12: {
				// Type 12: the first key frame; level 1 marks playback ready, loading ends and the
				// controls and record button turn on.
				playReady = record.level == 1;
				LogUtil.logInfo("CloudVideoActivity", "TYPE_GOT_IFRAME ");
				mCloudPlayer.setLoading(false);
				mCloudPlayer.getStatusText().setVisibility(View.GONE);
				mCloudPlayer.getBtnPlayContinue().setVisibility(View.GONE);
				recordEnabled = true;
				// 可控
				mCloudPlayer.setControlsEnabled(true);
				setRecordButtonEnabled(true);
				break;
			}
			// 无数据
			case 19: {
				// Type 19: no data yet; the loading state stays and controls are disabled until a
				// key frame.
				LogUtil.logInfo("CloudVideoActivity", "TYPE_NO_DATA ");
				mCloudPlayer.setLoading(true);
				mCloudPlayer.setControlsEnabled(false);
				setRecordButtonEnabled(false);
				break;
			}
		}

	}

	/**
	 * The text changes back only while recording, but stopLocalRecord is always called.
	 */
	private void resetRecordButton() {
		if (mCloudRecoder.getText().equals(getResources().getString(R.string.save))) {
			mCloudRecoder.setText(R.string.liveplayer_record);
		}
		mCloudPlayer.stopLocalRecord();
	}

	/**
	 * 显示设备提示框
	 */
	private void showErrorDialog(String message) {
		MessageDialog dialog = new MessageDialog(this)
				.setHideCancel(true)
				.setOutsideTouchCancelable(false)
				.setTitleText(getString(R.string.remind))
				.setMessage(message)
				.setListener(new MessageDialog.MessageDialogListener() {
					@Override
					public void onCancelClick() {
					}

					@Override
					public void onConfirmClick() {
						hideLoading();
						finish();
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Shows the error in the player's status area, then drops the connection so the continue
	 * button can start a new one.
	 */
	private void showReconnectDialog(String message) {
		showStatus(message, UiUtil.getContext().getString(R.string.player_continue));
		mCloudPlayer.getDoorBell().disConnect();
	}

	/**
	 * On sd_total 0 it stops with a dialog; a null status keeps the previous functionFlag. The
	 * first connection loads the lists or the pushed file, and later ones resume from whatever
	 * state is left.
	 */
	private void onDeviceStatus(DevStatus status) {
		if (status != null) {
			LogUtil.logInfo("CloudVideoActivity", "stat.sd_total : " + status.sd_total);
			if (status.sd_total == 0) {
				showErrorDialog(getString(R.string.no_sdCard));
				return;
			} else {
				functionFlag = status.function_flag;
			}
		}
		// Binds the surface on every successful connection, first or not.
		mCloudPlayer.bindSurfaceToDoorBell();
		if (firstConnect) {
			LogUtil.logInfo("CloudVideoActivity", "isFristConnect ");
			firstConnect = false;
			if (fromMessage) {
				mCloudPlayer.setLoading(true);
				LogUtil.logInfo("CloudVideoActivity", "Const.TYPE : " + pushType);
				LogUtil.logInfo("CloudVideoActivity", "playStr.substring(0,8) : " + pushMessage.substring(0, 8));
				LogUtil.logInfo("CloudVideoActivity", "playStr.substring(8) : " + pushMessage.substring(8));
				// Push mode gets a one-item list with empty length; this adapter has no click
				// listener, so rows do nothing.
				CloudFile file = new CloudFile();
				file.recTime = pushMessage.substring(8);
				file.recLength = "";
				file.recType = pushType;
				fileList.add(file);
				adapter = new CloudVideoAdapter(fileList, mCloudRecyclerview);
				adapter.resetSelection();
				mCloudRecyclerview.setAdapter(adapter);
				mCloudPlayer.startPlayback(pushMessage.substring(0, 8), pushMessage.substring(8));
				hideLoading();
				return;
			}
			requestRecordList();
		} else {
			if (fromMessage) {
				LogUtil.logInfo("CloudVideoActivity", "isFromMessage ");
				mCloudPlayer.stopPlayback();
				mCloudPlayer.startPlayback(pushMessage.substring(0, 8), pushMessage.substring(8));
				mBtnDrop.setVisibility(View.GONE);
				return;
			}
			LogUtil.logInfo("CloudVideoActivity", "else ");
			// Resume order: no years means request from scratch, no files means reload the current
			// day, otherwise replay the file at currentIndex.
			if (yearList.size() == 0) {
				requestRecordList();
			} else {
				if (fileList.size() == 0) {
					selectDay(currentDay);
				} else {
					playFileAt(currentIndex);
					mBtnDrop.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * Year format asks for years first; the folder format asks for all days at once with a null
	 * year.
	 */
	private void requestRecordList() {
		if (functionFlag % 10 > 0) {
			mCloudPlayer.getDoorBell().getRecYearList();
		} else {
			mCloudPlayer.getDoorBell().getRecDayList(null);
		}
	}


	/**
	 * On success it creates the calendar view and its popup once; later answers only refresh the
	 * view while the popup is open. Failure shows the no-data view.
	 */
	private void showCalendarData(boolean isSuccess, RecoderCalendar calendar) {
		hideLoading();
		if (isSuccess) {
			if (calendarView == null) {
				calendarView = new CalendarView(this);
				calendarView.setYearList(yearList);
				calendarView.setListener(new CalendarView.CalendarListener() {
					@Override
					public void onYearNeeded(int year) {
						// The answer comes back as a type 9 event and refreshes the open popup
						// through showDate.
						mCloudPlayer.getDoorBell().getRecDayList(String.valueOf(year));
					}

					@Override
					public void onDateSelected(RecoderCalendar date) {
						dismissCalendarPopup();
						selectDay(date);
					}
				});
				createCalendarPopup();
			} else {
				if (calendarPopup != null && calendarPopup.isShowing()) {
					calendarView.showDate(calendar);
				}
			}
			// With the popup closed, a day's files are about to load, so the player goes into
			// loading; with it open the answer only fills the calendar.
			if (calendarPopup == null || !calendarPopup.isShowing()) {
				mCloudPlayer.setLoading(true);
			}
			mBtnDrop.setVisibility(View.VISIBLE);
			mCloudNoData.setVisibility(View.GONE);
			mCloundNoDataText.setVisibility(View.GONE);
		} else {
			showNoData();
		}
	}

	private void createCalendarPopup() {
		// Width is six sevenths of the screen: 1080 pixels gives 6480 / 7, truncated to 925.
		calendarPopup = new PopupWindow(calendarView, UiUtil.getScreenWidth() * 6 / 7, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		calendarPopup.setFocusable(true);
		calendarPopup.setOutsideTouchable(true);
		calendarPopup.setBackgroundDrawable(new ColorDrawable(0));
		calendarPopup.setAnimationStyle(R.style.popup_alpha);
		calendarPopup.setOnDismissListener(() -> hideMask());

	}

	private void hideMask() {
		mMask.setVisibility(View.GONE);
	}

	/**
	 * Opens the popup on currentDay's month with that day marked, unless the activity is
	 * finishing.
	 */
	private void showCalendarPopup() {
		if (calendarPopup == null) {
			createCalendarPopup();
		}
		if (!calendarPopup.isShowing()) {
			// Returns null when the month is not in yearList.
			RecoderCalendar monthCalendar = findCalendar(2, currentDay.year, currentDay.month);
			calendarView.showDate(monthCalendar);
			calendarView.setChooseDate(currentDay);
			if (!isFinishing()) {
				calendarPopup.showAtLocation((View) findViewById(R.id.cloud_content), Gravity.CENTER, 0, 0);
				mMask.setVisibility(View.VISIBLE);
			}
		}
	}

	private void dismissCalendarPopup() {
		if (calendarPopup != null && calendarPopup.isShowing()) {
			calendarPopup.dismiss();
		}
	}

	/**
	 * Type 1 returns the year equal to params[0]; type 2 returns the month params[1] inside that
	 * year; both return null when nothing matches. Type 2 reads the year's mMonthList, so that
	 * list must exist.
	 */
	private RecoderCalendar findCalendar(int type, int... params) {
		for (RecoderCalendar item : yearList) {
			if (item.year == params[0]) {
				if (type == 1) return item;
				for (RecoderCalendar monthItem : item.mMonthList) {
					if (monthItem.month == params[1] && type == 2) {
						return monthItem;
					}
				}
			}
		}
		return null;
	}

	private void showNoData() {
		hideLoading();
		mCloudPlayer.setLoading(false);
		mBtnDrop.setVisibility(View.GONE);
		mCloudNoData.setVisibility(View.VISIBLE);
		mCloundNoDataText.setVisibility(View.VISIBLE);
		// A connection shared with the live screen is kept.
		if (!fromLive) {
			mCloudPlayer.getDoorBell().disConnect();
		}
		setRecordButtonEnabled(false);
	}

	/**
	 * Shows the date as year - MM - DD; cached files play at once, otherwise the list is requested
	 * and arrives as a type 10 event.
	 */
	private void selectDay(RecoderCalendar day) {
		showLoading();
		currentDay = day;
		mFileDate.setText(String.format(Locale.getDefault(), "%d - %02d - %02d", day.year, day.month, day.day));
		if (day.mFileList == null || day.mFileList.size() == 0) {
			String date = String.format(Locale.getDefault(), "%d%02d%02d", day.year, day.month, day.day);
			mCloudPlayer.getDoorBell().getRecFileList(date);
		} else {
			showFileList(true, day);
		}
	}

	/**
	 * Copies the day's files into the shared fileList, sets up the adapter once, then plays the
	 * first file; failure hides the list and stops playback.
	 */
	private void showFileList(boolean isSuccess, RecoderCalendar day) {
		if (isSuccess) {
			fileList.clear();
			fileList.addAll(day.mFileList);
			mCloudRecyclerview.setVisibility(View.VISIBLE);
			if (adapter == null) {
				adapter = new CloudVideoAdapter(fileList, mCloudRecyclerview);
				// The click listener is set only here, so only the calendar path gets clickable
				// rows.
				adapter.setOnItemClickListener(itemClickListener);
				adapter.resetSelection();
				mCloudRecyclerview.setAdapter(adapter);
			} else {
				adapter.resetSelection();
				adapter.notifyDataSetChanged();
			}
			// Reselecting a cached day that is already playing passes the same object, so
			// playFileAt does not restart it.
			playFileAt(0);
			mCloudNoData.setVisibility(View.GONE);
			mCloundNoDataText.setVisibility(View.GONE);
		} else {
			mCloudRecyclerview.setVisibility(View.GONE);
			mCloudPlayer.stopPlayback();
			mCloudPlayer.setLoading(false);
			mCloudNoData.setVisibility(View.VISIBLE);
			mCloundNoDataText.setVisibility(View.VISIBLE);
			setRecordButtonEnabled(false);
		}
		// Runs for both results so the spinner always closes.
		hideLoading();
	}

	/**
	 * 显示播放器状态提示
	 */
	private void showStatus(String message, String buttonText) {
		// 显示控件
		mCloudPlayer.setControlsVisibility(View.VISIBLE);
		// 显示判断设置的文本消息
		mCloudPlayer.getStatusText().setText(message);
		// 显示判断设置的按钮文字
		mCloudPlayer.getBtnPlayContinue().setText(buttonText);
		// 隐藏加载框
		hideLoading();
		mCloudPlayer.setLoading(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Portrait shows the status bar and toolbar, landscape hides them and goes full screen.
		portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		if (portrait) {
			StatusBarUtil.setStatusBarVisible(true, this);
			mToolbar.setVisibility(View.VISIBLE);
		} else {
			StatusBarUtil.setStatusBarVisible(false, this);
			mToolbar.setVisibility(View.GONE);
		}
		ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mCloudPlayer.getLayoutParams();
		ConstraintLayout.LayoutParams playerLayoutParams = (ConstraintLayout.LayoutParams) mCloudPlayer.getPlayerCloudConstraintLayout().getLayoutParams();
		int screenWidth = UiUtil.getScreenWidth();
		int screenHeight = UiUtil.getScreenHeight();
		if (portrait) {
			// Portrait places the player under the app bar at 16:9 of the screen width: 1080 gives
			// 9720 / 16, truncated to 607. The -1 values are ConstraintLayout's unset marker and
			// drop the old constraints.
			layoutParams.dimensionRatio = "h,16:9";
			layoutParams.verticalBias = -1;
			layoutParams.bottomToBottom = -1;
			layoutParams.topToTop = -1;
			layoutParams.topToBottom = mAppBar.getId();
			layoutParams.width = screenWidth;
			layoutParams.height = screenWidth * 9 / 16;

			playerLayoutParams.dimensionRatio = "h,16:9";
		} else {
			// Landscape fills the parent and centers it vertically; the inner layout keeps 16:9
			// along the side that fits.
			layoutParams.dimensionRatio = null;
			layoutParams.bottomToBottom = getLayoutId();
			layoutParams.topToTop = getLayoutId();
			layoutParams.topToBottom = -1;
			layoutParams.verticalBias = 0.5f;
			layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;

			//按屏幕宽高比选择保持16:9的约束方向
			if (screenHeight * 16 / 9 > screenWidth)
				playerLayoutParams.dimensionRatio = "h,16:9";
			else playerLayoutParams.dimensionRatio = "w,16:9";
		}
		LogUtil.logInfo("CloudVideoActivity", "layoutParams.width : " + layoutParams.width + " , layoutParams.height : " + layoutParams.height);
		mCloudPlayer.getPlayerCloudConstraintLayout().setLayoutParams(playerLayoutParams);
		mCloudPlayer.setLayoutParams(layoutParams);
		// Viewport sizes from before the rotation no longer match, so the zoom flags are cleared.
		resetZoom();
		UiUtil.setFullScreen(!portrait, this);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Clears only the flags; the viewport itself is reset by each caller or on finger lift.
	 */
	private void resetZoom() {
		zoomed = false;
		zoomScale = 1.0f;
	}

	// 显示加载框
	private void showLoading() {
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	// 隐藏加载框
	private void hideLoading() {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_cloud_video;
	}

	/**
	 * Unregisters the network listener, closes and drops the popup, stops recording, releases the
	 * DoorBell unless returning to the live screen and clears the keep-screen-on flag.
	 */
	@Override
	public void release() {
		//注销监听广播
		StateChangeReceiver.unRegNetChangeListener(this);
		dismissCalendarPopup();
		calendarPopup = null;

		// A recording still running is saved, also when the door bell stays with the live screen.
		mCloudPlayer.stopLocalRecord();
		if (mCloudPlayer.getDoorBell() != null && !back2Live) {
			mCloudPlayer.releaseDoorBell();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * In landscape, back first rotates to portrait; a second back closes.
	 */
	@Override
	public void onBackPressed() {
		if (!portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			finish();
		}

	}

	/**
	 * back2Live is set before super.finish, so onStop and release, which run later, already see
	 * it; the player gets the same flag.
	 */
	@Override
	public void finish() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		if (fromLive) {
			back2Live = true;
		}
		mCloudPlayer.setBack2LiveActivity(back2Live);
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
	}

	/**
	 * One-finger pan of a zoomed video plus single-tap toggling of the seek panel.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private float lastX = 0;
		private float lastY = 0;

		@Override
		public boolean onDown(MotionEvent e) {
			// 0 marks the start position as unset; a press exactly at x or y 0 is treated the same
			// way.
			lastX = 0;
			lastY = 0;
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Panning needs an active zoom and a connected DoorBell.
			if (!zoomed) return false;
			if (e1 == null || e2 == null) return false;
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
			if (mCloudPlayer.getDoorBell() == null || !mCloudPlayer.getDoorBell().isConnected()) return false;

			if (lastX == 0) {
				lastX = e1.getX();
			}
			if (lastY == 0) {
				lastY = e1.getY();
			}
			float x = e2.getX();
			float y = e2.getY();
			int px = (int) (lastX - x);
			int py = (int) (lastY - y);
			// Moves below 60 pixels on both axes are ignored and the start point stays, so small
			// moves add up; 40 across and 70 down passes because of the 70.
			if (Math.abs(px) < 60 && Math.abs(py) < 60) return false;
			// The x step is negated and y is not: dragging 80 pixels right gives px -80, sent as
			// 80.
			mCloudPlayer.setViewport(-px, py, 0, 0, 1, 1);
			lastX = x;
			lastY = y;
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Needs both a ready file and no running recording.
			if (recordEnabled && playReady) {
				mCloudPlayer.setSeekPanelVisible(mCloudPlayer.getSeekPanelStatus() == View.GONE);
			}
			return super.onSingleTapConfirmed(e);
		}
	}

	/**
	 * Pinch zoom: scale factors multiply into zoomScale, clamped from 1 to 4, and a 16:9 viewport
	 * of the scaled width is placed so the pinch side stays in view.
	 */
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private int zoomWidth;
		private int surfaceWidth;
		private int surfaceHeight;
		private int focusX;
		private int focusY;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Focus and surface size are fixed at the start of each pinch, so every step uses the
			// same reference.
			focusX = (int) detector.getFocusX();
			focusY = (int) detector.getFocusY();
			surfaceWidth = mCloudPlayer.getSurfaceWidth();
			surfaceHeight = mCloudPlayer.getSurfaceHeight();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mCloudPlayer.getDoorBell() == null || !mCloudPlayer.getDoorBell().isConnected())
				return false;
			float scale = detector.getScaleFactor();

			if (scale == 1.0f) return false;
			// zoomed stays true after the pinch ends, so one-finger drags keep panning until
			// resetZoom.
			zoomScale *= scale;

			if (zoomScale <= 1.0f) {
				zoomScale = 1.0f;
				zoomed = false;
			} else {
				zoomed = true;
			}

			if (zoomScale >= 4.0f) {
				zoomScale = 4.0f;
			}
			// Surface 1000 wide at 1.5 gives 1500, height 1500 * 9 / 16 = 843, which is odd and
			// rounds up to 844.
			int width = (int) ((surfaceWidth * zoomScale));
			// Skips steps that do not change the width in whole pixels.
			if (zoomWidth == width) return false;
			zoomWidth = width;
			int height = width * 9 / 16;
			// 高度取偶数
			int zoomMaxHeight = height % 2 != 0 ? height + 1 : height;
			int left, top;
			if (zoomScale != 1.0f) {
				// Surface 1000 and zoom 1500: focusX 200 gives 250 - 150 = 100, clamped to 0;
				// focusX 800 gives -250 - 150 = -400.
				if (focusX < surfaceWidth / 2) {
					left = zoomWidth / 2 - surfaceWidth / 2 - (surfaceWidth / 2 - focusX) / 2;
					if (left + zoomWidth < surfaceWidth) {
						left = zoomWidth - surfaceWidth;
					}
					if (left > 0) left = 0;
				} else if (focusX > surfaceWidth / 2) {
					left = surfaceWidth / 2 - zoomWidth / 2 - (focusX - surfaceWidth / 2) / 2;
					if (left + zoomWidth < surfaceWidth) {
						left = surfaceWidth - zoomWidth;
					}
				} else {
					left = surfaceWidth / 2 - zoomWidth / 2;
				}
				// Surface height 562, zoom height 844, focusY 100: 281 - 422 = -141, and (100 -
				// 281) / 2 truncates to -90, so top is -141 + 90 = -51.
				if (focusY < surfaceHeight / 2) {
					top = surfaceHeight / 2 - zoomMaxHeight / 2 - (focusY - surfaceHeight / 2) / 2;
					if (top > 0) top = 0;
				} else if (focusY > surfaceHeight / 2) {
					top = zoomMaxHeight / 2 - surfaceHeight / 2 - (surfaceHeight / 2 - focusY) / 2;
					if (top + zoomMaxHeight > surfaceHeight) {
						top = surfaceHeight - zoomMaxHeight;
					}
				} else {
					top = surfaceHeight / 2 - zoomMaxHeight / 2;
				}
			} else {
				// Back at scale 1 the viewport starts at the origin.
				left = 0;
				top = 0;
			}
			mCloudPlayer.setViewport(left, top, zoomWidth, zoomMaxHeight, 0, 1);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// zoomWidth takes the surface width before it is cleared, so the next pinch skips a
			// first step that lands on that width.
			mCloudPlayer.setViewport(0, 0, 0, 0, 0, 0);
			zoomWidth = surfaceWidth;
			focusX = 0;
			focusY = 0;
			surfaceWidth = 0;
			surfaceHeight = 0;
		}
	}
}
