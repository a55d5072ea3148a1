/*
 * Subscribes and unsubscribes devices for DPS push. It is a lazily created singleton. Every
 * DPS_API call runs on one background thread, so the calls leave the caller's thread and run one
 * at a time, in the order they were queued. A subscribe followed by an unsubscribe for the same
 * device therefore reaches DPS in that order. Return codes are only logged, and nothing is
 * retried.
 */
package com.welleren.smarthome.push;

import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.util.LogUtil;
import com.dps.ppcs_api.DPS_API;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The DPS push channel's twin of FcmPushManager: subscribes and unsubscribes devices by DID and
 * push channel. DPS takes no server region and keeps its own subscriptions, so serverType and
 * isCheck only keep the callers' FcmPushManager signature.
 */
public class PushManager {

    private static PushManager instance;
    /**
     * A single-thread executor keeps the subscribe and unsubscribe calls in order. It is never
     * shut down, so the thread lives as long as the singleton.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private PushManager() {
    }

    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /**
     * Devices with deviceMode 1 are skipped, as FcmPushManager does.
     */
    public void subscribe(List<Device> devices, int serverType, boolean isCheck) {
        // A copy, so the caller's list may change after the task is queued.
        final List<Device> list = new ArrayList<>(devices);
        executor.execute(() -> {
            for (Device device : list) {
                // The deviceMode check runs on the background thread for each device. unsubscribe
                // makes its check on the caller's thread before queuing.
                if (device.deviceMode == 1) continue;
                int ret = DPS_API.DPS_Subscribe(device.getDevCode(), device.getPushEventCH());
                LogUtil.logInfo("PushDPS", "subscribe DID:" + device.getDevCode() + ", EventCH:" + device.getPushEventCH() + " ret : " + ret);
            }
        });
    }

    public void unsubscribe(Device device, int serverType) {
        // A device with deviceMode 1 queues nothing.
        if (device.deviceMode == 1) return;
        executor.execute(() -> {
            int ret = DPS_API.DPS_UnSubscribe(device.getDevCode(), device.getPushEventCH());
            LogUtil.logInfo("PushDPS", "unsubscribe DID:" + device.getDevCode() + ", EventCH:" + device.getPushEventCH() + " ret : " + ret);
        });
    }
}
