/*
 * Runs one test that launches the app through its launcher intent and then calls the plugin entry
 * points in turn: a billing inventory query, event tracking and saved player data, a news page, a
 * permission check, a local push alarm and server push registration. Unity-facing methods that are
 * not public are reached by reflection. The run ends by printing every message logged toward
 * Unity, every activity the app started and every service it started, so the output shows what
 * each plugin did.
 */
package com.ZallaVio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ZallaVio.Activity.ZallaVioActivity;
import com.ZallaVio.ExtendUtils.PermissionCheck;
import com.ZallaVio.Tools.ReadAssetFile;
import com.ZallaVio.UnityPlugin.LocalPushNotification.Sender;
import com.ZallaVio.UnityPlugin.ServerPushNotification.ISGCMRegistration;
import com.ZallaVio.tools.iabWrapper;
import com.unity3d.player.UnityPlayer;
import com.zallavio.sdk.unity_plugin_lite.ISGameLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * The start: Android launches the app, then this plays the part of Unity's scripts, which reach
 * the plugin classes as AndroidJavaObject does. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** Calls a method by name, package-private ones too, as Unity does through JNI. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // Matches only on name and argument count, not on parameter types, and getDeclaredMethods
        // skips inherited methods. With two overloads of equal arity, whichever one comes first is
        // called.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // This lets package-private and private methods be invoked from outside their
                // package.
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void start() throws Exception {
        ZallaVioActivity activity = TestSupport.launch();

        new iabWrapper("YOUR_BASE64_PUBLIC_KEY", "IAB").queryInventory();

        ISGameLite game = new ISGameLite();
        call(game, "AF_trackEvent", "level_up", "{\"level\":\"2\"}");
        call(game, "saveClientId", "client");
        call(game, "showNews", "");

        PermissionCheck permissions = new PermissionCheck();
        permissions.SetRequestCallBack("Perm", "OnPermission");
        permissions.OnCheck("android.permission.CAMERA");

        Sender sender = new Sender();
        sender.SetText("Stamina is full");
        sender.SetTimer(60);
        sender.Send(1);

        ISGCMRegistration push = new ISGCMRegistration();
        push.sUnityCallBackObjectName = "Push";
        push.sFnOnFinishRegName = "OnRegistered";
        push.Registar("123456789");
        // Registration finishes on another thread, so the run waits up to five seconds for the
        // OnRegistered message before printing.
        TestSupport.await(() -> !TestSupport.unityMessages("Push", "OnRegistered").isEmpty());

        System.out.println("ReadAssetFile.IsExist(hello.txt): " + call(new ReadAssetFile(), "IsExist", "hello.txt"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("to Unity: " + item.msg);
        }
        // Each getNextStartedActivity call removes one recorded intent, so the loop drains the
        // queue and stops at null.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + intent + " " + intent.getData());
        }
        // The same draining is applied to the services started on the application.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("started service: " + intent);
        }
    }
}
