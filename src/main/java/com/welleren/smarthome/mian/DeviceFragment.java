/*
 * Shows the stored devices in a two-column grid. They are loaded from the database on a single
 * background thread and handed back through a Handler that holds the fragment weakly. Tapping a
 * relay's arrow opens a DoorBell connection marked with mFrom 9. onPlayerEvent receives its
 * results, fills the relay's sub items from the reply JSON, syncs the stored children and the push
 * subscriptions, and then tears the connection down. The devices list is also the adapter's data,
 * doorBells keys open connections by devCode, and the static needReload triggers a reload on
 * resume. release must come last, because it nulls the handler, the adapter and the list.
 */
package com.welleren.smarthome.mian;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.base.BaseFragment;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.model.ConfigEntry;
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.mian.cloud.CloudVideoActivity;
import com.welleren.smarthome.mian.live.LivePlayerActivity;
import com.welleren.smarthome.mian.relay.RelaySetUpActivity;
import com.welleren.smarthome.push.FcmPushManager;
import com.welleren.smarthome.push.PushManager;
import com.welleren.smarthome.ui.customDialog.InputDialog;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.mrzk.transitioncontroller.controller.helper.TransitionHelper;
import com.bellaLio.DoorBell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceFragment extends BaseFragment {
    @BindView(R.id.rv_device_list)
    RecyclerView mRecyclerView;
    @BindView(R.id.main_no_data)
    TextView mMainNoData;
    /**
     * The handler holds the fragment only weakly, and handleMessage returns once the fragment is
     * gone or released.
     */
    private Handler handler = new FragmentHandler(this);

    /**
     * Created on the first relay expand, so it stays null until then and is null again after
     * release.
     */
    private HashMap<String, DoorBell> doorBells;
    /**
     * The same list object is handed to DeviceAdapter, so the in-place clear and addAll in the
     * handler change the adapter's data directly.
     */
    private List<MultiItemEntity> devices = new ArrayList<>();
    private DeviceAdapter adapter;
    /**
     * Mirrors onHiddenChanged. A hidden fragment does not reload in onResume even when needReload
     * is set.
     */
    private boolean hidden = false;
    /**
     * Set in onStop and cleared at the end of onResume. onPlayerEvent and showMessage both branch
     * on it.
     */
    private boolean stopped = false;
    /**
     * Static, so it is shared by every instance. saveNickname sets it, and the load result handler
     * clears it.
     */
    public static boolean needReload = false;
    private ExecutorService executor;
    /**
     * Keeps startLoading from queueing a second load until message 0 has been handled.
     */
    private boolean loading = false;

    @Override
    protected void initViews() {
    }

    /**
     * The fragment is registered on the first relay-arrow tap and unregistered in release. MAIN
     * thread mode lets this method touch views and the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 80)
    public void onPlayerEvent(DeviceRecord event) {
        DoorBell doorBell = (DoorBell) event.data;
        if (doorBell == null) return;
        // only doorbells opened by this fragment
        if (doorBell.mFrom != 9) return;
        String message;
        int level;
        // The relay's row index, found through Device.equals. It is -1 if the relay is no longer
        // in the list.
        int position = devices.indexOf(doorBell.mDevice);
        switch (event.type) {
            case 1: // login result
                level = event.level;
                String result = event.title;
                // A non-empty title is prefixed with two trailing spaces, so "X" becomes "X  "
                // followed by the error text.
                if (result != null && !result.equals("")) result = result + "  ";
                else result = "";
                // On success it requests the relay's sub-devices and returns. This skips the
                // teardown at the bottom, so the connection stays open for the type 20 reply.
                if (level == DoorBell.CONNECT_SUCC) {
                    doorBell.getRelaySubDevices();
                    return;
                } else if (level == DoorBell.ERROR_P2P_INVALID_SHARE_CODE) {
                    showMessage(doorBell.mDevice, position, result + getResources().getString(R.string.verift_error));
                } else if (level == DoorBell.ERROR_P2P_MAX_VERIFY_USER) {
                    showMessage(doorBell.mDevice, position, result + getResources().getString(R.string.verify_max_error));
                } else if (level == DoorBell.ERROR_P2P_LOGIN_MAX_USERS) {
                    showMessage(doorBell.mDevice, position, result + getResources().getString(R.string.login_max_error));
                } else if (level == DoorBell.CONNECT_NOT_ONLINE) {
                    showMessage(doorBell.mDevice, position, getResources().getString(R.string.device_not_online));
                } else {
                    showMessage(doorBell.mDevice, position, result + getResources().getString(R.string.device_connect_failed));
                }

                break;
            case 13:
                LogUtil.logError("DeviceFragment", " PLAYABNORMAL ", false);
                // A failure row is added only under a collapsed relay, so no failure row appears
                // beneath a list that is already shown.
                if (!doorBell.mDevice.isExpanded())
                    showMessage(doorBell.mDevice, position, getResources().getString(R.string.device_connect_failed));

                break;
            case 20: // sub device list of a relay
                message = event.title;
                if (event.level != 0) {
                    showMessage(doorBell.mDevice, position, getResources().getString(R.string.request_fail));
                } else {
                    if (message == null || message.equals("")) {
                        showMessage(doorBell.mDevice, position, getResources().getString(R.string.no_device));
                    } else {
                        try {
                            JSONObject obj = new JSONObject(message);
                            JSONArray devList = obj.getJSONArray("dev_list");
                            List<Device> replyDevices = new ArrayList<>();
                            Device childDevice;
                            // Each entry must have did, type and status. A missing key or a
                            // non-number throws, and the catch below then shows the no-device row.
                            for (int i = 0; i < devList.length(); ++i) {
                                JSONObject item = devList.getJSONObject(i);
                                int status = item.getInt("status");
                                childDevice = new Device();
                                childDevice.devCode = item.getString("did");
                                childDevice.devType = item.getInt("type");
                                // sid links the child to its relay. getDevicesByParentId and the
                                // player launch both rely on it.
                                childDevice.sid = doorBell.mDevice.id;
                                childDevice.subIndex = i;

                                // The nickname is the middle of three dash parts, so "A-123-B"
                                // gives "123". Any other shape gives an empty nickname.
                                String[] subData = childDevice.devCode.split("-");
                                if (subData.length == 3)
                                    childDevice.devNickName = subData[1];
                                else childDevice.devNickName = "";

                                // Only entries with status 1 are shown. All entries still go into
                                // replyDevices for the database sync.
                                if (status == 1) {
                                    doorBell.mDevice.addSubItem(childDevice);
                                }
                                replyDevices.add(childDevice);
                            }

                            List<Device> shownSubDevices = doorBell.mDevice.getSubItems();
                            // If no entry had status 1, nothing is shown and the no-device row
                            // appears instead.
                            if (shownSubDevices == null || shownSubDevices.size() == 0) {
                                showMessage(doorBell.mDevice, position, getResources().getString(R.string.no_device));
                            } else {
                                // Expanding inserts the collected sub items as rows after the
                                // relay. This runs before the database sync, so the rows appear
                                // even if the sync fails.
                                adapter.expand(position);
                                // Stored children missing from the reply are unsubscribed and
                                // deleted. The contains check relies on Device.equals.
                                List<Device> storedDevices = DeviceDbManager.getInstance().getDevicesByParentId(doorBell.mDevice.id.longValue());
                                for (int i = 0; i < storedDevices.size(); i++) {
                                    childDevice = storedDevices.get(i);
                                    if (!replyDevices.contains(childDevice)) {
                                        unsubscribePush(childDevice);
                                        DeviceDbManager.getInstance().deleteDevice(childDevice);
                                    }
                                }

                                List<Device> toseeDevices = new ArrayList<>();
                                List<Device> tousaDevices = new ArrayList<>();
                                // Reply children not yet stored are saved and sorted by their code
                                // text: TOSEE codes go on channel 0 and TOUSA codes on channel 1.
                                // A code with neither is saved but not subscribed.
                                for (int i = 0; i < replyDevices.size(); i++) {
                                    childDevice = replyDevices.get(i);
                                    if (!storedDevices.contains(childDevice)) {
                                        if(childDevice.getDevCode().contains("TOSEE"))
                                            toseeDevices.add(childDevice);
                                        else if(childDevice.getDevCode().contains("TOUSA"))
                                            tousaDevices.add(childDevice);
                                        DeviceDbManager.getInstance().saveDevice(childDevice);
                                    }
                                }
                                // Both push managers receive the same lists, matching the
                                // unsubscribe in unsubscribePush.
                                FcmPushManager.getInstance().subscribe(toseeDevices, 0, false);
                                PushManager.getInstance().subscribe(toseeDevices, 0, false);
                                FcmPushManager.getInstance().subscribe(tousaDevices, 1, false);
                                PushManager.getInstance().subscribe(tousaDevices, 1, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage(doorBell.mDevice, position, getResources().getString(R.string.no_device));
                        }
                    }
                }
                break;
        }
        // Every event that reaches this point, including unhandled types, closes the connection
        // and drops it from the map. While stopped, the connection instead stays in doorBells
        // until the next arrow tap or release.
        if (!stopped) {
            doorBell.setExitFlag(DoorBell.P2P_FLAG_CONN_PRE_EXIT);
            doorBell.disConnect();
            doorBell.destroy();
            if (doorBells != null && doorBells.size() > 0)
                doorBells.remove(doorBell.mDevice.devCode);
        }
    }

    /**
     * While stopped, this only hides the relay's spinner. Otherwise it appends a placeholder
     * Device with an empty code, sid 0 and the message as its nickname, then expands the relay to
     * show it.
     */
    private void showMessage(Device device, int position, String msg) {
        if (stopped) {
            ProgressBar progressBar = (ProgressBar) adapter.getViewByPosition(mRecyclerView, position, R.id.relay_progressBar);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            Device subDevice = new Device();
            subDevice.devCode = "";
            subDevice.sid = 0L;
            subDevice.devNickName = msg;
            device.addSubItem(subDevice);
            adapter.expand(position);
        }
    }

    /**
     * 取消注冊
     */
    private void unsubscribePush(Device device) {
        // TOSEE is checked first, so a code containing both markers is treated as TOSEE. A code
        // with neither marker is left untouched.
        if (device.devCode.contains("TOSEE")) {
            FcmPushManager.getInstance().unsubscribe(device, 0);
            PushManager.getInstance().unsubscribe(device, 0);
        } else if (device.devCode.contains("TOUSA")) {
            FcmPushManager.getInstance().unsubscribe(device, 1);
            PushManager.getInstance().unsubscribe(device, 1);
        }
    }

    private void showNicknameDialog(Device device, int position) {
        // The current nickname is shown as the hint. Confirming passes the typed text to
        // saveNickname.
        new InputDialog(activity).setTitleText(activity.getString(R.string.dev_setup_nickname)).setHint(device.devNickName)
                .setConfirmListener(text -> saveNickname(device, position, text))
                .show();
    }

    private void saveNickname(Device device, int position, String text) {
        // Setting the flag makes the next visible onResume reload the list from the database.
        DeviceFragment.needReload = true;
        // Blank or whitespace-only input keeps the old name. Other input is stored untrimmed, so "
        // Door " is saved with its spaces.
        device.setDevNickName(text.trim().equals("") ? device.devNickName : text);
        DeviceDbManager.getInstance().saveDevice(device);
        adapter.notifyItemChanged(position);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void initData() {
        startLoading();
    }

    private void startLoading() {
        // The single-thread executor is created once and reused. A call made while a load is still
        // pending is ignored.
        if (loading) return;
        loading = true;
        if (null == executor)
            executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> loadFromDatabase());
    }

    /**
     * Runs on the executor thread and hands the result to the main thread through message 0, which
     * puts it into the adapter's list. Once release has cleared the handler, the result is dropped.
     */
    private void loadFromDatabase() {
        List<Device> devs = DeviceDbManager.getInstance().getAllUnboundDevices();
        // The field is read once into a local. If release nulls it after the check, the message
        // still goes to a handler whose queue was already cleared.
        Handler handler = this.handler;
        if (handler != null)
            handler.obtainMessage(0, devs).sendToTarget();
    }

    private void setEmptyVisibility(int visible) {
        mMainNoData.setVisibility(visible);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
    }

    @Override
    public void onResume() {
        super.onResume();
        // It reloads only when visible and flagged. Without the flag, an existing adapter gets its
        // rows rebound after a 260 ms delay.
        if (!hidden && needReload) {
            startLoading();
        }
        if (!needReload && adapter != null) {
            // delayed refresh of the listed items
            handler.postDelayed(() -> refreshItems(), 260);
        }
        // stopped is cleared only after the reload decision, so events that arrive during this
        // call still see the stopped state.
        this.stopped = false;
    }

    private void refreshItems() {
        // Expanded sub rows are covered as well, because expand inserts them into this same list.
        adapter.notifyItemRangeChanged(0, devices.size());
    }

    @Override
    public void onStop() {
        super.onStop();
        this.stopped = true;
    }

    /**
     * Static, so it keeps no implicit reference to the fragment. Only the WeakReference links the
     * two.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<DeviceFragment> fragmentWeakReference;

        private FragmentHandler(DeviceFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // It returns if the fragment has been collected or release has nulled the list.
            if (fragmentWeakReference.get() == null || fragmentWeakReference.get().devices == null) {
                return;
            }
            DeviceFragment fragment = fragmentWeakReference.get();
            switch (msg.what) {
                case 0:
                    // The list is refilled in place so the adapter keeps the same data object.
                    fragment.devices.clear();
                    fragment.devices.addAll((List<Device>) msg.obj);
                    if (fragment.devices.size() == 0) {
                        if (fragment.adapter != null)
                            fragment.adapter.notifyDataSetChanged();
                        fragment.setEmptyVisibility(View.VISIBLE);
                        fragment.mRecyclerView.setVisibility(View.GONE);
                    } else {
                        fragment.setEmptyVisibility(View.GONE);
                        fragment.mRecyclerView.setVisibility(View.VISIBLE);
                        // The adapter and grid are built on the first non-empty load only. An
                        // empty load before that leaves the RecyclerView without an adapter and
                        // shows the no-data text.
                        if (fragment.adapter == null) {
                            fragment.adapter = new DeviceAdapter(fragment.devices);
                            fragment.adapter.setOnItemChildClickListener((adapter, view, position) -> onChildClick(fragment, adapter, view, position));

                            final GridLayoutManager layoutManager = new GridLayoutManager(fragment.activity, 2);
                            // sub devices take half a row, everything else a full row
                            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    // Type 2 rows take one of the two spans, so four sub-devices
                                    // fill two rows. This matches the subIndex 0–3 margins in
                                    // DeviceAdapter.
                                    return fragment.adapter.getItemViewType(position) == 2 ? 1 : layoutManager.getSpanCount();
                                }
                            });
                            fragment.mRecyclerView.setAdapter(fragment.adapter);
                            fragment.mRecyclerView.setLayoutManager(layoutManager);
                        } else {
                            fragment.adapter.notifyDataSetChanged();
                        }
                    }
                    // Both flags are cleared only once the result is applied, which lets
                    // startLoading run again.
                    fragment.loading = false;
                    DeviceFragment.needReload = false;
                    break;
            }
        }

        private void onChildClick(DeviceFragment fragment, BaseQuickAdapter adapter, View view, int position) {
            // The position is an adapter position. It indexes devices directly because that list
            // is the adapter's data.
            Device device = (Device) fragment.devices.get(position);
            switch (view.getId()) {
                case R.id.sub_device_image:
                case R.id.device_image:
                    if (!(boolean) view.getTag()) return;
                    // In mode 1 the phone's SSID must contain "Welleren_Home_" plus the middle code
                    // part, e.g. "A-123-B" requires "Welleren_Home_123". A null SSID skips the check.
                    if (device.deviceMode == 1) {
                        StringBuffer checkSsid = new StringBuffer();
                        checkSsid.append("Welleren_Home_");
                        String[] subData = device.devCode.split("-");
                        if (subData.length == 3)
                            checkSsid.append(subData[1]);
                        String currentSsid = DeviceUtils.getCurrentSsid();
                        if (currentSsid != null && !currentSsid.contains(checkSsid.toString())) {
                            MessageDialog dialog = new MessageDialog(fragment.activity);
                            dialog.setHideCancel(true).setOutsideTouchCancelable(false).setTitleText(UiUtil.getContext().getString(R.string.remind)).setMessage(UiUtil.getContext().getString(R.string.ap_connect_ssid_error_1) + checkSsid.toString() + UiUtil.getContext().getString(R.string.ap_connect_ssid_error_2));
                            dialog.setCancelable(false);
                            dialog.show();
                            return;
                        }
                    }
                    // The tag is disarmed before launching, so a second tap during the transition
                    // does nothing until the row is rebound.
                    view.setTag(false);
                    Intent intent = new Intent(fragment.activity, LivePlayerActivity.class);
                    intent.putExtra("DEVICE", device);
                    intent.putExtra("MISNORECEIVER", true);
                    // Any sid other than -1 is looked up as a parent relay's id, and that relay is
                    // passed to the player as well.
                    if (device.sid.longValue() != -1)
                        intent.putExtra("RELAY_DEVICE", DeviceDbManager.getInstance().getDeviceById(device.sid.longValue()));
                    // The player is started through TransitionHelper, passing the tapped image and
                    // the player's loading-image id.
                    TransitionHelper.getInstance().startActivity(fragment.activity, intent, (ImageView) view, R.id.player_loading_img, view);
                    break;
                case R.id.device_text:
                case R.id.relay_text:
                case R.id.sub_device_text:
                    fragment.showNicknameDialog(device, position);
                    break;
                case R.id.device_delete:
                case R.id.relay_delete:
                    new MessageDialog(fragment.activity).setTitleText(fragment.activity.getString(R.string.remind)).setMessage(fragment.activity.getString(R.string.alert_title_delete_device)).setListener(new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onConfirmClick() {
                            // Confirming first removes the preference stored under the device's
                            // code.
                            PrefsUtil.remove(device.devCode);
                            // For type 3, the relay is collapsed first if expanded, and its own
                            // connection, kept under its code, is closed. Each sub-device is then
                            // unsubscribed, its connection closed and the sub-device detached.
                            if (device.devType == 3) {
                                if (device.isExpanded()) {
                                    fragment.adapter.collapse(position);
                                }
                                if (fragment.doorBells != null) {
                                    DoorBell relayDoorBell = fragment.doorBells.remove(device.devCode);
                                    if (relayDoorBell != null) {
                                        relayDoorBell.setExitFlag(DoorBell.P2P_FLAG_CONN_PRE_EXIT);
                                        relayDoorBell.disConnect();
                                        relayDoorBell.destroy();
                                    }
                                }
                                List<Device> subDevices = device.getSubDevices();
                                for (int i = 0; i < subDevices.size(); i++) {
                                    Device subDevice = subDevices.get(i);
                                    fragment.unsubscribePush(subDevice);
                                    if (fragment.doorBells != null) {
                                        DoorBell db = fragment.doorBells.remove(subDevice.devCode);
                                        if (db != null) {
                                            db.setExitFlag(DoorBell.P2P_FLAG_CONN_PRE_EXIT);
                                            db.disConnect();
                                            db.destroy();
                                        }
                                    }
                                    device.removeSubItem(subDevice);
                                }
                            } else
                                fragment.unsubscribePush(device);
                            // The row is then removed from the database, the adapter and the list.
                            // An empty list shows the no-data text, and a ConfigEntry(1) disabled
                            // is posted on the EventBus.
                            DeviceDbManager.getInstance().deleteDevice(device);
                            fragment.adapter.notifyItemRemoved(position);
                            fragment.adapter.notifyItemRangeChanged(position, fragment.adapter.getItemCount());
                            fragment.devices.remove(device);

                            if (fragment.devices.size() == 0)
                                fragment.setEmptyVisibility(View.VISIBLE);

                            ConfigEntry configEntry = new ConfigEntry(1);
                            configEntry.setEnabled(false);
                            EventBus.getDefault().post(configEntry);
                        }

                        @Override
                        public void onCancelClick() {
                        }
                    }).show();
                    break;
                case R.id.device_re_watch:
                    Intent cloudIntent = new Intent(fragment.activity, CloudVideoActivity.class);
                    cloudIntent.putExtra("DEVICE", device);
                    fragment.activity.startActivity(cloudIntent);
                    fragment.activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                    break;
                case R.id.relay_set:
                    Intent relayIntent = new Intent(fragment.activity, RelaySetUpActivity.class);
                    relayIntent.putExtra("DEVICE", device);
                    fragment.activity.startActivity(relayIntent);
                    fragment.activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                    break;
                case R.id.relay_arrow:
                    // Registration happens here, so onPlayerEvent receives nothing until the first
                    // relay-arrow tap.
                    if (!EventBus.getDefault().isRegistered(fragment))
                        EventBus.getDefault().register(fragment);
                    ProgressBar progressBar = (ProgressBar) adapter.getViewByPosition(fragment.mRecyclerView, position, R.id.relay_progressBar);
                    // A visible spinner means a connection is in flight, so the tap is ignored.
                    if (progressBar.getVisibility() == View.VISIBLE)
                        return;
                    ImageView arrow = (ImageView) adapter.getViewByPosition(fragment.mRecyclerView, position, R.id.relay_arrow);
                    // 折叠
                    if (device.isExpanded()) {
                        LogUtil.logInfo("DeviceFragment", " mDevAdapter collapse ");
                        // Collapsing closes the relay's connection if one is still held, then
                        // restores the arrow.
                        if (fragment.doorBells != null && fragment.doorBells.size() > 0) {
                            DoorBell db = fragment.doorBells.remove(device.devCode);
                            if (db != null) {
                                db.setExitFlag(DoorBell.P2P_FLAG_CONN_PRE_EXIT);
                                db.disConnect();
                                db.destroy();
                            }
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                        arrow.setVisibility(View.VISIBLE);
                        fragment.adapter.collapse(position);
                    } else {
                        LogUtil.logInfo("DeviceFragment", " mDevAdapter Expanded ");
                        // Expanding shows the spinner and hides the arrow until the reply arrives.
                        // The old sub items are cleared so the reply rebuilds the list from
                        // scratch.
                        progressBar.setVisibility(View.VISIBLE);
                        arrow.setVisibility(View.INVISIBLE);
                        List<Device> subItems = device.getSubItems();
                        if (subItems != null && subItems.size() != 0)
                            subItems.clear();
                        DoorBell relayDoorBell = null;
                        if (fragment.doorBells == null) {
                            fragment.doorBells = new HashMap<>();
                        } else relayDoorBell = fragment.doorBells.get(device.devCode);
                        // A connection left open for this code is destroyed before a new one
                        // replaces it in the map.
                        if (relayDoorBell != null) {
                            relayDoorBell.setExitFlag(DoorBell.P2P_FLAG_CONN_PRE_EXIT);
                            relayDoorBell.disConnect();
                            relayDoorBell.destroy();
                        }
                        relayDoorBell = new DoorBell(device.devType);
                        fragment.doorBells.put(device.devCode, relayDoorBell);
                        // onPlayerEvent accepts only events whose DoorBell has mFrom 9, and it
                        // uses mDevice to find the relay's row.
                        relayDoorBell.mFrom = 9;
                        relayDoorBell.mDevice = device;
                        relayDoorBell.connect();
                    }
                    break;
            }
        }
    }

    @Override
    public void release() {
        // Pending loads and refreshes are dropped, the load thread ends after its current load,
        // events are unsubscribed and every open connection is destroyed. All fields are nulled
        // afterwards, so the fragment cannot reload.
        handler.removeCallbacksAndMessages(null);
        if (executor != null)
            executor.shutdown();

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if (doorBells != null && doorBells.size() > 0) {
            // Connections are closed while iterating the keys, and the map is cleared only after
            // the loop, so it is not changed during iteration.
            for (String key : doorBells.keySet()) {
                DoorBell db = doorBells.get(key);
                db.setExitFlag(DoorBell.P2P_FLAG_CONN_PRE_EXIT);
                db.disConnect();
                db.destroy();
            }
            doorBells.clear();
        }
        doorBells = null;
        handler = null;

        // Nulling devices makes any message still being handled return early in FragmentHandler.
        adapter = null;
        devices = null;
    }
}
