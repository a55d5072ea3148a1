/*
 * Sets up process-wide state when the application starts, and ends and restarts the process when
 * memory is tight. onCreate fills the static context, handler and thread fields, installs
 * CrashHandler, makes sure a "UUID" preference exists, registers a connectivity receiver, installs
 * the default EventBus, sends DPS pushes to PushNotificationHandler and starts MobSDK.
 * onTrimMemory and CrashHandler use the same pattern: set an AlarmManager restart 500 ms ahead,
 * then kill the process. The "ISFCMOK" preference is also read by the daemon services, and it
 * decides whether DPS_Service is brought back.
 */
package com.welleren.smarthome.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.PrefsUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.daemon.jni_daemon.Receiver1;
import com.welleren.smarthome.daemon.jni_daemon.Receiver2;
import com.welleren.smarthome.daemon.jni_daemon.Service1;
import com.welleren.smarthome.daemon.jni_daemon.Service2;
import com.welleren.smarthome.push.PushNotificationHandler;
import com.welleren.smarthome.receiver.StateChangeReceiver;
import com.dps.ppcs_api.DPS_API;
import com.dps.ppcs_api.DPS_Service;
import com.mob.MobSDK;
import com.ndt.ppcs_api.NDT_API;
import com.bellaLio.DoorBell;
import com.tocoding.daemon.DaemonApplication;
import com.tocoding.daemon.DaemonConfigurations;

import java.lang.reflect.Method;
import java.util.Random;

import net.grandcentrix.tray.AppPreferences;

import org.greenrobot.eventbus.EventBus;

public class App extends DaemonApplication {

    /**
     * These static fields are filled once in onCreate so other code can reach the application
     * context, post to the main thread and check which thread it runs on. They hold nothing before
     * onCreate runs.
     */
    public static Context appContext;
    public static Handler mainHandler;
    public static Thread mainThread;
    public static int mainThreadId;
    private StateChangeReceiver stateChangeReceiver;
    public static DoorBell doorBell;

    @Override
    public void onCreate() {
        super.onCreate();
        this.appContext = getApplicationContext();
        this.mainHandler = new Handler();
        this.mainThread = Thread.currentThread();
        this.mainThreadId = android.os.Process.myTid();
        // The crash handler is registered right after the static fields, so a failure in the rest
        // of onCreate already goes through the crash-and-restart path.
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.register(getApplicationContext());

        // The id is created only once, and an existing non-empty "UUID" keeps its value across
        // launches. Otherwise the device id is stored. If that id is null or empty, four random
        // numbers in 0 to 9,999,999 are joined by colons instead, for example "42:9999999:0:123".
        String uuid= PrefsUtil.getString("UUID");
        if(uuid == null || uuid.equals("")){
            String deviceID = DeviceUtils.getDeviceId();
            if(deviceID == null || deviceID.equals("")){
                Random random = new Random();
                deviceID = random.nextInt(10000000)+":"+random.nextInt(10000000)+":"+random.nextInt(10000000)+":"+random.nextInt(10000000);
            }

            PrefsUtil.putString("UUID",deviceID);
        }

        // 实例化BroadcastReceiver子类 &  IntentFilter
        stateChangeReceiver = new StateChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // 设置广播的优先级
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // As a dynamically registered receiver, StateChangeReceiver gets CONNECTIVITY_ACTION only
        // while this process is alive.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // 动态注册广播
        registerReceiver(stateChangeReceiver, intentFilter);


        try {
            //解决三星android版本4.4-5.0 剪切板泄露问题
            if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                final Class<?> clazz = Class.forName("android.sec.clipboard.ClipboardUIManager");
                final Method getInstance = clazz.getDeclaredMethod("getInstance", Context.class);
                getInstance.setAccessible(true);
                getInstance.invoke(null, this.getApplicationContext());
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        //	注册eventBus全局默认实例
        EventBus.builder().logNoSubscriberMessages(false).installDefaultEventBus();

        // pushes that come through the DPS channel
        DPS_API.setPushListener(PushNotificationHandler::handleReceivedMessage);

        MobSDK.init(this);

    }




    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 内存紧张时释放P2P资源并结束进程
        if(level == ComponentCallbacks2.TRIM_MEMORY_MODERATE){
            // The process ends itself only at TRIM_MEMORY_MODERATE. Both P2P libraries are
            // de-initialized first so their native resources are released before the kill.
            DPS_API.DPS_DeInitialize();
            NDT_API.NDT_PPCS_DeInitialize();

            AppPreferences appPreferences = new AppPreferences(appContext);
            // When "ISFCMOK" is false, an alarm 500 ms ahead starts DPS_Service after the process
            // is gone. The system holds the alarm, so it outlives the kill below, and
            // FLAG_ONE_SHOT lets its PendingIntent fire once. A scheduling failure is only logged,
            // and the process is killed either way.
            boolean isFcmOk = appPreferences.getBoolean("ISFCMOK", false);
            if(!isFcmOk){
                // 500毫秒后重新启动DPS_Service
                AlarmManager alarmManager = (AlarmManager) UiUtil.getContext().getSystemService(Context.ALARM_SERVICE);
                Intent aliveIntent;
                PendingIntent pendingIntent;
                try {
                    aliveIntent = new Intent(UiUtil.getContext(), DPS_Service.class);
                    pendingIntent = PendingIntent.getService(UiUtil.getContext(), 0, aliveIntent, PendingIntent.FLAG_ONE_SHOT);
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
                } catch (Exception e) {
                    LogUtil.logError("CrashHandler", "first class error:" + e, false);
                }
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
            System.gc();
        }
    }


    @Override
    public void attachBaseContextByDaemon(Context base) {
        super.attachBaseContextByDaemon(base);
    }

    @Override
    protected DaemonConfigurations getDaemonConfigurations() {
        // There are two entries, ":process1" and ":process2", and each pairs a process name with
        // the canonical names of one service class and one receiver class.
        final DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
                "com.welleren.smarthome:process1",
                Service1.class.getCanonicalName(),
                Receiver1.class.getCanonicalName());
        final DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
                "com.welleren.smarthome:process2",
                Service2.class.getCanonicalName(),
                Receiver2.class.getCanonicalName());
        return new DaemonConfigurations(configuration1, configuration2, null);
    }


}
