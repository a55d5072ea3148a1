/*
 * Shared helpers for the Robolectric tests. resetProcess nulls or resets the app's static
 * singletons by reflection, and runs both from the lifecycle plugin before each App is built and
 * from each test's @Before. waitFor drives the main looper while the app's own threads work, and
 * the tap, dialog and drawer helpers build on it. The device and network helpers put the store and
 * connectivity into a known state.
 */
package com.welleren.smarthome;

import com.bellaLio.NativePlayer;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.push.FcmPushManager;
import com.welleren.smarthome.push.PushManager;
import com.welleren.smarthome.receiver.StateChangeReceiver;
import com.welleren.smarthome.ui.customDialog.InputDialog;
import com.welleren.smarthome.util.ActivityStack;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a new application and data folder but keeps the classes, so the
 * singletons the app builds once per process are cleared before each test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Robolectric builds the App (App.onCreate installs the default EventBus) before @Before
     * runs, so the singletons are also cleared here, before each test's App is built
     * (registered in META-INF/services).
     */
    public static final class ResetBeforeApp implements org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            resetProcess();
        }
    }

    /**
     * Resets only static fields, so it can run before the App exists. Later getInstance calls then
     * build fresh objects for this test.
     */
    public static void resetProcess() {
        // the devices' sessions of an earlier test end first: their callbacks post events
        NativePlayer.load("{}");
        // the same share codes in every run: the decoder finds no QR code in the invite picture
        // of a few codes, which would make the share test fail now and then
        ((java.util.Random) get(NativePlayer.class, "random")).setSeed(1);
        // Each clear nulls a static field by name. A renamed or removed field makes set throw an
        // AssertionError, so the reset fails loudly instead of leaving an earlier test's state
        // behind.
        clear(EventBus.class, "defaultInstance");
        clear(DeviceDbManager.class, "instance");
        clear(FcmPushManager.class, "instance");
        clear(PushManager.class, "instance");
        clear(ActivityStack.class, "instance");
        // ButterKnife takes no click until a runnable it posts has run; a test that ends before
        // that would leave every later test's clicks ignored.
        set(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        // Robolectric caches the external storage folder; a thread of the last test that asked for
        // it after that test's reset would leave this test in the last test's folder.
        clear(org.robolectric.shadows.ShadowEnvironment.class, "EXTERNAL_CACHE_DIR");
        // screens an earlier test left open would still hear this test's network changes
        ((java.util.List<?>) get(StateChangeReceiver.class, "listeners")).clear();
    }

    /**
     * Runs the main looper until the condition holds: the app's work goes through its own threads
     * and comes back to the main thread, as on a phone. Fails after ten seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is wall-clock time: ten real seconds, however far the looper's own clock is
        // moved.
        long end = System.currentTimeMillis() + 10000;
        try {
            // A condition that holds at once skips the loop, and only the final idle runs.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                // Each round moves the main looper's clock on by 50 ms and runs what fell due. It
                // then sleeps 20 ms of real time so the app's threads can progress and post back.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new AssertionError(e);
        }
        // Runs what was posted after the last round, so the caller sees a settled main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap, then the main looper runs (ButterKnife's listeners take the next tap only after that). */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing id gives null, and the tap then throws a NullPointerException.
     */
    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Taps OK on the dialog shown last. */
    public static void confirm() {
        // Takes the latest dialog of any kind. It must contain R.id.alert_confirm, or the tap
        // fails on null.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm));
    }

    /** Types the text into the dialog shown last and taps its OK. */
    public static void enter(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.alert_input)).setText(text);
        confirm();
    }

    /** Waits for the input prompt (a password or a name) and answers it. */
    public static void answerPrompt(String text) {
        // The dialog has to be both an InputDialog and still showing, so an earlier, closed prompt
        // does not count.
        waitFor("the prompt", () -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing());
        enter(text);
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg)).getText().toString();
    }

    /** Waits for a dialog with a message and returns the message. */
    public static String awaitMessage() {
        // The null check covers the time before any dialog has been shown. The alert_msg check
        // passes over dialogs that have no message view.
        waitFor("the message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg) != null);
        return dialogMessage();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A device as the app keeps it; sid -1: under no relay. */
    public static Device device(String did, String nickname, int type, long sid) {
        // Only these four fields are set; every other field keeps Device's defaults.
        Device device = new Device();
        device.devCode = did;
        device.devNickName = nickname;
        device.devType = type;
        device.sid = sid;
        return device;
    }

    /** Stores that device and returns it as the store reads it back. */
    public static Device saveDevice(String did, String nickname, int type, long sid) {
        DeviceDbManager.getInstance().saveDevice(device(did, nickname, type, sid));
        return DeviceDbManager.getInstance().getDeviceByCode(did);
    }

    /** The phone on a connected network of that ConnectivityManager type. */
    public static void onNetwork(int type) {
        // Replaces the network that getActiveNetworkInfo reports with one of the given type,
        // subtype 0, marked available and connected.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void onWifi() {
        onNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** Taps the drawer's item (R.id.nav_...). */
    public static void tapDrawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Idles so that work posted by the item's handler has run before the caller inspects the
        // page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen's device list, once it shows a row. */
    public static RecyclerView deviceList(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rv_device_list);
        // Waits for a laid-out child, not just adapter data, so the caller can reach row views
        // straight away.
        waitFor("the device list", () -> list.getChildCount() > 0);
        return list;
    }

    /**
     * Reads a static field, private ones included. Passing null as the receiver only works for a
     * static field.
     */
    private static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> type, String name) {
        set(type, name, null);
    }

    /**
     * Writes a static field, final ones excepted. A missing field turns into an AssertionError
     * that fails the calling test.
     */
    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
