// Stand-in for Unity's UnityPlayerActivity (the engine is not rebuilt here): when created it makes
// itself UnityPlayer.currentActivity, as the engine's activity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
