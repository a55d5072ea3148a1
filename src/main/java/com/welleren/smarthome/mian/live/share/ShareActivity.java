/*
 * Drives the device's user list through App.doorBell. Each request shows the progress dialog and
 * is answered later by a DeviceRecord posted on EventBus, which onPlayerEvent receives on the main
 * thread; it dismisses the dialog and acts by type. Loading fills shareUsers, the list the adapter
 * shows. Inviting keeps the asked name in inviteName until the code arrives and turns both into a
 * QR dialog. Removing reloads the list on success. Answers are matched only by type, so any answer
 * that arrives while the activity is not registered is lost.
 */
package com.welleren.smarthome.mian.live.share;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.base.BaseActivity;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.common.App;
import com.welleren.smarthome.mian.live.share.adapter.ShareAdapter;
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.ui.customDialog.InputDialog;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.welleren.smarthome.ui.customDialog.QrCodeDialog;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ndt.ppcs_api.EncDec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages who may use the device behind App.doorBell, a connection the caller has already logged
 * in as admin. Lists the device's users, invites a user with a QR code and removes users. The QR
 * code is the JSON CaptureActivity reads on the invited phone: "did" (the device code, encrypted as
 * CaptureActivity decrypts it) and "type" add the device there, and "name" and "code" are what
 * DoorBell sends to authorise that phone when it first connects.
 */
