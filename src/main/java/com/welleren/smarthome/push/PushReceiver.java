/*
 * Handles a tap on a push notification. It closes any ringing call screen as answered and opens
 * the live player for the broadcast's device, with a relay device when the device's sid is not -1.
 */
package com.welleren.smarthome.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welleren.smarthome.util.ActivityStack;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.mian.live.LivePlayerActivity;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Device device = (Device)intent.getExtras().getSerializable("DEVICE");
        PushMessageActivity pushMessageActivity = (PushMessageActivity)ActivityStack.getInstance().getActivity(3);
        // Marking the call answered first stops the call screen's screen-off and onStop handling
        // from saving the message as dismissed.
        if (pushMessageActivity != null) pushMessageActivity.markAnsweredAndFinish();
        UiUtil.bringAppToFront();
        Device relayDevice = null;
        LivePlayerActivity livePlayerActivity = (LivePlayerActivity) ActivityStack.getInstance().getActivity(2);
        // With sid -1 no relay is looked up, so RELAY_DEVICE stays null.
        if (device .sid != -1) {
            relayDevice = DeviceDbManager.getInstance().getDeviceById(device .sid);

        }
        launchLivePlayer(device, relayDevice, context);
        // A live player already in slot 2 is also handed the devices directly.
        if (livePlayerActivity != null) livePlayerActivity.refreshDevice(device, relayDevice);
    }

    /**
     * 打开直播界面
     */
    private void launchLivePlayer(Device device, Device relayDevice, Context context) {
        Intent intent = new Intent(context, LivePlayerActivity.class);
        // A receiver's context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DEVICE", device);
        intent.putExtra("RELAY_DEVICE", relayDevice);
        intent.putExtra("MISNORECEIVER", false);
        context.startActivity(intent);
        UiUtil.bringAppToFront();
    }
}
