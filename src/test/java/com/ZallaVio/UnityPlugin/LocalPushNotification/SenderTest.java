/*
 * Drives Sender through Robolectric's alarm and notification managers: each test schedules alarms,
 * fires every scheduled one and inspects the notification shown under the given id. setUp resets
 * Sender's static flag so this test goes through the first-use path again, then creates the
 * Service that Sender asked to start. That Service's receiver is what turns a fired alarm
 * broadcast into a shown notification, so without it no notification would appear.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ZallaVio.Activity.ZallaVioActivity;
import com.ZallaVio.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {
    private ZallaVioActivity activity;
    private Sender sender;

    @Before
    public void setUp() throws Exception {
        // The flag from an earlier test would otherwise survive in the shared class loader, and
        // the start of Service checked below depends on Sender seeing its first use.
        TestSupport.setStatic(Sender.class, "mIsInitial", false);
        activity = TestSupport.launch();
        sender = new Sender();
        // The host's part: it creates the Service that Sender started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Service.class.getName(), started.getComponent().getClassName());
        // create registers the Service's receiver for the push action; startCommand then completes
        // the start the way the system would.
        Robolectric.buildService(Service.class, started).create().startCommand(0, 1);
    }

    /** The alarm time comes for every alarm still set. */
    private ShadowAlarmManager.ScheduledAlarm fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm last = null;
        // Firing an alarm sends its broadcast, and idling the main looper afterwards lets the
        // registered receiver run before the test reads the notification manager.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
            last = alarm;
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the last alarm fired, or null when none was scheduled.
        return last;
    }

    private android.app.Notification shown(int id) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void alarmShowsTheNotificationThatOpensTheApp() throws Exception {
        sender.SetText("Stamina is full");
        sender.SetTimer(60);
        sender.Send(7);

        ShadowAlarmManager.ScheduledAlarm alarm = fireAlarms();
        // A 60-second timer makes a wall-clock wakeup alarm about 60000 ms ahead; the 55000 lower
        // bound leaves room for the time between Send and this read.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long ahead = alarm.getTriggerAtMs() - Calendar.getInstance().getTimeInMillis();
        assertTrue(ahead > 55000 && ahead <= 60000);
        android.app.Notification notification = shown(7);
        assertEquals("ZallaVio Game", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The notification's content intent opens the app's launch activity.
        assertEquals(ZallaVioActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The timer stays at 60 from before. Id 8 gets its own notification, and resending id 7
        // replaces only 7's text while 8's content intent stays live.
        sender.SetText("Gold is ready");
        sender.Send(8);
        fireAlarms();
        sender.SetText("Stamina is full again");
        sender.Send(7);
        fireAlarms();
        assertEquals("Gold is ready", shown(8).extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals("Stamina is full again", shown(7).extras.getString(android.app.Notification.EXTRA_TEXT));
        assertFalse(shadowOf(shown(8).contentIntent).isCanceled());
    }

    @Test
    public void cancelledAlarmShowsNothing() throws Exception {
        // Send with the default text and timer, then Cancel with the same id, must remove the
        // pending alarm, so no notification 9 is ever shown.
        sender.Send(9);
        sender.Cancel(9);

        fireAlarms();
        assertNull(shown(9));
    }
}