public class ShareActivity extends BaseActivity {
    private static final String TAG = "ShareActivity";
    /**
     * Side of the square QR bitmap in pixels; 500 gives a 250,000-pixel array in showInviteCode.
     */
    private static final int QR_SIZE = 500;
    private Device device;
    /**
     * The same list instance is given to ShareAdapter, so showUsers refills it in place and
     * notifies the adapter instead of replacing it.
     */
    private final List<AuthUser> shareUsers = new ArrayList<>();
    private ShareAdapter shareAdapter;
    private ProgressDialog progressDialog;
    /**
     * The name the last invite code was asked for; the code's record does not carry it.
     */
    private String inviteName;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key initData reads first, so a recreated activity keeps the device
        // without the intent.
        outState.putSerializable("DEVICE", device);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setupToolbar(findViewById(R.id.toolbar));
        if (savedInstanceState != null) {
            device = (Device) savedInstanceState.getSerializable("DEVICE");
        } else {
            device = (Device) getIntent().getSerializableExtra("DEVICE");
        }
        progressDialog = new ProgressDialog(this);
        // Cancelable, so the user can stop waiting; an answer that comes in later is still handled
        // when it arrives.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.loading));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        findViewById(R.id.return_back).setOnClickListener(view -> finish());
        findViewById(R.id.share_add).setOnClickListener(view -> askUserName());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The user this phone logs in as (its UUID) gets no delete button.
        shareAdapter = new ShareAdapter(this, shareUsers, PrefsUtil.getString("UUID"));
        // Rows are removed by name, the value the device's removal call takes.
        shareAdapter.setOnItemClickListener(position -> removeUser(shareUsers.get(position).name));
        recyclerView.setAdapter(shareAdapter);
        loadUsers();
    }

    private void loadUsers() {
        progressDialog.show();
        App.doorBell.getAuthUsers();
    }

    private void askUserName() {
        new InputDialog(this)
                .setTitleText(getString(R.string.share_user_name))
                .setConfirmListener(name -> requestInviteCode(name))
                .show();
    }

    private void requestInviteCode(String name) {
        // An empty name only shows the prompt text again as a toast; no request is sent and
        // inviteName keeps its old value.
        if (name.equals("")) {
            UiUtil.showToast(getString(R.string.share_user_name), false);
            return;
        }
        inviteName = name;
        progressDialog.show();
        App.doorBell.getAuthCode(name);
    }

    private void removeUser(String name) {
        progressDialog.show();
        App.doorBell.removeAuthUser(name);
    }

    /**
     * Answers of the three share calls: 3 invite code (title), 4 user list (subtitle, null on
     * failure), 5 user removed; 15 means the device forbids the call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerEvent(DeviceRecord record) {
        // Every handled type dismisses the dialog; any other type leaves it showing.
        switch (record.type) {
            case 3:
                progressDialog.dismiss();
                // level 0 means success here and for type 5; a success without a title also counts
                // as failure.
                if (record.level == 0 && record.title != null) {
                    showInviteCode(record.title);
                } else {
                    UiUtil.showToast(getString(R.string.p2p_operate_fail), false);
                }
                break;
            case 4:
                progressDialog.dismiss();
                showUsers(record.subtitle);
                break;
            case 5:
                progressDialog.dismiss();
                if (record.level == 0) {
                    // Reloads instead of removing the row locally, so the list shown is the
                    // device's own; the reload answers as type 4.
                    loadUsers();
                } else {
                    UiUtil.showToast(getString(R.string.p2p_operate_fail), false);
                }
                break;
            case 15:
                progressDialog.dismiss();
                new MessageDialog(this)
                        .setHideCancel(true)
                        .setTitleText(getString(R.string.remind))
                        .setMessage(getString(R.string.share_forbidden))
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * The list is a JSON array of {"name", "user_id"}.
     */
    private void showUsers(String users) {
        // A null subtitle (failed call) or text that is not such an array ends in the failure
        // toast. Example: [{"name":"a","user_id":"7"}] gives one AuthUser with name a and userId
        // 7.
        if (users != null) {
            try {
                JSONArray list = new JSONArray(users);
                // Cleared first so a reload replaces the rows rather than appending to them.
                shareUsers.clear();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject user = list.getJSONObject(i);
                    shareUsers.add(new AuthUser(user.getString("name"), user.getString("user_id")));
                }
                shareAdapter.notifyDataSetChanged();
                return;
            } catch (JSONException e) {
                LogUtil.logError(TAG, "user list : " + e, false);
            }
        }
        UiUtil.showToast(getString(R.string.p2p_operate_fail), false);
    }

    /**
     * Shows the invite as a QR code; confirming the dialog reloads the list, so a user who has
     * scanned it meanwhile shows up.
     */
    private void showInviteCode(String code) {
        try {
            byte[] data = new byte[128];
            // The buffer is 128 bytes; its unused tail stays zero, and trim() drops those trailing
            // zero chars before the text goes into the JSON.
            new EncDec().encrypt("YOUR_DID_KEY".getBytes(), device.devCode.getBytes(), data, data.length);
            JSONObject invite = new JSONObject();
            invite.put("did", new String(data).trim());
            invite.put("type", device.devType);
            invite.put("name", inviteName);
            invite.put("code", code);
            // The utf-8 character set keeps names outside ASCII intact in the code.
            BitMatrix matrix = new QRCodeWriter().encode(invite.toString(), BarcodeFormat.QR_CODE,
                    QR_SIZE, QR_SIZE, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "utf-8"));
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            // Row-major fill: index i is x = i % 500 and y = i / 500, so i = 1001 is (1, 2); set
            // modules become black.
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = matrix.get(i % QR_SIZE, i / QR_SIZE) ? Color.BLACK : Color.WHITE;
            }
            new QrCodeDialog(this)
                    .setQrBitmap(Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888))
                    .setListener(() -> loadUsers())
                    .show();
        } catch (JSONException | WriterException e) {
            // A JSON or encoding failure shows the same toast as a failed call, and no dialog
            // opens.
            LogUtil.logError(TAG, "invite : " + e, false);
            UiUtil.showToast(getString(R.string.p2p_operate_fail), false);
        }
    }

    @Override
    protected void release() {
        progressDialog.dismiss();
        // Unregistering ends event delivery, so answers that arrive after release no longer reach
        // this activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies to every exit, including the back button set up in initViews.
        overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
    }

    /**
     * One user of the device, as ShareAdapter shows it.
     */
    public static class AuthUser {
        public String name;
        public String userId;

        public AuthUser(String name, String userId) {
            this.name = name;
            this.userId = userId;
        }
    }
}
