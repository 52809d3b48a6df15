/*
 * Stand-in for Google's legacy GCM client (play-services-gcm is not served): only what
 * com.torsavio.partial.IOTCPushMessageService calls. A GCM broadcast carries its kind in the
 * "message_type" extra; a plain downstream message has none and is of kind "gcm".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging _Instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (_Instance == null) _Instance = new GoogleCloudMessaging();
        return _Instance;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
