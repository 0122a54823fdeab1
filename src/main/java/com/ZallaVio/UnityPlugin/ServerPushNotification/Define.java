/*
 * Both accessors return UnityPlayer.currentActivity, one typed as a Context and one as an
 * Activity, so every caller reads the same activity.
 */
package com.ZallaVio.UnityPlugin.ServerPushNotification;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * Where the push plugin finds the Unity activity.
 */
public class Define {
    public static Context UnityActivityContext() {
        return UnityPlayer.currentActivity;
    }

    public static Activity UnityPlayerActivity() {
        return UnityPlayer.currentActivity;
    }
}
