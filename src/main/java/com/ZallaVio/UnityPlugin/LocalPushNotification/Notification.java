/*
 * Builds and posts one status-bar notification for the app. The constructor fills a
 * NotificationCompat.Builder with the default sound, light and vibration, auto-cancel, the app
 * name from Define.AppName, icons looked up by drawable name, and a tap intent that relaunches the
 * package's launch activity. SetText and SetId then supply the body and id before Send posts it.
 * Send reaches NotificationManager.notify through reflection, so a missing service or method comes
 * back to the caller as an exception.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Method;

public class Notification {
    private String TAG = getClass().getName();
    private NotificationCompat.Builder mBuilder = null;
    private int mId = 0;
    private Context mContext = null;

    public Notification(Context context) {
        mContext = context;
        mBuilder = new NotificationCompat.Builder(context);

        // 預設一些必要參數會跟著改變
        mBuilder.setDefaults(android.app.Notification.DEFAULT_ALL);

        // 點擊後自動移除
        mBuilder.setAutoCancel(true);

        // 名稱
        mBuilder.setContentTitle(AppName());

        // 小圖示
        mBuilder.setSmallIcon(AppActionBarIconId());

        // 大圖示
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), AppIconId()));

        // 設定收到通知時要開啟哪一個 activity
        mBuilder.setContentIntent(ReturnUnityPlayerActivityIntent());
    }

    public void SetText(String text) {
        mBuilder.setContentText(text);
        mBuilder.setTicker(text);
    }

    public void SetId(int id) {
        mId = id;
    }

    public void Send() throws Exception {
        Log.d(TAG, "Notification Fire Now");
        Object obj = NotificationManager();
        // notify(int, Notification) is looked up by signature on the runtime class of the service
        // object.
        Method fn = obj.getClass().getMethod("notify", int.class, android.app.Notification.class);
        // mId stays 0 unless SetId was called, and posting with an id already showing replaces
        // that notification.
        fn.invoke(obj, mId, mBuilder.build());
    }

    private PendingIntent ReturnUnityPlayerActivityIntent() {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // SINGLE_TOP reuses the activity when it is already on top of the stack instead of
        // starting another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        // Every notification shares request code 0; FLAG_UPDATE_CURRENT keeps the pending intent
        // that earlier ones still hold.
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int AppIconId() {
        String packageName = mContext.getPackageName();
        // getIdentifier returns 0 when the package has no drawable named app_icon.
        return mContext.getResources().getIdentifier("app_icon", "drawable", packageName);
    }

    private int AppActionBarIconId() {
        String packageName = mContext.getPackageName();
        int resId = mContext.getResources().getIdentifier("actionbar_icon", "drawable", packageName);
        // Falls back to app_icon when actionbar_icon is absent (id 0) or the device is below API
        // 21, so on those devices the small and large icons use the same image.
        if (resId == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            resId = mContext.getResources().getIdentifier("app_icon", "drawable", packageName);
        }
        return resId;
    }

    private String AppName() {
        return Define.AppName(mContext);
    }

    private Object NotificationManager() throws Exception {
        Object obj = mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (obj == null) {
            throw new Exception("NotificationManager not found");
        }

        return obj;
    }
}
