/*
 * Tracks the network state and reports each change to registered listeners. onReceive reads the
 * state again through DeviceUtils, compares it with the static netState, and tells every listener
 * only when the state differs. Registration, unregistration and delivery all use one static list
 * of strong references, so a listener stays reachable until it unregisters.
 */
package com.welleren.smarthome.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welleren.smarthome.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The CONNECTIVITY_ACTION receiver that App registers.
 */
public class StateChangeReceiver extends BroadcastReceiver {

    /**
     * The last known state, as DeviceUtils.getNetworkState gives it: 3 Wi-Fi, 4 mobile, 0 none.
     * Screens that read the state themselves store it here, so the same state is not reported to
     * them again.
     */
    public static int netState = 0;
    /**
     * The list is static and holds strong references, so an unregistered screen would stay in
     * memory and keep receiving calls.
     */
    private static final List<NetChangeListener> listeners = new ArrayList<>();

    public interface NetChangeListener {
        void onNetStateChanged(int state);
    }

    public static void regNetChangeListener(NetChangeListener listener) {
        // The contains check stops double registration, so a listener is told only once for each
        // change.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void unRegNetChangeListener(NetChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the main thread, like the registrations, and tells the listeners only when the
     * state changed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int state = DeviceUtils.getNetworkState();
        // Repeated broadcasts for the same state are dropped. For example, two Wi-Fi broadcasts in
        // a row give 3 both times, so the second one tells nobody.
        if (state == netState) return;
        netState = state;
        // A copy, so a listener may unregister while it is told.
        for (NetChangeListener listener : new ArrayList<>(listeners)) {
            listener.onNetStateChanged(state);
        }
    }
}
