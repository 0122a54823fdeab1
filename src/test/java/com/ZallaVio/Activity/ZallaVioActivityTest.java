/*
 * Launches the app from its launcher intent and checks that the launched activity becomes Unity's
 * current activity and that tracking starts once.
 */
package com.ZallaVio.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ZallaVio.TestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZallaVioActivityTest {
    @Test
    public void launcherIntentStartsTheUnityActivityAndTracking() {
        ZallaVioActivity activity = TestSupport.launch();

        assertSame(activity, UnityPlayer.currentActivity);
        // Launching alone writes exactly one AppsFlyer log entry.
        assertEquals(1, TestSupport.logs("AppsFlyer").size());
    }
}
