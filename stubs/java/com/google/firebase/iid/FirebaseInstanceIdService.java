package com.google.firebase.iid;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for Firebase's FirebaseInstanceIdService: a Service that calls onTokenRefresh, off the
 * main thread, when the host sends it com.google.firebase.INSTANCE_ID_EVENT.
 */
public class FirebaseInstanceIdService extends IntentService {

    public FirebaseInstanceIdService() {
        super("FirebaseInstanceIdService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            onTokenRefresh();
        }
    }

    public void onTokenRefresh() {
    }
}
