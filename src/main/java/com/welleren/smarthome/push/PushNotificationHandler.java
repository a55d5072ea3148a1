/*
 * Turns a JSON push message into stored history, a notification and, for calls, the answer screen.
 * handleReceivedMessage parses the message, skips a repeat with the same timestamp and device, and
 * finds the device by its code. It saves a PushMessage and, if the push_message preference is on,
 * shows a notification; for mode 1 it also opens PushMessageActivity on the UI thread. Tapping the
 * notification sends a broadcast to PushReceiver. Each handled message ends with a ConfigEntry
 * event posted on EventBus.
 */
package com.welleren.smarthome.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LruCache;

import com.welleren.smarthome.R;
import com.welleren.smarthome.model.ConfigEntry;
import com.welleren.smarthome.util.ActivityStack;
import com.welleren.smarthome.util.LogUtil;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.greendao.DeviceDbManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.grandcentrix.tray.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PushNotificationHandler {

    /**
     * Maps message timestamps to device codes so a message arriving twice can be detected. With
     * the default size of one per entry, it holds 5 * 1024 = 5120 entries before evicting the
     * least recently used.
     */
    private static LruCache<Long, String> recentMessageCache = new LruCache<>(5 * 1024);

    /**
     * @param json 消息内容
     * @param messageReceive  哪个通道
     */
    public static synchronized void handleReceivedMessage(String json, String messageReceive) {
        try {
            String recId = "", deviceID = "";
            Long ts = (long) -1;
            int mode = -1;

            // A null or empty json leaves deviceID empty and mode -1, so nothing else happens.
            if(json != null && !json.equals("")) {
                JSONObject pushMessage = new JSONObject(json);
                deviceID = pushMessage.getString("id");
                mode = pushMessage.getInt("mode");
                ts = pushMessage.getLong("ts");
                recId = pushMessage.getString("recid");
            }

            // 有呼叫内容
            if (!deviceID.equals("") && mode != -1) {
                // 同一时间戳、同一设备的消息已处理过则跳过
                String cacheDid = recentMessageCache.get(ts);
                if (cacheDid != null && cacheDid.equals(deviceID)) {
                    LogUtil.logError("ReceiveMsg", " from : " + messageReceive + " cacheDid equals recId ", false);
                    recentMessageCache.remove(ts);
                    return;
                }
                LogUtil.logError("ReceiveMsg", " from : " + messageReceive + " ts : " + ts, false);
                Device device = null;
                List<Device> deviceList = DeviceDbManager.getInstance().getTypedDevices();
                int count = deviceList.size();
                for (int i = 0; i < count; i++) {
                    String did = deviceList.get(i).devCode;
                    if (did != null && did.equals(deviceID)) {
                        device = deviceList.get(i);
                        break;
                    }
                }

                // A message for a device not in the database returns before caching, so it is
                // never marked as seen.
                if (device == null) {
                    LogUtil.logError("ReceiveMsg", " from : " + messageReceive + " device is null", false);
                    return;
                }

                // 消息体写入缓存中
                recentMessageCache.put(ts, deviceID);

                // "yyyyMMddHHmmss"
                String dateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(ts * 1000));
                AppPreferences appPreferences = new AppPreferences(UiUtil.getContext());
                // Defaults to true. When false, the message is still saved and the event posted,
                // but no notification or call screen appears.
                boolean showPopWindow = appPreferences.getBoolean("push_message", true);

                LogUtil.logError("ReceiveMsg", " pushMsg ： " + (showPopWindow ? "true" : "false")+ " , pushTs ： " + dateTime + " , mode ： " + mode , false);
                String notifyText = pushTypeLabel(mode);

                // 存入数据库
                PushMessage pushMessage = savePushMessage(device, notifyText, recId, dateTime);
                // The database keeps the bare label. Only the notification text gets the quoted
                // nickname prefix, for example "Door" - label.
                if (device.devNickName != null && !device.devNickName.equals("")) notifyText = String.format(Locale.getDefault(), "\"%s\" - %s", device.devNickName, notifyText); // "\"%s\" - %s"
                if (showPopWindow) {
                    // 显示通知栏消息
                    int notificationId = showNotification(device, notifyText, mode);
                    // 消息有效时,立即弹出接听界面
                    // mode=1 呼叫消息;
                    if (mode == 1) {
                        // This copy exists because device is assigned more than once above, so it
                        // is not effectively final and the lambda cannot capture it.
                        Device callDevice = device;
                        UiUtil.runOnUiThread(() -> startPushActivityDeferred(callDevice, pushMessage, notificationId));
                    }
                }
                ConfigEntry pushEvent = new ConfigEntry(1);
                pushEvent.setEnabled(true);
                EventBus.getDefault().post(pushEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startPushActivityDeferred(Device device, PushMessage pushMessage, int notificationId) {
        startPushActivity(device, pushMessage, notificationId);

    }

    private static PushMessage savePushMessage(Device device, String pushType, String recId, String dateTime) {
        PushMessage pushMessage = new PushMessage(null ,device.getId(), pushType , recId, dateTime);
        DeviceDbManager.getInstance().savePushMessage(pushMessage);
        return pushMessage;
    }

    /**
     * Picks a random id and uses it as the PendingIntent request code, so each notification's
     * broadcast stays distinct. The notification is titled with the nickname, or with the device
     * code when the nickname is null. A tap broadcasts the device to PushReceiver, and
     * FLAG_ONE_SHOT lets that happen once.
     */
    private static int showNotification(Device device, String notifyText, int mode) {
        String nickNameStr;
        Random random = new Random();
        // The sum lies between 0 and 2147483545 + 99 = 2147483644, below Integer.MAX_VALUE. The
        // values 1 and 2 become 3 and 4.
        int notificationId = random.nextInt(2147483546) + random.nextInt(100);
        if (notificationId == 1 || notificationId == 2) notificationId += 2;
        Intent intent = new Intent(UiUtil.getContext(), PushReceiver.class);
        intent.putExtra("DEVICE", device);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UiUtil.getContext(), notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        if (device.getDevNickName() != null) {
            nickNameStr = device.getDevNickName();
        } else {
            nickNameStr = device.getDevCode();
        }
        NotificationManager notificationManager = (NotificationManager) UiUtil.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "RECEIVE_PUSH_NOTIFY_ID";
            CharSequence name = "RECEIVE_PUSH_NOTIFY_NAME";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(UiUtil.getContext(),  channelId);
        } else {
            builder = new NotificationCompat.Builder(UiUtil.getContext());
        }

        builder.setSmallIcon(R.drawable.icon_notifi).
                setContentTitle(nickNameStr).
                setContentText(notifyText).
                setTicker(String.format(Locale.getDefault(), "%s'%s'%s", UiUtil.getContext().getString(R.string.doorbell), nickNameStr, UiUtil.getContext().getString(R.string.wakeup))).
                setWhen(System.currentTimeMillis()).
                setAutoCancel(true).
                setVisibility(Notification.VISIBILITY_PUBLIC).
                setOngoing(true).
                setContentIntent(pendingIntent);
        Notification note = builder.build();
        // Assigning flags replaces what the builder set, leaving only FLAG_AUTO_CANCEL. Vibration
        // is then added to the defaults.
        note.flags = Notification.FLAG_AUTO_CANCEL;
        note.defaults |= Notification.DEFAULT_VIBRATE;
        // Mode 3, which pushTypeLabel names as an alarm, gets the alarm sound; every other mode
        // gets the bell.
        if (mode == 3) {
            note.sound = Uri.parse("android.resource://" + UiUtil.getContext().getPackageName() + "/" + R.raw.alarm);
        } else {
            note.sound = Uri.parse("android.resource://" + UiUtil.getContext().getPackageName() + "/" + R.raw.bell_ringing);
        }
        notificationManager.notify(notificationId, note);
        return notificationId;
    }


    /**
     * Maps modes 0 to 3 to labels, and any other value to push_type_3. PushMessageActivity also
     * writes push_type_1 and push_type_3 as the type of a dismissed or answered call.
     */
    private static String pushTypeLabel(int mode) {
        if (mode == 0) return UiUtil.getContext().getString(R.string.push_type_0);
        if (mode == 1) return UiUtil.getContext().getString(R.string.push_type_1);
        if (mode == 2) return UiUtil.getContext().getString(R.string.push_type_2);
        if (mode == 3) return UiUtil.getContext().getString(R.string.device_Alarm);
        return UiUtil.getContext().getString(R.string.push_type_3);
    }


    /**
     * Starts the call screen from the activity in ActivityStack slot 1 when one exists. Otherwise
     * it starts from the application context, which needs FLAG_ACTIVITY_NEW_TASK. Both intents
     * carry the device, the notification id and the message.
     */
    private static void startPushActivity(Device device, PushMessage pushMessage, int notificationId) {
        Activity activity = ActivityStack.getInstance().getActivity(1);
        Intent intent;
        if(activity == null){
            intent = new Intent(UiUtil.getContext(), PushMessageActivity.class);
            intent.putExtra("DEVICE", device);
            intent.putExtra("NOTIFICATION_ID", notificationId);
            intent.putExtra("PUSHMESSAGE", pushMessage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            UiUtil.getContext().startActivity(intent);
            LogUtil.logError("ReceiveMsg"," messageReceive activity ： null" , false);
        }else {
            intent = new Intent(activity, PushMessageActivity.class);
            intent.putExtra("DEVICE", device);
            intent.putExtra("NOTIFICATION_ID", notificationId);
            intent.putExtra("PUSHMESSAGE", pushMessage);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
            LogUtil.logError("ReceiveMsg"," messageReceive activity ：not null" , false);
        }
    }
}
