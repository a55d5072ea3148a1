/*
 * Hosts the app's main screen: a drawer-driven page switcher that keeps five page fragments alive
 * in one container and adapts the toolbar to each page. Startup in initData restores or picks the
 * page and subscribes unbound devices through FcmPushManager. Two seconds later it asks Firebase
 * for a token, and when none is usable it falls back to PushManager subscriptions and starts
 * DPS_Service and Service1. The toolbar buttons and EventBus ConfigEntry events share one
 * select-mode state, read from the cancel button's visibility, which the message and file pages
 * use for bulk delete. Runtime permissions gate the file page and the QR scanner, and their
 * outcomes arrive through onSucceed and onFailed.
 */
package com.welleren.smarthome.index;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.welleren.smarthome.R;
import com.welleren.smarthome.model.ConfigEntry;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.base.BaseFragment;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.daemon.jni_daemon.Service1;
import com.welleren.smarthome.file.FileFragment;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.help.HelpFragment;
import com.welleren.smarthome.index.view.MenuItem2;
import com.welleren.smarthome.index.view.MenuPopup;
import com.welleren.smarthome.message.MessageFragment;
import com.welleren.smarthome.mian.DeviceFragment;
import com.welleren.smarthome.mian.config.ConfigActivity_1;
import com.welleren.smarthome.mian.scan.CaptureActivity;
import com.welleren.smarthome.push.FcmPushManager;
import com.welleren.smarthome.push.PushManager;
import com.welleren.smarthome.setup.SetUpFragment;
import com.welleren.smarthome.util.ActivityStack;
import com.welleren.smarthome.util.AutoStartHelper;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;
import com.bumptech.glide.Glide;
import com.dps.ppcs_api.DPS_Service;
import com.google.firebase.iid.FirebaseInstanceId;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yuyh.library.EasyGuide;

import java.util.ArrayList;
import java.util.List;

