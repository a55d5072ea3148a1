// Stand-in for the DPS P2P library's push service: a plain Android service whose running state
// DPS_API reads, so pushes reach the app only while it runs.
package com.dps.ppcs_api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DPS_Service extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        DPS_API.running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        DPS_API.running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
