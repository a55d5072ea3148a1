/*
 * Brings ConfigActivity_2 back to the front when a broadcast's "config" extra equals that class's
 * hashCode; other values, or a missing extra (read as -1), are ignored. REORDER_TO_FRONT reuses an
 * existing instance, and NEW_TASK is needed to start an activity from a receiver context.
 */
package com.welleren.smarthome.mian.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welleren.smarthome.util.LogUtil;

public class ConfigWifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int configActivityHash = intent.getIntExtra("config", -1);

        LogUtil.logInfo("configactivity_2","onReceive hash ：" + configActivityHash);
        if (configActivityHash == ConfigActivity_2.class.hashCode()) {
            Intent configIntent = new Intent(context, ConfigActivity_2.class);
            configIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(configIntent);
        }
    }
}