import net.grandcentrix.tray.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own drawer listener and AndPermission callback, so both permission requests made
 * here come back to onSucceed or onFailed and are told apart by request code.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, PermissionListener {

    /**
     * Filled by ButterKnife from ids in the activity_main layout that getLayoutId supplies. The
     * toolbar views below switch between a normal set (menu, title, add or choose, red point) and
     * a select-mode set (cancel, select all, delete panel).
     */
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.appbar)
    AppBarLayout mAppBar;
    @BindView(R.id.nav_view)
    NavigationView mNavView;
    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    @BindView(R.id.tool_menu)
    ImageButton mToolMenu;
    @BindView(R.id.tool_title)
    TextView mToolTitle;
    @BindView(R.id.tool_add)
    Button mToolAdd;
    @BindView(R.id.tool_choose)
    Button mToolChoose;
    @BindView(R.id.tool_red_point)
    ImageView mToolRedPoint;
    /**
     * Its visibility serves as the select-mode flag: switchFragment and the unread-message handler
     * both check it instead of a separate boolean.
     */
    @BindView(R.id.tool_cancel)
    TextView mToolCancel;
    @BindView(R.id.tool_select_all)
    TextView mToolSelectAll;
    @BindView(R.id.tool_delete_text)
    TextView mToolDeleteText;
    @BindView(R.id.tool_delete_panel)
    RelativeLayout mToolDeletePanel;


    /**
     * Fragment now shown in main_content. The toolbar handlers compare it by identity with
     * messageFragment and fileFragment to decide which page receives select and delete actions.
     */
    private BaseFragment currentFragment;
    /**
     * Each page fragment is created on first visit and afterwards only hidden or shown, so its
     * state survives page switches. After recreation they are looked up again by class-name tag.
     */
    private DeviceFragment deviceFragment;
    private FileFragment fileFragment;
    private MessageFragment messageFragment;
    private SetUpFragment setUpFragment;
    private HelpFragment helpFragment;

    /**
     * Tag of the visible page, saved as mCurFragment. The empty start value matches no real tag,
     * so the first switchFragment call with a real tag is not skipped.
     */
    private String currentFragmentTag = "";
    /**
     * Last unread state reported by a type 1 ConfigEntry event, kept so leaving select mode can
     * restore the toolbar red point.
     */
    private boolean hasUnreadMessage;
    /**
     * Time of the previous back press in milliseconds; starting at 0 makes the first press only
     * show the exit toast.
     */
    private long lastBackPressTime = 0;

    /**
     * An instance field starting at 0, so a newly created activity instance passes the FCM
     * subscription guard in initData on its first pass.
     */
    public int startupCount = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // A launch with hide=true sends the task to the background at once. The extra is cleared
        // on the intent so that a later initData on the same intent does not hide it again.
        if (getIntent().getBooleanExtra("hide", false)) {
            getIntent().putExtra("hide", false);
            moveTaskToBack(true);
        }
        // A null tint list keeps the menu icons in their own colors instead of the NavigationView
        // tint.
        mNavView.setNavigationItemSelectedListener(this);
        mNavView.setItemIconTintList(null);

        // After recreation the fragment manager already holds the old fragments, so they are
        // recovered by the tags used in ft.add rather than created twice. currentFragment is still
        // null here, so the switch hides nothing and shows the saved page, or the device page when
        // none was saved.
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            deviceFragment = (DeviceFragment) fragmentManager.findFragmentByTag(DeviceFragment.class.getName());
            fileFragment = (FileFragment) fragmentManager.findFragmentByTag(FileFragment.class.getName());
            messageFragment = (MessageFragment) fragmentManager.findFragmentByTag(MessageFragment.class.getName());
            setUpFragment = (SetUpFragment) fragmentManager.findFragmentByTag(SetUpFragment.class.getName());
            helpFragment = (HelpFragment) fragmentManager.findFragmentByTag(HelpFragment.class.getName());

            String curFragment = savedInstanceState.getString("mCurFragment");
            if (curFragment == null || curFragment.equals("")) {
                switchFragment("fragment_main");
            } else {
                switchFragment(curFragment);
            }
        } else {
            switchFragment("fragment_main");
        }

        // Syncs the drawer's checked item with currentFragmentTag. If a restored file page is
        // still waiting for permission, the tag is empty and the check is left as it is.
        updateNavCheckedItem();

        // 使用Toolbar
        setupToolbar(mToolbar);

        fixAppBarHeight(mToolbar, mAppBar);

        // DeviceUtils splits the unbound devices from the database into seDevices and usaDevices.
        // Both lists are also handed to the delayed token request below.
        List<Device> unboundDevices = DeviceDbManager.getInstance().getAllUnboundDevices();
        List<Device> seDevices = new ArrayList<>();
        List<Device> usaDevices = new ArrayList<>();
        DeviceUtils.splitDevices(unboundDevices, seDevices, usaDevices);
        // FCM subscriptions happen only on this instance's first pass and only when unbound
        // devices exist. An empty database skips the calls but still increments the counter.
        if (startupCount == 0) {
            if (unboundDevices.size() > 0) {
                FcmPushManager.getInstance().subscribe(seDevices, 0, true);
                FcmPushManager.getInstance().subscribe(usaDevices, 1, true);
            }
            startupCount++;
        }

        // The token request runs 2000 ms after startup. The lambda keeps both split lists for the
        // fallback path.
        UiUtil.getHandler().postDelayed(() -> {
            requestFcmToken(seDevices, usaDevices);
        }, 2000);
    }

    /**
     * Stores ISFCMOK in tray preferences from the Firebase instance-id result: true plus FCM_TOKEN
     * when a non-empty token arrives, false otherwise. Each false path (null instance, failed
     * task, null or empty token) goes through startPushDelayed. So PushManager and the two
     * services start only when FCM yields no usable token.
     */
    private void requestFcmToken(List<Device> seDevices, List<Device> usaDevices) {
        final AppPreferences prefs = new AppPreferences(UiUtil.getContext());
        final FirebaseInstanceId fcmInstanceId = FirebaseInstanceId.getInstance();
        if (fcmInstanceId != null) {
            fcmInstanceId.getInstanceId().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {//fcm 通知已经配置好
                    String token = task.getResult().getToken();
                    // Logs only whether a token arrived, not its value.
                    LogUtil.logError("MainActivity", "fcm Token : " + (token == null || token.equals("") ? "empty" : "received"), false);
                    if (token == null || token.equals("")) {
                        prefs.put("ISFCMOK", false);
                        startPushDelayed(seDevices, usaDevices);
                    } else {
                        prefs.put("ISFCMOK", true);
                        PrefsUtil.putString("FCM_TOKEN", token);
                    }
                } else {//fcm 通知没有配置好
                    prefs.put("ISFCMOK", false);
                    startPushDelayed(seDevices, usaDevices);
                }
            });
        } else {//fcm instance is null
            prefs.put("ISFCMOK", false);
            startPushDelayed(seDevices, usaDevices);
        }
    }

    /**
     * Adds another 1000 ms, so on the fallback path the services start about three seconds after
     * initData, plus however long Firebase takes to answer.
     */
    private void startPushDelayed(List<Device> seDevices, List<Device> usaDevices) {
        UiUtil.getHandler().postDelayed(() -> {
            startPushAndServices(seDevices, usaDevices);
        }, 1000);
    }

    /**
     * Subscribes both lists with PushManager, then starts DPS_Service and Service1. Any exception
     * is swallowed, so a throw in the first subscribe also skips the second subscribe and both
     * service starts.
     */
    private void startPushAndServices(List<Device> seDevices, List<Device> usaDevices) {
        try {
            PushManager.getInstance().subscribe(seDevices, 0, true);
            PushManager.getInstance().subscribe(usaDevices, 1, true);
            LogUtil.logInfo("MainActivity", "start dps service");
            startService(new Intent(UiUtil.getContext(), DPS_Service.class));
            startService(new Intent(UiUtil.getContext(), Service1.class));
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps each page tag to its drawer menu position (main 0, message 1, file 2, help 3, setup 4).
     * An unknown or empty tag leaves the check unchanged. onFailed uses this to move the check
     * back after the file page is refused.
     */
    private void updateNavCheckedItem() {
        switch (currentFragmentTag) {
            case "fragment_main":
                mNavView.getMenu().getItem(0).setChecked(true);
                break;
            case "fragment_message":
                mNavView.getMenu().getItem(1).setChecked(true);
                break;
            case "fragment_file":
                mNavView.getMenu().getItem(2).setChecked(true);
                break;
            case "fragment_help":
                mNavView.getMenu().getItem(3).setChecked(true);
                break;
            case "fragment_setup":
                mNavView.getMenu().getItem(4).setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        // The guide shows only once, because the flag is cleared right after the listener is
        // added. Waiting for the first global layout gives the add button a real screen position
        // and height before menuShow reads them, and the listener removes itself so it fires a
        // single time.
        if (PrefsUtil.getBoolean("MAIN_GUIDE_TIP")) {
            mToolAdd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mToolAdd.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    menuShow(mToolAdd);
                }
            });
            PrefsUtil.putBoolean("MAIN_GUIDE_TIP", false);
        }
        // The extra is reset in the same way as hide, so the dialogs are not repeated for the same
        // intent.
        if (getIntent().getBooleanExtra("MAIN_SHOW_DIALOG", false)) {
            getIntent().putExtra("MAIN_SHOW_DIALOG", false);
            if (PrefsUtil.getBoolean("SELF_STARTING_PERMISSION")) {
                // count starts at -1, so after this loop it equals the number of resolvable
                // helpers minus one; for example, three resolvable helpers give 2.
                int count = -1;
                for (AutoStartHelper helper : AutoStartHelper.items) {
                    if (!helper.isResolvable()) {
                        continue;
                    }
                    count++;
                }
                // Shows one dialog per resolvable helper, numbered down as count falls: with three
                // helpers the titles are important(2), important(1), then plain important. Each
                // dialog cannot be cancelled, and its only button launches that helper.
                for (AutoStartHelper helper : AutoStartHelper.items) {
                    if (!helper.isResolvable()) {
                        continue;
                    }
                    String title = getResources().getString(R.string.important) + "(" + count + ")";
                    if (count == 0) {
                        title = getResources().getString(R.string.important);

                    }
                    count--;
                    AlertDialog.newBuilder(this).setCancelable(false).setTitle(title).setMessage(R.string.SELF_STARTING_PERMISSION).setPositiveButton(R.string.permission_setting, (dialog, which) -> launchAutoStart(helper, dialog, which)).show();
                }
            }
        }

        ActivityStack.getInstance().addActivity(1, this);
    }

    private void launchAutoStart(AutoStartHelper helper, DialogInterface dialog, int which) {
        helper.launch(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answering yes stores false, so the auto-start dialogs in initViews are skipped from then
        // on. Answering no keeps them enabled.
        if (requestCode == 0x1111) {
            AlertDialog.newBuilder(this).setCancelable(false).setTitle(R.string.remind).setMessage(R.string.SELF_STARTING_PERMISSION_IS_OPEN).setPositiveButton(R.string.yes, (dialog, which) -> stopAutoStartReminder(dialog, which)).setNegativeButton(R.string.no, (dialog, which) -> keepAutoStartReminder(dialog, which)).show();
        }
    }

    private static void stopAutoStartReminder(DialogInterface dialog, int which) {
        PrefsUtil.putBoolean("SELF_STARTING_PERMISSION", false);
    }

    private static void keepAutoStartReminder(DialogInterface dialog, int which) {
        PrefsUtil.putBoolean("SELF_STARTING_PERMISSION", true);
    }

    /**
     * Builds an EasyGuide overlay that highlights the anchor and places the main_tips_view layout
     * full width just below it. The view's top is the anchor's screen y plus its height; for
     * example, y 60 and height 48 place it at 108. A touch anywhere dismisses the overlay, and so
     * does the tips button.
     */
    public void menuShow(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        View view = LayoutInflater.from(this).inflate(R.layout.main_tips_view, null);
        final EasyGuide guide = new EasyGuide.Builder(this)//
                .addHightArea(anchor, 0)//
                .addView(view, 0, location[1] + anchor.getHeight(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))//
                .dismissAnyWhere(true)//
                .build();

        Button tipsButton = view.findViewById(R.id.main_tips_btn);
        tipsButton.setOnClickListener(clicked -> {
            dismissTips(guide, clicked);
        });
        guide.show();
    }

    private static void dismissTips(EasyGuide guide, View clicked) {
        if (guide != null) {
            guide.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets initData reopen the same page after the activity is recreated.
        outState.putString("mCurFragment", currentFragmentTag);
    }

    /**
     * Switches the visible page by tag. The current fragment is hidden first and select mode is
     * left as the cancel button leaves it, but an unchanged tag returns before commit, so
     * selecting the page already shown leaves it visible. Each fragment is created once, added
     * under its class name, and only shown afterwards; currentFragmentTag changes only on a
     * successful switch.
     */
    private void switchFragment(String fragmentTag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        if (mToolCancel.getVisibility() == View.VISIBLE) {
            onClick(mToolCancel);
        }

        if (currentFragmentTag.equals(fragmentTag)) {
            return;
        }
        switch (fragmentTag) {
            case "fragment_main":
                if (deviceFragment == null) {
                    deviceFragment = new DeviceFragment();
                    ft.add(R.id.main_content, deviceFragment, DeviceFragment.class.getName());
                } else {
                    ft.show(deviceFragment);
                }
                ft.commit();
                mToolTitle.setText(R.string.homepage);
                mToolAdd.setVisibility(View.VISIBLE);
                mToolChoose.setVisibility(View.GONE);

                currentFragment = deviceFragment;
                currentFragmentTag = "fragment_main";
                break;
            case "fragment_message":
                if (messageFragment == null) {
                    messageFragment = new MessageFragment();
                    ft.add(R.id.main_content, messageFragment, MessageFragment.class.getName());
                } else {
                    ft.show(messageFragment);
                }
                ft.commit();
                mToolTitle.setText(R.string.message);
                mToolAdd.setVisibility(View.GONE);
                mToolChoose.setVisibility(View.VISIBLE);

                currentFragment = messageFragment;
                currentFragmentTag = "fragment_message";
                break;
            // The file page is not switched here. The open transaction, already carrying the hide,
            // is not committed, and onSucceed with code 512 does the switch in a new transaction
            // once storage permission is granted. currentFragmentTag stays unchanged until then.
            case "fragment_file":
                AndPermission.with(this).requestCode(512).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE).callback(this).rationale((requestCode, rationale) -> showStoragePermissionSetting(requestCode, rationale)).start();
                break;
            case "fragment_setup":
                if (setUpFragment == null) {
                    setUpFragment = new SetUpFragment();
                    ft.add(R.id.main_content, setUpFragment, SetUpFragment.class.getName());
                } else {
                    ft.show(setUpFragment);
                }
                ft.commit();
                mToolTitle.setText(R.string.optional);
                mToolAdd.setVisibility(View.GONE);
                mToolChoose.setVisibility(View.GONE);

                currentFragment = setUpFragment;
                currentFragmentTag = "fragment_setup";
                break;
            case "fragment_help":
                if (helpFragment == null) {
                    helpFragment = new HelpFragment();
                    ft.add(R.id.main_content, helpFragment, HelpFragment.class.getName());
                } else {
                    ft.show(helpFragment);
                }
                ft.commit();
                mToolTitle.setText(R.string.help);
                mToolAdd.setVisibility(View.GONE);
                mToolChoose.setVisibility(View.GONE);

                currentFragment = helpFragment;
                currentFragmentTag = "fragment_help";
                break;
            // An unknown tag changes nothing beyond the select-mode reset above.
            default:
                break;
        }
    }

    private void showStoragePermissionSetting(int requestCode, Rationale rationale) {
        AndPermission.rationaleDialog(this, rationale).show();
    }

    @OnClick({R.id.tool_menu, R.id.tool_add, R.id.tool_choose, R.id.tool_cancel, R.id.tool_select_all, R.id.tool_delete_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tool_menu:
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.tool_add:
                MenuPopup popup = new MenuPopup(this);
                List<MenuItem2> list = new ArrayList<>();
                list.add(new MenuItem2(R.drawable.bridging, getString(R.string.add_device)));
                list.add(new MenuItem2(R.drawable.qr_code, getString(R.string.QR_Code)));
                // Popup positions 0 and 1 follow the list order above and are dispatched by
                // onToolAddItemSelected.
                popup.addItems(list).setOnMenuItemClickListener(position -> onToolAddItemSelected(position)).show(mToolAdd, 100, 0);
                break;
            case R.id.tool_choose:
                // Enters select mode by swapping the normal toolbar set for the select set. Only
                // the message and file pages are notified; other pages just see the toolbar
                // change.
                mToolRedPoint.setVisibility(View.GONE);
                mToolMenu.setVisibility(View.GONE);
                mToolChoose.setVisibility(View.GONE);

                mToolCancel.setVisibility(View.VISIBLE);
                mToolSelectAll.setVisibility(View.VISIBLE);
                mToolDeletePanel.setVisibility(View.VISIBLE);
                if (currentFragment == messageFragment) {
                    messageFragment.enterEditMode();
                } else if (currentFragment == fileFragment) {
                    fileFragment.enterSelectMode();
                }
                break;
            case R.id.tool_cancel:
                // Reverses tool_choose and clears the delete text. The red point comes back only
                // if an unread message is still reported.
                mToolDeleteText.setText("");

                if (hasUnreadMessage) {
                    mToolRedPoint.setVisibility(View.VISIBLE);
                }
                mToolChoose.setVisibility(View.VISIBLE);
                mToolMenu.setVisibility(View.VISIBLE);

                mToolCancel.setVisibility(View.GONE);
                mToolSelectAll.setVisibility(View.GONE);
                mToolDeletePanel.setVisibility(View.GONE);
                if (currentFragment == messageFragment) {
                    messageFragment.exitEditMode();
                } else if (currentFragment == fileFragment) {
                    fileFragment.cancelSelect();
                }
                break;
            case R.id.tool_select_all:
                if (currentFragment == messageFragment) {
                    messageFragment.selectAll();
                } else if (currentFragment == fileFragment) {
                    fileFragment.selectAll();
                }
                break;
            case R.id.tool_delete_btn:
                if (currentFragment == messageFragment) {
                    messageFragment.showDeleteDialog();
                } else if (currentFragment == fileFragment) {
                    fileFragment.confirmDelete();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Position 0 opens device configuration directly. Position 1 first asks for camera permission
     * with request code 256, and the scanner opens from onSucceed.
     */
    private void onToolAddItemSelected(int position) {
        switch (position) {
            case 0:
                //添加设备
                startActivity(new Intent(UiUtil.getContext(), ConfigActivity_1.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                break;
            case 1:
                AndPermission.with(this).requestCode(256).permission(Manifest.permission.CAMERA).callback(this).rationale((requestCode, rationale) -> showCameraPermissionSetting(requestCode, rationale)).start();
                break;
            default:
                break;
        }
    }

    private void showCameraPermissionSetting(int requestCode, Rationale rationale) {
        AndPermission.rationaleDialog(this, rationale).show();
    }

    @Override
    public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
        if (requestCode == 256) {//权限同意回调
            startActivity(new Intent(UiUtil.getContext(), CaptureActivity.class));
            overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
        } else if (requestCode == 512) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                ft.hide(currentFragment);
            }
            if (fileFragment == null) {
                fileFragment = new FileFragment();
                ft.add(R.id.main_content, fileFragment, FileFragment.class.getName());
            } else {
                ft.show(fileFragment);
            }
            ft.commit();
            mToolTitle.setText(R.string.files);
            mToolAdd.setVisibility(View.GONE);
            mToolChoose.setVisibility(View.VISIBLE);

            currentFragment = fileFragment;
            currentFragmentTag = "fragment_file";
        }
    }

    @Override
    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
        if (requestCode == 512) {
            updateNavCheckedItem();
        }
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            AndPermission.defaultSettingDialog(this, 300).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits delivery to the resumed period, so
        // ConfigEntry events posted while paused do not reach this activity.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread with priority 50, so it is called before lower-priority subscribers
     * on the same delivery thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 50)
    public void onMessageEvent(ConfigEntry event) {
        switch (event.getType()) {
            case 1:
                // Type 1 sets the unread indicator from isEnabled. The toolbar red point changes
                // only outside select mode, where cancel later restores it from hasUnreadMessage.
                // The red point in the drawer's message item action view is always updated.
                boolean isVisible = event.isEnabled();
                if (mToolCancel.getVisibility() != View.VISIBLE) {
                    mToolRedPoint.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }
                ImageView redPoint = mNavView.getMenu().findItem(R.id.nav_message).getActionView().findViewById(R.id.menu_red_point);
                redPoint.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                hasUnreadMessage = isVisible;
                break;
            case 2:
                // Type 2 copies the event value into the delete panel text, which cancel and type
                // 3 clear again.
                mToolDeleteText.setText(event.getValue());
                break;
            // Type 3 restores the normal toolbar in the same way as the cancel button, but without
            // calling exitEditMode or cancelSelect on a fragment.
            case 3:
                mToolDeleteText.setText("");

                if (hasUnreadMessage) {
                    mToolRedPoint.setVisibility(View.VISIBLE);
                }
                mToolChoose.setVisibility(View.VISIBLE);
                mToolMenu.setVisibility(View.VISIBLE);

                mToolCancel.setVisibility(View.GONE);
                mToolSelectAll.setVisibility(View.GONE);
                mToolDeletePanel.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Routes drawer items to switchFragment and closes the drawer. Returning true lets
        // NavigationView mark the tapped item checked, which onFailed undoes when the file page is
        // refused.
        int itemId = item.getItemId();
        if (itemId == R.id.nav_main) {
            switchFragment("fragment_main");
        } else if (itemId == R.id.nav_message) {
            switchFragment("fragment_message");
        } else if (itemId == R.id.nav_file) {
            switchFragment("fragment_file");
        } else if (itemId == R.id.nav_help) {
            switchFragment("fragment_help");
        } else if (itemId == R.id.nav_set) {
            switchFragment("fragment_setup");
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void finish() {
        // Moves the task to the background instead of finishing, so the activity stays alive.
        // Glide's disk cache is cleared on a new thread because clearDiskCache must not run on the
        // main thread.
        final Context context = this;
        new Thread() {
            @Override
            public void run() {
                super.run();
                Glide.get(context).clearDiskCache();
            }
        }.start();
        moveTaskToBack(true);
    }

    @Override
    protected void release() {
        // Frees slot 1, which initViews fills with this activity.
        ActivityStack.getInstance().removeActivity(1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled only by handleBackPress and the default back behaviour does not run;
        // returning false reports the key as not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Back first closes an open drawer. Otherwise, a press more than 2000 ms after the last one
     * shows the exit toast and restarts the window, and a press inside the window calls finish,
     * which moves the task to the background. Presses 1.5 s apart exit; presses 2.5 s apart show
     * the toast again.
     */
    public void handleBackPress() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), R.string.exit, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

}
