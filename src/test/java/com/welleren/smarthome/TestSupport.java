package com.welleren.smarthome;

import com.bellaLio.NativePlayer;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.push.FcmPushManager;
import com.welleren.smarthome.push.PushManager;
import com.welleren.smarthome.util.ActivityStack;

import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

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

    public static void resetProcess() {
        // the devices' sessions of an earlier test end first: their callbacks post events
        NativePlayer.load("{}");
        clear(EventBus.class, "defaultInstance");
        clear(DeviceDbManager.class, "instance");
        clear(FcmPushManager.class, "instance");
        clear(PushManager.class, "instance");
        clear(ActivityStack.class, "instance");
        // ButterKnife takes no click until a runnable it posts has run; a test that ends before
        // that would leave every later test's clicks ignored.
        set(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
    }

    /**
     * Runs the main looper until the condition holds: the app's work goes through its own threads
     * and comes back to the main thread, as on a phone. Fails after ten seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clear(Class<?> type, String name) {
        set(type, name, null);
    }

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
