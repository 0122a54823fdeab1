// Stand-in for Play services' GoogleCloudMessaging (the GCM server is not rebuilt here): each
// registration gets a newly generated registration id. Registering is a network call, which
// Android refuses on the main thread.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String TAG = "GCM";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
        String registrationId = UUID.randomUUID().toString();
        Log.i(TAG, "register " + String.join(",", senderIds) + " -> " + registrationId);
        return registrationId;
    }
}
