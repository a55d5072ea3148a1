/*
 * Runs as the periodic job that WatchDogService schedules. It uses the "ISFCMOK" preference to
 * choose between starting DPS_Service and stopping both DPS_Service and WatchDogService. Each run
 * records itself in a static field, which WatchDogService checks through isJobServiceAlive before
 * it schedules the job again.
 */
package com.welleren.smarthome.daemon;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.dps.ppcs_api.DPS_Service;

import net.grandcentrix.tray.AppPreferences;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AliveJobService extends JobService {

    private static final String TAG = "AliveJobService";
    /**
     * Set when a job run starts and cleared when this service is destroyed. While it is set,
     * isJobServiceAlive is true and WatchDogService does not schedule the job again.
     */
    private static volatile Service mKeepAliveService = null;

    /**
     * 如果任务仍需在其他线程继续执行则返回true
     * 否则false
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        mKeepAliveService = this;
        LogUtil.logInfo(TAG, "KeepAliveService----->JobService服务被启动...");


        // The flag is read anew on each run, so a value changed since the last run takes effect
        // now.
        AppPreferences appPreferences = new AppPreferences(UiUtil.getContext());
        boolean isFcmOk = appPreferences.getBoolean("ISFCMOK", false);

        if(!isFcmOk){
            try {
                startService(new Intent(UiUtil.getContext(),DPS_Service.class));
            } catch (Exception e) {
                LogUtil.logError(TAG, e.toString(),false);
            }
        }else{
            try {
                stopService(new Intent(UiUtil.getContext(),DPS_Service.class));
                stopService(new Intent(UiUtil.getContext(),WatchDogService.class));
                LogUtil.logInfo("AliveJobService","Service1 stop DPS_Service!");
            } catch (Exception e) {
                LogUtil.logError(TAG, e.toString(),false);
            }
        }

        // All work is done synchronously above, so returning false tells the system this run is
        // finished. The static reference still stays set until onDestroy.
        return false;
    }

    /**
     * 如果需要重新调度该任务则返回true
     * 否则false
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LogUtil.logInfo(TAG, "KeepAliveService----->JobService服务被关闭");
        // Returning false means an interrupted run is not rescheduled on its own, and the job's
        // periodic schedule still applies.
        return false;
    }

    @Override
    public void onDestroy() {
        mKeepAliveService = null;
        super.onDestroy();
    }

    public static boolean isJobServiceAlive() {
        return mKeepAliveService != null;
    }

}
