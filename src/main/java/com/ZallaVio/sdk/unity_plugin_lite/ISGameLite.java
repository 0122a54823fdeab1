/*
 * Forwards calls to ISAF and ISUtility, resolving them against UnityPlayer.currentActivity each
 * time. Every forwarded call except AF_getConversionData is posted with runOnUiThread, and the
 * wrapper returns at once. So a save or page open may not have happened yet when its wrapper
 * returns, while calls posted from one thread still run in posting order. ISUtility keeps the
 * activity from its first getIntance call, so later currentActivity values do not change which
 * activity it uses.
 */
package com.zallavio.sdk.unity_plugin_lite;

import android.util.Log;

import com.zallavio.sdk.android_lite.ISAF;
import com.zallavio.sdk.android_lite.ISUtility;
import com.unity3d.player.UnityPlayer;

public class ISGameLite {
	static final String TAG = ISGameLite.class.getSimpleName();
	
	/*<Extra variable>*/
	boolean mEnableDebug = false;
	/*</Extra variable>*/
    
    /*<Extra functions>*/
    void Log(String msg){
    	// This flag is separate from ISUtility's own; enabling it here does not turn on ISUtility
    	// logging.
    	if(mEnableDebug){
    		Log.d(TAG, msg);
    	}
    }
    
    void EnableDebug() {
    	mEnableDebug = true;
    }
    
    void init(){
    }
    /*</Extra functions>*/
    
    /*<Android_api>*/
    void AF_trackEvent(final String eventName, final String eventValues) {
    	// Parameters are final so the anonymous Runnable can capture them.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISAF.getInstance(UnityPlayer.currentActivity).trackEvent(eventName, eventValues);
			}
    	});
    }
    
    String AF_getConversionData() {
    	// Runs on the caller's thread, because the result must be returned directly.
    	return ISAF.getInstance(UnityPlayer.currentActivity).getConversionData();
    }
    
    void showNews(final String url) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).openNewsPage(url);
			}
    	});
    }
    
    void showActivity(final String url) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).openActivityPage(url);
			}
    	});
    }
    
    void showReport(final String url, final String note) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				// url and note are passed on unchanged; openReportPage falls back to its default
				// page when url is null or empty.
				ISUtility.getIntance(UnityPlayer.currentActivity).openReportPage(url, note);
			}
    	});
    }
    
    void saveGameVersion(final String version) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveGameVersion(version);
			}
    	});
    }
    
    void saveGameBuild(final String build) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveGameBuild(build);
			}
    	});
    }
    
    void saveClientId(final String clientId) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveClientId(clientId);
			}
    	});
    }
    
    /**
     * Writes is_game_uid, which the report sends as uid; this is a different key from the one
     * saveGameUid writes.
     */
    void saveISgameUid(final String uid) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveISGameUid(uid);
			}
    	});
    }
    
    void saveLoginPlatform(final String platform) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveLoginPlatform(platform);
			}
    	});
    }
    
    void saveLoginUid(final String uid) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveLoginUid(uid);
			}
    	});
    }
    
    void saveGameUid(final String uid) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				// Besides storing game_uid, ISUtility.saveGameUid may start push registration, so
				// that work also runs on the UI thread.
				ISUtility.getIntance(UnityPlayer.currentActivity).saveGameUid(uid);
			}
    	});
    }
    
    void saveNickname(final String name) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveNickname(name);
			}
    	});
    }
    
    void saveAreaId(final String aid) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveAreaID(aid);
			}
    	});
    }
    
    void saveAreaName(final String aname) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveAreaName(aname);
			}
    	});
    }
    
    void saveServerId(final String id) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveServerID(id);
			}
    	});
    }
    
    void saveServerName(final String name) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				ISUtility.getIntance(UnityPlayer.currentActivity).saveServerName(name);
			}
    	});
    }
    
    void saveLocale(final String locale) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				// Stored under the locale key; later page opens prefer it over the device locale.
				ISUtility.getIntance(UnityPlayer.currentActivity).setLocale(locale);
			}
    	});
    }
    /*</Android_api>*/
}
