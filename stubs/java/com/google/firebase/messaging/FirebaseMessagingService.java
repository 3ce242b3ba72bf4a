package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Firebase's FirebaseMessagingService: a Service to which the push host delivers a
 * data message as an Intent with action com.google.firebase.MESSAGING_EVENT; it calls
 * onMessageReceived with it off the main thread, as the real one does.
 */
public class FirebaseMessagingService extends IntentService {

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
        }
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
