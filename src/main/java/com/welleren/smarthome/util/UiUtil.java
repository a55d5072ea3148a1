/*
 * Static UI helpers built on the application context, the main-thread Handler and the main thread
 * id that App exposes as static fields, so App must set these before any helper runs. They load
 * images from the app's internal files directory with a bundled fallback drawable, dispatch work
 * to the main thread, convert units and read screen size. They also switch full-screen and
 * immersive system UI, work out orientation from the rotation plus screen dimensions, bring the
 * app's task forward on older platforms, and change window opacity.
 */
package com.welleren.smarthome.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.welleren.smarthome.R;
import com.welleren.smarthome.common.App;

import java.io.File;
import java.util.List;

/**
 * UI 工具类
 */
public class UiUtil {

    /**
     * Decodes getFilesDir()/fileName when that file exists, otherwise the bundled no_img drawable;
     * decodeFile still returns null when the file exists but is not a decodable image.
     */
    public static Bitmap loadImage(String fileName){
        String path = getContext().getFilesDir() + File.separator + fileName;
        if(new File(path).exists()) {
            return BitmapFactory.decodeFile(path);
        } else {
            return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.no_img);
        }
    }

    /**
     * Same lookup as loadImage, but it sets the ImageView directly, and a missing file shows
     * no_img.
     */
    public static void setImageFromFile(ImageView imageView, String fileName){
        String path = getContext().getFilesDir() + File.separator + fileName;
        if(new File(path).exists()){
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            imageView.setImageResource(R.drawable.no_img);
        }
    }


    /**
     * Inflates with no parent, so the root element's layout parameters from XML are not applied
     * until the view is added to a parent.
     */
    public static View inflate(Context context, int res) {
        return View.inflate(context, res, null);
    }

    /**
     * 获取Context的引用
     */
    public static Context getContext() {
        return App.appContext;
    }

    /**
     * 获取Handler引用
     */
    public static Handler getHandler() {
        return App.mainHandler;
    }

    /**
     * UI 线程运行
     */
    public static void runOnUiThread(Runnable task) {
        // On the main thread the task runs inline and finishes before this returns; from any other
        // thread it is posted to the main Handler and this returns at once.
        if (isMainThread()) {
            task.run();
        } else {
            getHandler().post(task);
        }
    }

    /**
     * 判断是否在主线程
     */
    private static boolean isMainThread() {
        // Compares the calling thread's kernel id with the one App recorded, so App.mainThreadId
        // must hold Process.myTid() as read on the main thread.
        return Process.myTid() == App.mainThreadId;
    }

    public static void showToast(String msg, boolean bLong) {
        // bLong selects LENGTH_LONG, otherwise LENGTH_SHORT; the toast is built from the
        // application context on the calling thread, which needs a Looper.
        Toast.makeText(getContext(), msg, bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static int dpToPx(float dp) {
        // Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, cast to 28; for negative dp the
        // cast truncates toward zero after the shift.
        float scale = getContext().getResources().getDisplayMetrics().density;
        // 加0.5f实现四舍五入的效果
        return (int) (dp * scale + 0.5f);
    }

    public static void setBackgroundRes(View view, int res) {
        Drawable drawable;

        // A res of 0 clears the background to null; any other id is loaded through the application
        // context's resources, without an activity theme.
        if (res == 0) {
            drawable = null;
        } else {
            drawable = getContext().getResources().getDrawable(res);
        }

        view.setBackground(drawable);
    }

    /**
     * Width in pixels of the default display for the current rotation, so it swaps with height
     * when the device turns.
     */
    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Height counterpart of getScreenWidth, read the same way.
     */
    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }


    /**
     * A null activity does nothing. Turning full screen on sets the immersive system UI flags,
     * then adds FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS; turning it off undoes each step with
     * the matching clear.
     */
    public static void setFullScreen(boolean fullScreen, Activity activity) {
        if (activity != null) {
            WindowManager.LayoutParams attributes;

            if (fullScreen) {
                setImmersiveMode(activity);

                attributes = activity.getWindow().getAttributes();
                // Changes to the returned LayoutParams take effect only once setAttributes hands
                // them back to the window.
                attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().setAttributes(attributes);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                clearImmersiveMode(activity);

                attributes = activity.getWindow().getAttributes();
                attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().setAttributes(attributes);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }
    }

    public static void setImmersiveMode(Activity activity) {
        // The sticky immersive flag keeps the navigation and status bars hidden, letting them show
        // only briefly after an edge swipe.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void clearImmersiveMode(Activity activity){
        int flags;
        // Keeps the stable and behind-the-bars layout flags so the content does not shift, but
        // drops the hide flags so the bars reappear; from API 23 it also asks for dark status bar
        // icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }


    /**
     * Maps the current display rotation to an ActivityInfo orientation constant, using the current
     * width and height to infer the device's natural orientation.
     */
    public static int getDisplayOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int width, height;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;

        // The test below passes when the screen is wider than tall at rotation 0 or 180, or taller
        // than wide at 90 or 270. Example: 1920x1080 at ROTATION_0 passes, giving LANDSCAPE; a
        // phone at ROTATION_90 reporting 2340x1080 fails, and the else branch gives LANDSCAPE.
        int orientation;
        // if the device's natural orientation is landscape or if the device is square:
        if ((rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180 || height <= width) &&
                (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270 || width <= height)) {
            // An unexpected rotation value falls back to landscape here and to portrait in the
            // else branch.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        // if the device's natural orientation is portrait:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }

        return orientation;
    }

    public static void bringAppToFront(){
        // Returns at once on API 21 and up, so the rest runs only on older platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Scans up to 20 running tasks; each task whose top activity belongs to this package gets
        // a start request.
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(20);

        for (int i = 0; i < list.size(); i++) {
            if (getContext().getPackageName().equals(list.get(i).topActivity.getPackageName())) {
                System.out.println("后台  " + list.get(i).topActivity.getClassName());
                String activityName = list.get(i).topActivity.getClassName();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                try {
                    // If the class cannot be loaded, the intent is still started as a plain
                    // MAIN/LAUNCHER intent with no component.
                    ComponentName componentName = new ComponentName(getContext(), Class.forName(activityName));
                    intent.setComponent(componentName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // NEW_TASK is needed because the start comes from the application context, and
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                getContext().startActivity(intent);
            }
        }
    }

    public static void dimWindow(Window window){
        WindowManager.LayoutParams lp = window.getAttributes();
        // alpha sets the opacity of the whole window, so 0.5 makes it half transparent;
        // undimWindow puts it back to 1.
        lp.alpha=0.5f;
        window.setAttributes(lp);
    }

    public static void undimWindow(Window window){
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha=1f;
        window.setAttributes(lp);
    }
}
