/*
 * Schedules and cancels delayed local notifications by setting AlarmManager alarms that fire a
 * broadcast with the action from Define.PushAction. The first Sender created starts Service, and a
 * static flag makes later instances skip that step. Callers set the text and delay, then Send(id)
 * arms an RTC_WAKEUP alarm that many seconds from now, carrying Text and Id extras. Cancel(id)
 * rebuilds the PendingIntent for that id and cancels it, and both methods add or remove the entry
 * in a static SparseArray keyed by id.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Calendar;

public class Sender {
    private String TAG = getClass().getName();
    private String mText = "undefined";
    /**
     * Delay in seconds added to the current wall-clock time; 0 schedules the alarm for right now.
     */
    private int mTimerSecond = 0;
    /**
     * Static, so the service is started once per process however many Senders are created.
     */
    private static boolean mIsInitial = false;
    static SparseArray<PendingIntent> mPendingIntents = new SparseArray<PendingIntent>();

    public Sender() {
        if (mIsInitial == false) {
            Log.d(TAG, String.format("StartService : PushAction(%s)", Define.PushAction(UnityPlayerActivity())));
            UnityPlayerActivity().startService(new Intent(UnityPlayerActivity(), Service.class));
            mIsInitial = true;
        }
    }

    public void SetText(String text) {
        mText = text;
    }

    public void SetTimer(int second) {
        mTimerSecond = second;
    }

    public void Send(int id) throws Exception {
        Log.d(TAG, String.format("Send : id(%d), text(%s), second(%d)", id, mText, mTimerSecond));

        // 準備 intent
        Intent intent = new Intent();
        intent.setAction(Define.PushAction(UnityPlayerActivity()));
        intent.putExtra("Text", mText);
        intent.putExtra("Id", id);

        // The id doubles as the request code, so each id gets its own PendingIntent;
        // CANCEL_CURRENT discards any earlier one for that id, so a second Send with the same id
        // supersedes the first.
        PendingIntent pi = PendingIntent.getBroadcast(UnityPlayerActivity(), id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        Object obj = AlarmManager();
        Method fn = obj.getClass().getMethod("set", int.class, long.class, PendingIntent.class);
        // set is invoked reflectively with the (int, long, PendingIntent) signature; RTC_WAKEUP
        // uses wall-clock time and can wake the device.
        fn.invoke(obj, AlarmManager.RTC_WAKEUP, FireTimeMilliSecond(), pi);

        // 記錄 PendingIntent
        mPendingIntents.put(id, pi);
    }

    public void Cancel(int id) throws Exception {
        Log.d(TAG, String.format("Cancel : id(%d)", id));

        Intent intent = new Intent();
        intent.setAction(Define.PushAction(UnityPlayerActivity()));
        intent.putExtra("Text", mText);
        intent.putExtra("Id", id);

        // Built the same way as in Send, with the id as request code, so it targets the alarm
        // scheduled under that id.
        PendingIntent pi = PendingIntent.getBroadcast(UnityPlayerActivity(), id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        Object obj = AlarmManager();
        Method fn = obj.getClass().getMethod("cancel", PendingIntent.class);
        fn.invoke(obj, pi);

        // 從記錄中移除
        mPendingIntents.remove(id);
    }

    private long FireTimeMilliSecond() {
        Calendar cal = Calendar.getInstance();
        // For example, mTimerSecond 90 yields a time 1 minute 30 seconds after now; Calendar
        // carries the overflow into minutes, hours and days.
        cal.add(Calendar.SECOND, mTimerSecond);

        return cal.getTimeInMillis();
    }

    private Activity UnityPlayerActivity() {
        return UnityPlayer.currentActivity;
    }

    private Object AlarmManager() throws Exception {
        Object am = UnityPlayerActivity().getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            throw new Exception("AlarmManager not found");
        }

        return am;
    }
}
