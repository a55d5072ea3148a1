/*
 * Adds devices by picking a picture of a QR code in the scan screen. The picture is generated here
 * with ZXing and written with ImageIO. The tests cover three code forms: JSON with an encrypted
 * did and a type, a key=value form with fields c, d, n, t and an optional s, and a plain dashed
 * id. They also cover unreadable pictures, foreign text, reordered fields, and the camera
 * reopening after a pause. pick builds the scan screen and answers its gallery request, nameIt
 * answers the nickname prompt, and stored checks the saved row.
 */
package com.welleren.smarthome.mian.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.PopupWindow;

import com.bellaLio.DoorBell;
import com.bellaLio.NativePlayer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ndt.ppcs_api.EncDec;
import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.ui.customDialog.MessageDialog;
import com.welleren.smarthome.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.welleren.smarthome.TestSupport.answerPrompt;
import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.TestSupport.confirm;
import static com.welleren.smarthome.TestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrCodeAddTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        // Camera is for the preview test and storage is for reading the picked pictures. Both are
        // granted so no permission request interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The DID as the device's QR code carries it, encrypted with the app's key. */
    private static String encrypted(String did) {
        // The cipher writes into a fixed 128-byte buffer. trim then drops the unused trailing zero
        // bytes, since String.trim removes characters up to U+0020.
        byte[] out = new byte[128];
        new EncDec().encrypt("YOUR_DID_KEY".getBytes(), did.getBytes(), out, out.length);
        return new String(out).trim();
    }

    /** A PNG picture in the app's cache, holding the QR code of that text (null: none). */
    private static Uri picture(String qrText) throws Exception {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // A null text leaves code null, so every pixel is white and the picture holds no code to
        // read.
        BitMatrix code = qrText == null ? null : new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 300, 300);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++)
                image.setRGB(x, y, code != null && code.get(x, y) ? 0 : 0xFFFFFF);
        // createTempFile gives each picture its own name, so repeated picks in one test never
        // reuse an earlier file.
        File file = File.createTempFile("code", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /** Opens the scan screen and picks the picture of that code from the gallery. */
    private static CaptureActivity pick(Intent start, String qrText) throws Exception {
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();
        click(scan.findViewById(R.id.scan_with_local_img));
        Intent gallery = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Answers the gallery request with the picture, as the system picker would.
        shadowOf(scan).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture(qrText)));
        return scan;
    }

    private static void nameIt(CaptureActivity scan, String nickname) {
        answerPrompt(nickname);
        // Once the device is named, the scan screen finishes.
        assertTrue(scan.isFinishing());
    }

    private static Device stored(String did, String nickname, int type, int channel) {
        Device device = DeviceDbManager.getInstance().getDeviceByCode(did);
        assertEquals(nickname, device.devNickName);
        assertEquals(type, device.devType);
        assertEquals(channel, device.pushEventCH);
        // Every device added by a scan here is stored with sid -1.
        assertEquals(-1L, (long) device.sid);
        return device;
    }

    @Test
    public void addsTheDeviceOfAQrPictureInEachForm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The + button opens a popup menu whose two items load asynchronously. Item 1 starts the
        // scan screen, and its intent is reused for every pick below.
        click(main.findViewById(R.id.tool_add));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView items = menu.getContentView().findViewById(R.id.trm_recyclerview);
        TestSupport.waitFor("the + menu", () -> items.getChildCount() == 2);
        click(items.getChildAt(1));
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), start.getComponent().getClassName());

        // JSON form: the device is stored with type 2 and channel 0, and the raw text is kept in
        // prefs under the DID.
        String json = "{\"did\":\"" + encrypted("QRA-123456-TOSEE") + "\",\"type\":2}";
        nameIt(pick(start, json), "Garden");
        stored("QRA-123456-TOSEE", "Garden", 2, 0);
        assertEquals(json, PrefsUtil.getString("QRA-123456-TOSEE"));

        // Share form: n names the user, c is the share code, and s=1 gives channel 1. The device
        // is stored as type 1, and the raw text is again kept in prefs.
        String shared = "c=ab12&d=" + encrypted("QRB-654321-TOUSA") + "&n=tom&t=1&s=1";
        nameIt(pick(start, shared), "Gate");
        Device gate = stored("QRB-654321-TOUSA", "Gate", 1, 1);
        assertEquals(shared, PrefsUtil.getString("QRB-654321-TOUSA"));
        // the share code gets this phone in when it connects
        NativePlayer.load("{\"devices\":[{\"did\":\"QRB-654321-TOUSA\",\"users\":[{\"name\":\"admin\",\"user_id\":\"owner\"}]}]}");
        // Gives the device the code ab12 for tom. Connecting with the stored row hands the code
        // over, and the device adds a user named tom.
        NativePlayer.getDevice(gate.devCode).codes.put("ab12", "tom");
        DoorBell bell = new DoorBell(1);
        bell.mDevice = gate;
        bell.connect();
        TestSupport.waitFor("the share code taken", () -> NativePlayer.getDevice(gate.devCode).users.containsValue("tom"));
        bell.destroy();

        // an old code without a channel field: channel 0, whatever its code starts with
        String old = "c=12&d=" + encrypted("QRC-777777-TOSEE") + "&n=ann&t=1";
        nameIt(pick(start, old), "Shed");
        stored("QRC-777777-TOSEE", "Shed", 1, 0);

        // the plain code: an empty name takes its middle part
        nameIt(pick(start, "4-e78042-6347"), "");
        stored("4-e78042-6347", "e78042", 1, 0);
    }

    @Test
    public void anUnreadablePictureOrAForeignCodeShowsTheError() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        // With no code in the picture, the screen shows the qrcode_tip_failure toast.
        pick(start, null);
        TestSupport.waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qrcode_tip_failure), ShadowToast.getTextOfLatestToast());

        // "hello" decodes but matches no known form, so a qr_error dialog appears and confirming
        // it finishes the scan screen.
        CaptureActivity scan = pick(start, "hello");
        TestSupport.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals(scan.getString(R.string.qr_error), dialogMessage());
        confirm();
        assertTrue(scan.isFinishing());

        // the old code's fields out of their order
        scan = pick(start, "t=1&c=12&n=ann&d=" + encrypted("QRC-777777-TOSEE"));
        // The poll waits until the error dialog is showing, not just created.
        TestSupport.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(scan.getString(R.string.qr_error), dialogMessage());
        // No device was saved from the rejected code.
        assertEquals(0, DeviceDbManager.getInstance().getAllUnboundDevices().size());
    }

    @Test
    public void theCameraOpensAgainAfterAPauseThatKeepsItsSurface() {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        SurfaceView preview = controller.get().findViewById(R.id.capture_preview_view);
        SurfaceHolder holder = preview.getHolder();
        // The test calls each registered surface callback by hand, so the screen sees a created
        // 300x300 surface and opens the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 300, 300);
        }
        assertTrue(controller.get().getCameraManager().isOpen());
        // a prompt over the scan screen pauses it; the surface stays
        controller.pause().resume();
        assertTrue(controller.get().getCameraManager().isOpen());
        // Runs the screen to destroy so the camera manager is released at the end.
        controller.pause().stop().destroy();
    }
}
