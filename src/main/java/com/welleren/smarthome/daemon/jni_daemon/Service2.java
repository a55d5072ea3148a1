package com.welleren.smarthome.daemon.jni_daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * Service1's twin in :process2. App hands its class name to the daemon configuration so each
 * process can bring the other back. The DPS_Service check stays in Service1 alone, so it never
 * runs twice.
 */
public class Service2 extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
