/*
 * Exercises the bell's settings screens opened from live view: the password prompt, the switches,
 * the slider and record-length screens, the product info screen, and refusals. Each test loads a
 * bell status, opens live view with openLive, then calls openSettings, which answers the prompt
 * and builds DeviceSetUpActivity from the intent live view started for a result. Child screens are
 * built the same way with child, and their results are handed back with back, because each
 * activity here is built on its own. Every change is checked twice: on NativePlayer's status
 * object and in the device store.
 */
package com.welleren.smarthome.mian.live.setup;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.ShadowRgb565Bitmap;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.mian.live.LivePlayerActivity;
import com.welleren.smarthome.mian.live.LiveRun;
import com.welleren.smarthome.ui.customDialog.InputDialog;
import com.welleren.smarthome.util.DeviceUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.welleren.smarthome.TestSupport.answerPrompt;
import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.TestSupport.confirm;
import static com.welleren.smarthome.TestSupport.dialogMessage;
import static com.welleren.smarthome.TestSupport.enter;
import static com.welleren.smarthome.TestSupport.text;
import static com.welleren.smarthome.mian.live.LiveRun.DID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the device settings, from the settings button of live view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRgb565Bitmap.class)
public class DeviceSettingsTest {
    /**
     * Set by openLive; every helper that reads live needs openLive to have run first.
     */
    private ActivityController<LivePlayerActivity> live;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        TestSupport.onWifi();
    }

    @After
    public void tearDown() {
        NativePlayer.load("{}");
    }

    /** The bell with that status, stored as "Door". */
    private static void load(String status) {
        // status must be a JSON object literal; it becomes the bell's status field.
        LiveRun.devices(",\"status\":" + status, null);
    }

    private static JSONObject onDevice() {
        return NativePlayer.getDevice(DID).st;
    }

    private static Device stored() {
        return DeviceDbManager.getInstance().getDeviceByCode(DID);
    }

    private void openLive() {
        live = LiveRun.tap(LiveRun.main(), R.id.device_image);
        // The settings button is enabled only while video plays, so this also waits for the
        // stream.
        TestSupport.waitFor("live video", () -> live.get().findViewById(R.id.device_set).isEnabled());
        // Drops the activities started so far, so later checks see only what the settings button
        // starts.
        shadowOf(live.get()).clearNextStartedActivities();
    }

    /** Taps the settings button and answers the password prompt. */
    private void askSettings(String password) {
        click(live.get(), R.id.device_set);
        answerPrompt(password);
    }

    /** Opens the settings with the admin password; live view goes to the background, as on a phone. */
    private DeviceSetUpActivity openSettings() {
        askSettings("123456");
        return settings();
    }

    private DeviceSetUpActivity settings() {
        DeviceSetUpActivity setup = child(live.get(), DeviceSetUpActivity.class);
        live.pause().stop();
        // The memory card total fills in once the device's settings have arrived, so an empty text
        // means they have not.
        TestSupport.waitFor("the device's settings", () -> text(setup, R.id.tv_sdTotal).length() > 0);
        return setup;
    }

    private static <T extends Activity> T child(Activity parent, Class<T> type) {
        // getNextStartedActivityForResult gives null when nothing was started, and reading its
        // intent then throws, so call this only after the click that opens the child.
        return Robolectric.buildActivity(type, shadowOf(parent).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Hands the finished child's result back to the screen that opened it. */
    private static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // The child's own intent stands for the request, and the result code and data are the ones
        // the child set before finishing.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Drags the slider to the value and lets go. */
    private static void seek(Activity seekScreen, int progress) {
        SeekBar bar = seekScreen.findViewById(R.id.dev_setup_seek);
        // Calling the listener's start and stop around setProgress reproduces a drag, so code that
        // waits for the finger to lift also runs.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static boolean checked(RecyclerView list, int row) {
        // Reads the check state of a row's item view; only rows already laid out as children can
        // be read.
        return ((CheckedTextView) list.getChildAt(row).findViewById(R.id.rec_time_item)).isChecked();
    }

    @Test
    public void adminPasswordOpensSettingsWhoseSwitchesChangeDeviceAndStore() {
        load("{\"utn_open\":0}");
        openLive();
        // A wrong password shows a toast and starts no settings screen.
        askSettings("000000");
        assertEquals(live.get().getString(R.string.connect_device_pwd_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(live.get()).getNextStartedActivityForResult());

        DeviceSetUpActivity setup = openSettings();
        Switch led = setup.findViewById(R.id.switch_setup_led), lowPower = setup.findViewById(R.id.switch_setup_dtimOn),
                light = setup.findViewById(R.id.switch_light_sensitivity), ring = setup.findViewById(R.id.switch_ring_volume),
                usb = setup.findViewById(R.id.switch_usb_mode);
        // The status gives only utn_open, so the other switches show the states used when a value
        // is absent: LED, light and ring on, low power off.
        assertTrue(led.isChecked() && !lowPower.isChecked() && light.isChecked() && ring.isChecked() && !usb.isChecked());
        // 15s is the record length shown when the status has no rec_on.
        assertEquals("15s", text(setup, R.id.sdcard_rec_text));

        // each switch changes the device, then the store
        click(led);
        assertEquals(false, onDevice().opt("led_on"));
        assertFalse(stored().ledOn);
        click(lowPower);
        assertEquals(true, onDevice().opt("low_power_mode"));
        assertTrue(stored().dtimOn);
        click(light);
        // Light sensitivity and ring volume are switched off as the number 0, not as false.
        assertEquals(0, onDevice().opt("light_sensitivity"));
        assertEquals(0, stored().light);
        click(ring);
        assertEquals(0, onDevice().opt("ring_volume"));
        assertEquals(0, stored().ringVolume);

        // a setting the device refuses turns its switch back
        onDevice().remove("led_on");
        click(led);
        assertFalse(led.isChecked());
        assertEquals(setup.getString(R.string.p2p_operate_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(stored().ledOn);

        // USB mode asks first, then sends live view away with "exit"
        click(usb);
        confirm();
        assertEquals(1, onDevice().opt("utn_open"));
        assertEquals(1, stored().utnOpen);
        // The second confirm comes after the change is stored and closes settings with a result
        // that back hands to live view, which then finishes too.
        confirm();
        back(live.get(), setup);
        assertTrue(live.get().isFinishing());
    }

    @Test
    public void seekAndRecordLengthScreensAndSdCardFormat() {
        // Sizes are divided by 1048576: the total is 7782400 / 1048576 = 7.42 GB, and tv_sdUser
        // shows the free space, (7782400 - 1048576) / 1048576 = 6.42 GB.
        load("{\"sd_total\":7782400,\"sd_used\":1048576}");
        openLive();
        DeviceSetUpActivity setup = openSettings();
        assertEquals("7.42 GB", text(setup, R.id.tv_sdTotal));
        assertEquals("6.42 GB", text(setup, R.id.tv_sdUser));

        click(setup, R.id.text_pir_sensitivity);
        DeviceSetUpSeekActivity pir = child(setup, DeviceSetUpSeekActivity.class);
        // The PIR screen shows a word for its level, while the volume screen below shows the
        // number.
        assertEquals(setup.getString(R.string.middle), text(pir, R.id.vaule));
        seek(pir, 3);
        click(pir, R.id.return_back);
        back(setup, pir);

        click(setup, R.id.text_intercom_volume);
        DeviceSetUpSeekActivity intercom = child(setup, DeviceSetUpSeekActivity.class);
        assertEquals("5", text(intercom, R.id.vaule));
        seek(intercom, 8);
        click(intercom, R.id.return_back);
        back(setup, intercom);

        click(setup, R.id.text_sdcard_rec);
        DeviceSetUpRecTimeActivity rec = child(setup, DeviceSetUpRecTimeActivity.class);
        RecyclerView times = rec.findViewById(R.id.recyclerView);
        // Four record lengths are listed, and the row at index 2 is 30s.
        TestSupport.waitFor("the record lengths", () -> times.getChildCount() == 4);
        click(times.getChildAt(2).findViewById(R.id.rec_time_item));
        back(setup, rec);
        assertEquals("30s", text(setup, R.id.sdcard_rec_text));

        assertEquals(3, onDevice().optInt("pir_on"));
        assertEquals(8, onDevice().optInt("intercom_volume"));
        assertEquals(30, onDevice().optInt("rec_on"));
        Device stored = stored();
        assertTrue(stored.pir == 3 && stored.intercomVolume == 8 && stored.recorderOn == 30);

        click(setup, R.id.text_format_sdcard);
        confirm();
        assertEquals(setup.getString(R.string.dev_setup_format_sdcard_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(0, onDevice().optInt("sd_used"));
        // After formatting, used space is 0, so the free space equals the total.
        assertEquals("7.42 GB", text(setup, R.id.tv_sdUser));

        // the password is kept: the next visit opens the settings without asking
        click(setup, R.id.return_back);
        // The settings result reaches live view before it restarts and resumes.
        back(live.get(), setup);
        live.restart().resume();
        click(live.get(), R.id.device_set);
        // Peeking leaves the intent in the queue for settings() to take, and a prompt answered
        // here would not be seen.
        TestSupport.waitFor("the settings", () -> shadowOf(live.get()).peekNextStartedActivityForResult() != null);
        // Fails only if a password prompt is the latest dialog and is still showing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing());
        settings();
    }

    @Test
    public void productInfoRenamesUpgradesAndSyncsTheTimeZone() {
        load("{\"upg_ver\":\"V1.0.DB01.0002\"}");
        openLive();
        DeviceSetUpActivity setup = openSettings();
        click(setup, R.id.text_product_info);
        DeviceSetUpInfoActivity info = child(setup, DeviceSetUpInfoActivity.class);
        // The info screen shows the middle part of the bell's id, "123456".
        assertEquals("123456", text(info, R.id.tv_dev_did_num));
        assertEquals("Door", text(info, R.id.tv_dev_nickName));
        assertEquals("V1.0.DB01.0001", text(info, R.id.tv_dev_FWVER));
        // The status sets no tz, so the screen shows UTC.
        assertEquals("UTC", text(info, R.id.tv_time_zone));

        click(info, R.id.tv_dev_nickName);
        enter("Porch");

        click(info, R.id.upgrade_time_zone);
        confirm();
        String phoneZone = DeviceUtils.getTimeZone();
        assertEquals(phoneZone, onDevice().optString("tz"));
        assertEquals(phoneZone, text(info, R.id.tv_time_zone));

        // Confirming the upgrade makes upg_ver the bell's sw_ver, and the screen shows it at once.
        click(info, R.id.upgrade_dev_FWVER);
        confirm();
        assertEquals("V1.0.DB01.0002", onDevice().optString("sw_ver"));
        assertEquals("V1.0.DB01.0002", text(info, R.id.tv_dev_FWVER));
        // This confirm closes the info screen, whose result back then hands to settings.
        confirm();
        back(setup, info);

        // the settings screen stores the device and hands live view the new name, then "exit"
        Device stored = stored();
        // The name, zone and version changed on the info screen are all in the store once its
        // result has reached settings.
        assertEquals("Porch", stored.devNickName);
        assertEquals(phoneZone, stored.timeZone);
        assertEquals("V1.0.DB01.0002", stored.softwareVersion);
        back(live.get(), setup);
        // The toolbar shows the new name even though live view is finishing.
        assertEquals("Porch", text(live.get(), R.id.toolbar_title));
        assertTrue(live.get().isFinishing());
    }

    @Test
    public void refusedSettingsSliderAndUpgrade() throws Exception {
        load("{\"upg_ver\":\"V1.0.DB01.0002\",\"device_mode\":1}");
        openLive();
        // another phone is logged in to the bell: no settings
        int other = LiveRun.otherPhone();
        click(live.get(), R.id.device_set);
        TestSupport.waitFor("the refusal", () -> live.get().getString(R.string.set_error_many_prople).equals(ShadowToast.getTextOfLatestToast()));
        // The other phone disconnects so that the settings can open below.
        NativePlayer.disConnectPlayer(other);

        DeviceSetUpActivity setup = openSettings();
        // a volume the device refuses puts the slider back
        onDevice().remove("intercom_volume");
        click(setup, R.id.text_intercom_volume);
        DeviceSetUpSeekActivity intercom = child(setup, DeviceSetUpSeekActivity.class);
        seek(intercom, 9);
        assertEquals(5, ((SeekBar) intercom.findViewById(R.id.dev_setup_seek)).getProgress());
        assertEquals("5", text(intercom, R.id.vaule));
        click(intercom, R.id.return_back);
        back(setup, intercom);
        assertEquals(5, stored().intercomVolume);

        // so does a refused sensitivity on a bell in mode 1, whose bar starts at level 1
        onDevice().remove("pir_on");
        click(setup, R.id.text_pir_sensitivity);
        DeviceSetUpSeekActivity pir = child(setup, DeviceSetUpSeekActivity.class);
        // The refusal returns the bar to 1, which this bell shows as middle.
        seek(pir, 0);
        assertEquals(1, ((SeekBar) pir.findViewById(R.id.dev_setup_seek)).getProgress());
        assertEquals(setup.getString(R.string.middle), text(pir, R.id.vaule));
        click(pir, R.id.return_back);
        back(setup, pir);

        // a record length the device refuses keeps the screen open, checked at the device's length
        onDevice().remove("rec_on");
        click(setup, R.id.text_sdcard_rec);
        DeviceSetUpRecTimeActivity refused = child(setup, DeviceSetUpRecTimeActivity.class);
        RecyclerView lengths = refused.findViewById(R.id.recyclerView);
        // checked reads only rows that are laid out, which the wait for four children ensures.
        TestSupport.waitFor("the record lengths", () -> lengths.getChildCount() == 4);
        click(lengths.getChildAt(3).findViewById(R.id.rec_time_item));
        assertFalse(refused.isFinishing());
        assertTrue(checked(lengths, 1) && !checked(lengths, 3));
        click(refused, R.id.return_back);
        back(setup, refused);

        // an upgrade the bell refuses on a low battery
        click(setup, R.id.text_product_info);
        DeviceSetUpInfoActivity info = child(setup, DeviceSetUpInfoActivity.class);
        // Battery 2 is set after the info screen opens and before the upgrade, so the bell refuses
        // at the moment of upgrading.
        onDevice().put("battery", 2);
        click(info, R.id.upgrade_dev_FWVER);
        confirm();
        assertEquals("V1.0.DB01.0001", onDevice().optString("sw_ver"));
        assertEquals(info.getString(R.string.dev_upgrade_lowpower), dialogMessage());
        // The settings screen is still registered on EventBus after the refused upgrade.
        assertTrue(EventBus.getDefault().isRegistered(setup));
    }
}
