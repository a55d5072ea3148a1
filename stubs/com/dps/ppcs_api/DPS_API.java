// Stand-in for the DPS P2P push library: the fallback push channel's subscriptions per DID and
// channel, and a push server a test or launcher drives through deliver().
package com.dps.ppcs_api;

import java.util.LinkedHashSet;
import java.util.Set;

public class DPS_API {

    /** The app's receiver of pushes. */
    public interface PushListener {
        void onPush(String message, String channel);
    }

    private static final Set<String> subs = new LinkedHashSet<>();
    private static PushListener listener;
    /** Set by DPS_Service while it runs; DPS_DeInitialize drops it until the service starts again. */
    static volatile boolean running;

    public static synchronized int DPS_Subscribe(String did, int channel) {
        subs.add(did + ":" + channel);
        return 0;
    }

    /** 0, or -1 when that DID and channel were not subscribed. */
    public static synchronized int DPS_UnSubscribe(String did, int channel) {
        return subs.remove(did + ":" + channel) ? 0 : -1;
    }

    public static synchronized int DPS_DeInitialize() {
        running = false;
        return 0;
    }

    public static synchronized void setPushListener(PushListener pushListener) {
        listener = pushListener;
    }

    /**
     * Pushes a message for a DID, as the push server would: the listener gets it once per channel
     * the DID is subscribed on, only while DPS_Service runs. Returns whether it was handed over.
     */
    public static boolean deliver(String did, String message) {
        PushListener receiver;
        Set<String> channels = new LinkedHashSet<>();
        synchronized (DPS_API.class) {
            receiver = listener;
            for (String s : subs) if (s.startsWith(did + ":")) channels.add(s.substring(did.length() + 1));
        }
        if (!running || receiver == null) return false;
        for (String channel : channels) receiver.onPush(message, channel);
        return !channels.isEmpty();
    }
}
