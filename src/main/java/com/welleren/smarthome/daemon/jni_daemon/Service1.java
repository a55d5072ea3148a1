/*
 * Runs a repeating check that keeps DPS_Service alive until the "ISFCMOK" preference turns true.
 * If the flag is false when the service is created, it starts WatchDogService and schedules a
 * timer task; if the flag is true, it stops DPS_Service and WatchDogService at once. Each timer
 * tick rereads the flag and either starts DPS_Service again or stops both services and cancels its
 * own timer. onEnd cancels the timer when the service is destroyed or its task is removed.
 */
package com.welleren.smarthome.daemon.jni_daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.daemon.WatchDogService;
import com.dps.ppcs_api.DPS_Service;

import java.util.Timer;
import java.util.TimerTask;

import net.grandcentrix.tray.AppPreferences;

/**
 * 用于守护Service
 */
public class Service1 extends Service {



    private static final String TAG = "Service1";
    private AppPreferences appPreferences;

    Timer timer;
    public Service1() {

        // The preferences are bound in the constructor, so UiUtil.getContext must already return a
        // context when the system builds this service.
        appPreferences = new AppPreferences(UiUtil.getContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        boolean isFcmOk = appPreferences.getBoolean("ISFCMOK", false);
        if(!isFcmOk) {
                startService(new Intent(UiUtil.getContext(),WatchDogService.class));
                if(timer == null){
                    // The timer runs on a daemon thread, so that thread alone does not hold the VM
                    // open.
                    timer = new Timer(true);
                }
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The flag is reread on every tick, so a value set later by any component
                        // ends the loop.
                        boolean fcm = appPreferences.getBoolean("ISFCMOK", false);
                        LogUtil.logError(TAG, "isFCM_Ok :" + fcm,false);
                        if(fcm){
                            try {
                                stopService(new Intent(UiUtil.getContext(),DPS_Service.class));
                                stopService(new Intent(UiUtil.getContext(),WatchDogService.class));
                                LogUtil.logInfo(TAG,"Service1 stop DPS_Service!");
                            } catch (Exception e) {}

                            // Read once, as onEnd on the main thread may null the field.
                            Timer current = timer;
                            if(current != null){
                                current.cancel();
                                timer = null;
                            }
                        }else{
                            try {
                                // Calling startService on a DPS_Service that is already running
                                // only delivers another start command and does not create a second
                                // instance.
                                startService(new Intent(UiUtil.getContext(),DPS_Service.class));
                                LogUtil.logInfo(TAG,"Service1 Start DPS_Service!");
                            } catch (Exception e) {
                                LogUtil.logError(TAG, e.toString(),false);
                            }
                        }
                    }
                };
                // The first tick comes after 10 s and then one every 12 s, at 10, 22, 34 s and so
                // on, until the flag is true or onEnd runs.
                timer.schedule(timerTask,10*1000,12*1000);
        }else{
            try {
                stopService(new Intent(UiUtil.getContext(),DPS_Service.class));
                stopService(new Intent(UiUtil.getContext(),WatchDogService.class));
                LogUtil.logInfo(TAG,"Service1 stop DPS_Service!");
            } catch (Exception e) {}

            if(timer != null){
                timer.cancel();
                timer = null;
            }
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

    void onEnd(){
        // Stops the periodic check when the service ends or its task is removed. Read once, as
        // the check's own task may null the field on the timer thread.
        Timer current = timer;
        if(current != null){
            current.cancel();
            timer = null;
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
