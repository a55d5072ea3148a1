/*
 * An empty broadcast receiver, named with Service2 for the ":process2" entry in
 * App.getDaemonConfigurations.
 */
package com.welleren.smarthome.daemon.jni_daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver2 extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
