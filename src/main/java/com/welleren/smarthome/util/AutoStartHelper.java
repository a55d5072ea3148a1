/*
 * Builds, once when the class is first used, a shared ordered list of intents that open settings
 * screens in the platform or in other packages, each wrapped in an AutoStartHelper. The static
 * block reads UiUtil's application context, so App must have set it before this class loads.
 * Callers can use isResolvable to skip entries that no installed activity handles, then call
 * launch from an Activity. The list keeps insertion order, so the platform battery-optimization
 * request comes first whenever it is added.
 */
package com.welleren.smarthome.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class AutoStartHelper {

    /**
     * Public and mutable; filled only by the static initializer, in the order the entries appear
     * below.
     */
    public static final List<AutoStartHelper> items = new ArrayList<>();

    static {
        // Only on API 24 and up, and only while this package is not yet exempt from battery
        // optimizations, the platform request screen is added for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PowerManager pm = (PowerManager) UiUtil.getContext().getSystemService(Context.POWER_SERVICE);
            boolean inWhitelist = pm.isIgnoringBatteryOptimizations(UiUtil.getContext().getPackageName());

            if (!inWhitelist) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The battery-optimization request action takes the target app as a package: URI
                // in the intent data.
                intent.setData(Uri.parse("package:" + UiUtil.getContext().getPackageName()));
                items.add(new AutoStartHelper(intent, 98));
            }
        }

        // The remaining entries target activities in other packages by action or by explicit
        // component, and they are added whether or not those packages are installed, so
        // isResolvable is what filters them.
        Intent huaweiIntent = new Intent();
        huaweiIntent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
        items.add(new AutoStartHelper(huaweiIntent, 99));

        Intent huaweiIntent2 = new Intent();
        huaweiIntent2.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        items.add(new AutoStartHelper(huaweiIntent2, 100));

        Intent miuiIntent = new Intent();
        miuiIntent.setAction("miui.intent.action.OP_AUTO_START");
        // An implicit intent must carry CATEGORY_DEFAULT to match under MATCH_DEFAULT_ONLY, the
        // flag isResolvable uses.
        miuiIntent.addCategory(Intent.CATEGORY_DEFAULT);
        items.add(new AutoStartHelper(miuiIntent, 101));

        Intent miuiIntent2 = new Intent();
        miuiIntent2.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity"));
        items.add(new AutoStartHelper(miuiIntent2, 102));

        // getLaunchIntentForPackage returns null when that package is absent or has no launch
        // activity, so this entry is added only when an intent comes back.
        Intent samsungPackageIntent = UiUtil.getContext().getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm");
        if (samsungPackageIntent != null) {
            items.add(new AutoStartHelper(samsungPackageIntent, 103));
        }

        Intent samsungIntent = new Intent();
        samsungIntent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity"));
        items.add(new AutoStartHelper(samsungIntent, 107));

        Intent meizuIntent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        meizuIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This action-based intent passes this app's package name as an extra named packageName.
        meizuIntent.putExtra("packageName", UiUtil.getContext().getPackageName());
        items.add(new AutoStartHelper(meizuIntent, 104));

        Intent meizuIntent2 = new Intent();
        meizuIntent2.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity"));
        items.add(new AutoStartHelper(meizuIntent2, 105));

        Intent colorosIntent = new Intent();
        colorosIntent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        items.add(new AutoStartHelper(colorosIntent, 106));

        Intent vivoIntent = new Intent();
        vivoIntent.setComponent(new ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
        items.add(new AutoStartHelper(vivoIntent, 109));

        Intent gioneeIntent = new Intent();
        gioneeIntent.setComponent(new ComponentName("com.gionee.softmanager", "com.gionee.softmanager.MainActivity"));
        items.add(new AutoStartHelper(gioneeIntent, 110));

        Intent letvIntent = new Intent();
        letvIntent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        items.add(new AutoStartHelper(letvIntent, 111));

        Intent letvIntent2 = new Intent();
        letvIntent2.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.BackgroundAppManageActivity"));
        items.add(new AutoStartHelper(letvIntent2, 112));

        Intent yulongIntent = new Intent();
        yulongIntent.setComponent(new ComponentName("com.yulong.android.security", "com.yulong.android.seccenter.tabbarmain"));
        items.add(new AutoStartHelper(yulongIntent, 113));

        Intent lenovoIntent = new Intent();
        lenovoIntent.setComponent(new ComponentName("com.lenovo.security", "com.lenovo.security.purebackground.PureBackgroundActivity"));
        items.add(new AutoStartHelper(lenovoIntent, 114));

        Intent lenovoIntent2 = new Intent();
        lenovoIntent2.setComponent(new ComponentName("com.lenovo.powersetting", "com.lenovo.powersetting.ui.Settings$HighPowerApplicationsActivity"));
        items.add(new AutoStartHelper(lenovoIntent2, 115));

        Intent zteIntent = new Intent();
        zteIntent.setComponent(new ComponentName("com.zte.heartyservice", "com.zte.heartyservice.autorun.AppAutoRunManager"));
        items.add(new AutoStartHelper(zteIntent, 116));

        Intent zteIntent2 = new Intent();
        zteIntent2.setComponent(new ComponentName("com.zte.heartyservice", "com.zte.heartyservice.setting.ClearAppSettingsActivity"));
        items.add(new AutoStartHelper(zteIntent2, 117));
    }

    private Intent intent;

    /**
     * Private, so instances exist only as the entries of the static list.
     */
    private AutoStartHelper(Intent intent, int requestCode) {
        this.intent = intent;
    }

    /**
     * Starts the wrapped intent for a result with a fixed request code; any exception, such as a
     * missing activity or a refused permission, is caught and only printed, so the caller gets no
     * sign that nothing opened.
     */
    public void launch(Activity activity) {
        try {
            activity.startActivityForResult(intent, 4369);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the package manager with MATCH_DEFAULT_ONLY and returns true when at least one
     * activity matches, false for a null or empty result.
     */
    public boolean isResolvable() {
        List<ResolveInfo> list = UiUtil.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }
}
