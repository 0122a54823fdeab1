/*
 * Takes the camera permission from denied to granted and checks each state that PermissionCheck
 * reports to Unity.
 */
package com.ZallaVio.ExtendUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.ZallaVio.Activity.ZallaVioActivity;
import com.ZallaVio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest {
    @Test
    public void permissionStatesReachUnity() {
        ZallaVioActivity activity = TestSupport.launch();
        PermissionCheck check = new PermissionCheck();
        check.SetRequestCallBack("Perm", "OnPermission");
        check.OnCheck(Manifest.permission.CAMERA);
        check.OnCall(Manifest.permission.CAMERA);
        // While the permission is denied, the calls request it with request code 123.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        check.OnCheck(Manifest.permission.CAMERA);
        check.OnCall(Manifest.permission.CAMERA);
        // Each message reads as call and result: 0 confirms the callback target, 1 answers OnCheck
        // and 2 answers OnCall, both false before the grant and true after it.
        assertEquals(Arrays.asList("0|true|RequestCallBack OK", "1|false", "2|false", "1|true", "2|true"),
                TestSupport.unityMessages("Perm", "OnPermission"));
    }
}
