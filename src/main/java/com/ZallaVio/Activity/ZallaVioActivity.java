/*
 * Routes activity results through a static map of callbacks keyed by integer id. onCreate
 * registers a callback under key 0 that hands every result to iabWrapper.HandleActivityResult,
 * then calls initialize. onActivityResult uses only that key-0 entry and passes the result on to
 * the parent class when the callback returns false or throws. initialize runs its body only while
 * the static flag is still unset. Each time the options menu is prepared, its item at position 1
 * is disabled.
 */
package com.ZallaVio.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ZallaVio.tools.iabWrapper;
import com.zallavio.sdk.unity_plugin_lite.AppsFlyerOverrideActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.TreeMap;

public class ZallaVioActivity extends AppsFlyerOverrideActivity {
    public interface IEventNetResult
    {
        boolean cbEvent(int requestCode, int resultCode, Intent data);
    }

    final String TAG = "ZallaVioActivity" ;
    /**
     * Static, so registrations outlive any one activity instance; put replaces an earlier callback
     * that has the same id.
     */
    protected static Map<Integer, IEventNetResult> mMapNetResults = new TreeMap<Integer, IEventNetResult>();
    static boolean hasBeenInitialized = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate called!") ;
        super.onCreate(savedInstanceState);

        registerOnActivityResultCBFunc( 0, new IEventNetResult() {
            @Override
            public boolean cbEvent(int requestCode, int resultCode, Intent data) {
                return iabWrapper.HandleActivityResult(requestCode, resultCode, data);
            }
        });
        initialize() ;
    }
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume") ;
        super.onResume();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        // Only key 0 is looked up, whatever the request code, so callbacks registered under other
        // ids are never invoked here.
        IEventNetResult ie = mMapNetResults.get(0);
        if (ie != null) {
            // An exception from the callback is discarded and leaves ret false, so the result
            // still reaches super below.
            try {
                ret = ie.cbEvent(requestCode, resultCode, data);
            } catch (Exception ex) {
            }
            // The entry stored under a non-zero request code is dropped once its result arrives;
            // key 0 is kept so the forwarding callback stays registered for later results.
            if (requestCode != 0) {
                mMapNetResults.remove(requestCode);
            }
        }
        Log.d(TAG, "onActivityResult called! requestCode: " + requestCode + "  ret:" + ret) ;
        if (ret == false) {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }
    public static void registerOnActivityResultCBFunc(int registerId , IEventNetResult pcbfunc)
    {
        mMapNetResults.put(registerId, pcbfunc);
    }
    public synchronized void initialize() {
        if (!hasBeenInitialized) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... nothing) {
                            return null;
                        }
                    };
                }
            });
            hasBeenInitialized = true;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int RESTORE_TRANSACTIONS_ID = 1;
        // getItem takes a position, not an item id, so this disables the second item in the menu.
        MenuItem item = menu.getItem(RESTORE_TRANSACTIONS_ID);
        item.setEnabled(false);
        return true;
    }
}
