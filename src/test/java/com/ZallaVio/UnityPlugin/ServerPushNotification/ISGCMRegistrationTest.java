/*
 * Checks server push registration. The id has to reach Unity's OnRegistered callback and be cached
 * in the ISGCMRegistration preferences together with the app version. A cached id is reused only
 * when its stored version matches the running one, and an empty sender id registers nothing.
 */
package com.ZallaVio.UnityPlugin.ServerPushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ZallaVio.Activity.ZallaVioActivity;
import com.ZallaVio.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ISGCMRegistrationTest {
    private ZallaVioActivity activity;

    @Before
    public void setUp() {
        activity = TestSupport.launch();
    }

    private static void register(String senderId) {
        // The Unity object and method names are set before Registar because they decide where the
        // id is sent.
        ISGCMRegistration registration = new ISGCMRegistration();
        registration.sUnityCallBackObjectName = "Push";
        registration.sFnOnFinishRegName = "OnRegistered";
        registration.Registar(senderId);
    }

    private SharedPreferences stored() {
        return activity.getSharedPreferences("ISGCMRegistration", Context.MODE_PRIVATE);
    }

    @Test
    public void registrationIdReachesUnityAndIsCachedForTheAppVersion() throws Exception {
        // Unity's call comes on the main thread; the network registration runs on its own.
        register("123456789");
        // Waits for the background registration to store its id, so that the second call finds the
        // cache.
        TestSupport.await(() -> !stored().getString("IS_K3_Registration_ID", "").isEmpty());
        register("123456789");

        List<String> ids = TestSupport.unityMessages("Push", "OnRegistered");
        // Two callbacks carrying one id, with only one GCM log entry, show that the second call
        // was answered from the cache without registering again.
        assertEquals(2, ids.size());
        assertEquals(ids.get(0), ids.get(1));
        assertEquals(ids.get(0), stored().getString("IS_K3_Registration_ID", ""));
        // The cached version is the running app's version, which is 1 in this build.
        assertEquals(1, stored().getInt("IS_K3_AppVersion", 0));
        assertEquals(1, TestSupport.logs("GCM").size());
    }

    @Test
    public void cachedIdOfAnotherAppVersionIsRegisteredAgain() throws Exception {
        // Seeds a cache stamped with version 0, which differs from the running version, so
        // registration has to replace the old id.
        stored().edit().putString("IS_K3_Registration_ID", "old-id").putInt("IS_K3_AppVersion", 0).commit();
        register("123456789");
        TestSupport.await(() -> !stored().getString("IS_K3_Registration_ID", "").equals("old-id"));

        List<String> ids = TestSupport.unityMessages("Push", "OnRegistered");
        assertNotEquals("old-id", ids.get(0));
        assertEquals(ids.get(0), stored().getString("IS_K3_Registration_ID", ""));
    }

    @Test
    public void emptySenderIdRegistersNothing() {
        register("");

        // With no callback and no GCM log entry, an empty sender id stops before any registration
        // starts.
        assertTrue(TestSupport.unityMessages("Push", "OnRegistered").isEmpty());
        assertTrue(TestSupport.logs("GCM").isEmpty());
    }
}
