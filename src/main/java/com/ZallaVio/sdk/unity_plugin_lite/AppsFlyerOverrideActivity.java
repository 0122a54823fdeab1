/*
 * Extends the Unity player activity so that, once standard creation finishes, it logs a line and
 * calls initialAF on the ISAF instance obtained for UnityPlayer.currentActivity.
 */
package com.zallavio.sdk.unity_plugin_lite;

import android.os.Bundle;
import android.util.Log;

import com.zallavio.sdk.android_lite.ISAF;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AppsFlyerOverrideActivity extends UnityPlayerActivity {

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			Log.d(AppsFlyerOverrideActivity.class.getSimpleName(), "AppsFlyerUnity onCreate called!");
			ISAF.getInstance(UnityPlayer.currentActivity).initialAF();
	    }
}
