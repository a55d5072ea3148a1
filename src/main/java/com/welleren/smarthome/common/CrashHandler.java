/*
 * Takes over uncaught exceptions on every thread, schedules MainActivity to open again 500 ms
 * later through AlarmManager, then kills the process. App.onCreate gets the single instance and
 * calls register, which makes it the default handler.
 */
package com.welleren.smarthome.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.index.MainActivity;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并重新启动应用.
 *
 * Thread.UncaughtExceptionHandler:线程未捕获异常控制器
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance; //单例引用,这里我们做成单例的,因为我们一个应用程序里面一个实例就够了
    /**
     * The instance is created on the first call and reused after that.
     */
    public static CrashHandler getInstance() {
        if(instance == null)
            instance = new CrashHandler();
        return instance;
    }

    public void register(Context context){
        //这样设置之后,如果有uncaught异常发生,那么系统会把异常回调给我们这里下面的方法
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    //这个方法就是上面说的系统回调的方法
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        try{
            // The alarm is set before the kill so the relaunch outlives the dying process.
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-activity context. A
            // scheduling failure is only logged and the kill still happens, and the outer catch
            // swallows anything else, so this handler never throws.
            AlarmManager alarmManager = (AlarmManager) UiUtil.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent aliveIntent;
            PendingIntent pendingIntent;
            try {
                // 500毫秒后重新打开MainActivity
                aliveIntent = new Intent(UiUtil.getContext(), MainActivity.class);
                aliveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(UiUtil.getContext(), 0, aliveIntent, PendingIntent.FLAG_ONE_SHOT);
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
            } catch (Exception e) {
                //这里捕获掉异常,避免嵌套
                LogUtil.logError("CrashHandler", "first class error:" + e, false);
            }
            //杀死该应用进程
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
            System.gc();
        }catch(Exception e){
        }

    }


}
