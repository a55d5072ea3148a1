/*
 * Drives device sharing end to end in Robolectric against the simulated devices that
 * NativePlayer.load sets up from JSON. Each test reaches ShareActivity by replaying recorded
 * intents, either from the live player's share button or from the relay settings screen after a
 * password prompt. It then reads the user list row by row through users(). The first test takes
 * the bitmap of an invite QR and passes it through a second install's scan screen, then checks the
 * device's user map as the invite is accepted and deleted. The @After step loads an empty
 * configuration so each test starts from its own devices.
 */
package com.welleren.smarthome.mian.live.share;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellaLio.DoorBell;
import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.ShadowRgb565Bitmap;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.mian.live.LivePlayerActivity;
import com.welleren.smarthome.mian.live.LiveRun;
import com.welleren.smarthome.mian.relay.RelaySetUpActivity;
import com.welleren.smarthome.mian.scan.CaptureActivity;
import com.welleren.smarthome.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welleren.smarthome.TestSupport.answerPrompt;
import static com.welleren.smarthome.TestSupport.awaitMessage;
import static com.welleren.smarthome.TestSupport.enter;
import static com.welleren.smarthome.mian.live.LiveRun.DID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12, job 1: share a device from live view or the relay's settings. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The same DID goes into the stored device row and into the simulated device JSON so the two
     * match. relaySettings clicks row 0, so this must be the first listed device.
     */
    private static final String RELAY = "RLY-000001-TOSEE";

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        TestSupport.onWifi();
    }

    @After
    public void stopDevices() {
        // Replaces whatever devices the finished test configured, so none carry into the next
        // test.
        NativePlayer.load("{}");
    }

    /**
     * Callers call this again on each poll instead of keeping the result, because every prompt or
     * invite is a newer dialog.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Stores the relay and opens its settings from the device list. */
    private static RelaySetUpActivity relaySettings() {
        TestSupport.saveDevice(RELAY, "Door", 3, -1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the row's relay_set button only records the intent on the shadow of main. The
        // next line replays that intent into a real RelaySetUpActivity, because Robolectric does
        // not start it by itself.
        TestSupport.deviceList(main).getChildAt(0).findViewById(R.id.relay_set).performClick();
        return Robolectric.buildActivity(RelaySetUpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The listed users, " x" marking those with a delete button. */
    private static List<String> users(ShareActivity share) {
        RecyclerView list = share.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // Reads the attached rows in order. For example, an admin row with a hidden delete button
        // and a tom row with a visible one yield ["admin", "tom x"].
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.share_user)).getText()
                    + (row.findViewById(R.id.share_delete).getVisibility() == View.VISIBLE ? " x" : ""));
        }
        return rows;
    }

    /** Another phone: the picture of the QR code picked in its scan screen, then a connection. */
    private static DoorBell scanOnAnotherInstall(Bitmap qr) throws IOException {
        // Writes the QR as a PNG in the cache dir so the scan screen gets a file Uri, the same
        // kind of Uri a gallery pick would return.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "invite.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Changing the stored UUID makes the following scan and connection act as another phone.
        // The test later looks the user up under "second-phone".
        PrefsUtil.putString("UUID", "second-phone");
        // Granted up front so the scan screen's local-picture pick goes ahead without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        scan.findViewById(R.id.scan_with_local_img).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        // Answers the scan screen's pick-for-result with the picture's Uri, which completes the
        // round trip a real gallery would make.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Polls until the latest dialog is the nickname prompt, matched by its title text. The
        // null check comes first because other dialogs may lack an alert_title view.
        TestSupport.waitFor("the name prompt", () -> dialog().findViewById(R.id.alert_title) != null && scan.getString(R.string.dev_setup_nickname)
                .equals(((TextView) dialog().findViewById(R.id.alert_title)).getText().toString()));
        enter("Front");
        // The scan saved the device under DID, and this DoorBell is bound to that stored row.
        // Connecting it is what places the second phone among the device's users.
        DoorBell doorBell = new DoorBell(1);
        doorBell.mDevice = DeviceDbManager.getInstance().getDeviceByCode(DID);
        doorBell.connect();
        TestSupport.waitFor("the other phone connected", doorBell::isConnected);
        return doorBell;
    }

    @Test
    @Config(shadows = ShadowRgb565Bitmap.class)
    public void fromLiveViewInvitesAUserThatAnotherPhoneAddsAndRemovesThem() throws IOException {
        LiveRun.devices(",\"kbps\":1", null);
        // Opens the live player on the simulated doorbell that LiveRun.devices just configured.
        ActivityController<LivePlayerActivity> live = LiveRun.watch();
        live.get().findViewById(R.id.share).performClick();
        // The share button first raises a password prompt, answered here with 123456.
        answerPrompt("123456");
        // The share screen starts only after the answer is processed, so this polls with peek.
        // Peek leaves the intent in place for getNextStartedActivity to take.
        TestSupport.waitFor("the share screen", () -> shadowOf(live.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(live.get()).getNextStartedActivity();
        // Moves the player to the background, as happens when the share screen covers it.
        live.pause().stop();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // this phone logged in first, so it is the admin
        TestSupport.waitFor("the users", () -> users(share).equals(Arrays.asList("admin")));

        // Adding a user prompts for a name. After "tom" is entered, a dialog with the invite QR
        // appears.
        share.findViewById(R.id.share_add).performClick();
        enter("tom");
        TestSupport.waitFor("the invite code", () -> dialog().findViewById(R.id.img_qr_code) != null);
        Dialog invite = dialog();
        // Takes the bitmap that the invite dialog's image view draws, which is exactly what the
        // other phone will decode.
        Bitmap qr = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.img_qr_code)).getDrawable()).getBitmap();
        scanOnAnotherInstall(qr);
        // The device's users map is keyed by user id and holds the name, so the second install's
        // UUID now maps to tom.
        assertEquals("tom", NativePlayer.getDevice(DID).users.get("second-phone"));

        // Confirming the invite lets the list update. Tom appears with a delete button and the
        // admin without one.
        invite.findViewById(R.id.alert_confirm).performClick();
        TestSupport.waitFor("tom listed", () -> users(share).equals(Arrays.asList("admin", "tom x")));
        RecyclerView list = share.findViewById(R.id.recyclerView);
        // Row 1 is tom, in the order just checked.
        list.getChildAt(1).findViewById(R.id.share_delete).performClick();
        TestSupport.waitFor("tom removed", () -> users(share).equals(Arrays.asList("admin")));
        // Checks that the deletion reached the device, not only the list.
        assertFalse(NativePlayer.getDevice(DID).users.containsKey("second-phone"));
    }

    @Test
    public void fromRelaySettingsNeitherTheAdminNorThisPhoneCanBeRemoved() {
        // Seeds three users: the admin, a user whose id is this install's own UUID, and another
        // phone. Only ann should end up deletable.
        NativePlayer.load("{\"devices\":[{\"did\":\"" + RELAY + "\",\"type\":3,\"admin\":\"654321\",\"users\":["
                + "{\"name\":\"admin\",\"user_id\":\"phone-a\"},{\"name\":\"me\",\"user_id\":\"" + PrefsUtil.getString("UUID") + "\"},"
                + "{\"name\":\"ann\",\"user_id\":\"phone-c\"}]}]}");
        RelaySetUpActivity relay = relaySettings();
        answerPrompt("654321");
        relay.findViewById(R.id.relay_share).performClick();
        // relay_share starts ShareActivity for a result, so its intent comes from
        // getNextStartedActivityForResult.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(relay).getNextStartedActivityForResult().intent).setup().get();
        // Neither the admin row nor the row with this phone's UUID gets a delete button, so only
        // "ann x" carries the mark.
        TestSupport.waitFor("the users", () -> users(share).equals(Arrays.asList("admin", "me", "ann x")));
    }

    @Test
    public void aDeviceThatForbidsSharingGivesItsMessage() {
        // The device has an admin password of 654321 and no users, so the answer below does not
        // match it.
        NativePlayer.load("{\"devices\":[{\"did\":\"" + RELAY + "\",\"type\":3,\"admin\":\"654321\"}]}");
        RelaySetUpActivity relay = relaySettings();
        // a wrong password: the device takes no share calls from this phone
        answerPrompt("000000");
        relay.findViewById(R.id.relay_share).performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(relay).getNextStartedActivityForResult().intent).setup().get();
        // Instead of a list, the share screen reports share_forbidden.
        assertEquals(share.getString(R.string.share_forbidden), awaitMessage());
    }
}
