/*
 * Receives pushes from Firebase Cloud Messaging and passes each one to PushNotificationHandler as
 * a JSON string tagged "FCM". A DPS push goes to the same handler, so both channels are processed
 * by the same code.
 */
package com.welleren.smarthome.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * The pushes of the Firebase channel (the "FCM" subscription FcmPushManager makes). The message's
 * data (id, mode, ts, recid) goes to the handler as JSON, like a push of the DPS channel.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The data map holds only strings, so fields such as ts and recid reach the handler as
        // JSON strings, not numbers.
        PushNotificationHandler.handleReceivedMessage(new JSONObject(remoteMessage.getData()).toString(), "FCM");
    }
}
