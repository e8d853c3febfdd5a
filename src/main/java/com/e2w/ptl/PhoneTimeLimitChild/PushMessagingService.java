/*
 * Stores a parent's device-status push so MainService's next check sees it. Any data map holding a
 * "status" key is saved whole as Gson JSON, and other pushes are ignored.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import app.response.handlers.RestrictionRules;

/**
 * Receives the parent's pushes. A device-status message ("status" LOCKED or UNLOCKED, and
 * "lockendtime" in epoch milliseconds) is stored as the device status that MainService reads.
 */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message.getData().containsKey("status")) {
            RestrictionRules.saveDeviceStatus("device_status", this, new Gson().toJson(message.getData()));
        }
    }
}
