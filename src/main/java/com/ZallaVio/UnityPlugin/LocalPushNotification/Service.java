/*
 * Registers a receiver for this package's push action in onCreate and removes it in onDestroy, so
 * notifications are produced only while the service exists. Each matching broadcast's Text and Id
 * extras go into a new Notification that is sent at once.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * While running, turns each local push broadcast that Sender's alarms send into a shown
 * Notification.
 */
public class Service extends android.app.Service {
    private String TAG = getClass().getName();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Notification notification = new Notification(Service.this);
                notification.SetText(intent.getStringExtra("Text"));
                // A broadcast without an Id extra gets id 0.
                notification.SetId(intent.getIntExtra("Id", 0));
                notification.Send();
            } catch (Exception e) {
                // Any failure is logged under the class name and dropped, so one bad broadcast
                // does not stop the service.
                Log.e(TAG, e.toString());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mReceiver, new IntentFilter(Define.PushAction(this)));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
