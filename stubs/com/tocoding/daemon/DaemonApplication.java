// Stand-in for the daemon library's DaemonApplication (not served): keeps the configurations the app
// returns and starts each configured service, which Android runs in the process its manifest entry
// names. No native watchdog restarts them.
package com.tocoding.daemon;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

public abstract class DaemonApplication extends Application {
    private DaemonConfigurations configurations;

    protected abstract DaemonConfigurations getDaemonConfigurations();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        attachBaseContextByDaemon(base);
    }

    public void attachBaseContextByDaemon(Context base) {
        configurations = getDaemonConfigurations();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (configurations == null) return;
        for (DaemonConfigurations.DaemonConfiguration configuration : new DaemonConfigurations.DaemonConfiguration[]{
                configurations.persistentConfig, configurations.assistantConfig}) {
            try {
                startService(new Intent().setClassName(this, configuration.serviceName));
            } catch (RuntimeException e) {
                // Android 8+ refuses to start a service while the app is in the background.
            }
        }
    }
}
