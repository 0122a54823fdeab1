package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.content.Context;

/**
 * Names shared by Sender, Service and Notification.
 */
public class Define {
    /**
     * The app's label from the manifest.
     */
    public static String AppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The broadcast action of this app's local push alarms.
     */
    public static String PushAction(Context context) {
        return context.getPackageName() + ".LocalPushNotification";
    }
}
