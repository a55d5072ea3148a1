/*
 * Keeps DPS_Service coming back while "ISFCMOK" is false. On creation it schedules a persisted
 * periodic AliveJobService job on API 21 and later, or a repeating wake-up alarm that starts
 * DPS_Service on older releases. When the service ends or its task is removed, onEnd reads the
 * flag again and either starts DPS_Service or cancels the job or alarm and stops DPS_Service.
 */
package com.welleren.smarthome.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.welleren.smarthome.util.UiUtil;
import com.dps.ppcs_api.DPS_Service;

import net.grandcentrix.tray.AppPreferences;

/**
 * 用于守护其他进程
 */
public class WatchDogService extends Service {

    private JobScheduler scheduler;
    /**
     * This value is both the job id and the alarm's request code, so scheduling again replaces the
     * same job or updates the same PendingIntent.
     */
    static final int HASH_CODE = 2;
    static final int INTERVAL_WAKE_UP = 1000 * 60 * 5;// 默认间隔时间为5分钟
    /**
     * It is static so that onEnd can cancel an alarm that create set in an earlier instance in the
     * same process.
     */
    static PendingIntent sPendingIntent;

    void create() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Scheduling is skipped while AliveJobService has a live instance recorded.
                if (!AliveJobService.isJobServiceAlive()) {
                    JobInfo.Builder builder = new JobInfo.Builder(HASH_CODE, new ComponentName(UiUtil.getContext(), AliveJobService.class));
                    builder.setPeriodic(INTERVAL_WAKE_UP);
                    // On API 24 and later the second setPeriodic call overrides the first, so the
                    // 5-minute period becomes the platform's minimum period and flex window.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
                    }
                    builder.setPersisted(true);
                    scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    scheduler.schedule(builder.build());
                }
            } else {
                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(UiUtil.getContext(), DPS_Service.class);
                sPendingIntent = PendingIntent.getService(UiUtil.getContext(), HASH_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The first alarm fires 5 minutes from now and then every 5 minutes after that,
                // waking the device.
                manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_WAKE_UP, INTERVAL_WAKE_UP, sPendingIntent);
            }
            // The DPS_Service component is enabled on every run, and DONT_KILL_APP keeps this app
            // running through the change. Any exception in create is swallowed.
            getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), DPS_Service.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences appPreferences = new AppPreferences(UiUtil.getContext());
        boolean isFcmOk = appPreferences.getBoolean("ISFCMOK", false);
        if(!isFcmOk) {
            create();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed, which
        // runs onCreate and create again.
        return START_STICKY;
    }

    void onEnd() {
        AppPreferences appPreferences = new AppPreferences(UiUtil.getContext());

        boolean isFcmOk = appPreferences.getBoolean("ISFCMOK", false);
        if (!isFcmOk) {

            try {
                startService(new Intent(UiUtil.getContext(), DPS_Service.class));
            } catch (Exception e) {}

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // scheduler is set only when create scheduled a job in this instance, and
                // cancelAll drops every job of the app, not only HASH_CODE.
                if (scheduler != null) {
                    scheduler.cancelAll();
                }
            } else {
                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                manager.cancel(sPendingIntent);
            }

            try {
                UiUtil.getContext().stopService(new Intent(UiUtil.getContext(), DPS_Service.class));
            } catch (Exception e) {}
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        onEnd();
    }

    @Override
    public void onDestroy() {
        onEnd();
    }
}
