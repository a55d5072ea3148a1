package com.welleren.smarthome;

import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.push.FcmPushManager;
import com.welleren.smarthome.push.PushManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application and data folder but keeps the classes, so the
 * singletons the app builds once per process are cleared before each test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetProcess() {
        clear(EventBus.class, "defaultInstance");
        clear(DeviceDbManager.class, "instance");
        clear(FcmPushManager.class, "instance");
        clear(PushManager.class, "instance");
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
